/*
 * A broadcast receiver whose constructor and onReceive do nothing.
 */
package ru.welverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GroupExportGrantor extends BroadcastReceiver
{
    public GroupExportGrantor()
    {
    }

    @Override
    public void onReceive(Context ctxt, Intent intent)
    {
    }
}
