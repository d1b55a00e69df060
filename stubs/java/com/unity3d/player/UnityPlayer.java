package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer. The engine is not part of this project: a message
 * that the game would receive is printed as one line.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
