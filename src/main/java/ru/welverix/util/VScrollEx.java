/*
 * A ScrollView that records the size part of the latest width and height measure specs, so that
 * callers can read the space the parent offered.
 */
package ru.welverix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class VScrollEx extends ScrollView
{
    private int m_Width;
    private int m_Height;
    
    public VScrollEx(Context context) {
        super(context);
    }
    
    public VScrollEx(Context context, AttributeSet attr)
    {
        super(context, attr);
    }
    
    @Override
    protected void onMeasure(int mw, int mh)
    {
        // Only the size is kept and the mode is ignored. Under an UNSPECIFIED spec this value is
        // not a limit. Both sizes stay 0 until the first measure.
        m_Height = MeasureSpec.getSize(mh);
        m_Width = MeasureSpec.getSize(mw);
        super.onMeasure(mw, mh);
    }
    
    public int GetHeight()
    {
        return m_Height;
    }
    
    public int GetWidth()
    {
        return m_Width;
    }
}
