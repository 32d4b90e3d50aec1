/*
 * URL-encodes with a Charset object and opens a PrintStream with a fixed charset, both through
 * overloads that need API 33.
 */
package ru.welverix.util;

import android.annotation.SuppressLint;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class Util33 {

	public static String URLEncode(String string, Charset charset)
	{
		return URLEncoder.encode(string, charset);
	}

	@SuppressLint("NewApi")
	public static PrintStream NewPrintStreamUTF8(OutputStream fos)
	{
		// Auto-flush is off, so the caller must flush or close the stream before its output is
		// complete.
		return new PrintStream(fos, false, Util.s_UTF8);
	}

}
