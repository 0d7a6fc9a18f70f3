/*
 * Stores and reloads bitmaps as files in two cache directories from Paths: thumbnails under a
 * caller-chosen name, message pictures under a file name derived from the url. save and load are
 * shared by both, and every failure shows up as false or null rather than an exception.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures kept in the app's cache folder: device thumbnails by name, and message pictures by
 * their url (or title).
 */
public class FileCache {
    private final String mThumbnailDir;
    private final String mMessageDir;

    public FileCache(Context context) {
        mThumbnailDir = Paths.getCacheDirectory(context, 0);
        mMessageDir = Paths.getCacheDirectory(context, 1);
    }

    public boolean saveBitmap(Bitmap bitmap, String name, boolean png) {
        return save(bitmap, mThumbnailDir + name, png);
    }

    public Bitmap getBitmap(String name) {
        return load(mThumbnailDir + name);
    }

    public boolean saveMessageBitmap(Bitmap bitmap, String url) {
        return save(bitmap, getMessageThumbnailPath(url), false);
    }

    /** The saved picture's path, or "" while none is saved. */
    public String getMessagePathThumbnail(String url) {
        String path = getMessageThumbnailPath(url);
        return new File(path).exists() ? path : "";
    }

    public String getMessageThumbnailPath(String url) {
        return mMessageDir + String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public Bitmap getMessageThumbnailBitmap(String url) {
        return load(getMessageThumbnailPath(url));
    }

    private static boolean save(Bitmap bitmap, String path, boolean png) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90 unless png is set; message pictures are always JPEG.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    private static Bitmap load(String path) {
        // Missing files give null without attempting a decode.
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }
}
