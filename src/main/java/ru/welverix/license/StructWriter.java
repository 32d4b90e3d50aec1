/*
 * Subclasses allocate a buffer of the record's full size and call these writers in field order.
 * Each writer pads with zeros, so the buffer position after the last field equals the allocated
 * size.
 */
package ru.welverix.license;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes Windows-style structures into a little-endian buffer. Every writer advances the buffer
 * by exactly the size it is given, so fixed layouts keep their total.
 */
public abstract class StructWriter
{
	protected static ByteBuffer allocate(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	protected static void WriteZeroBlock(ByteBuffer bb, int count)
	{
		bb.put(new byte[count]);
	}

	// Single-byte characters, cut or zero-padded to exactly count bytes
	protected static void WriteString(ByteBuffer bb, String s, int count)
	{
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
		int n = Math.min(b.length, count);
		bb.put(b, 0, n);
		WriteZeroBlock(bb, count - n);
	}

	// UTF-16LE, cut or zero-padded to exactly chars two-byte characters
	protected static void WriteWideString(ByteBuffer bb, String s, int chars)
	{
		// Counts UTF-16 code units, so a surrogate pair uses two of the chars. A null string
		// writes chars * 2 zero bytes.
		int n = s == null ? 0 : Math.min(s.length(), chars);
		for (int i = 0; i < n; i++)
			bb.putChar(s.charAt(i));
		WriteZeroBlock(bb, (chars - n) * 2);
	}

	// Same, but leaves room for a terminating zero
	protected static void WriteWideStringSafe(ByteBuffer bb, String s, int chars)
	{
		// With chars = 4 and "abcdef", s becomes "abc" and one zero pair follows. chars must be at
		// least 1, or substring(0, -1) throws.
		if (s != null && s.length() > chars - 1)
			s = s.substring(0, chars - 1);
		WriteWideString(bb, s, chars);
	}
}
