/*
 * Shows the radical popup menu and passes the id of the clicked item to a callback.
 * OnContextMenuCommand then routes that id to a ContextMenuSink, together with the radical value.
 * CreateRadicalContextMenuButton adds a borderless details button, pinned to the bottom-right
 * corner of the TheWeb view.
 */
package ru.welverix.util;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import ru.welverix.R;

public class RadInfoUtil
{
	public interface ContextMenuSink
	{
		void OnRadicalInfoMenuSelect(int radical);
		void OnRadicalInfoMenuCollapse(int radical);
	}
	
	static public void ShowPopup(Context ctxt, View v, final CallbackN callback, final int in_radicals)
	{
		PopupMenu menu = new PopupMenu(ctxt, v);
		menu.inflate(R.menu.rad);
		
		Menu smenu = menu.getMenu();
		
		// The info entry is hidden in every case, so only select and, where it applies, collapse
		// can be picked.
		smenu.findItem(R.id.RadInfo).setVisible(false);
		// When in_radicals is −1, there is nothing to collapse, so that entry is hidden.
		if (in_radicals == -1) smenu.findItem(R.id.RadCollapse).setVisible(false);
		
		menu.setOnMenuItemClickListener(item -> {
			callback.Call(item.getItemId());
			// Returning true marks the click as handled.
			return true;
		});
		
		menu.show();
	}

	static public ImageButton CreateRadicalContextMenuButton(RelativeLayout layout, final View.OnClickListener listener)
	{
		ImageButton radinfo = new ImageButton(layout.getContext());
		
		radinfo.setImageResource(R.drawable.details);
		if (listener != null) radinfo.setOnClickListener(listener);
		radinfo.setBackgroundColor(0);
		// The view is added first so that the RelativeLayout supplies default
		// RelativeLayout.LayoutParams. Before it is added, getLayoutParams would return nothing to
		// cast.
		layout.addView(radinfo);
		float density = Util.Density();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) radinfo.getLayoutParams();
		
		// The 24 dp margins are converted to pixels, for example 48 px at density 2.
		lp.rightMargin = lp.bottomMargin = (int)(24 * density);
		
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TheWeb);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.TheWeb);
		radinfo.setLayoutParams(lp);
		
		return radinfo;
	}

	public static void OnContextMenuCommand(int id, ContextMenuSink rsink, int in_radicals)
	{
		// Any id other than select or collapse is ignored.
		if (id == R.id.RadSelect)
			rsink.OnRadicalInfoMenuSelect(in_radicals);
		else
			if (id == R.id.RadCollapse)
				rsink.OnRadicalInfoMenuCollapse(in_radicals);
	}

}
