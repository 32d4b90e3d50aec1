/*
 * Handles an incoming link whose host is licensekey when the application still needs a license
 * pickup, using the first path segment as the key. It shows a progress dialog and sends a pickup
 * request on a background SendThread. The thread reports back through Call, which lets the
 * application apply the result; a valid, unexpired license gets a confirmation whose cancel
 * returns to the main screen. Any other link closes the activity at once.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseRequest;
import ru.welverix.license.SendThread;
import ru.welverix.util.CallbackN;
import ru.welverix.util.DownloadProgressDialog;

public class URLHandler extends Activity implements CallbackN {
	/**
	 * Set only when a request is sent, so Call relies on onCreate having taken that branch.
	 */
	private ProgressDialog m_pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent(); 
		Uri data = i.getData();
		boolean f = false;
		if(data != null) {
			String h = data.getHost();
			if((h != null) && (h.compareTo("licensekey") == 0)) {
				List<String> ps = data.getPathSegments();
				if(ps.size() > 0 && App().NeedPickup()) {
					m_pd = new DownloadProgressDialog(this, R.string.IDS_GETTINGLICENSE);
					LicenseRequest rq = new LicenseRequest(this);
					rq.SetPickupByKey(ps.get(0));
					new SendThread(App(), rq, this).start();
					f = true;
				}
			}
		}
		// Nothing was sent, so no callback will come; the activity closes immediately.
		if(!f) finish();
	}

	private App App() {
		return (App)getApplication();
	}
	
	private class OnCancelClose implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			App().BringMainToFront();
			finish();
		}
	}
	
	public void Call(int code) {
		m_pd.dismiss();
		
		LicenseCheck.LicenseState res = App().OnGotLicenseByKey(code);
		
		if(res != null && !res.Expired) {
			new AlertDialog.Builder(this)
			.setMessage(res.Permanent() ?
					R.string.IDS_PERMREGOK : R.string.IDS_TEMPREGOK)
			.setOnCancelListener(new OnCancelClose())
			.create().show();
		} else finish();
	}
}
