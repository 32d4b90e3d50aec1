/*
 * A preferences screen that loads the group settings when the "Groups" extra is present and the
 * general settings otherwise. On stop it tells the App that preferences may have changed.
 */
package ru.welverix;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Prefs extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("Groups")) {
			addPreferencesFromResource(R.xml.groups_prefs);
		} else
			addPreferencesFromResource(R.xml.prefs);
		if (getIntent().getBooleanExtra("ForceClassicMenu", false)) {
			// This looks up "MenuMode" in either XML, so the key must exist in both.
			Preference pref = getPreferenceManager().findPreference("MenuMode");
			pref.setEnabled(false);
		}
	}	
	
	private App App() {
		return (App)getApplication();
	}


	@Override
	protected void onStop(){
	   super.onStop();
	   App().OnPrefsUpdate();
	}
	
}
