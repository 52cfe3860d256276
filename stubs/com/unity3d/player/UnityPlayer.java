package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage hands
 * each message on to the Android log under the tag {@link #TAG}, where a test or the example reads
 * it as "gameObject method message".
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs only; Unity invokes the named GameObject's method.
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
