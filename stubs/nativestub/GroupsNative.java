// Stand-in for the native of ru.welverix.Groups in the missing native library "welverix"
// (called through stubs/native/welverix.c): a group word's two lines.
package nativestub;

public class GroupsNative
{
	/** {written, reading[ meaning when inclNick & 2]}; {"", ""} for an unknown hash. */
	public static String[] RenderTango(long hash, int inclNick)
	{
		final Data.Word w = Data.WordByHash(hash);
		if (w == null) { return new String[] { "", "" }; }
		return new String[] { w.Written, (inclNick & 2) != 0 ? w.Reading + " " + w.Meaning : w.Reading };
	}
}
