/*
 * Holds one pen stroke as an integer point list, used for hit tests and saving, and as a Path,
 * used for drawing. A stroke is built with the public constructor and AddPoint; AddGenerated may
 * then hide the path and attach replacement strokes parsed from engine data, and Draw,
 * EnclosingRect, Intersects and Transform all follow those children. The static RectF and Rect
 * fields are scratch space shared by every instance, so a Rect returned by a bounds method is
 * overwritten by the next such call.
 */
package ru.welverix;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.welverix.util.CollectionTranslator;
import ru.welverix.util.Mapper;

public class PadStroke {
	private boolean m_Unk;
	private boolean m_Eraser;
	private ArrayList<Point> m_Points;
	/**
	 * Null once AddGenerated hides the stroke or it is restored as not visible; the point list is
	 * kept either way.
	 */
	private Path m_Path;
	private PadStroke[] m_Generated;
	private int m_IndexInEngine;

	public PadStroke(float cx, float cy, int nIndexInEngine) {
		m_Unk = false;
		m_Eraser = false;
		m_Generated = null;
		m_Points = new ArrayList<Point>(10);
		m_IndexInEngine = nIndexInEngine;
		m_Path = new Path();
		m_Path.setFillType(Path.FillType.WINDING);
		m_Path.moveTo(cx, cy);
		m_Points.add(new Point((int)cx, (int)cy));
	}

	public void SetEraser() {
		m_Eraser = true;
	}

	public boolean AddPoint(float cx, float cy) {
		// Points are stored truncated to int, so a move within the same integer pixel is dropped
		// and false is returned.
		Point ptl = m_Points.get(m_Points.size() - 1);

		if (ptl.x != (int)cx || ptl.y != (int)cy) {
			m_Path.lineTo(cx, cy);
			m_Points.add(new Point((int)cx, (int)cy));
			return true;
		}
		return false;
	}

	private void AddGenPoint(int[] anData, int nOfs) {
		int cx = anData[nOfs];
		int cy = anData[nOfs+1];

		m_Path.lineTo(cx, cy);
		m_Points.add(new Point(cx, cy));
	}

	public void Draw(Canvas canv) {
		if (m_Path != null)
			canv.drawPath(m_Path, m_Eraser ? PadView.s_EraserPt : (m_Unk) ? PadView.s_UnkLinePt : PadView.s_LinePt);
		if (m_Generated!=null)
			for (PadStroke ps : m_Generated)
				ps.Draw(canv);
	}

	public static final int STROKE_SEPARATOR = 0x80000000;
	private static final int RECT_EDGE = 6;
	private static final RectF s_rcf = new RectF();
	private static final RectF s_rcft = new RectF();
	private static final Rect s_rc = new Rect();

	public Rect EnclosingRect() {
		// Seeds s_rcf from the stroke's own path, or from the first generated stroke when hidden,
		// so the union below does not start from a rectangle left by an earlier call.
		if (m_Path!=null)
			m_Path.computeBounds(s_rcf, true);
		else if (m_Generated != null && m_Generated.length > 0)
			m_Generated[0].m_Path.computeBounds(s_rcf, true);
		else
			s_rcf.left = s_rcf.top = s_rcf.right = s_rcf.bottom = 0;

		if (m_Generated != null)
			for (PadStroke ps : m_Generated)
				ps.ExtendRect();

		return ExtendRound();
	}

	private static Rect ExtendRound() {
		// Pads every side by RECT_EDGE before rounding: bounds (10, 20, 50, 60) become (4, 14, 56,
		// 66).
		s_rcf.left -= RECT_EDGE;
		s_rcf.top -= RECT_EDGE;
		s_rcf.right += RECT_EDGE;
		s_rcf.bottom += RECT_EDGE;

		s_rcf.round(s_rc);

		return s_rc;
	}

	private void ExtendRect() {
		if (m_Path!=null) {
			m_Path.computeBounds(s_rcft, true);
			s_rcf.union(s_rcft);
		}
	}

	public Point[] Points() {
		return m_Points.toArray(new Point[m_Points.size()]);
	}

	public int NumPoints() {
		return m_Points.size();
	}

	public static Point[] ParsePointSet(String sPointSet) {
		return ParsePointSet(sPointSet, "-", ",");
	}

	/**
	 * The array needs room for 2 * NumPoints() values starting at nIndex; the returned index is
	 * where the next write can begin.
	 */
	public int SavePoints(int[] anPoints, int nIndex) {
		for (Point pt : m_Points) {
			anPoints[nIndex++] = pt.x;
			anPoints[nIndex++] = pt.y;
		}
		return nIndex;
	}

	public static Point[] ParsePointSet(String sPointSet, String sSep, String sCoord) {
		// sPointSet must be non-empty, and a trailing "|" is dropped. With the default separators
		// "3,4-5,6|" yields (3,4) and (5,6), the same format toString writes.
		if (sPointSet.substring(sPointSet.length() - 1).equals("|"))
			sPointSet = sPointSet.substring(0, sPointSet.length() - 1);

		String[] asStrokes = TextUtils.split(sPointSet, sSep);
		Point[] pPoints = new Point[asStrokes.length];
		int nIndex = 0;
		for (String sStroke : asStrokes) {
			String[] asCrds = TextUtils.split(sStroke, sCoord);
			pPoints[nIndex++] = new Point(Integer.parseInt(asCrds[0]), Integer.parseInt(asCrds[1]));
		}

		return pPoints;
	}

	@Override
	public String toString() {
		return TextUtils.join("-", new CollectionTranslator<Point, String>(m_Points, new Mapper<Point, String>() {
			@Override
			public String Map(Point p) {
				return Integer.toString(p.x)+","+Integer.toString(p.y);
			}
		}));
	}

	public void MarkUnknown() {
		m_Unk = true;
	}

	public Rect AddGenerated(boolean fRecognized, int[] anData, int nGen, int nRequestCookie, App app, PadThread thread) {
		int nSGen = 1;
		
		// Recognition or any generated output hides this stroke; its bounds go into s_rcf first,
		// so the returned rectangle still covers the area it occupied.
		if (fRecognized || nGen > 0) {
			if (m_Path==null)
				app.SendDebugReport("GeneratedOnNullPathStroke", String.format("Cookie: %d\nErase: %b\nnGen: %d\n\n[wksm]\n%s\n", nRequestCookie, fRecognized, nGen, PadThread.GetWksm()));
			else
				m_Path.computeBounds(s_rcf, false);
			m_Path = null;
		}

		// With nothing generated, a hidden stroke keeps an empty list and a shown one none.
		m_Generated = nGen == 0 && m_Path != null ? null : new PadStroke[nGen];
		if (nGen == 0)
			return ExtendRound();

		PadStroke ps = m_Generated[0] = new PadStroke(anData, 0);

		// Data is x,y pairs, and the first pair starts the first stroke. A separator takes one
		// slot and the next pair starts a new stroke: [0,0, 5,5, SEP, 10,10, 12,12] gives
		// (0,0)-(5,5) and (10,10)-(12,12). There can be at most nGen - 1 separators.
		for (int nD=2; nD<anData.length; nD+=2)
			if (anData[nD]==STROKE_SEPARATOR)
				ps = m_Generated[nSGen++] = new PadStroke(anData, ++nD);
			else ps.AddGenPoint(anData, nD);

		// Unions each generated stroke into the hidden stroke's bounds, so the result covers both
		// the old and the new drawing.
		for (PadStroke psi : m_Generated)
			psi.ExtendRect();

		return ExtendRound();

	}

	/**
	 * Starts a generated stroke at anData[nOfs], anData[nOfs + 1]; its engine index stays 0.
	 */
	private PadStroke(int[] anData, int nOfs) {
		m_Unk = false;
		m_Eraser = false;
		m_Generated = null;
		m_Points = new ArrayList<Point>(10);
		int cx = anData[nOfs];
		int cy = anData[nOfs+1];

		m_Path = new Path();
		m_Path.setFillType(Path.FillType.WINDING);
		m_Path.moveTo(cx, cy);
		m_Points.add(new Point(cx, cy));
	}

	// Given three colinear points p, q, r, the function checks if
	// point q lies on line segment 'pr'
	private static boolean OnSegment(Point p, Point q, Point r)
	{
		return (q.x <= Math.max(p.x, r.x) && q.x >= Math.min(p.x, r.x) &&
				    q.y <= Math.max(p.y, r.y) && q.y >= Math.min(p.y, r.y));
	}

	// To find orientation of ordered triplet (p, q, r).
	// The function returns following values
	// 0 --> p, q and r are colinear
	// 1 --> Clockwise
	// 2 --> Counterclockwise
	private static int Orientation(Point p, Point q, Point r)
	{
		// Takes the sign of the cross product of pq and qr: p=(0,0), q=(1,0), r=(1,1) gives 0*0 -
		// 1*1 = -1, so the result is 2.
		int val = (q.y - p.y) * (r.x - q.x) -
				          (q.x - p.x) * (r.y - q.y);

		if (val == 0) return 0;  // colinear

		return (val > 0)? 1: 2; // clock or counterclock wise
	}

	public boolean Intersects(PadStroke ps, RectF rcfIn) {
		// Generated children stand in for a hidden stroke; an empty array means nothing can be
		// hit.
		if (ps.m_Generated != null) {
			for (PadStroke psi : ps.m_Generated)
				if (Intersects(psi, rcfIn))
					return true;
			return false;
		}

		Path pth = ps.m_Path;
		RectF rcf = s_rcfBounds;
		pth.computeBounds(rcf, false);
		// Rejects cheaply against rcfIn before the pairwise test; intersect also narrows rcf,
		// which is not read afterwards.
		if (!rcf.intersect(rcfIn))
			return false;

		ArrayList<Point> ownPts = this.m_Points;
		ArrayList<Point> otherPts = ps.m_Points;
		int nOther = otherPts.size();
		int nOwn = ownPts.size();

		Point p1 = otherPts.get(0);
		// Tests every segment of the other stroke against every segment of this one; a stroke with
		// a single point has no segments, so it never intersects here.
		for (int nI = 1; nI<nOther; nI++) {
			Point q1 = otherPts.get(nI);

			Point p2 = ownPts.get(0);
			for (int nJ = 1; nJ<nOwn; nJ++) {
				Point q2 = ownPts.get(nJ);

				// Find the four orientations needed for general and
				// special cases
				int o1 = Orientation(p1, q1, p2);
				int o2 = Orientation(p1, q1, q2);
				int o3 = Orientation(p2, q2, p1);
				int o4 = Orientation(p2, q2, q1);

				// General case
				if (o1 != o2 && o3 != o4)
					return true;

				// Special Cases
				// p1, q1 and p2 are colinear and p2 lies on segment p1q1
				if (o1 == 0 && OnSegment(p1, p2, q1)) return true;

				// p1, q1 and p2 are colinear and q2 lies on segment p1q1
				if (o2 == 0 && OnSegment(p1, q2, q1)) return true;

				// p2, q2 and p1 are colinear and p1 lies on segment p2q2
				if (o3 == 0 && OnSegment(p2, p1, q2)) return true;

				 // p2, q2 and q1 are colinear and q1 lies on segment p2q2
				if (o4 == 0 && OnSegment(p2, q1, q2)) return true;

				p2 = q2;
			}
			p1 = q1;
		}

		return false;
	}

	private static final RectF s_rcfBounds = new RectF();
	private static final RectF s_rcfEraserStroke = new RectF();

	public void DecrementEngineIndex() {
		m_IndexInEngine--;
	}

	public void ShiftEngineIndex(int nshift) {
		m_IndexInEngine += nshift;
	}

	public int EngineIndex() {
		return m_IndexInEngine;
	}

	public ArrayList<Integer> IntersectArray(ArrayList<PadStroke> al) {
		ArrayList<Integer> aiIntersected = new ArrayList<>();
		m_Path.computeBounds(s_rcfEraserStroke, false);
		// This stroke acts as the eraser and must still have its path. The loop walks backward so
		// that remove(nIndex) never shifts an entry still to be visited.
		for (int nIndex = al.size()-1; nIndex>=0; nIndex--) {
			PadStroke psErased = al.get(nIndex);
			if (Intersects(psErased, s_rcfEraserStroke)) {
				aiIntersected.add(psErased.EngineIndex());
				al.remove(nIndex);
			}
		}
		return aiIntersected;
	}

	/**
	 * The engine index is not saved. The restoring constructor takes it as engineIndex and gives
	 * generated children -1.
	 */
	public void SaveState(Bundle bRs) {
		// Flattens the points to x,y pairs, the layout the Bundle constructor reads; the eraser
		// flag is not saved.
		int[] anPts = new int[m_Points.size()*2];
		int nPtIndex = 0;
		for (Point pt : m_Points) {
			anPts[nPtIndex++] = pt.x;
			anPts[nPtIndex++] = pt.y;
		}
		bRs.putIntArray("Points", anPts);
		bRs.putBoolean("Unk", m_Unk);
		// Records whether the path existed, so a hidden stroke stays hidden after a restore.
		bRs.putBoolean("Visible", m_Path!=null);

		if (m_Generated!=null) {
			Bundle[] abs = new Bundle[m_Generated.length];
			for (int i=0; i<abs.length; i++)
				m_Generated[i].SaveState(abs[i] = new Bundle());
			bRs.putParcelableArray("Gen", abs);
		}
	}

	public PadStroke(Bundle bRs, int engineIndex) {
		m_Unk = bRs.getBoolean("Unk");
		m_Eraser = false;
		m_Generated = null;
		m_IndexInEngine = engineIndex;
		int pPts[] = bRs.getIntArray("Points");
		int nSize = pPts.length;
		m_Points = new ArrayList<>(nSize/2);
		// The first pair is read unconditionally, so at least one point must have been saved.
		int cx = pPts[0];
		int cy = pPts[1];

		m_Points.add(new Point(cx, cy));
		if (bRs.getBoolean("Visible")) {
			m_Path = new Path();
			m_Path.setFillType(Path.FillType.WINDING);
			m_Path.moveTo(cx, cy);
		} else
			m_Path = null;

		for (int nI = 2; nI < nSize; nI += 2) {
			cx = pPts[nI];
			cy = pPts[nI + 1];
			if (m_Path!=null)
				m_Path.lineTo(cx, cy);
			m_Points.add(new Point(cx, cy));
		}

		Parcelable[] abs = bRs.getParcelableArray("Gen");
		if (abs!=null) {
			m_Generated = new PadStroke[abs.length];
			for (int i=0; i<abs.length; i++)
				m_Generated[i] = new PadStroke((Bundle) abs[i], -1);
		}
	}

	public void Transform(double flScale, int drawX, int drawY) {
		Matrix mx = null;

		// A scale of 0 means no scaling, not collapsing the stroke to a point.
		if (flScale !=0) {
			mx = new Matrix();
			mx.setScale((float) flScale, (float) flScale);
		}

		// When generated strokes exist, only they are moved and this stroke's own points stay as
		// they were; otherwise m_Path must be non-null.
		if (m_Generated!=null)
			for (PadStroke ps : m_Generated)
				ps.Transform(flScale, drawX, drawY);
		else {
			if (mx!=null)
				m_Path.transform(mx);
			m_Path.offset(drawX, drawY);
			for (Point pt : m_Points) {
				if (flScale != 0) {
					// Compound assignment truncates back to int: (10, 7) at scale 1.5 becomes (15,
					// 10) before the offset.
					pt.x *= flScale;
					pt.y *= flScale;
				}
				pt.offset(drawX, drawY);
			}
		}
	}
}
