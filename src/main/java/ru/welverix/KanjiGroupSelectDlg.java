/*
 * Base for dialogs that pick a kanji group from the names Main supplies; subclasses call
 * DisplayGroupList with their own click handler. The Import button opens ImportDlg with this
 * dialog as its Runnable, and run() reloads the names into the same list view, keeping its click
 * listener.
 */
package ru.welverix;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public abstract class KanjiGroupSelectDlg extends OriDialog implements Runnable
{
	private class OnImport implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			(new ImportDlg(Main(), KanjiGroupSelectDlg.this)).show();
		}
	};

	private class KanjiSetupAdapter extends ArrayAdapter<String>
	{
		public KanjiSetupAdapter(Context context, String[] items)
		{
			super(context, android.R.layout.simple_list_item_1, items);
		}
	};

	public KanjiGroupSelectDlg(Main main)
		{ super(main); }

	public KanjiGroupSelectDlg(Main main, int theme)
		{ super(main, theme); }

	protected void DisplayGroupList(AdapterView.OnItemClickListener click)
	{
		String [] groups = Main().GetGroupNames(true);
		View view = getLayoutInflater().inflate(R.layout.drillsetup, null);
		ListView lv = (ListView)view.findViewById(R.id.TheList);
		((Button)view.findViewById(R.id.Import)).setOnClickListener(new OnImport());
		lv.setAdapter(new KanjiSetupAdapter(getContext(), groups));
		lv.setOnItemClickListener(click);
		setContentView(view);
	}

	@Override
	public void run()
	{
		ListView lv = (ListView)findViewById(R.id.TheList);
		// Must run after DisplayGroupList has set the content view, since only then does the list
		// view exist.
		lv.setAdapter(new KanjiSetupAdapter(getContext(), Main().GetGroupNames(true)));
	}
};
