/*
 * Covers local notifications scheduled through AlarmManager, Play Games achievements, Instagram
 * photo sharing through PlatformProxyActivity, and runtime permission requests through
 * PermissionProxyActivity. It also covers a native host, where results reach MarsPlatform.Callback
 * and the request's callbacks instead of game messages. The device's side is played with
 * Robolectric shadows: firing alarms, installing a package, granting or denying permissions and
 * returning activity results. Robolectric only records the activities the SDK starts, so each test
 * takes the started intent and builds the proxy activity from it. The manifest permissions are
 * granted by SdkTest, so a test that needs a refusal denies the microphone itself.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.games.AchievementsClient;
import com.pribevan.mars.AndroidJava.AndroidPlugin;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.PermissionProxyActivity;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.InstagramPlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.PlatformProxyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Jobs 26, 27, 28, 31 and the native host path (AndroidPlugin -> MessageOperation -> a platform's Callback). */
public class DeviceFeaturesTest extends SdkTest {
    /**
     * RECORD_AUDIO is granted at start like every manifest permission; each test that needs a
     * refusal denies it first.
     */
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    /** Job 26: notifications are scheduled as alarms, posted when the alarm fires, and cancelled by id or all. */
    @Test
    public void notificationsAreScheduledPostedAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Id 7 is scheduled twice, so the later Notify replaces the first. Four calls leave alarms
        // for 7, 8 and 9, which is why three are expected.
        GooglePlatform.Notify("Old", 7, "old text", "tick", 60);
        GooglePlatform.Notify("Energy", 7, "Your energy is full", "tick", 60);
        GooglePlatform.NotifyWithImage("Gift", 8, "A gift waits", "tick", 120, new byte[]{1, 2, 3});
        GooglePlatform.Notify("Event", 9, "The event starts", "tick", 300);
        assertEquals(3, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The earliest alarm is the 60 s one for id 7. Requiring at least now + 55 s leaves 5 s
        // for the time spent between scheduling and checking.
        assertTrue(first.triggerAtTime >= System.currentTimeMillis() + 55_000);
        alarms.fireAlarm(first);
        // The fired alarm's receiver posts through the main looper, so the notification exists
        // only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = posted.getNotification(7);
        // The title "Energy" shows that the second Notify for id 7 replaced "Old".
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        GooglePlatform.CancelNotify(8);
        // Id 7 has already fired and 8 is cancelled, so only id 9's alarm remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        GooglePlatform.CancelAllNotify();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // CancelAllNotify also removes the notification already posted for id 7, not only the
        // pending alarms.
        assertEquals(0, posted.size());
    }

    /** Job 27: Play Games sign-in reports "2"/"11" {"1"}; then unlocks, increments and the achievements screen. */
    @Test
    public void achievementsAfterPlayGamesSignIn() {
        GooglePlatform.InitGooglePlayApi();
        // The whole sign-in reply must be exactly "2@@@11@@@1".
        assertEquals("2@@@11@@@1", await("2@@@11@@@"));
        GooglePlatform.UnlockAchievement("ach_first_win", true);
        GooglePlatform.UnlockAchievement("ach_ten_wins", false);
        GooglePlatform.IncrementAchievements("ach_collect", 3);
        GooglePlatform.IncrementAchievements("ach_collect", 4);
        // AchievementsClient records unlocks in its static set, which is read directly here.
        assertTrue(AchievementsClient.unlocked.contains("ach_first_win"));
        assertTrue(AchievementsClient.unlocked.contains("ach_ten_wins"));
        // The two increments add 3 + 4 = 7 steps; >= allows steps left from an earlier test in the
        // same JVM.
        assertTrue(AchievementsClient.steps.get("ach_collect") >= 7);

        GooglePlatform.ShowArchievemet();
        settle();
        // The achievements screen shows only as an intent started from the application, with the
        // VIEW_ACHIEVEMENTS action.
        Intent shown = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.getAction());
    }

    /** Job 28: without Instagram the store page opens and the game gets "8"/"3"; with it the photo is shared. */
    @Test
    public void instagramSharePhoto() throws Exception {
        Application app = activity.getApplication();
        File photo = new File(app.getFilesDir(), "shot.png");
        // A 3-byte file in the app's files dir; the share check later expects exactly these 3
        // bytes through the content URI.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }

        Activity proxy = startProxy(photo);
        // Instagram is not installed, so the proxy opens its store page for a result.
        Intent store = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), store.getData());
        // Returning from the store without installing counts as failure: the game gets
        // "8@@@3@@@SharePhoto" and the proxy finishes.
        shadowOf(proxy).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals("8@@@3@@@SharePhoto", await("8@@@"));
        assertTrue(proxy.isFinishing());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        // After this the package manager reports Instagram as installed, so the next share goes to
        // the app and not to the store.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        proxy = startProxy(photo);
        Intent share = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is passed as a content URI, not a file path, and must resolve to the same 3
        // bytes.
        assertEquals("content", stream.getScheme());
        assertEquals(3, app.getContentResolver().openInputStream(stream).available());
        shadowOf(proxy).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals("8@@@1@@@SharePhoto", await("8@@@"));
    }

    /**
     * SharePhoto only starts PlatformProxyActivity. Building it with setup() runs it up to
     * resumed, which starts the store or share activity that the caller inspects.
     */
    private Activity startProxy(File photo) {
        InstagramPlatform.SharePhoto(photo.getPath());
        settle();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PlatformProxyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlatformProxyActivity.class, intent).setup().get();
    }

    /** Job 31 (game messages "0"): granted at once, not in the manifest, and the dialog's three answers. */
    @Test
    public void permissionRequestsSendTheUsersAnswer() {
        Application app = activity.getApplication();
        // INTERNET is a manifest permission SdkTest granted, so the answer comes at once with no
        // dialog.
        PermissionManager.Instance().RequestPermission(Manifest.permission.INTERNET);
        assertEquals("0@@@1@@@" + Manifest.permission.INTERNET, await("0@@@"));
        PermissionManager.Instance().RequestPermission(Manifest.permission.CAMERA);
        settle();
        // CAMERA is not requested in the manifest, so neither a proxy activity nor a game message
        // follows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(messages().toString().contains("0@@@"));

        shadowOf(app).denyPermissions(MIC);
        // Refused without the rationale flag gives code 2; refused with it gives 0; allowed gives
        // 1, and CheckPermission then agrees.
        answerDialog(false, false);
        assertEquals("0@@@2@@@" + MIC, await("0@@@"));
        answerDialog(false, true);
        assertEquals("0@@@0@@@" + MIC, await("0@@@"));
        answerDialog(true, false);
        assertEquals("0@@@1@@@" + MIC, await("0@@@"));
        assertTrue(PermissionManager.Instance().CheckPermission(MIC));
    }

    /** Does the device's part of the permission dialog for the microphone: the user allows or refuses. */
    private void answerDialog(boolean allow, boolean askAgain) {
        Application app = activity.getApplication();
        // Each request starts a new PermissionProxyActivity, which this helper builds from the
        // started intent.
        PermissionManager.Instance().RequestPermission(MIC);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PermissionProxyActivity proxy = Robolectric.buildActivity(PermissionProxyActivity.class, intent).setup().get();
        String[] asked = shadowOf(proxy).getLastRequestedPermission().requestedPermissions;
        assertEquals(MIC, asked[0]);
        // Granting on the shadow as well as in the result array makes the later CheckPermission
        // see the grant.
        if (allow) shadowOf(app).grantPermissions(MIC);
        // The rationale flag is what separates the two refusal answers.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, askAgain);
        // The result must carry REQUEST_ANDROID_PERMISSION to be handled as this request's answer.
        proxy.onRequestPermissionsResult(PermissionManager.REQUEST_ANDROID_PERMISSION, asked,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(proxy.isFinishing());
    }

    /**
     * Native host: an AndroidPlugin in the game's Activity gets the settings-complete message in MarsPlatform's
     * Callback through MessageOperation, and a permission answer in the request's callbacks.
     */
    @Test
    public void nativeHostGetsResultsInCallbacks() {
        List<String> got = new ArrayList<>();
        // A dynamic proxy stands in for the game's handler and records the name of every method
        // the SDK calls on it.
        MarsPlatform.Callback = (MarsPlatform.MessageProcess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MarsPlatform.MessageProcess.class}, (p, method, args) -> {
                    got.add(method.getName());
                    return null;
                });
        try {
            // Creating AndroidPlugin in the game's Activity starts the SDK as a native host and
            // not through Unity.
            new AndroidPlugin(activity);
            waitFor(got, "doMsgProcessGetSettingComplete");

            shadowOf(activity.getApplication()).denyPermissions(MIC);
            PermissionManager.PermissionRequestCallbacks callbacks = new PermissionManager.PermissionRequestCallbacks() {
                public void OnConfirm(String[] permissions) { got.add("OnConfirm " + permissions[0]); }
                public void OnCancel(String[] permissions) { got.add("OnCancel " + permissions[0]); }
                public void OnDenied(String[] permissions) { got.add("OnDenied " + permissions[0]); }
            };
            // "not now" to the explanation that a request by dialog shows first
            PermissionManager.Instance().RequestPermissionByDialog(MIC, "The microphone records voice", callbacks);
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(got, "OnCancel " + MIC);

            // Without a dialog, the request goes straight to PermissionProxyActivity, and the
            // intent marks the request as native.
            PermissionManager.Instance().RequestPermission(MIC, callbacks);
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertTrue(intent.getBooleanExtra("IsNative", false));
            PermissionProxyActivity proxy = Robolectric.buildActivity(PermissionProxyActivity.class, intent).setup().get();
            proxy.onRequestPermissionsResult(PermissionManager.REQUEST_ANDROID_PERMISSION, new String[]{MIC},
                    new int[]{PackageManager.PERMISSION_DENIED});
            waitFor(got, "OnDenied " + MIC);
        } finally {
            // Callback is static, so it is reset even on failure; otherwise later tests in the JVM
            // would keep sending to this proxy.
            MarsPlatform.Callback = null;
        }
    }

    /**
     * Polls the recorded calls, not the game messages, for up to 200 × 50 ms = 10 s, idling the
     * main looper between tries.
     */
    private static void waitFor(List<String> got, String call) {
        for (int i = 0; i < 200 && !got.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(call + " not in " + got, got.contains(call));
    }
}
