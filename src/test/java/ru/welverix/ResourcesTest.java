/*
 * Inflates every layout and menu resource of the app under a Holo-themed wrapper around an
 * attached but uncreated Main, and fails naming the resource that breaks. The resource ids are
 * read by reflection from the public static fields of the generated R.layout and R.menu classes.
 * The counts are fixed, so adding or removing a resource fails this test until the count is
 * changed.
 */
package ru.welverix;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every layout and menu of the app inflates under the app's theme (Holo). */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void LayoutsAndMenusInflate() throws Exception
	{
		// PadView needs a Main behind its context; the activity is attached but not created.
		Context ctx = new ContextThemeWrapper(Robolectric.buildActivity(Main.class).get(), android.R.style.Theme_Holo);
		LayoutInflater li = LayoutInflater.from(ctx);
		// Each public field of R.layout holds one layout id, so the assertion pins how many
		// layouts exist.
		Field[] layouts = R.layout.class.getFields();
		assertEquals(39, layouts.length);
		for (Field f : layouts)
		{
			try
			{
				// The throwaway FrameLayout parent with attachToRoot false lets the root's layout
				// params resolve without adding the view anywhere.
				assertNotNull(f.getName(), li.inflate(f.getInt(null), new FrameLayout(ctx), false));
			}
			catch (RuntimeException e)
			{
				// Wraps the failure so the report names the layout that broke, and keeps the
				// cause.
				throw new AssertionError("layout " + f.getName(), e);
			}
		}

		Field[] menus = R.menu.class.getFields();
		assertEquals(8, menus.length);
		for (Field f : menus)
		{
			// A fresh PopupMenu for each resource gives an empty Menu, so items from one menu
			// never add to the next.
			Menu m = new PopupMenu(ctx, new View(ctx)).getMenu();
			try
			{
				new MenuInflater(ctx).inflate(f.getInt(null), m);
			}
			catch (RuntimeException e)
			{
				throw new AssertionError("menu " + f.getName(), e);
			}
			// A menu that inflates with no items would otherwise pass unnoticed.
			assertTrue(f.getName(), m.size() > 0);
		}
	}
}
