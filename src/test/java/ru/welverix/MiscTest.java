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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import serverstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: settings, About, URL and shared-text calls, widget, crash reports, log, statistics, licence link and push. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer srv;
	private ActivityController<Main> ac;
	private Main m;

	@Before
	public void SetUp() throws Exception
	{
		srv = Run.StartServer();
	}

	@After
	public void TearDown()
	{
		srv.Stop();
	}

	private SharedPreferences Prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private Main Start() throws Exception
	{
		ac = Run.StartMain(null);
		return m = ac.get();
	}

	/** Android's choice of activity for an intent sent from outside, built and created with it. */
	private <T extends Activity> T Launch(Intent i) throws Exception
	{
		ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
		assertNotNull("no activity for " + i, ri);
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>)Class.forName(ri.activityInfo.name);
		T a = Robolectric.buildActivity(c, i).setup().get();
		Run.Idle();
		return a;
	}

	/** Hands the intent the app started for Main to the running (single-top) Main. */
	private void DeliverToMain(Activity from)
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		ac.newIntent(next);
		Run.Idle();
	}

	private String EntryPage()
	{
		WebView wv = (WebView)m.getWindow().getDecorView().findViewWithTag("Entry");
		return wv == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	private static String Text(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	private File DataFile(String name)
	{
		return new File(app.getDir("Data", 0), name);
	}

	/** The next service the app started of that class (others skipped), or null. */
	private Intent NextService(Class<?> c)
	{
		Intent i;
		while((i = shadowOf(app).getNextStartedService()) != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(c.getName())))
			;
		return i;
	}

	private void Click(int id)
	{
		m.findViewById(id).performClick();
		Run.Idle();
	}

	// 45. Settings: a changed setting reaches the tab that reads it (Results' entry page zoom)
	@Test
	public void SettingReachesTab() throws Exception
	{
		Start();
		m.EntryDisplay(7);
		WebView entry = (WebView)m.getWindow().getDecorView().findViewWithTag("Entry");
		assertTrue(entry.getSettings().getBuiltInZoomControls());

		m.onOptionsItemSelected(new RoboMenuItem(R.id.Settings));
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		ActivityController<Prefs> pc = Robolectric.buildActivity(Prefs.class, i).setup();
		((CheckBoxPreference)pc.get().findPreference("ZoomControls")).setChecked(false);
		pc.pause().stop();
		assertFalse(entry.getSettings().getBuiltInZoomControls());

		// The Groups tab opens the other screen, its drill and flash-card settings
		m.ActivateTab(3);
		m.onOptionsItemSelected(new RoboMenuItem(R.id.GroupsSettings));
		Prefs gp = Robolectric.buildActivity(Prefs.class, shadowOf((Activity)m).getNextStartedActivity()).setup().get();
		assertNotNull(gp.findPreference("KanaDrillSize"));
		assertNull(gp.findPreference("ZoomControls"));
	}

	// 46. About: version and the unlicensed state
	@Test
	public void AboutAndSupport() throws Exception
	{
		Start();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.About));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AboutDlg && d.isShowing());
		String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(m.getString(R.string.IDS_ABOUT_VER, ver), Text(d, R.id.Version));
		assertEquals(m.getString(R.string.IDS_TRIALOVER), Text(d, R.id.License));

		// 49. The support page of the same menu opens in the browser
		m.onOptionsItemSelected(new RoboMenuItem(R.id.LicenseReport));
		Intent i = shadowOf((Activity)m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith("/contacts.html"));
	}

	// 64. OnKanjiURL: n/<index> and u/<hex> open that entry; an index out of range only closes
	@Test
	public void KanjiURLOpensEntry() throws Exception
	{
		Start();
		Activity a = Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/n/7")));
		assertTrue(a instanceof OnKanjiURL && a.isFinishing());
		DeliverToMain(a);
		assertEquals(1, m.getTabHost().getCurrentTab());
		assertTrue(EntryPage().contains(">明<"));

		a = Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/u/6797")));
		DeliverToMain(a);
		assertTrue(EntryPage().contains(">林<"));

		a = Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://kanji/n/13109")));
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// 65. Lookup: shared text shows the kanji with its readings; Open entry opens it
	@Test
	public void LookupSharedText() throws Exception
	{
		Start();
		Activity a = Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "林"));
		assertTrue(a instanceof Lookup);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("林", shadowOf(d).getTitle().toString());
		String msg = shadowOf(d).getMessage().toString();
		assertTrue(msg, msg.contains("リン") && msg.contains("はやし"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		assertTrue(a.isFinishing());
		DeliverToMain(a);
		assertTrue(EntryPage().contains(">林<"));

		// Nothing found, and no text at all
		Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ぬぬ"));
		assertEquals(m.getString(R.string.IDS_LOOKUPNOTFOUND), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Launch(new Intent(Intent.ACTION_SEND).setType("text/plain")).isFinishing());
	}

	// 66, 67. Widget: set up on a group, it shows the group's kanji, moves on at its alarm; a tap opens it
	@Test
	public void WidgetShowsGroupKanjiAndTapOpens() throws Exception
	{
		Start();
		// Add 木 and 林 to the current group through Lookup, then leave the app so the group is saved
		for(String k : new String[] { "木", "林" })
		{
			Launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, k));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Run.Idle();
		}
		ac.pause().stop().destroy();

		AppWidgetManager awm = AppWidgetManager.getInstance(app);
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
		assertTrue(first, first.equals("木") || first.equals("林"));
		assertEquals(DB.GetKanjiForDrill(first.equals("木") ? 4 : 8, 0), ((TextView)w.findViewById(R.id.Line1)).getText().toString());

		// The alarm shows the other kanji
		AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		Run.Idle();
		w = shadowOf(awm).getViewFor(id);
		String second = ((TextView)w.findViewById(R.id.TheChar)).getText().toString();
		assertEquals(first.equals("木") ? "林" : "木", second);

		w.findViewById(R.id.TheChar).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(second.equals("木") ? 4 : 8, tap.getIntExtra("Nomer", 0));
		ac = Robolectric.buildActivity(Main.class, tap).setup();
		m = ac.get();
		Run.Idle();
		assertTrue(EntryPage().contains(">" + second + "<"));
	}

	// 68. Crash reports: an exception in an app thread leaves a report that the next start mails
	@Test
	public void CrashReportMailedAtNextStart() throws Exception
	{
		Start();
		// The native library's address range is noted at start for native crash reports
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Welverix").stream().anyMatch(l -> l.msg.startsWith("libwelverix.so at 0x")));
		Intent watcher;
		while((watcher = shadowOf(app).getNextStartedService()) != null && !watcher.getComponent().getClassName().equals(LogcatWatcher.class.getName()))
			;
		assertNotNull(watcher);
		assertEquals(android.os.Process.myPid(), watcher.getIntExtra("PID", 0));

		Thread t = new ru.welverix.util.SafeThread((App)app, () -> { throw new IllegalStateException("misc crash"); });
		t.start();
		t.join();
		assertTrue(DataFile("crash").exists());
		ac.pause().stop().destroy();

		Start();
		Run.WaitFor(() -> !DataFile("crash").exists());
		List<StubServer.Request> mails = srv.Posts("mail.php");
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
		((EditText)m.findViewById(R.id.Reading)).setText("#sendlog");
		Click(R.id.Search);
		Run.WaitFor(() -> srv.Posts("mail.php").size() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
		StubServer.Request r = srv.Posts("mail.php").get(0);
		assertEquals("[android][debug][log]", r.Form().get("subj"));
		String body = r.Form().get("body");
		assertTrue(body.contains("misc log line"));
		assertTrue(body.contains("Device tag: " + ((App)app).GetDeviceTagString()));
		assertEquals(m.getString(R.string.IDS_SENTLOG), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// 70. Statistics: a week after the counting started, the used features are uploaded
	@Test
	public void StatsUploaded() throws Exception
	{
		long started = System.currentTimeMillis() - 8 * 86400000L;
		Prefs().edit().putLong("StatsStartTime", started).commit();
		// Robolectric does not host bound services: bind StatsService as Android would
		Intent si = new Intent(app, StatsService.class);
		StatsService svc = Robolectric.buildService(StatsService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si, new ComponentName(app, StatsService.class), svc.onBind(si));
		Start();
		// Leaving the app flushes the counts to the service
		ac.pause().stop().destroy();
		svc.onDestroy();
		assertEquals(0, srv.Posts("stats.php").size());

		// The next binding (next start) sends the report
		Robolectric.buildService(StatsService.class).create().get().onBind(si);
		Run.WaitFor(() -> srv.Posts("stats.php").size() > 0);
		ByteBuffer bb = ByteBuffer.wrap(srv.Posts("stats.php").get(0).Body).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(started / 1000, bb.getInt(12));
		StringBuilder id = new StringBuilder();
		for(int i = 20; i < 32; i++)
			id.append(String.format("%02x", bb.get(i)));
		assertEquals(Prefs().getString("StatsID", null).toLowerCase(), id.toString());
		int starts = 0;
		for(int i = 32; i < bb.limit(); i += 4)
			if((bb.getInt(i) >>> 16) == Feat.START.ordinal())
				starts += bb.getInt(i) & 0xFFFF;
		assertEquals(1, starts);
	}

	// 54. A licence key link is refused by the licence server; the app stays unlicensed
	@Test
	public void KeyLinkRefused() throws Exception
	{
		Start();
		Activity a = Launch(new Intent(Intent.ACTION_VIEW, Uri.parse("welverix://licensekey/ABCD-EFGH-1234")));
		assertTrue(a instanceof URLHandler);
		Run.WaitFor(a::isFinishing);
		assertTrue(a.isFinishing());
		int keyRequests = 0;
		for(StubServer.Request r : srv.Posts("licreq.php"))
			if(ByteBuffer.wrap(r.Body).order(ByteOrder.LITTLE_ENDIAN).getInt(StubServer.LIC_REQUEST_TYPE_OFFSET) != StubServer.REQ_REGISTER)
				keyRequests++;
		assertEquals(1, keyRequests);
		assertFalse(DataFile("License.dat").exists());
		assertNull(((App)app).LicState());
		m.EntryDisplay(1);
		assertTrue(EntryPage().contains("l://buy"));
	}

	// 61, 52. A push with ExpireLicense expires nothing that was not there; concise mode stays
	@Test
	public void PushExpireLicenseKeepsConcise() throws Exception
	{
		Start();
		m.EntryDisplay(1);
		OnFCM fcm = Robolectric.buildService(OnFCM.class).create().get();
		fcm.onMessageReceived(new RemoteMessage(new Intent().putExtra("ExpireLicense", "server")));
		Run.Idle();
		assertFalse(DataFile("License.dat").exists());
		assertFalse(Prefs().contains("ExpiredLicense"));
		assertTrue(((App)app).LicState().Expired);
		assertTrue(EntryPage().contains("l://buy"));
		m.onOptionsItemSelected(new RoboMenuItem(R.id.About));
		assertEquals(m.getString(R.string.IDS_TRIALOVER), Text(ShadowDialog.getLatestDialog(), R.id.License));
	}

	// 50. Offline stroke orders: the archive of the server is downloaded and the mode becomes 2
	@Test
	public void OfflineSODDownload() throws Exception
	{
		File data = Files.createTempDirectory("sodsrv").toFile();
		File arc = new File(data, "sodarc");
		arc.mkdirs();
		Files.write(new File(arc, "desc_json.txt").toPath(), "{\"Count\": 1}".getBytes("UTF-8"));
		byte[] gif = "GIF89a-misc".getBytes("UTF-8");
		ByteBuffer chunk = ByteBuffer.allocate(4 + 8 + gif.length).order(ByteOrder.LITTLE_ENDIAN);
		chunk.putInt(1).putShort((short)7).putShort((short)2).putInt(gif.length).put(gif);
		Files.write(new File(arc, "0").toPath(), chunk.array());
		srv.Stop();
		srv = StubServer.Start(0, data, null);
		// No memory card here: the user keeps the cache in phone memory
		Prefs().edit().putString("ServerURL", srv.URL()).putBoolean("CachePhone", true).commit();

		Start();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.OfflineSODs));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_OFFLINEWARN), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.WaitFor(() -> Prefs().getInt("SODMode", 0) == 2);
		assertEquals(2, Prefs().getInt("SODMode", 0));
		File f = new File(app.getDir("SOD", 0), "2_7.gif");
		assertArrayEquals(gif, Files.readAllBytes(f.toPath()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof SODDownloadDlg);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.TheProgress));
	}

	// 59. Licence-app reminders, driven by the stored times: 48 h after an in-app attempt one alert leads to the
	// support page; without such an attempt the licence apps are asked, and with none installed nothing shows
	@Test
	public void LicenseAppReminders() throws Exception
	{
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		Prefs().edit().putLong("LastLicAppCheckTime", now - day - 1000).putLong("InAppTime", now - 2 * day - 1000).commit();
		Start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_INAPPSTILLNOLICENSE), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.Idle();
		assertTrue(shadowOf((Activity)m).getNextStartedActivity().getDataString().endsWith("/contacts.html"));
		assertTrue(Prefs().getBoolean("InAppReminder", false));
		assertTrue(Prefs().getLong("LastLicAppCheckTime", 0) >= now);

		// As on a device without the licence apps, their services cannot be bound
		shadowOf(app).declareActionUnbindable("ru.welverix.license.CHECK");
		shadowOf(app).declareActionUnbindable("ru.welverix.semester.CHECK");
		Prefs().edit().remove("InAppTime").putLong("LastLicAppCheckTime", now - day - 1000).commit();
		ac.pause().resume();
		Run.Idle();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Prefs().contains("LicAppDiscoverTime"));
		assertTrue(Prefs().getLong("LastLicAppCheckTime", 0) >= now);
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
				if(code != 2)
					return false;
				reply.writeString("aintent-60");
				return true;
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("ru.welverix.license.CHECK").setPackage("ru.welverix.license"),
			new ComponentName("ru.welverix.license", "ru.welverix.license.CheckService"), licApp);
		// The system hands the broadcast to the receiver of the manifest's filter
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ru.welverix.license"));
		List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(OnAppInstall.class.getName(), rs.get(0).activityInfo.name);
		app.sendBroadcast(added.setClassName(app, rs.get(0).activityInfo.name));
		Run.Idle();
		Intent si = NextService(LicAppCheckService.class);
		assertEquals("ru.welverix.license", si.getStringExtra("Package"));
		ServiceController<LicAppCheckService> sc = Robolectric.buildService(LicAppCheckService.class, si).create().startCommand(0, 1);
		Run.WaitFor(() -> srv.Posts("devicereg.php").size() > 0);
		Map<String, String> f = srv.Posts("devicereg.php").get(0).Form();
		assertEquals("aintent-60", f.get("AIntent"));
		assertEquals(Prefs().getString("OrderCookie", null), f.get("Cookie"));
		assertFalse(f.containsKey("IsRegID"));
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		Run.Idle();
		assertNull(NextService(PickupService.class));
	}

	// 62. The Play licensing stand-in refuses: GooPlay is stored false at start, so three hours of use bring no review prompt
	@Test
	public void PlayFlagFalseNoReviewPrompt() throws Exception
	{
		long hours3 = 3 * 3600 * 1000L;
		// Time of use counted in earlier sessions, just short of three hours
		Prefs().edit().putLong("Uptime", hours3 - 1).commit();
		Start();
		assertTrue(Prefs().contains("GooPlay"));
		assertFalse(Prefs().getBoolean("GooPlay", true));
		Thread.sleep(5);
		ac.pause();
		assertTrue(Prefs().getLong("Uptime", 0) > hours3);
		ac.resume();
		Run.Idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Prefs().getBoolean("ReviewNag", false));
	}

	// 63. QIWIPay opens the QIWI wallet app when it is installed, and always closes
	@Test
	public void QIWIWalletLauncher() throws Exception
	{
		Intent i = new Intent().setClassName(app, QIWIPay.class.getName());
		Activity a = Launch(i);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());

		PackageInfo pi = new PackageInfo();
		pi.packageName = "ru.mw";
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName wallet = new ComponentName("ru.mw", "ru.mw.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, launcher);
		a = Launch(i);
		assertTrue(a.isFinishing());
		assertEquals(wallet, shadowOf(a).getNextStartedActivity().getComponent());
	}
}
