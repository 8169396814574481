/*
 * Drives the SDK under Robolectric as a game would. run builds a bare Activity, grants every
 * permission the app's manifest requests, starts a MarsBackend and creates a UnityPlugin. It then
 * runs each step from the "steps" system property. perform turns a step into a click, a text entry
 * or a reflective call chain through invoke. After each step, settle drains the main looper,
 * startActivities creates the SDK activities that were started (recursively), and printFrame
 * prints the views. roots gives find and printFrame the same search order: shown dialogs first,
 * then the activity's decor view.
 */
package com.pribevan.mars.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pribevan.mars.unity.UnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.MarsBackend;

/**
 * The host's part and no more: a game Activity under Robolectric that starts the SDK the way a Unity game does and
 * calls the SDK's public statics named in -Dsteps, in order, as a game calls them through JNI. The Unity stand-in
 * (stubs/) prints every result the SDK sends to the game. Steps are separated by ';'; a step is
 * "Class.Method arg..." or "Class.Instance.Method arg..." (the class is looked up in the SDK's packages),
 * "click:viewId" (a list's row: "click:list_menu/0") or "type:viewId=text" on the shown frame; a String[] argument is a
 * comma list. After each step the main looper and the background work
 * run, the device starts the activities that the SDK asked for, and the shown frame's views are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Prefixes tried in this order to resolve a step's first word, and the first package holding a
     * class of that name wins. So "GooglePlatform" resolves under com.pribevan.mars.platform
     * before the bare com.pribevan.mars package is tried.
     */
    private static final String[] PACKAGES = {"com.pribevan.mars.platform.", "com.pribevan.mars.core.",
            "com.pribevan.mars.core.common.", "com.pribevan.mars.platform.external.", "com.pribevan.mars.core.common.utils.",
            "com.pribevan.mars."};

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Run after the activity exists and before UnityPlugin is created, so androidx's
        // ProcessLifecycleOwner is initialized as it would be at app start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The player has allowed the permissions the SDK asks for.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The key is read from the string resource named Mars_EncryptKey, looked up by name at run
        // time. The finally block stops the backend even when a step throws.
        MarsBackend backend = MarsBackend.start(18480, activity.getString(activity.getResources().getIdentifier("Mars_EncryptKey", "string", activity.getPackageName())));
        try {
            // The plugin object is not kept, because creating it is what starts the SDK. The
            // settle call that follows lets its start-up work finish before the first step runs.
            new UnityPlugin(activity, null);
            settle();
            // When the property is unset, the split gives one empty step and the blank check skips
            // it, so the run only starts the SDK.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.trim().isEmpty()) continue;
                System.out.println("> " + step.trim());
                perform(activity, step.trim());
                settle();
                startActivities(activity);
                printFrame(activity);
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * Dispatches on the step's prefix: both view forms return early, and anything else is a call
     * chain. For "Cls.Instance.Call x y" the class is found first. Instance is then called with no
     * arguments on a null target, so it must be static. Its result becomes the target and the
     * type, and Call is invoked on it with "x" and "y".
     */
    private static void perform(Activity activity, String step) throws Exception {
        if (step.startsWith("click:")) {
            // "click:list_menu/0" clicks the first row of a list
            String[] idRow = step.substring(6).split("/");
            View view = find(activity, idRow[0]);
            (idRow.length > 1 ? ((ViewGroup) view).getChildAt(Integer.parseInt(idRow[1])) : view).performClick();
            return;
        }
        if (step.startsWith("type:")) {
            // The limit of 2 keeps any later '=' in the text, so "type:name=a=b" sets "a=b". A
            // step with no '=' clears the field.
            String[] idText = step.substring(5).split("=", 2);
            ((TextView) find(activity, idText[0])).setText(idText.length > 1 ? idText[1] : "");
            return;
        }
        String[] words = step.split("\\s+");
        String[] path = words[0].split("\\.");
        Class<?> type = null;
        for (String pkg : PACKAGES) {
            try { type = Class.forName(pkg + path[0]); break; } catch (ClassNotFoundException ignored) { }
        }
        if (type == null) throw new IllegalArgumentException("no SDK class " + path[0]);
        Object target = null;
        // Every segment after the class name is a method call. Only the last call gets the step's
        // arguments and the middle ones take none. A step that is only a class name runs the loop
        // zero times and calls nothing.
        for (int i = 1; i < path.length; i++) {
            boolean last = i == path.length - 1;
            Object result = invoke(type, target, path[i], last ? java.util.Arrays.copyOfRange(words, 1, words.length) : new String[0]);
            if (last && result != null) System.out.println("  returned: " + result);
            if (!last) { target = result; type = result.getClass(); }
        }
    }

    /**
     * Picks the first public method, inherited ones included, whose name and argument count match.
     * getMethods has no fixed order, so overloads of the same arity are not told apart. Each
     * argument is converted by parameter type: int, long, boolean, float and double are parsed,
     * String[] is split on commas, and any other type receives the raw String. For a (String, int)
     * method, "ab 3" gives "ab" and 3.
     */
    private static Object invoke(Class<?> type, Object target, String name, String[] args) throws Exception {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                Class<?> t = types[i];
                values[i] = t == int.class ? Integer.valueOf(args[i]) : t == long.class ? Long.valueOf(args[i])
                        : t == boolean.class ? Boolean.valueOf(args[i]) : t == float.class ? Float.valueOf(args[i])
                        : t == double.class ? Double.valueOf(args[i]) : t == String[].class ? args[i].split(",") : args[i];
            }
            // The target is null on the first call of a chain, which a static method ignores.
            return method.invoke(target, values);
        }
        throw new IllegalArgumentException("no method " + type.getSimpleName() + "." + name + " with " + args.length + " arguments");
    }

    /**
     * The device's part: each activity of the SDK's own package that was started is created with its intent, its
     * views are printed, and the permissions it asks for are answered with what the player has granted. Any other
     * activity (another app's, or a library's sign-in page) is only printed; one asked for a result in a new task
     * answers "canceled" at once, as Android does. The activities that a created one starts follow in turn.
     */
    private static void startActivities(Activity requester) throws Exception {
        // Drains the application-wide queue of started activities, so the recursive calls below
        // also consume from it. The requester's for-result list is only peeked here and is
        // consumed only when its head matches the current intent.
        ShadowApplication device = shadowOf(requester.getApplication());
        for (Intent intent; (intent = device.getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult forResult = shadowOf(requester).peekNextStartedActivityForResult();
            // filterEquals compares action, data, type, class, package and categories but not
            // extras, so the head of the for-result list is treated as this intent's request.
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(requester).getNextStartedActivityForResult();
            } else {
                forResult = null;
            }
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().startsWith("com.pribevan.mars.")) {
                System.out.println("  started " + component.getClassName());
                // Built with the same intent so that its extras, such as "action" or "permission",
                // reach onCreate. setup takes the activity through create, start and resume.
                Activity started = Robolectric.buildActivity(Class.forName(component.getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                print(started, started.getWindow().getDecorView(), "    ");
                // Only the last permission request is answered. Each result is whatever
                // checkSelfPermission reports, so the grants made in run decide the outcome.
                ShadowActivity.PermissionsRequest asked = shadowOf(started).getLastRequestedPermission();
                if (asked != null) {
                    int[] granted = new int[asked.requestedPermissions.length];
                    for (int i = 0; i < granted.length; i++) granted[i] = started.checkSelfPermission(asked.requestedPermissions[i]);
                    started.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                }
                settle();
                // Recursion handles the activities this one starts, for example a page it opens
                // for a result.
                startActivities(started);
            } else {
                System.out.println("  started, not the SDK's: " + intent.toUri(0));
                // A foreign activity that was asked for a result and started with
                // FLAG_ACTIVITY_NEW_TASK gets RESULT_CANCELED with null data at once. Without that
                // flag, the requester gets no result here.
                if (forResult != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                    shadowOf(requester).callOnActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
                    settle();
                }
            }
        }
    }

    /** Lets the main looper and the SDK's background work run until nothing new happens. */
    private static void settle() throws InterruptedException {
        // Runs a fixed 40 rounds of idle plus a 50 ms sleep, about two seconds, instead of
        // checking for quiet. The sleeps give background threads wall time to post work, and each
        // idle runs what they posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Shown dialogs are listed first, so find prefers a dialog's view over a view with the same id
     * in the activity behind it.
     */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // a dialog is listed once per show
            if (dialog.isShowing() && !roots.contains(dialog.getWindow().getDecorView())) roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static View find(Activity activity, String idName) {
        // A name containing ':' is a full resource name such as "android:id/list". Any other name
        // is an id in the app's own package.
        int id = idName.contains(":") ? activity.getResources().getIdentifier(idName, null, null)
                : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots(activity)) {
            View view = root.findViewById(id);
            // A view that exists but is not shown, for example one under a GONE parent, is passed
            // over and the next root is searched.
            if (view != null && view.isShown()) return view;
        }
        throw new IllegalArgumentException("no shown view " + idName);
    }

    private static void printFrame(Activity activity) {
        for (View root : roots(activity)) print(activity, root, "  ");
    }

    private static void print(Activity activity, View view, String indent) {
        // Only views with an id are printed: the app's own (top id byte 0x7f, printed by entry
        // name) and any TextView (printed by full package:type/name). Children are walked either
        // way at the same indent, so the output is a flat list.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24 == 0x7f || view instanceof TextView)) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            String name = view.getId() >>> 24 == 0x7f ? activity.getResources().getResourceEntryName(view.getId())
                    : activity.getResources().getResourceName(view.getId());
            System.out.println(indent + name + " "
                    + view.getClass().getSimpleName() + text + (view.isShown() ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(activity, ((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
