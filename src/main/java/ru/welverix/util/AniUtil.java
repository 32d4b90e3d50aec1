/*
 * Positions a TextView in an AbsoluteLayout from a box given in unscaled units, scaling it by
 * screen density and writing the result into the view's own layout params, which it also returns.
 */
package ru.welverix.util;

import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class AniUtil
{
	public static AbsoluteLayout.LayoutParams RepositionToHTML( TextView tv, int[] arrPos )
	{
		float density = Util.Density();
		int x = arrPos[0];
		int y = arrPos[1];
		int width = arrPos[2];
		int height = arrPos[3];
		
		AbsoluteLayout.LayoutParams lparam = (AbsoluteLayout.LayoutParams)tv.getLayoutParams();
		// Example: x=10 at density 2 gives (10+1)*2 = 22 pixels; width and height are scaled
		// without the extra 1.
		int tvx = (int)((x + 1) * density);
		int tvy = (int)((y + 1) * density);

		int tvcx = (int)(width * density);
		int tvcy = (int)(height * density);

		// A box that would end entirely above the layout is moved so its bottom edge sits at 0.
		if ( tvy + tvcy < 0 )
			tvy = -tvcy;

		lparam.x = tvx;
		lparam.y = tvy;
		lparam.width = tvcx;
		lparam.height = tvcy;

		tv.setLayoutParams( lparam );
		return lparam;
	}
}
