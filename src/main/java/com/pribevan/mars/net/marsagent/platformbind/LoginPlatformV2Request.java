/*
 * Platform login request identical to its parent, except that the constructor switches the action
 * to ACTION_PLATFORM_V2.
 */
package com.pribevan.mars.net.marsagent.platformbind;

/**
 * 平台登入 V2: the account bound to a platform user (every SNS login through RequestDispatcherSns).
 */
public class LoginPlatformV2Request extends LoginPlatformRequest
{
    public LoginPlatformV2Request(int type)
    {
        super(type);
        action = ACTION_PLATFORM_V2;
    }
}
