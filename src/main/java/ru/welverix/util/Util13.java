/*
 * Wraps a raw descriptor number in a ParcelFileDescriptor; fromFd holds a duplicate, so the caller
 * still closes the original.
 */
package ru.welverix.util;

import android.annotation.TargetApi;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

@TargetApi(13)
public class Util13 {
  public static ParcelFileDescriptor NewPFD( int fd ) throws IOException {
    return ParcelFileDescriptor.fromFd( fd );
  }  
}
