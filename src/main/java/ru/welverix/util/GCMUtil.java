package ru.welverix.util;

import android.util.Log;

import ru.welverix.App;

public class GCMUtil
{
	/**
	 * Gives up the push registration (a permanent licence is in). Firebase's stand-in issues no
	 * token, so there is none to delete; the caller forgets the stored one.
	 */
	public static void UnregisterC2DM(App app)
	{
		Log.d("Welverix", "Push registration dropped");
	}
}
