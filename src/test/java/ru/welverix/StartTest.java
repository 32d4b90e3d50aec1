/*
 * Runs the app's start under Robolectric against a local StubServer. The server starts before
 * Main, so the licence request posted at start reaches it. The licence state is read only after
 * that post has arrived and the LicenseSend thread has ended. The server is stopped after all
 * output.
 */
package ru.welverix;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import serverstub.StubServer;

import static org.junit.Assert.*;

/**
 * The program's start (README): the server stand-in on this machine, App from the manifest, the
 * launcher activity; prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void Start() throws Exception
	{
		StubServer srv = Run.StartServer();
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertEquals(0, App.s_TheApp.FailReason());

		Main m = Run.StartMain(null).get();
		// Nomer 7 and 明 must map to each other in both directions.
		assertEquals(7, DB.NomerFromUniEx('明'));
		assertEquals('明', DB.UniFromNomerEx(7));
		// The trial request made at start: answered once the licence thread is gone.
		Run.WaitFor(() -> !srv.Posts("licreq.php").isEmpty() && !Run.Alive("LicenseSend"));
		System.out.println("== Licence: " + (m.App().LicState() == null ? "none, the trial request was refused: concise mode" : "stored"));
		System.out.println("== Screen\n" + Run.ScreenText(m.getWindow().getDecorView()));
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog d = ShadowDialog.getLatestDialog();
		if(d != null && d.isShowing())
			System.out.println("== Dialog\n" + Run.ScreenText(d.getWindow().getDecorView()));
		if(ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== Toast\n" + ShadowToast.getTextOfLatestToast());
		// mkdirs creates target when it is missing and does nothing when it exists.
		new File("target").mkdirs();
		Run.Screenshot(m, new File("target/screen.png"));
		System.out.println("== Screenshot: target/screen.png");
		srv.Stop();
	}
}
