/*
 * Copies a short array to newSize, truncating it or padding it with zeros.
 */
package ru.welverix.util;

import android.annotation.TargetApi;

import java.util.Arrays;

@TargetApi(9)
public class Util9 {
  public static short[] ArraysCopyOf( short[] array, int newSize ) {
    return Arrays.copyOf(array, newSize);
  }

}
