// Stand-in for Unity's player (com.unity3d.player.UnityPlayer from the Unity editor's classes.jar, not served):
// the SDK talks to the game through UnitySendMessage; here each message is recorded in `messages` and printed.
// currentActivity is the game's Activity; the host sets it (AppRestarter reads it by reflection).
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, methodName, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Delivers nothing here, unlike Unity, which calls that method on the named GameObject.
        messages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
