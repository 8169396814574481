/*
 * Checks the SDK's web frame, page-link handlers, file chooser, extra protocol calls and
 * advertising id, mostly through MarsPlatform, with replies read by await. A web page is checked
 * by the URL last loaded into the frame's "webview" view and by the activity's next started
 * intent. The chooser test plays the system document picker by feeding a result into
 * UJFileChooserActivity. The advertising-id test rebuilds AdvertisingIdHelper's singleton by
 * reflection to act as a new app start, and sets limited tracking on ShadowAdvertisingIdClient.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.UJFileChooserActivity;
import com.pribevan.mars.view.frame.chrome.ChromeClient;
import com.pribevan.mars.view.frame.webview.MarsWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.ads.ShadowAdvertisingIdClient;

/** Jobs 18 (advertising id), 21 (additional protocols) and 22 (web pages). */
public class WebAndProtocolTest extends SdkTest {
    @Test
    public void webPagesOpenInFrame120OrTheSystemBrowser() {
        // A fresh guest login, shared with VoiceAndUploadTest.
        VoiceAndUploadTest.newGuest();
        // With true, the page opens in frame 120, as the next check shows.
        MarsPlatform.OpenURL("http://127.0.0.1:18480/pages/a.html", true, "A page");
        settle();
        assertEquals(120, FrameManager.getInstance().getCurrentFrameId());
        assertEquals("http://127.0.0.1:18480/pages/a.html", loaded());
        MarsPlatform.OpenPrivacyPanel();
        settle();
        // The privacy and FAQ panels load fixed pages from the same local address into the same
        // webview.
        assertEquals("http://127.0.0.1:18480/pages/privacy_en.html", loaded());
        MarsPlatform.OpenFaqPanel();
        settle();
        assertEquals("http://127.0.0.1:18480/pages/faq.html", loaded());
        // The full-screen call reuses that webview, so loaded reads its new URL.
        MarsPlatform.OpenURLwithFullScreen("http://127.0.0.1:18480/pages/b.html", false, "");
        settle();
        assertEquals("http://127.0.0.1:18480/pages/b.html", loaded());
        // The frame's imageButton leaves frame 120.
        click("imageButton");
        assertNotEquals(120, FrameManager.getInstance().getCurrentFrameId());

        MarsPlatform.OpenURLWithSystemBrowser("https://example.org/x");
        settle();
        // The system browser gets an ACTION_VIEW intent for the URL, read back from the activity's
        // started intents.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/x", browser.getDataString());
    }

    /** A page's link with an empty parameter still hands its handler the parameters after it. */
    @Test
    public void pageLinkParametersReachTheirHandler() {
        MarsWebViewClient client = new MarsWebViewClient();
        Map<String, String> got = new HashMap<>();
        client.registerHandler("1", "done://", got::putAll);
        // The empty a= value is dropped, and b and c after it still arrive.
        client.onPageFinished(new WebView(activity), "done://x?a=&b=2&c=3");
        assertEquals("2", got.get("b"));
        assertEquals("3", got.get("c"));
        assertFalse(got.containsKey("a"));
    }

    /** The page's file chooser gets the picked download's file, whose id on newer devices is "raw:<path>". */
    @Test
    public void fileChooserAnswersWithThePickedDownload() {
        // Makes the package manager report a documents provider with the downloads authority, the
        // one the picked URI uses.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // A one-slot array lets the callback lambda store the URIs it is given.
        Uri[][] answer = {null};
        // Parameters for opening one image file, with no camera capture.
        new ChromeClient().onShowFileChooser(new WebView(activity), uris -> answer[0] = uris, new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        settle();
        // ChromeClient starts the chooser activity, and the test builds it from that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        UJFileChooserActivity chooser = Robolectric.buildActivity(UJFileChooserActivity.class, started).setup().get();
        Uri picked = DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:/storage/emulated/0/Download/a.png");
        // Answers the chooser's own request as the system picker would: RESULT_OK with the picked
        // document URI.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        // The raw: document id is turned into a plain file path.
        assertEquals("/storage/emulated/0/Download/a.png", answer[0][0].getPath());
    }

    @Test
    public void additionalProtocolsReturnEachReplyEntry() throws JSONException {
        // Two entries in the array give two replies, one per entry, in order.
        MarsPlatform.AdditionalMarsProtocol(500, new String[]{"a", "b"});
        assertEquals("a", reply().getString("value"));
        assertEquals("b", reply().getString("value"));
        MarsPlatform.AdditionalGameProtocol(501, new String[]{"c"});
        // The reply echoes the protocol number.
        assertEquals(501, reply().getInt("reply"));
        MarsPlatform.AdditionalApiProtocol(502, new String[0]);
        // A reply comes even with no arguments, with status "0".
        assertEquals("0", reply().getString("status"));
    }

    /** Job 18: the device's advertising id is kept (the next start too) and is the device id; a reset reads it anew;
     *  limited tracking gives none, a kept id neither. */
    @Test
    public void advertisingIdIsKeptResetAndWithheldWhenLimited() throws Exception {
        // Lets AdvertisingIdHelper finish reading the id from the shadow client.
        settle();
        String id = MarsPlatform.GetAdvertisingId();
        assertFalse(id.isEmpty());
        assertTrue(MarsPlatform.IsEnabledAdvertisingId());
        assertEquals(id, LoginMgr.Instance().GetDeviceID());
        // A reset clears the id at once; the new read completes on the next settle and, since the
        // device's id is unchanged, gives the same id.
        MarsPlatform.ResetAdvertisingId();
        assertEquals("", MarsPlatform.GetAdvertisingId());
        settle();
        assertEquals(id, MarsPlatform.GetAdvertisingId());
        nextStartFindsTheKeptId();
        assertTrue(MarsPlatform.IsEnabledAdvertisingId());
        assertEquals(id, LoginMgr.Instance().GetDeviceID());

        ShadowAdvertisingIdClient.setLimitAdTracking(activity, true);   // the player's choice in the device's settings
        nextStartFindsTheKeptId();
        // With tracking limited, the kept id is not given and the id is reported disabled; a reset
        // does not bring it back.
        assertEquals("", MarsPlatform.GetAdvertisingId());
        assertFalse(MarsPlatform.IsEnabledAdvertisingId());
        MarsPlatform.ResetAdvertisingId();
        settle();
        assertEquals("", MarsPlatform.GetAdvertisingId());
        assertFalse(MarsPlatform.IsEnabledAdvertisingId());
    }

    /**
     * Clearing the private static instance makes getInstance build a new helper, as on a new app
     * start; the settle lets its read finish.
     */
    private static void nextStartFindsTheKeptId() throws Exception {
        Field instance = AdvertisingIdHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdvertisingIdHelper.getInstance();
        settle();
    }

    private String loaded() {
        // Its shadow records the last URL loaded into the frame's webview.
        return shadowOf((WebView) view("webview")).getLastLoadedUrl();
    }

    private static JSONObject reply() throws JSONException {
        // The limit of 3 keeps any "@@@" inside the JSON body in one piece.
        return new JSONObject(await("1@@@9@@@").split("@@@", 3)[2]);
    }
}
