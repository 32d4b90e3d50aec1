/*
 * Activity with no layout that sets the DisableNSD preference to true and then closes at once.
 */
package ru.welverix;

import android.app.Activity;
import android.os.Bundle;

import ru.welverix.util.Util;

public class OnDisableNSD extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Util.Prefs(this).edit().putBoolean("DisableNSD", true).apply();

    finish();
  }
}
