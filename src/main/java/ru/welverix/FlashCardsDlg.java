/*
 * Runs a flash-card drill over the kanji or compounds of one group. Both constructors call Init.
 * One shows the group list and sets up cards on a click; the other sets up a given group at once.
 * SetupCards reads the drill preferences, fetches and optionally shuffles the faves, then wires
 * the card layout. NextFrame renders the current card natively into m_JText and m_Data, then shows
 * or hides each side according to the mode. Hint reveals the hidden side once per card.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import ru.welverix.util.Combi;
import ru.welverix.util.Util;

public class FlashCardsDlg extends KanjiGroupSelectDlg
{
    private Main m_Main;
    private FlashCardData m_Data;
    private String m_JText;
    private GroupFile.ContentFilter m_What;
    private TextView m_Guess;
    private TextView m_Line1;
    private TextView m_Line2;
    private TextView m_Line3;

    /**
     * Set from the "FlashCardMode" preference. 0 shows both sides and disables Hint, 1 hides the
     * character text, and 2 hides the data lines.
     */
    private int m_Mode;
    private GroupFile.Fave[] m_Faves;
    private int m_Pos;
    /**
     * The horizontal space dimension divided by Util.Density(). It is handed to GuessFontSize as
     * the width for each data line.
     */
    private int m_Gap;

    public FlashCardsDlg(final Main main)
    {
        super(main, R.style.Theme_LargeDialog);
        Init(main);

        DisplayGroupList(new OnKanjiGroupClick());
    }

    class OnKanjiGroupClick implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id)
        {
            // SetupCards returns false only when the group has no faves under the current filter,
            // and then the alert is shown.
            if(!SetupCards(pos))
                (new AlertDialog.Builder(getContext()))
                    .setMessage(R.string.IDS_NOKANJIINGROUP)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton("OK", null)
                    .create().show();
        }
    }

    public FlashCardsDlg(Main main, int iGroup)
    {
        super(main, R.style.Theme_LargeDialog);
        Init(main);

        SetupCards(iGroup);
    }

    private void Init(Main main)
    {
        m_Data = new FlashCardData();

        m_Main = main;

        setCanceledOnTouchOutside(false);
        setTitle(R.string.IDSC_FLASHCARDS);

        m_Gap = (int)(getContext().getResources().getDimension(R.dimen.FlashCardHorSpace) / Util.Density());
    }

    private boolean SetupCards(int iGroup)
    {
        SharedPreferences prefs = Util.Prefs(getContext());
        // The preferences hold each choice as a numeric string. That string is parsed and used as
        // an enum ordinal, so it must be a valid index for the enum.
        GroupFile.Filter filter = GroupFile.Filter.values()[Integer.parseInt(prefs.getString("FlashCardFilter", "0"))];
        boolean bShuffle = prefs.getBoolean("FlashCardShuffle", true);
        m_Mode = Integer.parseInt(prefs.getString("FlashCardMode", "0"));
        m_What = GroupFile.ContentFilter.values()[Integer.parseInt(prefs.getString("FlashCardGuessWhat", "0"))];
               
        GroupFile.Fave faves[] = Main().GetGroupKanjiArray(iGroup, filter, m_What);
        // The early return happens before setContentView, so an empty group leaves the group list
        // on screen.
        if(faves.length < 1)
            return false;
        
        int len = faves.length; 
        if(bShuffle)
        {        
            // Each index in perm picks a source item, so the shuffled array holds the same items in a
            // new order.
            int perm[] = Combi.Permute(len, len);
            
            m_Faves = new GroupFile.Fave[len];
            int i = 0;
            for(int idx: perm)
                m_Faves[i++] = faves[idx];
        }
        else
            m_Faves = faves;    
        
        setContentView(R.layout.flashcard);
        SetupOrientation();

        // Each setup restarts at the first card.
        m_Pos = 0;
		((Button)findViewById(R.id.Hint)).setOnClickListener(new OnHint());
        ((Button)findViewById(R.id.Go)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
        {
            // Go wraps around at the end: with 5 cards, moving forward from position 4 gives 0.
            m_Pos = (m_Pos + 1) % m_Faves.length;
            NextFrame();
        }});
        
        ((Button)findViewById(R.id.Back)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
        {
            // Adding the length before the modulo keeps the result non-negative: from position 0
            // with 5 cards, (0+5-1)%5 = 4.
            m_Pos = (m_Pos + m_Faves.length -1) % m_Faves.length;
            NextFrame();
        }});
        
        ((Button)findViewById(R.id.Entry)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
        {
            // Opens the full entry for the current card on top of the drill.
            new EntryLightDlg(m_Main, m_Faves[m_Pos]).show();
        }});        

        m_Guess = (TextView) findViewById(R.id.Guess);
        m_Line1 = (TextView) findViewById(R.id.Line1);
        m_Line2 = (TextView) findViewById(R.id.Line2);
        m_Line3 = (TextView) findViewById(R.id.Line3);

        Util.SetJFont(m_Guess);
        
        NextFrame();

        return true;
    }

    private void NextFrame()
    {
        GroupFile.Fave f = m_Faves[m_Pos];
        // Kanji cards pass their number and a hash of 0; compounds pass 0 and their hash. Render
        // returns the character text and fills in m_Data's fields.
        m_JText = Render(f.Tango() ? 0 : (int)f.Nomer, f.Tango() ? f.Hash : 0, m_What.ordinal(), m_Data);
        ((Button)findViewById(R.id.Hint)).setEnabled(m_Mode != 0);
        
        if (m_Mode != 1)
            ShowKanji();
        else
            m_Guess.setText(" ");        
        
        if(m_Mode != 2)
            ShowData();
        else
            BlankData();
    }

    private void ShowKanji()
    {
        m_Guess.setText(m_JText);
    }

    private void ShowData()
    {
        if(m_Data.IsTango)
        {
            m_Line1.setTextColor(0xFF800000);
            m_Line1.setText(m_Data.Kun);
            m_Line2.setTextColor(0xFFA0A0A0);
            m_Line2.setText(m_Data.Nick);
            // A compound uses two lines, and the third is cleared of any earlier kanji text.
            m_Line3.setText(null);
        }
        else
        {   
            if(m_What != GroupFile.ContentFilter.ALL)
            {
                m_Line1.setText(null);
                m_Line3.setText(null);
            }            
            
            switch(m_What)
            {
                case ALL:
                    m_Line1.setText(m_Data.Nick);
                    m_Line1.setTextColor(0xFFA0A0A0);
                    m_Line2.setText(Html.fromHtml(m_Data.On));
                    m_Line2.setTextColor(0xFF008080);
                    m_Line3.setText(m_Data.Kun);
                    m_Line3.setTextColor(0xFF800000);
                break;
                
                case NICK:
                    m_Line2.setText(m_Data.Nick);
                    m_Line2.setTextColor(0xFFA0A0A0);
                 break;
                    
                case KUN:
                    m_Line2.setText(m_Data.Kun);
                    m_Line2.setTextColor(0xFF800000);
                 break;
                    
                case ON:
                   m_Line2.setText(Html.fromHtml(m_Data.On));
                   m_Line2.setTextColor(0xFF008080);
                 break;
                    
                case READINGS:
                    m_Line1.setText(Html.fromHtml(m_Data.On));
                    m_Line1.setTextColor(0xFF008080);
                    m_Line2.setText(m_Data.Kun);
                    m_Line2.setTextColor(0xFF800000);
                 break;
                    
                case ONNICK:
                    m_Line1.setText(m_Data.Nick);
                    m_Line1.setTextColor(0xFFA0A0A0);
                    m_Line2.setText(Html.fromHtml(m_Data.On));
                    m_Line2.setTextColor(0xFF008080);
                 break;
                    
                case KUNNICK:
                    m_Line1.setText(m_Data.Nick);
                    m_Line1.setTextColor(0xFFA0A0A0);
                    m_Line2.setText(m_Data.Kun);
                    m_Line2.setTextColor(0xFF800000);             
                 break;
            }
        }

        // Each non-empty line gets a size from GuessFontSize, computed from its own text, 30 and
        // m_Gap. Empty lines keep their size.
        AdjustTextSize(m_Line1);
        AdjustTextSize(m_Line2);
        AdjustTextSize(m_Line3);
    }

    private void AdjustTextSize(TextView tv)
    {
        final String sAdjust  =  tv.getText().toString();
        if(sAdjust != null && sAdjust.length() > 0)
            tv.setTextSize(Util.GuessFontSize(getContext(), sAdjust, 30, m_Gap));        
    }

    private void BlankData()
    {
        m_Line1.setText(null);
        m_Line2.setText(null);
        m_Line3.setText(null);
    }

    private class OnHint implements View.OnClickListener
    {
        public void onClick(View view)
        {
            ((Button)view).setEnabled(false);
            // The hint reveals whichever side the mode hid. Mode 0 never gets here, because the
            // button is disabled in that mode.
            if(m_Mode == 1)
                ShowKanji();
            else
                ShowData();
        }
    }
    
    @Override
    public void SetupOrientation(boolean bHor)
    {
        // Pad layouts keep their orientation unchanged.
        if(Util.Pad())
            return;

        // The bHor flag is applied to the outer layout with LLOriHV and to the button row with
        // LLOriVH.
        LLOriHV(R.id.All, bHor);
        LLOriVH(R.id.Buttons, bHor);
    }

    private native static String Render(int tnomer, long hash, int what, FlashCardData Data);

    // Filled in by native code; field names matter
    private static class FlashCardData
    {
        public String Nick;
        public String Kun;
        public String On;
        public boolean IsTango;
    }
}
