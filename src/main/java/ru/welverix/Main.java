/*
 * Main screen activity that hosts four tab controllers in a TabHost, in this order: search,
 * results, compounds and groups. It passes menu, dialog, key, shake and orientation events to the
 * controller of the current tab. onCreate runs startup: it sends a stored crash report, applies
 * preferences, builds the tabs, runs one-time upgrade steps and reads the license, which switches
 * native concise mode and starts an expiry timer. The license callbacks (OnLicense,
 * OnUpgradedLicense, OnExpiredLicense) and onResume later update that same concise and expiry
 * state. onResume also handles reminder prompts, intent extras and pending in-app purchase work.
 * Most of this state is kept in default SharedPreferences keys shared by these methods.
 */
package ru.welverix;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import ru.welverix.GroupFile.ContentFilter;
import ru.welverix.GroupFile.Fave;
import ru.welverix.GroupFile.Filter;
import ru.welverix.license.InApp;
import ru.welverix.license.InAppUtil;
import ru.welverix.license.LicenseAppConnection;
import ru.welverix.license.LicenseCheck;
import ru.welverix.license.LicensePurchaseUI;
import ru.welverix.license.LicenseUI;
import ru.welverix.license.OrderCookies;
import ru.welverix.license.Proto;
import ru.welverix.license.TrialLicense;
import ru.welverix.util.BogusIDException;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.IOpenFile;
import ru.welverix.util.OnCrash;
import ru.welverix.util.SearchResults;
import ru.welverix.util.ShakeDetector;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

public class Main extends TabActivity implements android.widget.TabHost.OnTabChangeListener {
    public static final int TTSCHECK = 1;
    /**
     * Dialog ids. Only IDD_PICKUPLICENSE is created here; any other id passed to showDialog is
     * created by the current tab's controller.
     */
    public static final int IDD_TRIAL = 1;
    public static final int IDD_SEARCHEX = 3;
    public static final int IDD_PICKUPLICENSE = 5;
    public static final int IDD_STROKES = 6;

    /**
     * Request codes for startActivityForResult, handled in onActivityResult. The three export
     * codes are passed on to Groups.OnExportFile, so it can tell which export was asked for.
     */
    public static final int REQCODE_OPENDOCFORIMPORT = 1000;
    public static final int REQCODE_CREATEDOCFOREXPORT = 1001;
    public static final int REQCODE_CREATEDOCFOREXPORT_WINDOWS = 1002;
    public static final int REQCODE_CREATEDOCFOREXPORT_TEXT = 1003;
    public static final int REQCODE_GRABDLGROUPS = 1004;
    public static final int REQCODE_IMPORTFROMCARD = 1005;
    public static final int REQCODE_PICKUPLIC = 1006;

    private TabHost m_th = null;
    /**
     * Indexed by tab position, which matches the TabHost order set in SetupTabs: 0 search, 1
     * results, 2 compounds, 3 groups. It stays null when startup fails early and after onDestroy.
     */
    private TabInfo[] m_Tabs;
    private Search m_Search = null;
    private Results m_Results = null;
    private Compounds m_Compounds = null;
    private Groups m_Groups = null;
    private Handler m_Handler = new Handler();
    /**
     * Tab whose menu items are currently in m_Menu; -1 forces the next onPrepareOptionsMenu to
     * rebuild the menu.
     */
    private int m_MenuTabNo = -1;
    /**
     * Kept from onCreateOptionsMenu so that RefreshMenu can prepare the menu again outside the
     * framework's own calls.
     */
    private Menu m_Menu;

    /**
     * True between onResume and onPause; the expired-license popup is shown only while this is
     * set.
     */
    private boolean m_Active = false;


    private SensorManager m_Sens = null;
    /**
     * m_ShakeDetect records whether the accelerometer listener is registered; m_ShakeEnable
     * mirrors the EraseOnShake preference.
     */
    private boolean m_ShakeDetect = false;
    private boolean m_ShakeEnable = true;
    private final SensorEventListener m_OnShake = new ShakeDetector(() -> OnShake());

    private StatsClient m_StatsClient = null;
    /**
     * Maps a permission request code to an action that runs at most once, when that permission is
     * granted.
     */
    private SparseArray<Runnable> m_OnPerm = new SparseArray<>();

    /**
     * Extra orientation listeners registered by other views, told after the tab controllers in
     * SetupOrientation.
     */
    private ArrayList<TabWithOrientation> m_OriList = new ArrayList<TabWithOrientation>();

    /**
     * Contract that each tab implements so Main can forward state saving, activation, Back
     * handling, dialogs, preference changes and shake events.
     */
    interface TabController extends TabPanel {
        void SaveState(Bundle b);
        void RestoreState(Bundle b);
        void OnActivate();
        boolean OnTryDismiss();
        Dialog OnCreateDialog(int id);
        void OnPrepareDialog(int id, Dialog d);
        void OnPrefsUpdate(SharedPreferences p);
        boolean SupportsShake();
        void OnShake();
    }
    interface TabWithKeys {
        boolean OnKeyDown(int code, KeyEvent ke);
    }
    public interface TabWithOrientation {
        void SetupOrientation(boolean hor);
    }
    public interface TabPanel {
        boolean OnMenu(MenuItem item);
        void BuildMenu(Menu m);
        boolean NeedMenu();
        void RefreshMenu(Menu m);
    }
    public interface TabContentContainer {
        FrameLayout GetFrame();
        void AddPanel(Main.TabPanel panel);
    }
    /**
     * Pairs a tab slot with its controller; the index in m_Tabs is the tab number.
     */
    class TabInfo {
        TabController m_tc;
        TabInfo(TabController tc)
        {
            m_tc = tc;
        }
        void RestoreState(Bundle b) { m_tc.RestoreState(b); }
    }
    @Override
    public void onCreate(Bundle inst)
    {
        // The whole startup is wrapped, so any exception is written to a crash file on external
        // storage and the activity is left as far as it got.
        try {
            super.onCreate(inst);
            SendCrashes();
            // Stopped in onDestroy; while it runs, the watcher dumps logcat if this process dies.
            CrashWatcherClient.Start(this);

            Util.InitWithContext(this);
            // A nonzero failure reason shows a fatal note and returns before the tabs exist, so
            // m_Tabs stays null; later callbacks check for that.
            int err = App().FailReason();
            if (err != 0) {
                MainUtil.PopFatalStartupErrorNote(this, err);
                return;
            }
            SharedPreferences prefs = GetPrefs();
            App().SetMain(this);
            PackageInfo pi = App().GetPackage();
            m_Sens = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            // The status bar is set before setContentView, from the HideStatusBar preference.
            ShowHideStatusBar(!prefs.getBoolean("HideStatusBar", false));

            setContentView(R.layout.main);

            SetPrefs(prefs);
            App().SetPrefs(prefs);
            SetLogger(prefs.getBoolean("VerboseLog", false));
            SODBase.Init(this);
            // Tabs must exist before SetupOrientation, which walks m_Tabs.
            SetupTabs(prefs, inst);

            SetupOrientation(Util.IsLandscape(this));

            // On Ice Cream Sandwich and above with a normal or smaller screen, 2 dp is taken from
            // the left and right padding of tabs 1 and 3.
            if (Util.SDKLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Util.ConfiguredScreenSize(this) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                ReducePadding(3, 2);
                ReducePadding(1, 2);
            }

            // One-time upgrade steps. On a fresh install ver is -1, so every step runs. A stored
            // 20000 runs only the SODBase fix and the in-app recall (20000 ≥ 18006). Storing
            // verCode afterwards keeps the steps from running again for the same version.
            int ver = prefs.getInt("Version", -1);
            int verCode = pi.versionCode;
            if (ver != verCode) {
                SharedPreferences.Editor edit = prefs.edit();
                if (ver < 18006) {
                    OrderCookies.ResetReg(prefs, edit);
                }
                if (ver < 24001) {
                    SODBase.StartupFix(this);
                }
                if (ver < 26005) {
                    InApp.RecallInApp(App());
                }

                edit.putInt("Version", verCode);
                edit.apply();
            }

            // No license means concise mode plus a trial request; an expired one means concise
            // mode only. A valid license gets a timer that switches to concise mode when it runs
            // out.
            LicenseCheck.LicenseState lic = App().ReadLicense();
            if (lic == null) {
                SetConcise(true);
                TrialLicense.Request(this, true);
            }
            else if (lic.Expired) {
                SetConcise(true);
            }
            else {
                SetLicenseExpiration(lic);
            }

            UpdateCheck.Check(this, prefs);
            // SODMode 1 starts the offline SOD thread at startup.
            if (prefs.getInt("SODMode", 0) == 1)
                OfflineSODThread.Start(this);
            // The Google license check runs only while the GooPlay key has never been stored.
            if (!prefs.contains("GooPlay"))
                GoogleLicenseCheck.Check(this);

            ProcessIntent(getIntent());
            // On effective sizes below 3 the action bar's home icon and title are hidden to save
            // room.
            if (Util.GetEffectiveSize(this, prefs) < 3)
                getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

            m_StatsClient = new StatsClient(this);
        }
        catch (Exception e) {
            File d = Environment.getExternalStorageDirectory();
            if (d != null)
                OnCrash.LogException(e, new File(d, "welverix_crash"));
        }
    }

    /**
     * Takes dp, converted to pixels, off both horizontal paddings of one tab button. For example,
     * 2 dp at density 1.5 removes 3 px on each side.
     */
    private void ReducePadding(int tabNo, int dp) {
        TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        View tab = tabWidget.getChildAt(tabNo);
        int px = (int)(dp * Util.Density());
        tab.setPadding(tab.getPaddingLeft() - px, tab.getPaddingTop(), tab.getPaddingRight() - px, tab.getPaddingBottom());
    }

    /**
     * Below Jelly Bean the fullscreen window flag is set or cleared; the mask limits the change to
     * that one flag. Newer versions set the decor view's system UI visibility instead.
     */
    private void ShowHideStatusBar(boolean show) {
        if (Util.SDKLevel() < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            Util16.ViewSetSystemUiVisibility(getWindow().getDecorView(), show);
        }
    }

    /**
     * Runs only for intents that carry extras. An Entries short array opens the results with an
     * optional command. Otherwise a reading and/or meaning extra starts a compound search.
     */
    private void ProcessIntent(final Intent it) {
        if (it.getExtras() != null && it.getExtras().size() > 0)
            runOnUiThread(() -> {
                short[] entries = it.getShortArrayExtra("Entries");
                if (entries != null)
                    ShowResults(entries, it.getStringExtra("Command"), "IntentEntries");
                else {
                    String reading = it.getStringExtra("ReadingForTangoSearch");
                    byte[] mean = it.getByteArrayExtra("MeaningForTangoSearch");
                    if (reading != null || mean != null)
                        SearchForCompounds(reading, mean);
                }
            });
    }

    /**
     * A crash file left in the private Data directory is mailed on a separate thread. The file is
     * deleted only in the mail callback, so a failed send keeps it for the next start.
     */
    private void SendCrashes() {
        final File crashFile = new File(getDir("Data", MODE_PRIVATE), "crash");
        if (crashFile.exists()) {
            new Thread(() -> {
                SendCrashes(crashFile);
            }).start();
        }
    }

    private static void SendCrashes(File crashFile) {
        String body = Util.ReadFile(crashFile);
        if (body != null && body.length() > 0)
            HTTPMail.Mail("[android][crash]", body, () -> { crashFile.delete(); });
    }

    /**
     * Falls back to the static App instance when getApplication() is not an App.
     */
    public App App() {
        try {
            return (App) getApplication();
        } catch (ClassCastException e) {
            return App.s_TheApp;
        }
    }

    /**
     * The order of the addTab calls fixes the tab numbers used elsewhere, for example
     * ActivateTab(1) for results and ActivateTab(2) for compounds.
     */
    private void SetupTabs(SharedPreferences prefs, Bundle inst)
    {
        m_th = getTabHost();
        m_Tabs = new TabInfo[4];
        int tabNo = 0;
        Resources res = getResources();
        m_th.setOnTabChangedListener(this);

        m_Tabs[tabNo++] = new TabInfo(m_Search = new Search(this, prefs));
        m_th.addTab(m_th.newTabSpec("search")
            .setContent(m_Search)
            .setIndicator(getString(R.string.IDS_SEARCHTAB),
                res.getDrawable(android.R.drawable.ic_menu_search)));

        m_Tabs[tabNo++] = new TabInfo(m_Results = new Results(this));
        m_th.addTab(m_th.newTabSpec("results")
            .setContent(m_Results)
            .setIndicator(res.getString(R.string.IDS_RESULTSTAB),
                res.getDrawable(R.drawable.ic_tab_results)));

        m_Tabs[tabNo++] = new TabInfo(m_Compounds = new Compounds(this));
        m_th.addTab(m_th.newTabSpec("compounds")
                .setContent(m_Compounds)
                .setIndicator(res.getString(R.string.IDS_COMPOUNDSTAB),
                    res.getDrawable(R.drawable.ic_tab_compounds)));

        m_Tabs[tabNo++] = new TabInfo(m_Groups = new Groups(this));
        m_th.addTab(m_th.newTabSpec("groups")
                .setContent(m_Groups)
                .setIndicator(res.getString(R.string.IDS_GROUPSTAB),
                    res.getDrawable(android.R.drawable.ic_menu_agenda)));

        // The restored TabState bundles are applied by index, in the same tab order that
        // onSaveInstanceState writes them.
        int activeTab = 0;
        if (inst != null) {
            App.SetGlobalCrashState("RestoreState\n");
            Log.w("Welverix", "Restore with state");
            Parcelable[] tsarray = inst.getParcelableArray("TabState");
            if (tsarray != null) {
                for (int i = 0; i < m_Tabs.length; i++)
                    m_Tabs[i].RestoreState((Bundle)tsarray[i]);
            }
            activeTab = inst.getInt("ActiveTab", 0);
        }
        m_th.setCurrentTab(activeTab);
        // For a restored nonzero tab, onTabChanged is also called directly, so shake detection,
        // activation and the menu match that tab.
        if (activeTab != 0)
            onTabChanged(null);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        m_Menu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * The menu is cleared and rebuilt only when the current tab differs from m_MenuTabNo; staying
     * on the same tab only refreshes it. Returning false hides the menu for tabs that do not need
     * one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (m_Tabs == null || menu == null)
            return false;
        int tab = m_th.getCurrentTab();
        TabController tc = m_Tabs[tab].m_tc;
        if (m_MenuTabNo != tab) {
            m_MenuTabNo = tab;
            menu.clear();
            tc.BuildMenu(menu);
        }
        // On the search tab, the OfflineSODs item is checkable and checked only in SODMode 2.
        if (tab == 0) {
            MenuItem item = menu.findItem(R.id.OfflineSODs);
            if (item != null) {
                boolean sod = GetPrefs().getInt("SODMode", 0) == 2;
                item.setCheckable(sod);
                item.setChecked(sod);
            }
        }
        if (!tc.NeedMenu())
            return false;
        tc.RefreshMenu(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids not listed here go to the current tab's controller; the listed ids are handled by
        // Main and return true.
        switch (item.getItemId()) {
        default:
            return m_Tabs[m_th.getCurrentTab()].m_tc.OnMenu(item);
	    case R.id.Settings:
	        {
	            // The search preferences are saved before the settings screen opens, so it shows
	            // the current values.
	            m_Search.SavePrefs();
                Intent i = new Intent(this, Prefs.class);
                i.putExtra("ForceClassicMenu", m_Search.ForceClassicMenu());
	            startActivity(i);
	        }
	        break;
        case R.id.About:
            {
                AboutDlg dlg = new AboutDlg(this);
                dlg.show();
            }
            break;
        case R.id.License:
            {
                LicenseCheck.LicenseState lic = App().LicState();
                // With a permanent license, the user is asked to confirm before picking up or
                // buying another one.
                if (lic != null && lic.Permanent())
                    AlertYesNo(R.string.IDS_PICKUPWITHPERMANENT, () -> showDialog(IDD_PICKUPLICENSE));
                else
                    showDialog(IDD_PICKUPLICENSE);
            }
            break;
        case R.id.BuyLicense:
            {
                LicenseCheck.LicenseState lic = App().LicState();
                if (lic != null && lic.Permanent())
                    AlertYesNo(R.string.IDS_BUYWITHPERMANENT, () -> BuyLicense());
                else
                    BuyLicense();
            }
            break;
        case R.id.OfflineSODs:
            OfflineSODs();
            break;
        case R.id.LicenseReport:
            NavigateToSupport();
            break;
        }
        return true;
    }

    /**
     * Mode 1 opens the download dialog; any other mode only shows a warning for that mode.
     */
    public void OfflineSODs() {
        int mode = GetPrefs().getInt("SODMode", 0);
        if (mode != 1)
            MainUtil.PopOfflineSODWarn(this, mode);
        else {
            SODDownloadDlg dlg = new SODDownloadDlg(this);
            dlg.show();
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return m_Tabs[m_th.getCurrentTab()].m_tc.OnMenu(item);
    }
    @Override
    public Dialog onCreateDialog(int id)
    {
        if (id != IDD_PICKUPLICENSE)
            return m_Tabs[m_th.getCurrentTab()].m_tc.OnCreateDialog(id);
        Dialog dlg = new LicenseUI(this, id);
        dlg.setCancelable(true);
        return dlg;
    }
    @Override
    public void onPrepareDialog(int id, Dialog d)
    {
        // Every id, including IDD_PICKUPLICENSE, is passed to the current tab for preparing.
        m_Tabs[m_th.getCurrentTab()].m_tc.OnPrepareDialog(id, d);
    }
    public String GetVersion()
    {
        return App().GetPackage().versionName;
    }
    private SharedPreferences GetPrefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
    private SharedPreferences.Editor GetPrefsEdit()
    {
        return GetPrefs().edit();
    }

    /**
     * Applies the verbose logging, shake and protocol settings; called at startup and again from
     * OnPrefsUpdate.
     */
    private void SetPrefs(SharedPreferences p)
    {
        boolean verbose = p.getBoolean("VerboseLog", false);
        SetLogger(verbose);
        LogFile.SetVerbose(verbose);
        m_ShakeEnable = p.getBoolean("EraseOnShake", true);
        Proto.SetPrefs(p);
    }

    /**
     * Turning shake off unregisters the listener at once. Turning it on registers it only at the
     * next tab change or resume.
     */
    public void OnPrefsUpdate(SharedPreferences p)
    {
        SetPrefs(p);
        for (TabInfo ti : m_Tabs)
            ti.m_tc.OnPrefsUpdate(p);
        if (m_ShakeDetect && !m_ShakeEnable)
            ShakeDetectOff();
    }

    /**
     * Does nothing before the tabs exist. Switching to results resets its random state first.
     */
    public void ActivateTab(int tab)
    {
        if (m_th != null) {
            if (tab == 1 && m_Results != null)
                m_Results.ResetRandom();
            m_th.setCurrentTab(tab);
            RefreshMenu();
        }
    }
    @Override
    public void onDestroy()
    {
        // Tabs and background work are stopped before super.onDestroy; the references are cleared
        // afterwards so late callbacks find null.
        if (m_Groups != null)
            m_Groups.OnDestroy();
        OfflineSODThread.Stop();
        Speech.Stop();
        CrashWatcherClient.Stop(this);
        // Logging is left as is when the native library failed to load.
        if (App().FailReason() != App.FAIL_LIBLOAD)
            SetLogger(false);
        if (m_Search != null)
            m_Search.OnDestroy();
        super.onDestroy();
        m_Tabs = null;
        m_Search = null;
        m_Results = null;
        m_Compounds = null;
        m_Groups = null;
        // An IOException while closing the stats client is ignored; the client is dropped either
        // way.
        if (m_StatsClient != null) {
            try {
                m_StatsClient.close();
            } catch (IOException e) { /* ignore */ }
            m_StatsClient = null;
        }
        // Clears the App's reference to this activity, set in onCreate.
        App().SetMain(null);
    }
    private TabController GetCurrentTabController()
    {
        return m_Tabs[m_th.getCurrentTab()].m_tc;
    }
    /**
     * Back first lets the current tab dismiss something, then returns from any other tab to
     * search. Only on the search tab does it reach the default handling. Other keys go to tabs
     * that implement TabWithKeys.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent e)
    {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            TabController tc = GetCurrentTabController();
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (tc.OnTryDismiss())
                    return true;
                if (m_th.getCurrentTab() > 0) {
                    ActivateTab(0);
                    return true;
                }
            }
            if (tc instanceof TabWithKeys) {
                if (((TabWithKeys)tc).OnKeyDown(code, e))
                    return true;
            }
        }
        return super.onKeyDown(code, e);
    }
    public void Collapse(CollapseSet set)
    {
        m_Search.Collapse(set);
        ActivateTab(0);
    }

    /**
     * The click-on-kanji note is shown once, through ShowNote.
     */
    public void AddKanjiToCompounds(int kanji) {
        ActivateTab(2);
        m_Compounds.AddKanji(kanji);
        ShowNote(R.string.IDS_NOTE_CLICKONKANJI);
    }
    /**
     * Entry number 0 is ignored and does not change the tab.
     */
    public void EntryDisplay(int nomer) throws BogusIDException
    {
        if (nomer != 0) {
            ActivateTab(1);
            m_Results.EntryDisplay(nomer);
        }
    }
    /**
     * When results is already the current tab, setCurrentTab would not fire onTabChanged, so
     * OnActivate is called directly. The entry command is applied after activation.
     */
    public void ShowResults(int[] entries, String entryCmd, String source)
    {
        m_Results.SetResults(entries, source);
        if (m_th != null && m_th.getCurrentTab() == 1)
            m_Results.OnActivate();
        else
            ActivateTab(1);
        if (entryCmd != null)
            m_Results.ProcessEntryCommand(entryCmd);
    }
    public void ShowResults(short[] entries, String entryCmd, String source)
    {
        ShowResults(Util.WidenArray(entries), entryCmd, source);
    }
    /**
     * Switches to results only when the search finds at least one entry.
     */
    public boolean SearchForKanji(String reading, byte[] meaning)
    {
        int[] entries = m_Search.SearchForKanji(reading, meaning);
        if (entries != null && entries.length > 0) {
            ShowResults(entries, null, String.format("R|%s| M |%s|", reading, meaning));
            return true;
        }
        return false;
    }
    public int GetLanguage() {
        return App.GetLanguage();
    }
    /**
     * When App().Welverix() is true, billing support is checked first and its result is passed to
     * BuyLicense(boolean); otherwise the purchase dialog is shown.
     */
    public void BuyLicense() {
        if (App().Welverix()) {
            LogFile.LogInfo("Buy click");
            InApp.CheckBillingSupport(App(), (v) -> BuyLicense(v));
        }
        else
            new LicensePurchaseUI(this).show();
    }
    /**
     * Builds a query such as "Ver=123&Cookie=…&InApp=1", with InApp added only when the billing
     * API is available. Language 0 picks one endpoint and any other language the other. With no
     * browser, the exception is ignored.
     */
    public void BuyLicense(boolean hasApi) {
        try {
            ArrayList<String> url = new ArrayList<String>();
            url.add("Ver=" + Integer.toString(App().VersionCode()));
            url.add("Cookie=" + OrderCookies.GenerateCookie(App()));
            if (hasApi)
                url.add("InApp=1");

            String endPoint;
            if (GetLanguage() != 0)
                endPoint = "https://shop.example/android/license.php";
            else
                endPoint = "https://dictionary.example/android/license.php";
            if (url.size() > 0)
                endPoint += "?" + TextUtils.join("&", url);
            LogFile.LogInfo("Navigate to license.php");
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(endPoint)));
        } catch (ActivityNotFoundException e) { }
    }

    /**
     * Schedules the expiry SecLeft seconds later plus 1 ms; for example, 3600 s posts the work
     * after 3,600,001 ms. Nothing is scheduled for an expired license or a negative SecLeft.
     */
    private void SetLicenseExpiration(LicenseCheck.LicenseState lic) {
        if (!lic.Expired && lic.SecLeft >= 0)
            m_Handler.postDelayed(() -> {
                // A license made permanent in the meantime skips the expiry work.
                if (!App().LicState().Permanent()) {
                    DisplayExpired();
                    SetConcise(true);
                    DictRerender();
                    GetPrefsEdit().putBoolean("Bought", false).apply();
                }
            }, lic.SecLeft * 1000 + 1);
    }

    private void DictRerender() {
        if (m_Results != null)
            m_Results.EntryRerender();
        if (m_Compounds != null)
            m_Compounds.RerenderCompounds();
    }

    /**
     * Codes 0, 1, 2, 10 and 20 with a readable license update the UI: 20 means no trial, 2 or an
     * expired license means expired, 1 means a permanent registration and clears the order
     * cookies, and 0 means a temporary one, announced only when not interactive. Code 10 changes
     * only the shared steps after that.
     */
    public void OnLicense(int errCode, int dialog, boolean interactive, boolean purchase) {
        LicenseCheck.LicenseState state = App().LicState();
        if (errCode == 1 || errCode == 0 ||
            errCode == 10 || errCode == 2 ||
                errCode == 20) {
            LicenseCheck.LicenseState req = App().ReadLicense();
            if (req != null) {
                if (errCode == 20) {
                    SetConcise(true);
                    Toast.makeText(this, R.string.IDS_NOTRIAL, Toast.LENGTH_SHORT).show();
                }
                else if (errCode == 2 || req.Expired) {
                    SetConcise(true);
                    DisplayExpired();
                } else {
                    if (errCode == 1) {
                        SetConcise(false);
                        Toast.makeText(this, R.string.IDS_PERMREGOK, Toast.LENGTH_LONG).show();
                        OrderCookies.Clear(App());
                    }
                    else if (errCode == 0) {
                        SetConcise(false);
                        if (!interactive)
                            Toast.makeText(this, R.string.IDS_TEMPREGOK, Toast.LENGTH_LONG).show();
                    }
                }
                // Entries are redrawn only when the expiry state changes. Examples: there was no
                // previous state and the new license is valid, or the previous state was expired
                // and the new one is not.
                if ((state == null && !req.Expired) || (state != null && state.Expired != req.Expired))
                    DictRerender();
                SetLicenseExpiration(req);
                UpdateCheck.Check(this, Prefs());
                if (purchase)
                    GetPrefsEdit().putBoolean("Bought", true).apply();
                return;
            }
        }
        // Code 6 offers buying or support. For other codes, the pickup dialog is shown again when
        // it started the request.
        if (errCode == 6) {
            AlertDialog dlg = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(R.string.IDS_DEVLIMIT)
                .setPositiveButton(R.string.IDSM_BUYLICENSE, (d, i) -> BuyLicense())
                .setNegativeButton(R.string.IDSC_SUPPORTBUTTON, (d, i) -> startActivity(SupportPageIntent())
                ).create();
            // The Buy button gets focus so that key navigation lands on it.
            dlg.setOnShowListener(d -> {
                    Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setFocusable(true);
                    b.setFocusableInTouchMode(true);
                    b.requestFocus();
                });
            dlg.show();
        }
        else if (dialog == IDD_PICKUPLICENSE)
            showDialog(dialog);
    }
    private SharedPreferences Prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
    /**
     * The upgrade drops concise mode, redraws, restarts the expiry timer and closes the license
     * dialog.
     */
    public void OnUpgradedLicense(LicenseCheck.LicenseState lic) {
        SetConcise(false);
        DictRerender();
        SetLicenseExpiration(lic);
        LicenseUI.GoAway();
    }
    public void OnExpiredLicense() {
        SetConcise(true);
        DictRerender();
        GetPrefsEdit().putBoolean("Bought", false).apply();
    }
    private void DisplayExpired()
    {
        if (m_Active)
            MainUtil.PopExpired(this);
    }
    /**
     * Each note has its own preference flag, for example Note_42, set after the first showing, so
     * every note appears only once.
     */
    public void ShowNote(int resourceId) {
        SharedPreferences p = GetPrefs();
        String s = String.format("Note_%d", resourceId);
        if (!p.getBoolean(s, false)) {
            AlertDialog dlg = new AlertDialog.Builder(this).setMessage(resourceId).create();
            dlg.show();
            p.edit().putBoolean(s, true).apply();
        }
    }
    public void DismissDialog(int id) { dismissDialog(id); }
    /**
     * Reports the exception and shows a generic internal-error alert on the given context.
     */
    public void LogAlert(Exception e, String thread, Context ctx) {
        App().SendExceptionReport(e);
        new AlertDialog.Builder(ctx)
            .setMessage(R.string.IDS_INTERNALERROR)
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNeutralButton("OK", null)
            .create()
            .show();
    }
    public void AddToGroup(short nomer, Fave.Origin orig) {
        m_Groups.Add(nomer, orig);
    }
    public void AddTangoToGroup(long hash, Fave.Origin orig) {
        m_Groups.AddTango(hash, orig);
    }
    public String[] GetGroupNames(boolean withCnt) {
        return m_Groups.GetGroupNames(withCnt);
    }
    /**
     * m_Groups is null after onDestroy or a failed startup; in that case an empty array is
     * returned and a report is sent.
     */
    public Fave[] GetGroupKanjiArray(int group, Filter fil, ContentFilter con) {
        if (m_Groups == null) {
            App().SendExceptionReport(new Exception("Null m_Groups caught in GetGroupKanjiArray"));
            return new Fave[0];
        }
        return m_Groups.GetKanjiArray(group, fil, con);
    }
    /**
     * In landscape (hor) the tab strip stands on the side: flip is VERTICAL, so the widget is
     * VERTICAL and the host is HORIZONTAL | (VERTICAL ^ VERTICAL) = HORIZONTAL. In portrait, flip
     * is 0, so the widget is HORIZONTAL and the host is VERTICAL.
     */
    private void SetupOrientation(boolean hor)
    {
        int flip = hor ? LinearLayout.VERTICAL : 0;

        // Tab buttons are 110 dp wide in landscape or 64 dp high in portrait, with weight 1 to
        // share the other axis. At density 2, 64 dp becomes 128 px. The small negative margins
        // make neighbouring buttons overlap.
        int w = hor ? 110 : 64;
        int vMargin = hor ? -3 : 0;
        int hMargin = hor ? 0 : -1;

        TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
        tw.setLayoutParams(new LinearLayout.LayoutParams(hor ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, hor ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        tw.setOrientation(LinearLayout.HORIZONTAL | flip);

        LinearLayout host = (LinearLayout)findViewById(R.id.TabHost);
        host.setOrientation(LinearLayout.HORIZONTAL | LinearLayout.VERTICAL ^ flip);

        int count = tw.getChildCount();
        w = (int)(w * Util.Density());
        for (int i = 0; i < count; i++) {
            View v = tw.getChildAt(i);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(hor ? w : 0, hor ? 0 : w, 1);
            p.setMargins(hMargin, vMargin, hMargin, vMargin);
            v.setLayoutParams(p);
        }

        // Tab controllers that handle orientation are told first, then the registered listeners.
        for (int i = 0; i < m_Tabs.length; i++)
            if (m_Tabs[i].m_tc instanceof TabWithOrientation)
                ((TabWithOrientation)m_Tabs[i].m_tc).SetupOrientation(hor);

        for (int i = 0; i < m_OriList.size(); i++)
            m_OriList.get(i).SetupOrientation(hor);
    }
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        SetupOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    /**
     * Registers shake detection when it is enabled and the new tab supports it, and unregisters it
     * when the new tab does not. The menu refresh then rebuilds the menu, because the tab number
     * has changed.
     */
    @Override
    public void onTabChanged(String tabId)
    {
        TabController tc = m_Tabs[m_th.getCurrentTab()].m_tc;
        boolean newShake = tc.SupportsShake();
        if (m_ShakeEnable && !m_ShakeDetect && newShake)
            ShakeDetectOn();
        else if (m_ShakeDetect && !newShake)
            ShakeDetectOff();
        tc.OnActivate();
        RefreshMenu();
    }
    public void AddGroup(String name, String dbSrc, Fave.Origin orig)
    {
        m_Groups.AddGroup(name, dbSrc, orig);
    }
    /**
     * Listeners are kept without duplicates; removing one that was never added does nothing.
     */
    public void AddOriListener(TabWithOrientation ori) {
        if (!m_OriList.contains(ori))
            m_OriList.add(ori);
    }
    public void RemoveOriListener(TabWithOrientation ori) {
        int i = m_OriList.indexOf(ori);
        if (i != -1)
            m_OriList.remove(i);
    }
    public View GetTabButton(int i) { return getTabWidget().getChildAt(i); }
    /**
     * Gives the tab strip's width in landscape, where it sits on the side, and its height
     * otherwise.
     */
    public int TabOffset() {
        View v = getTabWidget();
        return Util.IsLandscape(this) ? v.getWidth() : v.getHeight();
    }
    private static void LogInfo(String msg) { LogFile.LogInfo(msg); }
    /**
     * Switches to compounds only when the compounds tab managed to display the hash.
     */
    public void TangoDisplay(long hash) {
        if (m_Compounds.DisplayOne(hash))
            ActivateTab(2);
    }
    public UserDB UserDB() {
        return App().UserDB();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        m_Active = true;
        long now = Util.Now();
        // The resume time is kept so that onPause can add the active period to Uptime.
        m_ActTime = now;

        SharedPreferences prefs = GetPrefs();
        boolean reviewNag = prefs.getBoolean("ReviewNag", false);
        boolean gooPlay = prefs.getBoolean("GooPlay", false);
        boolean callHome = prefs.getBoolean("IAPCallHome", false);
        boolean pendingFlag = prefs.contains("IAPPending");
        long uptime = prefs.getLong("Uptime", 0);
        ShowHideStatusBar(!prefs.getBoolean("HideStatusBar", false));
        Set<String> toConsume = prefs.getStringSet("IAPToAck", null);
        String altPayload = prefs.getString("IAPAltPayload", null);

        // After three hours of use the review prompt is offered once, and only when the Play flag
        // is set.
        if (uptime > REVIEW_NAG_PERIOD && !reviewNag && gooPlay) {
            prefs.edit().putBoolean("ReviewNag", true).apply();
            AlertYesNo(R.string.IDS_REVIEWNAG, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&reviewId=0")));
        }
        else
            if (App().LicState() == null || !App().LicState().IsLongTerm())
                if (ShouldCheckLicenseApp(prefs, now))
                    CheckLicenseApp(prefs, now);

        Intent intent = getIntent();
        // The extra is removed after use, so a later resume of the same intent does not show the
        // entry again.
        if (intent.hasExtra("Nomer")) {
            int nomer = intent.getIntExtra("Nomer", 0);
            if (nomer > 0)
                EntryDisplay(nomer);
            intent.removeExtra("Nomer");
        } else if (intent.hasExtra("Hash")) {
            long hash = intent.getLongExtra("Hash", 0);
            if (DB.CheckTHash(hash))
                TangoDisplay(hash);
            intent.removeExtra("Hash");
        }

        // Here the stored EraseOnShake preference is read directly, together with the current
        // tab's shake support.
        if (m_th != null && m_Tabs != null)
            if (prefs.getBoolean("EraseOnShake", true))
                if (m_Tabs[m_th.getCurrentTab()].m_tc.SupportsShake())
                    ShakeDetectOn();
        if (m_Search != null) {
            m_Search.OnResume();
        }

        // Pending purchase work: tokens still to acknowledge, the email fallback when call-home is
        // flagged, and a recheck while IAPPending exists.
        if (toConsume != null && toConsume.size() > 0)
            InApp.ConsumeTokens(App(), toConsume);
        if (callHome && altPayload != null)
            InAppUtil.SendEmailFallback(altPayload, App());

        if (pendingFlag)
            InApp.CheckPendingPurchases(App(), this);

        // A stored pickup key starts the pickup service once; the key is then removed.
        String key = prefs.getString("LicensePickupKey", null);
        if (key != null) {
            startService(new Intent(this, PickupService.class).putExtra("Key", key));
            prefs.edit().remove("LicensePickupKey").apply();
        }

        Feature(Feat.START);
    }
    private void ShakeDetectOn()
    {
        // The flag prevents a second registration; the accelerometer is sampled at game rate.
        if (!m_ShakeDetect && m_Sens != null)
            try {
                m_ShakeDetect = true;
                m_Sens.registerListener(m_OnShake,
                        m_Sens.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            catch (RuntimeException e) { /* ignore */ }
    }
    private void ShakeDetectOff()
    {
        // Unregisters only when a listener is registered; runtime exceptions from the sensor
        // service are ignored.
        if (m_ShakeDetect && m_Sens != null) {
            try {
                m_ShakeDetect = false;
                m_Sens.unregisterListener(m_OnShake);
            }
            catch (RuntimeException e) { /* ignore */ }
        }
    }
    private void OnShake()
    {
        // Shake events are forwarded only while the tabs exist.
        if (m_Tabs != null && m_th != null)
            m_Tabs[m_th.getCurrentTab()].m_tc.OnShake();
    }
    /**
     * Millisecond periods: 24 hours between license-app checks, 7 days and 3 days for the two
     * license-app reminders, 48 hours after an in-app purchase, and 3 hours of use before the
     * review prompt.
     */
    private static final long LIC_APP_CHECK_PERIOD = 24 * 60 * 60 * 1000;
    private static final long LIC_APP_NOLICENSE_REMINDER_TIME = 1000L * 60 * 60 * 24 * 7;
    private static final long LIC_APP_EMAIL_REMINDER_TIME = 1000L * 60 * 60 * 24 * 3;
    private static final long LIC_INAPP_REMINDER_TIME = 1000L * 60 * 60 * 48;
    private static final long REVIEW_NAG_PERIOD = 1000L * 60 * 60 * 3;
    private long m_ActTime;

    /**
     * Never checks once Bought is set. The first call only records the time and returns false, so
     * the first real check comes at least 24 h later. Example: last = T and current = T + 25 h
     * records current and returns true, while T + 1 h returns false and writes nothing.
     */
    private static boolean ShouldCheckLicenseApp(SharedPreferences prefs, long current)
    {
        if (prefs.getBoolean("Bought", false))
            return false;
        long last = prefs.getLong("LastLicAppCheckTime", 0);
        boolean fast = last == 0;
        if (fast || current - last >= LIC_APP_CHECK_PERIOD) {
            prefs.edit().putLong("LastLicAppCheckTime", current).apply();
            return !fast;
        }
        return false;
    }

    // Updates come through Google Play: opens the app's store page.
    public void DownloadUpdate()
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        catch (ActivityNotFoundException e) { /* ignore */ }
    }
    /**
     * Runs the intent on Yes and ignores a missing handler.
     */
    private void AlertYesNo(int title, final Intent next)
    {
        AlertYesNo(title, () -> {
            try {
                startActivity(next);
            }
            catch (ActivityNotFoundException e) { /* ignore */ }
        });
    }
    /**
     * No just closes the dialog; Yes runs invoke.
     */
    private void AlertYesNo(int title, Runnable invoke)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(title)
            .setNegativeButton(R.string.IDS_NO, null)
            .setPositiveButton(R.string.IDS_YES, (d, i) -> { invoke.run(); })
            .create();
        dlg.show();
    }
    /**
     * After an in-app purchase, a single support prompt appears once 48 h have passed. Otherwise
     * the license app is bound, transaction 1 is sent, and the long it returns goes to
     * FoundLicenseApp.
     */
    private void CheckLicenseApp(final SharedPreferences prefs, final long current)
    {
        long inAppTime = prefs.getLong("InAppTime", 0);
        if (inAppTime != 0) {
            if (current - inAppTime < LIC_INAPP_REMINDER_TIME)
                return;
            if (prefs.getBoolean("InAppReminder", false))
                return;
            prefs.edit().putBoolean("InAppReminder", true).apply();
            AlertYesNo(R.string.IDS_INAPPSTILLNOLICENSE, SupportPageIntent());
        }
        else {
            LicenseAppConnection conn = new LicenseAppConnection(this, null) {
                @Override
                public void OnConnected(IBinder bn, Parcel pq, Parcel pr) throws RemoteException {
                    bn.transact(1, pq, pr, 0);
                    FoundLicenseApp(pr.readLong());
                }
            };
            conn.ConnectEx();
        }
    }
    private void SafeUnbind(ServiceConnection conn)
    {
        Util.SafeUnbind(this, conn);
    }

    private static Intent SupportPageIntent() {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://dictionary.example/android/contacts.html"));
    }
    private void NavigateToSupport()
    {
        try {
            startActivity(SupportPageIntent());
        }
        catch (Exception e) { /* ignore */ }
    }
    /**
     * An uptime of 0 stores a discovery time the first time; 3 days later it offers once to open
     * the license app. Example: discovered at day D, checked at D + 4 days, so it prompts. A
     * nonzero uptime at least 7 days old triggers the support prompt once.
     */
    private void FoundLicenseApp(long uptime)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = Util.Now();
        long date;

        if (uptime == 0) {
            date = prefs.getLong("LicAppDiscoverTime", 0);
            if (date == 0)
                prefs.edit().putLong("LicAppDiscoverTime", now).apply();
            else if (now - date >= LIC_APP_EMAIL_REMINDER_TIME && !prefs.getBoolean("SendEmailReminder", false)) {
                prefs.edit().putBoolean("SendEmailReminder", true).apply();
                AlertYesNo(R.string.IDS_EMAILREMINDER, new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(App.LANG("ru.welverix.license", "com.jishop_software.jishop.license"), App.LANG("ru.welverix.license.Main", "com.jishop_software.jishop.license.Main"))));
            }
        }
        else if (now - uptime >= LIC_APP_NOLICENSE_REMINDER_TIME && !prefs.getBoolean("DownloadLicenseReminder", false)) {
            prefs.edit().putBoolean("DownloadLicenseReminder", true).apply();
            AlertYesNo(R.string.IDS_STILLNOLICENSE, SupportPageIntent());
        }
    }
    /**
     * setIntent makes the new intent the one onResume reads for its Nomer and Hash extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        ProcessIntent(intent);
    }
    /**
     * Groups are saved, active time is added to Uptime, and the sensor is released while paused.
     */
    @Override
    protected void onPause()
    {
        m_Active = false;
        if (m_Groups != null)
            m_Groups.SaveChanges();
        SharedPreferences prefs = GetPrefs();
        if (!prefs.getBoolean("ReviewNag", false)) {
            long uptime = prefs.getLong("Uptime", 0);
            // Uptime grows by the active time until the review prompt has been offered.
            prefs.edit().putLong("Uptime", uptime + (System.currentTimeMillis() - m_ActTime)).apply();
        }
        if (m_ShakeDetect)
            ShakeDetectOff();
        super.onPause();
    }
    /**
     * resetState forces a full rebuild; without a stored menu nothing happens.
     */
    public void RefreshMenu(boolean resetState)
    {
        if (resetState)
            m_MenuTabNo = -1;
        if (m_Menu != null)
            onPrepareOptionsMenu(m_Menu);
    }
    public void RefreshMenu()
    {
        RefreshMenu(false);
    }

    /**
     * A tango fave is shown by its hash in compounds, any other by its entry number in results.
     */
    public void FaveDisplay(GroupFile.Fave fave) {
        if (fave.Tango())
            TangoDisplay(fave.Hash);
        else
            EntryDisplay(fave.Nomer);
    }

    public void SearchForCompounds(String reading, byte[] meaning) {
        SearchResults res = m_Compounds.SearchByText(reading, meaning);
        // Compounds found switch to that tab, kanji results go to the results tab, and the error
        // flags show their alert; other flags do nothing.
        switch (res.Flags) {
            case SearchResults.TRES_COMPOUNDS:
                if (res.s == null)
                    Alert(R.string.IDS_TANGONOTFOUND);
                else
                    ActivateTab(2);
                break;
            case SearchResults.TRES_KANJI:
                ShowResults(res.a, null, String.format("R|%s| M|%s|", reading, meaning));
                break;
            case SearchResults.TRES_BADKANJI:
                Alert(R.string.IDS_UNKNOWNKANJI);
                break;
            case SearchResults.TRES_BADREADING:
                Alert(R.string.IDS_INVALIDCHARSINREADING);
                break;
            case SearchResults.TRES_MAYBEMEANING:
                Alert(R.string.IDS_BADTANGOREADING);
                break;
        }
    }

    private void Alert(int error) {
        TabBase.Alert(this, error);
    }
    public void OnDebug() {
    }

    /**
     * Needs external storage. From KitKat on, the document picker is used and the result comes
     * back in onActivityResult; on older versions, License.dat at the storage root is read after
     * the read permission is granted.
     */
    public void PickupLicenseFromCard() {
        if (!Util.HaveExternalStorage())
            return;

        if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
            OpenFileForReading(REQCODE_PICKUPLIC);
        else
            Util.RequestStorageRead(this,() -> {
                File dst = new File(Environment.getExternalStorageDirectory(), "License.dat");
                PickupLicenseFrom(() -> { return new FileInputStream(dst); });
            });
    }
    /**
     * Copies the source into the license path, then rereads it. Concise mode follows Expired, and
     * only a non-permanent license gets an expiry timer. Any exception leaves the state unchanged.
     */
    private void PickupLicenseFrom(IOpenFile source) {
        File lic = LicenseCheck.GetLicensePath(this);
        try {
            InputStream istm = source.Open();
            OutputStream ostm = new FileOutputStream(lic);
            byte[] b = new byte[1024];
            int n = istm.read(b);
            ostm.write(b, 0, n);
            istm.close();
            ostm.close();
            LicenseCheck.LicenseState state = App().ReadLicense();
            if (state != null) {
                SetConcise(state.Expired);
                if (!state.Permanent())
                    SetLicenseExpiration(state);
            }
        }
        catch (Exception e) { /* Can't do anything really */ }
    }

    public boolean IsActive() {
        return m_Active;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Nothing is saved when startup failed. Tab bundles are written in m_Tabs order, which
        // SetupTabs reads back by index.
        if (m_Tabs != null) {
            boolean resultsShown = getTabWidget().getChildAt(1).getVisibility() == View.VISIBLE;
            b.putBoolean("Results", resultsShown);
            b.putInt("ActiveTab", m_th.getCurrentTab());
            Bundle[] states = new Bundle[m_Tabs.length];
            for (int i = 0; i < m_Tabs.length; i++) {
                m_Tabs[i].m_tc.SaveState(states[i] = new Bundle());
            }
            b.putParcelableArray("TabState", states);
        }
    }

    /**
     * Usage counting is skipped when the stats client is absent.
     */
    public void Feature(Feat feature) {
        if (m_StatsClient != null)
            m_StatsClient.UseFeature(feature);
    }

    public void FaveDisplayHashes(long[] hashes) {
        if (m_Compounds.DisplayHashes(hashes))
            ActivateTab(2);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        // A null intent, as on cancel, is ignored for every request code.
        if (intent != null) {
            if (reqCode == REQCODE_OPENDOCFORIMPORT) {
                if (resCode == RESULT_OK)
                    m_Groups.OnImportFile(intent);
            }
            else if (reqCode == REQCODE_CREATEDOCFOREXPORT || reqCode == REQCODE_CREATEDOCFOREXPORT_TEXT || reqCode == REQCODE_CREATEDOCFOREXPORT_WINDOWS) {
                if (resCode == RESULT_OK)
                    m_Groups.OnExportFile(intent, reqCode);
            }
            else if (reqCode == REQCODE_GRABDLGROUPS) {
                // The picked document overwrites Groups.ksg in the private Data directory; a toast
                // confirms a successful copy.
                Uri uri = intent.getData();
                File groups = new File(getDir("Data", MODE_PRIVATE), "Groups.ksg");
                if (Util.Copy(getContentResolver(), uri, groups))
                    Toast.makeText(this, "Grabbed", Toast.LENGTH_LONG).show();
            }
            else if (reqCode == REQCODE_IMPORTFROMCARD) {
                if (m_Groups != null)
                    m_Groups.OnImportFile(intent);
            }
            else if (reqCode == REQCODE_PICKUPLIC) {
                Uri uri = intent.getData();
                ContentResolver resolver = getContentResolver();
                PickupLicenseFrom(() -> { return resolver.openInputStream(uri); });
            }
        }
    }
    /**
     * On the result, the action is removed whether or not it runs, and it runs only when the first
     * grant result is PERMISSION_GRANTED.
     */
    public void RegisterOnPermissions(int req, Runnable toDo) {
        m_OnPerm.append(req, toDo);
    }
    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults) {
        Runnable toDo = m_OnPerm.get(req);
        if (toDo != null) {
            m_OnPerm.remove(req);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                toDo.run();
        }
    }

    public void OnMarksChanged(int nomer) {
        m_Groups.OnMarksChanges(nomer);
    }

    public void CreateGroup(String name, Fave[] elements, Fave.Origin origin) {
        m_Groups.CreateGroup(name, elements, origin);
    }

    public Search SearchTab() {
        return m_Search;
    }

    /**
     * The handler was created with the activity, so posted work runs on that thread.
     */
    public void Post(Runnable r) {
        m_Handler.post(r);
    }
    public void PostDelayed(Runnable r, long delayMillis) {
        m_Handler.postDelayed(r, delayMillis);
    }

    public void OpenFileForReading(int reqCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, reqCode);
        }
        catch (SecurityException e) {
            App().SendDebugReport("SecExcOnOpenDoc", "");
        }
    }

    /**
     * Implemented in native code; SetConcise switches concise mode, which the code above turns on
     * without a valid license.
     */
    private native static void SetConcise(boolean noCompounds);
    private native static void SetLogger(boolean enable);
}
