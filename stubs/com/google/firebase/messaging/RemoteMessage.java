// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging,
// not on Maven Central): a push message whose data are the extras of an Intent.
package com.google.firebase.messaging;

import android.content.Intent;

public class RemoteMessage
{
	private final Intent m_Intent;

	public RemoteMessage(Intent intent)
	{
		m_Intent = intent;
	}

	// The message's data as Intent extras
	public Intent toIntent()
	{
		return new Intent(m_Intent);
	}
}
