package io.dcloud.feature.uniapp;

import android.app.Activity;

/**
 * Stand-in for the uni-app host app's launcher activity (MAIN/LAUNCHER), the screen the JS pages
 * run in; getLaunchIntentForPackage finds it. It shows nothing of its own.
 */
public class UniHostActivity extends Activity {
}
