/*
 * Wraps two API 26 context calls: revoking a URI grant from one package, and starting a service in
 * the foreground.
 */
package ru.welverix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Util26
{
    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void ContextRevokeUriPermission(Context ctxt, Uri uri, String packageName, int flags)
    {
        // This wrapper takes the URI before the package name, but the platform call expects the
        // package name first.
        ctxt.revokeUriPermission(packageName, uri, flags);
    }

    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void ContextStartForegroundService(Context ctxt, Intent intent)
    {
        // A service started this way must call startForeground shortly after it starts.
        ctxt.startForegroundService(intent);
    }
}
