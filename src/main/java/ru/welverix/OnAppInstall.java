/*
 * Reacts to a package broadcast whose data matches one of two package URIs picked by App.LANG: it
 * logs the URI and starts LicAppCheckService with the bare package name.
 */
package ru.welverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAppInstall extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent)
  {
    String sParam = intent.getDataString();
    if (sParam!=null && (sParam.equals(App.LANG("package:ru.welverix.license","package:com.jishop_software.jishop.license"))
            || sParam.equals(App.LANG("package:ru.welverix.semester","package:com.jishop_software.jishop.semester")))
    ) {
      LogFile.LogInfo("Lic app: "+sParam);
      Intent si = new Intent(ctx, LicAppCheckService.class);
      // Drops the 8-character "package:" prefix, so the service receives only the package name.
      si.putExtra("Package", sParam.substring(8));
      ctx.startService(si);
    }
  }
}
