/*
 * Robolectric tests for device settings sub-screens, run against devices simulated by the SDK's
 * SimDevices. Most tests save a device, open a screen by clicking its row in the settings list,
 * change a control and press save. They then run the idle() helper and read the simulated device's
 * JSON state to see what the screen sent. The open, idle and text-search helpers are shared from
 * DeviceSettingsTest. The last tests cover a camera reached through a station, and screens paused
 * while their first connection is still under way.
 */
package com.rallaria.linkbell.sdk.activity;

import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.hasText;
import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.idle;
import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.saveDevice;
import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.start;
import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.philips.DoorPhilipSettingActivity;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** The device settings sub-screens, opened from the settings list of a simulated device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSubSettingsTest {
    private static final String DB = "LBCS-000001-SIMDB";

    @Before
    public void setUp() {
        // Called before every test, so each test starts from a reloaded set of simulated devices
        // rather than one that an earlier test changed.
        SimDevices.reload();
    }

    private static JSONObject state(String uid) {
        // This returns the device's own state object. Reading it after a save shows the value the
        // screen wrote, and writing to it, as one test below does for a sub-device, changes what a
        // screen later reads.
        return EasyCamApi.getInstance().getSimDevices().find(uid).state();
    }

    private static DoorPhilipSettingActivity settings(String uid) {
        SimDevices.Device d = EasyCamApi.getInstance().getSimDevices().find(uid);
        // The settings screen is started with the UID, name and device type taken from the
        // simulated device's record.
        return start(DoorPhilipSettingActivity.class, new Intent().putExtra("UID", uid)
                .putExtra("DEV_NAME", d.name()).putExtra("DEV_TYPE", d.devType()));
    }

    /** Clicks the list row with the given id and starts the screen it opens. */
    private static <T extends Activity> T openRow(String uid, int id, Class<T> cls) {
        DoorPhilipSettingActivity settings = settings(uid);
        ListView list = settings.findViewById(R.id.lv_doorbell_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by adapter item id rather than position. This lets the ids used
            // below (1, 5, 6, 7, 10, 13 and 15) find their row wherever it sits in the list.
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
            }
        }
        return startNext(settings, cls);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void volumeIsReadAndSavedAndNightVisionSavesWithItsButton() {
        saveDevice(DB);
        DoorBellVolumeSettingActivity volume = openRow(DB, 7, DoorBellVolumeSettingActivity.class);
        SeekBar talk = volume.findViewById(R.id.sb_doorbell_setting_volume);
        // Six is the talk volume the simulated doorbell starts with.
        assertEquals(6, talk.getProgress());
        talk.setProgress(40);
        // setProgress from code reports the change as not from the user and never ends a drag, so
        // the test calls the stop-tracking callback itself, as a finished drag would.
        shadowOf(talk).getOnSeekBarChangeListener().onStopTrackingTouch(talk);
        volume.findViewById(R.id.btn_audio_indicator_setting_save).performClick();
        idle();
        assertEquals(40, state(DB).optInt("talkVol"));

        volume.findViewById(R.id.layout_doorbell_infrared_night_vision).performClick();
        LightSettingActivity light = startNext(volume, LightSettingActivity.class);
        // The screen opens in auto mode. Choosing force-day and saving stores ledMode 2.
        assertTrue(shown(light, R.id.iv_mode_auto_image));
        light.findViewById(R.id.rl_mode_force_day_directions_layout).performClick();
        light.findViewById(R.id.btn_light_setting_save).performClick();
        idle();
        assertEquals(2, state(DB).optInt("ledMode"));
    }

    @Test
    public void removeAlarmSwitchIsSaved() {
        saveDevice(DB);
        RemoveAlarmSettingActivity alarm = openRow(DB, 13, RemoveAlarmSettingActivity.class);
        SwitchView sw = alarm.findViewById(R.id.sw_remove_alarm_setting_enable);
        // The switch starts off. One click turns it on, and it is saved as 1.
        assertTrue(!sw.isOpened());
        sw.performClick();
        alarm.findViewById(R.id.btn_remove_alarm_setting_save).performClick();
        idle();
        assertEquals(1, state(DB).optInt("removeAlarmEnable"));
    }

    @Test
    public void timeShowsTheDeviceClockAndTakesThePhones() {
        saveDevice(DB);
        DoorPhilipSettingActivity settings = settings(DB);
        settings.findViewById(R.id.ll_dev_setting_time).performClick();
        TimeSettingActivity time = startNext(settings, TimeSettingActivity.class);
        // Both values come from the simulated device's clock and zone, not from the phone's.
        assertEquals("2025-12-16 16:00", ((TextView) time.findViewById(R.id.tv_time_setting_device_time)).getText().toString());
        assertEquals("GMT+00:00", ((TextView) time.findViewById(R.id.tv_time_setting_time_zone)).getText().toString());

        time.findViewById(R.id.btn_time_setting_sync).performClick();
        idle();
        // Sync sends the phone's current time in seconds, checked within a one-minute margin. It
        // also sends the default zone's raw offset in seconds, which leaves out daylight saving;
        // for example, GMT+01:00 is sent as 3600.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - state(DB).optLong("utcTimeSec")) < 60);
        assertEquals(TimeZone.getDefault().getRawOffset() / 1000, state(DB).optInt("timeZone"));
    }

    @Test
    public void batteryTypeIsReadAndSaved() {
        saveDevice(DB);
        BatSelectActivity bat = openRow(DB, 1, BatSelectActivity.class);
        // The device starts with the new battery type. Choosing the old type saves batType 0.
        assertTrue(shown(bat, R.id.iv_bat_select_new));
        bat.findViewById(R.id.rl_bat_select_old).performClick();
        bat.findViewById(R.id.btn_bat_select_save).performClick();
        idle();
        assertEquals(0, state(DB).optInt("batType"));
    }

    @Test
    public void powerFrequencyIsSavedAndShowsAgainWhenReopened() {
        saveDevice(DB);
        PwrFreqActivity freq = openRow(DB, 6, PwrFreqActivity.class);
        assertTrue(shown(freq, R.id.iv_pwr_freq_50));
        freq.findViewById(R.id.rl_pwr_freq_60).performClick();
        freq.findViewById(R.id.btn_pwr_freq_save).performClick();
        idle();
        // Choosing 60 Hz saves pwrFreq 0. Reopening the screen reads that back and shows 60 Hz
        // selected again.
        assertEquals(0, state(DB).optInt("pwrFreq"));

        PwrFreqActivity again = openRow(DB, 6, PwrFreqActivity.class);
        assertTrue(shown(again, R.id.iv_pwr_freq_60));
    }

    @Test
    public void getAndSetFailuresShowTheirDialogs() {
        saveDevice(DB);
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // With command 600 set to fail, opening the screen shows the read-failure dialog, so 600
        // is the read this screen makes.
        device.failCommand(600, -1);
        PwrFreqActivity freq = openRow(DB, 6, PwrFreqActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), freq.getString(R.string.doorbell_setting_get_param_fail)));

        // Passing null lets the read succeed again, so the reopened screen gets as far as saving.
        // Then command 601, the write, fails and brings up the write-failure dialog.
        device.failCommand(600, null);
        device.failCommand(601, -1);
        PwrFreqActivity again = openRow(DB, 6, PwrFreqActivity.class);
        again.findViewById(R.id.btn_pwr_freq_save).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), again.getString(R.string.doorbell_setting_set_param_fail)));
    }

    @Test
    public void mirrorAndFlipAreSavedAndShowAgainWhenReopened() {
        saveDevice(DB);
        MirrorFlipActivity mirror = openRow(DB, 5, MirrorFlipActivity.class);
        // Only the mirror switch is clicked, so mirror is saved as 1 and flip stays 0.
        mirror.findViewById(R.id.sw_mirror_flip_mirror).performClick();
        mirror.findViewById(R.id.btn_mirror_flip_save).performClick();
        idle();
        assertEquals(1, state(DB).optInt("mirror"));
        assertEquals(0, state(DB).optInt("flip"));

        MirrorFlipActivity again = openRow(DB, 5, MirrorFlipActivity.class);
        assertTrue(((SwitchView) again.findViewById(R.id.sw_mirror_flip_mirror)).isOpened());
    }

    @Test
    public void shareShowsTheUidAsAQrCode() {
        saveDevice(DB);
        DeviceShareActivity share = openRow(DB, 10, DeviceShareActivity.class);
        assertEquals(DB, ((TextView) share.findViewById(R.id.tv_device_share_uid)).getText().toString());
        // Only the presence of a drawable is checked, not what the QR code holds.
        assertNotNull(((ImageView) share.findViewById(R.id.iv_device_share_qr_code)).getDrawable());
    }

    @Test
    public void sdCardShowsItsSpaceAndFormatEmptiesIt() {
        String station = "LBCS-000004-SIMBS";
        saveDevice(station);
        StationAndVthreeFormatSdCardActivity sd = openRow(station, 15, StationAndVthreeFormatSdCardActivity.class);
        // The free space is shown in megabytes with a " MB" suffix. Formatting raises the
        // station's sdFreeMB to 32768, and the text is refreshed on the same screen without
        // reopening it.
        assertEquals("24576 MB", ((TextView) sd.findViewById(R.id.tv_sd_card_free)).getText().toString());

        sd.findViewById(R.id.btn_sd_card_format).performClick();
        // The format starts only after the confirm dialog's start button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.station_format_btn_start).performClick();
        idle();
        assertEquals(32768, state(station).optInt("sdFreeMB"));
        assertEquals("32768 MB", ((TextView) sd.findViewById(R.id.tv_sd_card_free)).getText().toString());
    }

    private static final String STATION = "LBCS-000004-SIMBS";
    private static final String PORCH = "A0:B1:C2:00:00:01";

    private static Intent stationCam() {
        // This intent opens a camera that sits behind the station. The station UID picks the
        // connection, and DEV_MAC picks the sub-device.
        return new Intent().putExtra("UID", STATION).putExtra("DEV_TYPE", 768).putExtra("DEV_MAC", PORCH);
    }

    @Test
    public void stationCamVolumeIsReadOverTheCallersHandle() throws Exception {
        saveDevice(STATION);
        // The sub-device's volume is set to 9, unlike the 6 the doorbell starts with, so reading 9
        // shows the value came from this sub-device.
        EasyCamApi.getInstance().getSimDevices().find(STATION).subDevice(PORCH).state().put("talkVol", 9);
        // The test opens its own connection and passes the handle as Link_Handler. The screen must
        // then read over that link instead of connecting for itself.
        int handle = new ESPeerConnector().start(7, STATION, PORCH, "123456", 30000, 0, 0);
        idle();
        ActivityController<DoorBellVolumeSettingActivity> c = Robolectric.buildActivity(
                DoorBellVolumeSettingActivity.class, stationCam().putExtra("Link_Handler", handle)).setup();
        idle();
        assertEquals(9, ((SeekBar) c.get().findViewById(R.id.sb_doorbell_setting_volume)).getProgress());
    }

    @Test
    public void volumeIsReadWhenPausedDuringTheFirstConnect() {
        saveDevice(DB);
        ActivityController<DoorBellVolumeSettingActivity> c = Robolectric.buildActivity(
                DoorBellVolumeSettingActivity.class, new Intent().putExtra("UID", DB)).create().start();
        // Paused and resumed before the first connect's result comes in.
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnResume(c.get());
        screen.callActivityOnPause(c.get());
        screen.callActivityOnResume(c.get());
        idle();
        // Once the queue drains the screen must still be open, with the volume section shown and 6
        // read. The pause must therefore neither drop the first read nor close the screen.
        assertFalse(c.get().isFinishing());
        assertTrue(shown(c.get(), R.id.layout_doorbell_audio_indicator_setting_spk_vol));
        assertEquals(6, ((SeekBar) c.get().findViewById(R.id.sb_doorbell_setting_volume)).getProgress());
    }

    @Test
    public void stationCamNightVisionIsReadWhenPausedDuringTheFirstConnect() {
        saveDevice(STATION);
        ActivityController<LightSettingActivity> c = Robolectric.buildActivity(LightSettingActivity.class, stationCam())
                .create().start();
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnResume(c.get());
        // The first attempt's result is on its way to the screen when it pauses.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Pausing right after that single task puts the pause between the result being posted and
        // the screen handling it.
        screen.callActivityOnPause(c.get());
        screen.callActivityOnResume(c.get());
        idle();
        assertFalse(c.get().isFinishing());
        // The content layout is shown and auto mode is selected, so the read finished despite the
        // pause.
        assertTrue(shown(c.get(), R.id.activity_light_ll_context_layout));
        assertTrue(shown(c.get(), R.id.iv_mode_auto_image));
    }
}
