/*
 * Single-method callback that receives one int value.
 */
package ru.welverix.util;

public interface CallbackN
{
	void Call(int n);
}
