/*
 * Function that converts a value of type From into a value of type To.
 */
package ru.welverix.util;

public interface Mapper<From, To>
{
	To Map(From from);
}
