/*
 * Activity holding a single WebView that loads a bundled asset page.
 */
package ru.welverix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page named by the extra "file" (assets/web/<file>.html).
 */
public class Help extends Activity
{
	@Override
	protected void onCreate(Bundle inst)
	{
		super.onCreate(inst);
		WebView wv = new WebView(this);
		setContentView(wv);
		// With no "file" extra, string concatenation puts the text null into the path.
		wv.loadUrl("file:///android_asset/web/" + getIntent().getStringExtra("file") + ".html");
	}
}
