/*
 * Turns licensing push-message intents into actions. ProcessPushIntent inspects the extras in a
 * fixed priority order and acts on only the first one present: Key, LicUndeliverable,
 * FoundOrderID, ExpireLicense, then SendLog. Depending on which it finds, it starts PickupService,
 * expires the licence, or shows a toast or notification. Both display helpers post notification id
 * 1, so a newer notification from either one replaces the older one.
 */
package ru.welverix.license;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import ru.welverix.App;
import ru.welverix.Main;
import ru.welverix.PickupService;
import ru.welverix.R;
import ru.welverix.util.Util;
import ru.welverix.util.Util31;

public class LicenseUtil {

    // create a toast or notification presenting an order id
    public static void DisplayFoundOrder(Context ctx, String orderId) {
        // A toast while Main is active, otherwise a notification.
        Context ap = ctx.getApplicationContext();

        // Nothing is shown when the application context is not App, because Main can only be
        // reached through it.
        if (ap instanceof App) {
            final Main main = ((App)ap).Main();

            if (main != null && main.IsActive()) {
                final String title = String.format(ctx.getString(R.string.IDS_ORDERFOUNDTOAST), orderId);

                // A toast must be shown on the UI thread, so callers off the main thread post it
                // through runOnUiThread; on the main thread it is shown at once.
                if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    Toast.makeText(main, title, Toast.LENGTH_SHORT).show();
                else
                    main.runOnUiThread(() -> Toast.makeText(main, title, Toast.LENGTH_SHORT).show());
            }
            else {
                final Notification n = Util.MakeNotification(ctx, String.format(ctx.getString(R.string.IDS_ORDERFOUND), orderId), R.string.IDS_ORDERFOUNDTITLE, R.drawable.ic_noti_license, null, false);
                final NotificationManager mnManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                mnManager.notify(1, n);
            }
        }
    }

    // notify that the license could not be delivered and support should be contacted
    public static void DisplayContactSupport(Context ctx) {
        Log.d("c2dm", "LicUndeliverable message came");
        // Android 12 and later require a mutability flag on PendingIntents, hence FLAG_IMMUTABLE;
        // the intent opens a support e-mail built from the subject and body strings.
        final PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                Util.SupportMailIntent(ctx, R.string.IDS_LICSUPPORTEMAILSUBJ, R.string.IDS_LICSUPPORTEMAILBODY),
                PendingIntent.FLAG_IMMUTABLE);
        final Notification n = Util.MakeNotification(ctx, ctx.getString(R.string.IDS_LICUNDELIVERABLE), R.string.IDS_CALLSUPPORT, R.drawable.ic_noti_license, pi, true);
        final NotificationManager mnManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mnManager.notify(1, n);
    }

    public static void ProcessPushIntent(Context ctx, Intent Msg)
    {
        final String key = Msg.getStringExtra("Key");
        if(key != null) {
            // When the service cannot be started, the key is saved under LicensePickupKey in
            // preferences instead of being dropped.
            if( !Util31.StartService(ctx,new Intent(ctx, PickupService.class).putExtra("Key", key)) )
                Util.Prefs(ctx).edit().putString("LicensePickupKey", key).apply();
        } else {
            if (Msg.hasExtra("LicUndeliverable")) {
                DisplayContactSupport(ctx);
            } else {
                final String OrderID = Msg.getStringExtra("FoundOrderID");
                if(OrderID != null)
                    DisplayFoundOrder(ctx, OrderID);
                else {
                    // The ExpireLicense value is only tested for null; its content is not used.
                    final String hitBy = Msg.getStringExtra("ExpireLicense");
                    if(hitBy != null) {
                        if ((ctx.getApplicationContext()) instanceof App)
                            ((App) ctx.getApplicationContext()).ExpireLicense();
                    } else {
                        if( Msg.hasExtra("SendLog") )
                            ctx.startService(new Intent(ctx, PickupService.class).putExtra("SendLog", true));
                    }
                }
            }
        }
    }
}
