/*
 * Writes media into the app's album folder from Paths and hands each finished file to
 * Paths.mediaScan; both writers return false on any exception and scan only after a complete
 * write.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Puts pictures and videos into the album folder. */
public class ImageFileCache {

    public static Bitmap ByteToBitMap(byte[] data) {
        // Null input gives null; bytes that are not a decodable image also give null from
        // BitmapFactory.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Saves bitmap as name in the album folder's subFolder; true when written. */
    public static boolean addPictureToAlbum(Context context, Bitmap bitmap, String name, String subFolder) {
        File dir = new File(Paths.getRecordingDirectory(context, Paths.getAppName(context)), subFolder);
        // The mkdirs result is not checked; a missing folder fails at the open below.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null bitmap throws inside the try and also returns false.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        Paths.mediaScan(context, file);
        return true;
    }

    /** Copies a file of the app into the album folder (deleting the original when move is true). */
    public static boolean copyPrivateToPublicpath(Context context, String path, String name, boolean move) {
        File src = new File(path);
        File dst = new File(Paths.getRecordingDirectory(context, Paths.getAppName(context)), name);
        // Copying a file onto itself would truncate it when the output opens, so the same path
        // returns true with nothing done.
        if (src.equals(dst)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            return false;
        }
        if (move) {
            src.delete();
        }
        Paths.mediaScan(context, dst);
        return true;
    }
}
