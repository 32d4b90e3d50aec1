package ru.welverix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicenseRequest;
import ru.welverix.license.LicenseUI;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Licence jobs (issue 5): trial request at start, pickup dialog, buying; the stand-ins refuse all. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
	private StubServer srv;
	private Main m;

	@Before
	public void Server() throws Exception
	{
		srv = Run.StartServer();
	}

	@After
	public void StopServer()
	{
		srv.Stop();
	}

	/** Starts Main and waits until the trial request made at start has been answered. */
	private void Start() throws Exception
	{
		m = Run.StartMain(null).get();
		WaitSent(1);
	}

	/** Waits for n licence requests on the server and for the app's send thread to post its result. */
	private List<StubServer.Request> WaitSent(int n) throws Exception
	{
		Run.WaitFor(() -> srv.Posts("licreq.php").size() >= n && !Sending());
		List<StubServer.Request> l = srv.Posts("licreq.php");
		assertEquals(n, l.size());
		return l;
	}

	private static boolean Sending()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("LicenseSend") && t.isAlive())
				return true;
		return false;
	}

	private static int Type(StubServer.Request r)
	{
		ByteBuffer bb = ByteBuffer.wrap(r.Body).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(LicenseRequest.LIC_REQUEST_MAGIC, bb.getInt(0));
		return bb.getInt(StubServer.LIC_REQUEST_TYPE_OFFSET);
	}

	private void Menu(int id)
	{
		m.onOptionsItemSelected(new RoboMenuItem(id));
		Run.Idle();
	}

	private static Dialog ShownDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The view after the one showing the given text (the edit after its label), or the view itself. */
	private static View ByText(Dialog d, int res, int next)
	{
		String s = d.getContext().getString(res);
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView)v).getText().toString().equals(s))
			{
				ViewGroup p = (ViewGroup)v.getParent();
				return p.getChildAt(p.indexOfChild(v) + next);
			}
		throw new AssertionError("no view " + s);
	}

	private static void Click(Dialog d, int res)
	{
		ByText(d, res, 0).performClick();
		Run.Idle();
	}

	private static void Enter(Dialog d, int label, String s)
	{
		((EditText)ByText(d, label, 1)).setText(s);
	}

	private boolean NoLicense()
	{
		return m.App().LicState() == null && !LicenseCheck.GetLicensePath(m).exists();
	}

	@Test
	public void TrialRefusedAtStartConcise() throws Exception
	{
		Start();
		StubServer.Request r = WaitSent(1).get(0);
		assertEquals(LicenseRequest.REQ_REGISTER, Type(r));
		assertTrue(r.Body.length > StubServer.LIC_REQUEST_SIZE);
		// Code 20 with no licence file to read: Main.OnLicense shows nothing (no IDS_NOTRIAL toast).
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShownDialog());
		assertTrue(NoLicense());

		((EditText)m.findViewById(R.id.Reading)).setText("やま");
		m.findViewById(R.id.Search).performClick();
		Run.Idle();
		WebView wv = (WebView)m.getWindow().getDecorView().findViewWithTag("Entry");
		String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("山"));
		assertTrue(page.contains("href=\"l://"));
		assertFalse(page.contains("さんりん"));
	}

	@Test
	public void KeyPickupRefusedReopensDialog() throws Exception
	{
		Start();
		Menu(R.id.License);
		Dialog d = ShownDialog();
		assertTrue(d instanceof LicenseUI);
		Enter(d, R.string.IDSC_LICENSEKEY, "ABCD-1234");
		Click(d, R.string.IDSC_PICKUPBYKEY);
		assertFalse(d.isShowing());

		assertEquals(LicenseRequest.REQ_PICKUPBYKEY, Type(WaitSent(2).get(1)));
		// Code 3 is a failure: Main.OnLicense shows the pickup dialog again, emptied.
		assertSame(d, ShownDialog());
		assertEquals("", ((EditText)ByText(d, R.string.IDSC_LICENSEKEY, 1)).getText().toString());
		assertTrue(NoLicense());
	}

	@Test
	public void PickupDialogChecksAndEmail() throws Exception
	{
		Start();
		Menu(R.id.License);
		Dialog d = ShownDialog();
		// No key: nothing is sent and the dialog stays.
		Click(d, R.string.IDSC_PICKUPBYKEY);
		assertTrue(d.isShowing());
		// A bad address: IDS_NEEDVALIDEMAIL.
		Enter(d, R.string.IDSC_EMAIL, "nobody");
		Click(d, R.string.IDSC_PICKUPBYEMAIL);
		assertEquals(m.getString(R.string.IDS_NEEDVALIDEMAIL), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(1, srv.Posts("licreq.php").size());

		// A good one: a fresh challenge first, then the e-mail request, refused.
		Enter(d, R.string.IDSC_EMAIL, "a@b.example");
		Enter(d, R.string.IDSC_PASSWORD, "pw");
		Click(d, R.string.IDSC_PICKUPBYEMAIL);
		StubServer.Request r = WaitSent(2).get(1);
		assertEquals(LicenseRequest.REQ_PICKUP, Type(r));
		assertEquals("a@b.example", new String(r.Body, 20, 11, StandardCharsets.US_ASCII));
		List<StubServer.Request> all = srv.Requests();
		assertEquals("challenge.php", all.get(all.size() - 2).Script);
		assertSame(d, ShownDialog());
		assertTrue(NoLicense());
	}

	@Test
	public void BuyWithoutBillingOpensWebShop() throws Exception
	{
		Start();
		Menu(R.id.BuyLicense);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		String cookie = PreferenceManager.getDefaultSharedPreferences(m).getString("OrderCookie", null);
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
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://inapplicense/"));
		ResolveInfo ri = m.getPackageManager().resolveActivity(link, 0);
		assertEquals(InAppLicenseInitiate.class.getName(), ri.activityInfo.name);
		link.setClassName(m, ri.activityInfo.name);
		ActivityController<InAppLicenseInitiate> ac = Robolectric.buildActivity(InAppLicenseInitiate.class, link).setup();
		Run.Idle();
		Activity a = ac.get();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=" + m.getPackageName() + ".license", i.getDataString());
		assertFalse(a.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
	}
}
