// Stand-in for the handwriting pad natives of ru.welverix.PadThread in the missing native library
// "welverix" (called through stubs/native/welverix.c). Keeps one slot per added stroke and a
// replayable command log; candidates are data kanji ranked by stroke count against the live strokes.
package nativestub;

import java.util.ArrayList;

import ru.welverix.PadThread;

public class PadThreadNative
{
	private static final Object s_Lock = new Object();
	private static int s_W = 300, s_H = 300;
	private static final ArrayList<int[]> s_Slots = new ArrayList<int[]>();
	private static final ArrayList<Boolean> s_Live = new ArrayList<Boolean>();
	private static final StringBuilder s_Log = new StringBuilder();

	private static int s_Epoch = -1;

	/** Back to the start-up state after each App.NativeStartup (Data.s_Epoch changes); call under s_Lock. */
	private static void Check()
	{
		if (s_Epoch == Data.s_Epoch) { return; }
		s_Epoch = Data.s_Epoch;
		s_W = 300; s_H = 300;
		Clear();
	}

	private static void Clear()
	{
		s_Slots.clear();
		s_Live.clear();
		s_Log.setLength(0);
	}

	public static void Init(int x, int y, int s)
	{
		synchronized (s_Lock) { Check(); s_W = x; s_H = y; Clear(); }
	}

	public static void PadReset(int a, int b, boolean c)
	{
		synchronized (s_Lock)
		{
			Check();
			Clear();
			if (a > 0 && b > 0) { s_W = a; s_H = b; }
		}
	}

	public static void PadRestore(int[] lens, int[] arr)
	{
		synchronized (s_Lock)
		{
			Check();
			int k = 0;
			for (int len : lens)
			{
				final int[] pts = new int[len * 2];
				System.arraycopy(arr, k, pts, 0, pts.length);
				k += pts.length;
				Append(pts);
			}
		}
	}

	private static void Append(int[] pts)
	{
		s_Slots.add(pts.clone());
		s_Live.add(true);
		for (int i = 0; i + 1 < pts.length; i += 2) { s_Log.append(i == 0 ? "" : "-").append(pts[i]).append(',').append(pts[i + 1]); }
		s_Log.append("|\n");
	}

	public static void AddStroke(int[] pts, PadThread.Results res, boolean rebuild)
	{
		synchronized (s_Lock) { Check(); Append(pts); Fill(res); }
	}

	public static void ClearLast(PadThread.Results res)
	{
		synchronized (s_Lock)
		{
			Check();
			for (int i = s_Live.size() - 1; i >= 0; --i)
			{
				if (s_Live.get(i)) { s_Live.set(i, false); break; }
			}
			s_Log.append("ClearLast|\n");
			Fill(res);
		}
	}

	public static void Erase(int[] indices, PadThread.Results res)
	{
		synchronized (s_Lock)
		{
			Check();
			s_Log.append("Erase");
			for (int i : indices)
			{
				if (i >= 0 && i < s_Live.size() && s_Live.get(i)) { s_Live.set(i, false); s_Log.append(' ').append(i); }
			}
			s_Log.append('\n');
			Fill(res);
		}
	}

	/** Recognition is immediate, so there is nothing to break off. */
	public static void SetBreak(boolean f) { }

	public static String PadSaveWorksheet()
	{
		synchronized (s_Lock)
		{
			Check();
			final StringBuilder sb = new StringBuilder("Pad ").append(s_W).append('x').append(s_H).append('\n');
			for (int i = 0; i < s_Slots.size(); ++i)
			{
				if (!s_Live.get(i)) { continue; }
				final int[] pts = s_Slots.get(i);
				for (int j = 0; j + 1 < pts.length; j += 2) { sb.append(j == 0 ? "" : ",").append(pts[j]).append('/').append(pts[j + 1]); }
				sb.append('\n');
			}
			return sb.append(".\n").toString();
		}
	}

	public static String GetWksm()
	{
		synchronized (s_Lock) { Check(); return "w:" + s_W + " h:" + s_H + "\n" + s_Log; }
	}

	public static void Debug() { }

	/** Fills the results from the live strokes: kanji ranked by stroke count, radicals of the best. */
	private static void Fill(PadThread.Results res)
	{
		int live = 0;
		for (boolean f : s_Live) { if (f) { ++live; } }
		final int[] kanji = live == 0 ? new int[0] : Candidates(live);
		final int[] rads = kanji.length == 0 ? new int[0] : Render.Rads(Data.KanjiByNomer(kanji[0]));
		res.Kanji = kanji;
		res.ERad = rads;
		res.Rad = rads.clone();
		res.RawRad = rads.clone();
		res.DrawnKN = kanji.length > 0 ? kanji[0] : 0;
		res.TwinKanji = new int[4];
		System.arraycopy(kanji, 0, res.TwinKanji, 0, Math.min(4, kanji.length));
		res.Mark = 0;
		res.GenStrokes = null;
		res.NumGen = 0;
		res.DrawnKana = null;
		res.Crash = false;
	}

	/** Up to 10 data kanji ordered by |strokes - live strokes|, then by nomer. */
	private static int[] Candidates(int s)
	{
		final Data.Kanji[] ks = Data.s_Kanji.clone();
		java.util.Arrays.sort(ks, (a, b) -> Math.abs(a.Strokes - s) != Math.abs(b.Strokes - s) ? Math.abs(a.Strokes - s) - Math.abs(b.Strokes - s) : a.Nomer - b.Nomer);
		final int[] r = new int[Math.min(10, ks.length)];
		for (int i = 0; i < r.length; ++i) { r[i] = ks[i].Nomer; }
		return r;
	}
}
