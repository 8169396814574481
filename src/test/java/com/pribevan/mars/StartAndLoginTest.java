/*
 * Checks what the SDK does right after start: that its settings were applied, that a one-click
 * guest login returns its three parts, and that the player's system font scale does not reach the
 * SDK's text.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.pribevan.mars.core.LoginMgr;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 1 and 2: the SDK starts (settings applied) and a guest logs in with one click. */
public class StartAndLoginTest extends SdkTest {
    @Test
    public void guestLoginSendsTokenSessionAndPassKey() {
        // MarsSettings.settingsState must already be 2 when a test starts.
        assertEquals(2, MarsSettings.settingsState);
        String[] login = loginAsGuest();
        assertEquals(3, login.length);
        // The second part of what loginAsGuest returns must be the session LoginMgr holds.
        assertEquals(LoginMgr.Instance().GetLoginSession(), login[1]);
        assertTrue(LoginMgr.Instance().GetPlayerID().length() > 0);
    }

    /** The player's large system font (130 %) does not resize the SDK's text: the plugin pins the font scale at 1. */
    @Test
    @Config(fontScale = 1.3f)
    public void startPinsTheFontScale() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // With the scale pinned at 1, 10 sp equals 10 dp, that is 10 × density; left at 1.3 it
        // would be 13 × density and fail the 0.01 tolerance.
        assertEquals(10 * metrics.density, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics), 0.01f);
    }
}
