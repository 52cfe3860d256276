/*
 * Shows the data URI of an activity's launching intent as a long toast, so the URL that opened the
 * activity can be checked on screen.
 */
package com.mirevia.data.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class HeroBDCURLEnable {
    /**
     * URL 采集
     * @param activity
     */
    public static void init (final Activity activity) {
        // Posted to the UI thread so the toast is made on the main thread whatever thread calls
        // init; any exception inside is caught and not rethrown.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    handleIntent(activity.getIntent(), activity);
                    activity.setIntent(activity.getIntent());
                } catch (Exception e) {
                    e.toString ();
                }
            }
        });

    }

    public static void handleIntent(Intent intent, Activity activity) {
        try {
            // A missing intent and an intent without data both show the literal text "URL: null".
            if (intent == null || intent.getData() == null) {
                Toast.makeText(activity, "URL: null", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "URL: " + intent.getData().toString(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
