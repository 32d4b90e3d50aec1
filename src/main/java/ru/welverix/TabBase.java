/*
 * Base for tab controllers that wrap the Main activity as their context and hold the tab's root
 * view. It gives them helpers for alert dialogs, hiding the soft keyboard, reading trimmed input,
 * finding views under the root, changing width and visibility, preferences and the clipboard. It
 * also adds a tap-to-clear icon to edit fields through one static touch listener. The
 * Main.TabController callbacks default to doing nothing, with menus enabled.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welverix.util.Util;
import ru.welverix.util.Util21;

public abstract class TabBase extends ContextWrapper implements Main.TabController {
    protected View m_vw;

    protected static final int RESF_TANGO = 0x80000000;

    public TabBase(Main main, View vw) {
        super(main);
        m_vw = vw;
    }

    public TabBase(Main main) {
        super(main);
        // Tabs built without a view must not call findViewById or the helpers that use it, since
        // these go through m_vw.
        m_vw = null;
    }

    //////////////////////////////
    // common functions

    protected Main Main() {
        // The base context is always the Main given to the constructor, so this cast holds.
        return (Main)getBaseContext();
    }

    protected App App() {
        return Main().App();
    }

    static private void Alert(AlertDialog.Builder bld) {
        // The OK button has a null listener, so it only dismisses the dialog, as does Back because
        // the dialog is cancelable.
        AlertDialog ad = bld
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNeutralButton("OK", null)
            .create();
        ad.show();
    }

    protected void Alert(int id){
        Alert(new AlertDialog.Builder(this).setMessage(id));
    }

    public static void Alert(Context context, int id) {
        Alert(new AlertDialog.Builder(context).setMessage(id));
    }

    protected void Alert(String s) {
        Alert(new AlertDialog.Builder(this).setMessage(s));
    }

    protected void SIPOff() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the token of the activity's decor view, so the keyboard is hidden whichever view
        // has focus.
        imm.hideSoftInputFromWindow(
                Main().getWindow().getDecorView().getWindowToken(), 0, null);
    }

    protected String GetText(EditText et) {
        String text = et.getText().toString().trim();
        // Text that is empty or only whitespace is returned as null, so callers test for null and
        // not for "".
        if (text.length()<=0) 
            return null;
        return text;
    }

    protected byte[] GetText1251(EditText et){
        return Util.ToCP1251(GetText(et));
    }

    protected View findViewById(int id) {
        return m_vw.findViewById(id);
    }

    protected LayoutInflater getLayoutInflater() {
        return Main().getLayoutInflater();
    }

    protected MenuInflater getMenuInflater() {
        return Main().getMenuInflater();
    }

    SharedPreferences GetPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    SharedPreferences.Editor GetPrefsEdit() {
        return GetPrefs().edit();
    }

    protected ClipboardManager GetClipboard() {
        return (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    }

    protected void Feature(Feat feat) {
        Main().Feature(feat);
    }

    protected EditText ETById(int id) {
        return (EditText) findViewById(id);
    }

    protected LinearLayout LLById(int id) {
        return (LinearLayout) findViewById(id);
    }

    protected TextView TVById(int id) {
        return (TextView) findViewById(id);
    }

    private static Drawable s_EditClear = null;

    protected void EnableEditClear(EditText et) {
        // The drawable is loaded once and kept in a static field, shared by every tab and field.
        if (s_EditClear == null)
            s_EditClear = Util21.GetDrawable(this, R.drawable.editclear);

        et.setCompoundDrawablesWithIntrinsicBounds(null, null, s_EditClear, null);
        et.setOnTouchListener(s_OnClearableEditTouch);
    }

    private static View.OnTouchListener s_OnClearableEditTouch =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    // Acts only on finger-up. All other events return false so that normal editing
                    // goes on.
                    if (e.getAction() != MotionEvent.ACTION_UP)
                        return false;

                    EditText et = ((EditText)view);
                    // Index 2 is the right-hand drawable that EnableEditClear set, so this
                    // listener expects that drawable to be present. With a width of 400 px and a
                    // 48 px icon, a tap at x ≥ 352 clears the field.
                    int x = et.getWidth() - et.getCompoundDrawables()[2].getBounds().width();
                    if (e.getX() >= x) {
                        et.setText("");
                        return true;
                    }
                    return false;
                }
    };

    protected LinearLayout.LayoutParams ParamsInLL(int id) {
        return (LinearLayout.LayoutParams) findViewById(id).getLayoutParams();
    }

    protected void ChangeLLWidth(int id, int w) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) LLById(id).getLayoutParams();
        // Changes the params object in place. Nothing here requests a new layout.
        lp.width = w;
    }

    protected void Shim(int id, int id2, boolean show) {
        // Shows id2 and hides id when show is true, and the reverse when it is false.
        findViewById(id2).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(id).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void SetWidth(int id, int w) {
        ParamsInLL(id).width = w;
    }

    protected void ShowById(int id, boolean show) {
        findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected boolean Visible(int id) {
        return findViewById(id).getVisibility() == View.VISIBLE;
    }

    //////////////////////////////
    // Main.TabController

    @Override
    public boolean NeedMenu() {
        // By default a tab has a menu. All the other callbacks below do nothing, return false or
        // return null.
        return true;
    }

    @Override
    public void OnPrepareDialog(int id, Dialog dlg) {

    }

    @Override
    public boolean OnTryDismiss() {
        return false;
    }

    @Override
    public Dialog OnCreateDialog(int id) {
        return null;
    }

    @Override
    public boolean SupportsShake() {
        return false;
    }

    @Override
    public void OnShake() {

    }

    @Override
    public void OnActivate() {

    }

    @Override
    public void OnPrefsUpdate(SharedPreferences prefs) {
    }
}
