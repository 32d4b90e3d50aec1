/*
 * Static helpers shared by the Robolectric tests. They start Main, or whatever activity an intent
 * resolves to, through the package manager as a real launch would, then drive the main looper and
 * read back the screen, dialogs, started services and WebView pages. Each test in a WithServer
 * subclass gets a local StubServer, and its URL goes into the ServerURL preference so the app
 * talks to it. ServeFiles swaps that server for one serving given files. Most actions end with
 * Idle, so that work posted by the app runs before the caller asserts.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ru.welverix.util.MovieView;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the program as Android does, read and picture the screen. */
public class Run
{
	/** The launcher activity of the manifest, started with the application Robolectric made from it. */
	public static ActivityController<Main> StartMain(Intent extras) throws Exception
	{
		// The launch intent comes from the manifest's launcher entry, so startup goes through the
		// declared activity and not a hard-coded class.
		Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.welverix");
		// Extras are merged into the launch intent, so the activity sees them through getIntent.
		if(extras != null)
			i.putExtras(extras);
		// The resolved component's class name is loaded, so buildActivity creates the activity the
		// launch intent points at.
		@SuppressWarnings("unchecked")
		Class<Main> c = (Class<Main>)Class.forName(i.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible in order, and the Idle that
		// follows finishes the work posted during startup.
		ActivityController<Main> ac = Robolectric.buildActivity(c, i).setup();
		Idle();
		return ac;
	}

	/** Starts the app's server stand-in on loopback and points the app at it (preference ServerURL). */
	public static StubServer StartServer() throws java.io.IOException
	{
		StubServer s = StubServer.Start();
		// commit writes synchronously, so the URL is in place before any app code reads it.
		Prefs().edit().putString("ServerURL", s.URL()).commit();
		return s;
	}

	/** Test classes whose tests each run with the server stand-in (m_Srv). */
	public abstract static class WithServer
	{
		/**
		 * Set before each test by ServerUp and replaced by ServeFiles; ServerDown stops whichever
		 * instance is current.
		 */
		protected StubServer m_Srv;

		@Before
		public void ServerUp() throws Exception
		{
			m_Srv = StartServer();
		}

		@After
		public void ServerDown()
		{
			m_Srv.Stop();
		}

		/** Serves a data folder of its own instead, holding these files (a path under it, then the bytes, ...); a running app is pointed at it too. */
		protected void ServeFiles(Object... pathsAndData) throws java.io.IOException
		{
			// Arguments come in pairs: even indexes are relative paths cast to String, odd ones
			// the file bytes cast to byte[]. An odd count or a wrong type throws.
			File dir = java.nio.file.Files.createTempDirectory("data").toFile();
			for(int i = 0; i < pathsAndData.length; i += 2)
			{
				File f = new File(dir, (String)pathsAndData[i]);
				// Parent folders are created, so nested paths under the temporary folder work.
				f.getParentFile().mkdirs();
				java.nio.file.Files.write(f.toPath(), (byte[])pathsAndData[i + 1]);
			}
			// The old server stops before its replacement starts, and the preference is then
			// rewritten to the new URL.
			m_Srv.Stop();
			m_Srv = StubServer.Start(0, dir, null);
			Prefs().edit().putString("ServerURL", m_Srv.URL()).commit();
			// Also hands the preferences holding the new URL to license.Proto.
			ru.welverix.license.Proto.SetPrefs(Prefs());
		}
	}

	public static SharedPreferences Prefs()
	{
		// This is the Robolectric application's default preference store, the one any app code
		// using default preferences reads.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static void Idle()
	{
		// Runs every task already due on the main looper; delayed tasks that are not yet due stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results there), at most 20 s. */
	public static void WaitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
	{
		// 400 rounds with a 50 ms sleep bound the wait to about 20 s. Real background threads keep
		// running during each sleep and post to the looper, which the next Idle drains.
		for(int i = 0; i < 400 && !cond.getAsBoolean(); i++)
		{
			Idle();
			Thread.sleep(50);
		}
		// The last Idle runs what was posted during the final sleep. On timeout the method returns
		// quietly, and the caller's assertion reports the failure.
		Idle();
	}

	/** Whether a thread of that name is running. */
	public static boolean Alive(String name)
	{
		// Scans every thread the JVM knows by name; any live match is enough.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t.getName().equals(name) && t.isAlive())
				return true;
		return false;
	}

	public static void Menu(Activity a, int id)
	{
		// A RoboMenuItem carrying only the id goes straight to the activity's handler, without any
		// real options menu.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		Idle();
	}

	public static void Back(Activity a)
	{
		// Only ACTION_DOWN is delivered, straight to onKeyDown, so the back handling must happen
		// there and not on key up.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Idle();
	}

	/** Types into the Search tab's reading and taps Search. */
	public static void Search(Main m, String reading)
	{
		// Tab 0 is made current first, because the fields are looked up under the current tab's
		// view.
		m.ActivateTab(0);
		((EditText)m.getTabHost().getCurrentView().findViewById(R.id.Reading)).setText(reading);
		// performClick runs the listener synchronously, and Idle then runs what it posted.
		m.getTabHost().getCurrentView().findViewById(R.id.Search).performClick();
		Idle();
	}

	/** The message of the latest alert while it shows, else null. */
	public static String AlertText()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed alert stays the latest one, so the isShowing check keeps a closed alert from
		// being reported.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** The first dialog of the class that is showing, or null. */
	public static <T extends Dialog> T Shown(Class<T> c)
	{
		// Dialogs are checked in the order Robolectric recorded them being shown.
		for(Dialog d : ShadowDialog.getShownDialogs())
			if(c.isInstance(d) && d.isShowing())
				return c.cast(d);
		return null;
	}

	public static String Text(Dialog d, int id)
	{
		// Throws if no view has the id or if the view is not a TextView.
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	/** The WebView of the entry shown on the Results tab, or null. */
	public static WebView EntryView(Activity a)
	{
		// Looked up by the tag "Entry" anywhere in the window's tree.
		return (WebView)a.getWindow().getDecorView().findViewWithTag("Entry");
	}

	/** The page of the entry shown on the Results tab, or null. */
	public static String EntryPage(Activity a)
	{
		WebView wv = EntryView(a);
		// Reads the data of the last loadDataWithBaseURL call, so a page loaded by URL is not seen
		// here.
		return wv == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** First view of class c (with that text, unless null) under v. */
	public static <T extends View> T Find(View v, Class<T> c, String text)
	{
		// Depth first, the view itself before its children. When text is given, any view of class
		// c is cast to TextView, so c must be TextView or a subclass of it.
		if(c.isInstance(v) && (text == null || text.equals(((TextView)v).getText().toString())))
			return c.cast(v);
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				T res = Find(((ViewGroup)v).getChildAt(i), c, text);
				if(res != null)
					return res;
			}
		return null;
	}

	/** A click on the list's item with that text. */
	public static void ClickItem(ListView lv, String text)
	{
		// Compares the toString of each adapter item, and the first one equal to text wins.
		for(int i = 0; i < lv.getCount(); i++)
			if(lv.getItemAtPosition(i).toString().equals(text))
			{
				// A fresh item view is built from the adapter, and the position doubles as the row
				// id.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				Idle();
				return;
			}
		// The test fails when no item matches.
		fail(text + " not listed");
	}

	/** The next service the app started of that class (others skipped), or null. */
	public static Intent NextService(Class<?> c)
	{
		Intent i;
		// Pops started services off Robolectric's queue until one of class c turns up. The skipped
		// ones are consumed, so later calls never see them, and intents without a component are
		// always skipped.
		while((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(c.getName())))
			;
		return i;
	}

	/** Android's choice of activity for an intent sent from outside, built and created with it. */
	public static <T extends Activity> T Launch(Intent i) throws Exception
	{
		// Resolution uses the manifest's intent filters, so the test checks which activity an
		// outside intent actually reaches.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		assertNotNull("no activity for " + i, ri);
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>)Class.forName(ri.activityInfo.name);
		// setup takes the activity through the full lifecycle to visible, with i as its getIntent.
		T a = Robolectric.buildActivity(c, i).setup().get();
		Idle();
		return a;
	}

	/** Answers the document request the activity started last (of that action) with the data. */
	public static void PickDocument(Activity a, String action, Uri data)
	{
		ShadowActivity sa = shadowOf(a);
		// Takes the next recorded startActivityForResult, which must carry the expected action
		// before any result is sent.
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		// Replies RESULT_OK to that request, with only the Uri as data.
		sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(data));
		Idle();
	}

	/** Texts of the visible text views, one a line. */
	public static String ScreenText(View v)
	{
		StringBuilder sb = new StringBuilder();
		Collect(v, sb);
		return sb.toString();
	}

	private static void Collect(View v, StringBuilder sb)
	{
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if(!v.isShown())
			return;
		// Empty texts add no line, and lines follow the depth-first order of the tree.
		if(v instanceof TextView && ((TextView)v).getText().length() > 0)
			sb.append(((TextView)v).getText()).append('\n');
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				Collect(((ViewGroup)v).getChildAt(i), sb);
	}

	/** Frames of a GIF file. */
	public static int Frames(File gif) throws java.io.IOException
	{
		try(ImageInputStream in = ImageIO.createImageInputStream(gif))
		{
			// Uses the JDK's ImageIO; next throws if no GIF reader is installed.
			ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
			r.setInput(in);
			// true lets the reader scan the whole stream to count the frames.
			return r.getNumImages(true);
		}
	}

	/** Frames a movie view holds. */
	public static int Frames(MovieView mv)
	{
		// Reads the private field m_Frames by reflection and only relies on it being a List.
		return ((java.util.List<?>)ReflectionHelpers.getField(mv, "m_Frames")).size();
	}

	public static void Screenshot(Activity a, File f) throws Exception
	{
		View v = a.getWindow().getDecorView();
		// The size is at least 1x1, because createBitmap rejects zero and a window that was never
		// laid out measures 0.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try(FileOutputStream os = new FileOutputStream(f))
		{
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
