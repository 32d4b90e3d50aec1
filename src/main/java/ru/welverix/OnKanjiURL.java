/*
 * Opens an entry named by a link URI and then always closes itself. The path gives the entry as
 * "n/<decimal index>", "u/<hex code point>" or its own first character, and may add one search
 * segment that is passed to App.EntryDisplay.
 */
package ru.welverix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import ru.welverix.util.Util;

public class OnKanjiURL extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent data = getIntent();
    Uri uri = data.getData();
    short sIndex = 0;
    String sSearch = null;

    if (uri != null) {
      // Index of the optional search segment following the entry reference
      int searchSeg = 1;
      List<String> asSegs = uri.getPathSegments();

      // Any exception is swallowed; a malformed number leaves sIndex at 0, so nothing is
      // displayed.
      if (asSegs != null) try {
        if (asSegs.size() > 1 && asSegs.get(0).equals("n")) {
          sIndex = Short.parseShort(asSegs.get(1));
          searchSeg = 2;
        } else if (asSegs.size() > 1 && asSegs.get(0).equals("u")) {
          // For example "u/41/abc" parses 41 as hex 65, maps it through DB.NomerFromUniEx, and
          // takes "abc" as the search.
          sIndex = (short) DB.NomerFromUniEx(Integer.parseInt(asSegs.get(1), 16));
          searchSeg = 2;
        } else if (asSegs.size() > 0)
          sIndex = (short) DB.NomerFromUniEx(Util.UniAt(asSegs.get(0), 0));

        sSearch = asSegs.size() > searchSeg ? asSegs.get(searchSeg) : null;
      } catch (Exception e) {}
    }

    // Only indices from 1 to DB.NUM_ALL_KANJI are opened; any other value just finishes the
    // activity.
    if (sIndex >0 && sIndex <=DB.NUM_ALL_KANJI)
      ((App)getApplication()).EntryDisplay(this, sIndex, sSearch);
    finish();
  }
}
