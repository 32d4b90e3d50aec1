/*
 * On a worker thread, posts the purchase data, its signature and the alternate payload to the
 * in-app script, collects "Key" and "OrderID" from the JSON reply, then hops to the UI thread for
 * Done. With a key, Done starts a pickup whose result goes to Main or to App depending on the
 * hosting activity; otherwise it may start order polling and reports failure to Main. An activity
 * other than Main is finished at the end.
 */
package ru.welverix.license;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import org.json.JSONObject;

import ru.welverix.App;
import ru.welverix.GooglePollReceiver;
import ru.welverix.Main;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;
import ru.welverix.util.Util;

/**
 * Hands a verified purchase to the server, which answers JSON with a licence "Key" or a Google
 * "OrderID" to poll for. The key is picked up at once; an order id starts GooglePollReceiver.
 */
public class ProcessInAppThread extends HTTPPostThread
{
	private Activity m_Act;
	private ProgressDialog m_pd;
	private HTTPFormBuilder m_Form;
	private String m_Key, m_OrderID;

	public ProcessInAppThread(Activity act, ProgressDialog pd, String originalJson, String signature, String altPayload)
	{
		super((App)act.getApplication(), "ProcessInApp");
		m_Act = act;
		m_pd = pd;
		m_Form = new HTTPFormBuilder().Add("Data", originalJson).Add("Sig", signature).Add("AltPayload", Util.IfNull(altPayload));
	}

	@Override
	public void run()
	{
		// The callback fills m_Key and m_OrderID on this thread; Done reads them only after
		// runOnUiThread, once Run has returned.
		final boolean sent = Run(Proto.InAppURL(), m_Form, (type, json) -> {
			try
			{
				JSONObject jo = new JSONObject(json);
				// A missing field stays null, and an unparsable reply leaves both null, which Done
				// treats as neither key nor order.
				m_Key = jo.optString("Key", null);
				m_OrderID = jo.optString("OrderID", null);
			}
			catch (Exception e)
			{
			}
		});
		// Once the server took the data, the saved e-mail data for SendEmailFallback is no longer
		// needed.
		if (sent)
			Util.Prefs(m_Act).edit().remove("IAPCallHome").apply();
		m_Act.runOnUiThread(this::Done);
	}

	private void Done()
	{
		if (m_pd.isShowing())
			m_pd.dismiss();
		final App app = (App)m_Act.getApplication();
		if (m_Key != null)
		{
			LicenseRequest req = new LicenseRequest(app);
			req.SetPickupByKey(m_Key);
			new SendThread(app, req, code -> {
				if (m_Act instanceof Main)
					((Main)m_Act).OnLicense(code, 0, true, true);
				else
					app.OnGotLicenseByKey(code);
			}).start();
		}
		else
		{
			if (m_OrderID != null)
				app.sendBroadcast(new Intent(app, GooglePollReceiver.class).putExtra("OrderID", m_OrderID).putExtra("StartTime", System.currentTimeMillis()));
			if (m_Act instanceof Main)
				((Main)m_Act).OnLicense(SendThread.RES_FAILED, 0, true, true);
		}
		// Main stays open; any other purchase activity ends here, whether or not a key came back.
		if (!(m_Act instanceof Main))
			m_Act.finish();
	}
}
