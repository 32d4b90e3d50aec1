/*
 * Lists the given file names under the folder's path; a tap closes the dialog and passes the
 * chosen name, joined to that folder, to the callback.
 */
package ru.welverix;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

import ru.welverix.util.Callback;

/**
 * Lets the user pick one of several files in a folder.
 */
public class ChooseDlg extends DialogBase
{
	public ChooseDlg(Main main, final File dir, final String[] names, final Callback<File> onChosen)
	{
		super(main);
		setTitle(dir.getPath());

		ListView lv = new ListView(main);
		lv.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener((parent, view, position, id) -> {
			// The dialog is gone before the callback runs.
			dismiss();
			onChosen.Call(new File(dir, names[position]));
		});
		setContentView(lv);
	}
}
