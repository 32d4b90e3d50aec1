/*
 * Single-method callback that receives two values of types T and U.
 */
package ru.welverix.util;

public interface Callback2<T,U>
{
	void Call(T t, U u);
}
