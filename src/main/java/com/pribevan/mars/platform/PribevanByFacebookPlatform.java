/*
 * Login channel that signs in through Facebook. Initialization only logs and succeeds. Login, when
 * the network is connected, forwards the string login data and this platform's id to
 * FacebookManager.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.facebook.FacebookManager;
import com.pribevan.mars.net.NetworkManager;

/**
 * 使用FACEBOOK系統登入的登入渠道
 *
 */
public class PribevanByFacebookPlatform extends BasePlatform
{
    public PribevanByFacebookPlatform()
    {
        // The same id is also passed to requestLogin below; change both together.
        super(MarsDefines.Platform.USERJOYBYFACEBOOK);
    }

    @Override
    protected boolean DoInitialize(Object[] initData)
    {
        UjLog.LogInfo("PribevanByFacebookPlatform : do init");

        return true;
    }

    @Override
    protected boolean DoLogin(Object[] loginData)
    {
        // Without a connection nothing is requested and login reports false.
        if (!NetworkManager.getInstance().isConnected())
            return false;

        UjLog.LogInfo("PribevanByFacebookPlatform : do login");

        // The caller must pass a String[]; any other array type throws ClassCastException here.
        String[] loginDataStr = (String[]) loginData;

        FacebookManager.getInstance().requestLogin(loginDataStr, MarsDefines.Platform.USERJOYBYFACEBOOK);
        return true;
    }
}
