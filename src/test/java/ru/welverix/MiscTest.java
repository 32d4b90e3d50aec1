/*
 * Robolectric tests that drive the app through intents, menus, dialogs, widgets and services, then
 * check what it stored or posted to the stub server that Run.WithServer supplies as m_Srv. Most
 * tests call Start first, which fills the shared ac and m. Later steps read the results through
 * shadows, preferences, the private Data folder and the requests the server recorded. Work done on
 * background threads is awaited with Run.WaitFor, and posted UI work is drained with Run.Idle.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ru.welverix.license.OrderCookies;
import ru.welverix.util.MovieView;
import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: settings, About, URL and shared-text calls, widget, crash reports, log, statistics, licence link and push. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest extends Run.WithServer
{
	/**
	 * The Robolectric application, used for private folders, system services and package-manager
	 * shadows in every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by Start, and replaced when a test builds Main again from an intent; DeliverToMain and
	 * the lifecycle calls act on it, so it must belong to the live Main.
	 */
	private ActivityController<Main> ac;
	private Main m;

	/**
	 * Must run before anything touches m; a test that destroys Main calls it again to get a new
	 * instance.
	 */
	private Main Start() throws Exception
	{
		ac = Run.StartMain(null);
		return m = ac.get();
	}

	/** Hands the intent the app started for Main to the running (single-top) Main. */
	private void DeliverToMain(Activity from)
	{
		// Reading the next started intent removes it from the shadow's queue, so each launched
		// activity can be delivered only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// Hands the intent to the existing Main through the controller, the way single-top
		// delivery works, instead of building a second Main; Idle then runs the work that handling
		// posts.
		ac.newIntent(next);
		Run.Idle();
	}

	private File DataFile(String name)
	{
		// The crash report and License.dat both live in this private folder, so tests check for
		// them with exists().
		return new File(app.getDir("Data", 0), name);
	}

	// 45. Settings: a changed setting reaches the tab that reads it (Results' entry page zoom)
	@Test
	public void SettingReachesTab() throws Exception
	{
		Start();
		m.EntryDisplay(7);
		WebView entry = Run.EntryView(m);
		assertTrue(entry.getSettings().getBuiltInZoomControls());

		Run.Menu(m, R.id.Settings);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		ActivityController<Prefs> pc = Robolectric.buildActivity(Prefs.class, i).setup();
		((CheckBoxPreference)pc.get().findPreference("ZoomControls")).setChecked(false);
		// Pausing and stopping Prefs lets the change take effect; the check reads the WebView
		// fetched earlier, so the open tab must change its existing view rather than a new one.
		pc.pause().stop();
		assertFalse(entry.getSettings().getBuiltInZoomControls());

		// The Groups tab opens the other screen, its drill and flash-card settings
		m.ActivateTab(3);
		Run.Menu(m, R.id.GroupsSettings);
		// This second settings screen shows the drill keys and lacks the entry-page keys, which
		// the two asserts below tell apart.
		Prefs gp = Robolectric.buildActivity(Prefs.class, shadowOf((Activity)m).getNextStartedActivity()).setup().get();
		assertNotNull(gp.findPreference("KanaDrillSize"));
		assertNull(gp.findPreference("ZoomControls"));
	}

	// 46. About: version and the unlicensed state
	@Test
	public void AboutAndSupport() throws Exception
	{
		Start();
		Run.Menu(m, R.id.About);
		Dialog d = Run.Shown(AboutDlg.class);
		assertNotNull(d);
		// The expected version comes from the package manager, so the test does not depend on the
		// build's version.
		String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(m.getString(R.string.IDS_ABOUT_VER, ver), Run.Text(d, R.id.Version));
		// Nothing licenses the app in this test, so the About dialog must show the trial-over
		// text.
		assertEquals(m.getString(R.string.IDS_TRIALOVER), Run.Text(d, R.id.License));

		// 49. The support page of the same menu opens in the browser
		Run.Menu(m, R.id.LicenseReport);
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Only the end of the link is checked, because the base URL is the server's.
		assertTrue(i.getDataString().endsWith("/contacts.html"));
	}

	// 64. OnKanjiURL: n/<index> and u/<hex> open that entry; an index out of range or an unknown code point only closes
	@Test
	public void KanjiURLOpensEntry() throws Exception
	{
		Start();
		Activity a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/n/7")));
		// The URL activity must finish at once and leave the entry to Main.
		assertTrue(a instanceof OnKanjiURL && a.isFinishing());
		DeliverToMain(a);
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertTrue(Run.EntryPage(m).contains(">明<"));

		a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/u/6797")));
		DeliverToMain(a);
		assertTrue(Run.EntryPage(m).contains(">林<"));

		// An index out of range must finish without starting anything, which the null next-intent
		// check proves.
		a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/n/13109")));
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A code point past U+FFFF is taken whole: the data has no such kanji (U+65E5 is 日)
		a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/u/165E5")));
		// Had only the low 16 bits been used, the lookup would hit an existing kanji and start
		// Main, so null here shows the whole value was parsed.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// 65. Lookup: shared text shows the kanji with its readings; Open entry opens it
	@Test
	public void LookupSharedText() throws Exception
	{
		Start();
		Activity a = Run.Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "林"));
		assertTrue(a instanceof Lookup);
		// The Lookup activity shows its result as an alert dialog: the title holds the kanji and
		// the message holds its readings.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("林", shadowOf(d).getTitle().toString());
		String msg = shadowOf(d).getMessage().toString();
		assertTrue(msg, msg.contains("リン") && msg.contains("はやし"));
		// The positive button is Open entry: it finishes Lookup and starts Main with that entry.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		assertTrue(a.isFinishing());
		DeliverToMain(a);
		assertTrue(Run.EntryPage(m).contains(">林<"));

		// Nothing found, and no text at all
		Run.Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ぬぬ"));
		// For text with no kanji in the data, the dialog shows the not-found string instead of
		// readings.
		assertEquals(m.getString(R.string.IDS_LOOKUPNOTFOUND), Run.AlertText());
		// Without EXTRA_TEXT the activity only has to finish.
		assertTrue(Run.Launch(new Intent(Intent.ACTION_SEND).setType("text/plain")).isFinishing());
	}

	// 66, 67. Widget: set up on a group, it shows the group's kanji, moves on at its alarm; a tap opens it
	@Test
	public void WidgetShowsGroupKanjiAndTapOpens() throws Exception
	{
		Start();
		// Add 木 and 林 to the current group through Lookup, then leave the app so the group is saved
		for(String k : new String[] { "木", "林" })
		{
			Run.Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, k));
			// In each Lookup dialog the neutral button adds the kanji to the current group.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Run.Idle();
		}
		// The widget reads the saved group, so Main is destroyed before the widget is set up.
		ac.pause().stop().destroy();

		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The widget id from the shadow manager is passed to the configure activity as the usual
		// extra.
		int id = shadowOf(awm).createWidget(LearnKanjiProv.class, R.layout.learnkanji);
		LearnKanjiConf conf = Robolectric.buildActivity(LearnKanjiConf.class,
			new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		((ListView)conf.findViewById(R.id.TheList)).performItemClick(null, 0, 0);
		conf.findViewById(R.id.ParamNext).performClick();
		conf.findViewById(R.id.Go).performClick();
		Run.Idle();
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());

		View w = shadowOf(awm).getViewFor(id);
		String first = ((TextView)w.findViewById(R.id.TheChar)).getText().toString();
		// Either kanji may come first, so later checks depend on which one showed.
		assertTrue(first, first.equals("木") || first.equals("林"));
		// The test pairs 木 with 4 and 林 with 8 here and again for the tap's Nomer extra, and the
		// drill line must match that number.
		assertEquals(DB.GetKanjiForDrill(first.equals("木") ? 4 : 8, 0), ((TextView)w.findViewById(R.id.Line1)).getText().toString());

		// The alarm shows the other kanji
		AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// Sending the next alarm's PendingIntent makes the alarm fire now.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		Run.Idle();
		w = shadowOf(awm).getViewFor(id);
		String second = ((TextView)w.findViewById(R.id.TheChar)).getText().toString();
		// With two kanji in the group, one alarm must move the widget to the other one.
		assertEquals(first.equals("木") ? "林" : "木", second);

		w.findViewById(R.id.TheChar).performClick();
		// The tap starts the activity from the application context, so its intent is read from the
		// app's shadow.
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(second.equals("木") ? 4 : 8, tap.getIntExtra("Nomer", 0));
		// The earlier Main was destroyed, so a new one is built from the tap intent and must open
		// the entry it names.
		ac = Robolectric.buildActivity(Main.class, tap).setup();
		m = ac.get();
		Run.Idle();
		assertTrue(Run.EntryPage(m).contains(">" + second + "<"));
	}

	// 68. Crash reports: an exception in an app thread leaves a report that the next start mails
	@Test
	public void CrashReportMailedAtNextStart() throws Exception
	{
		Start();
		// The native library's address range is noted at start for native crash reports
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Welverix").stream().anyMatch(l -> l.msg.startsWith("libwelverix.so at 0x")));
		// At start Main also starts LogcatWatcher with the process id as the PID extra.
		Intent watcher = Run.NextService(LogcatWatcher.class);
		assertNotNull(watcher);
		assertEquals(android.os.Process.myPid(), watcher.getIntExtra("PID", 0));

		// The exception escapes a SafeThread; after join the crash file must already exist, so the
		// report is written before the thread ends.
		Thread t = new ru.welverix.util.SafeThread((App)app, () -> { throw new IllegalStateException("misc crash"); });
		t.start();
		t.join();
		assertTrue(DataFile("crash").exists());
		// Ending the first Main and starting again copies a restart, where the waiting report gets
		// mailed.
		ac.pause().stop().destroy();

		Start();
		// The mail goes out on a background thread, and the file is deleted only after that, so
		// the test waits for the deletion.
		Run.WaitFor(() -> !DataFile("crash").exists());
		List<StubServer.Request> mails = m_Srv.Posts("mail.php");
		assertEquals(1, mails.size());
		assertEquals("[android][crash]", mails.get(0).Form().get("subj"));
		String body = mails.get(0).Form().get("body");
		assertTrue(body.contains("IllegalStateException: misc crash"));
		assertFalse(DataFile("crash").exists());
	}

	// 69. Send the log (#sendlog): the log reaches the mail gateway and the user is told
	@Test
	public void SendLog() throws Exception
	{
		Start();
		LogFile.LogInfo("misc log line");
		// Searching for this command text triggers the log upload instead of a kanji search.
		Run.Search(m, "#sendlog");
		// Waits for both the posted mail and the alert that confirms it, since they arrive on
		// different threads.
		Run.WaitFor(() -> m_Srv.Posts("mail.php").size() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
		StubServer.Request r = m_Srv.Posts("mail.php").get(0);
		assertEquals("[android][debug][log]", r.Form().get("subj"));
		String body = r.Form().get("body");
		assertTrue(body.contains("misc log line"));
		assertTrue(body.contains("Device tag: " + ((App)app).GetDeviceTagString()));
		assertEquals(m.getString(R.string.IDS_SENTLOG), Run.AlertText());
	}

	// 70. Statistics: a week after the counting started, the used features are uploaded
	@Test
	public void StatsUploaded() throws Exception
	{
		// Eight days ago, so the seven-day counting period has run out by this start.
		long started = System.currentTimeMillis() - 8 * 86400000L;
		Run.Prefs().edit().putLong("StatsStartTime", started).commit();
		// Robolectric does not host bound services: bind StatsService as Android would
		Intent si = new Intent(app, StatsService.class);
		StatsService svc = Robolectric.buildService(StatsService.class).create().get();
		// Robolectric will not create a bound service, so this instance's binder is handed to
		// bindService for the intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si, new ComponentName(app, StatsService.class), svc.onBind(si));
		Start();
		// Leaving the app flushes the counts to the service
		ac.pause().stop().destroy();
		// Nothing unbinds in Robolectric, so the service is destroyed by hand; even with the week
		// passed, nothing is uploaded yet.
		svc.onDestroy();
		assertEquals(0, m_Srv.Posts("stats.php").size());

		// The next binding (next start) sends the report
		Robolectric.buildService(StatsService.class).create().get().onBind(si);
		Run.WaitFor(() -> m_Srv.Posts("stats.php").size() > 0);
		ByteBuffer bb = ByteBuffer.wrap(m_Srv.Posts("stats.php").get(0).Body).order(ByteOrder.LITTLE_ENDIAN);
		// The little-endian int at offset 12 holds the start time in seconds, which is the stored
		// millisecond time divided by 1000.
		assertEquals(started / 1000, bb.getInt(12));
		StringBuilder id = new StringBuilder();
		// Bytes 20 to 31 are written as lowercase hex and must equal the stored StatsID.
		for(int i = 20; i < 32; i++)
			id.append(String.format("%02x", bb.get(i)));
		assertEquals(Run.Prefs().getString("StatsID", null).toLowerCase(), id.toString());
		int starts = 0;
		// From offset 32 the body holds 4-byte records with the feature ordinal in the high 16
		// bits and a count in the low 16; for example, (ordinal << 16) | 3 would add 3 starts.
		for(int i = 32; i < bb.limit(); i += 4)
			if((bb.getInt(i) >>> 16) == Feat.START.ordinal())
				starts += bb.getInt(i) & 0xFFFF;
		// One session ran, so exactly one start is counted.
		assertEquals(1, starts);
	}

	// 54. A licence key link is refused by the licence server; the app stays unlicensed
	@Test
	public void KeyLinkRefused() throws Exception
	{
		Start();
		Activity a = Run.Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://licensekey/ABCD-EFGH-1234")));
		assertTrue(a instanceof URLHandler);
		Run.WaitFor(a::isFinishing);
		assertTrue(a.isFinishing());
		int keyRequests = 0;
		// Requests of the registration type are skipped, so only the key request is counted, and
		// it must be sent just once.
		for(StubServer.Request r : m_Srv.Posts("licreq.php"))
			if(ByteBuffer.wrap(r.Body).order(ByteOrder.LITTLE_ENDIAN).getInt(StubServer.LIC_REQUEST_TYPE_OFFSET) != StubServer.REQ_REGISTER)
				keyRequests++;
		assertEquals(1, keyRequests);
		assertFalse(DataFile("License.dat").exists());
		// After the refusal there is no licence file and no licence state, and the entry page
		// still offers the buy link.
		assertNull(((App)app).LicState());
		m.EntryDisplay(1);
		assertTrue(Run.EntryPage(m).contains("l://buy"));
	}

	// 61, 52. A push with ExpireLicense expires nothing that was not there; concise mode stays
	@Test
	public void PushExpireLicenseKeepsConcise() throws Exception
	{
		Start();
		m.EntryDisplay(1);
		OnFCM fcm = Robolectric.buildService(OnFCM.class).create().get();
		// The push is built from intent extras, the way the data payload arrives.
		fcm.onMessageReceived(new RemoteMessage(new Intent().putExtra("ExpireLicense", "server")));
		Run.Idle();
		assertFalse(DataFile("License.dat").exists());
		// No expiry is stored in preferences, yet the in-memory licence state is now marked
		// expired, and the concise display with the buy link and trial text stays.
		assertFalse(Run.Prefs().contains("ExpiredLicense"));
		assertTrue(((App)app).LicState().Expired);
		assertTrue(Run.EntryPage(m).contains("l://buy"));
		Run.Menu(m, R.id.About);
		assertEquals(m.getString(R.string.IDS_TRIALOVER), Run.Text(ShadowDialog.getLatestDialog(), R.id.License));
	}

	// 61. A new push token is registered with the order cookie; when a permanent licence comes in (the code behind
	// the licence check: OrderCookies.Clear) the token is given up through Firebase and forgotten
	@Test
	public void PushTokenRegisteredThenGivenUp() throws Exception
	{
		Start();
		// The cookie must exist before the token arrives, because registration sends it with the
		// token.
		String cookie = OrderCookies.GenerateCookie(m.App());
		Robolectric.buildService(OnFCM.class).create().get().onNewToken("token-61");
		Run.WaitFor(() -> m_Srv.Posts("devicereg.php").size() > 0);
		Map<String, String> f = m_Srv.Posts("devicereg.php").get(0).Form();
		assertEquals("token-61", f.get("RegID"));
		assertEquals(cookie, f.get("Cookie"));
		// The counter is read first so the check does not depend on what earlier tests deleted.
		int deleted = FirebaseMessaging.getInstance().TokensDeleted;
		OrderCookies.Clear(m.App());
		assertEquals(deleted + 1, FirebaseMessaging.getInstance().TokensDeleted);
		// Clearing the cookies also removes the stored registration id.
		assertFalse(Run.Prefs().contains("C2DMRegID"));
	}

	// 61. A registration the server answers with an error status is tried again after a wait, not at once
	@Test
	public void PushTokenRetriedAfterWait() throws Exception
	{
		// Pointing the server URL at this prefix makes device registration answer with an error
		// status.
		Run.Prefs().edit().putString("ServerURL", m_Srv.URL() + "gone/").commit();
		Start();
		OrderCookies.GenerateCookie(m.App());
		Robolectric.buildService(OnFCM.class).create().get().onNewToken("token-61");
		Run.WaitFor(() -> m_Srv.Posts("gone/devicereg.php").size() > 0);
		// After half a second there must still be one request: the error must not trigger an
		// immediate retry.
		Thread.sleep(500);
		assertEquals(1, m_Srv.Posts("gone/devicereg.php").size());
	}

	// 61. A push with FoundOrderID: a toast while Main is in front, else a notification
	@Test
	public void PushFoundOrder() throws Exception
	{
		Start();
		OnFCM fcm = Robolectric.buildService(OnFCM.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(new Intent().putExtra("FoundOrderID", "GPA.61")));
		Run.Idle();
		// While Main is resumed the found order shows as a toast.
		assertEquals(m.getString(R.string.IDS_ORDERFOUNDTOAST, "GPA.61"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Once Main is paused, the same push must post a notification instead.
		ac.pause();
		fcm.onMessageReceived(new RemoteMessage(new Intent().putExtra("FoundOrderID", "GPA.62")));
		List<android.app.Notification> ns = shadowOf((android.app.NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, ns.size());
		assertEquals(m.getString(R.string.IDS_ORDERFOUND, "GPA.62"), shadowOf(ns.get(0)).getContentText());
	}

	// 50. Offline stroke orders: the server's archive is downloaded and the mode becomes 2; the diagrams then play
	// without the network, and the stroke-order dialog no longer offers the download
	@Test
	public void OfflineSODDownload() throws Exception
	{
		// No memory card here: the user keeps the cache in phone memory
		Run.Prefs().edit().putBoolean("CachePhone", true).commit();
		Start();
		Run.Menu(m, R.id.OfflineSODs);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The menu first asks for confirmation; the positive button starts the download.
		assertEquals(m.getString(R.string.IDS_OFFLINEWARN), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The mode reaches 2 only when the whole archive is stored.
		Run.WaitFor(() -> Run.Prefs().getInt("SODMode", 0) == 2);
		assertEquals(2, Run.Prefs().getInt("SODMode", 0));
		File gif = new File(m_Srv.DataDir(), "sodgif/kakijun.jp/gif/u660e.gif");
		// Entry 7 is the kanji 明 that KanjiURLOpensEntry opens; its stored file must match the
		// server's diagram byte for byte.
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(new File(app.getDir("SOD", 0), "2_7.gif").toPath()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof SODDownloadDlg);
		// When done, the download dialog no longer holds a progress view.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.TheProgress));

		Run.Search(m, "明");
		Run.Menu(m, R.id.Strokes);
		SODDlg sod = Run.Shown(SODDlg.class);
		sod.findViewById(R.id.Kakijun).performClick();
		Run.Idle();
		assertEquals(Run.Frames(gif), Run.Frames((MovieView)sod.findViewById(R.id.TheMovie)));
		// No diagram request reached the server, so the animation came from the stored file.
		assertFalse(m_Srv.Requests().stream().anyMatch(r -> r.Script.startsWith("sodgif/")));
		// With the archive stored, the stroke-order dialog hides its offline download control.
		assertFalse(sod.findViewById(R.id.Offline).isShown());
	}

	// 50. A chunk of more than 125 diagrams (a directory past the first 1000-byte buffer) is stored whole
	@Test
	public void OfflineSODBigChunk() throws Exception
	{
		// Count 130, then 130 eight-byte directory entries (index, 2, length 1) and 130 one-byte
		// bodies: 4 + 1040 + 130 = 1174 bytes, with the directory ending at byte 1044, past a
		// 1000-byte buffer.
		ByteBuffer bb = ByteBuffer.allocate(4 + 130 * 9).order(ByteOrder.LITTLE_ENDIAN).putInt(130);
		for(int i = 1; i <= 130; i++)
			bb.putShort((short)i).putShort((short)2).putInt(1);
		for(int i = 1; i <= 130; i++)
			bb.put((byte)i);
		DownloadSODs(bb.array());
		assertEquals(2, Run.Prefs().getInt("SODMode", 0));
		// The last entry must still be stored whole, as 2_130.gif holding its single byte.
		assertArrayEquals(new byte[] { (byte)130 }, Files.readAllBytes(new File(app.getDir("SOD", 0), "2_130.gif").toPath()));
	}

	// 50. A chunk that the server cannot give leaves the archive incomplete: the mode goes back to 0, not 2
	@Test
	public void OfflineSODMissingChunk() throws Exception
	{
		// Chunk 0 comes from the server's own archive and chunk 1 is missing; -1 as the default
		// tells a stored 0 from an unset key.
		DownloadSODs(Files.readAllBytes(new File(m_Srv.DataDir(), "sodarc/0").toPath()), null);
		assertEquals(0, Run.Prefs().getInt("SODMode", -1));
	}

	/** Serves an offline archive of these chunks (null: not there) from a data folder of its own, and downloads it. */
	private void DownloadSODs(byte[]... chunks) throws Exception
	{
		// The description gives Count as the number of chunks; for example, chunks (a, null) give
		// Count 2 and serve only sodarc/0, so the second request fails.
		List<Object> files = new java.util.ArrayList<>(List.of("sodarc/desc_json.txt", ("{\"Count\": " + chunks.length + "}").getBytes()));
		for(int i = 0; i < chunks.length; i++)
			if(chunks[i] != null)
				files.addAll(List.of("sodarc/" + i, chunks[i]));
		// Paths and contents alternate in the array passed to ServeFiles.
		ServeFiles(files.toArray());
		Run.Prefs().edit().putBoolean("CachePhone", true).commit();
		Start();
		Run.Menu(m, R.id.OfflineSODs);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		// Waits until the mode no longer reads 1, whether the download ended complete or not.
		Run.WaitFor(() -> Run.Prefs().getInt("SODMode", 0) != 1);
	}

	// 59. Licence-app reminders, driven by the stored times: 48 h after an in-app attempt one alert leads to the
	// support page; without such an attempt the licence apps are asked, and with none installed nothing shows
	@Test
	public void LicenseAppReminders() throws Exception
	{
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// The last check was over a day ago and the in-app attempt over 48 hours ago, so this
		// start is due to show the reminder.
		Run.Prefs().edit().putLong("LastLicAppCheckTime", now - day - 1000).putLong("InAppTime", now - 2 * day - 1000).commit();
		Start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_INAPPSTILLNOLICENSE), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		assertTrue(shadowOf((Activity)m).getNextStartedActivity().getDataString().endsWith("/contacts.html"));
		assertTrue(Run.Prefs().getBoolean("InAppReminder", false));
		// Showing the reminder sets InAppReminder and moves the check time to now.
		assertTrue(Run.Prefs().getLong("LastLicAppCheckTime", 0) >= now);

		// As on a device without the licence apps, their services cannot be bound
		shadowOf(app).declareActionUnbindable("ru.welverix.license.CHECK");
		shadowOf(app).declareActionUnbindable("ru.welverix.semester.CHECK");
		// Removing InAppTime and making the check due again sends the next resume down the
		// licence-app path.
		Run.Prefs().edit().remove("InAppTime").putLong("LastLicAppCheckTime", now - day - 1000).commit();
		ac.pause().resume();
		Run.Idle();
		// The same dialog is still the latest, so no new alert appeared, and no discovery time was
		// stored.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Run.Prefs().contains("LicAppDiscoverTime"));
		assertTrue(Run.Prefs().getLong("LastLicAppCheckTime", 0) >= now);
	}

	// 60. The licence app is installed: its answer to transaction 2 reaches devicereg.php with the order cookie;
	// the stand-in knows no order, so no pickup follows
	@Test
	public void LicenseAppInstalledPostsAIntent() throws Exception
	{
		Start();
		Binder licApp = new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			{
				// Only transaction 2 is answered; its reply is the string that must reach
				// devicereg.php.
				if(code != 2)
					return false;
				reply.writeString("aintent-60");
				return true;
			}
		};
		// Binding this intent, which names the licence package, returns the binder above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("ru.welverix.license.CHECK").setPackage("ru.welverix.license"),
			new ComponentName("ru.welverix.license", "ru.welverix.license.CheckService"), licApp);
		// The system hands the broadcast to the receiver of the manifest's filter
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ru.welverix.license"));
		List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(OnAppInstall.class.getName(), rs.get(0).activityInfo.name);
		// The receiver is looked up from the manifest and the broadcast is sent to it by name, as
		// the system would deliver it.
		app.sendBroadcast(added.setClassName(app, rs.get(0).activityInfo.name));
		Run.Idle();
		Intent si = Run.NextService(LicAppCheckService.class);
		assertEquals("ru.welverix.license", si.getStringExtra("Package"));
		// The service is started with the intent the receiver sent, so it reads the package from
		// it.
		ServiceController<LicAppCheckService> sc = Robolectric.buildService(LicAppCheckService.class, si).create().startCommand(0, 1);
		Run.WaitFor(() -> m_Srv.Posts("devicereg.php").size() > 0);
		Map<String, String> f = m_Srv.Posts("devicereg.php").get(0).Form();
		assertEquals("aintent-60", f.get("AIntent"));
		assertEquals(Run.Prefs().getString("OrderCookie", null), f.get("Cookie"));
		// The form has the AIntent and cookie but no IsRegID key, and the service stops itself
		// after posting.
		assertFalse(f.containsKey("IsRegID"));
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		Run.Idle();
		// The reply names no order, so no pickup service is started.
		assertNull(Run.NextService(PickupService.class));
	}

	// 62. The Play licensing stand-in refuses: GooPlay is stored false at start, so three hours of use bring no review prompt
	@Test
	public void PlayFlagFalseNoReviewPrompt() throws Exception
	{
		long hours3 = 3 * 3600 * 1000L;
		// Time of use counted in earlier sessions, just short of three hours
		Run.Prefs().edit().putLong("Uptime", hours3 - 1).commit();
		Start();
		assertTrue(Run.Prefs().contains("GooPlay"));
		assertFalse(Run.Prefs().getBoolean("GooPlay", true));
		// The 5 ms pause makes this session add at least 1 ms, so the stored uptime passes three
		// hours on pause.
		Thread.sleep(5);
		ac.pause();
		assertTrue(Run.Prefs().getLong("Uptime", 0) > hours3);
		ac.resume();
		Run.Idle();
		// GooPlay is stored false, so passing three hours brings no dialog and ReviewNag stays
		// unset.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Run.Prefs().getBoolean("ReviewNag", false));
	}

	// 63. QIWIPay opens the QIWI wallet app when it is installed, and always closes
	@Test
	public void QIWIWalletLauncher() throws Exception
	{
		Intent i = new Intent().setClassName(app, QIWIPay.class.getName());
		Activity a = Run.Launch(i);
		assertTrue(a.isFinishing());
		// With no wallet package installed, the activity finishes without starting anything.
		assertNull(shadowOf(a).getNextStartedActivity());

		PackageInfo pi = new PackageInfo();
		pi.packageName = "ru.mw";
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName wallet = new ComponentName("ru.mw", "ru.mw.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Installs the package with a launcher activity, so a launch intent for it can be
		// resolved.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, launcher);
		a = Run.Launch(i);
		assertTrue(a.isFinishing());
		// Now the activity starts the wallet's launcher component and still finishes.
		assertEquals(wallet, shadowOf(a).getNextStartedActivity().getComponent());
	}
}
