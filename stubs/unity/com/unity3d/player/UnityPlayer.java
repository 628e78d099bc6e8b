package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: only the member this library reads. Unity sets it
 * to the game's activity; here the test or the example does.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
