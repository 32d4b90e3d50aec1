/*
 * Merges feature-use counts sent by StatsClient instances into one static table shared across
 * binds, and saves it to a private file one hour after the first change or when the service is
 * destroyed. Each bind loads a stable random ID and a period start time from preferences, creating
 * them on first use. Once 7 days have passed since that start time and counts exist, the bind
 * swaps the table out and posts it from a background thread. If the post fails, the counts are
 * merged back and the start time is restored. All access to the shared table is synchronized on
 * the class.
 */
package ru.welverix;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.welverix.license.Proto;
import ru.welverix.util.HTTPUtil;
import ru.welverix.util.Util;

public class StatsService extends Service {
    private static SparseIntArray s_Stats = new SparseIntArray();
    private static boolean s_Dirty = false;
    private static Handler s_Handler = new Handler();
    private static File s_FileName = null;
    private static String s_StatsID = null;
    private static long s_StartTime = -1;

    /**
     * The header size is 1+1+2+2+2 bytes, plus 3 four-byte ints, plus 12 ID bytes: 32 in all.
     */
    private static final int HEADER_SIZE = 32;
    /**
     * 24 hex characters become 12 bytes in the report header.
     */
    private static final int STATSID_LEN_CHARS = 24;
    private static final long SEND_PERIOD = 7/*days*/ * 86400L * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        long currentTime = System.currentTimeMillis();

        // ID and start time are read or created once per process and kept in the static fields.
        if (s_StatsID == null || s_StartTime == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            s_StatsID = prefs.getString("StatsID", null);
            if (s_StatsID == null) {
                s_StatsID = Util.MakeRandomHexString(STATSID_LEN_CHARS);
                prefs.edit().putString("StatsID", s_StatsID).apply();
            }

            s_StartTime = prefs.getLong("StatsStartTime", -1);
            if (s_StartTime == -1) {
                s_StartTime = currentTime;
                prefs.edit().putLong("StatsStartTime", s_StartTime).apply();
            }
        }

        // The file is loaded only on the first bind in a process, so counts from earlier runs
        // merge with new ones.
        if (s_FileName == null) {
            s_FileName = new File(getDir("Data", MODE_PRIVATE), "stats");
            LoadStats();
        }

        // Checked on each bind. For example, a start time 8 days ago with counts present triggers
        // a send at this point.
        if (currentTime - s_StartTime >= SEND_PERIOD && s_Stats.size() > 0)
            SendStats(currentTime);

        return s_Binder;
    }

    private static boolean Transact(int code, Parcel data, Parcel reply, int flags){
        // Only code 0 is handled, and every call returns false to the caller.
        if (code == 0) {
            synchronized (StatsService.class) {
                int c[] = data.createIntArray();
                for (int i = 0; i < c.length; ++i) {
                    int p = c[i];
                    int id = (p >> 16) & 0xFFFF;
                    int value = p & 0xFFFF;

                    value += s_Stats.get(id, 0);
                    // Sums saturate at 0xFFFF. For example, 0xFFF0 + 0x20 = 0x10010, which is
                    // stored as 0xFFFF.
                    if (value > 0xFFFF)
                        value = 0xFFFF;

                    s_Stats.put(id, value);
                }

                SetDirty();
            }
        }
        return false;
    }

    private static void SetDirty(){
        // Only the first change after a save posts the delayed save, so at most one is pending.
        if (!s_Dirty) {
            s_Dirty = true;
            s_Handler.postDelayed(s_Save, SAVE_DELAY);
        }
    }

    private static final int SAVE_DELAY = 3600000;
    private static Runnable s_Save = () -> Save();

    private static void Save() {
        synchronized (StatsService.class) {
            if (s_Dirty) {
                FileOutputStream fs = null;
                try {
                    int cnt = s_Stats.size();
                    // Each entry is written as one little-endian int, id << 16 | count.
                    ByteBuffer buff = ByteBuffer.allocate(cnt * 4);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < cnt; ++i)
                        buff.putInt((s_Stats.keyAt(i) << 16) | s_Stats.valueAt(i));

                    fs = new FileOutputStream(s_FileName);
                    fs.write(buff.array());
                    fs.close();
                } catch (Exception ex) { Util.SafeClose(fs); }
                // The dirty flag is cleared even when writing fails, so a failed save is not
                // retried until the next change.
                s_Dirty = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (s_Dirty) {
            s_Handler.removeCallbacks(s_Save);
            Save();
        }
        super.onDestroy();
    }

    private void SendStats(long endTime) {
        SparseIntArray stats;
        long st;

        synchronized (StatsService.class) {
            stats = StatsService.s_Stats;
            // Swapping in an empty table lets counts that arrive during the send build up apart
            // from the batch being sent.
            StatsService.s_Stats = new SparseIntArray();
            st = StatsService.s_StartTime;
            // The start time moves forward at once, so later binds do not send again while this
            // send is running.
            SaveStartTime(endTime);
            // Marks the now-empty table as dirty, so the next save replaces the file with it.
            SetDirty();
        }

        new SendThread(stats, st, endTime).start();
    }

    private void SaveStartTime(long endTime){
        SharedPreferences.Editor edt = Util.Prefs(this).edit();
        s_StartTime = endTime;
        edt.putLong("StatsStartTime", s_StartTime).apply();
    }

    private static void LoadStats() {

        FileInputStream fs = null;
        try {
            if (s_FileName.exists()) {
                fs = new FileInputStream(s_FileName);
                BufferedInputStream bs = new BufferedInputStream(fs);

                while (true) {
                    // Reads packed ints until Util.ReadInt returns -1.
                    int x = Util.ReadInt(bs);
                    if (x == -1)
                        break;
                    s_Stats.put((x >> 16) & 0xFFFF, x & 0xFFFF);
                }

                bs.close();
            }
        } catch (Exception ex) {
            Util.SafeClose(fs);
             }
    }

    private class SendThread extends Thread {
        private SparseIntArray m_StatsToSend;
        private long m_StartTime;
        private long m_EndTime;

        public SendThread(SparseIntArray stats, long startTime, long endTime) {
            super("Stats send");
            m_StartTime = startTime;
            m_EndTime = endTime;
            m_StatsToSend = stats;
        }

        @Override
        public void run() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + m_StatsToSend.size() * 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte)/*version*/1);
            // The flags byte combines 1 with the value of App.LANG(0, 0x80).
            bb.put((byte)(/*android*/1 |
                    App.LANG(0, 0x80)));
            bb.putShort((short) dm.widthPixels);
            bb.putShort((short) dm.heightPixels);
            bb.putShort((short) dm.densityDpi);
            int ver = ((App) getApplication()).GetPackage().versionCode;
            bb.putInt(ver);
            // Start and end times are sent as whole seconds in 32-bit ints.
            bb.putInt((int) (m_StartTime / 1000));
            bb.putInt((int) (m_EndTime / 1000));
            // Converts each pair of hex characters of the ID into one byte.
            for (int i = 0; i < StatsService.s_StatsID.length(); i += 2)
                bb.put((byte)
                        Integer.parseInt(StatsService.s_StatsID.substring(i, i + 2), 16));

            for (int i=0; i<m_StatsToSend.size(); ++i)
                bb.putInt((m_StatsToSend.keyAt(i) << 16) | m_StatsToSend.valueAt(i));

            // send
            boolean success;
            try {
                HttpURLConnection conn = (HttpURLConnection) (new URL(Proto.StatsURL()).openConnection());
                HTTPUtil.PostData(conn, "application/x-www-form-urlencoded", bb.array());
                success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (IOException ex) {
                success = false;
            }

            if (!success) {
                synchronized (StatsService.class) {
                    // failed to send - save it all back
                    for (int i=0; i<m_StatsToSend.size(); ++i) {
                        int id = m_StatsToSend.keyAt(i);
                        // Merges the batch back into the current table with the same 0xFFFF cap.
                        // get returns 0 for ids that arrived since the swap.
                        s_Stats.put(id, Math.min(s_Stats.get(id) + m_StatsToSend.valueAt(i), 0xFFFF));
                    }
                    SetDirty();
                    // Restores the old start time, so the next bind sends again over the whole
                    // span.
                    SaveStartTime(m_StartTime);
                }
            }
        }
    };

    /**
     * Static, so every bind gets the same binder and feeds the same static table.
     */
    private static Binder s_Binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            return Transact(code, data, reply, flags);
        }
    };
}
