package ru.welverix;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welverix.util.CallbackN;
import ru.welverix.util.LLWithGestures;
import ru.welverix.util.Util;

/** Role-less class with preview-bar related things. */
public class PreviewBar implements View.OnClickListener, CallbackN, Animation.AnimationListener {

	/** Sink for events from PreviewBar */
	public interface PreviewBarHost {
		/** Notifies about PreviewItem click */
		void OnPreviewBarItemClick(int item); 
	}
	
	private final PreviewBarHost m_Host;

	/** Root view */
	private final View m_Root;
	
	/** Preview bar */
	private final LinearLayout m_PreviewBar;
	
	// Object for preview button goes into Tag control. The following constants deal with it. 
	private final static int TOFFSET_MASK = (1<<23)-1;
	/**
	 * The top bit marks a tango entry. Without it the value is an entry number for
	 * DB.StringByNomer.
	 */
	private static final int RESF_TANGO = 1<<31;

	/** Anchor the bar is currently placed below */
	private int m_PreviewAnchorID = -1;
	
	/** Quick results array */
	private int[] m_PreviewResults;

	/** Text button text sizes. Dependent on length. */
	static final int[] Sizes = new int[] { 43, 21, 14 };
	
	/** Observes the PreviewBar and notifies Host. */
	public PreviewBar(LinearLayout previewBar, PreviewBarHost host, View root) {
		m_Host = host;
		m_PreviewBar = previewBar;
		m_Root = root;
	    // Every child of the bar must be a TextView.
	    for (int i=0; i<m_PreviewBar.getChildCount(); i++) {
	    	TextView b = (TextView) m_PreviewBar.getChildAt(i);
	    	b.setOnClickListener(this);
	    	Util.SetJFont(b);
	    }
	    
	    if (m_PreviewBar instanceof LLWithGestures)
	    	((LLWithGestures)m_PreviewBar).SetListener(this);
	}

	/** Prepares specified number of items */
	public void SetResultsCount(int n) {
		m_PreviewResults = new int[n]; 
	}
	
	public int[] Results()
	{
		return m_PreviewResults;
	}
	
	/** Whether anything visible right now */
	public boolean IsVisible() {
		return m_PreviewBar.getVisibility() == View.VISIBLE;
	}
	
	/** Hides the bar */
	public void Hide() {
		m_PreviewBar.setVisibility(View.GONE);
	}
	
	/**
	 * n must not exceed the results array length or the child count of the bar.
	 */
	protected void UpdatePreviewBar(int anchorID, int n)
	{
		int i;
		for (i=0; i<n; i++) {
			int code = m_PreviewResults[i];
			TextView b = (TextView) m_PreviewBar.getChildAt(i);

			String text;
			if ((code & RESF_TANGO) == 0)
				text = DB.StringByNomer(code);
			else {
				text = DB.TangoJText(code & ~RESF_TANGO);
				// Tango text is cut to two characters plus an ellipsis, so at most 3 characters.
				if (text.length() > 2)
					text = text.substring(0, 2) + '\u2026';
				// Keeps the flag and the low 23 bits and drops bits 23 to 30. For example,
				// (1<<31)|(5<<23)|7 becomes (1<<31)|7.
				code &= RESF_TANGO | TOFFSET_MASK;
			}
			b.setText(text);
			// The text must be 1 to 3 characters long. Lengths 1, 2 and 3 map to sizes 43, 21 and
			// 14.
			b.setTextSize(Sizes[text.length() - 1]); 
			b.setTag(code);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		}

		// Children past n are hidden so no stale results remain.
		for (; i < m_PreviewBar.getChildCount(); i++)
			m_PreviewBar.getChildAt(i).setVisibility(View.GONE);

		if (anchorID != -1)
			RepositionPreview(anchorID);
		m_PreviewBar.setVisibility(View.VISIBLE);
	}

	private void RepositionPreview(int anchorID) {
		// Placement is redone only when the anchor changes. ForgetAnchor forces the next call to
		// place it again.
		if (m_PreviewAnchorID != anchorID) {
			Util.PlaceBelow(m_PreviewBar, m_Root.findViewById(anchorID));
			m_PreviewAnchorID = anchorID;
		}
	}

	/** Forgets the anchor. In case of Theme change, for example. */
	public void ForgetAnchor() {
		m_PreviewAnchorID = -1;
	}
	
	public int AnchorID() {
		return m_PreviewAnchorID;
	}
	
	/** Slides the bar out; sign of [direction] tells which side. */
	@Override
	public void Call(int direction) {
		// Swipe handler. The bar slides a full width toward the swipe side over 100 ms, and
		// onAnimationEnd then hides it.
		View parent = (View)m_PreviewBar.getParent();
		float width = m_PreviewBar.getWidth();
		TranslateAnimation animation = new TranslateAnimation(0, direction > 0 ? width : -width, 0,0);
		animation.initialize((int) width, m_PreviewBar.getHeight(), parent.getWidth(), parent.getHeight());
		animation.setAnimationListener(this);
		animation.setDuration(100);
		m_PreviewBar.startAnimation(animation);		
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		m_PreviewBar.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	// preview bar item click
	@Override
	public void onClick(View v) {
		// The tag holds the value stored by UpdatePreviewBar, tango flag included.
		m_Host.OnPreviewBarItemClick((Integer) v.getTag());
	}
}
