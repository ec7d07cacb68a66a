/*
 * Stand-in for Unity's Android player class, not Unity's code: it holds the activity that the
 * host puts in currentActivity, and UnitySendMessage prints each message and keeps it for the
 * host to read. It is compiled with the SDK and left out of the SDK's jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as "gameObject method message", oldest first. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity invokes that GameObject's method; this only records it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println("Unity message: " + line);
        messages.add(line);
    }
}
