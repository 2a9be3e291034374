/*
 * Writes debug and error messages to the Android log, mostly under one fixed tag, and forwards
 * calls into the Unity player by packing a method name and a JSON payload into one string message.
 */
package com.ralbemex.game;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Util {
    final static String TAG = "com.ralbemex.hilogame";

    static final boolean isLog = true;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * String.format runs before logging, so a bad format string or mismatched arguments throw here
     * and nothing is logged.
     */
    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * 按tag打印
     *
     * @param tag
     * @param message
     */
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void CallUnity(String luaMethod, String jsonString) {
        log("luaMethod:" + luaMethod + ",  jsonString:" + jsonString);
        // UnitySendMessage carries a single string argument, so the method name and JSON are
        // joined with '#'; for example "buy" and "{}" become "buy#{}".
        UnityPlayer.UnitySendMessage("AppManager", "ExternCallLua", luaMethod + "#" + jsonString);
    }
}
