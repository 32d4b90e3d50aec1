/*
 * Builds the about dialog shown over Main. It fills in the version text and a license status line,
 * and wires the support button and the homepage, LJ, VK and FB views to open links. The license
 * line uses the state App has cached, so opening the dialog does not run a new license check.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.welverix.license.LicenseCheck;
import ru.welverix.util.Util;

public class AboutDlg extends Dialog implements View.OnClickListener
{
	public AboutDlg(final Main parent)
	{
		super(parent);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		setTitle(parent.getString(R.string.IDS_ABOUTTITLE));
		// The findViewById calls that follow depend on this layout being set first; before that
		// they return null.
		setContentView(R.layout.about);

		((TextView)findViewById(R.id.Version)).setText(String.format(parent.getString(R.string.IDS_ABOUT_VER), parent.GetVersion()));
		((TextView) findViewById(R.id.License)).setText(LicState(parent));

		((Button)findViewById(R.id.Support)).setOnClickListener(v -> getContext().startActivity(Util.SupportMailIntent(getContext(), 0, 0)));
		((TextView)findViewById(R.id.Homepage)).setOnClickListener(this);
		((ImageView)findViewById(R.id.LJImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.LJ)).setOnClickListener(this);
		((ImageView)findViewById(R.id.VKImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.VK)).setOnClickListener(this);
		((ImageView)findViewById(R.id.FBImg)).setOnClickListener(this);
		((TextView)findViewById(R.id.FB)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// Each link view must carry a string tag "0" to "3" indexing idUrls; a missing or
		// non-numeric tag throws here.
		final int id = Integer.parseInt((String)view.getTag());
		// Position in this array is the tag value: 0 homepage, 1 LJ, 2 VK, 3 FB.
		final int[] idUrls=
		{
			R.string.IDS_ABOUT_HOMEPAGEURL,
			R.string.IDS_ABOUT_LJURL,
			R.string.IDS_ABOUT_VKURL,
			R.string.IDS_ABOUT_FBURL,
		};

		final String url = getContext().getString(idUrls[id]);

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try
		{
			// If no installed app can handle the link, the exception is swallowed and the click
			// does nothing.
			getContext().startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
		}
	}

	private String LicState(Main parent)
	{
		LicenseCheck.LicenseState licstate = parent.App().LicState();

		// A state never read (null) is shown as trial over, the same as an expired one.
		if(licstate == null || licstate.Expired)
			return parent.getString(R.string.IDS_TRIALOVER);

		else if(licstate.SecLeft < 0)
			return parent.getString(R.string.IDS_LICPERMANENT);

		// Rounds the remaining seconds up to whole days: SecLeft 90000 gives (90000 + 86399) /
		// 86400 = 2, and 0 gives 0.
		return String.format(parent.getString(R.string.IDS_LICTRIAL), (licstate.SecLeft + 86399) / 86400);
	}
}
