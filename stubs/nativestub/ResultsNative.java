// Stand-in for the natives of ru.welverix.Results in the missing native library "welverix"
// (called through stubs/native/welverix.c); rows of the results list from nativestub.Data.
package nativestub;

public class ResultsNative
{
	/** {written, reading + " " + meaning} of word T; IllegalArgumentException if unknown. */
	public static String[] RenderCompound(int compoundIndex)
	{
		final Data.Word w = Data.WordById(compoundIndex);
		if (w == null) { throw new IllegalArgumentException("unknown word " + compoundIndex); }
		return new String[] { w.Written, w.Reading + " " + w.Meaning };
	}

	/** Word codes carry T directly, so there is no native table to save. */
	public static int[] Offsets() { return new int[0]; }

	public static void RestoreOffsets(int[] data) { }
}
