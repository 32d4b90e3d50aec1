/*
 * Collects appended strings, ints, chars and throwables into one StringBuilder, with no separators
 * or timestamps. toString returns everything so far, and each append returns this so that calls
 * can be chained.
 */
package ru.welverix.util;

public class RealStringLog implements StringLog
{
    private StringBuilder m_sb = new StringBuilder();
    
    @Override
    public StringLog append(String s)
    {
        m_sb.append(s);
        return this;
    }

    @Override
    public StringLog append(int i)
    {
        m_sb.append(i);
        return this;
    }

    @Override
    public StringLog append(char c)
    {
        m_sb.append(c);
        return this;
    }

    @Override
    public StringLog append(Throwable t)
    {
        // Appending an object uses its string form, meaning the class and message but not the
        // stack trace. A null is written as "null".
        m_sb.append(t);
        return this;
    }

    @Override
    public String toString()
    {
        return m_sb.toString();
    }

}
