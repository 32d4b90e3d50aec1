/*
 * Maps a database asset into memory read-only, hands the buffer to native code, and keeps
 * Java-side tables that translate between Nomer values and Unicode code points; most other queries
 * are native calls. Open must succeed before StringByNomer, NomerFromUniEx, UniFromNomerEx or
 * GetRadicalCharacter are used, because it fills the static tables they read. Radical short names
 * are cached in a static SparseArray, and below Android M a sorted table of astral radicals lets
 * GetRadicalCharacter replace code points of 0x10000 and above with a value taken from that table.
 */
package ru.welverix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import ru.welverix.util.Util;

public class DB
{
    /**
     * Indexed by Nomer - 1 and holds the code point, so valid Nomer values run from 1 to
     * NUM_ALL_KANJI.
     */
    private static int[] m_NomerUni;
    /**
     * Inverse of m_NomerUni, storing Nomer (starting at 1) per code point; SparseIntArray.get
     * gives 0 for an absent key, so 0 means "not found".
     */
    private static SparseIntArray m_UniNomer;

    /**
     * Maps only the asset's own region (start offset, declared length) and returns false on an
     * IOException or when OpenDB rejects the buffer; in either case the tables below are left
     * unfilled.
     */
    public static boolean Open(Context ctxt)
    {
        AssetFileDescriptor afd = null;
        FileInputStream inputStream = null;
        try {
            afd = ctxt.getAssets().openFd("welverix.mp3");

            inputStream = new FileInputStream(afd.getFileDescriptor());

            // The buffer is kept in a static field so it stays reachable after this method
            // returns; the mapping lives as long as the buffer object.
            s_mb = inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getDeclaredLength());

            if (!OpenDB(s_mb))
                return false;

            // Any welverix.db left in the private Data directory is deleted; nothing is read from it.
            File f = new File(ctxt.getDir("Data", Context.MODE_PRIVATE), "welverix.db");
            if (f.exists())
                f.delete();

            m_NomerUni = NomerUniMap();
            m_UniNomer = new SparseIntArray();
            // Example: if the first map entry is some code point U, then m_UniNomer maps U to 1,
            // so the two tables invert each other.
            for(int i = 0; i < NUM_ALL_KANJI; ++i)
                m_UniNomer.put(m_NomerUni[i], i + 1);

            // AstralRadicalIndex reads this table, so it is filled only on the same SDK levels
            // where GetRadicalCharacter calls it.
            if (Util.SDKLevel() < Build.VERSION_CODES.M)
                s_AstralRadicals = AstralRadicals();

            return true;
        }
        catch(IOException ex) {
            return false;
        }
        finally {
            // The mapping stays valid once its descriptor is closed.
            Util.SafeClose(inputStream, afd);
        }
    }

    public static native boolean CheckTHash(long hash);

    private static native short[] AstralRadicals();
    public static native int GetKanjiDataMask(int Nomer);
    public static native String RenderRadical(int Nomer);
    public static native RadDecomp[] GetDecompositions(int Nomer);
    public static native RadDecomp[] GetRadicalDecomposition(int Nomer);
    public static native short[] GetUnfolds(int Nomer);
    public static native String GetNick(int Nomer);
    public static native String TangoJText(int Nomer);
    public static native int GetRadicalDecompDepth(int nomer);

    public static native void CheckNomer(int Nomer);

    public static native int GetRandomKanji();
    public static native boolean HasSODs(int Nomer);
    public static native String GetKanjiForDrill(int Nomer, int Drill);

    private static native boolean OpenDB(ByteBuffer mb);

    private static native int[] NomerUniMap();
    /**
     * Character.toChars yields a surrogate pair for code points above 0xFFFF, so the string may be
     * two chars long.
     */
    public static String StringByNomer(int nomer) { return new String(Character.toChars(UniFromNomerEx(nomer))); }
    static public int NomerFromUniEx(int uni) { return m_UniNomer.get(uni); }
    /**
     * Nomer 0 or anything above NUM_ALL_KANJI throws ArrayIndexOutOfBoundsException.
     */
    static public int UniFromNomerEx(int nomer) { return m_NomerUni[nomer - 1]; }

    public static native int GetRadicalGlyphEx(int Nomer); // 0xUUUUNNNN

    private static native String FetchRadicalName(int Nomer);
    /**
     * Unlike the short name, the full name is fetched natively on every call and is not cached.
     */
    static public String GetRadicalName(int Nomer, String def){ String name = FetchRadicalName(Nomer); return name != null ? name : def; }

    private static native String FetchRadicalShortName(int Nomer);

    private static SparseArray<String> s_RadNameCache = new SparseArray<String>();

    /**
     * Looks up the cache, then native code, then falls back to def. Because the fallback is
     * cached, a later call for the same Nomer returns the first def even if another default is
     * passed.
     */
    static public String GetRadicalShortName(int Nomer, String def)
    {
        String RadName = s_RadNameCache.get(Nomer);
        if (RadName == null)
            { RadName = FetchRadicalShortName(Nomer); s_RadNameCache.put(Nomer, RadName); }
        if (RadName == null)
            { RadName = def; s_RadNameCache.put(Nomer, RadName); } // the default is cached as well
        return RadName;
    }


    public static native void GetSODInfo(int NKanji, SODInfo Info);

    public static native void GetMiscKanjiInfo(int nKanji, MiscInfo Info);

    /**
     * Splits the packed value: the high 16 bits plus 0xC0C0 give the result when the low 16 bits
     * are 0; otherwise the low half is a Nomer, and its code point is used instead.
     */
    static public int GetRadicalCharacter(int rid)
    {
        int n_nomer = GetRadicalGlyphEx(rid);
        int unicode = (n_nomer >> 16) + 0xC0C0;
        int nomer = n_nomer & 0xFFFF;
        if (nomer != 0)
        {
            unicode = UniFromNomerEx(nomer);
            if (unicode >= 0x10000 && Util.SDKLevel() < Build.VERSION_CODES.M)
                unicode = 0xF080 + AstralRadicalIndex(rid);
        }
        return unicode;
    }

    static public String GetRadicalShortName(int rid)
        { return GetRadicalShortName(rid, ""); }

    private static short[] s_AstralRadicals = null;

    /**
     * Arrays.binarySearch needs s_AstralRadicals sorted and returns a negative number when
     * RadNomer is absent; the table is set only below Android M.
     */
    public static int AstralRadicalIndex(int RadNomer)
    {
        return Arrays.binarySearch(s_AstralRadicals, (short)RadNomer);
    }

    public static final int NUM_ALL_KANJI = 13108;
    public static final int NUM_LEGACY_KANJI = 6355;

    private static MappedByteBuffer s_mb = null;

    static class MiscInfo {
        public int nStrokes, JIS_n, JIS_c1, JIS_c2, EUC_c1, EUC_c2, SJIS_c1, SJIS_c2;
        public BushuInfo Bushu1, Bushu2;
        private Object CreateBushu(int n) { return n == 1 ? (Bushu1 = new BushuInfo()) : (Bushu2 = new BushuInfo()); }
        short[] DictCodes;
    }


    static class SODInfo {
        public int Nomer;
        public int KJValue, KJFlag;
        public int Uni, Map, Halpern;
        public boolean bJLPT;
        public String Kakijun;
    }

    static class BushuInfo {
        public int Uni, n, nStrokes;
        public String Name;
    }
}
