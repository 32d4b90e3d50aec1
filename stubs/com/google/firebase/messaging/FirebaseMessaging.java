// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging,
// not on Maven Central). There is no Firebase project and no token is issued; deleteToken gives up
// the installation's token, counted in TokensDeleted.
package com.google.firebase.messaging;

public class FirebaseMessaging
{
	private static final FirebaseMessaging s_Instance = new FirebaseMessaging();

	// How many times the app gave up its token
	public int TokensDeleted;

	public static FirebaseMessaging getInstance()
	{
		return s_Instance;
	}

	/**
	 * Returns nothing, where the library's deleteToken returns a Task.
	 */
	public void deleteToken()
	{
		TokensDeleted++;
	}
}
