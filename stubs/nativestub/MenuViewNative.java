/*
 * Stand-in for MenuView.GetMenuIDs of the native library "welverix" (not in the project):
 * radicals in columns by stroke count. MenuView.Extra is not
 * public outside ru.welverix, so the array arrives as Object[] and is filled by reflection.
 */
package nativestub;

import java.lang.reflect.Constructor;

public final class MenuViewNative
{
	private MenuViewNative() {}

	public static void GetMenuIDs(short[][] Cols, short[] RegColSizes, Object[] Extras, int[] Uncds)
	{
		Data.Radical[] rs = Data.s_Radicals;
		int cum = 0;
		for (int c = 0; c < Cols.length; c++)
		{
			int n = 0;
			for (Data.Radical r : rs)
				if (Data.MenuColumn(r) == c)
					n++;
			Cols[c] = new short[n];
			RegColSizes[c] = (short)n;
			n = 0;
			for (Data.Radical r : rs) // RID ascending
				if (Data.MenuColumn(r) == c)
				{
					Cols[c][n] = (short)r.Rid;
					Uncds[cum + n++] = r.Glyph;
				}
			cum += n;
		}
		try
		{
			Constructor<?> ctor = Extras.getClass().getComponentType().getDeclaredConstructor();
			ctor.setAccessible(true);
			for (int i = 0; i < Extras.length; i++)
				Extras[i] = ctor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
