package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribevan.mars.core.LoginMgr;

import org.junit.Test;

/** Jobs 1 and 2: the SDK starts (settings applied) and a guest logs in with one click. */
public class StartAndLoginTest extends SdkTest {
    @Test
    public void guestLoginSendsTokenSessionAndPassKey() {
        assertEquals(2, MarsSettings.settingsState);
        String[] login = loginAsGuest();
        assertEquals(3, login.length);
        assertEquals(LoginMgr.Instance().GetLoginSession(), login[1]);
        assertTrue(LoginMgr.Instance().GetPlayerID().length() > 0);
    }
}
