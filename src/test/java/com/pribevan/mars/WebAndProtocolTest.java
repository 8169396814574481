package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import standin.ads.ShadowAdvertisingIdClient;

/** Jobs 18 (advertising id), 21 (additional protocols) and 22 (web pages). */
public class WebAndProtocolTest extends SdkTest {
    @Test
    public void webPagesOpenInFrame120OrTheSystemBrowser() {
        VoiceAndUploadTest.newGuest();
        MarsPlatform.OpenURL("http://127.0.0.1:18480/pages/a.html", true, "A page");
        settle();
        assertEquals(120, FrameManager.getInstance().getCurrentFrameId());
        assertEquals("http://127.0.0.1:18480/pages/a.html", loaded());
        MarsPlatform.OpenPrivacyPanel();
        settle();
        assertEquals("http://127.0.0.1:18480/pages/privacy_en.html", loaded());
        MarsPlatform.OpenFaqPanel();
        settle();
        assertEquals("http://127.0.0.1:18480/pages/faq.html", loaded());
        MarsPlatform.OpenURLwithFullScreen("http://127.0.0.1:18480/pages/b.html", false, "");
        settle();
        assertEquals("http://127.0.0.1:18480/pages/b.html", loaded());
        click("imageButton");
        assertNotEquals(120, FrameManager.getInstance().getCurrentFrameId());

        MarsPlatform.OpenURLWithSystemBrowser("https://example.org/x");
        settle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/x", browser.getDataString());
    }

    @Test
    public void additionalProtocolsReturnEachReplyEntry() throws JSONException {
        MarsPlatform.AdditionalMarsProtocol(500, new String[]{"a", "b"});
        assertEquals("a", reply().getString("value"));
        assertEquals("b", reply().getString("value"));
        MarsPlatform.AdditionalGameProtocol(501, new String[]{"c"});
        assertEquals(501, reply().getInt("reply"));
        MarsPlatform.AdditionalApiProtocol(502, new String[0]);
        assertEquals("0", reply().getString("status"));
    }

    /** Job 18: the device's advertising id is kept and is the device id; a reset reads it anew; limited tracking gives none. */
    @Test
    public void advertisingIdIsKeptResetAndWithheldWhenLimited() throws Exception {
        settle();
        String id = MarsPlatform.GetAdvertisingId();
        assertFalse(id.isEmpty());
        assertTrue(MarsPlatform.IsEnabledAdvertisingId());
        assertEquals(id, LoginMgr.Instance().GetDeviceID());
        MarsPlatform.ResetAdvertisingId();
        assertEquals("", MarsPlatform.GetAdvertisingId());
        settle();
        assertEquals(id, MarsPlatform.GetAdvertisingId());
        nextStartFindsTheKeptId();
        assertTrue(MarsPlatform.IsEnabledAdvertisingId());
        assertEquals(id, LoginMgr.Instance().GetDeviceID());

        ShadowAdvertisingIdClient.setLimitAdTracking(activity, true);   // the player's choice in the device's settings
        nextStartFindsTheKeptId();
        assertEquals("", MarsPlatform.GetAdvertisingId());
        assertFalse(MarsPlatform.IsEnabledAdvertisingId());
        MarsPlatform.ResetAdvertisingId();
        settle();
        assertEquals("", MarsPlatform.GetAdvertisingId());
        assertFalse(MarsPlatform.IsEnabledAdvertisingId());
    }

    private static void nextStartFindsTheKeptId() throws Exception {
        Field instance = AdvertisingIdHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdvertisingIdHelper.getInstance();
        settle();
    }

    private String loaded() {
        return shadowOf((WebView) view("webview")).getLastLoadedUrl();
    }

    private static JSONObject reply() throws JSONException {
        return new JSONObject(await("1@@@9@@@").split("@@@", 3)[2]);
    }
}
