/*
 * Both overrides return true at once, so the caller learns nothing about the sign-in from them.
 * The sign-in outcome travels only through what RequestDispatcherSns does with the string it
 * receives.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

import standin.xiaomi.XiaomiAccount;

/**
 * Xiaomi login channel (MarsDefines.Platform.XIAOMI = 12). DoLogin signs in with the device's
 * Xiaomi account (the stand-in of stubs/: no Xiaomi SDK is served) and hands its uid to
 * LoginMgr.RequestDispatcherSns, which logs in, binds or unbinds as the request mode says.
 */
public class XiaomiPlatform extends BasePlatform
{
    public XiaomiPlatform()
    {
        super(MarsDefines.Platform.XIAOMI);
    }

    @Override
    protected boolean DoInitialize(Object[] initData)
    {
        UjLog.LogInfo("XiaomiPlatform : do init");

        // Initialization does nothing that can fail, so it always reports success.
        return true;
    }

    @Override
    protected boolean DoLogin(Object[] loginData)
    {
        UjLog.LogInfo("XiaomiPlatform : do login");
        // The sign-in result is passed on unchecked, on the calling thread.
        LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.XIAOMI, XiaomiAccount.signIn(MarsMain.Instance().GetContext()));

        return true;
    }
}
