/*
 * Exercises the camera's PIR settings, zone editor, PIR data and remote-debug screens against the
 * simulated devices of the easycam SDK. The helpers open a saved device's settings screen, click a
 * settings row by its adapter item id and follow the intent that row starts, so each screen is
 * reached through the settings list. Tests then act on views and read the results back from the
 * simulated device's state JSON. idle() advances the main looper 100 ms at a time, and the dialog
 * helpers search the newest dialog's view tree by text.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.philips.DeviceSettingsTest;
import com.rallaria.linkbell.sdk.philips.DoorPhilipSettingActivity;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings rows 16 (PIR settings, zone editor), 11 (remote debug) and 12 (PIR data) on a simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class PirScreensTest {
    static final String CAM = "LBCS-000003-SIMCAM";

    @Before
    public void setUp() {
        // Reloads the simulated devices before each test. The tests change device state through
        // failCommand, set and setOnline, and read it back through device(uid).state().
        SimDevices.reload();
    }

    static SimDevices.Device device(String uid) {
        return EasyCamApi.getInstance().getSimDevices().find(uid);
    }

    static void idle() {
        // idleFor moves the main looper's clock forward by 100 ms and runs every task due by then,
        // including delayed posts, which a plain idle() would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Saves the device as the home screen does, opens its settings and clicks the row of that id. */
    static <T extends Activity> T openRow(String uid, int rowId, Class<T> cls) {
        return openRowController(uid, rowId, cls).get();
    }

    /**
     * Rows are matched by adapter item id, not by position, so the ids 16, 11 and 12 used in the
     * tests are row ids. performItemClick is given a null view. If no row has that id, nothing is
     * clicked and startNext fails on the null intent.
     */
    static <T extends Activity> ActivityController<T> openRowController(String uid, int rowId, Class<T> cls) {
        Activity settings = openSettings(uid);
        ListView list = settings.findViewById(R.id.lv_doorbell_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == rowId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        return startNext(settings, cls);
    }

    /**
     * Consumes the next intent started by from, asserts that it targets cls, then builds that
     * activity through create, start and resume and idles so its first results reach the views.
     */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        idle();
        return c;
    }

    /**
     * Clicks a button in the newest dialog, found by its visible text, then idles so the effects
     * of the click run.
     */
    static void clickInDialog(String label) {
        clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        idle();
    }

    /**
     * Walks the view tree depth first and clicks every Button whose text equals label, not only
     * the first one; contentEquals compares against the CharSequence directly, so styled text
     * still matches.
     */
    private static void clickIn(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickIn(((ViewGroup) v).getChildAt(i), label);
            }
        }
    }

    /** Touches the zone grid (32 x 18 cells over the video) at the centre of a cell. */
    static void touch(View grid, int action, int column, int row) {
        // Centre of a cell in pixels. On a grid 640 pixels wide, column 2 gives x = 2.5 * 640 / 32
        // = 50. The grid must already be laid out, or its width and height are 0 and every touch
        // lands at 0,0.
        float x = (column + 0.5f) * grid.getWidth() / 32, y = (row + 0.5f) * grid.getHeight() / 18;
        // The event uses down time 0 and meta state 0; recycle returns it to the pool once it has
        // been dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        grid.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pirSettingsSwitchPirAndTheDetectionType() throws Exception {
        PIRSettingActivity a = openRow(CAM, 16, PIRSettingActivity.class);
        Switch enable = a.findViewById(R.id.sw_pir_enable);
        Switch people = a.findViewById(R.id.sw_pir_people_only);
        // The device starts with PIR on and people-only detection off. One click on each switch
        // must write pirEnable false and aiDetType 1 to the device.
        assertTrue(enable.isChecked());
        assertFalse(people.isChecked());
        enable.performClick();
        people.performClick();
        idle();
        assertFalse(device(CAM).state().getBoolean("pirEnable"));
        assertEquals(1, device(CAM).state().getInt("aiDetType"));
    }

    @Test
    public void aZonePaintedOverTheVideoIsSavedAndReadBack() throws Exception {
        ActivityController<PIRSettingActivity> pir = openRowController(CAM, 16, PIRSettingActivity.class);
        pir.get().findViewById(R.id.rl_pir_zone).performClick();
        // The PIR screen is paused before the editor starts, as it is when the editor covers it;
        // it is resumed later so the editor can be opened from it a second time.
        pir.pause();
        ActivityController<VThreePirZoneSetting> zone = startNext(pir.get(), VThreePirZoneSetting.class);
        ViewGroup player = zone.get().findViewById(R.id.activity_vThree_layout_player);
        StreamView video = (StreamView) player.getChildAt(0);
        // Waits up to 200 x 50 ms = 10 s of real time for the first video frame, idling between
        // tries so a frame posted to the main looper reaches the view.
        for (int i = 0; i < 200 && video.getBitmap() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull("the stand-in's picture under the grid", video.getBitmap());

        // The clear button asks for confirmation; after OK every cell is empty, so only the
        // touches below count.
        zone.get().findViewById(R.id.iv_clean_dis).performClick();
        clickInDialog(zone.get().getString(R.string.btn_ok));
        View grid = player.getChildAt(1);
        // A DOWN at column 2 followed by a MOVE to column 6 on row 3 paints columns 2 to 6. Each
        // of the three single DOWNs paints one cell. After the rubber is chosen, the DOWN at (20,
        // 17) erases that cell again.
        touch(grid, MotionEvent.ACTION_DOWN, 2, 3);
        touch(grid, MotionEvent.ACTION_MOVE, 6, 3);
        idle();
        touch(grid, MotionEvent.ACTION_DOWN, 10, 10);
        touch(grid, MotionEvent.ACTION_DOWN, 14, 10);
        touch(grid, MotionEvent.ACTION_DOWN, 20, 17);
        zone.get().findViewById(R.id.iv_rubber_dis).performClick();
        touch(grid, MotionEvent.ACTION_DOWN, 20, 17);
        zone.get().findViewById(R.id.btn_pir_sensitivity_save).performClick();
        idle();
        assertEquals(zone.get().getString(R.string.doorbell_setting_pir_settings_saved_success), ShadowToast.getTextOfLatestToast());
        // The zone comes back as 18 row masks, one per grid row, with column c at bit 31 - c. Row
        // 3, columns 2 to 6, gives bits 29 to 25 = 0x3E000000. Row 10, columns 10 and 14, gives
        // bits 21 and 17. Row 17 is 0 because its only cell was erased.
        JSONArray roi = device(CAM).state().getJSONArray("aiDetRoi");
        assertEquals(18, roi.length());
        assertEquals(0x3E000000L, roi.getLong(3));
        assertEquals(1L << 21 | 1L << 17, roi.getLong(10));
        assertEquals(0L, roi.getLong(17));

        // Closing the editor and resuming the PIR screen goes back one step; the editor is then
        // opened again, so it has to load the saved zone.
        zone.pause().stop().destroy();
        pir.resume();
        idle();
        pir.get().findViewById(R.id.rl_pir_zone).performClick();
        VThreePirZoneSetting again = startNext(pir.get(), VThreePirZoneSetting.class).get();
        // The second child of the player is the GridView; its adapter holds one Boolean per cell,
        // indexed row * 32 + column.
        ListAdapter cells = ((GridView) ((ViewGroup) again.findViewById(R.id.activity_vThree_layout_player)).getChildAt(1)).getAdapter();
        List<Integer> painted = new ArrayList<>();
        for (int i = 0; i < cells.getCount(); i++) {
            if ((Boolean) cells.getItem(i)) {
                painted.add(i);
            }
        }
        // Row 3, columns 2 to 6, are indexes 3 * 32 + 2 = 98 through 102; row 10, columns 10 and
        // 14, are 330 and 334. The erased cell (20, 17), index 564, is absent.
        assertEquals(Arrays.asList(98, 99, 100, 101, 102, 330, 334), painted);
    }

    @Test
    public void aZoneSavedInFullScreenThatTheDeviceRefusesShowsTheFailureAndIsNotKept() throws Exception {
        // Set up before the editor opens so that the save below is refused; the test then expects
        // the set-param failure dialog.
        device(CAM).failCommand(611, 3);
        // The editor is started directly with the UID, PASSWORD and DEV_TYPE extras, without going
        // through the settings screens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VThreePirZoneSetting.class)
                .putExtra("UID", CAM).putExtra("PASSWORD", "123456").putExtra("DEV_TYPE", 1);
        ActivityController<VThreePirZoneSetting> c = Robolectric.buildActivity(VThreePirZoneSetting.class, intent).setup();
        VThreePirZoneSetting a = c.get();
        idle();
        // The size button only requests landscape. Robolectric does not rotate on its own, so the
        // test switches the qualifiers to land and delivers the configuration change to reach the
        // landscape layout, which has its own save button.
        a.findViewById(R.id.iv_activity_vThree_change_size).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_land_head_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_layout).getVisibility());
        a.findViewById(R.id.btn_land_save).performClick();
        idle();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.doorbell_setting_set_param_fail)));
        // Row 0 still has all 32 bits set (4294967295 = 0xFFFFFFFF), so the refused zone was not
        // stored.
        assertEquals(4294967295L, device(CAM).state().getJSONArray("aiDetRoi").getLong(0));
    }

    @Test
    public void zoneEditorLeftAndReopenedWhileConnectingStaysConnected() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VThreePirZoneSetting.class)
                .putExtra("UID", CAM).putExtra("PASSWORD", "123456").putExtra("DEV_TYPE", 1);
        // The activity is built only through create and start, so its first resume happens below,
        // while the connection attempt is still pending.
        VThreePirZoneSetting a = Robolectric.buildActivity(VThreePirZoneSetting.class, intent).create().start().get();
        // left and back before the connect result arrives
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnResume(a);
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
        // The connect result is delivered only now, after the resume, pause, resume sequence. The
        // test passes only if no Connect_Fail dialog is shown and the size button still requests
        // landscape.
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest != null && hasText(latest.getWindow().getDecorView(), a.getString(R.string.Connect_Fail)));
        a.findViewById(R.id.iv_activity_vThree_change_size).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void aClosedZoneEditorTakesNoMoreFrames() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VThreePirZoneSetting.class)
                .putExtra("UID", CAM).putExtra("PASSWORD", "123456").putExtra("DEV_TYPE", 1);
        ActivityController<VThreePirZoneSetting> c = Robolectric.buildActivity(VThreePirZoneSetting.class, intent).setup();
        idle();
        // After the editor is destroyed, the API's mAVStreamCallback field, read through
        // DeviceSettingsTest.field, must be null.
        c.pause().stop().destroy();
        assertNull("frames of other connections would reach its freed buffers",
                DeviceSettingsTest.field(EasyCamApi.getInstance(), "mAVStreamCallback"));
    }

    /** Opens the settings screen of a saved device directly; the connect result has arrived. */
    static DoorPhilipSettingActivity openSettings(String uid) {
        // The device row is saved before the screen opens; the name and type put in the extras
        // come from the simulated device.
        SimDevices.Device d = device(uid);
        DeviceSettingsTest.saveDevice(uid);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorPhilipSettingActivity.class)
                .putExtra("UID", uid).putExtra("DEV_NAME", d.name()).putExtra("DEV_TYPE", d.devType());
        DoorPhilipSettingActivity settings = Robolectric.buildActivity(DoorPhilipSettingActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void settingsOfAStationConnectOnRetry() {
        // The station is offline when the settings open, so the first dialog must be the connect
        // failure. The station comes back online before the dialog's positive button retries.
        device("LBCS-000004-SIMBS").setOnline(false);
        DoorPhilipSettingActivity settings = openSettings("LBCS-000004-SIMBS");
        Dialog fail = ShadowDialog.getLatestDialog();
        assertTrue(connectFail(settings, fail));
        device("LBCS-000004-SIMBS").setOnline(true);
        ((android.app.AlertDialog) fail).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes if the newest dialog is still the first failure dialog, or is any dialog that is
        // not a connect failure.
        assertFalse(latest != fail && connectFail(settings, latest));
    }

    static boolean connectFail(Activity a, Dialog d) {
        // Matches by prefix, so a message with extra text after the Connect_Fail string still
        // counts; a dialog that is not an AlertDialog gives false.
        return d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())
                .startsWith(a.getString(R.string.Connect_Fail));
    }

    @Test
    public void settingsShowTheLampStateOfTheDevice() {
        DoorPhilipSettingActivity settings = openSettings(CAM);
        // Both SwitchViews must show on, matching the simulated camera's state.
        assertTrue(((SwitchView) settings.findViewById(R.id.sw_pir_setting_enable)).isOpened());
        assertTrue(((SwitchView) settings.findViewById(R.id.sw_lamp_setting_enable)).isOpened());
    }

    static boolean hasText(View v, String text) {
        // Depth-first search that stops at the first TextView whose text equals the given text;
        // this includes Buttons, since Button extends TextView.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pirDataShowsTheDeviceReadings() throws Exception {
        // Only pirValue is set here; the threshold of 800 and the trigger count of 37 come from
        // the simulated camera's existing state.
        device(CAM).set(new org.json.JSONObject().put("pirValue", 640));
        PIRDataActivity a = openRow(CAM, 12, PIRDataActivity.class);
        assertEquals("640", text(a, R.id.tv_pir_data_value));
        assertEquals("800", text(a, R.id.tv_pir_data_threshold));
        assertEquals("37", text(a, R.id.tv_pir_data_trigger_count));
    }

    @Test
    public void debugScreenChangesTheLogSettingsAndSavesTheRtmpAddress() throws Exception {
        DebugActivity a = openRow(CAM, 11, DebugActivity.class);
        Spinner level = a.findViewById(R.id.sp_debug_log_level);
        // The log-level spinner opens at position 2; selecting position 4 writes logLevel 4, so
        // position and value are the same here.
        assertEquals(2, level.getSelectedItemPosition());
        level.setSelection(4);
        idle();
        assertEquals(4, device(CAM).state().getInt("logLevel"));
        // The switch writes its change straight away, with no save button: one click sets saveLog
        // to 1.
        a.findViewById(R.id.sw_debug_save_log).performClick();
        idle();
        assertEquals(1, device(CAM).state().getInt("saveLog"));

        ((TextView) a.findViewById(R.id.et_debug_rtmp_push_url)).setText("rtmp://127.0.0.1/live/cam");
        a.findViewById(R.id.btn_debug_rtmp_save).performClick();
        idle();
        assertEquals("rtmp://127.0.0.1/live/cam", device(CAM).state().getString("rtmpPushUrl"));
        // Finishing the screen and opening row 11 again checks that the address is read back from
        // the device, not kept in the old screen.
        a.finish();
        DebugActivity again = openRow(CAM, 11, DebugActivity.class);
        assertEquals("rtmp://127.0.0.1/live/cam", text(again, R.id.et_debug_rtmp_push_url));
    }

    @Test
    public void debugScreenListsTheLogsAndDownloadsOneToShare() throws Exception {
        DebugActivity a = openRow(CAM, 11, DebugActivity.class);
        ListView logs = a.findViewById(R.id.lv_remote_log_list);
        // Two remote logs are listed; the list is laid out by hand so that row views exist for
        // getChildAt.
        assertEquals(2, logs.getAdapter().getCount());
        logs.measure(0, 0);
        logs.layout(0, 0, 1080, 1000);
        assertEquals("sys_20261215.log",
                ((TextView) logs.getChildAt(0).findViewById(R.id.tv_remote_log_list_name)).getText().toString());
        logs.getChildAt(0).findViewById(R.id.btn_remote_log_list_share).performClick();
        idle();

        // Share starts a chooser whose wrapped intent carries the file as EXTRA_STREAM under the
        // authority made of the package name plus .provider. The downloaded file in cache
        // directory 4 must hold exactly the bytes of that log in the device state, which are more
        // than 256.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(a.getPackageName() + ".provider", uri.getAuthority());
        byte[] expected = device(CAM).state().getJSONObject("remoteLogs").getString("sys_20261215.log")
                .getBytes(StandardCharsets.UTF_8);
        assertTrue(uri.getPath().endsWith("/log/sys_20261215.log"));
        assertArrayEquals(expected, Files.readAllBytes(new File(Paths.getCacheDirectory(a, 4), "sys_20261215.log").toPath()));
        assertTrue(expected.length > 256);
    }

    @Test
    public void aLogWhoseCacheFileCannotBeOpenedShowsTheFailure() throws Exception {
        DebugActivity a = openRow(CAM, 11, DebugActivity.class);
        // A directory created at the log's cache path leaves the download unable to open that path
        // as a file, so the share must show the failure dialog and start nothing.
        assertTrue(new File(Paths.getCacheDirectory(a, 4), "sys_20261215.log").mkdirs());
        ListView logs = a.findViewById(R.id.lv_remote_log_list);
        logs.measure(0, 0);
        logs.layout(0, 0, 1080, 1000);
        logs.getChildAt(0).findViewById(R.id.btn_remote_log_list_share).performClick();
        idle();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Can not download file"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
