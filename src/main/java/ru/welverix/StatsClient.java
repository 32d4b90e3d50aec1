/*
 * Counts uses of each Feat in memory for the Activity it wraps and passes the counts in batches to
 * StatsService through a bound IBinder. The first use after a flush schedules a flush 5 minutes
 * later on the Handler of the thread that built the client. close flushes at once and then
 * unbinds. Each count is packed as ordinal << 16 | count in an int array sent with transaction
 * code 0.
 */
package ru.welverix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.util.SparseIntArray;

import java.io.Closeable;
import java.io.IOException;

public class StatsClient extends ContextWrapper implements Closeable {
	private ServiceConnection m_Conn = null;
	private IBinder m_Client = null;

	public StatsClient(Activity act) {
		super(act);
		// The connection is remembered at once, so close() unbinds it even before it comes up.
		bindService(new Intent(this, StatsService.class),
                m_Conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // Transactions are possible only after this callback. Until then Flush
                        // leaves everything in the cache.
                        m_Client = binder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {    }
                },
				Context.BIND_AUTO_CREATE);
	}

    private final SparseIntArray m_Cache = new SparseIntArray();
    private boolean m_Dirty = false;

    /**
     * Created on the constructing thread, so the client must be built on a thread that has a
     * Looper, such as the UI thread.
     */
    private Handler m_Handler = new Handler();
    private static final int FLUSH_DELAY = 5*60*1000;

    private Runnable m_Flush = () -> Flush();

    public void UseFeature(Feat feat){
        int id = feat.ordinal();
        int count = m_Cache.get(id, 0);

        ++count;

        // Counts are kept below 0xFFFF so that they fit the low 16 bits of the packed int. A count
        // that reaches 0xFFFF is not stored, so the highest stored value is 0xFFFE.
        if (count >= 0xFFFF)
        	return;

        m_Cache.put(id, count);

        // Only one delayed flush is pending at a time, and m_Dirty marks it.
        if (!m_Dirty) {
            m_Handler.postDelayed(m_Flush, FLUSH_DELAY);
            m_Dirty = true;
        }
    }

    private void Flush() {
    	// Without a binder, the counts and m_Dirty stay as they are.
    	if (m_Client == null)
    		return;

        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int[] d = new int[m_Cache.size()];
            for (int i=0; i<d.length; ++i)
                d[i] = (m_Cache.keyAt(i) << 16) | m_Cache.valueAt(i);
            data.writeIntArray(d);
            m_Client.transact(0, data, reply, 0);
            data.recycle();
            reply.recycle();
            // The cache is cleared only after a successful transact. If an exception is thrown,
            // the counts are kept for a later flush.
            m_Cache.clear();
            m_Dirty = false;

        } catch (Exception ex) {}
    }

    @Override
    public void close() throws IOException {
        // The pending delayed flush is cancelled so that it cannot run after unbinding.
        if (m_Dirty) {
            m_Handler.removeCallbacks(m_Flush);
            Flush();
        }
        if (m_Conn != null) {
        	unbindService(m_Conn);
        	m_Conn = null;
        	m_Client = null;
        }
    }
}
