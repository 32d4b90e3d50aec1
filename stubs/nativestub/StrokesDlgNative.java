/*
 * Stand-in for StrokesDlg.LoadGIF of the native library "welverix" (not in the project)
 * (shared/native-contract.md §14): checks the GIF header and delivers one opaque white frame.
 * The dialog is passed as Object (StrokesDlg is left out of the build).
 */
package nativestub;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class StrokesDlgNative
{
	private StrokesDlgNative() {}

	public static String LoadGIF(Object dlg, String sFile, boolean fHighColor)
	{
		byte[] h = new byte[10];
		int n;
		try (FileInputStream in = new FileInputStream(sFile))
		{
			n = in.readNBytes(h, 0, 10);
		}
		catch (IOException e)
		{
			return "cannot open " + sFile;
		}
		String sig = new String(h, 0, Math.min(n, 6), java.nio.charset.StandardCharsets.ISO_8859_1);
		if (n < 10 || !(sig.equals("GIF87a") || sig.equals("GIF89a")))
			return "not a GIF";
		int w = (h[6] & 0xFF) | (h[7] & 0xFF) << 8, ht = (h[8] & 0xFF) | (h[9] & 0xFF) << 8;
		byte[] px = new byte[w * ht * (fHighColor ? 4 : 2)];
		Arrays.fill(px, (byte)0xFF);
		try
		{
			Method start = dlg.getClass().getDeclaredMethod("StartImage", int.class);
			Method add = dlg.getClass().getDeclaredMethod("AddFrame", int.class, int.class, int.class, int.class, int.class, int.class, byte[].class);
			start.setAccessible(true);
			add.setAccessible(true);
			start.invoke(dlg, 0);
			add.invoke(dlg, 0, 0, 0, w, ht, 100, px);
		}
		catch (ReflectiveOperationException e)
		{
			return e.toString();
		}
		return null;
	}
}
