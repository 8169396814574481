/*
 * The base of every SDK test: each test runs as a fresh game process started the way a Unity game
 * starts the SDK. Before each test, the singletons holding the last Activity are reset by
 * reflection, a new Activity is built, UnityPlugin starts the SDK, and any login is cleared. The
 * backend is started only once per JVM and shared by all tests. Tests read what the SDK sends
 * through messages() and await, and drive views through view, click, type and clickRow. After each
 * test, endProcess waits for NetworkManager's pending requests, so a late reply cannot reach the
 * next test.
 */
package com.pribevan.mars;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.utils.AdvertisingIdHelper;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.unity.UnityPlugin;
import com.pribevan.mars.view.FrameManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.MarsBackend;

/**
 * Starts the SDK as a Unity game does (UnityPlugin in the game's Activity) against the stand-in backend on
 * 127.0.0.1:18480, the host that settings.xml names, and reads what the SDK sends to the game from the Unity
 * stand-in ("module@@@code@@@a###b").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Static, so it is started once on port 18480 and kept for every later test in the JVM. It is
     * given the key from the Mars_EncryptKey string resource, the same one the SDK reads.
     */
    protected static MarsBackend backend;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        // Each test is a new game process: the singletons that hold the last Activity (its dialogs, its permission
        // requests, the advertising id read at its start) start anew.
        for (Class<?> c : new Class<?>[] {WaitProgress.class, FrameManager.class, UjAlertDialog.class, PermissionManager.class,
                AdvertisingIdHelper.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting the static instance to null makes the next Instance() call build a new
            // object for the new Activity.
            instance.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (backend == null) {
            backend = MarsBackend.start(18480, activity.getString(activity.getResources()
                    .getIdentifier("Mars_EncryptKey", "string", activity.getPackageName())));
        }
        // Initializes ProcessLifecycleOwner; BillingTest later casts its lifecycle to
        // LifecycleRegistry to move the game to the foreground.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // Grants every permission the manifest requests, so requests for them answer at once;
        // tests that need a refusal deny one explicitly.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // No Play services app serves a bound advertising-id service here (Facebook's SDK would wait for it for ever).
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Messages left by the previous test are cleared so its awaits cannot match them.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = activity;
        new UnityPlugin(activity, null);
        // Start-up is finished only when the SDK sends a message beginning with "1@@@22".
        await("1@@@22");
        // ... with no account or open panel left in memory by an earlier test.
        LoginMgr.Instance().SetIsUJLoginUI(false);
        LoginMgr.Instance().ClearMarsInfoForLogin();
        // Clearing the login must be acknowledged with a "1@@@10" message before the test body
        // runs.
        await("1@@@10");
        // Drains the activities started so far, so a test's getNextStartedActivity returns only
        // what the test itself caused.
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // the sign-out from Google that clearing the login starts
        }
    }

    /** The game process ends: the requests still on their way finish first, so none reaches the next test's SDK. */
    @After
    public void endProcess() throws Exception {
        Field pending = NetworkManager.class.getDeclaredField("pendingCount");
        pending.setAccessible(true);
        // The counter is read by reflection; the loop gives up after 200 × 50 ms = 10 s, and the
        // last idle runs whatever the final replies posted.
        AtomicInteger count = (AtomicInteger) pending.get(NetworkManager.getInstance());
        for (int i = 0; i < 200 && count.get() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as a new guest (job 2) and returns the login reply's {token, session, passKey}. */
    protected static String[] loginAsGuest() {
        LoginMgr.Instance().LoginByOneClickV2();
        // From "1@@@1@@@a###b###c" the third "@@@" field "a###b###c" is split into {a, b, c}.
        return await("1@@@1@@@").split("@@@")[2].split("###");
    }

    /** Every message the SDK has sent to the game, as "module@@@code@@@args". */
    protected static List<String> messages() {
        List<String> all = new ArrayList<>();
        // Copies the third element of each entry under the list's lock, so callers iterate a
        // snapshot while the SDK may still add messages.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) all.add(message[2]);
        }
        return all;
    }

    /** Runs the main looper and the SDK's background work until the SDK sends a message that starts with prefix. */
    protected static String await(String prefix) {
        // Up to 200 rounds of idle and a 50 ms sleep, so a missing message fails after about 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages()) {
                if (message.startsWith(prefix)) {
                    // Removes every entry with the same text, so two identical messages are
                    // consumed by one await.
                    UnityPlayer.messages.removeIf(m -> m[2].equals(message));
                    return message;
                }
            }
            sleep();
        }
        fail("no message " + prefix + " in " + messages());
        return null;
    }

    /** Lets the main looper and the background work run for a while. */
    protected static void settle() {
        // About 1 s: 20 rounds of idling the main looper and sleeping 50 ms, giving background
        // work time to post its results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view with this id name in the shown frames and dialogs, or null. */
    protected View view(String idName) {
        // Shown dialogs are searched before the activity, so a dialog's view wins over an activity
        // view with the same id; views that are not shown are skipped.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    protected void click(String idName) {
        // Throws NullPointerException when no shown view has this id; the settle afterwards lets
        // the click's effects run.
        view(idName).performClick();
        settle();
    }

    protected void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    /** Clicks the row of the shown list (list_menu) at this index, or the one whose name is this string resource. */
    protected void clickRow(Object row) {
        RecyclerView list = (RecyclerView) view("list_menu");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(activity.getResources().getIdentifier("textItemName", "id", activity.getPackageName()));
            // An Integer row matches by child position through equals; a String is a resource name
            // compared with each row's shown text. Only the children laid out at the moment are
            // searched.
            if (row.equals(i) || row instanceof String && UjTools.GetStringResource((String) row).equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }
}
