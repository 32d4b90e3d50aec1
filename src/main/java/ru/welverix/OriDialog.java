/*
 * Base dialog that lays itself out for the current screen orientation. onStart applies the layout
 * and registers with Main as an orientation listener, and onStop unregisters it, so the dialog
 * receives orientation changes only while it is started. Subclasses implement
 * SetupOrientation(boolean) using the protected helpers, which switch LinearLayout direction, size
 * and visibility by a landscape flag.
 */
package ru.welverix;

import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

public abstract class OriDialog extends DialogBase implements Main.TabWithOrientation {
  public OriDialog(Main pParent) {
    super(pParent);
  }

  public OriDialog(Main pParent, int nTheme) {
    super(pParent, nTheme);
  }

  @Override
  protected void onStart() {
    super.onStart();
    SetupOrientation();
    Main().AddOriListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Main().RemoveOriListener(this);
  }

  /* -----------------------------------------------------------------------------------------
   * SetupOrientation - installs correct layout params according to current orientation.
   */

  protected void SetupOrientation() {
    // Derives the landscape flag from the current resource configuration; every other orientation
    // value counts as portrait.
    SetupOrientation(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  protected void LLOri(int nItemId, int nOri) {
    // A null from LLById is skipped; the size and visibility helpers below have no such check and
    // need the view to exist.
    LinearLayout ll = LLById(nItemId);
    if (ll != null)
      ll.setOrientation(nOri);
  }

  protected void LLOriHV(int nItemId, boolean fLandscape) {
    LLOri(nItemId, (fLandscape) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
  }

  protected void LLOriVH(int nItemId, boolean fLandscape) {
    LLOri(nItemId, (fLandscape) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
  }

  protected void ViewWH(int nItemId, boolean fLandscape, int nW, int nH) {
    View vw = findViewById(nItemId);
    // The parent must supply LinearLayout.LayoutParams. The pair swaps with orientation:
    // ViewWH(id, true, 100, 40) gives width 100 and height 40, while portrait gives width 40 and
    // height 100.
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vw.getLayoutParams();
    lp.height = (fLandscape) ? nH : nW;
    lp.width = (fLandscape) ? nW : nH;
    vw.setLayoutParams(lp);
  }

  protected void ViewH(int nItemId, boolean fLandscape, int nPort, int nLand) {
    View vw = findViewById(nItemId);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vw.getLayoutParams();
    lp.height = (fLandscape) ? nLand : nPort;
    vw.setLayoutParams(lp);
  }

  protected void ViewW(int nItemId, boolean fLandscape, int nPort, int nLand) {
    View vw = findViewById(nItemId);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vw.getLayoutParams();
    lp.width = (fLandscape) ? nLand : nPort;
    vw.setLayoutParams(lp);
  }

  protected void OnlyLandscape(int nItemId, boolean fLandscape) {
    findViewById(nItemId).setVisibility((fLandscape) ? View.VISIBLE : View.GONE);
  }

  protected void OnlyPortrait(int nItemId, boolean fLandscape) {
    findViewById(nItemId).setVisibility((fLandscape) ? View.GONE : View.VISIBLE);
  }

  protected void Gone(int nItemId) {
    findViewById(nItemId).setVisibility(View.GONE);
  }

}
