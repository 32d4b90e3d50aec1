/*
 * Dialog that shows offline SOD download progress. It registers itself as the single
 * OfflineSODThread listener when built and unregisters in dismiss. Each progress call carries the
 * current count and the total.
 */
package ru.welverix;

import android.widget.ProgressBar;
import android.widget.TextView;

import ru.welverix.util.Callback;

// Отображение прогресса офлайн-загрузки порядка черт
public class SODDownloadDlg extends DialogBase implements Callback<int[]> {
    public SODDownloadDlg(final Main main)
    {
        super(main);
        setTitle(R.string.IDS_DOWNLOADTITLE);
        setCancelable(true);
        setContentView(R.layout.soddownload);

        m_ProgBar = (ProgressBar)findViewById(R.id.TheProgress);
        m_ProgMsg = (TextView) findViewById(R.id.Progress);

        // This registration must be undone by dismiss.
        OfflineSODThread.SetListener(this);
    }

    /**
     * Ignored while hidden or when total is not positive. For 37 of 150, the bar is set to 37/150
     * and the text shows 24 percent.
     */
    public void Call(int[] progress){
        if (isShowing()){
            int nCurrent=progress[0], total=progress[1];
            if (total>0) {
                // Fixme: Если появится желание сделать этот экземпляр одним на все вызовы,
                // добавить возврат к нормальному диалогу по началу скачки

                if (nCurrent>=total){
                    // Последнее сообщение означает окончание загрузки
                    setContentView(R.layout.sodddownloaddone);
                    // The done layout has no progress views, so the references are dropped.
                    m_ProgBar = null;
                    m_ProgMsg = null;
                } else {
                    m_ProgBar.setIndeterminate(false);
                    m_ProgBar.setMax(total);
                    m_ProgBar.setProgress(nCurrent);
                    m_ProgMsg.setText(getContext().getString(R.string.IDSC_DOWNLOADPROGRESS, (nCurrent*100)/total));
                }
            }
        }
    }

    public void dismiss() {
        // Unregisters before closing, so progress stops reaching a dead dialog.
        OfflineSODThread.SetListener(null);
        super.dismiss();
    }

    private ProgressBar m_ProgBar;
    private TextView m_ProgMsg;
}
