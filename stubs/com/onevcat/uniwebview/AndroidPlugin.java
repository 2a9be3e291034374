/*
 * Stand-in for UniWebView's AndroidPlugin, the Unity player activity that GameActivity extends
 * (Unity and UniWebView can't be had here): a plain Activity, whose onCreate, onActivityResult
 * and onDestroy GameActivity overrides and calls.
 */
package com.onevcat.uniwebview;

import android.app.Activity;

/**
 * The body is empty, so onCreate starts no Unity player, unlike the real class.
 */
public class AndroidPlugin extends Activity {
}
