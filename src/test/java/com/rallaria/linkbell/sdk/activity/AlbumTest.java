/*
 * Robolectric tests that put pictures and recordings into app storage with the app's own helpers,
 * then open the album screen from the main screen's menu and check the list rows, what tapping and
 * long-pressing them does, and how delete works. Each test creates its files first and only then
 * calls openAlbum, because the album lists the files that exist when it opens. Rows are read by
 * child position: row 0 is a date header and the rows below it are files.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SnapshotTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private static final String UID = "LBCS-000001-SIMDB";

    /** A snapshot as the live view takes it, and a recording saved a second later. */
    private static File[] snapshotAndRecording() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Running the task through Runnable::run does its work on the calling thread, so the
        // snapshot file exists before the recording is written next to it.
        new SnapshotTask(app, UID, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
                .executeOnExecutor(Runnable::run);
        File dir = Paths.getRecordingDirectory(app, Paths.getAppName(app));
        File video = new File(dir, Paths.getFormattedName(UID, "mp4", System.currentTimeMillis()));
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        // The recording is dated one second after the snapshot so the two files have a fixed
        // order. The first test expects the recording in row 1, above the snapshot in row 2.
        video.setLastModified(System.currentTimeMillis() + 1000);
        File[] files = dir.listFiles(File::isFile);
        // This also checks that the snapshot lands in the recording directory, since the directory
        // must hold exactly the snapshot and the recording.
        assertEquals(2, files.length);
        return files;
    }

    /**
     * Opens the album through the menu's album item, so the test also covers the intent the main
     * screen builds. It then idles the main looper so the list's posted loading work runs. Without
     * the measure and layout at a fixed 1080x1920 size the RecyclerView has no child rows, and
     * getChildAt would return nothing.
     */
    private static PhotoListActivity openAlbum() {
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_album));
        Intent next = shadowOf(home).getNextStartedActivity();
        PhotoListActivity album = Robolectric.buildActivity(PhotoListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = album.findViewById(R.id.rv_photo_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return album;
    }

    private static RecyclerView list(PhotoListActivity album) {
        return album.findViewById(R.id.rv_photo_list);
    }

    @Test
    public void albumListsSnapshotAndRecordingUnderTodayAndOpensThem() throws Exception {
        snapshotAndRecording();
        PhotoListActivity album = openAlbum();
        RecyclerView list = list(album);
        // There are three items: one date header for today and the two files.
        assertEquals(3, list.getAdapter().getItemCount());
        Calendar now = Calendar.getInstance();
        TextView date = list.getChildAt(0).findViewById(R.id.tv_photo_list_date);
        // Calendar.MONTH counts from zero, so one is added, and no part is zero-padded. For
        // example, the seventh of March is expected as year-3-7.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
                date.getText().toString());
        View video = list.getChildAt(1).findViewById(R.id.btn_video_list_play);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.btn_video_list_play).getVisibility());

        // Tapping the snapshot row shows a dialog instead of starting another activity.
        list.getChildAt(2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        video.performClick();
        Intent view = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("content://com.rallaria.linkbell.sdk.provider", view.getData().toString().substring(0, 44));
        // The viewer gets a content URI rather than a file path, so it needs the read grant to
        // open the recording.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void longPressSelectsAndDeleteRemovesOnlyTheSelectedFile() throws Exception {
        File[] files = snapshotAndRecording();
        PhotoListActivity album = openAlbum();
        RecyclerView list = list(album);
        list.getChildAt(2).performLongClick();
        // The main looper is idled and the list laid out again so the rows are rebound after the
        // long press before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_photolist_select_box).getVisibility());

        album.onOptionsItemSelected(new RoboMenuItem(R.id.menu_photo_list_delete));
        // listFiles gives no fixed order, so the snapshot is picked out by its .jpg extension.
        File picture = files[0].getName().endsWith(".jpg") ? files[0] : files[1];
        File recording = files[0] == picture ? files[1] : files[0];
        assertFalse(picture.exists());
        assertTrue(recording.exists());
        // Two items remain: the date header and the recording.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessagePictureSavedToTheAlbumIsListed() {
        // The picture is first saved under the name that the message photo screen then gets as its
        // "url" extra. Pressing that screen's save button puts it into the album, which then shows
        // a header and this one picture.
        new FileCache(RuntimeEnvironment.getApplication()).saveMessageBitmap(
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), "SIMSN0000003_evt1.jpg");
        Robolectric.buildActivity(StationMessagePhotoActivity.class, new Intent().putExtra("url", "SIMSN0000003_evt1.jpg"))
                .setup().get().findViewById(R.id.rb_message_photo_save).performClick();
        PhotoListActivity album = openAlbum();
        assertEquals(2, list(album).getAdapter().getItemCount());
    }

    @Test
    public void twoSnapshotsInOneSecondAreTwoPictures() {
        for (int i = 0; i < 2; i++) {
            new SnapshotTask(RuntimeEnvironment.getApplication(), UID, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
                    .executeOnExecutor(Runnable::run);
        }
        // Three items means a header and two pictures, so the second snapshot did not replace the
        // first even though both were taken within the same second.
        assertEquals(3, list(openAlbum()).getAdapter().getItemCount());
    }

    @Test
    public void emptyAlbumShowsTheEmptyText() {
        PhotoListActivity album = openAlbum();
        // With no files there is no date header either, and the empty text is shown in place of
        // rows.
        assertEquals(0, list(album).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, album.findViewById(R.id.tv_photo_list_empty).getVisibility());
    }
}
