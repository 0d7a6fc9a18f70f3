package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a picture of the live video as a JPEG in the album folder (the recording directory of
 * Paths). onPostExecute gets 0 on success, 1 when there is no folder, 2 when writing fails.
 */
public class SnapshotTask extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final String mUid;
    private final Bitmap mBitmap;

    public SnapshotTask(Context context, String uid, Bitmap bitmap) throws NullPointerException {
        if (context == null || bitmap == null) {
            throw new NullPointerException("context and bitmap are needed");
        }
        mContext = context.getApplicationContext();
        mUid = uid;
        mBitmap = bitmap;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        File dir = Paths.getRecordingDirectory(mContext, Paths.getAppName(mContext));
        if (dir == null) {
            return 1;
        }
        File file = new File(dir, Paths.getFormattedName(mUid, "jpg", System.currentTimeMillis()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return 2;
            }
        } catch (Exception e) {
            return 2;
        }
        Paths.mediaScan(mContext, file);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
}
