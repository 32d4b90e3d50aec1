/*
 * A no-title dialog that edits a favourite's name, starting from the current name and reporting
 * the new one through a callback when it closes.
 */
package ru.welverix;

import android.view.Window;
import android.widget.EditText;

import ru.welverix.util.Callback;

public class FaveRename extends DialogBase
{
    private Callback<String> m_Callback;
    private String m_sOrig;

    protected FaveRename(Main Main, String sOrig, Callback<String> cb)
    {
        super(Main);

        m_Callback = cb;
        m_sOrig = sOrig;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.faverename, null));

        EditText TheName = (EditText)findViewById(R.id.TheName);
        TheName.setText(sOrig);
    }

    @Override public void dismiss()
    {
        EditText TheName = (EditText)findViewById(R.id.TheName);
        String sResult = TheName.getText().toString();
        // This runs on every dismiss path. Empty text or an unchanged name leaves the callback
        // uncalled; for example, "abc" left as "abc" makes no call.
        if(sResult.length() > 0 && !sResult.equals(m_sOrig))
            m_Callback.Call(sResult);

        super.dismiss();
    }
}
