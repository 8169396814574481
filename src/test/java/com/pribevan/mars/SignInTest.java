/*
 * Drives the SDK's sign-in, bind and share flows on Robolectric. Each test calls a LoginMgr or
 * platform entry point. It then plays the outside service: it finds the Activity the SDK started
 * and hands it a result (Google, Facebook), or feeds the sign-in page an event (Twitter, Apple).
 * Finally it awaits the SDK's messages to Unity, matched by prefix. LoginMgr is a static singleton
 * that outlives a test, so tests start from a fresh guest through newGuest. Ids built from
 * System.nanoTime keep accounts left on the server by earlier runs from colliding.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.pribevan.mars.GooglePlay.GoogleLoginProxyActivity;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.facebook.FacebookLoginActivity;
import com.pribevan.mars.facebook.FacebookSharePhotoActivity;
import com.pribevan.mars.facebook.FacebookSharerActivity;
import com.pribevan.mars.facebook.RequestExtendedPermissionActivity;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.TwitterPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.facebook.ShadowGraphRequest;

/** Jobs 6-11: sign-in with Google, Facebook, Twitter and Apple, bind / unbind, bind state, Facebook share, tweets. */
public class SignInTest extends SdkTest {
    /**
     * The SDK's wait dialog, frame dialog and alert are singletons made on the first Activity they see; a later
     * test's Activity is a new one (a new process on a device), so they are made again for it.
     */
    /** The activity the SDK started, created the way the device does. */
    private <T extends Activity> T started(Class<T> cls) throws InterruptedException {
        // Polls at most 200 rounds. Each round runs the main looper's queued tasks, then takes the
        // next entry of the application's started-activity list, and sleeps 50 ms only when there
        // was none, so it gives up after about 10 s. The started list is consumed one entry at a
        // time, so a leftover intent from an earlier step would be returned here and fail the
        // class check.
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            Thread.sleep(intent == null ? 50 : 0);
        }
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the SDK's own intent,
        // so its onCreate sees the extras the SDK put there.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs out whoever an earlier test left logged in (static state), logs in a new guest, returns its player id. */
    private static String newGuest() {
        // Without clearing, loginAsGuest could run on top of a player left logged in by another
        // test, and the returned id would belong to the wrong account.
        LoginMgr.Instance().ClearMarsInfoForLogin();
        loginAsGuest();
        return LoginMgr.Instance().GetPlayerID();
    }

    /** Hands GoogleLoginProxyActivity the Google sign-in service's answer: an account, or a failure status. */
    private void googleAnswers(String id, int statusCode) throws Exception {
        Activity proxy = started(GoogleLoginProxyActivity.class);
        // The proxy starts the Google sign-in for a result; that exact request intent is needed so
        // receiveResult routes the answer back to the proxy's onActivityResult.
        Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("googleSignInStatus", new Status(statusCode));
        if (id != null) {
            answer.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"tokenId\":\"tok-"
                    + id + "\",\"email\":\"" + id + "@example.com\",\"displayName\":\"G " + id + "\","
                    + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o" + id + "\",\"grantedScopes\":[]}"));
        }
        // Only an answer carrying an account is RESULT_OK; with a null id the proxy gets
        // RESULT_CANCELED and only the status, whose code drives the failure message.
        shadowOf(proxy).receiveResult(request, id != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
    }

    @Test
    public void googleBindUnbindAndLogin() throws Exception {
        String gid = "g" + System.nanoTime();
        String player = newGuest();
        assertFalse(LoginMgr.Instance().IsBindPlatform(3));
        LoginMgr.Instance().BindByGooglePlay();
        googleAnswers(gid, 0);
        // A good Google answer first yields a 2@@@12@@@ message with id###displayName###email,
        // then the bind result naming the player and platform 3, in that order.
        assertEquals("2@@@12@@@" + gid + "###G " + gid + "###" + gid + "@example.com", await("2@@@12@@@"));
        assertEquals("1@@@4@@@" + player + "###3", await("1@@@4@@@"));
        assertTrue(LoginMgr.Instance().IsBindPlatform(3));
        LoginMgr.Instance().UnBindGooglePlay();
        googleAnswers(gid, 0);
        assertEquals("1@@@21@@@" + player + "###3", await("1@@@21@@@"));
        assertFalse(LoginMgr.Instance().IsBindPlatform(3));
        // Unbinding again when nothing is bound still goes through Google sign-in, but ends in a
        // 1@@@2@@@ failure instead of a 1@@@21@@@ unbind.
        LoginMgr.Instance().UnBindGooglePlay();
        googleAnswers(gid, 0);
        assertEquals("1@@@2@@@39###36010", await("1@@@2@@@"));

        // the user cancels / the sign-in fails: nothing is bound
        LoginMgr.Instance().BindByGooglePlay();
        // The two failure statuses take different paths: this one yields a 2@@@14@@@ message, the
        // next one a 2@@@13@@@ message that carries the status code, 7.
        googleAnswers(null, 12501);
        await("2@@@14@@@");
        LoginMgr.Instance().BindByGooglePlay();
        googleAnswers(null, 7);
        assertEquals("2@@@13@@@7", await("2@@@13@@@"));
        // Lets any late reply run before IsBindPlatform is checked, so a bind that slipped through
        // would show up here.
        settle();
        assertFalse(LoginMgr.Instance().IsBindPlatform(3));

        // bound again, the Google account logs into this player; a new Google account makes a new player,
        // and the first one cannot be bound to it in mode 0
        LoginMgr.Instance().BindByGooglePlay();
        googleAnswers(gid, 0);
        await("1@@@4@@@");
        // Google id gid is bound to player again, so logging in with it switches the current
        // player back to player.
        LoginMgr.Instance().LoginByGooglePlay();
        googleAnswers(gid, 0);
        await("1@@@1@@@");
        assertEquals(player, LoginMgr.Instance().GetPlayerID());
        LoginMgr.Instance().LoginByGooglePlay();
        googleAnswers(gid + "b", 0);
        await("1@@@1@@@");
        assertFalse(player.equals(LoginMgr.Instance().GetPlayerID()));
        assertTrue(LoginMgr.Instance().IsBindPlatform(3));
        // The new player's Google bind is removed first, so binding gid next fails only because
        // gid already belongs to player.
        LoginMgr.Instance().UnBindGooglePlay();
        googleAnswers(gid + "b", 0);
        await("1@@@21@@@");
        LoginMgr.Instance().BindByGooglePlay();
        googleAnswers(gid, 0);
        assertEquals("1@@@2@@@37###36007", await("1@@@2@@@"));
        // mode 1 keeps it where it is and switches to its owner
        LoginMgr.Instance().BindBySNS(3, 1);
        // The answer must be the same gid; BindBySNS with platform 3 goes through the same Google
        // proxy as BindByGooglePlay.
        googleAnswers(gid, 0);
        assertEquals("1@@@4@@@" + player + "###3", await("1@@@4@@@"));
        // Mode 1 sends two messages, the bind on the owner player and then a login, so both are
        // awaited before the player id is read.
        await("1@@@1@@@");
        assertEquals(player, LoginMgr.Instance().GetPlayerID());
    }

    /** Hands FacebookLoginActivity the Facebook login's answer: a token for the user, or a cancel. */
    private void facebookAnswers(String userId) throws InterruptedException {
        facebookAnswers(FacebookLoginActivity.class, userId);
    }

    /** The same for the Facebook login that cls (FacebookLoginActivity, RequestExtendedPermissionActivity) starts. */
    private void facebookAnswers(Class<? extends Activity> cls, String userId) throws InterruptedException {
        // Works for any activity that starts a Facebook LoginFragment request: it reads that
        // request back out of the started intent's bundle.
        Activity login = started(cls);
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        Bundle extras = sent.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        LoginClient.Request request = extras.getParcelable("request");
        // Both results are built from the SDK's own request, and the token uses the request's
        // application id and permissions, so the Facebook SDK matches the answer to what it asked
        // for.
        LoginClient.Result result = userId == null ? LoginClient.Result.createCancelResult(request, "cancelled")
                : LoginClient.Result.createTokenResult(request, new AccessToken("fbtok-" + userId,
                request.getApplicationId(), userId, request.getPermissions(), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), null, null));
        shadowOf(login).receiveResult(sent.intent, userId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
        if (userId != null) {  // what the Graph API's /me gives the Facebook SDK after the login
            // The profile is set only on success; the name "F " + userId is what the SDK can read
            // back for the user.
            Profile.setCurrentProfile(new Profile(userId, "F", null, null, "F " + userId, null));
        }
    }

    @Test
    public void facebookBindUnbindAndLogin() throws Exception {
        String fid = "f" + System.nanoTime();
        String player = newGuest();
        LoginMgr.Instance().BindByFacebook();
        // A cancelled login reports 4@@@2@@@Login and binds nothing.
        facebookAnswers(null);
        assertEquals("4@@@2@@@Login", await("4@@@2@@@"));
        LoginMgr.Instance().BindByFacebook();
        facebookAnswers(fid);
        assertEquals("1@@@4@@@" + player + "###1", await("1@@@4@@@"));
        assertTrue(LoginMgr.Instance().IsBindPlatform(1));
        // the token is still valid: unbind asks no login again
        LoginMgr.Instance().UnBindFacebook();
        assertEquals("1@@@21@@@" + player + "###1", await("1@@@21@@@"));
        assertFalse(LoginMgr.Instance().IsBindPlatform(1));

        // a new Facebook user logs into a new player, which already has a Facebook bind
        LoginMgr.Instance().LoginByFacebook(true);
        facebookAnswers(fid + "b");
        await("1@@@1@@@");
        assertFalse(player.equals(LoginMgr.Instance().GetPlayerID()));
        assertTrue(LoginMgr.Instance().IsBindPlatform(1));
        LoginMgr.Instance().BindByFacebook();
        assertEquals("1@@@2@@@37###36003", await("1@@@2@@@"));
    }

    /** Xiaomi (12): the device's Xiaomi account binds to the guest, then logs into that player. */
    @Test
    public void xiaomiBindThenLogin() {
        String player = newGuest();
        // No login activity is answered for platform 12, so the account is obtained without any
        // Activity this test has to play.
        LoginMgr.Instance().BindBySNS(12, 0);
        assertEquals("1@@@4@@@" + player + "###12", await("1@@@4@@@"));
        // Clearing the login info makes the following login start from no player, so getting
        // player back proves the bind is what links them.
        LoginMgr.Instance().ClearMarsInfoForLogin();
        LoginMgr.Instance().LoginBySNS(12, true);
        await("1@@@1@@@");
        assertEquals(player, LoginMgr.Instance().GetPlayerID());
    }

    /** The web view of the sign-in frame (125 / 126) once it has loaded a page. */
    private WebView signInPage() throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, for the view named "webview" to exist and have
        // loaded some URL. A frame that never opens ends in an AssertionError instead of a hang.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = (WebView) view("webview");
            if (web != null && shadowOf(web).getLastLoadedUrl() != null) return web;
            Thread.sleep(50);
        }
        throw new AssertionError("no sign-in page");
    }

    /** The user approves (or denies) on the Twitter authorize page; the page redirects to the callback. */
    private void twitterAuthorize(boolean approve) throws Exception {
        WebView web = signInPage();
        // Fetches the authorize URL directly with redirects off, so the 302's Location header (the
        // callback URL with its query) can be read instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        shadowOf(web).getWebViewClient().onPageFinished(web,
                approve ? callback : callback.substring(0, callback.indexOf('?')) + "?denied=x");
    }

    @Test
    public void twitterBindTweetLoginAndUnbind() throws Exception {
        String player = newGuest();
        LoginMgr.Instance().BindByTwitter();
        twitterAuthorize(false);
        assertEquals("6@@@2@@@denied", await("6@@@2@@@"));
        LoginMgr.Instance().BindByTwitter();
        twitterAuthorize(true);
        // Before the bind, the SDK reports the Twitter user as id###name.
        assertEquals("6@@@1@@@1000001###standin_user", await("6@@@1@@@"));
        assertEquals("1@@@4@@@" + player + "###6", await("1@@@4@@@"));
        assertTrue(LoginMgr.Instance().IsBindPlatform(6));

        String text = "hello " + System.nanoTime();
        TwitterPlatform.PostTweet(text);
        // A successful tweet reports a numeric id after the prefix.
        assertTrue(await("6@@@3@@@").matches("6@@@3@@@\\d+"));
        TwitterPlatform.PostTweet(text);
        // The same text posted twice is refused, and the failure carries the status 403.
        assertEquals("6@@@4@@@403", await("6@@@4@@@"));
        // Four bytes that open like a PNG header; only the success message is checked.
        TwitterPlatform.PostTweetWithImage(text + " pic", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        await("6@@@3@@@");

        LoginMgr.Instance().LoginByTwitter();
        // Login and unbind each go through the authorize page again, so each needs its own
        // twitterAuthorize.
        twitterAuthorize(true);
        await("1@@@1@@@");
        assertEquals(player, LoginMgr.Instance().GetPlayerID());
        LoginMgr.Instance().UnBindTwitter();
        twitterAuthorize(true);
        assertEquals("1@@@21@@@" + player + "###6", await("1@@@21@@@"));
        assertFalse(LoginMgr.Instance().IsBindPlatform(6));
    }

    /** The Apple sign-in page reports its result as a console message, as the stand-in page (/siwa) does. */
    private void applePageSays(String json) throws InterruptedException {
        WebView web = signInPage();
        // The frame must have loaded the local /siwa page. The result is then given the way that
        // page reports it, as a console message to the WebChromeClient.
        assertEquals("http://127.0.0.1:18480/siwa", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(json, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void appleBindLoginAndUnbind() throws Exception {
        String user = "siwa-a" + System.nanoTime();
        String player = newGuest();
        LoginMgr.Instance().BindByApple();
        applePageSays("{\"error\":\"user_cancelled_authorize\"}");
        // The error JSON yields 13@@@1@@@3 and no bind; a JSON with a code yields 13@@@1@@@0
        // followed by a bind on platform 23.
        assertEquals("13@@@1@@@3", await("13@@@1@@@"));
        LoginMgr.Instance().BindByApple();
        applePageSays("{\"code\":\"" + user + "\"}");
        assertEquals("13@@@1@@@0", await("13@@@1@@@"));
        assertEquals("1@@@4@@@" + player + "###23", await("1@@@4@@@"));
        assertTrue(LoginMgr.Instance().IsBindPlatform(23));

        LoginMgr.Instance().LoginByApple();
        applePageSays("{\"code\":\"" + user + "\"}");
        await("1@@@1@@@");
        assertEquals(player, LoginMgr.Instance().GetPlayerID());
        LoginMgr.Instance().UnBindApple();
        applePageSays("{\"code\":\"" + user + "\"}");
        assertEquals("1@@@21@@@" + player + "###23", await("1@@@21@@@"));
        assertFalse(LoginMgr.Instance().IsBindPlatform(23));
    }

    /** Job 8: a link share opens the store page while the Facebook app is missing, then the share dialog. */
    @Test
    public void facebookShareLink() throws Exception {
        // Facebook's app is not installed yet, so ShareLink starts the store page for the app
        // instead of a share dialog.
        FacebookPlatform.ShareLink("http://127.0.0.1:18480/pages/news.html");
        settle();
        assertEquals("market://details?id=com.facebook.katana",
                shadowOf(activity.getApplication()).getNextStartedActivity().getData().toString());

        android.content.pm.PackageInfo facebookApp = new android.content.pm.PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        facebookApp.applicationInfo = new android.content.pm.ApplicationInfo();
        facebookApp.applicationInfo.packageName = "com.facebook.katana";
        // Registers the app in the shadow package manager; from then on ShareLink takes the
        // share-dialog path.
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        FacebookPlatform.ShareLink("http://127.0.0.1:18480/pages/news.html");
        Activity sharer = started(FacebookSharerActivity.class);
        // FacebookSharerActivity starts the share dialog for a result. Answering with a
        // native-protocol result intent holding post_id is what the SDK reports back as
        // Sharer###post id.
        Intent dialog = shadowOf(sharer).getNextStartedActivityForResult().intent;
        Bundle posted = new Bundle();
        posted.putString("post_id", "123_456");
        shadowOf(sharer).receiveResult(dialog, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog, posted, null));
        assertEquals("4@@@1@@@Sharer###123_456", await("4@@@1@@@"));

        // a photo goes by the web share dialog for a signed-in Facebook user (the native one needs Facebook's own app)
        LoginMgr.Instance().LoginByFacebook(true);
        facebookAnswers("f" + System.nanoTime());
        await("1@@@1@@@");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives real image bytes. The quality of 100 has no effect
        // on PNG, which is lossless.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        FacebookPlatform.SharePhoto(png.toByteArray());
        sharer = started(FacebookSharePhotoActivity.class);
        dialog = shadowOf(sharer).getNextStartedActivityForResult().intent;
        // The same bundle is reused with post_id overwritten, so the photo share must report
        // 123_789 and not 123_456.
        posted.putString("post_id", "123_789");
        shadowOf(sharer).receiveResult(dialog, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(dialog, posted, null));
        assertEquals("4@@@1@@@SharePhoto###123_789", await("4@@@1@@@"));
    }

    /** Job 8: the friend list asks for the user_friends permission first, then lists the friends who play; app events reach Facebook's logger. */
    @Test
    public void facebookFriendListAndAppEvents() throws Exception {
        FacebookPlatform.RequestFriendList();
        // The friend-list request first asks for more permissions through its own login; a null
        // user cancels it.
        facebookAnswers(RequestExtendedPermissionActivity.class, null);
        assertEquals("4@@@2@@@Request_Pemissions", await("4@@@2@@@"));
        settle();  // the first request's waiting thread sees the refusal (a new request resets the shared state)
        // Empties the started list so the next started() call sees the second request's activity
        // and not a leftover one.
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // the refused login's dialog, left in the started list
        }
        String fid = "f" + System.nanoTime();
        // The Graph request is given two friends as id/name pairs for user fid.
        ShadowGraphRequest.setFriends(fid, 5, fid + "1", "Ann", fid + "2", "Bob");
        FacebookPlatform.RequestFriendList();
        facebookAnswers(RequestExtendedPermissionActivity.class, fid);
        // await("4@@@") returns the first 4@@@ message, which must be the FriendList success.
        assertEquals("4@@@1@@@FriendList###0", await("4@@@"));
        assertEquals(List.of(fid + "1", fid + "2"), Arrays.asList(FacebookPlatform.GetFriendList()));
        assertEquals("Bob", FacebookPlatform.GetFriendName(fid + "2"));

        FacebookSdk.setIsDebugEnabled(true);  // the Facebook SDK then logs each app event it is handed
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookPlatform.InitAppEventLogger();
        FacebookPlatform.LogEvent("stage_clear", "9.99", "{\"stage\":3,\"mode\":\"hard\"}");
        FacebookPlatform.LogEvent("tutorial_done", "", "");
        StringBuilder logged = new StringBuilder();
        // Joins every message logged under the Facebook SDK's app-events tag, in log order, into
        // one string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) logged.append(item.msg);
        String events = logged.toString();
        assertTrue(events, events.matches(".*\"_eventName\":\"stage_clear\"[^}]*\"_valueToSum\":9.99.*"));
        assertTrue(events.contains("\"stage\":\"3\"") && events.contains("\"mode\":\"hard\""));
        // An event with an empty value and no parameters is still logged.
        assertTrue(events.contains("\"_eventName\":\"tutorial_done\""));
    }
}
