/*
 * Adapts an AlertDialog show listener to a Callback, passing the shown dialog to Callback.Call
 * whenever the dialog appears.
 */
package ru.welverix.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;

@TargetApi(8)
public class Util8 {
  public static void AlertDialogSetOnShowListener( AlertDialog dlg, final Callback<DialogInterface> listener ) {
    dlg.setOnShowListener( new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        listener.Call(dialog);
      }
    } );
  }
}
