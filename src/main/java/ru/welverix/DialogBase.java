/*
 * Base for the app's dialogs, giving subclasses typed access to the owning Main activity, its App,
 * feature recording, the default shared preferences and casting view lookups.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class DialogBase extends Dialog {

    protected DialogBase(Main cx) {
        super(cx);
    }

    protected DialogBase(Main cx, int theme) {
        super(cx, theme);
    }

    protected Main Main() {
        Context c = getContext();

        // getContext may return a wrapper around the Main passed to the constructor, so base
        // contexts are unwrapped until Main is reached.
        while (!(c instanceof Main))
            c = ((ContextWrapper) c).getBaseContext();

        return (Main) c;
    }

    protected App App() {
        return Main().App();
    }

    protected void Feature(Feat feature) {
        Main().Feature(feature);
    }

    protected SharedPreferences GetPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    protected Button BuById(int nid)    { return (Button)findViewById(nid); }
    protected LinearLayout LLById(int nid) {return (LinearLayout)findViewById(nid); }
}
