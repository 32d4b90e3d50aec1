/*
 * Moves a view along a parabola: the horizontal offset grows linearly to the given range, while
 * the vertical offset equals y·(p²−2p). The view ends raised by its own layout y, which puts it at
 * the top of the absolute layout, and it arrives moving level.
 */
package ru.welverix.util;

import android.view.View;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class ParabolicAnimation extends FirstPhaseAnimation
{
    private int m_y;
    private int m_xrange;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float p = interpolatedTime;
        // At p=0.5 the vertical offset is y·(0.25−1) = −0.75y, and at p=1 it is −y. The slope 2p−2
        // is zero at p=1, which is why the motion flattens out at the end.
        t.getMatrix().setTranslate(m_xrange * (p), (int) (m_y * (p * p - 2 * p)));
    }

    public static void Animate(View view, int duration, int xrange, TwoPhaseAnimationHost host)
    {
        view.setVisibility(View.VISIBLE);
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        
        ParabolicAnimation anim = new ParabolicAnimation();
        // The layout y is stored so that the final translation of −y lands exactly on the layout's
        // top edge.
        anim.m_y = lp.y;
        anim.m_xrange = xrange;
        anim.Animate(view, duration, host);
    }
}
