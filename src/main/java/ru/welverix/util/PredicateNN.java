/*
 * A callback that takes two ints and returns a boolean answer.
 */
package ru.welverix.util;

public interface PredicateNN
{
	boolean Call(int i1, int i2);
}
