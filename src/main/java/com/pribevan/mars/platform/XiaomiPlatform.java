package com.pribevan.mars.platform;

import com.pribevan.mars.core.common.utils.UjLog;

/**
 * Xiaomi login channel (MarsDefines.Platform.XIAOMI = 12). This build carries no Xiaomi SDK, so
 * there is no Xiaomi account to sign in with: DoLogin logs that and refuses, like a platform
 * whose service is absent, and no request is sent to the Mars server.
 */
public class XiaomiPlatform extends BasePlatform
{
    public XiaomiPlatform()
    {
        super(12);
    }

    @Override
    protected boolean DoInitialize(Object[] initData)
    {
        UjLog.LogInfo("XiaomiPlatform : do init");

        return true;
    }

    @Override
    protected boolean DoLogin(Object[] loginData)
    {
        UjLog.LogErr("XiaomiPlatform : Xiaomi sign-in is not available in this build");

        return false;
    }
}
