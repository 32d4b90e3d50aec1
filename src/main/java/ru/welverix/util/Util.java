/*
 * Static Android helpers shared across the app, in several groups: cached display and font state,
 * hex and hash encoding, UTF-16 surrogate handling, little-endian stream reads, file, stream and
 * preference helpers, view layout helpers, and the mapping of kana and radical IDs to characters.
 * InitWithContext fills the static fields that RadFont, DataDir, Density, Pad, GetDeclaredSize,
 * SetJFont and SetupTextViewForRadical read later. Until it runs, density is 1, the size class is
 * NORMAL and the fonts and data dir are null. Version-dependent work is chosen by comparing
 * s_SDKLevel with Build.VERSION_CODES and handing off to Util16, Util17, Util23 or Util33.
 */
package ru.welverix.util;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.welverix.App;
import ru.welverix.DB;
import ru.welverix.Main;
import ru.welverix.R;

public class Util {
    /**
     * Stays 1 until InitWithContext stores the real display density; Density() and GuessFontSize
     * read it.
     */
    private static float s_Density = 1;
    private static Typeface s_RadFont;
    private static Typeface s_RadFontEx;
    /**
     * Parsed once at class load from the string form of the SDK level; every version check in this
     * class compares against this value.
     */
    private static int s_SDKLevel = Integer.valueOf(Build.VERSION.SDK);
    /**
     * Holds only the screen-layout size bits; Pad() compares it with SCREENLAYOUT_SIZE_NORMAL.
     */
    private static int s_DeclSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    /**
     * Loaded only below API 17, and left null when loading fails, so SetJFont has to check it
     * before use.
     */
    private static Typeface s_JFont;
    private static File s_DataDir = null;
    public static Charset s_UTF8 = Charset.forName("UTF-8");
    public static Charset s_CP1251 = Charset.forName("CP1251");
    public static Charset s_ASCII = Charset.forName("ASCII");

    /**
     * Scratch Rect and Paint reused by GuessFontSize on every probe instead of allocating new
     * ones.
     */
    static final Rect s_rc = new Rect();
    static final Paint s_pa = new Paint();

    /**
     * Must run before the getters that read the cached fields. It loads the fonts from the APK
     * assets, so it needs a Context whose AssetManager holds them.
     */
    public static void InitWithContext(Context ctx) {
        s_DataDir = ctx.getDir("Data", Context.MODE_PRIVATE);
        Resources ress = ctx.getResources();
        s_Density = ress.getDisplayMetrics().density;
        // The mask drops the long-screen and layout-direction bits and keeps the SMALL to XLARGE
        // size value that Pad() compares.
        s_DeclSize = ress.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        AssetManager am = ctx.getAssets();
        s_RadFont = Typeface.createFromAsset(am, "web/JiShopRad.ttf");

        // Below API 23 the extended radical font is loaded; from API 23 on s_RadFontEx stays null.
        if (SDKLevel() < Build.VERSION_CODES.M) {
            s_RadFontEx = Typeface.createFromAsset(am, "web/JiShopRadEx.ttf");
        }
        // The bundled Japanese font is loaded only where Util17.SetJLocale is not used. Any load
        // failure is caught and leaves s_JFont null.
        if (SDKLevel() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                s_JFont = Typeface.createFromAsset(am, "web/DroidSansJapanese.ttf");
            } catch (Exception e) {
                s_JFont = null;
            }
        }
    }

    /**
     * Builds a new StateListDrawable from the first five children of bg, giving each one the
     * explicit state set at the same index and passing it through RotateNinePatch. Any exception,
     * such as bg not being a StateListDrawable, returns bg unchanged.
     */
    static Drawable RotateBackground(Drawable bg) {
        try {
            // A negative attribute in a state set means that state must be absent for the set to
            // match.
            final int[] S_SEL = {-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed};
            final int[] SF_SEL = {-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed};
            final int[] S_PRS = {android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed};
            final int[] SF_PRS = {android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed};
            final int[] PRESSED = {android.R.attr.state_pressed};

            // The index in this array is paired with the source child of the same index, so this
            // order must follow the child order in bg.
            final int[][] STATES = {S_SEL, SF_SEL, S_PRS, SF_PRS, PRESSED};

            StateListDrawable sld = (StateListDrawable)bg;
            StateListDrawable res = new StateListDrawable();
            res.mutate();
            
            for (int i = 0; i < STATES.length; i++) {
                // selectDrawable makes child i current so getCurrent returns it. It also leaves bg
                // showing the last child it selected.
                sld.selectDrawable(i);
                Drawable dr = bg.getCurrent();
                res.addState(STATES[i], RotateNinePatch(dr));
            }

            return res;
        } catch (Exception e) {
            return bg;
        }
    }

    public static Typeface RadFont() {
        return s_RadFont;
    }

    public static int SDKLevel() {
        return s_SDKLevel;
    }

    public static File DataDir() {
        return s_DataDir;
    }

    public static float Density() {
        return s_Density;
    }

    public static float ScaledDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * On API 17 and later the view gets a Japanese text locale through Util17. Below that, the
     * bundled font is applied only when it loaded; otherwise the view is left alone.
     */
    public static void SetJFont(TextView control) {
        if (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Util17.SetJLocale(control);
        } else if (s_JFont != null && Util.SDKLevel() < Build.VERSION_CODES.KITKAT) {
            control.setTypeface(s_JFont);
        }
    }

    public static void SetJFont(Paint paint) {
        if (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Util17.SetJLocale(paint);
        } else if (s_JFont != null && Util.SDKLevel() < Build.VERSION_CODES.KITKAT) {
            paint.setTypeface(s_JFont);
        }
    }

    /**
     * The found view is cast to TextView, so a missing id reaches SetJFont as null and a different
     * view type throws ClassCastException.
     */
    public static void SetJFont(View root, int id) {
        SetJFont((TextView)root.findViewById(id));
    }

    public static void SetJFont(Dialog root, int id) {
        SetJFont((TextView)root.findViewById(id));
    }

    private static final String HexAlphabetUpper = "0123456789ABCDEF";
    private static final String HexAlphabetLower = "0123456789abcdef";
    /**
     * Writes two uppercase digits per byte and a newline after every 40th byte, so every 80
     * characters. The capacity reserves room for those newlines. For (byte)0xAF = -81, >>4
     * sign-extends to 0xFFFFFFFA and &0x0F gives 10, which is 'A'.
     */
    public static String ToHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length*2 + data.length / 40);
        for (int i = 0; i < data.length; i++) {
            sb.append(HexAlphabetUpper.charAt((data[i] >> 4)&0x0F)).append(HexAlphabetUpper.charAt(data[i]&0x0F));
            if (i % 40 == 39)
                sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Same nibble logic as ToHex, but lowercase and without line breaks; SHA1 relies on this
     * unbroken form.
     */
    public static String ToHexLower(byte[] data) {
        int len = data.length;
        StringBuilder buf = new StringBuilder(data.length * 2);
        for (int i = 0; i < len; i++) {
            buf.append(HexAlphabetLower.charAt((data[i] >> 4) & 0x0f));
            buf.append(HexAlphabetLower.charAt((data[i]) & 0x0f));
        }
        return buf.toString();
    }

    /**
     * Digits map to 0-9 and letters count from 10 in either case. A character outside these ranges
     * maps to 0 instead of failing.
     */
    static private int FromHexDigit(char ch) {
        if (ch <= '9' && ch >= '0')
            return ch - '0';
        else if (ch <= 'z' && ch >= 'a')
            return ch - 'a' + 10;
        else if (ch <= 'Z' && ch >= 'A')
            return ch - 'A' + 10;
        return 0;
    }

    /**
     * Two characters make one byte, and with an odd length the last character is ignored. "0aF3"
     * gives 0<<4|10 = 0x0A, then 15<<4|3 = 0xF3, which is stored as the byte -13.
     */
    public static byte[] FromHex(String val) {
        byte[] res = new byte[val.length() / 2];
        for (int i = 0; i < res.length * 2; i += 2) {
            res[i / 2] = (byte)((FromHexDigit(val.charAt(i)) << 4)
                              | FromHexDigit(val.charAt(i + 1)));
        }
        return res;
    }

    public static boolean IsLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static final String LettersDigitsAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    /**
     * Each character is drawn from alpha by a uniformly chosen index using a new java.util.Random.
     * len 0 returns an empty string, and an empty alpha makes nextInt throw
     * IllegalArgumentException.
     */
    public static String MakeRandomString(int len, String alpha) {
        StringBuilder res = new StringBuilder(len);
        Random rnd = new Random();
        for (int i = 0; i < len; i++) {
            int ch = rnd.nextInt(alpha.length());
            res.append(alpha.substring(ch, ch + 1));
        }
        return res.toString();
    }

    public static String MakeRandomString(int len) {
        return MakeRandomString(len, LettersDigitsAlphabet);
    }

    public static String MakeRandomHexString(int len) {
        return MakeRandomString(len, HexAlphabetUpper);
    }

    /**
     * Hashes the UTF-8 bytes of text and returns 40 lowercase hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] sha1hash = md.digest(text.getBytes(s_UTF8));
        return ToHexLower(sha1hash);
    }

    /**
     * Turns the checked exception for a missing SHA1 provider into an empty-string result.
     */
    public static String SafeSHA1(String text) {
        try {
            return SHA1(text);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static int GetDeclaredSize() {
        return s_DeclSize;
    }

    @SuppressWarnings("deprecation")
    public static int ScreenWidthDP(Context ctx) {
        Resources res = ctx.getResources();
        int screenWidth = 0;
        DisplayMetrics metrics = res.getDisplayMetrics();

        if (res.getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE)
            screenWidth = metrics.heightPixels;
        else
            screenWidth = metrics.widthPixels;

        return (int)(screenWidth / metrics.density);
    }

    /**
     * Uses the "UISize" preference when it parses to 2, 3 or 4. Otherwise, including the default
     * "-1", the size comes from the portrait dp width: 360 gives 2, 600 gives 3 and 800 gives 4. A
     * non-numeric preference throws NumberFormatException.
     */
    public static int GetEffectiveSize(Context ctx, SharedPreferences prefs) {
        int effSize = Integer.parseInt(prefs.getString("UISize", "-1"));

        if (effSize < 2 || effSize > 4) {
            int wwdp = ScreenWidthDP(ctx);
            if (wwdp < 550)
                effSize = 2;
            else if (wwdp < 750)
                effSize = 3;
            else
                effSize = 4;
        }

        return effSize;
    }

    /**
     * Produces exactly 16 uppercase digits, most significant first and zero-padded. Each step
     * reads the top nibble and then shifts the next one up; the mask removes the bits that sign
     * extension copies in. 255 becomes "00000000000000FF".
     */
    static String LongHex(long val) {
        StringBuilder sb = new StringBuilder(16);

        for (int i = 0; i < 16; i++) {
            sb.append(HexAlphabetUpper.charAt((int)((val >> 60) & 0x0F)));
            val <<= 4;
        }

        return sb.toString();
    }

    public static int UniAt(CharSequence text, int index) {
        int ch = text.charAt(index);
        
        if (ch >= 0xD800 && ch < 0xDC00)
            ch = (((ch - 0xD800) << 10) + 0x10000) + text.charAt(index + 1) - 0xDC00; //d800 - dbff, dc00 - dfff
            
        return ch;
    }

    /**
     * Inverse of UniAt: buf needs room for two chars when ch is supplementary, and the return
     * value is how many were written. 0x1F600 minus 0x10000 is 0xF600, so the high char is
     * 0xD800|0x3D and the low char is 0xDC00|0x200.
     */
    public static int UniToChars(int ch, char[] buf) {
        if (ch >= 0x10000) {
            ch -= 0x10000;
            buf[0] = (char)(0xD800 | (ch >> 10));
            buf[1] = (char)(0xDC00 | (ch & 0x3FF));
            return 2;
        } else {
            buf[0] = (char)ch;
            return 1;
        }
    }

    /**
     * Walks the text by code point and maps each one through DB.NomerFromUniEx. Nonzero numbers
     * are kept in text order, duplicates included. It returns null, not an empty array, when
     * nothing matches or the text is empty.
     */
    public static int[] ExtractKanji(CharSequence jp) {
        ArrayList<Integer> res = new ArrayList<Integer>();
        int L = jp.length();

        for (int i = 0; i < L; i++) {
            int ch = UniAt(jp, i);

            // A supplementary character takes two chars, so the low surrogate is skipped here.
            if (ch >= 0x10000) //surrogates
                i++;
            
            int nom = DB.NomerFromUniEx(ch);

            if (nom != 0)
                res.add(nom);
        }

        if (res.size() > 0)
            return Unbox(res);

        return null;
    }

    /**
     * Each element is auto-unboxed, so a null entry throws NullPointerException.
     */
    public static int[] Unbox(ArrayList<Integer> src) {
        int[] res = new int[src.size()];
        int idx = 0;
        
        for (Integer nom : src)
            res[idx++] = nom;
        return res;
    }

    /**
     * Follows getBaseContext through the wrapper chain until it reaches a Main. It returns null
     * for a null start or when the chain ends in a context that is not a wrapper.
     */
    public static Main ResolveToMain(Context ctx) {
        while (ctx != null && !(ctx instanceof Main)) {
            if (ctx instanceof ContextWrapper)
                ctx = ((ContextWrapper)ctx).getBaseContext();
            else
                return null;
        }
        
        return (Main)ctx;
    }

    public static ArrayList<Integer> Box(int[] src) {
        int L = src.length;

        ArrayList<Integer> res = new ArrayList<Integer>(L);
        for (int i = 0; i < L; i++)
            res.add(src[i]);

        return res;
    }

    public static ArrayList<Short> Box(short[] src) {
        int L = src.length;

        ArrayList<Short> res = new ArrayList<Short>(L);
        for (int i = 0; i < L; i++)
            res.add(src[i]);

        return res;
    }

    /**
     * "a=1&b=2" gives {a=1, b=2}, sorted by key. A repeated key keeps its last value, and no URL
     * decoding is done. A part without '=' throws ArrayIndexOutOfBoundsException, and a
     * non-integer value throws NumberFormatException.
     */
    public static TreeMap<String, Integer> ParseSimpleQueryString(String altQuery) {
        TreeMap<String, Integer> res = new TreeMap<String, Integer>();
        String[] params = altQuery.split("&");
        for (String param : params) {
            String[] kv = param.split("=");
            res.put(kv[0], Integer.parseInt(kv[1]));
        }
        return res;
    }

    /**
     * Every pixel whose packed value is nonzero becomes newColor, and only all-zero pixels are
     * kept. The bitmap must be mutable, and the int-per-pixel buffer assumes a four-byte-per-pixel
     * config.
     */
    public static void ReplaceBlackWith(Bitmap src, int newColor) {
        int length = src.getHeight() * src.getWidth();
        int[] pixels = new int[length];

        IntBuffer intBuffer = IntBuffer.wrap(pixels);
        src.copyPixelsToBuffer(intBuffer);

        for (int i = 0; i < length; i++)
            if (pixels[i] != 0)
                pixels[i] = newColor;

        // copyPixelsToBuffer moved the buffer position to the end. Without the rewind,
        // copyPixelsFromBuffer would start from there instead of from the first pixel.
        intBuffer.rewind();
        src.copyPixelsFromBuffer(intBuffer);
    }

    /**
     * Each short is sign-extended, so (short)-1 becomes -1, not 65535.
     */
    public static int[] WidenArray(short[] src) {
        int L = src.length;
        int[] res = new int[L];

        for (int i = 0; i < L; i++)
            res[i] = src[i];

        return res;
    }

    /**
     * Only the low 16 bits are kept: 70000 becomes 4464, and 40000 becomes -25536.
     */
    public static short[] EnnarrowArray(int[] src) {
        int L = src.length;
        short[] res = new short[L];

        for (int i = 0; i < L; i++)
            res[i] = (short)src[i];

        return res;
    }

    /**
     * Reads the current configuration at call time, unlike GetDeclaredSize, which returns the
     * value cached by InitWithContext.
     */
    public static int ConfiguredScreenSize(Context ctx) {
        try {
            var cfg = ctx.getResources().getConfiguration();
            // Read by reflection; any failure returns SCREENLAYOUT_SIZE_NORMAL.
            int screenSize = (int)cfg.getClass().getField("screenLayout").get(cfg);
            return screenSize & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Exception e) {
            return Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    public static short ReadShort(InputStream is) throws IOException {
        int lo, hi;
        lo = is.read();
        hi = is.read();
        return (short)((hi << 8) | lo);
    }

    /**
     * Java evaluates the left operand first, so the first ReadInt is the low word. Its mask stops
     * sign extension from filling the high half; for example, a low word of -1 must add
     * 0xFFFFFFFF, not all ones.
     */
    public static long ReadLong(InputStream is) throws IOException {
        return ((long)ReadInt(is)) & 0xFFFFFFFFL | (((long)ReadInt(is)) << 32);
    }

    /**
     * Little-endian. The first three bytes are read into locals so the order is fixed, and the
     * fourth read gives the top byte. The bytes 01 02 03 04 give 0x04030201.
     */
    public static int ReadInt(InputStream is) throws IOException {
        int b0 = is.read();
        int b1 = is.read();
        int b2 = is.read();
        return (is.read() << 24) | (b0 | (b1 << 8) | (b2 << 16));
    }

    /**
     * Unwraps ContextWrapper layers until a Main is found. It returns null when the chain reaches
     * a context that is not a wrapper, or for null.
     */
    public static Main ToActivity(Context ctx) {
        while (ctx instanceof ContextWrapper)
            if (ctx instanceof Main)
                return (Main)ctx;
            else
                ctx = ((ContextWrapper)ctx).getBaseContext();

        return null;
    }

    public static boolean HaveExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the value is non-empty and has at least one character other than '.'. "..."
     * gives false and ".a" gives true.
     */
    public static boolean ValidReadMean(String value) {
        boolean hasValidChars = false;

        if (value == null || value.length() == 0)
            return false;

        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) != '.') {
                hasValidChars = true;
                break;
            }

        return hasValidChars;
    }

    /**
     * Only the direct cause is checked, matched by its simple class name. Its public errno field
     * is read by reflection, so no compile-time dependency on that class is needed.
     */
    public static boolean IsOutOfSpaceError(Throwable e) { //see android.system.ErrnoException.errno, 28 = ENOSPC
        boolean res = false;
        try {
            e = e.getCause();
            if (e != null) {
                var type = e.getClass();
                if (type.getSimpleName().equals("ErrnoException")) {
                    var errno = type.getField("errno");
                    if (errno != null)
                        res = errno.getInt(e) == 28;
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
        }
        
        return res;
    }

    /**
     * Each search character is replaced across the whole string in list order, so later
     * replacements also see the text produced by earlier ones. CR becomes \r, tab \t and form feed
     * \f, while LF and the two Unicode line and paragraph separators become <br/>.
     */
    public static String JSEncode(String value) {
        // lookFor and replaceWith are parallel: character i is replaced by entry i, and both hold
        // eight entries.
        final String lookFor = "\"\\" + (char)13 + (char)10 + (char)12 + (char)9 + (char)0x2028 + (char)0x2029;
        final String[] replaceWith = {"\\\"", "\\\\", "\\r", "<br/>", "\\f", "\\t", "<br/>", "<br/>"};

        for (int i = 0; i < lookFor.length(); i++)
            value = value.replace(lookFor.substring(i, i + 1), replaceWith[i]);

        return value;
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long Now() {
        return new Date().getTime();
    }

    /**
     * Gives the child's position along its parent's axis: top in a vertical LinearLayout, left in
     * a horizontal one, and 0 for any other parent.
     */
    public static int GetOffset(View vw) {
        var ppnt = vw.getParent();
        if (!(ppnt instanceof LinearLayout))
            return 0;

        LinearLayout parent = (LinearLayout)ppnt;

        if (parent.getOrientation() == LinearLayout.VERTICAL)
            return vw.getTop();
        else
            return vw.getLeft();
    }

    /**
     * Adds up left and top offsets from sender upward until it reaches an ancestor with the same
     * id as the tooltip's parent. root must be such an ancestor and the tooltip must have
     * AbsoluteLayout params. Scroll offsets are not included, and y is then moved down by the
     * sender's height.
     */
    public static void PlaceBelow(View tooltip, View sender) {
        View root = (View)tooltip.getParent();

        int x = 0, y = 0;
        View child = sender;
        while (child.getId() != root.getId()) {
            View pnt = (View)child.getParent();
            x += child.getLeft();
            y += child.getTop();
            child = pnt;
        }

        AbsoluteLayout.LayoutParams props = (AbsoluteLayout.LayoutParams)tooltip.getLayoutParams();
        props.x = x;
        props.y = y + sender.getHeight();

        tooltip.setLayoutParams(props);
    }

    /**
     * Throws NumberFormatException on the first entry that is not an integer.
     */
    public static int[] ParseIntArray(List<String> src) {
        int[] res = new int[src.size()];
        int i = 0;

        for (var v : src)
            res[i++] = Integer.parseInt(v);

        return res;
    }

    /**
     * Every exception from unbindService is swallowed, including the one thrown when the
     * connection is not bound.
     */
    public static void SafeUnbind(Context ctx, ServiceConnection srvc) {
        try {
            ctx.unbindService(srvc);
        } catch (Exception e) {
        }
    }

    public static float FontScale(Context ctx) {
        return ctx.getResources().getConfiguration().fontScale;
    }

    /**
     * Binary search for the largest size from 10 to initSize whose text bounds end before reqWidth
     * dp. It keeps the rule that minSZ fits and sz does not. With initSize 20: sz starts at 21 and
     * the probes are 15, 18, 16 and 17, giving 17 if 17 fits. It returns 10 when nothing larger
     * fits or initSize is at most 11.
     */
    public static int GuessFontSize(Context ctx, String text, int initSize, int reqWidth) {
        float Density = Util.Density(), FontScale = Util.FontScale(ctx);
        int RequiredWidth = (int)(reqWidth * Density);

        int sz = initSize + 1, minSZ = 10;
        while (sz - minSZ > 1) {
            int szN = (sz + minSZ) / 2;
            // The probe size is scaled by density and the user's font scale, the same way sp sizes
            // are, so it can be compared with the pixel width.
            s_pa.setTextSize(szN * Density * FontScale);

            s_pa.getTextBounds(text, 0, text.length(), s_rc);

            if (s_rc.right < RequiredWidth) {
                minSZ = szN;
            } else {
                sz = szN;
            }
        }

        return minSZ;
    }

    /**
     * True for LARGE and XLARGE layouts as cached by InitWithContext; false before it runs.
     */
    public static boolean Pad() {
        return s_DeclSize > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static SharedPreferences Prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static SharedPreferences Prefs(Dialog dlg) {
        return PreferenceManager.getDefaultSharedPreferences(dlg.getContext());
    }

    /**
     * A missing key reads as false.
     */
    public static boolean BoolPref(Context ctx, String code) {
        SharedPreferences prefs = Prefs(ctx);

        return prefs.getBoolean(code, false);
    }

    /**
     * An empty string passes, because no character fails the test.
     */
    public static boolean IsHexNumber(String value) {
        final int L = value.length();
        for (int i = 0; i < L; i++) {
            char c = value.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
                continue;
            return false;
        }

        return true;
    }

    /**
     * Any status other than 200 throws an IOException with no message. The body is decoded with
     * enc and read in 512-char chunks until read returns -1. The stream is closed in finally even
     * when decoding fails.
     */
    public static String DownloadString(String urlStr, Charset enc) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException();
            is = conn.getInputStream();

            InputStreamReader reader = new InputStreamReader(is, enc);
            char[] buf = new char[512];
            int cnt = 0;
            StringBuilder sb = new StringBuilder();

            while ((cnt = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, cnt);
            }

            reader.close();
            return sb.toString();
        } finally {
            if (is != null)
                is.close();
        }
    }

    public static boolean ValidateEmail(String value) {
        int lastDot = value.lastIndexOf('.'), at = value.indexOf('@');

        return at > 0 && lastDot > at + 1 && lastDot < value.length() - 1;
    }

    /**
     * null in gives null out; characters CP1251 cannot encode become the charset's replacement
     * byte.
     */
    public static byte[] ToCP1251(String value) { //utf-16 to cp1251
        return value != null ? value.getBytes(s_CP1251) : null;
    }

    /**
     * Must stay sorted for binarySearch and stay aligned by index with SpecialRIDChars.
     */
    final static private int SpecialRIDs[] = { 8027, 8029, 8030, 8050, 8051};
    final static private String SpecialRIDChars = "\u309b\u309d\u309c\u3012\u3006";

    /**
     * Listed IDs map to their char in SpecialRIDChars. Any other ID is moved into the private-use
     * area starting at 0xF000, so 8001 gives 0xF000 and 8005 gives 0xF004. SetupTextViewForRadical
     * then picks the radical font for that range.
     */
    public static char GetKanaPartRadicalUni(int radical) {
        int idx = Arrays.binarySearch(SpecialRIDs, radical);
        return idx >= 0 ? SpecialRIDChars.charAt(idx) : (char)(radical + 0xF000 - 8001);
    }

    final static private String KanaBitmap = "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3093\u3086\u3063\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3005\u3046\u30f6\u3092\u3083\u3043\u3085\u3047\u3087\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d";
    final static private String KanaBitmapDiff = "\u30ef\u30f4\u30fc \u30f2";
    /**
     * The narrow 7046-7050 range is checked before the wider 7001-7085 range, so those IDs use
     * KanaBitmapDiff. The last branch adds 0x60 to a table char, so 7003 gives KanaBitmap[2] +
     * 0x60. An ID outside all three ranges gives char 0.
     */
    public static char DecodeKanaBMID(int id) {
        int ch = 0;

        if (id >= 6001 && id <= 6080) //本来のひらがな、カタカナ
            ch = KanaBitmap.charAt(id - 6001);
        else if (id >= 7046 && id <= 7050) //小細工
            ch = KanaBitmapDiff.charAt(id - 7046);
        else if (id >= 7001 && id <= 7085) //hiragana shifted to katakana
            ch = KanaBitmap.charAt(id - 7001) + 0x30A1 - 0x3041;

        return (char)ch;
    }

    /**
     * Same ranges as DecodeKanaBMID, so true here means that method returns a table character.
     */
    public static boolean IsKanaRadical(int id) {
        return (id >= 6001 && id <= 6080) || (id >= 7001 && id <= 7085);
    }

    /**
     * 8001-8030 plus 8050 and 8051; GetKanaPartRadicalUni maps some of these through its special
     * table.
     */
    public static boolean IsKanaPartRadical(int id) {
        return (id >= 8001 && id <= 8030) || id == 8050 || id == 8051;
    }

    /**
     * Returns the drawable unchanged, so RotateBackground only rebuilds the state list.
     */
    static Drawable RotateNinePatch(Drawable dbl) {
        return dbl;
    }

    /**
     * Chars from 0xE000 up to 0xF07F use the radical font and chars up to 0xFFFF use the extended
     * one; these are the values GetKanaPartRadicalUni produces. Other values get serif with a
     * Japanese locale on API 17 and later, or the SetJFont fallback below that.
     */
    public static void SetupTextViewForRadical(TextView tv, int ch) {
        if (ch >= 0xE000 && ch < 0xF080) 
            tv.setTypeface(Util.RadFont());
        else if (ch >= 0xF080 && ch < 0x10000)
            tv.setTypeface(Util.s_RadFontEx);
        else {
            if (Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setTypeface(Typeface.SERIF);
                Util17.SetJLocale(tv);
            } else {
                Util.SetJFont(tv);
            }
        }
    }

    /**
     * Key and message are encoded as ASCII, so non-ASCII characters become the charset's
     * replacement byte. The 32-byte MAC comes back as 64 uppercase hex characters, under ToHex's
     * 40-byte line limit. Checked exceptions are rethrown wrapped in AppError, which needs no
     * throws clause.
     */
    public static String HMACSHA256(final String message, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(s_ASCII), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return Util.ToHex(sha256_HMAC.doFinal(message.getBytes(s_ASCII)));
        } catch (InvalidKeyException e) {
            throw new AppError(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AppError(e);
        }
    }

    /**
     * From API 33 the work goes to Util33. Below that the charset is passed by name, and an
     * unsupported name falls back to the one-argument encode, which uses the platform default.
     */
    public static String URLEncode(String s, Charset cs) {
        if (Util.s_SDKLevel >= Build.VERSION_CODES.TIRAMISU)
            return Util33.URLEncode(s, cs);

        try {
            return URLEncoder.encode(s, cs.name());
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(s);
        }
    }

    /**
     * Without auto-flush, callers must flush or close the stream. The result is null only if UTF-8
     * is reported as unsupported.
     */
    public static PrintStream NewPrintStreamUTF8(OutputStream out)
    {
        if (Util.s_SDKLevel >= Build.VERSION_CODES.TIRAMISU)
            return Util33.NewPrintStreamUTF8(out);

        try {
            return new PrintStream(out, false, s_UTF8.name());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Creating a WebView can throw when the system WebView is not available. The host then gets a
     * centered message, unless it already holds a single TextView, so repeated failures do not
     * stack messages. One debug report is sent until the "NoWebViewReport" flag is cleared. The
     * result is null, and host must be non-null on that path.
     */
    public static WebView TryCreateWebView(Main main, ViewGroup.LayoutParams reqProps, ViewGroup host) {
        try {
            return new WebView(main);
        } catch (Exception e) {
            if (host.getChildCount() != 1 || !(host.getChildAt(0) instanceof TextView)) {
                TextView msg = new TextView(main);
                if (reqProps != null)
                    msg.setLayoutParams(reqProps);
                msg.setGravity(Gravity.CENTER);
                msg.setText(R.string.IDS_NOWEBVIEW);
                host.removeAllViews();
                host.addView(msg);
            }

            SharedPreferences prefs = Prefs(main);
            if (!prefs.getBoolean("NoWebViewReport", false)) {
                main.App().SendDebugReport("[webview]", e);
                prefs.edit().putBoolean("NoWebViewReport", true).apply();
            }

            return null;
        }
    }

    /**
     * Appends text as UTF-8, creating the file if needed. Closing the writer also closes the file
     * stream, and any failure is swallowed after both are closed.
     */
    public static void AppendToFile(File logFile, String src) {
        FileOutputStream fp = null;
        OutputStreamWriter sw = null;
        
        try {
            fp = new FileOutputStream(logFile, true);
            sw = new OutputStreamWriter(fp, s_UTF8);
            sw.write(src);
            sw.close();
        } catch (Exception e) {
            SafeClose(sw, fp);
        }
    }

    /**
     * Reads the whole file as UTF-8. It returns null on any failure, after closing the reader
     * chain from the outside in.
     */
    public static String ReadFile(File file) {
        StringBuilder sb = new StringBuilder();

        FileInputStream fp = null;
        InputStreamReader ir = null;
        BufferedReader br = null;

        try {
            fp = new FileInputStream(file);
            ir = new InputStreamReader(fp, s_UTF8);
            br = new BufferedReader(ir);

            char[] buf = new char[1024];
            int read;

            while ((read = br.read(buf, 0, buf.length)) > 0)
                sb.append(buf, 0, read);

            br.close();
            return sb.toString();
        } catch (Exception e) {
        }

        SafeClose(br, ir, fp);
        return null;
    }

    /**
     * The buffer is sized from file.length(), and a single read fills it. Any failure returns null
     * after closing the stream.
     */
    public static byte[] ReadBinaryFile(File file) {
        FileInputStream fp = null;

        try {
            byte[] buf = new byte[(int)file.length()];
            fp = new FileInputStream(file);

            fp.read(buf);

            fp.close();
            return buf;
        } catch (Exception e) {
        }

        SafeClose(fp);
        return null;
    }

    /**
     * Below API 23 storage permission comes with installation, so the callback runs at once on the
     * calling thread; otherwise Util23 handles the request.
     */
    public static void RequestStorageWrite(Main main, Runnable callback) {
        if (Util.SDKLevel() < Build.VERSION_CODES.M)
            callback.run();
        else
            Util23.RequestStorageWrite_(main, callback);
    }

    /**
     * Same dispatch as RequestStorageWrite, for read access.
     */
    public static void RequestStorageRead(Main main, Runnable callback){
        if (Util.SDKLevel() < Build.VERSION_CODES.M)
            callback.run();
        else
            Util23.RequestStorageRead_(main, callback);
    }

    /**
     * Calls setLatestEventInfo by reflection so this compiles and runs where that method does not
     * exist; there every exception is swallowed and the call does nothing.
     */
    public static void NotificationSetLatestEventInfo(Notification notification, Context context, String contentTitle, String contentText, PendingIntent contentIntent) {
        try {
            Method mLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo", Context.class, String.class, String.class, PendingIntent.class);

            if (mLatestEventInfo != null)
                mLatestEventInfo.invoke(notification, context, contentTitle, contentText, contentIntent);

        } catch (Exception ex) {
        }
    }

    /**
     * A resource id of 0 leaves the subject or body out. The mailto URI and EXTRA_EMAIL both carry
     * the support address. The chooser gets NEW_TASK and CLEAR_TASK so it can be started from a
     * context that is not an Activity.
     */
    public static Intent SupportMailIntent(Context ctx, int subjectId, int textId) {
        String email = ctx.getString(R.string.IDS_SUPPORTEMAIL);
        String subject = subjectId == 0 ? null : ctx.getString(subjectId);
        String text = textId != 0 ? ctx.getString(textId) : null;

        Uri uri = new Uri.Builder().scheme("mailto").opaquePart(email).build();
        Intent mail = new Intent(Intent.ACTION_SENDTO, uri);
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (subject != null)
            mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            mail.putExtra(Intent.EXTRA_TEXT, text);
        mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(mail, ctx.getString(R.string.IDS_LICSUPPORTEMAILSUMMARY));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return chooser;
    }

    /**
     * what must be non-null; null elements in src are simply not matched.
     */
    public static boolean ArrayContains(String[] src, String what) {
        for (String n : src)
            if (what.equals(n))
                return true;

        return false;
    }

    /**
     * Null-tolerant: null and length 0 both count as empty, and Count returns 0 for null.
     */
    public static boolean IsEmpty(int[] src) {
        return src == null || src.length == 0;
    }

    public static int Count(int[] src) {
        return src == null ? 0 : src.length;
    }

    /**
     * Copies in 1 KB chunks and overwrites file. On success both streams are closed and true is
     * returned. An IOException, including a missing source or target, closes whatever opened and
     * returns false; other exceptions propagate.
     */
    private static boolean Copy(IOpenFile opener, File file) {
        InputStream in = null;
        OutputStream out = null;

        byte[] buf = new byte[1024];

        try {
            in = opener.Open();
            out = new FileOutputStream(file);

            while (true) {
                int len = in.read(buf);
                if (len != -1)
                    out.write(buf, 0, len);
                else {
                    in.close();
                    out.close();
                    return true;
                }
            }
        } catch (IOException e) {
        }

        SafeClose(in, out);
        return false;
    }

    public static boolean Copy(ContentResolver cr, Uri from, File targetFile) {
        return Copy(() -> cr.openInputStream(from), targetFile);
    }

    public static boolean Copy(File src, File dest) {
        return Copy(() -> new FileInputStream(src), dest);
    }

    /**
     * The writer callback fills a PrintWriter that auto-flushes on println. The finally block
     * closes the PrintWriter and then the encoder, which also closes the caller's stream.
     */
    public static void SaveTextToStream(OutputStream stream, Charset enc, CallbackX<PrintWriter, IOException> writer) throws IOException {
        OutputStreamWriter ow = null;
        PrintWriter fp = null;

        try {
            ow = new OutputStreamWriter(stream, enc);
            fp = new PrintWriter(ow, true);
            writer.Call(fp);
            // A PrintWriter keeps its write errors to itself; they are thrown here.
            if (fp.checkError())
                throw new IOException("Write failed");
        } finally {
            SafeClose(fp, ow);
        }
    }

    /**
     * An empty set removes the key instead of storing an empty set. The editor is returned for
     * chaining, and the caller still has to commit or apply it.
     */
    public static SharedPreferences.Editor SaveStringSet(SharedPreferences.Editor editor, String key, Set<String> values) {
        if (values.size() > 0)
            return editor.putStringSet(key, values);
        else
            return editor.remove(key);
    }

    public static String GetExtGroupData(ClipboardManager mgr) {
        android.content.ClipboardManager cs = mgr instanceof android.content.ClipboardManager ?
            (android.content.ClipboardManager)mgr :
            null;

        ClipData cd;
        if (cs != null)
            if ((cd = cs.getPrimaryClip()) != null && cd.getItemCount() > 0) {
                ClipData.Item ci;
                if ((ci = cd.getItemAt(0)) != null) {
                    Uri uri;
                    if ((uri = ci.getUri()) != null) {
                        if (App.LANG("welverix", "jishop").equals(uri.getScheme())) {
                            if ("group".equals(uri.getHost()) && uri.getPathSegments().size() > 0) {
                                return uri.getPathSegments().get(0);
                            }
                        }
                    }
                }
            }
        return null;
    }

    /**
     * title is a string resource id. From API 16 the build and the optional high priority go
     * through Util16; below that the old getNotification call builds it.
     */
    public static Notification MakeNotification(Context ctx, String text, int title, int icon, PendingIntent intent, boolean highPriority) {
        Notification.Builder builder = new Notification.Builder(ctx)
            .setContentText(text)
            .setContentTitle(ctx.getString(title))
            .setSmallIcon(icon);

        if (intent != null)
            builder.setContentIntent(intent);

        if (highPriority && Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN)
            Util16.NotificationBuilderSetHighPriority(builder);

        return Util.SDKLevel() >= Build.VERSION_CODES.JELLY_BEAN ? Util16.NotificationBuilderBuild(builder) : builder.getNotification();
    }

    /**
     * Only a bar that shortens the height is detected; a bar at the side in landscape gives 0.
     * Real height 1920 with usable height 1794 gives 126.
     */
    public static int getNavigationBarHeight(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
    
        // navigation bar on the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return realScreenSize.y - appUsableSize.y;
        }
    
        // navigation bar is not present
        return 0;
    }
    
    /**
     * Display.getSize leaves out areas taken by system decorations such as the navigation bar.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    
    /**
     * getRealSize includes those decorations, so the two sizes differ by the bar.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * FW and WF are mirror images, as are HV and VH: FW(true) is MATCH_PARENT while WF(true) is
     * WRAP_CONTENT.
     */
    public static int FW(boolean multi) {
        return multi ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public static int HV(boolean horizontal) {
        return horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    }

    public static int VH(boolean vertical) {
        return vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    public static int WF(boolean multi) {
        return multi ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Sets each ancestor's layout width to WRAP_CONTENT, but not vw's own. The walk stops at a
     * parent that is not a View, such as the window root, or at a view without a parent. It then
     * requests layout on the highest view reached.
     */
    public static void WrapContentWidth(View vw) {
        while (true) {
            ViewParent pp = vw.getParent();
            if (pp == null)
                break;

            View pv;
            try {
                pv = (View)pp;
            } catch (ClassCastException e) {
                break;
            }
            
            ViewGroup.LayoutParams lp = pv.getLayoutParams();
            if (lp != null)
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            vw = pv;

            if (vw.getParent() == null)
                break;
        }

        vw.requestLayout();

    }

    /**
     * Keeps only the last `lines` lines by dropping the oldest from a bounded queue when it is
     * full. lines must be positive, or the queue constructor throws. It reads with the platform
     * default charset and returns null when the kept text is blank after trimming.
     */
    public static String ReadBottom(File file, int lines) throws IOException {
        BufferedReader reader = null;

        reader = new BufferedReader(new FileReader(file));
        ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(lines);
        String line = null;

        while ((line = reader.readLine()) != null) {
            if (queue.remainingCapacity() == 0)
                queue.remove();

            queue.add(line);
        }

        reader.close();
        String res = TextUtils.join("\n", queue).trim();
        return res.length() == 0 ? null : res;
    }

    /**
     * An IOException gives null, the same result as a blank file.
     */
    public static String SafeReadBottom(File file, int lines) {
        try {
            return ReadBottom(file, lines);
        } catch (IOException e) {
            return null;
        }
    }

    public static String IfNull(String data) {
        return data == null ? "" : data;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null too, so null also returns the
     * fallback.
     */
    public static int SafeParseInt(String val, int or) {
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return or;
        }
    }

    /**
     * Closes in argument order, so pass the outermost wrapper first. Null entries are skipped, and
     * an IOException from one close does not stop the rest.
     */
    public static void SafeClose(Closeable... subjects) {
        for (var c : subjects)
            if (c != null) {
                SafeClose(c);
            }
    }

    /**
     * Swallows only IOException; runtime exceptions from close still propagate.
     */
    public static void SafeClose(Closeable subject) {
        if (subject != null)
            try {
                subject.close();
            } catch (IOException e) {
            }
    }

    /**
     * Null-tolerant flush that swallows IOException.
     */
    public static void SafeFlush(OutputStream stm) {
        if (stm != null)
            try {
                stm.flush();
            } catch (IOException e) {
            }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. The result is less than
     * reqSize only when the stream ended first. reqSize must not exceed buf.length.
     */
    public static int ReadBuffer(InputStream is, byte[] buf, int reqSize) throws IOException {
        int offset = 0;
        while (offset < reqSize) {
            int cnt = is.read(buf, offset, reqSize - offset);
            if (cnt < 0) //end of stream
                break;
            offset += cnt;
        }

        return offset;
    }

    public static int ReadBuffer(InputStream is, byte[] buf) throws IOException {
        return ReadBuffer(is, buf, buf.length);
    }
}
