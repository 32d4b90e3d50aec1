/*
 * Detects shakes from accelerometer events. It samples at most every 100 ms and estimates speed
 * from the change in the summed axis values. It calls the sink after seven strong samples, each
 * within 500 ms of the previous one, with at least a second between two calls.
 */
package ru.welverix.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects when the device is shaked
 */
public class ShakeDetector implements SensorEventListener
{

	/**
	 * Samples whose scaled speed exceeds this value count toward a shake.
	 */
	private static final int FORCE_THRESHOLD = 350;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 1000;
	private static final int SHAKE_COUNT = 7;

	/**
	 * The initial −1 values only seed the first difference. With mLastTime still 0, the first
	 * sample's elapsed time is huge, so its speed is near zero.
	 */
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	private long mLastTime;
	private long mLastForce;
	private long mLastShake;
	private int mShakeCount = 0;

	/** Our sink */
	private Runnable m_Sink;
	
	public ShakeDetector(Runnable sink)
	{
		m_Sink = sink;
	}
	
	@Override
	public void onSensorChanged(SensorEvent e)
	{
		if (e.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
		
		long now = System.currentTimeMillis();
		
		// More than 500 ms without a strong sample starts the count again.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}
		
		if ((now - mLastTime) > TIME_THRESHOLD)
		{
			long diff = now - mLastTime;
			// For example, a change of 5 in the summed axes over 101 ms gives 5/101·10000 ≈ 495.
			// That exceeds 350 and counts.
			float speed = Math.abs(e.values[0] + e.values[1] + e.values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
			
			if (speed > FORCE_THRESHOLD)
			{
				// The seventh strong sample triggers the sink only if more than 1000 ms have
				// passed since the last trigger. Otherwise the count keeps growing and the next
				// strong sample tries again.
				if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION))
				{
					mLastShake = now;
					mShakeCount = 0;
					m_Sink.run();
				}
				mLastForce = now;
			}
			// The baseline is updated only for samples older than the threshold, so readings that
			// arrive within 100 ms are ignored entirely.
			mLastTime = now;
			mLastX = e.values[0];
			mLastY = e.values[1];
			mLastZ = e.values[2];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy)
	{
	}
	
}
