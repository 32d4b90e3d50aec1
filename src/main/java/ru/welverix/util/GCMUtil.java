package ru.welverix.util;

import android.util.Log;

import ru.welverix.App;

public class GCMUtil
{
	/**
	 * Gives up the push registration once it is no longer needed (a permanent licence is in).
	 * The token is issued by Firebase Messaging, which this build does not carry (its stand-in
	 * issues none), so there is no token to delete; the caller forgets the stored one.
	 */
	public static void UnregisterC2DM(App app)
	{
		Log.d("Welverix", "Push registration dropped");
	}
}
