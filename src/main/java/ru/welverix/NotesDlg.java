/*
 * Builds a vertical layout with a multi-line editor prefilled with the current note and an even
 * OK/Cancel row. Both buttons share one onClick, which tells them apart by comparing the clicked
 * view with the kept OK button.
 */
package ru.welverix;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Editor of the user's note on the shown kanji. OK hands the text to the entry, or null when it
 * was emptied, which deletes the note; Cancel changes nothing.
 */
public class NotesDlg extends DialogBase implements View.OnClickListener
{
	private final Entry m_Entry;
	private final EditText m_Edit;
	private final Button m_OK;

	public NotesDlg(Entry entry, String notes)
	{
		super(entry.Main());
		m_Entry = entry;
		setTitle("Notes");

		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		m_Edit = new EditText(getContext());
		m_Edit.setMinLines(3);
		m_Edit.setText(notes);
		ll.addView(m_Edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(getContext());
		m_OK = new Button(getContext());
		m_OK.setText(android.R.string.ok);
		m_OK.setOnClickListener(this);
		Button cancel = new Button(getContext());
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(this);
		// Width 0 with weight 1 on both buttons splits the row evenly.
		buttons.addView(m_OK, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ll.addView(buttons);

		setContentView(ll);
	}

	@Override
	public void onClick(View v)
	{
		if (v == m_OK)
		{
			String s = m_Edit.getText().toString();
			// Whitespace-only text counts as empty, but other text is passed untrimmed, so "  hi "
			// arrives as typed.
			m_Entry.OnNotesChange(s.trim().length() > 0 ? s : null);
		}
		// Runs for both buttons, after OnNotesChange for OK.
		dismiss();
	}
}
