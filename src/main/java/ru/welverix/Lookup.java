/*
 * Runs a lookup on the text passed in EXTRA_TEXT through the native Search and shows the outcome
 * as one alert dialog chosen by the result Flags. Cancelling the dialog or pressing any of its
 * buttons finishes the activity, so the activity lives only as long as its dialog. Buttons hand
 * the chosen hit to App methods that display it or add it to a group.
 */
package ru.welverix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import ru.welverix.util.SearchResults;
import ru.welverix.util.Util;

public class Lookup extends Activity
{
	/**
	 * Shared by every launch and filled by Search. onCreate calls Reset once the dialog is built,
	 * so any value a button action needs is first copied into a final local.
	 */
	private static SearchResults s_Res = new SearchResults();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String term = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (term == null)
			finish();
		else
		{
			SearchResults res = Search(term, s_Res);
			switch (res.Flags)
			{
			case SearchResults.TRES_BADKANJI:
				Alert(R.string.IDS_UNKNOWNKANJI);
				break;
				
			case SearchResults.TRES_MAYBEMEANING:
				Alert(R.string.IDS_BADTANGOREADING);
				break;

			case SearchResults.TRES_COMPOUNDS:
				if (res.s != null)
				{
					final int count = res.n;
					final String reading = res.s;
					// The group button is offered only when count is exactly 1, and it then adds
					// the tango whose hash THash(0) returns.
					Alert(reading, null,
						R.string.IDS_MOREDETAILS, () -> App().TangoByReadingDisplay(this, reading, null),
						R.string.IDSC_NEWGROUP, (count != 1 ? null :
							() -> App().AddTangoToGroup(THash(0))));
				}
				else
					Alert(R.string.IDS_LOOKUPNOTFOUND);
				break;

			case SearchResults.TRES_BADREADING:
				Alert(R.string.IDS_INVALIDCHARSINREADING);
				break;

			case SearchResults.TRES_KANJI:
				if (res.a.length > 1) // Multiple hits
				{
					final int[] arr = res.a;
					// One line per hit, built from two DB calls joined by a tab. The details
					// button opens all hits together.
					String items = "";
					for (int i = 0; i < res.a.length; ++i)
					{
						if (items.length() > 0)
							items += "\n";
						items += DB.StringByNomer(arr[i]) + "\t" + DB.GetNick(arr[i]);
					}
					Alert(items, null, R.string.IDS_MOREDETAILS, () -> App().EntriesDisplay(this, Util.EnnarrowArray(arr), null), 0, null);
				}
				else // 1 Hit
				{
					final int nomer = res.a[0];
					String[] infos = RenderKanji(nomer);
					// display an alert
					String text = DB.GetNick(nomer);
					if (infos[0] != null && infos[0].length() > 0)
						text += "\n" + infos[0];
					if (infos[1] != null && infos[1].length() > 0)
						text += "\n" + infos[1];
					Alert(text, DB.StringByNomer(nomer),
							R.string.IDSC_ENTRY, ()->App().EntryDisplay(this,(short)nomer), 
							R.string.IDSC_NEWGROUP, ()->App().AddKanjiToGroup((short)nomer));
				}
				break;
			}

			res.Reset();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}


	private void Alert(int msg)
	{
		// Cancelling finishes the activity, so a message-only dialog ends the lookup.
		new AlertDialog.Builder(this).setMessage(msg).setCancelable(true).setOnCancelListener(dlg -> finish()).create().show();
	}

	private void Alert(String msg, String title, int infoText, Runnable infoAction, int groupText, Runnable groupAction)
	{
		AlertDialog.Builder bd = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setCancelable(true).setOnCancelListener(dlg -> finish())
				.setPositiveButton(getString(infoText), (dlg, which) -> { infoAction.run(); finish(); });
		// With no group action the neutral button is left out. Each button runs its action and
		// then finishes the activity.
		if (groupAction != null)
			bd = bd.setNeutralButton(groupText, (dlg, which) -> { groupAction.run(); finish(); });
		bd.create().show();            
	}

	private App App()
	{
		return (App)getApplication();
	}

	// Actual work routines
	private static native SearchResults Search(String term, SearchResults res);
	private static native String[] RenderKanji(int nomer);
	private static native long THash(int index);
	
	// Debug
	public static void OnDebug() { }
}
