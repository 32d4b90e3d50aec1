/*
 * A started service that claims a license from a key passed in the start intent. Start() builds a
 * LicenseRequest and runs it on a SendThread, which reports back through Call(). If the claim
 * gives a license that has not expired, Call() posts a notification that opens Main. The
 * m_bWorking flag is set in Start() and cleared in Call(), so a start command that arrives while a
 * request is pending is ignored.
 */
package ru.welverix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ru.welverix.license.InAppUtil;
import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseRequest;
import ru.welverix.license.SendThread;
import ru.welverix.util.CallbackN;
import ru.welverix.util.Util;

public class PickupService extends Service implements CallbackN {

	/**
	 * True from sending a request until Call() runs; while it is set, Start() returns at once and
	 * does nothing.
	 */
	private boolean m_bWorking = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		// Both start entry points go through Start(), so the two behave the same way.
		Start(intent, startId);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		return Start(intent, startId);
	}
	
	private int Start(Intent intent, int startId) {
		Log.d("Welverix", "PickupService: started");
		if (m_bWorking)
			return START_NOT_STICKY;
		
		String key = intent.getStringExtra("Key");
		// With no key, or when the app needs no pickup, the service only sends a log if asked to,
		// and otherwise stops.
		if (key == null || !App().NeedPickup()) {
			if (intent.hasExtra("SendLog")) {
				// stopSelf is deferred to the send callback, and the intent is redelivered if the
				// service dies before that.
				SendLog.Send(this, e -> stopSelf());
				return START_REDELIVER_INTENT;
			}
			stopSelf();
			return START_NOT_STICKY;
		}
		m_bWorking = true;
		LicenseRequest request = new LicenseRequest(this);
		// The boolean "GoogleOrderID" extra decides whether the key is sent as an order ID or as a
		// license key.
		if (intent.getBooleanExtra("GoogleOrderID", false))
			request.SetPickupByGoogleOrder(key);
		else
			request.SetPickupByKey(key);
		new SendThread((App) getApplication(), request, this).start();
		return START_REDELIVER_INTENT;
	}
	
	private App App() {
		return (App)getApplication();
	}


	@Override
	public void Call(int success) {
		m_bWorking = false;
		LicenseCheck.LicenseState state;
		// A notification is posted only when a license state comes back and it has not expired.
		if ((state = App().OnGotLicenseByKey(success)) != null && !state.Expired) {
			Log.d("Welverix", "PickupService: got a license");
			InAppUtil.CancelPolling(this);
			Intent intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// The single-top and reorder-to-front flags bring an existing Main forward instead of
			// stacking a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Notification note = Util.MakeNotification(this, state.Permanent() ?
					getString(R.string.IDS_LICGOTPERMANENT) : String.format(getString(R.string.IDS_LICTEMPORARY), state.ExpDate()),
					R.string.IDS_LICTICKER, R.drawable.ic_noti_license, pendingIntent, false);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed ID 1 makes a later license notification replace an earlier one.
			nm.notify(1, note);
		} else if (success == 10) {
			Log.d("Welverix", "Picked up trial extension");
		}

		// Reached on every outcome, so the service always stops after one answer.
		stopSelf();
	}


}
