package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's launcher activity: a plain Activity, declared as the launcher in the
 * manifest so that the download notification can open the app.
 */
public class UnityPlayerActivity extends Activity {
}
