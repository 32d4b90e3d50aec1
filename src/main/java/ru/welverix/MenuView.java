/*
 * Draws a scrollable grid of radical buttons and turns taps on it into callbacks on a MenuSink.
 * The grid has ten columns of cell ids filled in natively at construction. Mode 0 shows one column
 * per horizontally paged screen, wrapped into rows. Mode 1 lays all columns side by side and puts
 * overflow cells into "extra" runs below row 70. Collapse and Uncollapse switch between the full
 * grid and a subset marked by a high bit in each stored id. Touch handling hit-tests in two
 * stages: GetPhysCell finds the physical cell, then FindRad maps it to a logical cell, and both
 * keep their result in fields for redraws and callbacks.
 */
package ru.welverix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Arrays;

import ru.welverix.util.Util;
import ru.welverix.util.Util17;
import ru.welverix.util.VScrollEx;

public class MenuView extends View implements Collapsible {
    /**
     * Receives user actions: OnRadicalClick and OnRadicalInfo get the radical id, OnRadicalLongTap
     * gets the packed column/row position id, and OnSwipe gets -1 for the previous page or 1 for
     * the next.
     */
    public interface MenuSink {
        void OnRadicalClick(int id, int UnicodeChar);
        void OnRadicalInfo(int id);
        void OnRadicalLongTap(short id);
        void OnSwipe(int dx);
    }
    
    /**
     * Milliseconds a finger must stay on a button before m_LTap reports a long tap.
     */
    private static final int LONGTAP_DELAY = 1000;
    private static final int s_BlueCol = Color.rgb(20, 115, 247);
    private static Paint s_InversePaint = null;


//radicals marked with this bit are displayed.
    private static final short ELEM_VISIBLE = (short) 0x8000;
    /**
     * Pixel sizes; the constructor rescales them by screen density when it is not 1.
     */
    private int BUTTON_WIDTH = DEFAULT_BUTTON_WIDTH, BUTTON_HEIGHT = 38, BUTTON_HGAP = DEFAULT_BUTTON_HGAP, BUTTON_VGAP = 12, BUTTON_LMARGIN = DEFAULT_BUTTON_LMARGIN, BUTTON_TMARGIN = 2, BUTTON_RADIUS = 5, LAYER_EDGE = 2, SCR_ELEM_WIDTH = DEFAULT_ELEM_WIDTH, SCR_ELEM_HEIGHT = DEFAULT_ELEM_HEIGHT;
    private int m_PageWidth = 0;
    /**
     * Horizontal and vertical pitch of one grid cell; at density 1 both are 50.
     */
    private int BWG = BUTTON_WIDTH+BUTTON_HGAP, BHG = BUTTON_HEIGHT+BUTTON_VGAP;
    private double BUTTON_CORNER = BUTTON_RADIUS*0.7;
    private static final int RAD_FONT_SIZE = 24;
    private static final int DEFAULT_BUTTON_LMARGIN = 6;
    private static final int DEFAULT_BUTTON_HGAP = DEFAULT_BUTTON_LMARGIN*2;
    private static final int DEFAULT_BUTTON_WIDTH = (50 - DEFAULT_BUTTON_HGAP);
    private static final int DEFAULT_ELEM_XGAP = 2;
    private static final int DEFAULT_ELEM_YGAP = 2;
    private static final int DEFAULT_ELEM_WIDTH = 24;
    private static final int DEFAULT_ELEM_HEIGHT = 24;
    private static final int NUM_COLS = 10;
    private static final int NUM_EXTRAS = 4;
    /**
     * Physical row from which mode 1 draws and hit-tests the Extras runs.
     */
    private static final int MIN_EXTRA_ROW = 70;
   	private static final int NUM_ROWS = 80;
    /**
     * Total cell count across all columns, which is the size of Uncds.
     */
    private static final int NUM_ALL = 634;
    private static final int FL_EXTRA = 1 << 15;
//collapsed menu grid must not use more that 95 rows
    private static final int MAX_LROWS = 95;
    /**
     * Per column, the cell ids as filled by GetMenuIDs, with ELEM_VISIBLE set on cells shown while
     * collapsed.
     */
    private final short[][] Cols = new short[NUM_COLS][];
    /**
     * A run of Size cells from logical column lc starting at logical row lr, placed from physical
     * row pr and column pc. A horizontal run steps the logical row up by one per cell; a vertical
     * run steps it down.
     */
    static class Extra {
        boolean Horz; //true if horizontal
        public int Size, lr, lc, pr, pc;
    }
    private final Extra[] Extras = new Extra[NUM_EXTRAS];
    /**
     * Number of leading cells of each column drawn in the regular mode 1 grid.
     */
    private final short[] RegColSizes = new short[NUM_COLS];
    /**
     * Code point of every cell, flattened column after column and indexed through
     * COL_SIZE_CUMULATIVE.
     */
    private final int[] Uncds = new int[NUM_ALL];
    /**
     * Shared by all instances and built once by the first constructor: [pressed][centre].
     */
    private static Bitmap[][] s_BlankButtons; //normal&highlighted
    private final int[] COL_SIZE_CUMULATIVE = new int[NUM_COLS];
    private Handler m_Handler = new Handler();
    private int m_nPage = 0;
    private final Paint m_Paint = new Paint();
    private final Paint m_InfoTextPaint = new Paint();
    private final Paint m_ExtraColHeaderPaint = new Paint();
    private final Paint m_BluePaint = new Paint();
    private final Paint m_SystemFontRadPaint = new Paint();
    private final Paint m_CustomFontRadPaint = new Paint();
    private boolean m_Collapsed = false;
    private int m_Mode = 0; //0:wide; 1:classic
    private boolean m_InfoMode = false;
    private boolean m_RadNameOn = false; //display rad name under each rad
    /**
     * Pressed cell in logical coordinates, or -1 when nothing is pressed.
     */
    private int m_SelRow = -1, m_SelCol = -1;
    private int m_ButtonsPerRow = -1;
    private int m_CenterRow = -1, m_CenterCol = -1;
    /**
     * Reset to a third of the page width on each measure.
     */
    private float m_SwipeDistance = 106;
    /**
     * Visible cell count per column, filled by Collapse.
     */
    private final int[] m_CollapsedSize = new int[NUM_COLS];
    private MenuSink m_Sink = null;
    /**
     * Per-draw counters that pack the visible cells of a collapsed column into consecutive
     * positions.
     */
    private final int[] m_DynColSizes = new int[NUM_COLS];
	/**
	 * Clip area of the current draw, also read by DrawButton.
	 */
	private final Rect rect = new Rect();
	private float m_DownX;
	/**
	 * True while the finger is still over the pressed cell.
	 */
	private boolean m_InSel;
    /**
     * Two chars so a code point outside the BMP fits as a surrogate pair.
     */
    private final char[] m_RadChar = new char[2];
/*
converts logical (i.e. as documented) row number to physical (real) row number
that will be rendered for the current mode/window size
 */
    private final int[] m_LogToPhys;
    private int[] m_PhysToLog; // converts physical row number to logical (i.e. as documented) row number
    private final boolean m_bLarge;

    /**
     * Draws only cells that meet the clip rectangle, working out the first column and row from it.
     * Rows are walked in order, so a cell starting below the clip ends its column.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int x = 0;
        boolean hasClip = canvas.getClipBounds(rect);
        boolean bWide = m_Mode == 0, bLarge = m_Mode == 1;
        boolean bCollapsed = m_Collapsed;
        int col = 0, colRow = 0, colEnd = 0;
        if (!hasClip) {
            rect.top = 0;
            rect.left = 0;
            rect.right = getWidth();
            rect.bottom = getHeight();
        }
        if (bWide) {
            col = m_nPage;
            colEnd = col+1;
            // Index of the first cell on the first row the clip touches. For example, with 7
            // buttons per row and BHG 50, a clip top of 102 gives (102-2)/50*7 = 14.
            if (!bCollapsed)
                colRow = (rect.top-BUTTON_TMARGIN)/BHG*m_ButtonsPerRow;
        }
        else {
            // At density 1 a clip spanning x 120..300 draws columns 2 through 5.
            col = (rect.left-BUTTON_LMARGIN)/BWG;
            colEnd = Math.min((rect.right-1-BUTTON_LMARGIN)/BWG+1, NUM_COLS);
            if (!bCollapsed)
                colRow = (rect.top-BUTTON_TMARGIN)/(BUTTON_HEIGHT+BUTTON_VGAP);
        }
        if (bCollapsed)
            Arrays.fill(m_DynColSizes, 0);
        for (; col < colEnd; col++)
        {
            if (bLarge)
                x = BUTTON_LMARGIN+(BUTTON_HGAP+BUTTON_WIDTH)*col;
            // When not collapsed, mode 1 stops at RegColSizes and leaves the rest to the Extras.
            // Mode 0 and collapsed grids walk the whole column.
            for (int row = colRow, colSize = bWide || m_Collapsed ? Cols[col].length
                    : RegColSizes[col];
                row < colSize; row++)
            {
                if (bCollapsed && !Visible(col, row))
                    continue;
                int realRow = row;
                // Mode 1 large grids use the shared row map so rows stay aligned across columns;
                // otherwise visible cells are packed top-down per column.
                if (bCollapsed)
                    if (!m_bLarge || !bLarge)
                        realRow = m_DynColSizes[col]++;
                    else
                        realRow = m_LogToPhys[row];
                int y;
                if (bWide)
                {
                    // Page col sits col page widths to the right; realRow wraps into rows of
                    // m_ButtonsPerRow.
                    x = m_PageWidth*col + BUTTON_LMARGIN;
                    x += (realRow%m_ButtonsPerRow)*(BUTTON_WIDTH+BUTTON_HGAP);
                    y = BUTTON_TMARGIN+(realRow/m_ButtonsPerRow)*(BUTTON_HEIGHT+BUTTON_VGAP);
                }
                else
                {
                    y = BUTTON_TMARGIN+realRow*(BUTTON_VGAP+BUTTON_HEIGHT);
                }
                if (y >= rect.bottom)
                    break;
                DrawButton(canvas, col, row, x, y);
            }
        }
        if (bLarge && !bCollapsed)
        {
            // Skipped unless the clip reaches the extras area.
            if ((rect.bottom-1-BUTTON_TMARGIN)/BHG >= MIN_EXTRA_ROW)
            for (int i = 0; i < Extras.length; i++)
            {
                Extra extra = Extras[i];
                boolean Horz = extra.Horz;
                for (int ei = 0; ei < extra.Size; ei++)
                {
                    // Runs are drawn in physical order while their logical row moves away from lr,
                    // matching the hit test in FindRad.
                    int r = extra.lr;
                    r += Horz ? ei : -ei;
                    int X =BUTTON_LMARGIN+(extra.pc+(Horz ? ei : 0))*(BUTTON_WIDTH+BUTTON_HGAP);
                    int Y = BUTTON_TMARGIN+(extra.pr+(Horz ? 0 : ei))*(BUTTON_HEIGHT+BUTTON_VGAP);
                    if (Y >= rect.bottom)
                        break;
                    DrawButton(canvas, extra.lc, r, X, Y);
                }
            }
            // The headers sit just above row MIN_EXTRA_ROW over physical columns 9 and 7.
            if (rect.top < BUTTON_TMARGIN+BHG*(MIN_EXTRA_ROW-1) && rect.bottom >= BUTTON_TMARGIN+BHG*MIN_EXTRA_ROW)
            {//display column headers
                int Y = BUTTON_TMARGIN+BHG*MIN_EXTRA_ROW-BUTTON_VGAP-(int)(10*Util.Density());
                int X = BUTTON_LMARGIN+BWG*9+BUTTON_WIDTH/2;
                canvas.drawText("4", X, Y, m_ExtraColHeaderPaint);
                X = BUTTON_LMARGIN+BWG*7+BUTTON_WIDTH/2;
                canvas.drawText("5", X, Y, m_ExtraColHeaderPaint);
            }
        }
    }

    private void DrawButton(Canvas canvas, int col, int row, int x, int y)
    {
        // Horizontal clip test; the vertical one is done by the caller.
        if (x + BUTTON_WIDTH < rect.left || x > rect.right)
            return;
        int rid = Uncds[COL_SIZE_CUMULATIVE[col]+row];
        //characters in U+E000..U+EFFF are drawn with the custom radical font
        boolean systemFont = rid < 0xE000 || rid >= 0xF000;
        int l = Util.UniToChars(rid, m_RadChar);
        // Picks the blue fill only while the pressed finger is still on the cell, and the red
        // outline for the centre cell.
        Bitmap blank = s_BlankButtons[(row == m_SelRow && col == m_SelCol && m_InSel) ? 1 : 0][row == m_CenterRow && col == m_CenterCol ? 1 : 0];
        // The bitmap carries LAYER_EDGE padding on every side, so it is drawn that far up and
        // left.
        canvas.drawBitmap(blank, x-LAYER_EDGE, y-LAYER_EDGE, m_Paint);
        Paint p = systemFont ? m_SystemFontRadPaint : m_CustomFontRadPaint;
        // Baseline lowered by the descent so the glyph sits in a SCR_ELEM_HEIGHT box centred in
        // the button: at density 1 that is (38+24)/2 = 31 minus the descent.
        canvas.drawText(m_RadChar, 0, l, x+BUTTON_WIDTH/2, y+(BUTTON_HEIGHT+SCR_ELEM_HEIGHT)/2-p.descent(), p);
        DrawButtonInfo(canvas, Cols[col][row] & ~ELEM_VISIBLE, x, y);
    }

    /**
     * Draws the short name centred in the gap below the button, only in info mode or while names
     * are on.
     */
    private void DrawButtonInfo(Canvas canvas, int id, int x, int y) {
        if (m_InfoMode || m_RadNameOn) {
            String s = DB.GetRadicalShortName(id);
            int l = s.length();
            // Names wider than the button plus half a gap are cut at the last space before the
            // fitting length, or at that length if there is no space, and then get "...".
            int j = m_InfoTextPaint.breakText(s, true, BUTTON_WIDTH+BUTTON_HGAP/2, null);
            if (j < l) {
                int k = s.lastIndexOf(' ', j-1);
                if (k == -1)
                    k = j;
                s = s.substring(0, k) + "...";
            }
            canvas.drawText(s, x+BUTTON_WIDTH/2, y+BUTTON_HEIGHT+BUTTON_VGAP/2+BUTTON_TMARGIN, m_InfoTextPaint);
        }
    }

    /**
     * Tallest collapsed column, in cells.
     */
    private int MaxHeight()
    {
        int res = 0;
        for (int i = 0; i < NUM_COLS; i++)
            if (res < m_CollapsedSize[i])
                res = m_CollapsedSize[i];
        return res;
    }

    /**
     * Expects a grandparent, taking width and height from it when it is a VScrollEx. Height is
     * never less than the rows of buttons need.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewParent vp = getParent().getParent();
        int width;
        boolean inVScroll;
        if (inVScroll = vp instanceof VScrollEx)
            width = ((VScrollEx)vp).GetWidth();
        else
            width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = NUM_ROWS;
        // At density 1, a width of 360 gives (360-6)/50 = 7 buttons per row, never fewer than 1.
        m_ButtonsPerRow = (width - BUTTON_LMARGIN)/(BUTTON_WIDTH+BUTTON_HGAP);
        if (m_ButtonsPerRow == 0)
            m_ButtonsPerRow = 1;
        if (Wide()) {
            m_PageWidth = width;
            int numButtons = m_Collapsed ? m_CollapsedSize[m_nPage] : Cols[m_nPage].length;
            // Rounds up, so 30 buttons at 7 per row need 5 rows.
            rows = (numButtons+m_ButtonsPerRow-1)/m_ButtonsPerRow;
            // Keeps the current page in view after the page width changes.
            if (m_nPage != 0)
                scrollTo(width*m_nPage, 0);
        } else {
            m_PageWidth = width = BUTTON_LMARGIN+(BUTTON_WIDTH+BUTTON_HGAP)*NUM_COLS;
            // Mode 1 is always exactly ten columns wide; 506 at density 1.
            rows = m_Collapsed ? (m_bLarge ? m_PhysToLog.length : MaxHeight()) : NUM_ROWS;
        }
        m_SwipeDistance = m_PageWidth/3;
        int height = inVScroll ? ((VScrollEx)vp).GetHeight() : MeasureSpec.getSize(heightMeasureSpec);
        height = Math.max(BUTTON_TMARGIN+rows*BHG, height);
        setMeasuredDimension(width, height);
    }

	/**
	 * True unless the point falls in one of the four corner triangles cut off by the rounded
	 * outline. At density 1, BUTTON_CORNER is 3.5, so a point at (+1, +1) from the top-left is
	 * rejected.
	 */
	private boolean CutCorner(int x, int y, int base_x, int base_y)
	{
		int dx1 = x-base_x, dy1 = y-base_y;
		int dx2 = base_x+BUTTON_WIDTH-x, dy2 = y-base_y;
		int dx3 = base_x+BUTTON_WIDTH-x, dy3 = base_y+BUTTON_HEIGHT-y;
		int dx4 = x-base_x, dy4 = base_y+BUTTON_HEIGHT-y;
		return dx1+dy1 >= BUTTON_CORNER && dx2+dy2 >= BUTTON_CORNER && dx3+dy3 >= BUTTON_CORNER && dx4+dy4 >= BUTTON_CORNER;
	}

    private int m_PhysCol, m_PhysRow, m_PhysPage;
	/**
	 * Sets m_PhysPage, m_PhysCol and m_PhysRow for a point in content coordinates. It returns true
	 * only when the point lands inside a button, not in a gap or cut corner. The row is not
	 * bounded here; FindRad checks it.
	 */
	private boolean GetPhysCell(int x, int y)
	{
		if (Classic())
		{
			if (x < BUTTON_LMARGIN || y < BUTTON_TMARGIN)
				return false;
			m_PhysPage = 0;
            m_PhysCol = (x-BUTTON_LMARGIN)/BWG;
            m_PhysRow = (y-BUTTON_TMARGIN)/BHG;
			if (m_PhysCol < NUM_COLS && x < BUTTON_LMARGIN+m_PhysCol*BWG+BUTTON_WIDTH && y < BUTTON_TMARGIN+m_PhysRow*BHG+BUTTON_HEIGHT)
				return CutCorner(x, y, BUTTON_LMARGIN+m_PhysCol*BWG, BUTTON_TMARGIN+m_PhysRow*BHG);
		}
		else
		{
			// In mode 0 the page is the logical column, and the column within it is found from x
			// modulo the page width.
			m_PhysPage = x/m_PageWidth;
			if (m_PhysPage < NUM_COLS && x >= BUTTON_LMARGIN+m_PageWidth*m_PhysPage && y >= BUTTON_TMARGIN)
			{
                m_PhysCol = (x%m_PageWidth-BUTTON_LMARGIN)/BWG;
                m_PhysRow = (y-BUTTON_TMARGIN)/BHG;
				if (m_PhysCol < m_ButtonsPerRow && x < BUTTON_LMARGIN+m_PageWidth*m_PhysPage+m_PhysCol*BWG+BUTTON_WIDTH && y < BUTTON_TMARGIN+m_PhysRow*BHG+BUTTON_HEIGHT)
					return CutCorner(x, y, BUTTON_LMARGIN+m_PageWidth*m_PhysPage+m_PhysCol*BWG, BUTTON_TMARGIN+m_PhysRow*BHG);
			}
		}
        return false;
    }

    private boolean Wide() {
        return m_Mode == 0;
    }

    private boolean Classic() {
        return m_Mode == 1;
    }

    /**
     * Maps the physical cell to a logical one and stores it in m_SelCol/m_SelRow. It returns false
     * when the tap hits no shown cell.
     */
    private boolean FindRad(int x, int y) {
    	if (!GetPhysCell(x, y))
    		return false;
    	boolean bLarge = m_bLarge && Classic();
    	boolean bCollapsed = m_Collapsed;
    	int index, col;
    	if (Wide())
    	{
    		index = m_ButtonsPerRow*m_PhysRow+m_PhysCol;
    		col = m_PhysPage;
    	}
    	else
    	{
    		index = m_PhysRow;
    		col = m_PhysCol;
    		if (bCollapsed && bLarge)
    			index = m_PhysToLog[index];
    	}
    	// Packed collapsed columns: index is the position among visible cells, so the column is
    	// scanned to find the index-th visible entry. For example, with visible rows 1, 4 and 6,
    	// index 2 selects row 6.
    	if (bCollapsed && !bLarge)
    	{
    		if (index >= m_CollapsedSize[col])
    			return false;
            short[] cells = Cols[col];
            for (int i = 0, j = 0; i < cells.length; i++)
            {
                if ((cells[i] & ELEM_VISIBLE) != 0)
                {
                    if (j == index)
                    {
                    	m_SelCol = col;
                    	m_SelRow = i;
                    	return true;
                    }
                    j++;
                }
            }
    	}
        else
        {
            // Accepts a regular mode 1 cell, any cell of a full mode 0 column, or a visible cell
            // of a large collapsed grid.
            if (!bCollapsed && index < RegColSizes[col]
                    || index < Cols[col].length && (Wide() || bLarge && bCollapsed && Visible(col, index)))
            {
                m_SelRow = index;
                m_SelCol = col;
                return true;
            }
            if (Classic() && m_PhysRow >= MIN_EXTRA_ROW)
                for (int i = 0; i < Extras.length; i++)
                {
                    Extra extra = Extras[i];
                    boolean Horz = extra.Horz;
                    if (Horz && m_PhysRow == extra.pr && m_PhysCol >= extra.pc && m_PhysCol < extra.pc + extra.Size || !Horz && m_PhysCol == extra.pc && m_PhysRow >= extra.pr && m_PhysRow < extra.pr + extra.Size)
                    {
                        // For a vertical run at pr 72 with lr 20, a tap on physical row 74 selects
                        // logical row 20-2 = 18.
                        int ri = extra.lr;
                        ri += Horz ? m_PhysCol - extra.pc : -(m_PhysRow - extra.pr);
                        m_SelRow = ri;
                        m_SelCol = extra.lc;
                        return true;
                    }
                }
        }
        return false;
    }

	/**
	 * Repaints the cell from the last GetPhysCell call, so it needs those fields to still describe
	 * the pressed cell.
	 */
	private void RedrawSelButton()
	{
		int x = BUTTON_LMARGIN+m_PhysPage*m_PageWidth+m_PhysCol*BWG, y = BUTTON_TMARGIN+m_PhysRow*BHG;
		invalidate(x, y, x+BUTTON_WIDTH, y+BUTTON_HEIGHT);
	}

    /**
     * Rectangle-only test of whether the point is still over the pressed physical cell.
     */
    private boolean InPhysCell(int x, int y) {
        return x >= m_PageWidth * m_PhysPage + BUTTON_LMARGIN + m_PhysCol * (BUTTON_WIDTH + BUTTON_HGAP) &&
                x < m_PageWidth*m_PhysPage + BUTTON_LMARGIN + m_PhysCol *(BUTTON_HGAP + BUTTON_WIDTH) + BUTTON_WIDTH &&
                y >= BUTTON_TMARGIN + m_PhysRow * (BUTTON_VGAP + BUTTON_WIDTH) &&
                y < BUTTON_TMARGIN + m_PhysRow * (BUTTON_VGAP + BUTTON_HEIGHT) + BUTTON_HEIGHT;
    }

    private int GetSelRID() {
        return Cols[m_SelCol][m_SelRow] & ~ELEM_VISIBLE;
    }

    /**
     * Coordinates are moved into content space by adding the scroll offsets. On DOWN a hit
     * highlights the cell and schedules a long tap. Leaving the cell during MOVE cancels that long
     * tap. UP reports a click or info request only if the finger is still on the cell, and
     * otherwise checks for a swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
    	float x = event.getX() + getScrollX();
    	float y = event.getY() + getScrollY();
    	switch (event.getAction())
    	{
	    	case MotionEvent.ACTION_MOVE:
		    	if (m_SelCol != -1)
                    if (InPhysCell((int) x, (int) y)) {
                        if (!m_InSel) {
                            m_InSel = true;
                            RedrawSelButton();
                        }
                    }
                    else
                    if (m_InSel)
                    {
                        m_Handler.removeCallbacks(m_LTap);
                        m_InSel = false;
                        RedrawSelButton();
                    }
		    	break;
	    	case MotionEvent.ACTION_DOWN:
		    	if (FindRad((int)x, (int)y))
		    	{
		    		m_InSel = true;
		    		RedrawSelButton();
                    // Removed again on UP, CANCEL or leaving the cell; if it still runs, m_LTap
                    // reports the long tap instead.
                    m_Handler.postDelayed(m_LTap, LONGTAP_DELAY);
                }
		    	m_DownX = x;
		    	break;
	    	case MotionEvent.ACTION_UP:
		    	if (m_SelCol != -1 && m_InSel)
		    	{ //radical selected
                    m_Handler.removeCallbacks(m_LTap);
		    		int rid = GetSelRID();
		    		if (m_InfoMode)
		    			m_Sink.OnRadicalInfo(rid);
                    else
		    			m_Sink.OnRadicalClick(rid, DB.GetRadicalCharacter(rid));
		    		RedrawSelButton();
		    		m_SelRow = -1;
		    		m_SelCol = -1;
		    		return true;
		    	}
		    	// Reached also after a long tap has cleared the selection, so that release counts
		    	// only as a possible swipe.
		    	m_SelRow = -1;
		    	m_SelCol = -1;
		    	DetectSwipe(x);
		    	break;
	    	case MotionEvent.ACTION_CANCEL:
		    	if (m_SelCol != -1)
		    	{ //cancel selection
                    m_Handler.removeCallbacks(m_LTap);
		    		RedrawSelButton();
		    		m_SelRow = -1;
		    		m_SelCol = -1;
		    	}
		    	break;
    		// Unhandled actions are not consumed.
    		default:
    			return false;
    	}
        } catch (Exception e) {
            Log.d("Welverix", "");
        }
        return true;
    }

    /**
     * Clears the selection after reporting, so the following UP does not also send a click.
     */
    private Runnable m_LTap = () -> {
        if (m_SelCol != -1 && m_InSel) {
            RedrawSelButton();
            m_Sink.OnRadicalLongTap(GetSelRPosID());
            m_SelRow = -1;
            m_SelCol = -1;
        }
    };

    /**
     * Only mode 0 pages. A drag longer than a third of the page moves one page, never before the
     * first or past the last column; with a 360 page, 120 pixels are needed.
     */
    private void DetectSwipe(float x)
    {
		if (m_Mode == 0)
		{
	   		float dx = x-m_DownX;
			if (dx > m_SwipeDistance && m_nPage > 0)
				m_Sink.OnSwipe(-1);
			else if (dx < -m_SwipeDistance && m_nPage < NUM_COLS-1)
				m_Sink.OnSwipe(1);
		}
    }

    /**
     * Column in the high byte, row in the low byte: column 3, row 17 gives 0x0311. AddButtonFromID
     * and GetRadPosID use the same layout.
     */
    private short GetSelRPosID()
    {
    	return (short) (m_SelRow | (m_SelCol << 8));
    }

    /**
     * Relayout is needed because the row count in mode 0 depends on the page.
     */
    public void ScrollToPage(int n) {
    	m_nPage = n;
    	scrollTo(m_nPage*m_PageWidth, 0);
    	requestLayout();
    }

    private void UncollapseAll() {
        for (int i = 0; i < Cols.length; i++)
            for (int j = 0; j < Cols[i].length; j++)
                Cols[i][j] &= ~ELEM_VISIBLE;
    }

    /**
     * Rebuilds the visible subset from scratch and switches to mode. Afterwards the ELEM_VISIBLE
     * bits decide what is drawn and hit-tested.
     */
    public void Collapse(CollapseSet cs, int mode) {
    	UncollapseAll();
    	m_CenterRow = m_CenterCol = -1;
        m_Mode = mode;
        setVerticalFadingEdgeEnabled(Wide());
        cs.BuildGrid(this);
    	if (m_bLarge && mode == 1)
    	{
    		// Only logical rows with a visible cell in some column get a physical row. With
    		// visible cells only in rows 0, 4 and 9, m_PhysToLog becomes {0, 4, 9} and
    		// m_LogToPhys[4] is 1. Entries for hidden rows are left as they were and are never
    		// read.
    		int n = 0;//first, calculate total number of visible rows
    		for (int r = 0; r <= MAX_LROWS; r++)
	    		for (int c = 0; c < NUM_COLS; c++)
		    		if (r < Cols[c].length && Visible(c, r))
		    		{
		    			n++;
		    			break;
		    		}
    		m_PhysToLog = new int[n]; //and replace logical with physical
    		n = 0;
    		for (int r = 0; r <= MAX_LROWS; r++)
	    		for (int c = 0; c < NUM_COLS; c++)
		    		if (r < Cols[c].length && Visible(c, r)) {
		    			m_LogToPhys[r] = n;
		    			m_PhysToLog[n] = r;
		    			n++;
		    			break;
		    		}
    	}
        // Per-column counts used by measuring, packed hit tests and FirstColumn.
        Arrays.fill(m_CollapsedSize, 0);
        for (int j = 0; j < NUM_COLS; j++)
            for (int i = 0; i < Cols[j].length; i++)
                if (Visible(j, i)) m_CollapsedSize[j]++;
        m_Collapsed = true;

        if (Classic())
            scrollTo(0,0);
        requestLayout();
        invalidate();
    }

//index of the first non-empty column
	public int FirstColumn() {
		int n = 0;
		while (n < NUM_COLS && m_CollapsedSize[n] == 0)
			n++;
		return n;
	}

    /**
     * Sets only the horizontal extent of a mode 1 column, widened by half a gap on each side so
     * neighbouring columns tile. At density 1, column 2 spans 100..150.
     */
    public void MeasureColumn(int col, Rect rect) {
        rect.left = BUTTON_LMARGIN+col*(BUTTON_WIDTH+BUTTON_HGAP)-BUTTON_HGAP/2;
        rect.right = rect.left+BUTTON_WIDTH+BUTTON_HGAP;
    }

    /**
     * Marks the first cell whose stored value equals dbID. A cell already marked no longer equals
     * an id without the high bit, so a repeated call marks the next such cell, if there is one.
     */
    @Override
    public void AddButtonFromDBID(short dbID) {
        for (int i = 0; i < NUM_COLS; i++)
            for (int j = 0; j < Cols[i].length; j++)
                if (Cols[i][j] == dbID) {
                    Cols[i][j] |= ELEM_VISIBLE;
                    return;
                }
    }

	private boolean Visible(int col, int row) {
        return (Cols[col][row] & ELEM_VISIBLE) != 0;
    }

    /**
     * Decodes a position id packed as in GetSelRPosID.
     */
    @Override
    public void AddButtonFromID(short id)
    {
        int col = (id>>8)&255, row = id&255;
        Cols[col][row] |= ELEM_VISIBLE;
    }

    /**
     * x is the column and y the row of the cell drawn with the red outline.
     */
    @Override
    public void SetCenter(int x, int y) {
        m_CenterRow = y;
        m_CenterCol = x;
    }

    public int GetMode()
    {
        return m_Mode;
    }

    /**
     * Clears the subset and centre, then SetMode relayouts and redraws.
     */
    public void Uncollapse(int mode)
    {
        UncollapseAll();
    	m_CenterRow = m_CenterCol = -1;
        m_Collapsed = false;
        SetMode(mode);
    }

    /**
     * Toggles info mode, which routes clicks to OnRadicalInfo and shows names under buttons.
     */
    public void OnInfo()
    {
        m_InfoMode = !m_InfoMode;
        invalidate();
    }

    /**
     * Mode 1 always starts at the origin; only mode 0 uses the vertical fading edge.
     */
    public void SetMode(int m) {
        m_Mode = m;
        setVerticalFadingEdgeEnabled(m == 0);
        if (Classic())
            scrollTo(0,0);
        requestLayout();
        invalidate();
    }

    /**
     * Mode 1 width without an instance, from the default sizes scaled by density; at density 1.5 a
     * column is 75, giving 756.
     */
    public static int ClassicWidth(Context context) {
        float d = Util.Density();
        int width = DEFAULT_BUTTON_WIDTH+DEFAULT_BUTTON_HGAP;
        if (d != 1) width *= d;
        return width*NUM_COLS+DEFAULT_BUTTON_LMARGIN;
    }

    public MenuView(Context context) {
        super(context);
        m_bLarge = false; m_LogToPhys = null;
        m_Sink = null;
    }

    /**
     * Scales every size by density before anything is laid out. BWG, BHG and BUTTON_CORNER must be
     * recomputed here because their initializers ran with the unscaled values.
     */
    public MenuView(Context context, int mode, boolean large, MenuSink sink) {
        super(context);
        float d = Util.Density();
        if (d != 1) {
                BUTTON_WIDTH = (int)(DEFAULT_BUTTON_WIDTH*d);
                BUTTON_HEIGHT = (int)(BUTTON_HEIGHT*d);
                BUTTON_HGAP = (int)(DEFAULT_BUTTON_HGAP*d);
                BUTTON_VGAP = (int)(BUTTON_VGAP*d);
                BUTTON_LMARGIN = BUTTON_HGAP /2;
                BUTTON_TMARGIN = (int)(2*d);
                BUTTON_RADIUS = (int)(5*d);
                LAYER_EDGE = (int)(2*d);
                SCR_ELEM_WIDTH = (int)(DEFAULT_ELEM_WIDTH*d);
                SCR_ELEM_HEIGHT = (int)(DEFAULT_ELEM_HEIGHT*d);
            }
            BWG = BUTTON_WIDTH+BUTTON_HGAP;
            BHG = BUTTON_HEIGHT+BUTTON_VGAP;
            BUTTON_CORNER = BUTTON_RADIUS*0.7;
        m_bLarge = large;
        // Only large views keep a logical-to-physical row map, sized for rows 0 through MAX_LROWS.
        if (large)
        	m_LogToPhys = new int[MAX_LROWS+1];
        else
        	m_LogToPhys = null;
        setVerticalFadingEdgeEnabled(mode == 0);
        m_Mode = mode;
        m_Sink = sink;
        Path path = MakeButtonPath();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bitmaps use this first instance's sizes: index i/2 selects pressed and i%2 selects
        // centre.
        if (s_BlankButtons == null) {
            s_BlankButtons = new Bitmap[2][2];
            for (int i = 0; i < 4; i++)
                s_BlankButtons[i/2][i%2] = MakeBlankButton(i/2 != 0, i%2 != 0, path, p);

        }
        m_InfoTextPaint.setTextSize(d*11);
        m_InfoTextPaint.setAntiAlias(false);
        m_InfoTextPaint.setColor(Color.rgb(255, 255, 0));
        m_InfoTextPaint.setTextAlign(Paint.Align.CENTER);
        m_ExtraColHeaderPaint.setTextSize(d*14);
        m_ExtraColHeaderPaint.setColor(getResources().getColor(R.color.secondary_text_dark));
        m_ExtraColHeaderPaint.setTextAlign(Paint.Align.CENTER);
        m_BluePaint.setColor(Color.rgb(0, 0, 128));
        m_BluePaint.setStyle(Paint.Style.FILL);
        m_BluePaint.setAntiAlias(false);
        int black = Color.rgb(0, 0, 0);
        m_SystemFontRadPaint.setTypeface(Typeface.SERIF);
        m_SystemFontRadPaint.setTextAlign(Paint.Align.CENTER);
        m_SystemFontRadPaint.setColor(black);
        float textsize = RAD_FONT_SIZE*d;
        m_SystemFontRadPaint.setTextSize(textsize);
        m_SystemFontRadPaint.setStyle(Paint.Style.FILL);
        // The locale setter is only called on API 17 and above.
        if (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            Util17.SetJLocale(m_SystemFontRadPaint);
        m_CustomFontRadPaint.setTypeface(Util.RadFont());
        m_CustomFontRadPaint.setTextAlign(Paint.Align.CENTER);
        m_CustomFontRadPaint.setColor(black);
        m_CustomFontRadPaint.setTextSize(textsize);
        // Fills the columns, regular sizes, extras and code points from native data; the offsets
        // below rely on Cols being filled.
        GetMenuIDs(Cols, RegColSizes, Extras, Uncds);
        // Start index of each column in Uncds: lengths 12 and 9 give offsets 0, 12 and 21.
        COL_SIZE_CUMULATIVE[0] = 0;
        for (int i = 0; i < NUM_COLS-1; i++)
            COL_SIZE_CUMULATIVE[i+1] = COL_SIZE_CUMULATIVE[i] +Cols[i].length;
	}

    private static native void GetMenuIDs(short[][] Cols, short[] RegColSizes, Extra[] Extras, int[] Uncds);

    /**
     * Button image with LAYER_EDGE padding: blue fill when pressed, otherwise white, with a red
     * 2-pixel outline for the centre and a hairline black one otherwise.
     */
    private Bitmap MakeBlankButton(boolean pressed, boolean centre, Path path, Paint p)
    {
		Bitmap res = Bitmap.createBitmap(BUTTON_WIDTH + LAYER_EDGE *2, BUTTON_HEIGHT + LAYER_EDGE *2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        p.setColor(pressed ? s_BlueCol : Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(centre ? Color.RED : Color.BLACK);
        p.setStrokeWidth(centre ? 2.0f : 0);
		canvas.drawPath(path, p);
        return res;
    }

    private Path MakeButtonPath() {
        Path res = new Path();
        res.addRoundRect(new RectF(LAYER_EDGE, LAYER_EDGE, BUTTON_WIDTH + LAYER_EDGE, BUTTON_HEIGHT + LAYER_EDGE), BUTTON_RADIUS, BUTTON_RADIUS, Path.Direction.CW);
        return res;
    }

    public Bitmap GetRadicalBitmap(short ri) {
        return null;
    }

    /**
     * Adds the current page offset so x matches the content coordinate stored in m_DownX.
     */
    public void OnTouchUp(MotionEvent event) {
        DetectSwipe(event.getX()+m_nPage*m_PageWidth);
    }

    public void SetRadName(boolean fOn) {
        if (fOn != m_RadNameOn) {
            m_RadNameOn = fOn;
            invalidate();
        }
    }

	/**
	 * Searches by radical id while ignoring the visibility bit and returns the packed position of
	 * the first match, or -1.
	 */
	public short GetRadPosID(int radid) {
		for (int i = 0; i < NUM_COLS; i++) {
			int t = Cols[i].length;
			for (int j = 0; j < t; j++) {
				if ((Cols[i][j] & ~ELEM_VISIBLE) == radid)
					return (short) ((i << 8) | j);
			}
		}
		return -1;
	}
}
