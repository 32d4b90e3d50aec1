// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging, not on
// Maven Central). No token is issued and no push arrives unless a test calls the methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
	public void onNewToken(String token)
	{
	}

	public void onMessageReceived(RemoteMessage message)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
