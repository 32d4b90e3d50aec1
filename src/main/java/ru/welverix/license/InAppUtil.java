/*
 * Static helpers for the in-app purchase flow: closing purchase activities, verifying a Play
 * purchase signature, showing progress, resending saved e-mail data to the server, and cancelling
 * the order-polling alarm. Only s_Sending is shared; it allows one fallback send at a time.
 */
package ru.welverix.license;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import ru.welverix.App;
import ru.welverix.GooglePollReceiver;
import ru.welverix.Main;
import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;
import ru.welverix.util.Util;

/**
 * Helpers of the in-app purchase flow.
 */
public class InAppUtil
{
	/**
	 * The app's Google Play licence key (Base64 X.509). None is configured, so no purchase
	 * signature checks out.
	 */
	private static final String PLAY_KEY = null;

	/**
	 * Set before the thread starts and cleared when it ends; calls made in between return at once.
	 */
	private static boolean s_Sending = false;

	// Finishes a purchase activity a moment after the store was opened; Main stays.
	public static void FinishDelayed(final Activity a)
	{
		// Posting on the main looper runs finish on the UI thread, 1000 ms later, whichever thread
		// calls this.
		if (!(a instanceof Main))
			new Handler(Looper.getMainLooper()).postDelayed(() -> a.finish(), 1000);
	}

	// Google Play's SHA1withRSA signature of the purchase data
	public static boolean CheckOrderData(String originalJson, String signature) throws Exception
	{
		if (PLAY_KEY == null)
			return false;
		Signature sig = Signature.getInstance("SHA1withRSA");
		// The Base64 X.509 key is turned into an RSA public key for verification.
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PLAY_KEY, Base64.DEFAULT))));
		// The JSON must be hashed exactly as received; a re-serialised copy would have other bytes
		// and fail.
		sig.update(originalJson.getBytes(Util.s_UTF8));
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}

	public static ProgressDialog ShowProgress(Activity a, int messageId)
	{
		return new DownloadProgressDialog(a, messageId);
	}

	/**
	 * Sends the e-mail data saved at purchase time, so the server can mail the licence. IAPCallHome
	 * is cleared once the server took it.
	 */
	public static void SendEmailFallback(String altPayload, final App app)
	{
		if (s_Sending)
			return;
		s_Sending = true;
		new HTTPPostThread(app, "IAPCallHome")
		{
			@Override
			public void run()
			{
				// No response handler is needed; Run's result alone decides whether the saved data
				// is dropped, so a failed send keeps it for the next call.
				if (Run(Proto.InAppURL(), new HTTPFormBuilder().Add("AltPayload", altPayload), null))
					Util.Prefs(app).edit().remove("IAPCallHome").apply();
				// Cleared whether or not the send succeeded.
				s_Sending = false;
			}
		}.start();
	}

	// Cancels the hourly order polling that GooglePollReceiver re-arms
	public static void CancelPolling(Context ctx)
	{
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// cancel finds the alarm only through a PendingIntent matching the one that armed it: same
		// receiver and request code 0.
		am.cancel(PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, GooglePollReceiver.class), PendingIntent.FLAG_IMMUTABLE));
	}
}
