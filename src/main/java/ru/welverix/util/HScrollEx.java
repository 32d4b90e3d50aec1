/*
 * HorizontalScrollView that reports each change of scroll position and each finger lift to one
 * optional listener, while keeping its normal scrolling behaviour.
 */
package ru.welverix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScrollEx extends HorizontalScrollView
{
	/**
	 * Listener for scroll position changes and for the end of a touch gesture.
	 */
	public interface OnScrollListener 
	{
		public void OnScroll( HorizontalScrollView hs );
		public void OnTouchUp( MotionEvent e );
	}

	OnScrollListener m_ScrollListener = null;

	public HScrollEx(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public HScrollEx( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	public HScrollEx( Context context )
	{
		super( context );
	}

	public void SetScrollListener( OnScrollListener listener )
	{
		m_ScrollListener = listener;	
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The base handler runs first, so the listener sees the updated scroll position.
		super.onScrollChanged(l, t, oldl, oldt);    	
		if ( m_ScrollListener != null )
			m_ScrollListener.OnScroll( this );
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only ACTION_UP is reported. The event always continues on to the base class, so
		// scrolling is unaffected.
		if ( ev.getAction() == MotionEvent.ACTION_UP )
		{
			if ( m_ScrollListener != null )
				m_ScrollListener.OnTouchUp(ev);
		}
		return super.onTouchEvent(ev);
	}
}
