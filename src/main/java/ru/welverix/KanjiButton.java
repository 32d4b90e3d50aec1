/*
 * Button that reports drags leaving its bounds to a DragListener, along with its index, while
 * Button still handles every event. DragBegin fires when the pointer first goes outside, DragMove
 * on each move outside, DragEnd(true) when it comes back in or the gesture is cancelled, and
 * DragEnd(false) on release outside.
 */
package ru.welverix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class KanjiButton extends Button
{
	private boolean m_bInDrag, m_bOut;
	/**
	 * Stays -1 until SetIndex is called; it is only passed to DragBegin.
	 */
	private int m_Index;
	private DragListener m_Listener;

	interface DragListener {
		void DragBegin(int iItem);
		void DragMove(float x, float y);
		void DragEnd(boolean bCanceled);
	}

	public KanjiButton(Context context)
	{
		super(context);
		m_bInDrag = m_bOut = false;
		m_Listener = null;
		m_Index = -1;
	}

	public KanjiButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_bInDrag = m_bOut = false;
		m_Listener = null;
		m_Index = -1;
	}

	public KanjiButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_bInDrag = m_bOut = false;
		m_Listener = null;
		m_Index = -1;
	}

	public void SetListener(DragListener listener)
		{ m_Listener = listener; }

	public void SetIndex(int index)
		{ m_Index = index; }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bOut;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_bInDrag = true;
				m_bOut = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_bInDrag) {
					// Touch coordinates are relative to this view, so outside means below zero or
					// past the width or height.
					bOut = x < 0 || x > getWidth() || y < 0 || y > getHeight();
					if (bOut && !m_bOut) {
						if (m_Listener != null)
							m_Listener.DragBegin(m_Index);
					} else if (!bOut && m_bOut) {
						if (m_Listener != null)
							m_Listener.DragEnd(true);
					}
					// Storing the state after comparing makes DragBegin and DragEnd fire only on
					// crossings, not on every move.
					m_bOut = bOut;
					if (bOut && m_Listener != null)
						m_Listener.DragMove(x, y);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (m_bInDrag && m_bOut && m_Listener != null)
					m_Listener.DragEnd(false);
				m_bInDrag = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				if (m_bInDrag && m_bOut && m_Listener != null)
					m_Listener.DragEnd(true);
				m_bInDrag = false;
				break;
		}
		return super.onTouchEvent(event);
	}
}
