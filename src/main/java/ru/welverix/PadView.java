/*
 * Collects finger strokes on a drawing pad, keeps them as PadStroke objects in m_Strokes, and
 * passes them to one static PadThread that all instances share; results come back through the Sink
 * callbacks and go on to the Callback2 given to SetSink. On touch down a stroke is started. On
 * lift it is sent to the thread, dropped if it has only one point, or used as an eraser against
 * the existing strokes. m_EngineStrokeCount tracks the next index the thread will use, so each
 * stroke's engine index must stay in step with that count. State saved with the pad size is
 * replayed on the first draw at the same size, and a size change refits the strokes and resends
 * them all. SetSink must run before any touch or engine callback, because those paths use
 * m_Toolbar and m_Sink.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import ru.welverix.util.Callback2;
import ru.welverix.util.HTTPMail;
import ru.welverix.util.StringLog;
import ru.welverix.util.TimedStringLog;
import ru.welverix.util.Util;

public class PadView extends LinearLayout implements PadThread.Sink
{
  private static final int FONT_SIZE = 22;
  private static final int DEF_SMALL_FONT_SIZE = 15;

  /**
   * These paints are static and shared by every instance, and each construction overwrites their
   * density-dependent sizes through Init.
   */
  final static Paint s_LinePt = new Paint();
  static Paint s_UnkLinePt;
  static Paint s_EraserPt;
  static final int STROKE_WIDTH = 4;
  private static final Paint s_TextPt = new Paint ();
  private final static Paint s_SmTextPt = new Paint ();
  public static final RectF s_rcf1, s_rcf2;



  /**
   * Only the fixed colours, styles and alignments are set here; widths and text sizes depend on
   * screen density and are set in Init.
   */
  static
  {
    s_LinePt.setColor (Color.BLACK);
    s_LinePt.setStyle (Paint.Style.STROKE);
    s_LinePt.setStrokeCap (Paint.Cap.ROUND);
    s_LinePt.setStrokeJoin (Paint.Join.ROUND);
    s_LinePt.setAntiAlias (true);

    s_TextPt.setColor (0xFFB0B0B0);
    s_TextPt.setStyle (Paint.Style.FILL_AND_STROKE);
    s_TextPt.setTextSize (50.0f);
    s_TextPt.setTextAlign (Paint.Align.CENTER);

    s_SmTextPt.setColor (0xFFB0B0B0);
    s_SmTextPt.setStyle (Paint.Style.FILL_AND_STROKE);
    s_SmTextPt.setTextSize (20.0f);
    s_SmTextPt.setTypeface (Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    s_SmTextPt.setTextAlign (Paint.Align.RIGHT);

    s_rcf1 = new RectF ();
    s_rcf2 = new RectF ();
  }

  public PadView (Context context)
  {
    super (context);

    Init ();
  }
  public PadView (Context context, AttributeSet as)
  {
    super (context, as);

    Init ();
  }
  public PadView (Context context, AttributeSet as, int defStyle)
  {
    super (context, as, defStyle);

    Init ();
  }

  public void OnDebug ()
  {
    s_Thread.OnDebug ();
  }

  static void Sleep (int millis)
  {
    try
    {
      Thread.sleep (millis);
    }
    catch (InterruptedException ignore)
    {
    }
  }

  @SuppressWarnings("deprecation")
  private void Init ()
  {
    setOrientation (LinearLayout.VERTICAL);
    setGravity (Gravity.BOTTOM | Gravity.RIGHT);

    final float dens = Util.Density ();
    s_LinePt.setStrokeWidth (STROKE_WIDTH * dens);
    // The unknown-stroke and eraser paints are copied after the stroke width is set, so they
    // inherit the scaled width.
    s_UnkLinePt = new Paint (s_LinePt);
    s_UnkLinePt.setColor (0xFFFF0000);
    s_EraserPt = new Paint (s_LinePt);
    s_EraserPt.setColor (0xFFFFFFFF);

    s_TextPt.setTextSize (FONT_SIZE * dens);

    int screenSize = Util.ConfiguredScreenSize(this.getContext());
    // On a screen larger than normal, the small font is 1.5 times larger: density 2 gives 45
    // instead of 30.
    m_SmallFontSize = DEF_SMALL_FONT_SIZE * dens * (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL ? 1.5f : 1.0f);
    s_SmTextPt.setTextSize (m_SmallFontSize);

    Paint.FontMetrics metrics = new Paint.FontMetrics ();
    s_TextPt.getFontMetrics (metrics);
    // The font leading is kept to space the lines of the background tip in onDraw.
    m_Leading = metrics.leading;
    
    m_TipBase = getContext ().getString (R.string.IDS_PADBACKGROUNDBASE);

    if (s_Thread == null)
    {
      s_Thread = new PadThread (App(), this);
      s_Thread.start ();
    }
    else
      s_Thread.SetSink (this);

    // The grid defaults to on when the preference is absent; OnPrefsUpdate keeps the value current
    // afterwards.
    m_Grid = Util.Prefs (getContext ()).getBoolean ("JiPadGrid", true);
  }

  public void OnPrefsUpdate(SharedPreferences prefs)
  {
    // The view is redrawn only when the value actually changes.
    boolean grid = prefs.getBoolean ("JiPadGrid", true);
    if (grid != m_Grid)
    {
      m_Grid = grid;
      invalidate ();
    }
  }

  private App App()
  {
    return Util.ResolveToMain (getContext ()).App ();
  }

  @Override
  public void onDraw (Canvas canvas)
  {
    super.onDraw (canvas);

    int w = getWidth (), h = getHeight ();
    // A pending saved state is applied only once the pad has the size it was saved at. If the size
    // differs, it stays pending until a later draw matches, for example after a rotation back.
    if (m_SavedState != null)
    {
      if (m_SavedState.getInt ("PadWidth") == w && m_SavedState.getInt ("PadHeight") == h)
      {
        //Same size as when the state was saved, so strokes can be restored without adjusting
        RestoreStateDelayed (m_SavedState);
        m_SavedState = null;
      }
    }

    // The large text size serves as the line height when the tip is laid out below.
    float f = s_TextPt.getTextSize ();
    if (m_Grid)
    {
      // The grid lines sit at quarters of each side and are drawn with the small text paint; on an
      // 800x600 pad the vertical lines fall at x=200, 400 and 600.
      canvas.drawLine (0, h / 4, w, h / 4, s_SmTextPt);
      canvas.drawLine (0, h / 2, w, h / 2, s_SmTextPt);
      canvas.drawLine (0, h * 3 / 4, w, h * 3 / 4, s_SmTextPt);
      canvas.drawLine (w / 4, 0, w / 4, h, s_SmTextPt);
      canvas.drawLine (w / 2, 0, w / 2, h, s_SmTextPt);
      canvas.drawLine (w * 3 / 4, 0, w * 3 / 4, h, s_SmTextPt);
    }

    // The background tip is shown only until the first stroke is drawn or restored.
    if (m_BackTitle)
    {
      Context ctx = getContext ();
      long tipBase = Util.Prefs (ctx).getLong ("JipadTipBaseTime", -1);
      long now = System.currentTimeMillis ();
      // The first time, the base time is stored as now, and it is reset if the clock is found
      // behind it, so the day count below never goes negative.
      if (tipBase == -1 || now < tipBase) //Ensure clock regress doesn't break anything
        Util.Prefs (ctx).edit().putLong ("JipadTipBaseTime", tipBase= now).apply ();

      android.content.res.TypedArray ta = null;
      if (m_TipCount == -1)
      {
        ta = ctx.getResources ().obtainTypedArray (R.array.JipadTipStringIDs);
        m_TipCount = ta.length ();
      }
      // The tip index is the number of whole days since the base time, modulo the number of tips:
      // 10 days with 4 tips gives tip 2.
      int n = (int)((now - tipBase) / (24 * 60 * 60 * 1000)) % m_TipCount;
      // The tip text is looked up only when the day's index changes, and the typed array is
      // obtained lazily for this lookup.
      if (n != m_TipNo)
      {
        m_TipNo = n;
        if (ta == null)
          ta = ctx.getResources ().obtainTypedArray (R.array.JipadTipStringIDs);
        String tip = ctx.getString (ta.getResourceId (m_TipNo, R.string.IDS_PADBACKGROUND0));
        m_TipLines = tip.split ("\n");
      }
      if (ta != null) ta.recycle ();

      canvas.drawText ("JiPad", w - m_SmallFontSize / 4, m_SmallFontSize + m_SmallFontSize / 4, s_SmTextPt);
      canvas.drawText (m_TipBase, w/2, h/4- f/2, s_TextPt);
      // Tips of three or two lines get their own vertical layouts; a tip of any other line count
      // shows only the base line.
      if (m_TipLines.length == 3)
      {
        canvas.drawText (m_TipLines[0], w/2, h/2+ f/2-m_Leading*2, s_TextPt);
        canvas.drawText (m_TipLines[1], w/2, h/2+ f*3/2, s_TextPt);
        canvas.drawText (m_TipLines[2], w/2, h/2+ f*5/2+m_Leading*2, s_TextPt);
      }
      else if (m_TipLines.length == 2)
      {
        canvas.drawText (m_TipLines[0], w/2, h/2- m_Leading, s_TextPt);
        canvas.drawText (m_TipLines[1], w/2, h/2+ f + m_Leading, s_TextPt);
      }
    }

    for (PadStroke stroke : m_Strokes)
      stroke.Draw (canvas);

    // An eraser stroke is never added to m_Strokes, so it is drawn separately, on top of
    // everything else.
    if (m_Eraser && m_Stroke != null)
      m_Stroke.Draw (canvas);
  }

  /**
   * If the thread already holds strokes, the restore is abandoned and a debug report is sent.
   * Otherwise the saved strokes are put in front of any strokes drawn since, given engine indices
   * 0..len-1, and sent to the thread as one flat point array.
   */
  private void RestoreStateDelayed (Bundle state)
  {
    if (m_EngineStrokeCount > 0)
    {
      String s = "";
      if (m_RestoreLog != null)
      {
        m_RestoreLog.append("RestoreStateDelayed");
        s = m_RestoreLog.toString();
      }
      App().SendDebugReport("RestorePadStateHasStrokesInEngine", s);
      return;
    }

    m_RestoreLog = null;

    int nCur = m_Strokes.size ();
    Parcelable[] parcelables = state.getParcelableArray ("PadStrokes");
    int len = parcelables.length;
    int pointCounts[] = new int[len];

    // The toolbar buttons follow whether anything was restored, and the tip stays hidden once it
    // has been cleared.
    EnableButtons (len > 0);
    m_BackTitle = m_BackTitle && len == 0;

    int n = 0;
    int i = 0;
    for (Parcelable p : parcelables)
    {
      PadStroke pd = new PadStroke ((Bundle)p, i);
      // Inserting at i puts the saved strokes ahead of any strokes drawn while the restore was
      // pending.
      m_Strokes.add (i, pd);
      n += (pointCounts[i] = pd.NumPoints());
      i++;
    }

    // Each point takes two ints, x and y, and SavePoints fills them in stroke order, returning the
    // next free offset.
    int[] points = new int[n * 2];

    try {
      int next = 0;
      for (i = 0; i < len; i++)
        next = m_Strokes.get(i).SavePoints(points, next);

      s_Thread.RestoreStrokes(pointCounts, points);

      m_EngineStrokeCount = len;
      // Strokes drawn before the restore move up by len; with 3 restored and 2 already present,
      // the strokes at positions 3 and 4 are shifted by 3.
      for (i = m_EngineStrokeCount; i < m_EngineStrokeCount + nCur; i++)
        m_Strokes.get(i).ShiftEngineIndex(m_EngineStrokeCount);
    }
    catch (ArrayIndexOutOfBoundsException exc)
    {
      String diag = "";
      for (i = 0; i < len; i++)
      {
        Bundle b = (Bundle) parcelables[i];
        int[] pt = b.getIntArray("Points");
        int visible = b.getBoolean("Visible") ? 1 : 0;
        diag += String.format("LengthWas=%d\nPoints[%d]=%s\nVis[%d]=%d\n", nCur, 0, TextUtils.join(",", Util.Box(pt)), 0, visible);
      }
      App().SendDebugReport("OOBInRestore", diag);

      // If the point data was inconsistent, everything is dropped and the thread is reset, so that
      // view and engine agree that the pad is empty.
      m_EngineStrokeCount = 0;
      m_Strokes.clear();
      s_Thread.Reset(0, 0, false);
    }
  }

  public void Autotest (String expect)
  {
    s_Thread.Autotest (getContext (), expect);
  }

  private void OnTouchUp ()
  {
    // Only a touch that began with ACTION_DOWN and was not cancelled is finished here.
    if (m_bIn)
    {
      m_bIn = false;
      m_bMoved = false;

      Point[] pts = m_Stroke.Points ();
      if (m_Eraser)
        OnEraserStroke ();
      else if (pts.length > 1)
      {
        // The stroke was appended at touch down, so its position in the list is the last one.
        s_Thread.AddStroke (pts, m_Strokes.size ()-1);
        EnableButtons (true);
      }
      else
      {
        // A tap with a single point is discarded, and the engine index reserved for it at touch
        // down is given back.
        m_Strokes.remove (m_Stroke);
        m_EngineStrokeCount--;
      }
      m_Stroke = null;
    }
  }

  private void OnEraserStroke ()
  {
    // An empty result means the eraser touched nothing, so eraser mode stays on and nothing is
    // sent to the thread.
    ArrayList<Integer> erased = m_Stroke.IntersectArray (m_Strokes);
    if (erased.size () > 0)
    {
      ToggleEraser ();
      // When no strokes remain, the thread is fully reset and the sink receives nulls, instead of
      // erasing by index.
      if (m_Strokes.size () == 0)
      {
        s_Thread.Reset (0, 0, false);
        m_EngineStrokeCount = 0;
        m_Sink.Call (null, null);
        EnableButtons (false);
      }
      else
        s_Thread.Erase (Util.Unbox (erased));
    }
    m_Stroke = null;
    invalidate ();
  }

  private boolean PointIsIn(float x, float y)
  {
    int w = getWidth ();
    int h = getHeight ();
    // Points up to half the view size beyond each edge are accepted: on a 400-wide pad, x may
    // range from -200 to 600.
    return x >= -w/2 && x <= w / 2 * 3 && y >= -h/2 && y <= h / 2 * 3;
  }

  @Override
  public boolean onTouchEvent (MotionEvent event)
  {
    float x = event.getX ();
    float y = event.getY ();

    if (m_RestoreLog != null)
      m_RestoreLog.append(String.format("Touch %s e=%s\n", event.getAction(), m_Eraser));

    switch (event.getAction ())
    {
      case MotionEvent.ACTION_DOWN:
        // The input method manager is fetched on first use, and the soft keyboard is hidden on
        // every touch down.
        if (m_InputManager == null)
          m_InputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        m_InputManager.hideSoftInputFromWindow(getWindowToken(), 0, null);

        m_bIn = true;
        m_bMoved = false;
        int engineIndex = 0; //Only used if it's drawn
        // Only a drawn stroke reserves an engine index. An eraser stroke keeps 0 and is kept out
        // of m_Strokes.
        if (!m_Eraser)
          engineIndex = m_EngineStrokeCount++;
        m_Stroke = new PadStroke (x, y, engineIndex);
        if (m_Eraser)
          m_Stroke.SetEraser ();
        else
          m_Strokes.add (m_Stroke);
        if (m_BackTitle)
        {
          m_BackTitle = false;
          invalidate ();
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // The area is repainted only when AddPoint returns true. The first such move in a stroke
        // tells the thread to Break, once per stroke.
        if (m_bIn && PointIsIn(x, y) && m_Stroke != null && m_Stroke.AddPoint (x, y))
        {
          invalidate (m_Stroke.EnclosingRect ());
          if (!m_bMoved)
          {
            s_Thread.Break ();
            m_bMoved = true;
          }
        }
        break;

      case MotionEvent.ACTION_UP:
        OnTouchUp ();
        break;

      case MotionEvent.ACTION_CANCEL:
        // Cancelling only ends the touch; nothing is sent to the thread.
        if (m_bIn)
        {
          m_bIn = false;
          m_bMoved = false;
          invalidate ();
          m_Stroke = null;
        }
        break;

      default:
        // Other actions return false, so the event is not consumed.
        return false;
    }
    return true;
  }

  public void ClearLast ()
  {
    // The last stroke is removed from both the view and the thread, and eraser mode is switched
    // off once nothing is left to erase.
    if (m_Strokes.size () > 0)
    {
      m_Strokes.remove (m_Strokes.size () - 1);
      EnableButtons (m_Strokes.size() > 0);
      invalidate ();
      Log.d ("JiPad-Java", "Before Back");
      DumpStrokes ();
      if (m_Strokes.size () == 0 && m_Eraser)
        ToggleEraser ();
      s_Thread.ClearLast ();
    }
  }

  private void DumpStrokes()
  {
    Log.d ("JiPad-Java", "n=" + Integer.toString (m_Strokes.size ()) + " w=" + Integer.toString (getWidth ()) + "\n" + TextUtils.join ("|\n", m_Strokes));
  }

  public void Reset (boolean forced)
  {
    Reset (0, 0, forced);
  }

  /**
   * The thread is reset only if there are strokes, a size is given, or the reset is forced. The
   * view's strokes, eraser mode, buttons and engine count are cleared in every case.
   */
  public void Reset (int w, int h, boolean forced)
  {
    if (m_Strokes.size () > 0 || w > 0 || h  > 0 || forced)
      s_Thread.Reset (w, h, false);

    if (m_Strokes.size () > 0)
    {
      m_Strokes.clear ();
      invalidate ();
    }
    if (m_Eraser)
      ToggleEraser ();
    EnableButtons (false);
    m_EngineStrokeCount = 0;
  }

  private void EnableButton(int id, boolean enable)
  {
    // Each button is both disabled and made unclickable, so a click cannot reach its listener.
    ImageButton button = m_Toolbar.findViewById(id);
    button.setEnabled(enable);
    button.setClickable(enable);
  }

  private void EnableButtons(boolean enable)
  {
    EnableButton(R.id.Back, enable);
    EnableButton(R.id.Eraser, enable);
    EnableButton(R.id.Reset, enable);
  }

  public void SetSink (Callback2<int[], int[]> sink, ViewGroup tb)
  {
    m_Sink = sink;

    // Listeners are attached only when the toolbar changes, so repeated calls with the same
    // toolbar don't rewire it. The Reset button also sends nulls to the sink to clear its results.
    if (m_Toolbar != tb)
    {
      m_Toolbar = tb;
      ImageButton button = tb.findViewById (R.id.Back);
      button.setOnClickListener (v -> ClearLast ());
      button = tb.findViewById (R.id.Eraser);
      button.setOnClickListener (v -> ToggleEraser ());
      button = tb.findViewById (R.id.Reset);
      button.setOnClickListener (v -> {
        Reset (false);
        m_Sink.Call (null, null);
      });
      EnableButtons(false);
    }
  }

  public void ReportFail (final Context ctx)
  {
    //Offer to send the worksheet as a report
    new AlertDialog.Builder (ctx) .setMessage (R.string.IDS_JIPADCOMPLAIN) .setNegativeButton (R.string.IDS_NO, null)
      .setPositiveButton (R.string.IDS_YES, (dialog, id) -> {
        // The report is the thread's worksheet and the wksm text, separated by a line holding only
        // a dot.
        String wks = s_Thread.Worksheet() + "\n.\n" + PadThread.GetWksm();
        Log.d("JiPad-Java", "WKS\n" + wks);
        // The Handler is created inside the click listener, so the confirmation toast is posted
        // back to the thread that handled the click.
        Handler h = new Handler();
        HTTPMail.Mail ("[jipad][android][wks][wksm]", wks, () ->
          h.post (() -> Toast.makeText (ctx, R.string.IDS_REPORTSENT, Toast.LENGTH_SHORT).show ()));
      }) .setCancelable (true)
      .create ().show ();
  }

  @Override
  protected void onSizeChanged (int w, int h, int ow, int oh)
  {
    // The thread is reset to the new size, and the strokes are then refitted and resent.
    s_Thread.Reset (w, h, false);

    if (m_Strokes.size () > 0)
    {
      // Only strokes with more than one point are counted, matching what SavePoints is called on
      // below.
      int nOkStroke = 0;
      for (PadStroke stroke : m_Strokes)
        if (stroke.NumPoints () > 1)
          nOkStroke++;
      int[] pointCounts = new int[nOkStroke];

      Rect r = null;
      int nTotal = 0;

      int nCounted = 0, i;
      for (PadStroke stroke : m_Strokes)
      {
        if (r == null)
          r = new Rect (stroke.EnclosingRect ());
        else
          r.union (stroke.EnclosingRect ());

        i = stroke.NumPoints ();
        if (i > 1)
          nTotal += pointCounts[nCounted++] = i;
      }

      double scale = 0;
      int x, y;
      int xw = r.right - r.left;
      int yw = r.bottom - r.top;
      // If the strokes' bounds exceed the new size, they are scaled by the smaller ratio and
      // centred. For bounds 800x400 from the origin on a 400x600 pad, scale is 0.5, x=0 and
      // y=(600-200)/2=200. Otherwise they are only moved to the centre, and scale stays 0.
      if (xw > w || yw > h)
      {
        double sx = xw > 0 ? (double)w / xw : 1;
        double sy = yw > 0 ? (double)h / yw : 1;
        scale = Math.min (sx, sy);
        x = (w - (int)((r.left + r.right) * scale)) / 2;
        y = (h - (int)((r.top + r.bottom) * scale)) / 2;
      }
      else
      {
        x = (w - xw)/2 - r.left;
        y = (h - yw)/2 - r.top;
      }

      int[] points = new int[nTotal * 2];
      int next = 0;
      for (PadStroke stroke : m_Strokes)
      {
        // Every stroke is transformed, including single-point ones, so that what is drawn matches
        // the pad, but only multi-point strokes are sent.
        stroke.Transform(scale, x, y);
        if (stroke.NumPoints() > 1)
          next = stroke.SavePoints(points, next);
      }

      s_Thread.RestoreStrokes (pointCounts, points);
      invalidate ();
    }
  }

  public void OnRecognizedKanji (int[] kanji, int[] radicals)
  {
    m_Sink.Call (kanji, radicals);
  }

  public void SetRecognizerBusy (boolean busy)
  {
    // The toolbar's progress view is shown while the thread reports that it is busy.
    m_Toolbar.findViewById (R.id.Progress).setVisibility(busy ? VISIBLE : INVISIBLE);
  }

  public void MarkStroke (int index, int mark)
  {
    // An index the view no longer holds is ignored.
    if (index < m_Strokes.size ())
    {
      PadStroke stroke = m_Strokes.get (index);

      // Mark 2 drops the stroke and moves the engine index of each later stroke down by one,
      // keeping them aligned with the thread. Mark 1 keeps the stroke but marks it unknown.
      if (mark == 2)
      {
        for (int i = index+1; i < m_Strokes.size (); i++)
          m_Strokes.get (i).DecrementEngineIndex ();
        m_Strokes.remove (index);
        m_EngineStrokeCount--;
      }
      else if (mark == 1)
      {
        stroke.MarkUnknown ();
        Toast.makeText (getContext (), R.string.IDS_STROKEUNRECOGNIZED, Toast.LENGTH_SHORT).show ();
      }

      // The stroke's area is repainted even after removal, using the local reference.
      invalidate (stroke.EnclosingRect ());
    }
  }

  public void OnGeneratedStrokes (int index, boolean recognized, int[] generated, int numGenerated, int cookie)
  {
    if (index < m_Strokes.size ())
    {
      PadStroke stroke = m_Strokes.get(index);
      // The stroke merges the generated data and returns only the area that needs repainting.
      Rect dirty = stroke.AddGenerated(recognized, generated, numGenerated, cookie, App(), s_Thread);
      invalidate(dirty);
    }
  }

  public void OnPadCrash ()
  {
    // The view is cleared and the sink receives nulls, but the thread itself is not reset here.
    Toast.makeText (getContext (), R.string.IDS_PADCRASH, Toast.LENGTH_SHORT).show ();
    if (m_Strokes.size () > 0)
    {
      m_Strokes.clear ();
      invalidate ();
    }
    EnableButtons (false);
    m_EngineStrokeCount = 0;
    m_Sink.Call (null, null);
  }

  public void RunWksm (final Main main)
  {
    // Once storage read access is granted, the first line of the file "wksm" is taken as an id and
    // the remaining lines as the script. The file is read from external storage when present,
    // otherwise from the private Data directory. Any failure is shown in a dialog.
    Util.RequestStorageRead(main, () -> {
      try
      {
        File wksmFile = new File (Util.HaveExternalStorage() ? Environment.getExternalStorageDirectory() : getContext().getDir("Data", Context.MODE_PRIVATE), "wksm");
        BufferedReader br = new BufferedReader(new FileReader(wksmFile));
        String id = br.readLine();
        ArrayList<String> wksm = new ArrayList<>();
        String s;
        while ((s = br.readLine()) != null)
          wksm.add(s);
        br.close();
        s_Thread.RunWksm(id, wksm);
      }
      catch (Exception e)
      {
        new AlertDialog.Builder(getContext()).setCancelable(true).setMessage(e.toString()).create().show();
      }
    });
  }

  public void ToggleEraser ()
  {
    // The assignment inside the condition flips the mode. The notice is shown only the first time
    // eraser mode is turned on by this view.
    if (m_Eraser = !m_Eraser) //Switched On
    {
      if (!m_EraserNoteShown)
      {
        Toast.makeText (getContext (), R.string.IDS_ERASERMODE, Toast.LENGTH_SHORT).show ();
        m_EraserNoteShown = true;
      }
    }

    ImageButton button = m_Toolbar.findViewById (R.id.Eraser);
    button.setImageDrawable(getResources ().getDrawable (m_Eraser ? R.drawable.eraseron : R.drawable.eraser));
  }

  public void SaveState (Bundle b)
  {
    int nToSave = m_Strokes.size ();
    // A trailing single-point stroke, a touch still in progress, is left out of the saved state.
    if (nToSave > 0 && m_Strokes.get (nToSave-1).NumPoints () == 1)
      nToSave--;

    if (nToSave > 0)
    {
      Bundle[] strokes = new Bundle[nToSave];
      for (int i = 0; i < nToSave; i++)
        m_Strokes.get (i).SaveState (strokes[i] = new Bundle ());
      b.putParcelableArray ("PadStrokes", strokes);
    }
    // The size is always saved, so that onDraw can tell whether the strokes still fit without
    // adjusting them.
    b.putInt ("PadWidth", getWidth ());
    b.putInt ("PadHeight", getHeight ());
  }

  public void RestoreState (Bundle b)
  {
    // Only the bundle is kept here. The strokes are restored in onDraw once the size matches, and
    // the log records what happens in the meantime.
    if (b.containsKey ("PadStrokes"))
    {
      Log.d ("Welverix", "Stroke restore");
      m_SavedState = b;
      m_RestoreLog = new TimedStringLog();
      m_RestoreLog.append(String.format("RestoreState with %d in engine\n", m_EngineStrokeCount));
    }
  }

  public String Worksheet ()
  {
    return s_Thread.Worksheet();
  }

  ////////////////////////////////////////////////////////////////////////
  // DATA
  ////////////////////////////////////////////////////////////////////////

  private boolean m_BackTitle = true;
  private boolean m_bIn = false;
  private boolean m_bMoved = false;
  /**
   * These are the drawn strokes, ordered by engine index, including the one currently being drawn.
   */
  private final ArrayList<PadStroke> m_Strokes = new ArrayList<PadStroke> ();
  /**
   * This is the stroke under the finger, either drawn or eraser, and null between touches.
   */
  private PadStroke m_Stroke = null;
  private Bundle m_SavedState;
  private boolean m_Eraser = false;
  private float m_Leading, m_SmallFontSize;
  private String m_TipBase, m_TipLines[];
  /**
   * m_EngineStrokeCount is the next engine index to hand out. A tip count or tip number of -1
   * means not yet loaded, which forces the first lookup in onDraw.
   */
  private int m_EngineStrokeCount = 0, m_TipCount = -1, m_TipNo = -1;
  private Callback2<int[], int[]> m_Sink = null;
  private boolean m_EraserNoteShown = false;
  /**
   * The log is non-null only from RestoreState until a restore succeeds.
   */
  private StringLog m_RestoreLog = null;
  private ViewGroup m_Toolbar = null;
  /**
   * The thread is static, so it and its strokes outlive any single view instance.
   */
  private static PadThread s_Thread;
  private InputMethodManager m_InputManager = null;
  private boolean m_Grid; // Grid overlay, from the "JiPadGrid" preference
}
