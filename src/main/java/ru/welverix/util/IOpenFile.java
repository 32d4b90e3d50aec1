/*
 * Source that opens a fresh InputStream on request and may fail with an IOException.
 */
package ru.welverix.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IOpenFile
{
	public InputStream Open() throws IOException, FileNotFoundException;
}
