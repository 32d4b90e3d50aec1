package ru.welverix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import serverstub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the program as Android does, read and picture the screen. */
public class Run
{
	/** The launcher activity of the manifest, started with the application Robolectric made from it. */
	public static ActivityController<Main> StartMain(Intent extras) throws Exception
	{
		Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.welverix");
		if(extras != null)
			i.putExtras(extras);
		@SuppressWarnings("unchecked")
		Class<Main> c = (Class<Main>)Class.forName(i.getComponent().getClassName());
		ActivityController<Main> ac = Robolectric.buildActivity(c, i).setup();
		Idle();
		return ac;
	}

	/** Starts the app's server stand-in on loopback and points the app at it (preference ServerURL). */
	public static StubServer StartServer() throws java.io.IOException
	{
		StubServer s = StubServer.Start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ServerURL", s.URL()).commit();
		return s;
	}

	public static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results there), at most 10 s. */
	public static void WaitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
	{
		for(int i = 0; i < 200 && !cond.getAsBoolean(); i++)
		{
			Idle();
			Thread.sleep(50);
		}
		Idle();
	}

	/** Whether a thread of that name is running. */
	public static boolean Alive(String name)
	{
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t.getName().equals(name) && t.isAlive())
				return true;
		return false;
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
		if(!v.isShown())
			return;
		if(v instanceof TextView && ((TextView)v).getText().length() > 0)
			sb.append(((TextView)v).getText()).append('\n');
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				Collect(((ViewGroup)v).getChildAt(i), sb);
	}

	public static void Screenshot(Activity a, File f) throws Exception
	{
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try(FileOutputStream os = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
