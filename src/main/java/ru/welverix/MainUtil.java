/*
 * Static helpers that show Main's alert dialogs. They cover a fatal startup error that closes
 * Main, an expiry notice offering a purchase, and an offline warning whose Yes button sets SODMode
 * to 1, starts OfflineSODThread and shows its download dialog.
 */
package ru.welverix;

import android.app.AlertDialog;

import ru.welverix.util.Util;

public class MainUtil
{
	public static void PopFatalStartupErrorNote(Main m, int rc)
	{
		// Posted to the UI thread so it can be called from any thread. The dialog can't be
		// cancelled, so only OK, which finishes Main, closes it.
		m.runOnUiThread(() -> {
			int iErrRsc;
			switch (rc)
			{
			case App.FAIL_DATABASE:
				iErrRsc = R.string.IDS_DBERROR;	break;
			default:
				iErrRsc = R.string.IDS_INCOMPATIBLE; break;
			}

			new AlertDialog.Builder(m).setMessage(iErrRsc).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("OK", (dlg, which) -> m.finish()).create().show();               
		});
	}

	// Popup "expired"   message
	public static void PopExpired(Main m)
	{
		new AlertDialog.Builder(m).setMessage(R.string.IDS_EXPIRED).setNeutralButton("OK", null)
			.setPositiveButton(m.getString(R.string.IDSC_BUYNOW), (dlg, which) -> { m.BuyLicense(); }).create().show();
	}
	
	
	// state 0 shows the first warning, anything else the repeated one
	public static void PopOfflineSODWarn(Main m, int state)
	{
		new AlertDialog.Builder(m).setMessage(state == 0
				? R.string.IDS_OFFLINEWARN
				: R.string.IDS_OFFLINEREWARN).setCancelable(true)
				.setPositiveButton(R.string.IDS_YES, (dlg, which) ->
					{
						Util.Prefs(m).edit().putInt("SODMode", 1).apply();
						OfflineSODThread.Start(m);
						new SODDownloadDlg(m).show();
					})
				.setNegativeButton(R.string.IDS_NO, null)
				.create().show();
	}
}
