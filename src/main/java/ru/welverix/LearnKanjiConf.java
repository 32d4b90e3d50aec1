/*
 * Sets up a home-screen widget in steps that swap layouts with setContentView on one activity:
 * pick a nonempty group from the saved group file, then a display mode and a period, then a colour
 * scheme with a live preview. OnGo hands the group's entries and these choices to
 * LearnKanjiProv.AddWidget and returns RESULT_OK with the widget id. The fields m_nGroup,
 * m_GuessWhat, m_Period and m_Color carry the choices from one screen to the next, so they must be
 * set in that order. Leaving at any step keeps the canceled result set at start.
 */
package ru.welverix;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class LearnKanjiConf extends Activity
{
    /**
     * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent; it is
     * echoed back in the OK result and passed to AddWidget.
     */
    private int m_WidgID;
    private GroupFile m_File;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_WidgID = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The canceled result is set first, so finishing early, as on the next check, or backing
        // out at any later screen tells the host not to place the widget.
        setResult(RESULT_CANCELED, null);

        // A nonzero FailReason from the application closes the activity before any layout is
        // shown.
        if (((App)getApplication()).FailReason() != 0)
        {
            finish();
            return;
        }

        // Null means no usable group file, no groups, or only empty groups; the user then gets a
        // message screen instead of the list.
        m_File = CheckGroupExistence();

        if (m_File == null)
        {
            setContentView(R.layout.message);
            ((TextView)findViewById(R.id.TheMessage)).setText(R.string.IDS_NOGROUPS);
        }
        else
        {
            // A tapped list position is used directly as the group index in m_File, so the adapter
            // must keep the order returned by GetGroupNames.
            String[] groups = m_File.GetGroupNames(true);
            setContentView(R.layout.drillsetup);
            findViewById(R.id.BottomPanel).setVisibility(View.GONE);
            ListView list = (ListView)findViewById(R.id.TheList);
            list.setAdapter(new KanjiSetupAdapter(this, groups));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    SetupTypeView(position);
                }
            });
        }
    }

    private class KanjiSetupAdapter extends ArrayAdapter<String>
    {
        public KanjiSetupAdapter(Context context, String[] items)
        {
            super(context, android.R.layout.simple_list_item_1, items);
        }
    }

    /**
     * Index of the chosen group; it is set only once that group holds at least one kanji.
     */
    private int m_nGroup;

    private void SetupTypeView(int nGroup)
    {
        // An empty group keeps the user on the list with a toast instead of advancing.
        if (m_File.GetKanjiCount(nGroup) != 0)
        {
            m_nGroup = nGroup;

            setContentView(R.layout.learnkanjiconf);
            ((Button)findViewById(R.id.ParamNext)).setOnClickListener(new OnParamNext());
            ((SeekBar)findViewById(R.id.Period)).setOnSeekBarChangeListener(new OnSeek());
        }
        else Toast.makeText(this, R.string.ISC_EMPTYGROUP, Toast.LENGTH_SHORT).show();
    }

    /**
     * Choices from the second screen, read later by OnGo.
     */
    private int m_GuessWhat;
    private int m_Period;

    /**
     * Needs a checked button whose tag is a numeric string; parseInt turns that tag into the mode
     * number that the rest of the flow and LearnKanjiProv.Render use.
     */
    private int GuessWhat()
    {
        RadioGroup rg = (RadioGroup)findViewById(R.id.What);
        View rb = findViewById(rg.getCheckedRadioButtonId());
        return Integer.parseInt((String)rb.getTag());
    }

    private class OnParamNext implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            m_GuessWhat = GuessWhat();
            // The seek bar is zero-based, so one is added: progress 0 gives period 1, matching the
            // label OnSeek shows; LearnKanjiProv schedules in minutes of this value.
            m_Period = ((SeekBar)findViewById(R.id.Period)).getProgress() + 1;
            setContentView(R.layout.learnkanjicolor);
            // The preview starts at scheme 0, the same default as m_Color; the spinner's selection
            // callback then updates both.
            SetPreviewColors(0);
            Spinner colors = (Spinner)findViewById(R.id.Color);
            colors.setOnItemSelectedListener(new OnColorChange());
            ((Button)findViewById(R.id.Go)).setOnClickListener(new OnGo());
        }
    }

    private int m_Color = 0;

    private class OnGo implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            // All entries of the chosen group are passed, narrowed by the content filter that
            // matches the guess mode.
            LearnKanjiProv.AddWidget(LearnKanjiConf.this, m_WidgID, m_File.GetFaveArray(m_nGroup, GroupFile.Filter.All, GuessWhatFilter(m_GuessWhat)), m_GuessWhat, m_Period, m_Color);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_WidgID).putExtra("Extra", 1));
            finish();
        }
    }

    /**
     * Mode 3 gives READINGS, mode 4 and above give ALL, and modes 0 to 2 take the enum constant at
     * that ordinal, e.g. mode 1 gives values()[1].
     */
    private static GroupFile.ContentFilter GuessWhatFilter(int gw)
    {
        if (gw == 3) return GroupFile.ContentFilter.READINGS;
        else if (gw >= 4) return GroupFile.ContentFilter.ALL;
        else return GroupFile.ContentFilter.values()[gw];
    }

    private class OnSeek implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Shows progress plus one so the label matches the period stored by OnParamNext.
         */
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            ((TextView)findViewById(R.id.PeriodValue)).setText(Integer.toString(progress + 1));
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    }

    private class OnColorChange implements AdapterView.OnItemSelectedListener
    {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
            // The spinner position is used as the row index into
            // LearnKanjiProv.WidgetColorSchemes, both for the preview and for the widget.
            m_Color = position;
            SetPreviewColors(position);
        }
        @Override public void onNothingSelected(AdapterView<?> adapterView) { }
    }

    /**
     * Column 1 of the scheme row is the background drawable and column 0 the text colour; nScheme
     * must lie within the table.
     */
    private void SetPreviewColors(int nScheme)
    {
        LinearLayout previewBack = ((LinearLayout)findViewById(R.id.PreviewBack));
        previewBack.setBackgroundResource(LearnKanjiProv.WidgetColorSchemes[nScheme][1]);

        int color = LearnKanjiProv.WidgetColorSchemes[nScheme][0];

        ((TextView)findViewById(R.id.TheChar)).setTextColor(color);
        ((TextView)findViewById(R.id.Line1)).setTextColor(color);
    }

    private GroupFile CheckGroupExistence()
    {
        File f = Groups.GroupFilePath(this);

        GroupFile gf = new GroupFile();

        // Short-circuit order matters: Load runs only for an existing file, and the group checks
        // only after a successful load.
        if (f.exists() && gf.Load(f, true, GroupFile.Fave.Origin.Loaded) && gf.NumGroups() != 0 && gf.HasNonemptyGroups()) return gf;

        return null;
    }
}
