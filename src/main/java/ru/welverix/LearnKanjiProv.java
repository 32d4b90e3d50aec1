/*
 * Shows one entry of a list at a time on each widget and advances on an alarm. AddWidget shuffles
 * the entries, keeps them with mode, period and colour scheme in the static s_State keyed by
 * widget id, draws entry 0, saves the list with its settings encoded in the group name to a
 * per-widget file and schedules the first alarm. Each alarm is an APPWIDGET_UPDATE broadcast
 * carrying the next position in "Pos"; onReceive keeps that intent so UpdateWidget can read it.
 * UpdateWidget rebuilds lost state from the file, draws, and schedules the following position.
 * onDeleted drops the state, the file and the pending alarm.
 */
package ru.welverix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import ru.welverix.util.Combi;
import ru.welverix.util.Util;
import ru.welverix.util.Util16;

public class LearnKanjiProv extends AppWidgetProvider
{
    /**
     * Lives only in memory; after the process restarts it is empty and UpdateWidget reloads each
     * widget from its file.
     */
    private static SparseArray<WidgetState> s_State = new SparseArray<>();

    /**
     * GuessWhat is the display mode decoded in Render, Period the minutes between advances,
     * ColorScheme a row of WidgetColorSchemes.
     */
    private static class WidgetState
    {
        public GroupFile.Fave[] Faves;
        int GuessWhat;
        int Period;
        int ColorScheme;
    }

    /**
     * Width used for font fitting when widget options cannot be read, that is below Jelly Bean.
     */
    private static final int DEF_TARGET_WIDTH = 110;
    private static final int DEF_TARGET_HEIGHT = 80;

    /**
     * Native renderers for a word entry identified by its hash; the full flag comes through from
     * RenderTangoEx.
     */
    private static native String RenderTango(long hash, boolean full);
    private static native String RenderTangoJText(long hash);

    /**
     * For a full rendering with the application as context, a nick stored for the hash in the user
     * database replaces the native text; any other context, or full false, goes straight to the
     * native renderer.
     */
    private static String RenderTangoEx(Context context, long hash, boolean full)
    {
        if (context instanceof App && full)
        {
            String nick = ((App)context).UserDB().GetNick(hash);
            if (nick != null) return nick;
        }
        return RenderTango(hash, full);
    }

    /**
     * Mode 3 joins drill fields 2 and 1 with a slash, or returns whichever is nonempty when one is
     * empty: "a" and "b" give "a/b", "a" and "" give "a". Other modes fetch that single field.
     */
    private static String RenderKanjiEx(int nomer, int what)
    {
        if (what == 3)
        {
            String kun = DB.GetKanjiForDrill(nomer, 2);
            String on = DB.GetKanjiForDrill(nomer, 1);
            if (kun.length() > 0 && on.length() > 0) return kun + "/" + on;
            else return kun + on;
        }
        else return DB.GetKanjiForDrill(nomer, what);
    }

    private static String RenderFaveData(Context context, GroupFile.Fave f, int what)
    {
        // For a word entry only mode 0 asks for the full rendering.
        if (f.Tango()) return RenderTangoEx(context, f.Hash, what == 0);
        else return RenderKanjiEx(f.Nomer, what);
    }

    private static void Render(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int cur, WidgetState state)
    {
        // An out-of-range position draws nothing and leaves the previous view.
        if (cur < 0 || cur >= state.Faves.length) return;

        int screenWidth;
        if (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Bundle opts = Util16.AppWidgetManagerGetAppWidgetOptions(appWidgetManager, appWidgetId);
            // Host-supplied width: max width in landscape, min width in portrait, less 18.
            screenWidth = opts.getInt(Util.IsLandscape(context) ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) - 18;

        }
        else screenWidth = DEF_TARGET_WIDTH;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.learnkanji);
        GroupFile.Fave f = state.Faves[cur];
        int what = state.GuessWhat;
        int topwhat, botwhat;
        // Mode 5 shows only the large text; modes 0 to 2 put that field on top; mode 3 shows field
        // 1 on top for a word, and for a kanji field 2 on top with field 1 below; any other mode
        // puts field 1 (word) or the joined mode 3 text (kanji) on top and field 0 below.
        if (what == 5)
        {
            topwhat = botwhat = -1;
        }
        else if (what < 3)
        {
            topwhat = what;
            botwhat = -1;
        }
        else if (what == 3)
        {
            topwhat = f.Tango() ? 1 : 2;
            botwhat = !f.Tango() ? 1 : -1;
        }
        else
        {
            topwhat = f.Tango() ? 1 : 3;
            botwhat = 0;
        }

        String top, large, bot;

        // Large text is the word's Japanese text, or the kanji character looked up by number.
        if (f.Tango()) large = RenderTangoJText(f.Hash);
        else large = DB.StringByNomer(f.Nomer);

        if (topwhat == -1) top = null; else top = RenderFaveData(context, f, topwhat);

        if (botwhat == -1) bot = null; else bot = RenderFaveData(context, f, botwhat);

        views.setTextViewText(R.id.TheChar, large);
        // A single character keeps the layout's size; longer text is fitted to screenWidth from a
        // base of 60, while the lines use a base of 25.
        if (large.length() > 1) views.setFloat(R.id.TheChar, "setTextSize", GuessFontSize(context, large, 60, screenWidth));

        if (top == null) views.setViewVisibility(R.id.Line1, View.GONE);
        else
        {
            views.setViewVisibility(R.id.Line1, View.VISIBLE);
            views.setTextViewText(R.id.Line1, top);
            views.setFloat(R.id.Line1, "setTextSize", GuessFontSize(context, top, 25, screenWidth));
        }

        if (bot == null) views.setViewVisibility(R.id.Line2, View.GONE);
        else
        {
            views.setViewVisibility(R.id.Line2, View.VISIBLE);
            views.setTextViewText(R.id.Line2, bot);
            views.setFloat(R.id.Line2, "setTextSize", GuessFontSize(context, bot, 25, screenWidth));
        }

        // The widget id in the data URI makes each widget's intent distinct, so
        // FLAG_UPDATE_CURRENT on one widget does not overwrite another's extras.
        Intent intent = new Intent(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).setData(Uri.parse("yarxiwidget://id/" + Integer.toString(appWidgetId)));
        if (f.Tango()) intent.putExtra("Hash", f.Hash); else intent.putExtra("Nomer", (int)f.Nomer);

        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.TheChar, pending);

        int nScheme = state.ColorScheme;
        // An unknown scheme index falls back to scheme 0 instead of throwing.
        if (nScheme < 0 || nScheme >= WidgetColorSchemes.length) nScheme = 0;
        int color = WidgetColorSchemes[nScheme][0];
        views.setTextColor(R.id.TheChar, color);
        views.setTextColor(R.id.Line1, color);
        views.setTextColor(R.id.Line2, color);
        // A failure setting the background is ignored so the update still goes out with the text
        // colours.
        try { views.setInt(R.id.TheLayout, "setBackgroundResource", WidgetColorSchemes[nScheme][1]); } catch (Exception e) { }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Each row is {text ARGB colour, background drawable}; the row index is the position chosen in
     * the configuration spinner.
     */
    public static final int[][] WidgetColorSchemes = new int[][]{{0xFF000080, R.drawable.learnkanjiback},{0xFF000000, R.drawable.learnkanji_bonw},{0xFF00B000, R.drawable.learnkanji_gonb},{0xFFFFFFFF, R.drawable.learnkanji_wonb}};

    private static int GuessFontSize(Context ctx, String text, int basefont, int desiredWidth)
    {
        return Util.GuessFontSize(ctx, text, basefont, desiredWidth);
    }

    public static void AddWidget(Context context, int widgetId, GroupFile.Fave[] faves, int whatToGuess, int period, int color)
    {
        // Reconfiguring an id replaces its earlier state.
        if (s_State.indexOfKey(widgetId) >= 0) s_State.remove(widgetId);

        WidgetState state = new WidgetState();
        // The shuffled copy is shown, while the file below receives faves as given.
        state.Faves = Shuffle(faves);
        state.GuessWhat = whatToGuess;
        state.Period = period;
        state.ColorScheme = color;
        s_State.put(widgetId, state);

        Render(context, AppWidgetManager.getInstance(context), widgetId, 0, state);

        try
        {
            // Settings travel as a query string in the group name, e.g. mode 3, period 5, colour 1
            // gives "gw=3&p=5&c=1", which UpdateWidget parses back.
            String sGroupName = String.format("gw=%d&p=%d&c=%d", whatToGuess, period, color);
            GroupFile gf = new GroupFile(sGroupName, faves);
            gf.Save(WidgetFile(context, widgetId));
        }
        catch (IOException e)
        {
            // On failure the widget runs from memory only; once s_State is lost, UpdateWidget
            // finds no file and cancels the widget's alarms.
            Log.e("Welverix", "Error saving widget group file");
            e.printStackTrace();
        }

        // The first alarm will show position 1, period minutes from now.
        ScheduleUpdate(context, widgetId, 1, period);
    }

    /**
     * The intent being dispatched; it is set only while super.onReceive runs, so UpdateWidget,
     * reached through onUpdate from there, can read its extras.
     */
    private Intent m_Intent = null;

    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            super.onUpdate(context, appWidgetManager, appWidgetIds);
            // Widgets are updated in turn; an exception ends the loop and is only logged.
            for (int i = 0; i < appWidgetIds.length; i++) UpdateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
        catch (Exception e)
        {
            Log.e("Welverix", "Error updating a widget");
            e.printStackTrace();
        }
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        m_Intent = intent;
        super.onReceive(context, intent);
        m_Intent = null;
    }

    private void UpdateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        // Rebuilds missing state from the saved file; "gw" and "p" must be present, since unboxing
        // a missing value throws, while "c" defaults to 0.
        if (s_State.indexOfKey(appWidgetId) < 0)
        {
            File f = WidgetFile(context, appWidgetId);
            if (f.exists())
            {
                GroupFile gf = new GroupFile();
                if (gf.Load(f, true, GroupFile.Fave.Origin.Loaded))
                {
                    WidgetState state = new WidgetState();
                    state.Faves = Shuffle(gf.GetFaveArray(0));
                    TreeMap<String, Integer> params = Util.ParseSimpleQueryString(gf.GroupName(0));
                    state.GuessWhat = params.get("gw");
                    state.Period = params.get("p");
                    state.ColorScheme = params.containsKey("c") ? params.get("c") : 0;
                    s_State.put(appWidgetId, state);
                }
            }
        }

        if (s_State.indexOfKey(appWidgetId) >= 0)
        {
            // Position from the alarm's extra; an update intent without "Pos" starts at 0.
            int cur = m_Intent.getIntExtra("Pos", 0);

            WidgetState state = s_State.get(appWidgetId);

            // Past the end it wraps to 0 and reshuffles, so each pass uses a new order.
            if (cur >= state.Faves.length)
            {
                cur = 0;
                state.Faves = Shuffle(state.Faves);
            }

            Render(context, appWidgetManager, appWidgetId, cur, state);

            // The next alarm carries cur + 1; e.g. with 4 faves, showing index 3 schedules 4,
            // which the check above wraps to 0.
            ScheduleUpdate(context, appWidgetId, ++cur, state.Period);
        }
        else CancelUpdates(context, appWidgetId);
    }

    @Override public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int appWidgetId = appWidgetIds[i];
            // Removes every trace of the widget: memory state, saved file and pending alarm.
            s_State.remove(appWidgetId);
            WidgetFile(context, appWidgetId).delete();
            CancelUpdates(context, appWidgetId);
        }
    }

    private static void ScheduleUpdate(Context context, int appWidgetId, int cur, int period)
    {
        AlarmManager alarmMan = AlMan(context);
        PendingIntent pending = GetIntent(context, appWidgetId, cur);
        // One-shot RTC alarm period minutes ahead, e.g. period 5 gives 300000 ms; RTC does not
        // wake the device, so it fires once the device is awake. Setting it again for the same id
        // replaces the earlier one because GetIntent returns the same PendingIntent.
        alarmMan.set(AlarmManager.RTC, System.currentTimeMillis() + period * 60 * 1000, pending);
    }

    private static void CancelUpdates(Context context, int appWidgetId)
    {
        AlarmManager alarmMan = AlMan(context);
        // Position 0 is arbitrary: PendingIntent matching ignores extras, so this matches the
        // alarm scheduled for the id with any position.
        PendingIntent pending = GetIntent(context, appWidgetId, 0);
        alarmMan.cancel(pending);
    }

    private static AlarmManager AlMan(Context ctx)
    {
        return (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    }

    private static GroupFile.Fave[] Shuffle(GroupFile.Fave[] in)
    {
        // Returns a new array holding the same entries reordered by a permutation from
        // Combi.Permute over the whole length.
        return Combi.PermuteBy(in, Combi.Permute(in.length, in.length)).toArray(new GroupFile.Fave[in.length]);
    }

    private static PendingIntent GetIntent(Context context, int appWidgetId, int cur)
    {
        // The request code and data URI both use the widget id, giving one PendingIntent per
        // widget; EXTRA_APPWIDGET_IDS lets the base onReceive pass just this id to onUpdate.
        return PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, LearnKanjiProv.class).setAction("android.appwidget.action.APPWIDGET_UPDATE").setData(Uri.fromParts("widgetid", Integer.toString(appWidgetId), null)).putExtra("Pos", cur).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static File WidgetFile(Context context, int appWidgetId)
    {
        // Each widget's list is stored as <id>.ksg in the app's private Widgets directory, e.g.
        // 12.ksg for widget 12.
        File f = context.getDir("Widgets", Context.MODE_PRIVATE);
        String sFileName = String.format("%d.ksg", appWidgetId);
        return new File(f, sFileName);
    }
}
