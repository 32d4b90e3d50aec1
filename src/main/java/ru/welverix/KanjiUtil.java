/*
 * Scans a typed reading code point by code point and reports whether any CJK ideograph in it has
 * no dictionary number.
 */
package ru.welverix;

import ru.welverix.util.Util;

public class KanjiUtil
{
	/**
	 * True when the typed reading holds a CJK ideograph that the dictionary does not know. A null
	 * reading (the field holds a meaning) has none.
	 */
	public static boolean SearchCheckForUnknownKanji(String reading)
	{
		if (reading == null)
			return false;

		for (int i = 0; i < reading.length(); i++)
		{
			int ch = Util.UniAt(reading, i);

			// A supplementary code point spans two chars, so the extra i++ skips its low
			// surrogate.
			if (ch >= 0x10000) // surrogate pair
				i++;

			if (IsIdeograph(ch) && DB.NomerFromUniEx(ch) == 0)
				return true;
		}

		return false;
	}

	private static boolean IsIdeograph(int ch)
	{
		return ch >= 0x3400 && ch <= 0x4DBF || ch >= 0x4E00 && ch <= 0x9FFF || ch >= 0xF900 && ch <= 0xFAFF
			|| ch >= 0x20000 && ch <= 0x3134F;
	}
}
