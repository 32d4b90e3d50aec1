/*
 * Opens another installed app through its launch intent, if it is found, and then closes itself
 * right away.
 */
package ru.welverix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QIWIPay extends Activity {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getPackageManager().getLaunchIntentForPackage("ru.mw");
		if (intent != null)
			startActivity(intent);

		finish();	
	}
}
