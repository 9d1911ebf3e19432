// Stand-in for the Unity engine's player class, which the game's own build brings; not rebuilt
// here. It only holds the activity that the plug-in's static methods work on.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
