/*
 * A string log that puts a wall-clock timestamp before every appended value, in the form
 * hours:minutes:seconds.millis followed by a colon. The text accumulates in one StringBuilder.
 */
package ru.welverix.util;

import java.util.Calendar;

public class TimedStringLog implements StringLog
{
    private StringBuilder m_sb = new StringBuilder();

    public StringLog append(String s)
    {
        AppendNow();
        m_sb.append(s);
        return this;
    }

    public StringLog append(int i)
    {
        AppendNow();
        m_sb.append(i);
        return this;
    }

    public StringLog append(char c)
    {
        AppendNow();
        m_sb.append(c);
        return this;
    }

    public StringLog append(Throwable t)
    {
        AppendNow();
        m_sb.append(t);
        return this;
    }

    public String toString()
    {
        return m_sb.toString();
    }

    private void AppendNow()
    {
        Calendar c = Calendar.getInstance();
        // HOUR uses the 12-hour clock, 0–11, and minutes and seconds are not padded. For example,
        // 3:05:07.042 PM becomes "3:5:7.042: ". Entries are not separated unless the caller
        // appends a newline.
        m_sb.append(String.format("%d:%d:%d.%03d: ", c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND)));
    }
}
