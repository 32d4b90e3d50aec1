// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not on Maven Central).
// There is no Firebase project, so nothing is set up and no instance is returned.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
	public static FirebaseApp initializeApp(Context context)
	{
		return null;
	}
}
