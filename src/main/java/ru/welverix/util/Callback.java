/*
 * Single-method callback that receives one value of type T.
 */
package ru.welverix.util;

public interface Callback<T>
{
	void Call(T obj);
}
