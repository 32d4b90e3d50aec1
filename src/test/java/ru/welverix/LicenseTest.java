/*
 * Robolectric tests for the app's licence paths against a local test server that refuses every
 * licence request, checking that no licence is ever stored. Each test calls Start first, which
 * launches Main and waits for the registration request sent at launch, so that request is always
 * the first licreq.php post and later counts start at 2. Requests are decoded from their
 * little-endian binary bodies by offset. Dialogs are driven by finding a label's text and acting
 * on it or on its next sibling view.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseRequest;
import ru.welverix.license.LicenseUI;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Licence jobs (issue 5): trial request at start, pickup dialog, buying; the stand-ins refuse all. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest extends Run.WithServer
{
	/**
	 * Set only by Start; every helper and test reads it, so Start must run before anything else.
	 */
	private Main m;

	/** Starts Main and waits until the trial request made at start has been answered. */
	private void Start() throws Exception
	{
		m = Run.StartMain(null).get();
		WaitSent(1);
	}

	/** Waits for n licence requests on the server and for the app's send thread to post its result. */
	private List<StubServer.Request> WaitSent(int n) throws Exception
	{
		// Both conditions are needed: the post can reach the server before the app's send thread
		// has handled the reply, and UI checks made in between would race it.
		Run.WaitFor(() -> m_Srv.Posts("licreq.php").size() >= n && !Run.Alive("LicenseSend"));
		List<StubServer.Request> l = m_Srv.Posts("licreq.php");
		// Exact count, so an extra request sent by mistake also fails here.
		assertEquals(n, l.size());
		return l;
	}

	private static int Type(StubServer.Request r)
	{
		// The magic at offset 0 is asserted first so a body of another layout fails plainly
		// instead of yielding a meaningless type.
		ByteBuffer bb = ByteBuffer.wrap(r.Body).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(LicenseRequest.LIC_REQUEST_MAGIC, bb.getInt(0));
		return bb.getInt(StubServer.LIC_REQUEST_TYPE_OFFSET);
	}

	/** The view after the one showing the given text (the edit after its label), or the view itself. */
	private static View ByText(Dialog d, int res, int next)
	{
		String s = d.getContext().getString(res);
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches substrings without regard to case, so the loop below keeps
		// only an exact match.
		d.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView)v).getText().toString().equals(s))
			{
				ViewGroup p = (ViewGroup)v.getParent();
				// Relies on the label and its edit sharing one parent, with the edit directly
				// after; next 0 returns the label itself.
				return p.getChildAt(p.indexOfChild(v) + next);
			}
		throw new AssertionError("no view " + s);
	}

	private static void Click(Dialog d, int res)
	{
		ByText(d, res, 0).performClick();
		// Lets the main looper run whatever the click posted before the caller checks the result.
		Run.Idle();
	}

	private static void Enter(Dialog d, int label, String s)
	{
		((EditText)ByText(d, label, 1)).setText(s);
	}

	private boolean NoLicense()
	{
		// Both the in-memory state and the file on disk must be absent, so a licence kept in only
		// one place still fails.
		return m.App().LicState() == null && !LicenseCheck.GetLicensePath(m).exists();
	}


	/** Runs PickupService with the intent the app sent, as Android would; returns once its request was answered. */
	private PickupService RunPickup(Intent i, int requests) throws Exception
	{
		// Flags 0 and start ID 1 stand for a first start delivered by the system.
		ServiceController<PickupService> sc = Robolectric.buildService(PickupService.class, i).create().startCommand(0, 1);
		WaitSent(requests);
		// The service stops itself after handling the reply, so this also shows the refusal path
		// ended the work.
		Run.WaitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
		return sc.get();
	}

	@Test
	public void TrialRefusedAtStartConcise() throws Exception
	{
		Start();
		StubServer.Request r = WaitSent(1).get(0);
		assertEquals(LicenseRequest.REQ_REGISTER, Type(r));
		// The registration body is longer than the fixed request size, so it carries data beyond
		// the header.
		assertTrue(r.Body.length > StubServer.LIC_REQUEST_SIZE);
		// Code 20 with no licence file to read: Main.OnLicense shows nothing (no IDS_NOTRIAL toast).
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(Run.Shown(Dialog.class));
		assertTrue(NoLicense());

		Run.Search(m, "やま");
		String page = Run.EntryPage(m);
		assertTrue(page.contains("山"));
		assertTrue(page.contains("href=\"l://"));
		assertFalse(page.contains("さんりん"));
	}

	@Test
	public void KeyPickupRefusedReopensDialog() throws Exception
	{
		Start();
		Run.Menu(m, R.id.License);
		Dialog d = Run.Shown(LicenseUI.class);
		assertNotNull(d);
		Enter(d, R.string.IDSC_LICENSEKEY, "ABCD-1234");
		Click(d, R.string.IDSC_PICKUPBYKEY);

		assertEquals(LicenseRequest.REQ_PICKUPBYKEY, Type(WaitSent(2).get(1)));
		// Code 3 is a failure: Main.OnLicense shows the pickup dialog again, emptied.
		assertSame(d, Run.Shown(LicenseUI.class));
		// The reopened dialog is the same object with its key field cleared.
		assertEquals("", ((EditText)ByText(d, R.string.IDSC_LICENSEKEY, 1)).getText().toString());
		assertTrue(NoLicense());
	}

	@Test
	public void PickupDialogChecksAndEmail() throws Exception
	{
		Start();
		Run.Menu(m, R.id.License);
		Dialog d = Run.Shown(LicenseUI.class);
		// No key: nothing is sent and the dialog stays.
		Click(d, R.string.IDSC_PICKUPBYKEY);
		assertTrue(d.isShowing());
		// A bad address: IDS_NEEDVALIDEMAIL.
		Enter(d, R.string.IDSC_EMAIL, "nobody");
		Click(d, R.string.IDSC_PICKUPBYEMAIL);
		assertEquals(m.getString(R.string.IDS_NEEDVALIDEMAIL), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		// Still 1: only the launch request, so neither failed check reached the server.
		assertEquals(1, m_Srv.Posts("licreq.php").size());

		// A good one: a fresh challenge first, then the e-mail request, refused.
		Enter(d, R.string.IDSC_EMAIL, "a@b.example");
		Enter(d, R.string.IDSC_PASSWORD, "pw");
		Click(d, R.string.IDSC_PICKUPBYEMAIL);
		StubServer.Request r = WaitSent(2).get(1);
		assertEquals(LicenseRequest.REQ_PICKUP, Type(r));
		assertEquals("a@b.example", new String(r.Body, 20, 11, StandardCharsets.US_ASCII));
		List<StubServer.Request> all = m_Srv.Requests();
		// The challenge.php call comes just before this final licreq.php post, so it sits second
		// from last among all requests.
		assertEquals("challenge.php", all.get(all.size() - 2).Script);
		assertSame(d, Run.Shown(LicenseUI.class));
		assertTrue(NoLicense());
	}

	@Test
	public void BuyWithoutBillingOpensWebShop() throws Exception
	{
		Start();
		Run.Menu(m, R.id.BuyLicense);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		String cookie = Run.Prefs().getString("OrderCookie", null);
		assertEquals(80, cookie.length());
		// Billing unavailable: no "&InApp=1".
		assertEquals("https://dictionary.example/android/license.php?Ver=" + m.App().VersionCode() + "&Cookie=" + cookie,
			i.getDataString());
	}

	@Test
	public void InAppLinkWithoutBillingOpensStore() throws Exception
	{
		Start();
		// The shop page's in-app link, routed by the manifest.
		Activity a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://inapplicense/")));
		assertTrue(a instanceof InAppLicenseInitiate);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=" + m.getPackageName() + ".license", i.getDataString());
		assertFalse(a.isFinishing());
		// The activity stays open at first and has finished within two seconds of idle time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
	}

	// 53. #pickuplic: a picked licence file for another device, unsigned, is copied in; the check refuses it
	@Test
	public void LicenseFileRefused() throws Exception
	{
		// Storage must be reported mounted before Start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Start();
		long now = System.currentTimeMillis() / 1000;
		// The header is 4+4+2+4+8+8+4 = 34 bytes of puts; the 128 bytes after it are never
		// written.
		ByteBuffer lic = ByteBuffer.allocate(34 + 128).order(ByteOrder.LITTLE_ENDIAN);
		lic.putInt(LicenseCheck.LIC_MAGIC).putInt(LicenseCheck.LIC_VERSION).putShort((short)4).putInt(0x01020304)
			.putLong(now).putLong(now + 86400 * 365).putInt(LicenseCheck.KIND_PERMANENT); // signature left zero
		File f = File.createTempFile("License", ".dat");
		Files.write(f.toPath(), lic.array());
		Run.Search(m, "#pickuplic");
		Run.PickDocument(m, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(f));
		// The picked file is stored byte for byte even though the check then refuses it.
		assertArrayEquals(lic.array(), Files.readAllBytes(LicenseCheck.GetLicensePath(m).toPath()));
		assertNull(m.App().LicState());
		assertTrue(m.App().NeedPickup());
		m.EntryDisplay(5);
		Run.Idle();
		String page = Run.EntryPage(m);
		assertTrue(page.contains("href=\"l://"));
		assertFalse(page.contains("さんりん"));
	}

	// 55. A pickup key kept in the prefs starts PickupService at resume; the server refuses it: no licence, no notification
	@Test
	public void BackgroundKeyPickupRefused() throws Exception
	{
		Run.Prefs().edit().putString("LicensePickupKey", "KEY-55").commit();
		Start();
		Intent i = Run.NextService(PickupService.class);
		assertEquals("KEY-55", i.getStringExtra("Key"));
		// The key leaves the prefs once the service intent is made, so a later resume does not
		// send it again.
		assertFalse(Run.Prefs().contains("LicensePickupKey"));
		PickupService ps = RunPickup(i, 2);
		assertEquals(LicenseRequest.REQ_PICKUPBYKEY, Type(m_Srv.Posts("licreq.php").get(1)));
		assertTrue(shadowOf(ps).isStoppedBySelf());
		// A refused background pickup posts no notification at all.
		assertEquals(0, shadowOf((NotificationManager)m.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(NoLicense());
	}

	// 57. Purchase work left over, at resume with billing unavailable: the e-mail fallback reaches the server; tokens and pending purchases stay
	@Test
	public void PurchaseWorkWithoutBilling() throws Exception
	{
		Set<String> ack = Set.of("tok-ack"), pending = Set.of("tok-pending");
		Run.Prefs().edit().putStringSet("IAPToAck", ack).putStringSet("IAPPending", pending)
			.putBoolean("IAPCallHome", true).putString("IAPAltPayload", "payload-57").commit();
		Start();
		// Clearing IAPCallHome marks the end of that work, so it is the point to wait for.
		Run.WaitFor(() -> !Run.Prefs().contains("IAPCallHome"));
		List<StubServer.Request> l = m_Srv.Posts("inapp.php");
		assertEquals(1, l.size());
		assertEquals("payload-57", l.get(0).Form().get("AltPayload"));
		assertFalse(Run.Prefs().contains("IAPCallHome"));
		// Both sets must come back unchanged: without billing nothing is acknowledged or dropped.
		assertEquals(ack, Run.Prefs().getStringSet("IAPToAck", null));
		assertEquals(pending, Run.Prefs().getStringSet("IAPPending", null));
		assertFalse(Run.Prefs().contains("InAppTime"));
	}

	// 58. A polling broadcast hands the order ID to PickupService (refused) and re-arms itself an hour later
	@Test
	public void GoogleOrderPollRefused() throws Exception
	{
		Start();
		long t0 = System.currentTimeMillis();
		m.sendBroadcast(new Intent(m, GooglePollReceiver.class).putExtra("OrderID", "GPA.5858").putExtra("StartTime", t0));
		Run.Idle();
		Intent i = Run.NextService(PickupService.class);
		assertEquals("GPA.5858", i.getStringExtra("Key"));
		// This boolean extra is what marks the key as an order ID rather than a licence key.
		assertTrue(i.getBooleanExtra("GoogleOrderID", false));
		RunPickup(i, 2);
		assertEquals(LicenseRequest.REQ_PICKUPBYGOOGLEORDER, Type(m_Srv.Posts("licreq.php").get(1)));
		assertTrue(NoLicense());

		ShadowAlarmManager.ScheduledAlarm a = null;
		for(ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager)m.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if(GooglePollReceiver.class.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName()))
				a = s;
		assertEquals(AlarmManager.RTC, a.type);
		// One hour is 3600 × 1000 ms after t0, within one minute of slack for time taken by the
		// test.
		assertEquals(t0 + 3600 * 1000, a.triggerAtTime, 60 * 1000);
		assertEquals("GPA.5858", shadowOf(a.operation).getSavedIntent().getStringExtra("OrderID"));
	}

	// The request's system language is the Windows LANGID of the locale: English (Australia) 0x0C09, Icelandic 0x040F
	@Test
	public void RequestSystemLanguage() throws Exception
	{
		java.util.Locale def = java.util.Locale.getDefault();
		try
		{
			java.util.Locale.setDefault(new java.util.Locale("en", "AU"));
			Start();
			// Changed after launch, so the second request shows the language is read when each
			// request is built, not once.
			java.util.Locale.setDefault(new java.util.Locale("is", "IS"));
			RunPickup(new Intent(m, PickupService.class).putExtra("Key", "KEY-L"), 2);
			List<StubServer.Request> l = m_Srv.Posts("licreq.php");
			// The language code sits at byte 12 of each request body.
			assertEquals(0x0C09, ByteBuffer.wrap(l.get(0).Body).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
			assertEquals(0x040F, ByteBuffer.wrap(l.get(1).Body).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
		}
		finally
		{
			// Restored in finally so a failure here cannot leave the locale changed for later
			// tests.
			java.util.Locale.setDefault(def);
		}
	}
}
