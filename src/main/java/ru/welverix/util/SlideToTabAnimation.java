/*
 * Shrinks a view to a quarter of its size while sliding it so that the scaled copy ends centred on
 * an anchor view. When the animation finishes, it hides the view and calls the host's
 * OnSecondAnimationEnd. The anchor's position is computed from its size plus Util.GetOffset,
 * applied along x in portrait and along y in landscape.
 */
package ru.welverix.util;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class SlideToTabAnimation extends Animation
{
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // The scale falls linearly from 1 to 0.25, around the view's top-left corner.
        m_Scale.setScale((float) (1 - 0.75 * interpolatedTime), (float) (1 - 0.75 * interpolatedTime));
        m_Translate.setTranslate((int) (m_sx * interpolatedTime), (int) (m_sy * interpolatedTime));
        // Concatenating translate with scale applies the scale first and the translation second.
        // This keeps the offsets in unscaled layout pixels.
        t.getMatrix().setConcat(m_Translate, m_Scale);
    }

    /**
     * The matrices are reused on every frame instead of being allocated per frame.
     */
    private Matrix m_Scale = new Matrix();
    private Matrix m_Translate = new Matrix();
    private int m_sx, m_sy;

    public static void Animate(final View view, View anchor, int duration, final TwoPhaseAnimationHost host)
    {
        //make the view visible 
        view.setVisibility(View.VISIBLE);
        //now compute its coordinates
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // The size is taken from the layout params, so these must be explicit pixel sizes for the
        // centring math to hold.
        int w = lp.width;
        int h = lp.height;
        boolean landscape = Util.IsLandscape(view.getContext());
        //compute coords of the anchor
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();
        int offset = Util.GetOffset(anchor);
        int ox = landscape ? 0 : offset;
        int oy = landscape ? offset : 0;
        //compute the difference between two
        SlideToTabAnimation sta = new SlideToTabAnimation();
        // For example, with ox=0, aw=100, w=200 and lp.x=300, m_sx = 50−25−300 = −275. The view
        // ends at x=25, 50 px wide, so its centre is at 50, the anchor's centre.
        sta.m_sx = ox + aw / 2 - w / 8 - lp.x;
        sta.m_sy = oy + ah / 2 - h / 8 - lp.y;
        sta.setDuration(duration);
        sta.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation anim)
            {
                // The view is set to GONE because the end of the animation clears its transform,
                // and without this it would reappear full size.
                view.setVisibility(View.GONE);
                host.OnSecondAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation anim)
            {
            }

            @Override
            public void onAnimationStart(Animation anim)
            {
            }
        });
        view.startAnimation(sta);
    }
}
