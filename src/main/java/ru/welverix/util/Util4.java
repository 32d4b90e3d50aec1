/*
 * Thin wrappers over API level 4 calls for bitmap density, screen size class, CPU ABI, intent
 * package and display density.
 */
package ru.welverix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

@TargetApi(4)
public class Util4 {
  static int GetDensity( Bitmap bmp ) {
    return bmp.getDensity();
  }

  public static void SetDensity( Bitmap bmp, int density ) {
    bmp.setDensity( density );
  }
  
  public static int ScreenSize( Context ctx ) {
    // The mask keeps only the size class, one of the SCREENLAYOUT_SIZE_ constants, and drops the
    // other layout bits.
    return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
  }

  public static String CPUABI() {
    return Build.CPU_ABI;
  }

  public static void SetPackage( Intent intent, String packageName ) {
    intent.setPackage( packageName );
  }

  public static int DensityDPI(DisplayMetrics metrics) { return metrics.densityDpi; }
}
