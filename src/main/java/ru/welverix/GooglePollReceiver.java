/*
 * Handles a repeating alarm broadcast. When the intent carries an OrderID, PickupService is
 * started with that key and the GoogleOrderID flag. The same intent is then re-armed for one hour
 * later, for as long as StartTime lies within the last two days.
 */
package ru.welverix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GooglePollReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctxt, Intent intent)
    {
        Log.d("inapp", "Got a polling broadcast");
        String UID = intent.getStringExtra("OrderID");
        if(UID != null)
            try { ctxt.startService(new Intent(ctxt, PickupService.class).putExtra("Key", UID).putExtra("GoogleOrderID", true)); } catch (RuntimeException e) {}

        // 24*60*60*1000*2 = 172,800,000 ms, which fits in an int. A missing StartTime reads as 0,
        // which makes the elapsed time far larger than that, so the alarm is not re-armed.
        if(System.currentTimeMillis() - intent.getLongExtra("StartTime", 0) < 24 * 60 * 60 * 1000 * 2)
        {
            AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE); 
            // The same intent is reused, so OrderID and StartTime carry over to the next poll.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 3600 * 1000, PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
