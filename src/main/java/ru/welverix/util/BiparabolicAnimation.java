/*
 * Moves a view along two parabolic arcs joined at a midpoint, then lets FirstPhaseAnimation hide
 * it. Animate records the view's start position from its AbsoluteLayout params.
 * applyTransformation moves the view linearly along one axis and parabolically along the other,
 * and landscape swaps the axes.
 */
package ru.welverix.util;

import android.view.View;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class BiparabolicAnimation extends FirstPhaseAnimation
{
	private int m_x, m_y, m_xyrange, m_yxmid;
	private boolean m_bLand;
	
	public static void Animate( View v, int nDuration, int nXYRange, int nYXMid, TwoPhaseAnimationHost host )
	{
		v.setVisibility(View.VISIBLE);
		
		AbsoluteLayout.LayoutParams lparams = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
		BiparabolicAnimation anim = new BiparabolicAnimation();
		anim.m_bLand = Util.IsLandscape( v.getContext() );
		anim.m_x = lparams.x;
		anim.m_y = lparams.y;
		anim.m_xyrange = nXYRange;
		anim.m_yxmid = nYXMid;
		anim.Animate( v, nDuration, host );
	}

    @Override
    protected void applyTransformation( float nInterpolatedTime, Transformation t )
    {
    	// r runs from 1 down to 0 over the first half and from 0 up to 1 over the second, so r*r
    	// is 0 at the midpoint; time 0.25 gives r = 0.5.
    	boolean bNeg = nInterpolatedTime < 0.5;
    	float r = nInterpolatedTime * 2;
    	if ( bNeg )
    		r = 1-r;
    	else
    		r -= 1;
    	
    	int x;
    	int y;
    	if ( m_bLand )
    	{
    		x = m_yxmid - (int)( r*r * (bNeg ? m_yxmid -m_x : m_yxmid) ) - m_x;
    		y = (int)(nInterpolatedTime * m_xyrange);
    	}
    	else
    	{
    		x = (int)(nInterpolatedTime * m_xyrange);
    		// Offset from the start is yxmid-(yxmid-y)-y = 0 at time 0, yxmid-y at the midpoint,
    		// and yxmid-yxmid-y = -y at time 1, which puts the view at absolute 0.
    		y = m_yxmid - (int)( r*r * (bNeg ? m_yxmid -m_y : m_yxmid) ) - m_y;
    	}
    	
    	t.getMatrix().setTranslate(x, y);
    }
}
