package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps its files: the cache folder (thumbnails, messages, recordings being played,
 * logs), which the settings' "clear cache" empties, and the album folder of snapshots and recordings.
 */
public class Paths {
    private static final String[] CACHE_TYPES = {"thumbnail", "message", "record", "image", "log"};
    /** The time the last file name was made for. */
    private static long sLastNamed;

    /** The app's cache folder. */
    public static File getCacheRoot(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** A folder under the cache folder for type 0..4, as a path ending with "/". */
    public static String getCacheDirectory(Context context, int type) {
        File dir = new File(getCacheRoot(context), CACHE_TYPES[Math.max(0, Math.min(type, CACHE_TYPES.length - 1))]);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The album folder: snapshots and recordings of the live view. */
    public static File getRecordingDirectory(Context context, String appName) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(new File(base != null ? base : context.getFilesDir(), Environment.DIRECTORY_PICTURES), appName);
        dir.mkdirs();
        return dir;
    }

    /**
     * uid_yyyyMMdd_HHmmss_SSS.extension for a snapshot or recording taken at timeMillis; a name
     * asked for no later than the last one moves on to the millisecond after it, so each file keeps
     * its own name.
     */
    public static synchronized String getFormattedName(String uid, String extension, long timeMillis) {
        sLastNamed = Math.max(timeMillis, sLastNamed + 1);
        return uid + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(sLastNamed)) + "." + extension;
    }

    public static void mediaScan(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
