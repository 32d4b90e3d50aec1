/*
 * A contract for a chainable text log: each append takes one value and returns the log, ready for
 * further appends.
 */
package ru.welverix.util;

public interface StringLog
{
    StringLog append(String s);
    StringLog append(int i);
    StringLog append(char c);
    StringLog append(Throwable t);
}
