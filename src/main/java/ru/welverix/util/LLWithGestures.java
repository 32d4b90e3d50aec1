/*
 * LinearLayout that watches every touch for a horizontal fling and passes its velocity to a
 * listener; with no listener, it hides itself. Touches go first to a GestureDetector that has this
 * layout as its listener. Only onFling acts, and the other callbacks do nothing and leave the
 * touch unclaimed.
 */
package ru.welverix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LLWithGestures extends LinearLayout implements GestureDetector.OnGestureListener
{
	private GestureDetector m_Gest;
	private CallbackN m_OnFling = null;

	public LLWithGestures( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		m_Gest = new GestureDetector( context, this );
	}

	public LLWithGestures(Context context)
	{
		super(context);
		m_Gest = new GestureDetector( context, this );
	}
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev )
	{
		// When the detector reports the event handled, as with an accepted fling, the children do
		// not receive it.
		if ( m_Gest.onTouchEvent(ev) ) 
			return true;
		return super.dispatchTouchEvent(ev);
	}

	public void SetListener( CallbackN OnFling )
	{
		m_OnFling = OnFling;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false leaves the touch unclaimed, so the children can still handle it.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Only a fast horizontal swipe across at least half the width counts
		float nMov = Math.abs(e2.getX() - e1.getX());
		// Example: on a 600-pixel-wide layout at density 2, a 400-pixel swipe at 1200 px/s passes
		// because 600 > 500, while a 250-pixel swipe fails the half-width test.
		if ( nMov < getWidth() / 2 || 
			 Math.abs(velocityX / Util.Density()) <= 500.0	)
			return false;
		
		if ( m_OnFling != null )
			m_OnFling.Call((int)velocityX);
		else
			setVisibility(View.GONE); // Just close it

		return true;		
	}

	@Override
	public void onLongPress(MotionEvent e)
	{}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
}
