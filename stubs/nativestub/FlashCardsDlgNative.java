// Stand-in for the native of ru.welverix.FlashCardsDlg in the missing native library "welverix"
// (called through stubs/native/welverix.c). FlashCardsDlg.FlashCardData is private, so it comes in
// as Object and its fields are set by name.
package nativestub;

public class FlashCardsDlgNative
{
	/** A kanji comes as (nomer, 0), a word as (0, hash); returns the large text and fills Nick, Kun, On, IsTango. */
	public static String Render(int tnomer, long hash, int what, Object Card)
	{
		String ret = "?", nick = "", kun = "", on = "";
		if (tnomer != 0)
		{
			final Data.Kanji k = Data.KanjiByNomer(tnomer);
			if (k != null)
			{
				ret = String.valueOf(k.Ch);
				nick = k.Meaning;
				kun = Data.Join(k.Kun, ", ");
				on = Data.Esc(Data.Join(k.On, ", "));
			}
		}
		else
		{
			final Data.Word w = Data.WordByHash(hash);
			if (w != null)
			{
				ret = w.Written;
				nick = w.Meaning;
				kun = w.Reading;
			}
		}
		Data.Set(Card, "Nick", nick);
		Data.Set(Card, "Kun", kun);
		Data.Set(Card, "On", on);
		Data.Set(Card, "IsTango", tnomer == 0);
		return ret;
	}
}
