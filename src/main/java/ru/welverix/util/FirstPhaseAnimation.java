/*
 * Base for one-shot view animations with an accelerating interpolator. When the animation
 * finishes, the view is hidden and a TwoPhaseAnimationHost is told the first phase is over.
 * Subclasses supply the transformation and start it through Animate.
 */
package ru.welverix.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public class FirstPhaseAnimation extends Animation implements Animation.AnimationListener
{
	private View m_vw;
	private TwoPhaseAnimationHost m_Host;

	protected void Animate( View v, int nDuration, TwoPhaseAnimationHost host )
	{
		m_vw = v;
		m_Host = host;
		
		setDuration(nDuration);
		setInterpolator( new AccelerateInterpolator() );
		setAnimationListener(this);

		m_vw.startAnimation(this);
	}

	@Override
    public void onAnimationStart(Animation anim) 
	{	}
	@Override
    public void onAnimationEnd(Animation anim) 
	{
		// The view is hidden before the host is notified, so the host already sees it gone.
		m_vw.setVisibility(View.GONE);
		m_Host.OnFirstAnimationEnd();
	}
	@Override
    public void onAnimationRepeat(Animation animation) 
	{	}
}
