/*
 * Connects Firebase messaging to the license code: each new registration token goes to
 * OrderCookies.OnReg, and each incoming message is turned into an Intent for
 * LicenseUtil.ProcessPushIntent.
 */
package ru.welverix;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.welverix.license.LicenseUtil;
import ru.welverix.license.OrderCookies;

public class OnFCM extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    Log.d("c2dm", "Registration response: RegID = " + token);
    OrderCookies.OnReg(token, (App) getApplication());
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    LicenseUtil.ProcessPushIntent(this, remoteMessage.toIntent());
  }
}
