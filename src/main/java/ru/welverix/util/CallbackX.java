/*
 * Callback that receives one value and may throw the checked exception type X.
 */
package ru.welverix.util;

public interface CallbackX<T, X extends Throwable>
{
	void Call(T t) throws X;
}
