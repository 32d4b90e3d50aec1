/*
 * An abstract one-field name prompt. Subclasses get the trimmed text through OnDone, and the
 * dialog closes only after OnDone has run.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

abstract class PromptDlg extends Dialog implements View.OnClickListener {
	
	public PromptDlg(Context context) {
		super(context);
		setContentView(R.layout.grouprename);
        ((Button)findViewById(R.id.OK)).setOnClickListener(this);
		m_Edit = (EditText) findViewById(R.id.TheName);
	}

	EditText m_Edit;

	@Override
	public void onClick(View v) {
		String s = m_Edit.getText().toString().trim(); 
		// Empty or whitespace-only input leaves the dialog open and skips OnDone.
		if (s.length() > 0) {
			OnDone(s);
			dismiss();
		}
	}

	protected abstract void OnDone(String s);
}
