/*
 * Paints the left gutter of a decomposition item: an optional short stub, an optional vertical
 * connector, a horizontal rule at 32 density units, and up to two icons resting just above that
 * rule at the right edge. The setters only store flags, and all drawing happens in draw using
 * density-scaled positions.
 */
package ru.welverix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.welverix.util.Util;

public class DecompItemLeft extends View {

	private boolean m_HLine = false;
	private int m_VLineMode = 0;
	private boolean m_Bushu = false, m_Phon = false;

	private static Paint s_pa = new Paint();
	private static Bitmap s_BMBushu = null, s_BMPhon = null; 

	static {
		s_pa.setColor(Color.rgb(255, 255, 255)); 
		s_pa.setAntiAlias(false);
	}

	public DecompItemLeft(Context cx) { super (cx); }
	public DecompItemLeft(Context cx, AttributeSet set) { super (cx, set); }
	public DecompItemLeft(Context cx, AttributeSet set, int defStyle) {
		super(cx, set, defStyle);
	}

	public void SetHLine(boolean hLine) {
		m_HLine = hLine;
	}

	public void SetVLineMode(int mode) {
		m_VLineMode = mode;
	}

	public void SetBushu(boolean flag) {
		m_Bushu = flag;
	}

	public void SetPhon(boolean flag) {
		m_Phon = flag;
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
		float dens = Util.Density();
		int hLineY = (int)(32.0f * dens),
			vLineX = (int)(10.0f * dens);
		if (m_HLine)
			canvas.drawLine(0, hLineY, vLineX, hLineY, s_pa);
		if (m_VLineMode > 0) {
			// Modes 1 and 2 start at the top and modes 3 and up at hLineY, while mode 1 stops at
			// hLineY and modes 2 and up at the bottom, so 1 runs top to rule, 2 full height and 3
			// rule to bottom.
			canvas.drawLine(vLineX, m_VLineMode < 3 ? 0 : hLineY, vLineX,
					m_VLineMode > 1 ? canvas.getHeight() : hLineY, s_pa);
			vLineX++;
		}
		canvas.drawLine(vLineX, hLineY, canvas.getWidth(), hLineY, s_pa);
		{
			int right = getWidth();
			if (m_Phon) {
				if (s_BMPhon == null)
					s_BMPhon = BitmapFactory.decodeResource(getResources(), R.drawable.phon);
				// right shrinks by the Phon width here, so the Bushu icon lands immediately to its
				// left; both bitmaps are decoded once and then shared by all instances.
				canvas.drawBitmap(s_BMPhon, right -= s_BMPhon.getWidth(),
						hLineY - (int)(2.0f * dens) - s_BMPhon.getHeight(), null);
			}
			if (m_Bushu) {
				if (s_BMBushu == null) 
					s_BMBushu = BitmapFactory.decodeResource(getResources(), R.drawable.bushu);
				canvas.drawBitmap(s_BMBushu, right - s_BMBushu.getWidth(),
						hLineY - (int)(2.0f * dens) - s_BMBushu.getHeight(), null);
			}
		}
	}

}
