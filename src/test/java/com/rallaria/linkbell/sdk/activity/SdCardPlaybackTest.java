/*
 * Tests the SD card playback screen of the simulated doorbell: calendar marks, daily recording
 * lists with paging, playback, sharing as an MP4, the format offer, a failed play, and a quick
 * leave and return. Each test saves the device row, opens VthreeRemoteSdCardActivity with only the
 * UID extra, and keeps its controller in mController so the @After method can close it. Because
 * results arrive from background threads, waitFor polls a condition in real time while advancing
 * the main looper, and fails after 20 s. The list and calendar helpers lay out or walk the views
 * by hand to read rows and day cells.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.jeek.calendar.widget.calendar.month.MonthView;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevPlayBackDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.PlayPauseView;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdCardPlaybackTest {
    private static final String UID = "LBCS-000001-SIMDB";
    /**
     * Set by open(); a test that closes the screen itself clears it so that close() does not
     * destroy the screen a second time.
     */
    private ActivityController<VthreeRemoteSdCardActivity> mController;

    @Before
    public void saveDevice() {
        // Reloads the simulated devices, then saves the doorbell and its password in the device
        // list database; the screen itself is opened with only the UID.
        SimDevices.reload();
        ContentValues values = new ContentValues();
        values.put("devType", 0);
        values.put("devName", "Front Door");
        values.put("uid", UID);
        values.put("password", "123456");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(values);
    }

    /** Closing the screen ends its four worker threads, which otherwise spin on into later tests. */
    @After
    public void close() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    private VthreeRemoteSdCardActivity open() {
        mController = Robolectric.buildActivity(VthreeRemoteSdCardActivity.class,
                new Intent().putExtra("UID", UID)).setup();
        idle();
        return mController.get();
    }

    /**
     * Runs only the main-looper tasks already due, without advancing the looper's clock as waitFor
     * does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls up to load more until done; the layout ignores a pull while it still finishes the last load. */
    private static void pullUpUntil(SmartRefreshLayout refresh, BooleanSupplier done) throws InterruptedException {
        // Checks done before each pull, so no pull is made once the condition holds; each failed
        // check asks for one more load.
        waitFor(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            refresh.autoLoadMore();
            return false;
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps in real time so the screen's worker threads can progress, then advances the
        // looper by 20 ms so the results they post reach the views; past the 20 s deadline the
        // test fails with timed out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Clicking the calendar row opens a dialog; the returned view is the month the dialog
     * currently shows.
     */
    static MonthView openCalendar(VthreeRemoteSdCardActivity a) {
        a.findViewById(R.id.rl_calendar_layout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MonthCalendarView calendar = dialog.findViewById(R.id.MonthCalendarView);
        return calendar.getCurrentMonthView();
    }

    /**
     * Each row of the month view holds TextView day cells; an activated cell marks a day with
     * recordings, and its text is parsed as the day number.
     */
    static List<Integer> markedDays(MonthView month) {
        List<Integer> days = new ArrayList<>();
        for (int r = 0; r < month.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) month.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (cell.isActivated()) {
                    days.add(Integer.parseInt(cell.getText().toString()));
                }
            }
        }
        return days;
    }


    /**
     * Clicks every cell whose text equals the day, not only the first one found.
     */
    private static void pickDay(VthreeRemoteSdCardActivity a, int day) {
        MonthView month = openCalendar(a);
        idle();
        for (int r = 0; r < month.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) month.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (String.valueOf(day).equals(cell.getText().toString())) {
                    cell.performClick();
                }
            }
        }
        idle();
    }

    /**
     * Exact 1080 x 1920 measure specs plus a layout pass make the RecyclerView create its visible
     * rows, so getChildAt returns them.
     */
    private static RecyclerView list(VthreeRemoteSdCardActivity a) {
        RecyclerView list = a.findViewById(R.id.activity_vthree_remote_sd_card_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * A visible fail-refresh button is read as no playback running, both before the first play and
     * after a play ends.
     */
    private static boolean ended(VthreeRemoteSdCardActivity a) {
        return a.findViewById(R.id.activity_vThree_remote_player_fail_refresh).getVisibility() == View.VISIBLE;
    }

    private static Bitmap picture(VthreeRemoteSdCardActivity a) {
        return ((StreamView) ((ViewGroup) a.findViewById(R.id.layout_player)).getChildAt(0)).getBitmap();
    }

    /**
     * Builds a recording file name from the current year and month. For example, in month 3, type
     * ring on day 9 at 120000 with id 2b gives ring_<year>0309_120000(2b).avi.
     */
    private static String name(String type, int day, String time, String id) {
        Calendar now = Calendar.getInstance();
        return String.format(Locale.US, "%s_%04d%02d%02d_%s(%s).avi", type, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, day, time, id);
    }


    /** The view under root showing text, or null. */
    private static TextView withText(View root, String text) {
        // Compares the rendered text with String.equals, depth first, and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView inLatestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog yields null, so callers can poll until the dialog appears.
        return dialog == null || !dialog.isShowing() ? null : withText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void calendarMarksTheDaysWithRecordings() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        MonthView month = openCalendar(a);
        idle();
        // The simulated card has recordings on days 3, 9 and 21 of the current month.
        assertEquals(List.of(3, 9, 21), markedDays(month));
    }

    @Test
    public void aDayListsItsRecordingsWithThumbnailsAndPagesForMore() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 9);
        waitFor(() -> list(a).getAdapter().getItemCount() == 3);
        DevPlayBackDatabaseHelper db = new DevPlayBackDatabaseHelper(a);
        FileCache cache = new FileCache(a);
        // For each of the three files, waits until its row is in the playback database and column
        // 3 of that row resolves to a non-empty cached thumbnail path.
        for (String n : new String[]{name("ring", 9, "120000", "2b"), name("motion", 9, "130510", "2c"),
                name("remove", 9, "140020", "2d")}) {
            waitFor(() -> {
                try (Cursor c = db.query(UID, n)) {
                    return c.moveToFirst() && !cache.getMessagePathThumbnail(c.getString(3)).isEmpty();
                }
            });
        }
        SmartRefreshLayout refresh = a.findViewById(R.id.activity_vthree_remote_sd_card_refreshLayout);
        // One pull-up loads a fourth recording; a further pull-up must report that there is no
        // more data.
        pullUpUntil(refresh, () -> list(a).getAdapter().getItemCount() == 4);
        pullUpUntil(refresh, () -> a.getString(R.string.pb_list_pull_up_refresh_no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        TextView type = list(a).getChildAt(0).findViewById(R.id.tx_playBack_type);
        // Row 0 is the ring recording, shown with the type label Doorbell.
        assertEquals("Doorbell", type.getText().toString());
    }

    @Test
    public void aTappedRecordingPausesResumesPlaysToItsEndAndAgainFromTheCache() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 9);
        // Waits for the list to fill and for no playback to be running before tapping the second
        // row.
        waitFor(() -> list(a).getAdapter().getItemCount() == 3 && ended(a));
        list(a).getChildAt(1).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.activity_vThree_remote_player_fail_refresh).getVisibility());
        PlayPauseView playPause = a.findViewById(R.id.vThree_remote_sd_PlayPauseView);
        waitFor(playPause::isPlaying);
        // A pause of 3 s of real time must not let the recording end; once resumed, it plays to
        // its end at 00:01 with a frame on screen.
        playPause.performClick();
        long pausedUntil = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > pausedUntil);
        assertTrue(!ended(a));
        playPause.performClick();
        waitFor(() -> ended(a));
        assertNotNull(picture(a));
        assertEquals("00:01", ((TextView) a.findViewById(R.id.player_current_time)).getText().toString());

        // With command 703 of the simulated device made to fail, a replay started from the refresh
        // button must still end with a picture, which the test name expects to come from the
        // cache.
        SimDevices.get().find(UID).failCommand(703, -5);
        a.findViewById(R.id.activity_vThree_remote_player_fail_refresh).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.activity_vThree_remote_player_fail_refresh).getVisibility());
        waitFor(() -> ended(a));
        assertNotNull(picture(a));
    }

    @Test
    public void aDayWithoutRecordingsShowsTheNoRecordPrompt() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_vThree_remote_sd_card_no_record_prompt).getVisibility());
        assertEquals(0, list(a).getAdapter().getItemCount());
    }

    @Test
    public void shareWritesTheRecordingAsAnMp4AndOpensTheShareSheet() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 9);
        waitFor(() -> list(a).getAdapter().getItemCount() == 3 && ended(a));
        a.findViewById(R.id.iv_click_share).performClick();
        // The cache directory 2 path is concatenated without a separator, so it must already end
        // with one. The MP4 name keeps the UID, date and time, and replaces (2b).avi with .mp4.
        File mp4 = new File(Paths.getCacheDirectory(a, 2) + UID + "_" + name("ring", 9, "120000", "2b")
                .replace("(2b).avi", ".mp4"));
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(mp4.length() > 0);
        // Closed while the share keeps the connection: the screen still logs out
        mController.pause().stop().destroy();
        mController = null;
        SimDevices.Device device = SimDevices.get().find(UID);
        waitFor(() -> {
            for (int h = 1; h < 1000; h++) {
                if (EasyCamApi.getInstance().deviceOf(h) == device) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aCardInAWrongFormatIsOfferedAFormat() throws Exception {
        SimDevices.Device device = SimDevices.get().find(UID);
        // The card is flagged as wrongly formatted before the screen opens, so a format dialog
        // must be offered; starting the format must end with the success toast and the flag
        // cleared.
        device.state().put("sdCardFormatErr", 1).put("sdTotalMB", 7600);
        VthreeRemoteSdCardActivity a = open();
        waitFor(() -> inLatestDialog(a.getString(R.string.remote_sd_card_format)) != null);
        inLatestDialog(a.getString(R.string.remote_sd_card_format)).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.station_format_btn_start).performClick();
        waitFor(() -> a.getString(R.string.remote_sd_card_format_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, device.state().getInt("sdCardFormatErr"));
    }

    @Test
    public void aFailedPlayShowsAnErrorAndLeavesTheListUsable() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 9);
        waitFor(() -> list(a).getAdapter().getItemCount() == 3 && ended(a));
        SimDevices.Device device = SimDevices.get().find(UID);
        // Logs out every handle mapped to the device, so the next tap cannot play.
        for (int h = 1; h < 1000; h++) {
            if (EasyCamApi.getInstance().deviceOf(h) == device) {
                EasyCamApi.getInstance().logOut(h);
            }
        }
        list(a).getChildAt(1).performClick();
        idle();
        assertNotNull(inLatestDialog(a.getString(R.string.remote_video_playback_fail_unkown)));
        assertEquals(View.GONE, a.findViewById(R.id.activity_vThree_remote_player_loading_layout).getVisibility());
        // After the error dialog is dismissed, the list must still respond: tapping row 2 shows
        // its ll_canvas.
        ShadowDialog.getLatestDialog().dismiss();
        list(a).getChildAt(2).performClick();
        idle();
        assertEquals(View.VISIBLE, list(a).getChildAt(2).findViewById(R.id.ll_canvas).getVisibility());
    }

    @Test
    public void aQuickReturnKeepsTheNewConnection() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        pickDay(a, 9);
        waitFor(() -> list(a).getAdapter().getItemCount() == 3);
        // Leaves and comes back at once after the list has loaded. waitFor ends when the latest
        // dialog closes or the list failure appears; half a second more then lets late results
        // arrive before the check that no list failure is shown.
        mController.pause().stop();
        mController.restart().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                || inLatestDialog(a.getString(R.string.remote_sd_card_get_list_fail)) != null);
        Thread.sleep(500);
        idle();
        assertEquals(null, inLatestDialog(a.getString(R.string.remote_sd_card_get_list_fail)));
    }
}
