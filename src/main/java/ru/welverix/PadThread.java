/*
 * Runs handwriting recognition on one low-priority background thread: callers on the UI side queue
 * work items, and the thread takes them one at a time and runs native recognizer calls. Results
 * and busy state return to the Sink through a Handler, so the Sink is only called on the thread
 * that built the PadThread. The queue, m_Working and m_wks are guarded by this object's monitor.
 * The native SetBreak flag is raised whenever newer work waits, so the current native step can
 * stop early. Short items are watched for hangs, and an autotest item replays archived worksheets
 * and checks the recognizer's answers.
 */
package ru.welverix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.welverix.util.HTTPMail;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class PadThread extends SafeThread {

	/**
	 * Every call to these methods is made inside an m_h.post lambda, so implementations run on the
	 * Handler's thread and never on the worker.
	 */
	public interface Sink {
		public void OnPadCrash();
		public void SetRecognizerBusy(boolean Flag);
		/**
		 * IsFull is true when the native result had Mark equal to 2.
		 */
		public void OnGeneratedStrokes(int Start, boolean IsFull, int[] Strokes, int Count, int Cookie);
		public void MarkStroke(int Stroke, int Mark);
		public void OnRecognizedKanji(int[] Kanji, int[] ERad);
	}	
	
	/**
	 * Filled by native calls. Cookie tags the producing item: 1 stroke, 2 clear-last, 3 erase, 6
	 * autotest or wksm replay, 7 autotest retry.
	 */
	public static class Results {
		public Results(int cookie) { Cookie = cookie; }
		public int Cookie;
		public int Mark;		
		public int[] GenStrokes;
		public int NumGen;		
		public int[] Rad;
		public int[] RawRad;
		public int[] ERad;
		public int[] Kanji;
		public String DrawnKana;
		public int DrawnKN;
		public int[] TwinKanji;
		public boolean Crash;		
	}
	
	/**
	 * When CanTakeLong returns false, run arms the 12-second hang watcher around Execute.
	 */
	private static interface WorkItem {
		void Execute(PadThread Self);
		boolean CanTakeLong(); 
	}
	
	private App m_App;
	private int m_Size;
	/**
	 * Starts true so that items queued before run first waits raise the break flag instead of
	 * notifying; GetNextWork still finds them because it checks the queue before waiting.
	 */
	private boolean m_Working = true;
	/**
	 * Last worksheet snapshot. It is written after resets, restores and every SendResults, and
	 * read through Worksheet().
	 */
	private String m_wks;
	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so a PadThread must be
	 * created on a thread that has one.
	 */
	private final Handler m_h = new Handler(); 
	private Sink m_Sink = null;
	private final ArrayList<WorkItem> m_Queue = new ArrayList<>();
	/**
	 * A single Runnable instance, so removeCallbacks in run cancels exactly the one that was
	 * posted.
	 */
	private final  Runnable m_HangWatcher = () -> OnWorkItemHanged();
	/**
	 * Static and shared by all instances: s_SDPath is filled only once, and s_Context is cleared
	 * after each stroke the recognizer accepts.
	 */
	private static String s_SDPath, s_Context;

	public PadThread(App app, Sink sink) { 
		super(app);
		m_App = app;
		m_Sink = sink;
		// Read again in run, where a size above 2 passes 100 to Init and anything else passes 50.
		m_Size = Util.GetDeclaredSize();
		if (s_SDPath == null) { s_SDPath = Environment.getExternalStorageDirectory().toString(); }
	}

	public void SetSink(Sink sink) { m_Sink = sink; }

	/**
	 * When clearQueue is true, pending items are dropped so this one runs next. A busy worker is
	 * asked through native SetBreak to stop its current step, and an idle one is woken from wait()
	 * in GetNextWork.
	 */
	private void Queue(WorkItem w, boolean clearQueue) {
		synchronized(this) {
			if (clearQueue) { m_Queue.clear(); }
			m_Queue.add(w);
			if (m_Working) { SetBreak(true); } else { this.notify(); }
		}
	}
	
	/**
	 * Does not clear the queue, so strokes keep their order. The index comes back through
	 * SendResults to the Sink.
	 */
	public void AddStroke(Point[] pts, int index) { Queue(new StrokeWorkItem(pts, index), false);  }
	/**
	 * Reset, Quit and Autotest drop all pending work, because the work they start would make older
	 * items meaningless.
	 */
	public void Reset(int w, int h, boolean restore) { Queue(new ResetWorkItem(w, h, restore), true); }	
	public void Quit() { Queue(new QuitWorkItem(), true); }
	public void ClearLast() { Queue(new ClearLastWorkItem(), false); }
	/**
	 * Returns null until the first snapshot has been taken.
	 */
	public String Worksheet() { synchronized(this) { return m_wks; } } 
	
	/**
	 * Affects only a native step that is running. The queue is left alone, and an idle thread is
	 * not woken.
	 */
	public void Break() {
		synchronized(this) {
			if (m_Working) { SetBreak(true); }
		}
	}
		
	public void RestoreStrokes(final int[] lens, final int[] pts) {
		Queue(new RestoreWorkItem(lens, pts), false);
	}
		
	public void OnDebug() { Queue(new DebugWorkItem(), false); }
			
	private static long Now() { return System.currentTimeMillis(); }
	private static String Diff(long t0, long t1) { return Long.toString(t1 - t0); }
	private static String Diff(long t0) { return Diff(t0, Now()); }
	
	/**
	 * Takes items in FIFO order. The break flag stays raised while the taken item runs if more
	 * items are waiting, and it is cleared when the item is the last one.
	 */
	private WorkItem GetNextWork() {		
		synchronized(this) {
			for (;;) {
				if (m_Queue.size() > 0) {
					final WorkItem w = m_Queue.get(0);
					m_Queue.remove(0);
					SetBreak(m_Queue.size() > 0);
					m_Working = true;
					SetRecognizerBusy(true);
					return w;
				} else {
					SetRecognizerBusy(false);
					m_Working = false;
					// An interrupt is ignored. The loop checks the queue again, so a spurious
					// wakeup only leads to another wait.
					try { wait(); } catch (InterruptedException e) { }
				}
			}
		}
	}
	
	/**
	 * m_Sink is read when the post runs, so a SetSink made in between still takes effect.
	 */
	private void SetRecognizerBusy(boolean busy) { m_h.post(() -> m_Sink.SetRecognizerBusy(busy)); }
	
	private static native void SetBreak(boolean f); 
	
	/**
	 * Init must run before the first work item, because every item relies on the native state it
	 * sets up.
	 */
	@Override public void run() {
		setName("PadThread");
    	setPriority(Thread.MIN_PRIORITY);
		Init(300, 300, m_Size > 2 ? 100 : 50);
		for (boolean quit = false; !quit; ) {
			final WorkItem w = GetNextWork();
			final boolean shortJob = !w.CanTakeLong();
			// If a short item takes more than 12000 ms, OnWorkItemHanged runs on the Handler
			// thread. It only reports and does not stop the item.
			if (shortJob) { m_h.postDelayed(m_HangWatcher, 12000); }
			w.Execute(this);
			if (shortJob) { m_h.removeCallbacks(m_HangWatcher); }
			// The loop ends after the Quit item has executed, and items queued after it are never
			// run.
			quit = w instanceof QuitWorkItem;
		}
	}

	/**
	 * Runs on the Handler thread while the worker is still busy, and reads the native worksheet
	 * state from there.
	 */
	private void OnWorkItemHanged() {
		HTTPMail.Mail("[android][jipad][debug][wksm]", "DebugReport " + "WorkItemHang\n" + m_App.ProductVersionLine() + "\nWKSM:\n" + GetWksm()); 
	}
	
	private static native void PadRestore(int[] lens, int[] arr);
	private static native void PadReset(int w, int h, boolean restore);
	private static native String PadSaveWorksheet();
	public static native String GetWksm();
	private static native void AddStroke(int[] pts, Results res, boolean rebuild);
	private static native void ClearLast(Results res);
	private static native void Erase(final int[] indices, final Results res);	
	private static native void Init(int x, int y, int s);
	private static native void Debug();
	
	/**
	 * Puts a single header line of product, version and CPU in front of the native worksheet text.
	 */
	private String SaveWorksheet() { return "JiPad in " + App.LANG("WELVERIX", "JISHOP") + "/Android v." + m_App.VersionName() + " on " + App.CPUName() + "\n" + PadSaveWorksheet(); }
	private void RefreshWorksheet() { synchronized(this) { m_wks = SaveWorksheet(); } }
	
	/**
	 * Copies the result fields, refreshes m_wks under the lock, then decides whether to post.
	 * Index -1 (clear-last, erase, wksm) posts only when no work is pending. A stroke also posts
	 * when it has a mark or generated strokes. Example: index 4, Mark 1, no generated strokes
	 * gives MarkStroke(4, 1) and no kanji callback.
	 */
	private void SendResults(Results res, int index) {
		final int mark = res.Mark;
		final int[] genStrokes = res.GenStrokes;		
		final int realNumGen = res.NumGen;
		final boolean crash = res.Crash;
		final boolean empty, clear;
		final String wks;
		// The queue is sampled under the same lock that Queue takes, so an item added after this
		// point is not seen as pending.
		synchronized(this) {
			empty = m_Queue.size() == 0;
			wks = SaveWorksheet();
			clear = m_Queue.size() == 0;
			m_wks = wks;
		}
		if (clear || (index >= 0 && (mark > 0 || (genStrokes != null && genStrokes.length > 0)))) {
			final int[] Kanji = res.Kanji, ERad = res.ERad;
			m_h.post(() -> {
				// A crash result reports only OnPadCrash and skips every other callback.
				if (crash) { m_Sink.OnPadCrash(); return; }
				int mark1 = mark;
				// Once generated strokes are reported, mark1 is set to 0, so MarkStroke is skipped
				// and the kanji list can still follow when the queue was empty.
				if (index >= 0 && genStrokes != null) { m_Sink.OnGeneratedStrokes(index, mark == 2, genStrokes, realNumGen, res.Cookie); mark1 = 0; }
				if (index >= 0 && mark1 > 0) { m_Sink.MarkStroke(index, mark); }
				else if (empty) {
					m_Sink.OnRecognizedKanji(Kanji, ERad);  
				}	
			});
		}
	}

	public void Autotest(Context c, String file) {
		Queue(new AutotestWorkItem(c, file), true);
	}
	
	/**
	 * Interleaves coordinates, for example (1,2),(3,4) becomes [1,2,3,4].
	 */
	private static int[] PackPoints(final android.graphics.Point[] points) {
		final int n = points.length;
		final int[] packed = new int[n * 2];
		for (int i = 0, ix = 0; i < n; i++) {
			final Point p = points[i];
			packed[ix++] = p.x;
			packed[ix++] = p.y;
		}
		return packed;
	}

	public void Erase(int[] locs) { Queue(new EraseWorkItem(locs), false); }

	public void RunWksm(final String cmd, final ArrayList<String> lines) {
		Queue(new WksmWorkItem(cmd, lines), false);
	}

	private static void SendDebugReport(String what, String wksm) {
		HTTPMail.Mail("[jipad][android][wksm]", "DebugReport " + what + "\n\nWKSM:\n" + wksm);
	}
	
	/**
	 * A long item, so no hang watcher is armed. Dialogs are posted through this item's own
	 * Handler, which is bound to the thread that called Autotest.
	 */
	private static class AutotestWorkItem implements WorkItem {
		/**
		 * Must stay sorted in ascending order, because RadIsNotKanji uses a binary search on it.
		 */
		private static final int NotKanji[] = { 1602, 2304, 2971, 2973, 2978, 2986, 3084, 3095, 3103, 3109, 3124, 3170, 3178, 3183, 3192, 3197, 3204, 3335, 3414, 3498, 3522, 3534, 3592, 3615, 3617, 3637, 3655, 3659, 3661, 3934, 3935, 3964, 3965, 4225, 4240, 4254, 4482, 4659, 5081, 5198, 5355, 5356, 5511, 5621, 5989, 5991, 6152, 6169, 6322, 6349 };
		private Context m_Ctxt; 
		private File m_FileName;
		private Handler m_h = new Handler();
		private String m_TheFile = null;
		
		public AutotestWorkItem(Context c, String f) {
			m_Ctxt = c;
			// When f is null, every entry is tested. Otherwise only entries whose path contains f
			// + ".wks" are tested.
			m_TheFile = f == null ? null : (f + ".wks");
			// Looks in the app's private Data directory first and falls back to the app's folder
			// on external storage.
			m_FileName = new File(c.getDir("Data", Context.MODE_PRIVATE), "WKS_archive.zip");
			if (!m_FileName.exists()) {
				m_FileName = new File(Environment.getExternalStorageDirectory(), "Android/data/" + c.getPackageName() + "/files/WKS_archive.zip");
            }
        }

		@Override public void Execute(PadThread self) {
			ZipEntry ze = null; 
			ZipInputStream zis = null;
			int ix = 0; String name = "";
			try {
				final int CAPACITY = 5000;
				final byte[] buff = new byte[CAPACITY];

				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(m_FileName)));

				while ((ze = zis.getNextEntry()) != null) {
					if (ix++ < -1) { continue; }
					name = ze.getName();
					if ((m_TheFile == null) || (name.indexOf(m_TheFile) >= 0)) {

						Log.d("JiPad-test", name + " at i=" + Integer.toString(ix));

						// Keeps only the last path segment. Directory entries end in '/' and so
						// give an empty name, and they are skipped.
						final int slix = name.lastIndexOf('/');
						if (slix >= 0) { name = name.substring(slix + 1); }
						if (name.length() <= 0) { continue; }

						int total = 0;
						// Each entry must be shorter than CAPACITY. Once the buffer is full, a
						// read of length 0 returns 0 and the too-long exception is thrown.
						for (int read; (read = zis.read(buff, total, CAPACITY - total)) != -1; ) {
							total += read;
							if (total == CAPACITY && read == 0) { throw new Exception(ze.getName() + ": too long"); }
						}
						
						ReadWks(buff, total, name);
					}
				}
				
				// Shown only after every entry has passed. The first failing entry throws out of
				// the loop and ends the test.
				m_h.post(() -> {
					final AlertDialog d = new AlertDialog.Builder(m_Ctxt).setMessage("Autotest completed").setCancelable(true).create();
					d.show();
				});	
			} catch(Exception e) {
				Log.e("JiPad-test", "Exception in JiPad autotest");
				e.printStackTrace();
				final String message = "Autotest error at i " + Integer.toString(ix) + " on " + name + "\n" + e.toString();
				m_h.post(() -> {
					final AlertDialog d = new AlertDialog.Builder(m_Ctxt).setMessage(message).setCancelable(true).create();
					d.show();
				});						
			} finally {
				try { if (zis != null) { zis.close(); } } catch (IOException e) { }
			}
		}
		
		private static boolean RadIsNotKanji(int key) { return Arrays.binarySearch(NotKanji, key) >= 0; }

		private static void ReadWks(byte[] buff, int total, String name) throws Exception {
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(buff, 0, total);
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Util.s_CP1251);
            final BufferedReader br = new BufferedReader(inputStreamReader);
    		
    		String line = br.readLine().trim();
    		if (!line.equals("JiPad")) { throw new Exception("Bad WKS: no signature line"); }
    		line = br.readLine(); if (line == null) { throw new Exception("Bad WKS: not enough lines"); }
    		line = br.readLine().trim();
    		final int[] screenSize = ParseThirdLine(line);
    		if (screenSize.length != 2 || screenSize[0] <= 0 || screenSize[1] <= 0) { throw new Exception("Bad WKS: wrong field"); }
    		// The false restore flag starts the replay from an empty pad.
    		PadReset(screenSize[0], screenSize[1], false);

    		line = null;
    		String specialKana = null;
    		int kanjiNum = 0;
    		boolean exKanji = name.charAt(0) == 'k' && name.charAt(1) >= '0' && name.charAt(1) <= '9';
    		String[] tList = null, absRads = null;
    		Results res = null;
    		String strokeLine = null;
    		while ((line = br.readLine()) != null) {
    			line = line.trim();
    		  	if (line.equals(".")) { break; }
    		  	if (line.startsWith("Stroke ")) { continue; }
    			res = new Results(6); ParseStroke(line, res); strokeLine = line;
      		}
    		
    		String message = null;
    		if (exKanji) {
    			kanjiNum = Integer.parseInt(name.substring(1, name.indexOf(".")));
    			message = VerifyRegularKanji(kanjiNum, res);
    		} else {
    			line = br.readLine().trim();
    			if (!line.startsWith("R")) { throw new Exception("R line not found"); }
    			// substring(2) drops the tag letter and its separator, so "R 12 34" gives
    			// ["12","34"].
    			absRads = line.substring(2).split(" ");

    			line = br.readLine().trim();
    			if (!line.startsWith("K")) { throw new Exception("K line not found"); }
    			kanjiNum = Integer.parseInt(line.substring(2));

    			line = br.readLine().trim();
    			if (!line.startsWith("T")) { throw new Exception("T line not found"); }
    			tList = line.substring(2).split(" ");
    			if (tList.length != 4) { throw new Exception("Expected 4 numbers at T"); }

    			line = br.readLine().trim();
    			if (!line.startsWith("H")) { throw new Exception("H line not found"); }
    			// An H line with no text after the tag means no kana is expected.
    			if (line.length() > 2) { specialKana = line.substring(2); }
    			
    			message = VerifySpecialTest(absRads, kanjiNum, tList, specialKana, res);
    		} 
    		if (message != null) {
    			// Redo the last stroke once; report the first failure if it still fails
    			ClearLast(res);
    			// ClearLast has removed the failed stroke, so the same points are added again
    			// under cookie 7.
    			res = new Results(7); ParseStroke(strokeLine, res);
    			final String retryMessage = exKanji ? VerifyRegularKanji(kanjiNum, res) : VerifySpecialTest(absRads, kanjiNum, tList, specialKana, res);
    			if (retryMessage != null) { throw new Exception(message); }	
    		}
		}

		/**
		 * Returns null on success. Numbers listed in NotKanji, except 5198, are checked against
		 * their only decomposition element. Every other number must appear among the recognized
		 * kanji.
		 */
		private static String VerifyRegularKanji(int kanjiNum, Results res) {
			if (RadIsNotKanji(kanjiNum) && kanjiNum != 5198) {
				if (res.Rad == null || res.Rad.length == 0) { return "No radicals found"; }
				short[] sstruct = DB.GetDecompositions(kanjiNum)[0].Decomp;
				if (sstruct.length != 1) { return "Several radicals in struct, expected one"; }
				if (sstruct[0] != res.Rad[0] && (sstruct[0] != 2031 || res.Rad[0] != (int)'=')) { return "Single-radical kanji not recognized"; }
			} else if (res.Kanji == null || !IsOneOf(res.Kanji, kanjiNum)) { return "Kanji not recognized"; }
			return null; 
		}
		
		/**
		 * Checks run in order: raw radical count and values, DrawnKN, the four TwinKanji, then
		 * kana. The first mismatch message is returned, or null if all pass.
		 */
		private static String VerifySpecialTest(String[] rads, int kanjiNum, String[] tList, String specialKana, Results res) {
			String error = null;
			if (res.RawRad == null || rads.length != res.RawRad.length) { error = "Recognized radical count mismatch"; }
			else {
				for (int j = 0; j < rads.length; ++j) {
					if (res.RawRad[j] != Integer.parseInt(rads[j])) { error = "Rs mismatch"; break; }
				}
				if (error == null) {
					if (res.DrawnKN != kanjiNum) { error = "DrawnKN mismatch"; }
					else {
						for (int i = 0; i < 4; ++i) {
							if (Integer.parseInt(tList[i]) != res.TwinKanji[i]) { error = "Ts mismatch"; break; }
						}
						if (error == null) {
							// With no expected kana, DrawnKana must be null or empty.
							if (specialKana == null && res.DrawnKana != null && res.DrawnKana.length() > 0) { error = "Kana recognized where none expected"; }  
							else {
								if (specialKana != null && !specialKana.equals(res.DrawnKana)) { error = "Kana mismatch"; }
							}
						}
					}
				}
			}
			return error;
		}

		private static boolean IsOneOf(final int[] a, final int n) {
			for (int i : a) { if (i == n) { return true; } }
			return false;
		}
		
		/**
		 * "10/20,30/40" becomes two points packed as [10,20,30,40], which are passed to AddStroke
		 * with rebuild set to true.
		 */
		private static void ParseStroke(String strokeLine, Results res) {
			final String[] sl = strokeLine.split(",");
			final Point[] pts = new Point[sl.length];
			for (int i = 0; i < pts.length; ++i) {
				final String[] ps = TextUtils.split(sl[i], "/");
				pts[i] = new Point(Integer.parseInt(ps[0]), Integer.parseInt(ps[1]));
			}
			AddStroke(PackPoints(pts), res, true);	
		}

		/**
		 * Parses the text after the first space, split on 'x', so "Size 480x800" gives [480,800].
		 * With no space, p is -1 and the whole line is parsed.
		 */
		private static int[] ParseThirdLine(String thirdLine) {
			int[] result = new int[2];
			final int p = thirdLine.indexOf(' ');
			final String[] ab = thirdLine.substring(p + 1).split("x");
			result[0] = Integer.parseInt(ab[0]);
			result[1] = Integer.parseInt(ab[1]);
			return result;
		}
		
		@Override public boolean CanTakeLong() { return true; }		
	}
	
	/**
	 * With fewer than two points, no native call is made: Mark is set to 2 and a report is sent,
	 * so SendResults then calls MarkStroke(index, 2).
	 */
	private static class StrokeWorkItem extends ShortWorkItem implements WorkItem { 
		private Point[] m_Pts; private int m_Index;
		StrokeWorkItem(Point[] pts, int index) { m_Pts = pts; m_Index = index; } 
		@Override public void Execute(PadThread self) {
			Results res = new Results(1);
			if (m_Pts.length < 2) { 
				HTTPMail.Mail("[android][jipad][debug][wksm]", "DebugReport " + "OnePointStrokeThread\n" + self.App().ProductVersionLine());
				res.Mark = 2;
			} else { 
				final int[] pts = PackPoints(m_Pts);
				AddStroke(pts, res, false);
				s_Context = null;
			}
			self.SendResults(res, m_Index);
		}	
	}

	private static class ClearLastWorkItem extends ShortWorkItem implements WorkItem { 
		/**
		 * Index -1, so results are posted only when no other work is pending.
		 */
		@Override public void Execute(PadThread self) { Results res = new Results(2); ClearLast(res); self.SendResults(res, -1); }
	}
	
	private static class DebugWorkItem extends ShortWorkItem implements WorkItem { 
		@Override public void Execute(PadThread self) { Debug(); }
	}

	/**
	 * Does nothing. The instanceof check in run ends the loop.
	 */
	private static class QuitWorkItem extends ShortWorkItem implements WorkItem { 
		@Override public void Execute(PadThread self) { return; }
	}
	
	private static class ResetWorkItem extends ShortWorkItem implements WorkItem { 
		private int m_w, m_h; private boolean m_Restore;
		ResetWorkItem(int w, int h, boolean restore) { m_w = w; m_h = h; m_Restore = restore; };
		/**
		 * Refreshes the snapshot without posting any results to the Sink.
		 */
		@Override public void Execute(PadThread self) { PadReset(m_w, m_h, m_Restore); self.RefreshWorksheet(); }
	}
	
	/**
	 * Items based on this class are covered by the hang watcher.
	 */
	private static abstract class ShortWorkItem implements WorkItem { @Override public boolean CanTakeLong() { return false; } }
	
	/**
	 * The first two space-separated tokens of the first line each lose their first two characters
	 * and give width and height. Lines without '|' are ignored. "ClearLast|" in any case undoes a
	 * stroke, and other lines are parsed as point sets. Only the last result is sent, with index
	 * -1.
	 */
	private static class WksmWorkItem implements WorkItem { 
		private final String m_FirstLine; private final ArrayList<String> m_Lines;
		public WksmWorkItem(final String line, final ArrayList<String> lines) { m_FirstLine = line; m_Lines = lines; }
		@Override public void Execute(PadThread self) {
			final String[] wh = m_FirstLine.split(" ");
			int w = Integer.parseInt(wh[0].substring(2)), h = Integer.parseInt(wh[1].substring(2));
			PadReset(w, h, true);
			int i = 2; Results res = null;
			for (final String line : m_Lines) {
				Log.i("JiPad-Java", " *** Line #" + Integer.toString(i));
				i++;
				int p = line.indexOf('|');
				if (p >= 0) {
					res = new Results(6);
					if (line.compareToIgnoreCase("ClearLast|") == 0) { ClearLast(res); } 
					else { 
						// Lines that contain '/' use the explicit "," and "/" separators. Other
						// lines use the default format of ParsePointSet.
						final Point[] pts = line.indexOf('/') >= 0 ? PadStroke.ParsePointSet(line, ",", "/") : PadStroke.ParsePointSet(line);
						AddStroke(PackPoints(pts), res, false);
					}
				}
			}
			if (res != null) { self.SendResults(res, -1); }
		}
		public boolean CanTakeLong() { return true; }
	}
	
	/**
	 * A long item with no watcher. The lengths and flat point array go to native PadRestore, and
	 * only the snapshot is refreshed afterwards.
	 */
	private static class RestoreWorkItem implements WorkItem { 
		private int[] m_Lengths, m_AllPoints;
		public RestoreWorkItem(final int[] len, final int[] points) { m_Lengths = len; m_AllPoints = points; }
		@Override public void Execute(PadThread self) { PadRestore(m_Lengths, m_AllPoints); self.RefreshWorksheet(); }
		@Override public boolean CanTakeLong() { return true; }
	}
	
	/**
	 * Gives the static nested work items access to the App of the PadThread they run on.
	 */
	private App App() { return m_App; }
	
	/**
	 * Index -1, so the erase result is posted only when no other work is waiting.
	 */
	private static class EraseWorkItem extends ShortWorkItem implements WorkItem { 
		private final int[] m_Indices;
		public EraseWorkItem(int[] indices) { m_Indices = indices; }
		@Override public void Execute(PadThread self) {
			Results res = new Results(3);
			Erase(m_Indices, res);
			self.SendResults(res, -1);
		}
	}	
}
