/*
 * Shows a kanji stroke-order animation from one of up to three sources. Each source is enabled by
 * a bit in the shared s_si record, which DB.GetSODInfo fills. Checking a source calls Display,
 * which plays a stored GIF when one loads. Otherwise Display starts DownloadThread, which tries a
 * primary URL and then a fallback, and posts the result back through m_Done. GIFs are decoded
 * natively by LoadGIF, which calls back into StartImage and AddFrame to fill the MovieView.
 * SetupOrientation arranges the layout for the current orientation and hides the offline buttons
 * once offline mode is set.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.welverix.util.DownloadProgressDialog;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.MovieView;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class StrokesDlg extends OriDialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * A single static record is shared by all dialogs, and each constructor overwrites it.
	 */
	static private DB.SODInfo		s_si=new DB.SODInfo();
	/**
	 * The array index is the source number and also the bit position in s_si.Map.
	 */
	static private final int		SourceIDs[]={R.id.Yoshida, R.id.WWWJDIC, R.id.Kakijun};
	/**
	 * On SDK 13 and later, frames are decoded and stored as ARGB_8888; earlier levels use
	 * ARGB_4444.
	 */
	static private boolean			s_bHighColor=Util.SDKLevel()>=13;

	private RadioGroup		m_Source;
	private MovieView		m_mv;
	private ProgressDialog	m_pd;
	/**
	 * Created on the constructing thread, so the runnables posted to it run there in posting
	 * order.
	 */
	private Handler			m_Done=new Handler();
	private boolean			m_AlreadyOffline;

	public StrokesDlg(final Main m, int nSOD) {
		super(m);

		try {
			setTitle(R.string.IDS_STROKESTITLE);
			setContentView(R.layout.strokes);

			DB.GetSODInfo(nSOD, s_si);

			m_mv    =(MovieView)findViewById(R.id.TheMovie);
	        m_Source=(RadioGroup)findViewById(R.id.Source);
	        m_Source.setOnCheckedChangeListener(this);

	        // SODMode 2 is the offline mode. It hides the offline buttons in SetupOrientation.
	        m_AlreadyOffline=Util.Prefs(getContext()).getInt("SODMode", 0)==2;//offline mode
	        ( (Button)findViewById(R.id.Offline    ) ).setOnClickListener(this);
	        ( (Button)findViewById(R.id.OfflineLand) ).setOnClickListener(this);
		} catch(Exception ex) {
			Main().LogAlert(ex, "StrokesDlg.StrokesDlg()", m);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
	    	//Wrap top horizontal layout to its content
			View comp=findViewById(R.id.TopLL);
			Util.WrapContentWidth(comp);
		} catch(Exception ex) {
		}
	}

	@Override
	public void show() {
		super.show();

		try {
			SetupOrientation(getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

			//Enable the available sources and check the first of them
			int nFirst=-1;
			for(int iSource=0; iSource<3; ++iSource) {
				// For example, Map=6 (binary 110) disables the first source, enables the other two
				// and checks the second.
				boolean fEnabled=(s_si.Map&(1<<iSource))!=0;
				final RadioButton frb=(RadioButton)findViewById(SourceIDs[iSource]);
				frb.setEnabled(fEnabled);
				if(fEnabled && nFirst==-1) {
					// The check is posted, so it runs after show() returns. Checking fires
					// onCheckedChanged, which starts Display.
					new Handler().post(new Runnable() { public void run() {frb.setChecked(true);} });
					nFirst=iSource;
				}
			}
		} catch(Exception ex) {
			Main().LogAlert(ex, "StrokesDlg.show()", getContext());
		}
	}

	private static int ToSourceID(int nID) {
		for(int iSource=0; iSource<SourceIDs.length; ++iSource) {
			if(SourceIDs[iSource]==nID)
				return iSource;
		}

		return -1;
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the group's current selection rather than checkedId. An unmatched id maps to -1.
		Display(ToSourceID(m_Source.getCheckedRadioButtonId()));
	}

	private static String GetSODURL(int nSource, boolean fFallback) {
		return SODBase.GetSODURL(s_si, nSource, fFallback);
	}

	private void Display(int nSource) {
		try {
			File fileLocal=SODBase.GetSODPath(s_si, nSource);
			File fileInternal=SODBase.GetSODPathSD(getContext(), s_si, nSource);

			// The path from GetSODPathSD wins when it exists, or when PullLegacyFile can supply
			// it. The other path is used only when that one is null or unavailable.
			if(fileInternal!=null && (SODBase.FileExists(fileInternal) || SODBase.PullLegacyFile(getContext(), fileInternal, s_si, nSource))) {
				// With fTry true, a file that fails to load returns false, so it is downloaded
				// again over the same path.
				if(DisplayFile(fileInternal, true))
					return ;
			} else if(SODBase.FileExists(fileLocal)) {
				if(DisplayFile(fileLocal, true))
					return ;
			}

			File fileSD=fileInternal!=null? fileInternal : fileLocal;

			//Not available locally, download it
			m_mv.Stop();

			// This runnable is posted before the thread starts, so on the same handler it runs
			// before the thread's completion runnable, and m_pd is set by then.
			m_Done.post(new Runnable() { public void run() {
				m_pd=new DownloadProgressDialog(getContext(), R.string.IDS_SODPROGRESS);
			}});

			new DownloadThread(Main().App(), fileSD, GetSODURL(nSource, false), GetSODURL(nSource, true)).start();
		} catch(Exception ex) {
			Main().LogAlert(ex, "StrokesDlg.Display()", getContext());
		}
	}

	private boolean DisplayFile(File file, boolean fTry) {
		// LoadGIF returns null on success and error text otherwise.
		String sErr=LoadGIF(file.getAbsolutePath(), s_bHighColor);
		if(sErr==null)
			m_mv.Start();
		else {
			// In the probing case the caller falls back to a download, so no error is shown.
			if(fTry)
				return false;

			m_mv.Stop();
			HTTPMail.Mail("[android][debug]", "DebugReport BADSOD\n\nData:\n"+sErr+"\n"+file.getName());
			new AlertDialog.Builder(getContext()).setMessage(R.string.IDS_BADSOD).setCancelable(true).create().show();
		}

		// Returns false only for a failed probe. A shown animation and a reported error both
		// return true.
		return true;
	}

	class DownloadThread extends SafeThread {
		private File		m_File;
		private String		m_URL;
		private String		m_FallbackURL;

		DownloadThread(App a, File file, String url, String url2) {
			super(a, "SODDL");
			m_File=file;
			m_URL=url;
			m_FallbackURL=url2;
		}

		private boolean Download(String url) {
			HttpClient hc=null;
			try {
				if(Util.SDKLevel()<=8) {//older platforms go through Apache HttpClient
					hc=new DefaultHttpClient();
					HttpGet hget=new HttpGet(url);

					HttpResponse resp=hc.execute(hget);

					// Only status 200 with a Content-Type of exactly "image/gif" is accepted. A
					// missing header throws and is caught below as a failure.
					if(resp.getStatusLine().getStatusCode()!=200 || !resp.getFirstHeader("Content-Type").getValue().equals("image/gif"))
						return false;

					SODBase.WriteSODFile(resp, m_File);
				} else {
					HttpURLConnection conn=null;
					InputStream is=null;
					try {
						URL urlInst=new URL(url);

						conn=(HttpURLConnection)urlInst.openConnection();

						if(conn.getResponseCode()!=200 || !conn.getContentType().equals("image/gif"))
							return false;

						is=conn.getInputStream();

						SODBase.WriteSODFile(is, m_File);
					} finally {
						if(is!=null)
							is.close();
						if(conn!=null)
							conn.disconnect();
					}
				}
			} catch(Exception ex) {//any network or file error
				return false;
			} finally {
				if(hc!=null)//releases its connection and the response
					hc.getConnectionManager().shutdown();
			}

			return true;
		}

		@Override
		public void run() {
			// The fallback URL is fetched only when the primary fails.
			final boolean Got=Download(m_URL) || Download(m_FallbackURL);

			m_Done.post(new Runnable() { public void run() {
				// Runs on the handler's thread, so the dialog can be touched here. A final load
				// failure is mailed and shown, not retried.
				if(m_pd.isShowing())
					m_pd.dismiss();
				m_pd=null;

				if(Got)
					DisplayFile(m_File, false);
				else
					new AlertDialog.Builder(getContext()).setMessage(R.string.IDS_SODDLERROR).setCancelable(true).create().show();
			}});
		}
	}

	private native String LoadGIF(String sFile, boolean fHighColor);

	//Called from the native GIF loader
	private void AddFrame(int nFrame, int x, int y, int w, int h, int duration, byte[] rgPixels) {
		// The native loader must supply w*h*4 bytes for ARGB_8888 or w*h*2 for ARGB_4444. For
		// example, a 100x100 high-colour frame needs 40000 bytes, or copyPixelsFromBuffer throws.
		Bitmap bm=Bitmap.createBitmap(w, h, s_bHighColor?Bitmap.Config.ARGB_8888:Bitmap.Config.ARGB_4444);
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(rgPixels));//copyPixelsFromBuffer() should be perfectly OK for any word order, as long as the buffer and the bitmap are using the same one
		m_mv.AddFrame(bm, x, y, nFrame, duration);
	}

	//Called from the native GIF loader
	private void StartImage(int nLoops) {
		// Called before the frames, to clear the movie and set its loop count.
		m_mv.Reset(nLoops);
	}

	public 		void onClick(View v) {//only the 'offline' buttons there
		// The mode is read again on each click, because it may have changed since the dialog
		// opened.
		m_AlreadyOffline=Util.Prefs(getContext()).getInt("SODMode", 0)==2;//offline mode
		if(m_AlreadyOffline)
			((Button)v).setEnabled(false);
		else
			Main().OfflineSODs();
	}

	@Override
	public void SetupOrientation(boolean fLandscape) {
		if(m_AlreadyOffline) {
			// In offline mode these stay hidden in both orientations; otherwise the calls below
			// choose them by orientation.
			Gone(R.id.OfflineLand);
			Gone(R.id.Offline);
			Gone(R.id.Spring); //spacer is not needed without the offline buttons
		}

		if(!Util.Pad()) {
			LLOriHV(R.id.TopLL, fLandscape);
    	    LLOriVH(R.id.Source, fLandscape);
    	    ViewH(R.id.Source, fLandscape, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	    final float fD=Util.Density();

    	    // The sizes scale with density. At 1.5, 3*1.5=4.5 truncates to 4 px, and the other two
    	    // become 390 and 330 px.
    	    final int	SepSize=(int)(3*fD);//3 mdpi px wide/high
    	    final int	SmallMovieSide=(int)(260*fD);
        	final int	LargeMovieHeight=(int)(220*fD);

        	if(!m_AlreadyOffline) {
        		OnlyLandscape(R.id.Spring, fLandscape);
        		OnlyLandscape(R.id.OfflineLand, fLandscape);
        		OnlyPortrait(R.id.Offline, fLandscape);
    		}

    		ViewWH(R.id.TSep, fLandscape, SepSize, LinearLayout.LayoutParams.MATCH_PARENT);
    		OnlyPortrait(R.id.BSep, fLandscape);

    		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)m_mv.getLayoutParams();
    		// In landscape the movie is 260 dp wide and 220 dp high. In portrait it fills the
    		// width and is 260 dp high.
    		lp.width =(fLandscape)? SmallMovieSide : LinearLayout.LayoutParams.MATCH_PARENT;
    		lp.height=(fLandscape)? LargeMovieHeight : SmallMovieSide;
    		m_mv.setLayoutParams(lp);
    	}
	}
}
