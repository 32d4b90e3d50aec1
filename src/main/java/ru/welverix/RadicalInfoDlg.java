/*
 * A dialog that shows a radical's HTML page in a WebView. Its Client reloads the page in place for
 * "r" links and dismisses the dialog for "k" links. A context button opens a popup whose commands
 * close the dialog and are then passed to the sink with the radical ID. If the WebView cannot be
 * created, the dialog shows only an empty layout under its title.
 */
package ru.welverix;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ru.welverix.util.CallbackN;
import ru.welverix.util.RadInfoUtil;
import ru.welverix.util.Util;

public class RadicalInfoDlg extends DialogBase implements View.OnClickListener {

	private int m_RID;
	private RadInfoUtil.ContextMenuSink m_Sink;
	private short m_PosID;
	private WebView m_wv;

	public RadicalInfoDlg(Main main, int rid, RadInfoUtil.ContextMenuSink sink) {
		super(main);
		m_RID = rid;
		m_Sink = sink;
		// The position ID is read once here and later passed to the popup menu.
		m_PosID = main.SearchTab().GetRadPosID(rid);
		
        RelativeLayout mainLayout = new RelativeLayout(main);
        
        m_wv = Util.TryCreateWebView(main, null, mainLayout);
        // Everything that needs the WebView is skipped when creation fails, so m_wv may stay null.
        if (m_wv != null) {
	        m_wv.setId(R.id.TheWeb);
	    	m_wv.setTag("RadicalInfoDlg");
	        m_wv.setWebViewClient(new Client());
	
	        (m_wv.getSettings()).setBuiltInZoomControls(GetPrefs().getBoolean("ZoomControls", true));  
	        mainLayout.addView(m_wv);
	
	        RadInfoUtil.CreateRadicalContextMenuButton(mainLayout, this);
	        LoadRadicalInfo(rid);
        }
        
        setTitle(R.string.IDS_RADINFOTITLE);
		setContentView(mainLayout);
	}

	@Override
	public void onClick(View v) {
		CallbackN callback = cmd -> {
			// The dialog is dismissed before the command is forwarded to the sink.
			dismiss();
			RadInfoUtil.OnContextMenuCommand(cmd, m_Sink, m_RID);
		};
		RadInfoUtil.ShowPopup(getContext(), v, callback, m_PosID);
	}

	void LoadRadicalInfo(int rid)
	{
		if (m_wv != null)
			m_wv.loadDataWithBaseURL(
				"file:///android_asset/web/", DB.RenderRadical(rid), "text/html", "utf-8", null);
	}
	
	class Client extends RadicalInfoClient {

		public Client() {
			// The dialog's own Main is used for "k" navigation to an entry.
			super(RadicalInfoDlg.this.Main());
		}
		
		@Override
		void OnInternalNav(int rid) {
			LoadRadicalInfo(rid);
		}
		
		@Override
		void OnExternalNav() {
			dismiss();
		}
	}
}
