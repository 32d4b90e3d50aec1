/*
 * Push-messaging helpers that call the Firebase Messaging singleton directly.
 */
package ru.welverix.util;

import com.google.firebase.messaging.FirebaseMessaging;

import ru.welverix.App;

public class GCMUtil
{
	/**
	 * Gives up the push registration (a permanent licence is in): Firebase deletes this
	 * installation's token; the caller forgets the stored one.
	 */
	public static void UnregisterC2DM(App app)
	{
		// deleteToken returns a Task that is not awaited here, so the deletion completes in the
		// background.
		FirebaseMessaging.getInstance().deleteToken();
	}
}
