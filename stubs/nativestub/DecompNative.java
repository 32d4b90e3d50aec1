/*
 * Stand-in for the Decomp natives of the native library "welverix" (not in the project).
 */
package nativestub;

public final class DecompNative
{
	private DecompNative() {}

	// RadID is the kanji's first (classifier) radical
	public static boolean IsBushu(int Nomer, int RadID)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		return k != null && k.Rids.length > 0 && k.Rids[0] == RadID;
	}

	// RadID is marked as the kanji's phonetic part in the data
	public static boolean IsPhonetic(int Nomer, int RadID)
	{
		Data.Kanji k = Data.KanjiByNomer(Nomer);
		return k != null && k.Phonetic != 0 && k.Phonetic == RadID;
	}
}
