/*
 * Guest login request that differs from its parent only in the action.
 */
package com.pribevan.mars.net.marsagent.platformbind;

/**
 * 一鍵登入 V2: the guest account of this device, after the user-rule check.
 */
public class LoginOneClickV2Request extends LoginOneClickRequest
{
    public LoginOneClickV2Request(int type)
    {
        super(type);
        // Runs after the parent's field initializer, so this value is the one sent.
        action = ACTION_ONECLICK_V2;
    }
}
