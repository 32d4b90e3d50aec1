/*
 * Single-method callback that receives three values of types T, U and V.
 */
package ru.welverix.util;

public interface Callback3<T, U, V>
{
	void Call( T a, U b, V c );
}
