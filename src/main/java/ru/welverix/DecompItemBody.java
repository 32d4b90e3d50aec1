/*
 * Draws a white horizontal rule across a decomposition item's body, from the width of its RadBlock
 * child to the view's right edge, unless NoRLine has turned it off for that instance.
 */
package ru.welverix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.welverix.util.Util;

public class DecompItemBody extends LinearLayout {

    private static int s_RLinePos = -1;
    private boolean m_NeedLine = true;
    private View m_Upper = null;
    private static Paint s_Paint;

    public DecompItemBody(Context context) {
        super (context);
    }

    public DecompItemBody(Context context, AttributeSet attr) {
        super (context, attr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_NeedLine) {
            if (m_Upper == null)
                m_Upper = findViewById(R.id.Upper);
            View radBlock = findViewById(R.id.RadBlock);
            int width = getWidth(), rightX;
            rightX = radBlock.getWidth();
            if (s_Paint == null) {
                s_Paint = new Paint();
                s_Paint.setColor(Color.WHITE);
            }
            // Computed once from Util.Density() and shared, like s_Paint, by every instance; at a
            // density of 2.0 the rule sits 64 pixels down.
            if (s_RLinePos < 0)
                s_RLinePos = (int) (32.0f * Util.Density());
            canvas.drawLine(rightX, s_RLinePos, width, s_RLinePos, s_Paint);
        }
    }

    public void NoRLine() {
        m_NeedLine = false;
    }

}
