/*
 * Starts an in-app purchase from the data URI that launched this activity, finishing at once if
 * there is none; the host "inappsemester" selects the semester variant. When the first path
 * segment is "needemail" and no "IAPAltPayload" preference is saved yet, it first gets an email
 * from the device's Google accounts, passes it to the native Ac and saves the payload from PL()
 * before calling InApp.RequestPurchase. If permission, account choice or payload fails,
 * InAppNeedEmail takes over and this activity finishes.
 */
package ru.welverix;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import ru.welverix.license.InApp;
import ru.welverix.util.Util;
import ru.welverix.util.Util23;

public class InAppLicenseInitiate extends Activity
{
	private boolean m_Semester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri ud = getIntent().getData();
		if (ud != null) {
			// Any other host requests the non-semester purchase.
			m_Semester = ud.getHost().equals("inappsemester");
			List<String> oPath = getIntent().getData().getPathSegments();
			if (oPath != null && oPath.size() > 0 && oPath.get(0).equals("needemail")) {
				// A saved payload means an email was already recorded, so account access is
				// skipped.
				if (Util.Prefs(this).getString("IAPAltPayload", null) != null)
					InApp.RequestPurchase((App) getApplication(), this, m_Semester);
				else {
					if (Util.SDKLevel() >= 23) {
						// When this returns false nothing more happens here, and the flow resumes
						// in onRequestPermissionsResult.
						if (Util23.CheckOrRequestPermission(this,
							Manifest.permission.GET_ACCOUNTS))
							GotPermission();
					} else
						Ask();
				}
			} else
				InApp.RequestPurchase((App) getApplication(), this, m_Semester);
		}
		else
			finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
											int[] grantResults)
	{
		// Only one permission is requested, so only the first result is checked; a denial or an
		// empty result falls back to typing the email.
		if (grantResults.length > 0 && grantResults[0] ==
			PackageManager.PERMISSION_GRANTED)
			GotPermission();
		else
			Ask();
	}

	private void Ask()
	{
		startActivity(new Intent(this, InAppNeedEmail.class).
			putExtra("Semester", m_Semester));
		finish();
	}

	private void GotPermission()
	{
		// On API 28 and later an account chooser must be confirmed first; request code 1 links it
		// to onActivityResult.
		if (Util.SDKLevel() >= 28)
			startActivityForResult(Util23.ChooseAccountIntent(this,
				R.string.IDS_CHOOSEEMAIL), 1);
		else
			GotAccountsAccess();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1) {
			if (resultCode == RESULT_OK)
				GotAccountsAccess();
			else
				Ask();
		}
	}

	private void GotAccountsAccess()
	{
		try {
			AccountManager am = AccountManager.get(this);
			// Every Google-type account with a valid-looking name is passed to Ac, not only the
			// first, and any exception from account access is swallowed so the flow still reaches
			// PL().
			for (Account acc: am.getAccounts())
				if (acc.type.equals("com.google") &&
					Util.ValidateEmail(acc.name))
					Ac(acc.name);
		}
		catch (Exception ignored) {
		}
		String sPayload = PL();
		// A null payload means no usable email was recorded, so the user is asked to type one
		// instead.
		if (sPayload != null) {
			try {
				Util.Prefs(this).edit().putString("IAPAltPayload", sPayload).apply();
			} catch (Exception ignored) {
			}
			InApp.RequestPurchase((App)getApplication(), this, m_Semester);
		}
		else
			Ask();
	}

	public native static void Ac(String email);
	private native static String PL();
}
