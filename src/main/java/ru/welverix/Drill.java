/*
 * Runs a multiple-choice drill over kana or over the kanji and words of a group, inside one dialog
 * that swaps its content view as the user moves on: type choice, then what to guess, then the
 * drill, then a results page. Every setup path fills m_Guesses with one Guessable per question,
 * resets m_Pos and calls NextFrame, which draws the current question from that array. Radio clicks
 * go through OnChecked, which stores the choice and advances, and finishing the last answered
 * question leads to OnDone. The mode flags m_bReverse, m_WithReading and m_GuessWhat must be set
 * before LoadDrillLayout and the setup methods run, because both read them.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

import ru.welverix.util.Combi;
import ru.welverix.util.PredicateNN;
import ru.welverix.util.Util;

public class Drill extends KanjiGroupSelectDlg {

    /**
     * One question: the prompt, an optional extra line and up to four options, of which only the
     * first GuessCount are shown.
     */
    private static class Guessable
    {
        public String TheChar;		//	What we guess
        public String TheSubchar;	//	What we're reminded about (reading for example)
        public String []Guesses = new String[4];	//	What we're offered to choose from
        public int Guess = -1;		//	Currently selected guess
        public int Correct;				//	Correct guess position
        public int GuessCount;		//	Count of guesses
        public GroupFile.Fave TheFave = null; //  The fave we're drilling

        /**
         * An answer also counts as right when it sits in another slot whose text matches the
         * correct option, ignoring case and surrounding spaces, since two items can render to the
         * same text.
         */
        public boolean IsCorrect()
        {
            if (Guess == -1) return false;
            return Guess == Correct || Guesses[Guess].trim().compareToIgnoreCase(Guesses[Correct].trim()) == 0;
        }
        public String toString() {return TheChar;}
        public String GetCorrectGuess() { return Guesses[Correct]; }
    };

    /**
     * Holds a group entry's two renderings, Japanese text and reading or meaning text, so either
     * can serve as prompt or option depending on the reverse flag.
     */
    private static class RenderedFave
    {
        private String m_Extra;
        private String m_RText;
        private String m_JText;
        private GroupFile.Fave m_Fave;

        public RenderedFave(GroupFile.Fave fave, String jtext, String rtext, String subtext)
        {
            m_Fave = fave;
            m_JText = jtext;
            m_Extra = subtext;
            m_RText = rtext;
        }
        public String RText() { return m_RText; }
        public String JR(boolean japanese) { return japanese ? m_JText : m_RText; }
        /**
         * An entry is usable only when both texts are non-null and non-empty; the setup drops the
         * rest.
         */
        public boolean GotText() { return m_RText != null && m_RText.length() > 0 &&  m_JText != null && m_JText.length() > 0; }
        public GroupFile.Fave Fave() { return m_Fave; }
    };

    /**
     * One generator shared by every drill instance, used to draw weighted wrong kana.
     */
    private static Random s_rg = new Random();

    private RadioButton m_R[] = new RadioButton[4];
    private TextView m_Guess, m_Subguess, m_Count;
    private RadioGroup m_Radios;
    private Button m_Next, m_Prev;
    private ProgressBar m_Prog;
    /**
     * Questions of the running drill, rebuilt by each setup method and read by NextFrame, OnDone
     * and the result handlers.
     */
    private Guessable []m_Guesses;
    /**
     * Index of the question on screen, from 0 to m_Guesses.length - 1.
     */
    private int m_Pos;
    /**
     * Set while NextFrame checks or clears a radio button itself, so OnChecked ignores that change
     * and does not record it or advance.
     */
    private boolean m_bChangingGuess = false;
    private boolean m_bReverse = false;
    private boolean m_WithReading = false;
    /**
     * Selects what is asked and also the content filter index: 0 from the Nick button, 1 from Kun,
     * 2 from On.
     */
    private int m_GuessWhat = 0;
    /**
     * Group being drilled; stays -1 for kana drills, which hides the buttons that mark results or
     * build a group from misses.
     */
    private int m_GroupNo = -1;

    public enum Type
    {
        HIRAGANA,
        KATAKANA,
        GROUPS
    }
    /**
     * Opens on the drill type chooser with buttons for hiragana, katakana and groups.
     */
    public Drill(Main main)
    {
        super(main,R.style.Theme_LargeDialog);

        setTitle(R.string.IDS_DRILL);
        setContentView(R.layout.drilltype);

        setCanceledOnTouchOutside(false);

        BuById(R.id.Hiragana).setOnClickListener(new OnTypeButton(Type.HIRAGANA));
        BuById(R.id.Katakana).setOnClickListener(new OnTypeButton(Type.KATAKANA));
        BuById(R.id.Groups).setOnClickListener(new OnTypeButton(Type.GROUPS));
    }

    /**
     * Drills a known group: goes straight to the what-to-guess page, where the Reverse box is
     * shown because nGroup is not negative.
     */
    public Drill(Main main, int nGroupNo)
    {
        super(main,R.style.Theme_LargeDialog);

        setTitle(R.string.IDS_DRILL);
        Feature(Feat.KANJIDRILL);
        SetupWhatChoice(nGroupNo);
    }

    /**
     * Inflates the drill page and wires its controls, but does not show it; callers set it as
     * content now (kana) or once the questions are built (kanji). The reverse flag decides which
     * prompt view is used, which views get the Japanese font and the option text size (35 dip
     * reversed, 25 otherwise). The Entry button is wired only in kanji mode, because kana
     * questions carry no fave.
     */
    private View LoadDrillLayout(Type t, boolean kanji)
    {
        View main =  getLayoutInflater().inflate(R.layout.drill, null);

        m_R[0] = (RadioButton)main.findViewById(R.id.R0);
        m_R[1] = (RadioButton)main.findViewById(R.id.R1);
        m_R[2] = (RadioButton)main.findViewById(R.id.R2);
        m_R[3] = (RadioButton)main.findViewById(R.id.R3);
        m_Radios = (RadioGroup)main.findViewById(R.id.Radios);
        m_Radios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                OnChecked(checkedId);
            }
        });
        main.findViewById(R.id.KanaHint).setVisibility(kanji ? View.GONE : View.VISIBLE);
        main.findViewById(R.id.KanjiButtons).setVisibility(kanji ? View.VISIBLE : View.GONE);

        ((Button)main.findViewById(kanji ? R.id.KanjiHint : R.id.KanaHint)).setOnClickListener(view -> OnHint());
        if (kanji)
            ((Button)main.findViewById(R.id.Entry)).setOnClickListener(view -> OnEntry());

        m_Next = (Button)main.findViewById(R.id.Next); m_Next.setOnClickListener(view -> OnNext());
        m_Prev = (Button)main.findViewById(R.id.Prev); m_Prev.setOnClickListener(view -> OnMove(-1));
        m_Prog = (ProgressBar)main.findViewById(R.id.TheProgress);

        m_Guess = (TextView)main.findViewById(m_bReverse && t == Type.GROUPS ? R.id.GuessRev : R.id.Guess);
        m_Guess.setVisibility(View.VISIBLE);
        m_Subguess = (TextView)main.findViewById(R.id.Subguess);
        m_Subguess.setVisibility(m_WithReading ? View.VISIBLE : View.GONE);
        m_Count = (TextView)main.findViewById(R.id.TheCount);

        if (m_bReverse)
        {
            for(int i = 0; i < 4; i++) Util.SetJFont(m_R[i]);
        }
        else
            Util.SetJFont(m_Guess);

        int size = m_bReverse ? 35 : 25;
        for(int i = 0; i < 4; i++) m_R[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        return main;
    }

    /**
     * Handles the Nick, Kun and On buttons; m_What is the guess kind and m_nGroup is the fixed
     * group, or -1 to pick one from a list.
     */
    private class OnWhatClick implements android.view.View.OnClickListener
    {
        private int m_What;
        private int m_nGroup;
        public OnWhatClick(int what, int nGroup)
        {
            m_What = what; m_nGroup = nGroup;
        }

        @Override
        public void onClick(View view) {
            // The extra reading line is offered only when guessing nicknames, and it must be set
            // before LoadDrillLayout, which hides or shows the line.
            m_WithReading = m_What == 0 && ((CheckBox)findViewById(R.id.WithReading)).isChecked();
            m_GuessWhat = m_What;

            // With no fixed group the layout is built now and handed to the list handler, which
            // shows it only if the chosen group yields enough items. m_bReverse keeps the value
            // read on the type page here.
            if (m_nGroup == -1)
            {
                Type t = Type.GROUPS;
                View v = LoadDrillLayout(t, true);
                DisplayGroupList(new KanjiSetupOnClick(t,v));
            }
            else
            {
                // Read before LoadDrillLayout because the layout choice and fonts depend on it.
                m_bReverse = ((CheckBox)findViewById(R.id.Reverse)).isChecked();
                final Context ctx = getContext();
                if (!SetupKanjiDrill(m_nGroup, Type.GROUPS, LoadDrillLayout(Type.GROUPS, true)))
                {
                    AlertDialog alert= new AlertDialog.Builder(ctx)
                            .setMessage(R.string.IDS_NOFOURKANJIINGROUP)
                            .setCancelable(true)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNeutralButton("OK", null)
                            .create();
                    alert.show();
                }
            }
        }}

    /**
     * Shows the guess-kind page; if reverse is already on, the reading option is hidden, since the
     * reading line is not used in reverse mode.
     */
    private void SetupWhatChoice(int nGroup)
    {
        setContentView(R.layout.drillwhat);
        if (m_bReverse) findViewById(R.id.WithReading).setVisibility(View.GONE);
        if (nGroup >= 0)
        {
            final CheckBox rev = (CheckBox)findViewById(R.id.Reverse);
            rev.setVisibility(View.VISIBLE);
            // Checking Reverse clears WithReading, so the two options are never both on.
            rev.setOnClickListener(view -> {if (((CheckBox)view).isChecked()) ((CheckBox)findViewById(R.id.WithReading)).setChecked(false);});

        }
        BuById(R.id.Nick).setOnClickListener(new OnWhatClick(0,nGroup));
        BuById(R.id.Kun).setOnClickListener(new OnWhatClick(1,nGroup));
        BuById(R.id.On).setOnClickListener(new OnWhatClick(2,nGroup));
    }
    /**
     * Handles the three buttons on the type page; kana drills start at once, groups go on to the
     * guess-kind page.
     */
    private class OnTypeButton implements android.view.View.OnClickListener
    {
        private Type m_t;
        public OnTypeButton(Type t) { m_t = t; }

        @Override
        public void onClick(View view) {
            // Taken from the type page here, so it is already set when the guess-kind page and
            // later layout read it.
            m_bReverse = ((CheckBox)findViewById(R.id.Reverse)).isChecked();
            if (m_t == Type.HIRAGANA || m_t == Type.KATAKANA)
            {
                Feature(Feat.KANADRILL);
                setContentView(LoadDrillLayout(m_t, false));
                SetupKanaDrill(m_t, GetPrefs());
            }
            else
            {
                Feature(Feat.KANJIDRILL);
                SetupWhatChoice(-1);
            }
        }
    }

    /**
     * Builds a kana drill of num distinct kana, each with three weighted wrong readings plus the
     * right one in shuffled slots. In reverse the reading is shown in upper case and the options
     * are kana.
     */
    private void SetupKanaDrill(Type t, SharedPreferences prefs)
    {

        String KanaSet[] = t == Type.KATAKANA ? Kana.Katakana : Kana.Hiragana;

        // Example: a size of "10" with compound kana off gives tot 69 and num 10; a size above tot
        // is cut to tot. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        int num = Integer.parseInt(prefs.getString("KanaDrillSize", "10"));
        // Indices below 69 are the basic kana and 69 to 101 the 33 compound ones, so only the
        // basic set is drawn unless the preference is on.
        int tot = prefs.getBoolean("CompoundKana", false) ? 69+33 : 69;
        if (num > tot) num = tot;
        int []perm = Combi.Permute(num, tot);

        m_Guesses = new Guessable[num];
        for(int i = 0; i < num; i++)
        {
            int who = perm[i];

            Guessable g = new Guessable();
            // The kana or its reading becomes the prompt, and the other form fills the options
            // below.
            g.TheChar = m_bReverse ? Kana.Reading[who].toUpperCase() : KanaSet[who];

            boolean bKata = t == Type.KATAKANA;
            ArrayList<Integer> options = GenerateKanaWrongs(who, bKata);
            options.add(who);

            // The right answer is appended last, in slot 3 of options, so after reordering by
            // guessPerm its shown position is read from the inverse at index 3.
            int []guessPerm = Combi.Permute(4,4);
            int []inv = Combi.Inverse(guessPerm);

            g.Correct = inv[3];
            ArrayList<Integer>wrongs = Combi.PermuteBy(options, guessPerm);

            for(int c = 0; c < 4; c++)
                g.Guesses[c] = m_bReverse ? KanaSet[wrongs.get(c)] : Kana.Reading[wrongs.get(c)].toUpperCase();

            g.GuessCount = 4;
            m_Guesses[i] = g;
        }

        m_Prog.setMax(num-1);
        m_Pos = 0;
        NextFrame();
    }

    //  Generates array of wrong guesses for the given one,
    //  weighted by how likely each kana is to be confused with it
    private ArrayList<Integer> GenerateKanaWrongs(int who, boolean bKata)
    {
        String KanaSet[] = bKata ? Kana.Katakana : Kana.Hiragana;
        ArrayList<Integer> wrongs = new ArrayList<Integer>(4);

        // 0x45 is 69, so a compound kana draws its wrong answers from all 102 kana and a basic one
        // only from the first 69.
        int KanaCount = who >= 0x45 ? 102 : 69;
        int tot = KanaCount - 1;

        Kana.RefInt ri = new Kana.RefInt();
        TreeMap<String, Integer> map = Kana.GetLikelies(who, bKata, ri);
        // Each candidate weighs 1 unless the likelies map gives it a weight, so the total starts
        // at KanaCount - 1 and is corrected by ri.n minus the map size, which matches the loop's
        // sum when ri.n is the sum of the mapped weights.
        if (map != null) tot += ri.n - map.size();

        int []rset = new int[3];
        for (int i = 0; i < 3; i++)
        {
            // Roulette pick: a value in [0, tot) is drawn and the running weight of the candidates
            // not yet excluded is summed until it passes the value. Example without a map: who is
            // 0, tot is 68 and val 0 picks kana 1; tot then drops to 67 for the next pick.
            int val = rset[i] = s_rg.nextInt(tot);
            int cur = 0;
            for (int k = 0; k < KanaCount; k++)
            {
                if (k == who) continue;
                if (i > 0 && k == wrongs.get(0)) continue;
                if (i > 1 && k == wrongs.get(1)) continue;

                String kana = KanaSet[k];

                // Mapped kana get their weight, so likely confusions are drawn more often.
                int w = map != null && map.containsKey(kana) ? map.get(kana) : 1;
                cur += w;
                // Removing the chosen weight from tot keeps the next draw within the total of the
                // candidates that are still eligible.
                if (cur > val) { wrongs.add(k); tot -= w; break; }
            }

            // If the walk never passes the value, a random index is used instead so that three
            // wrongs still exist, and the draw values are sent in a report.
            if (wrongs.size() < i + 1) {
                wrongs.add(s_rg.nextInt(KanaCount));

                //  report the failed pick
                Exception e = new Exception(String.format("GKW Idx=%d Kata=%b KSize=%d i=%d rset=%s", who, bKata, KanaCount, i, Arrays.toString(rset)));
                Main().App().SendExceptionReport(e);
            }
        }

        return wrongs;
    }

    /**
     * Draws the current question from m_Guesses[m_Pos] and restores any answer already given, so
     * moving back shows the earlier choice.
     */
    private void NextFrame()
    {
        Guessable g = m_Guesses[m_Pos];
        m_Guess.setText(g.TheChar);
        // A null subtext empties the line. The view is shown only when m_WithReading is set.
        m_Subguess.setText(g.TheSubchar);

        for(int i = 0; i < 4; i++)
        {
            m_R[i].setText(g.Guesses[i]);

            // Resets the text color, which also removes the yellow a hint left on the previous
            // question.
            m_R[i].setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
            m_R[i].setVisibility(i < g.GuessCount ? View.VISIBLE : View.INVISIBLE );
        }

        m_Prog.setProgress(m_Pos);
        // The guard has to stay on while the check changes, otherwise restoring a saved answer
        // would fire OnChecked and move to the next question.
        m_bChangingGuess = true;
        if (g.Guess != -1)
            m_R[g.Guess].setChecked(true);
        else
            m_Radios.clearCheck();

        m_bChangingGuess = false;

        m_Prev.setEnabled(m_Pos > 0);
        // On the last question the button reads Finish and is enabled only when every question has
        // an answer.
        m_Next.setEnabled(m_Pos < m_Guesses.length - 1 || AnsweredAll());

        m_Next.setText(
                        m_Pos < m_Guesses.length - 1 ?
                        R.string.IDSC_NEXT :
                        R.string.IDSC_FINISH);

        m_Count.setText(String.format("%d/%d", m_Pos+1, m_Guesses.length));
    }

    /**
     * Marks the right option in yellow until the next redraw.
     */
    private void OnHint()
    {
        Guessable g = m_Guesses[m_Pos];
        m_R[g.Correct].setTextColor(Color.YELLOW);
    }
    /**
     * Closes the drill and shows the entry for the current question; only wired in kanji drills,
     * where TheFave is set.
     */
    private void OnEntry()
    {
        dismiss();
        Main().FaveDisplay(m_Guesses[m_Pos].TheFave);
    }
    private int CorrectGuesses()
    {
        int count = 0;
        for(int i = 0; i < m_Guesses.length; i++)
        {
            if (m_Guesses[i].IsCorrect()) count++;
        }
        return count;
    }
    /**
     * Used by Prev with -1; reaching m_Guesses.length would end the drill.
     */
    private void OnMove(int by)
    {
        m_Pos += by;
        if (m_Pos == m_Guesses.length)
            OnDone();
        else
            NextFrame();
    }
    private boolean AnsweredAll()
    {
        for (Guessable g : m_Guesses)
        {
            if (g.Guess == -1) return false;
        }

        return true;
    }
    /**
     * Moves on, or on the last question ends the drill only once every question is answered.
     */
    private void OnNext()
    {
        if (m_Pos < m_Guesses.length - 1)
        {
            m_Pos++;
            NextFrame();
        }
        else if (AnsweredAll())
            OnDone();
    }

    private void OnPrev()
    {
        m_Pos--;
        NextFrame();
    }

    /**
     * Shows the score page with the missed questions listed.
     */
    private void OnDone()
    {
        setContentView(R.layout.drilldone);

        int all = m_Guesses.length;
        int right = CorrectGuesses();
        TextView result = (TextView)findViewById(R.id.Result);

        // Integer percent: 7 right out of 10 gives "70%".
        result.setText(String.format("%d%%", (right * 100)/all));
        // Red for at most 30% right, green for at least 80%, yellow between; with 10 questions, 3
        // is red, 8 is green and 7 is yellow.
        if (right <= 3*all/10)
            result.setTextColor(Color.RED);
        else if (right >= 4*all/5)
            result.setTextColor(Color.GREEN);
        else
            result.setTextColor(Color.YELLOW);

        // Sized to exactly the number of wrong or unanswered questions, which the loop below fills
        // in order.
        Guessable []miss = new Guessable[all-right];
        int off = 0;
        for(int i = 0; i < m_Guesses.length; i++)
        {
            if (!m_Guesses[i].IsCorrect())
                miss[off++] = m_Guesses[i];
        }

        if (all != right)
        {
            // The mark and new-group buttons need the group's faves, so they appear only for group
            // drills with misses.
            if (m_GroupNo != -1)
            {
                findViewById(R.id.Buttons).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.MarkHard)).setOnClickListener(view -> OnMarkResults());
                ((Button)findViewById(R.id.NewGroup)).setOnClickListener(view -> OnNewGroupForResults());
            }
            ListView list = (ListView)findViewById(R.id.TheList);

            list.setAdapter(new WrongsAdapter(getContext(), miss));
        }
        else
        {
            findViewById(R.id.TheList).setVisibility(View.INVISIBLE);
            findViewById(R.id.ErrHeader).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes results back: a missed item is flagged Hard, a correct one loses a Hard flag, and any
     * other flag on a correct item is kept. The main screen is then told that the group's marks
     * changed.
     */
    private void OnMarkResults()
    {
        for(int i = 0; i < m_Guesses.length; i++)
        {
            Guessable g = m_Guesses[i];
            if (g.IsCorrect())
            {
                if (g.TheFave.Flag == GroupFile.Fave.Flags.Hard) g.TheFave.Flag = GroupFile.Fave.Flags.Normal;
            }
            else
                g.TheFave.Flag = GroupFile.Fave.Flags.Hard;
        }
        Main().OnMarksChanged(m_GroupNo);
        Toast.makeText(getContext(), R.string.IDS_MARKED, Toast.LENGTH_LONG).show();
    }

    private void OnNewGroupForResults()
    {
        new NewGroupDlg(getContext()).show();
    }

    /**
     * Asks for a name and creates a group holding the faves missed in this drill.
     */
    private class NewGroupDlg extends PromptDlg
    {
        public NewGroupDlg(Context ctx)
        {
            super(ctx);
            setTitle(R.string.IDS_GROUPNEW);
            ((TextView)findViewById(R.id.TheMessage)).setText(R.string.IDSC_GROUPNEWNAME);
        }
        /**
         * Counts the misses first to size the array, then fills it in a second pass with the same
         * IsCorrect test, tagging the new entries with the Drill origin.
         */
        protected void OnDone(String name)
        {
            //  create new group
            //  add wrong guesses there
            int all = 0;
            for (Guessable g : m_Guesses)
            {
                if (!g.IsCorrect()) all++;
            }
            GroupFile.Fave faves[] = new GroupFile.Fave[all];
            int who = 0;
            for (Guessable g : m_Guesses)
            {
                if (!g.IsCorrect()) faves[who++] = g.TheFave;
            }
            Main().CreateGroup(name, faves, GroupFile.Fave.Origin.Drill);
            Toast.makeText(getContext(), R.string.IDS_GROUPCREATED, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the checked radio id to its slot, stores it as the answer and advances at once.
     */
    private void OnChecked(int which)
    {
        // clearCheck reports -1, and changes made by NextFrame arrive while the guard is on;
        // neither counts as an answer.
        if (which == -1 || m_bChangingGuess) return;
        for(int i = 0; i < 4; i++)
        {
            if (m_R[i].getId() == which)
            {
                m_Guesses[m_Pos].Guess = i;
                OnNext();
                return;
            }
        }
    }

    private static native String RenderTango(long hash, boolean nick);

    private static native String RenderTangoJText(long hash);

    private static String RenderKanji(GroupFile.Fave f, int what)
    {
        return  DB.GetKanjiForDrill(f.Nomer, what);
    }

    /**
     * For nicknames the user's own nickname from the user database wins; otherwise the native
     * rendering is used.
     */
    String RenderTangoEx(long hash, boolean nick) {
        if (nick) {
            String tango = Main().UserDB().GetNick(hash);
            if (tango != null) return tango;
        }
        return RenderTango(hash, nick);
    }

    /**
     * Loads the group's entries for the chosen guess kind, renders both texts of each and starts
     * the drill if at least four render. Returns false otherwise, so the caller can show the
     * not-enough-kanji alert.
     */
    private boolean SetupKanjiDrill(int nGroup, Type t, View v)
    {
        m_GroupNo = nGroup;
        SharedPreferences prefs = GetPrefs();

        // The stored preference is an index into Filter's values; "0" picks the first.
        GroupFile.Filter eFilter = GroupFile.Filter.values()[Integer.parseInt(prefs.getString("KanjiDrillFilter","0"))];

        int ct = m_GuessWhat;
        // m_GuessWhat doubles as the index into ContentFilter, so its values must line up with the
        // Nick, Kun and On buttons.
        GroupFile.Fave FaveArray[] = Main().GetGroupKanjiArray(nGroup, eFilter, GroupFile.ContentFilter.values()[ct]);

        ArrayList<RenderedFave> rendered = new ArrayList<RenderedFave>(FaveArray.length);

        for (GroupFile.Fave f : FaveArray)
        {
            RenderedFave rf;
            if (f.Tango())
            {
                String jstring = RenderTangoJText(f.Hash);
                // Words take their text from the hash: nickname rendering when guessing nicknames,
                // and the non-nick rendering as the extra line.
                rf = new RenderedFave(f,  jstring, RenderTangoEx(f.Hash, ct == 0), m_WithReading ? RenderTangoEx(f.Hash, false) : null);

                // A word with no Japanese text is reported together with the group file, sent as
                // hex or as a "(no file)" or "(read error)" note.
                if (jstring == null)
                {
                    String groupfile = "(no file)";
                    File f1 = new File(Main().getDir("Data", Context.MODE_PRIVATE), "Groups.ksg");
                    if (f1.exists())
                    {
                        byte[] data = Util.ReadBinaryFile(f1);
                        groupfile = data == null ? "(read error)" : Util.ToHex(data);
                    }
                    App().SendDebugReport("BadTangoFaveInDrill", String.format("GroupNo=%d\nHash=%d\nGroup file\n%s", nGroup, f.Hash, groupfile));
                }
            }
            else
            {
                // Kanji use their string by Nomer as the Japanese text, the rendering for the
                // guess kind as the other text and the rendering for what=10 as the extra line.
                rf = new RenderedFave(f, DB.StringByNomer(f.Nomer), RenderKanji(f, ct), m_WithReading ? RenderKanji(f,10) : null);
            }
            // Entries missing either text are dropped here, so they can never become a prompt or
            // an option.
            if (rf.GotText())
                rendered.add(rf);
        }

        // Four is the minimum asked for before a drill starts.
        if (rendered.size() < 4)
            return false;
        else
            SetupKanjiDrill(rendered, ct, v);
        return true;
    }

    /**
     * Builds one question per rendered entry in shuffled order, then shows the drill layout.
     */
    private void SetupKanjiDrill(ArrayList<RenderedFave> rendered, int ct, View v)
    {
        int num = rendered.size();

        // Shuffled once, so question order and option indices both refer to this array.
        final ArrayList<RenderedFave> array = Combi.PermuteBy(rendered, Combi.Permute(num, num));
        final String []r = new String[num];
        // r holds the option texts: Japanese text in reverse mode, the reading or meaning
        // otherwise.
        for (int i = 0; i < num; i++) r[i] = array.get(i).JR(m_bReverse).trim();

        // decides whether other may be offered as a wrong guess for item
        PredicateNN rule = (item, other) -> {
            // Outside reverse mode a text already held by an earlier entry other than the item is
            // skipped, so each text is offered once; for example with r = ka, ki, ka and item 1,
            // entry 0 is allowed and entry 2 is not. In both modes an entry whose reading matches
            // the item's, ignoring case, is rejected.
            if (!m_bReverse) {
                for (int i = 0; i < other; i++) {
                    //  duplicate
                    if (i != item && r[i].compareToIgnoreCase(r[other]) == 0) return false;
                }
            }
            //  same kanji, but presumably different comment
            if (array.get(item).RText().compareToIgnoreCase(array.get(other).RText()) == 0) return false;
            return true;
        };
        m_Guesses = new Guessable[num];
        for (int i = 0; i < num; i++) {
            Guessable g = new Guessable();
            g.TheChar = array.get(i).JR(!m_bReverse);
            g.TheFave = array.get(i).Fave();
            g.TheSubchar = array.get(i).m_Extra;

            // Candidates are all other indices the rule allows; when more than three remain, three
            // are picked.
            ArrayList<Integer> options = Combi.RangeExcept(num, i, rule); // get all possible wrong guesses
            if (options.size() > 3) options = Util.Box(Combi.Permute(options, 3)); // leave just 3 of them

            //  insert correct guess

            options.add(i);
            // Can be below 4 when a group has few distinct texts; NextFrame then hides the unused
            // radio buttons.
            g.GuessCount = options.size();

            int []modest_perm = Combi.Permute(g.GuessCount, g.GuessCount);
            int []inv = Combi.Inverse(modest_perm);

            // The right index is appended last, so its slot after the shuffle is the inverse at
            // GuessCount - 1.
            g.Correct = inv[g.GuessCount - 1];	//	last one actually

            ArrayList<Integer>wrong = Combi.PermuteBy(options, modest_perm);
            for (int ww = 0; ww < g.GuessCount; ww++) g.Guesses[ww] = r[wrong.get(ww)];

            m_Guesses[i] = g;
        }

        // Shown only after every question is built, then laid out for the current orientation.
        setContentView(v);
        SetupOrientation();

        m_Prog.setMax(num-1);
        m_Pos = 0;
        NextFrame();
    }

    /**
     * Starts a group drill for the group chosen from the list, with the layout built beforehand,
     * or warns when the group yields fewer than four items.
     */
    private class KanjiSetupOnClick implements AdapterView.OnItemClickListener
    {
        private Type m_Type;
        private View m_Layout;
        public KanjiSetupOnClick(Type t, View v) { m_Type = t; m_Layout = v; }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which,
                                long id) {
            if (!SetupKanjiDrill(which,m_Type,m_Layout))
            {
                AlertDialog alert= new AlertDialog.Builder(getContext())
                        .setMessage(R.string.IDS_NOFOURKANJIINGROUP)
                        .setCancelable(true)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton("OK", null)
                        .create();
                alert.show();
            }
        }
    }

    /**
     * Lists missed questions with the prompt and its right answer; the Japanese font goes to the
     * answer in reverse mode and to the prompt otherwise.
     */
    class WrongsAdapter extends ArrayAdapter<Guessable>
    {
        public WrongsAdapter(Context ctx, Guessable []guesses)
        {
            super(ctx, R.layout.kanjiitem, R.id.TheKanji, guesses);
        }

        public View getView(int which, View v, ViewGroup vg)
        {
            if (v == null)
                v = getLayoutInflater().inflate(R.layout.kanjiitem, vg, false);

            Guessable g = getItem(which);

            ((TextView)v.findViewById(R.id.TheKanji)).setText(g.TheChar);
            ((TextView)v.findViewById(R.id.TheNick)).setText(g.GetCorrectGuess());
            Util.SetJFont(v, m_bReverse ? R.id.TheNick : R.id.TheKanji);

            return v;
        }
    }
    /**
     * Arranges the drill page for landscape or portrait.
     */
    @Override
    public void SetupOrientation(boolean bLandscape)
    {
        // Only the drill page has NavButtons, so on the type, guess-kind or results pages nothing
        // is changed.
        if (findViewById(R.id.NavButtons) == null)
            return;

        LLOriHV(R.id.TopLL,bLandscape);
        LLOriHV(R.id.MidPanel,bLandscape);

        LLOriVH(R.id.NavButtons,bLandscape);
        LLOriVH(R.id.KanjiButtons, bLandscape);

        View gp = findViewById(R.id.GuessPanel);
        if (gp != null) ((LinearLayout.LayoutParams)gp.getLayoutParams()).gravity = bLandscape ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL;

        ViewW(R.id.TopPanel, bLandscape, -1, 0);
        ViewW(R.id.DrillBottomButtons,bLandscape,-1,-2);
    }

}
