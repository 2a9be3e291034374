/*
 * Stand-in for the Unity engine's UnityPlayer (the engine can't be had here): only the static
 * UnitySendMessage that Util.CallUnity calls. Each message is printed on its own line and kept
 * in order, so the start and the tests can read what Unity received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only the message is kept, and no GameObject method runs, unlike Unity, which delivers it
        // to that method.
        messages.add(message);
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
    }
}
