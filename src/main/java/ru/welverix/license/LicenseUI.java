/*
 * Lays out e-mail and password fields with a pickup button, a key field with its own button, and a
 * from-file button in a scrolling column. The e-mail and key paths build a LicenseRequest, hide
 * the dialog through Main's dialog id, and run a SendThread under a progress dialog; the file path
 * hands off to Main.PickupLicenseFromCard. s_Live holds the showing instance between onStart and
 * onStop, so GoAway can close it from anywhere.
 */
package ru.welverix.license;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ru.welverix.Main;
import ru.welverix.R;
import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.Util;

/**
 * The License menu's pickup dialog: a licence by e-mail and password, by key, or from a file.
 * Main keeps the instance (managed dialog); the result goes to Main.OnLicense, which shows the
 * dialog again on failure.
 */
public class LicenseUI extends Dialog
{
	/**
	 * Static, so it holds one instance at a time; a later onStart replaces it.
	 */
	private static LicenseUI s_Live = null;

	private Main m_Main;
	/**
	 * Id under which Main manages this dialog; used to dismiss it and passed to OnLicense so Main
	 * can show it again.
	 */
	private int m_DialogId;
	private EditText m_Email, m_Password, m_Key;

	public LicenseUI(Main main, int dialogId)
	{
		super(main);
		m_Main = main;
		m_DialogId = dialogId;
		setTitle(R.string.IDSC_GETLICENSE);

		LinearLayout ll = new LinearLayout(main);
		ll.setOrientation(LinearLayout.VERTICAL);
		// 8 dp converted to pixels, e.g. 16 px at density 2.0.
		int pad = (int)(8 * main.getResources().getDisplayMetrics().density);
		ll.setPadding(pad, pad, pad, pad);

		m_Email = AddEdit(ll, R.string.IDSC_EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		m_Password = AddEdit(ll, R.string.IDSC_PASSWORD, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AddButton(ll, R.string.IDSC_PICKUPBYEMAIL).setOnClickListener(v -> ByEmail());
		m_Key = AddEdit(ll, R.string.IDSC_LICENSEKEY, InputType.TYPE_CLASS_TEXT);
		AddButton(ll, R.string.IDSC_PICKUPBYKEY).setOnClickListener(v -> ByKey());
		AddButton(ll, R.string.IDSC_LICENSEFROMFILE).setOnClickListener(v -> {
			m_Main.DismissDialog(m_DialogId);
			m_Main.PickupLicenseFromCard();
		});

		ScrollView sv = new ScrollView(main);
		sv.addView(ll);
		setContentView(sv);
	}

	private EditText AddEdit(LinearLayout ll, int label, int inputType)
	{
		TextView tv = new TextView(getContext());
		tv.setText(label);
		ll.addView(tv);
		EditText ed = new EditText(getContext());
		ed.setInputType(inputType);
		ed.setSingleLine(true);
		ll.addView(ed);
		return ed;
	}

	private Button AddButton(LinearLayout ll, int text)
	{
		Button b = new Button(getContext());
		b.setText(text);
		ll.addView(b);
		return b;
	}

	private void ByEmail()
	{
		String email = m_Email.getText().toString().trim();
		// Only the e-mail is checked; an empty password is sent as it is.
		if (!Util.ValidateEmail(email))
		{
			Toast.makeText(m_Main, R.string.IDS_NEEDVALIDEMAIL, Toast.LENGTH_SHORT).show();
			return;
		}
		LicenseRequest req = new LicenseRequest(m_Main);
		req.SetDownload(email, m_Password.getText().toString());
		Send(req);
	}

	private void ByKey()
	{
		String key = m_Key.getText().toString().trim();
		// An empty key returns silently and the dialog stays open.
		if (key.length() == 0)
			return;
		LicenseRequest req = new LicenseRequest(m_Main);
		req.SetPickupByKey(key);
		Send(req);
	}

	private void Send(LicenseRequest req)
	{
		// The form is dismissed before the request starts; OnLicense decides whether it comes
		// back.
		m_Main.DismissDialog(m_DialogId);
		final ProgressDialog pd = new DownloadProgressDialog(m_Main, R.string.IDS_GETTINGLICENSE);
		new SendThread(m_Main.App(), req, code -> {
			// The progress dialog may already be gone, so it is dismissed only while showing.
			if (pd.isShowing())
				pd.dismiss();
			m_Main.OnLicense(code, m_DialogId, true, false);
		}).start();
	}

	// Closes the dialog when a licence arrived some other way (key or push).
	public static void GoAway()
	{
		if (s_Live != null && s_Live.isShowing())
			s_Live.dismiss();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		s_Live = this;
		// The password and key are cleared each time the reused dialog is shown; the e-mail is
		// kept.
		m_Password.setText("");
		m_Key.setText("");
	}

	@Override
	protected void onStop()
	{
		// Cleared first, so GoAway stops seeing this instance once it leaves the screen.
		s_Live = null;
		super.onStop();
	}
}
