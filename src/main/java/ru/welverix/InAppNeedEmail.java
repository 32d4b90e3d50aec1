/*
 * Asks the user to type an email when none came from device accounts. A trimmed, valid address
 * goes to the native E, the payload from PL() is saved as "IAPAltPayload", and the purchase starts
 * with the "Semester" flag from the launching intent, false if it is absent.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import ru.welverix.license.InApp;
import ru.welverix.util.Util;

public class InAppNeedEmail extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needemail);
		TextView tv = (TextView) findViewById(R.id.Email );
		tv.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		tv.requestFocus();
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Any editor action, such as the keyboard's done key, submits the same way as the
				// Go button.
				GoWithEmail();
				return false;
			}
		});
		((Button)findViewById(R.id.Go)).setOnClickListener(v -> GoWithEmail());
	}

	private void GoWithEmail()
	{
		String sEmail = ((TextView)findViewById(R.id.Email)).getText().toString().trim();
		// Empty or invalid input only shows a cancelable message, and the activity stays open for
		// another try.
		if (sEmail.length() == 0 || !Util.ValidateEmail(sEmail)) {
			new AlertDialog.Builder(this).
				setCancelable(true).
				setMessage(R.string.IDS_NEEDVALIDEMAIL).create().show();
		} else {
			E(sEmail);
			Util.Prefs(this).edit().putString("IAPAltPayload", PL()).apply();
			InApp.RequestPurchase((App)getApplication(), this,
				getIntent().getBooleanExtra("Semester", false));
		}
	}

	public native static void E(String email);
	public native static String PL();
}
