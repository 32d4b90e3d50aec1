/*
 * Callers Reset with the frame size, AddFrame each ARGB array, then Start. The view posts itself
 * as a Runnable to advance m_Current, and onDraw draws the current bitmap scaled into a centred
 * rectangle. m_Frames and m_Delays are parallel lists: index i holds a frame and its delay. Stop,
 * and detaching from the window, remove the pending post.
 */
package ru.welverix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Plays a list of full ARGB frames in a loop, scaled to fit the view.
 */
public class MovieView extends View implements Runnable
{
	private static final int DEFAULT_DELAY = 100; // ms, for frames that give none

	private final ArrayList<Bitmap> m_Frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> m_Delays = new ArrayList<Integer>();
	private int m_Width, m_Height;
	private int m_Current = 0;
	private final Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect m_Dst = new Rect();

	public MovieView(Context context, AttributeSet attrs)
		{ super(context, attrs); }

	/**
	 * Stops playback and drops the frames; the next frames are width x height.
	 */
	public void Reset(int width, int height)
	{
		Stop();
		m_Frames.clear();
		m_Delays.clear();
		m_Width = width;
		m_Height = height;
		m_Current = 0;
		invalidate();
	}

	public void AddFrame(int[] argb, int delay)
	{
		// argb must hold at least m_Width * m_Height pixels, row by row, using the size set by the
		// last Reset.
		m_Frames.add(Bitmap.createBitmap(argb, m_Width, m_Height, Bitmap.Config.ARGB_8888));
		m_Delays.add(delay > 0 ? delay : DEFAULT_DELAY);
	}

	public void Start()
	{
		Stop();
		m_Current = 0;
		invalidate();
		// Only more than one frame is scheduled; a single frame stays drawn with no posts.
		if (m_Frames.size() > 1)
			postDelayed(this, m_Delays.get(0));
	}

	public void Stop()
	{
		removeCallbacks(this);
	}

	// Next frame
	@Override
	public void run()
	{
		m_Current = (m_Current + 1) % m_Frames.size();
		invalidate();
		postDelayed(this, m_Delays.get(m_Current));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		Stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_Current >= m_Frames.size())
			return;

		// Largest size with the frame's aspect ratio, centred.
		int w = getWidth(), h = getHeight();
		// Example: a 100x50 frame in a 300x300 view gives scale = min(3, 6) = 3, so a 300x150
		// image is drawn at (0,75)-(300,225).
		float scale = Math.min((float) w / m_Width, (float) h / m_Height);
		int dw = (int) (m_Width * scale), dh = (int) (m_Height * scale);
		m_Dst.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
		canvas.drawBitmap(m_Frames.get(m_Current), null, m_Dst, m_Paint);
	}
}
