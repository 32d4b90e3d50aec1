/*
 * Update check placeholder whose constructor and Check method do nothing.
 */
package ru.welverix;

import android.content.SharedPreferences;

public class UpdateCheck {
	public UpdateCheck(App app) {
	}

	public static void Check(Main main, SharedPreferences prefs) {
	}
}
