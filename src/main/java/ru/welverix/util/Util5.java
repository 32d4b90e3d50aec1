/*
 * Starts the intent behind a PendingIntent, such as a purchase flow, so its result comes back to
 * the activity with the given request code.
 */
package ru.welverix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.AndroidException;

@TargetApi(16)
public class Util5 {

  public static void StartIntentSender(Activity activity, PendingIntent purchaseIntent, int requestCode) throws AndroidException {
    activity.startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
  }
}
