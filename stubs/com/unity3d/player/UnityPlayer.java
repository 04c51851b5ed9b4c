// Stand-in for Unity's UnityPlayer (Unity is not rebuilt here): only the activity the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
