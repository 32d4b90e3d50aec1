/*
 * Spinner progress dialog that the user cannot cancel, showing a message taken from a string
 * resource; it appears as soon as it is constructed.
 */
package ru.welverix.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DownloadProgressDialog extends ProgressDialog
{
	public DownloadProgressDialog(Context context, int nResMsg)
	{
		super(context);
		
		setProgressStyle(STYLE_SPINNER);
		setMessage(context.getString(nResMsg));
		setCancelable(false);
		
		show();
	}	
}
