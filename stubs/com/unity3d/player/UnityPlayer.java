package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the host engine is not rebuilt): the activity Unity runs in, and the
 * messages a plug-in sends to the game's scripts, printed one a line and kept for a test to read.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("[unity] " + line);
        messages.add(line);
    }
}
