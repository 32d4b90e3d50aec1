/*
 * Caches stroke-order diagram GIFs on disk and builds the URLs they are downloaded from. Init must
 * run first: it reads the storage preferences and builds the directory paths that every other
 * method uses. ReadCacheSODFile checks a downloaded stream's GIF header, buffers it and passes it
 * to WriteSODFileIfNeeded, which picks a directory and writes "<server>_<kid>.gif". FindInCache
 * searches the same directories and moves a file found in the old cache directory into the files
 * directory; StartupFix does that move for the whole directory. All file access except StartupFix
 * holds the shared s_FileLock.
 */
package ru.welverix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.welverix.util.Util;
import ru.welverix.util.Util19;

public class SODBase {
    /**
     * Base addresses per server index in GetSODURL: 0 uses URL_YOSHIDA, 1 URL_WWWJDIC and 2
     * URL_KAKIJUN, while fallback requests use URL_SODFALLBACK.
     */
    private static final String URL_KAKIJUN = "http://kakijun.jp/gif/";
    private static final String URL_WWWJDIC = "http://nihongo.monash.edu/cgi-bin/dispgif?";
    private static final String URL_YOSHIDA = "https://yosida.com/images/kanji/";
    private static final String URL_SODFALLBACK = "http://www.welverix.ru/mobile/SODGIF/";
    /**
     * Public and static, so any code touching the cache files can serialize with these methods by
     * taking it.
     */
    public static Lock s_FileLock = new ReentrantLock();
    private static File s_PhonePath;
    private static boolean s_PreferRSD, s_CacheOnPhone;
    /**
     * Paths relative to the external storage root, used before KitKat; the cache path is the old
     * location that files are migrated from.
     */
    private static String s_SDPathRel, s_SDPathUnderCacheRel;

    /**
     * Called from the app object
     */
    public static void Init(Context ctxt) {

        // App-private internal directory, the last-resort cache when CachePhone is on.
        s_PhonePath = ctxt.getDir("SOD", Context.MODE_PRIVATE);
        SharedPreferences p = Util.Prefs(ctxt);
        s_PreferRSD = p.getBoolean("CacheRemovable", false);
        s_CacheOnPhone = p.getBoolean("CachePhone", false);

        s_SDPathRel = "Android/data/" + ctxt.getPackageName() + "/files/SOD";
        s_SDPathUnderCacheRel = "Android/data/" + ctxt.getPackageName() + "/cache/SOD";
    }

    /**
     * Only the first read() is checked: it must return at least 4 bytes starting with "GIF8", or
     * an IllegalArgumentException reaches the caller. The rest of the stream is then accumulated
     * and cached before being returned.
     */
    public static byte[] ReadCacheSODFile(Context ctxt, InputStream inp, int kid, int server) throws IOException {
        byte[] buf;
        ByteArrayOutputStream bo = null;
        try {
            buf = new byte[512];
            int n = inp.read(buf);
            if (n < 4 || buf[0] != 'G' || buf[1] != 'I' || buf[2] != 'F' || buf[3] != '8')
                throw new IllegalArgumentException("Not a GIF file");

            bo = new ByteArrayOutputStream();
            while (n > 0) {
                bo.write(buf, 0, n);
                n = inp.read(buf);
            }
            buf = bo.toByteArray();
            bo.close();
        } catch (IOException ioe) {
            if (bo != null) bo.close();
            throw ioe;
        }

        WriteSODFileIfNeeded(ctxt, buf, buf.length, kid, server);

        return buf;
    }

    /**
     * length is the number of bytes of buf to write.
     */
    public static void WriteSODFileIfNeeded(Context ctxt, byte[] buf, int length, int kid, int server) {
        FileOutputStream fo = null;
        File dstf = null;
        try {
            s_FileLock.lock();

            File dp = null;

            // Directories are tried in order: the second external files directory (removable) if
            // preferred on KitKat or later, then primary external storage, then the internal
            // directory if CachePhone is set. If none applies, nothing is written.
            if (s_PreferRSD && Util.SDKLevel() >= Build.VERSION_CODES.KITKAT) {
                File[] fds = Util19.ContextGetExternalFilesDirs(ctxt, "SOD");
                if (fds != null && fds.length > 1) dp = fds[1];
            }
            if (dp == null && Util.HaveExternalStorage())
                if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT)
                    dp = new File(Util19.ExtFilesDir(ctxt), "SOD");
                else
                    dp = new File(Environment.getExternalStorageDirectory(), s_SDPathRel);
            if (dp == null && s_CacheOnPhone)
                dp = s_PhonePath;
            if (dp != null) {
                if (!dp.exists())
                    dp.mkdirs();
                dstf = GetSODPath(dp, kid, server);
                fo = new FileOutputStream(dstf);
                fo.write(buf, 0, length);
                fo.close();
            }
        } catch (IOException ioe) {
            Util.SafeClose(fo);
            if (dstf != null && dstf.exists()) dstf.delete();
        } finally {
            s_FileLock.unlock();
        }
    }

    public static boolean FileExists(File f) {
        s_FileLock.lock();
        try {
            return f.exists();
        } catch (Exception e) {
            return false;
        } finally {
            s_FileLock.unlock();
        }
    }

    /**
     * Builds the download URL of the stroke order diagram
     *
     * @return URL for the given server, or null for an unknown server
     */
    public static String GetSODURL(DB.SODInfo sodInfo, int whichServer, boolean fallback) {
        // Fallback URLs use only the server index and Nomer; for example server 1 and Nomer 42
        // give "<fallback>1/42.gif".
        if (fallback)
            return String.format("%s%d/%d.gif", URL_SODFALLBACK, whichServer, sodInfo.Nomer);
        switch (whichServer) {
            case 0:
                // Uni as uppercase hex: 0x4E00 gives "4E00.gif".
                return URL_YOSHIDA + Integer.toHexString(sodInfo.Uni).toUpperCase() + ".gif";
            case 1:
                // Halpern is zero-padded to four digits: 7 becomes "0007".
                return String.format("%s%s%d", URL_WWWJDIC, GetPadding(sodInfo.Halpern), sodInfo.Halpern);
            case 2:
                String path;
                // KJFlag 2 uses the Kakijun string as the file name; KJFlag 1 puts "0" before
                // KJValue (123 becomes "0123.gif"); any other flag uses KJValue as is.
                if (sodInfo.KJFlag == 2) path = URL_KAKIJUN + sodInfo.Kakijun;
                else path = URL_KAKIJUN + String.format("%s%d", sodInfo.KJFlag == 1 ? "0" : "", sodInfo.KJValue);
                return path + ".gif";
            default:
                return null;
        }
    }

    public static void OnPrefsUpdate(SharedPreferences p) {
        s_PreferRSD = p.getBoolean("CacheRemovable", false);
        s_CacheOnPhone = p.getBoolean("CachePhone", false);
    }

    private static File GetSODPath(File dp, int kid, int server) {
        // For example, server 2 and kid 150 give "2_150.gif".
        String fn = String.format("%d_%d.gif", server, kid);
        return new File(dp, fn);
    }

    /**
     * Finds file in cache, and moves it to the new cache from the old one
     * if it is only in the old one.
     *
     * @return File pointing to cache file, or null, if not found
     */
    public static File FindInCache(Context ctxt, DB.SODInfo sodInfo, int server) {
        File dp = null, srcf = null, dstf = null;
        int kid = sodInfo.Nomer;
        try {
            s_FileLock.lock();
            // Without primary external storage, only the second external directory (KitKat or
            // later) and the internal directory are checked.
            if (!Util.HaveExternalStorage()) {
                if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT) {
                    File[] dps = Util19.ContextGetExternalFilesDirs(ctxt, "SOD");
                    if (dps.length > 1) {
                        dstf = GetSODPath(dps[1], kid, server); // checking this mount point
                        if (dstf.exists()) return dstf;
                    }
                }
                // nothing on SD card - check the phone-based cache
                File pf = GetSODPath(s_PhonePath, kid, server);
                if (pf.exists()) return pf;
                return null;
            }

            // Before KitKat, paths are built from the storage root; later, the context-provided
            // files and cache directories are used.
            if (Util.SDKLevel() < Build.VERSION_CODES.KITKAT) {
                File sd = Environment.getExternalStorageDirectory();
                srcf = GetSODPath(new File(sd, s_SDPathUnderCacheRel), sodInfo.Nomer, server);
                dp = new File(sd, s_SDPathRel);
            } else {
                dp = new File(Util19.ExtFilesDir(ctxt), "SOD");
                srcf = GetSODPath(new File(Util19.ExtCacheDir(ctxt), "SOD"), sodInfo.Nomer, server);
            }
            dstf = GetSODPath(dp, kid, server);
            if (dstf.exists()) return dstf;

            // A file found only in the old cache location is moved into the files directory and
            // returned from there.
            if (srcf.exists() && (dp.exists() || dp.mkdirs())) {
                srcf.renameTo(dstf);
                return dstf;
            }

            // Check cache filesystem
            if (Util.SDKLevel() >= Build.VERSION_CODES.KITKAT) {
                File[] dps = Util19.ContextGetExternalFilesDirs(ctxt, "SOD");
                if (dps.length > 1) {
                    dstf = GetSODPath(dps[1], kid, server); // checking this mount point
                    if (dstf.exists()) return dstf;
                }
            }

            // nothing on SD - check the phone-based cache
            File pf = GetSODPath(s_PhonePath, kid, server);
            if (pf.exists()) return pf;

        } finally {
            s_FileLock.unlock();
        }
        return null;
    }

    // Zero padding up to four digits
    private static String GetPadding(int i) {
        // Returns the zeros needed to reach four digits: 42 gives "00" and so "0042"; 1000 and
        // above get none.
        if (i < 10) return "000";
        if (i < 100) return "00";
        if (i < 1000) return "0";
        return "";
    }

    // Moves the old SOD cache directory into the files directory
    public static void StartupFix(Context ctxt) {
        // Moves the whole old cache directory only when the files directory has no SOD folder yet,
        // so existing files are never overwritten; this runs without s_FileLock.
        if (!Util.HaveExternalStorage()) return;

        if (Util.SDKLevel() < Build.VERSION_CODES.KITKAT) {
            File sd = Environment.getExternalStorageDirectory();
            File cdp = new File(sd, s_SDPathUnderCacheRel);
            File dp = new File(sd, "Android/data/" + ctxt.getPackageName() + "/files");
            File fdp = new File(sd, s_SDPathRel);
            if (cdp.exists() && !fdp.exists()) {
                if (!dp.exists()) dp.mkdirs();
                cdp.renameTo(fdp);
            }
        } else {
            File cdp = new File(Util19.ExtCacheDir(ctxt), "SOD");
            File dp = Util19.ExtFilesDir(ctxt);
            File fdp = new File(dp, "SOD");
            if (cdp.exists() && !fdp.exists()) {
                if (!dp.exists()) dp.mkdirs();
                cdp.renameTo(fdp);
            }
        }
    }
}
