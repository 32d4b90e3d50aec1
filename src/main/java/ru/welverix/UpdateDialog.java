/*
 * Builds an update offer from the update layout, filling in the new version in the title and the
 * features text. Download asks Main to fetch the update and then closes the dialog; Cancel only
 * closes it.
 */
package ru.welverix;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpdateDialog extends DialogBase {
	public UpdateDialog(Main main, String sNewVer, String sFeatures) {
		super(main);

		LayoutInflater li=getLayoutInflater();

		LinearLayout ll=(LinearLayout)li.inflate(R.layout.update, null, false);

		TextView tv=(TextView)ll.findViewById(R.id.Title);
		// The IDS_NEWVER string is used as a format, with sNewVer filling its placeholder.
		tv.setText(String.format(main.getString(R.string.IDS_NEWVER), sNewVer));

		tv=(TextView)ll.findViewById(R.id.NewFeatures);
		tv.setText(sFeatures);

		Button btn=(Button)ll.findViewById(R.id.Download);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main().DownloadUpdate();
				dismiss();
			}
		});

		btn=(Button)ll.findViewById(R.id.Cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		setTitle(R.string.IDS_APPTITLE);
		setContentView(ll);
	}
}
