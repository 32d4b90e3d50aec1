/*
 * Wraps ParcelFileDescriptor.getFd for code targeting API level 12.
 */
package ru.welverix.util;

import android.annotation.TargetApi;
import android.os.ParcelFileDescriptor;

@TargetApi(12)
public class Util12 {
  public static int GetFD( ParcelFileDescriptor pfd ) {
    return pfd.getFd();
  }
}
