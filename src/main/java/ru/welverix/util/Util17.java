/*
 * Sets the Japanese locale on a TextView or a Paint, so that text is drawn with Japanese glyph
 * variants. Both calls need API 17.
 */
package ru.welverix.util;

import android.graphics.Paint;
import android.widget.TextView;

import java.util.Locale;

public class Util17
{
    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void SetJLocale(TextView tv)
    {
        tv.setTextLocale(Locale.JAPAN);
    }
    
    @android.annotation.SuppressLint(value = { "NewApi" })
    static public void SetJLocale(Paint p)
    {
        p.setTextLocale(Locale.JAPAN);
    }
}
