/*
 * Exercises each live-view control of RingActivity against devices from SimDevices, reading and
 * changing each device's JSON state to set the scene and to see what the screen sent. setUp
 * reloads the devices, replaces the microphone with a source that counts reads, and grants the
 * audio and storage permissions; tearDown puts back the static vendor and firmware-server settings
 * that some tests change and destroys the screen. open saves a device row, starts the screen with
 * the extras the home screen's row uses and waits for the first decoded frame. Since the device
 * answers on its own threads, every check goes through waitFor or clickUntil, which sleep in real
 * time and advance the main looper in step.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.fwserver.FwServerStandIn;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
    /**
     * UIDs of devices that SimDevices provides; the doorbell is used for most controls and the
     * camera for audio and PTZ.
     */
    private static final String DOORBELL = "LBCS-000001-SIMDB";
    private static final String CAMERA = "LBCS-000003-SIMCAM";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test changes the static address, so
     * tearDown can put it back.
     */
    private final String mFwServer = AppConstants.FW_SERVER_ADDR;
    private ActivityController<RingActivity> mRing;
    private RingActivity mActivity;
    /**
     * Counts microphone reads, so a test can tell that the microphone kept running while nothing
     * reached the device.
     */
    private final AtomicInteger mMicReads = new AtomicInteger();

    @Before
    public void setUp() {
        // Device state is a shared object that tests change, so each test starts again from
        // freshly loaded devices.
        SimDevices.reload();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int len, boolean blocking) {
                mMicReads.incrementAndGet();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        shadowOf(mApp).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDown() {
        LinkBellSdkConfig.OEM_VENDOR = "NONE";
        AppConstants.FW_SERVER_ADDR = mFwServer;
        // EasyCamApi is a single shared instance, so its stream callback is cleared so that frames
        // no longer reach a screen from a finished test.
        EasyCamApi.getInstance().setAVStreamCallback(null);
        // Null when no screen was opened or when a test has already destroyed it itself.
        if (mRing != null) {
            mRing.pause().stop().destroy();
        }
    }

    private static JSONObject state(String uid) {
        // Returns the device's live state object: tests put values into it before opening a screen
        // and read back what the screen changed.
        return SimDevices.get().find(uid).state();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of 100 ms of real sleep and 100 ms of looper time, about 15 s, before
        // the final assertion fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the saved device's live view as the home screen's row does and waits for its video. */
    private void open(String uid, int supportPtz) throws Exception {
        SimDevices.Device d = SimDevices.get().find(uid);
        ContentValues v = new ContentValues();
        v.put("productName", d.state().optString("productName"));
        v.put("modelName", d.state().optString("modelName"));
        // devType, name and password come from the simulated device, so the saved row matches what
        // the device will accept.
        v.put("devType", d.devType());
        v.put("devName", d.name());
        v.put("uid", uid);
        v.put("userName", "admin");
        v.put("password", d.password());
        // Stored in the row's SupportPtz column; ptzPadTurnsTheCamera passes 1, the other tests 0.
        v.put("SupportPtz", supportPtz);
        new DevListDatabaseHelper(mApp).insert(v);
        Intent intent = new Intent(mApp, RingActivity.class).putExtra("FROM", "DEVICE_LIST")
                .putExtra("DEV_NAME", d.name()).putExtra("UID", uid).putExtra("USERNAME", "admin")
                .putExtra("PASSWORD", d.password()).putExtra("DEV_TYPE", d.devType());
        mRing = Robolectric.buildActivity(RingActivity.class, intent).setup();
        mActivity = mRing.get();
        ViewGroup player = mActivity.findViewById(R.id.layout_player);
        // The first child of the player layout is the StreamView; the wait ends only once a frame
        // has been decoded and the snapshot button is enabled, so each test starts with live video
        // and controls ready.
        waitFor(() -> ((StreamView) player.getChildAt(0)).getBitmap() != null && view(R.id.btn_control_snap).isEnabled());
    }

    /** Clicks v (each click once, as a user retrying) until done holds. */
    private static void clickUntil(View v, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            // Each round clicks once and then lets 100 ms pass both in real time and on the
            // looper, up to 50 clicks in all.
            v.performClick();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private static void clickText(View root, String text) {
        // contentEquals compares the characters even when getText returns a styled CharSequence
        // rather than a String; the walk goes on through the whole tree, so every matching
        // TextView is clicked, not only the first.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private File[] album(String ext) {
        // Lists only files in the app's recording directory whose names end with ext, such as
        // ".jpg" or ".mp4".
        return Paths.getRecordingDirectory(mApp, Paths.getAppName(mApp)).listFiles((dir, name) -> name.endsWith(ext));
    }

    @Test
    public void talkOpensTheDeviceChannelAndSendsTheMicrophone() throws Exception {
        open(DOORBELL, 0);
        View talk = view(R.id.btn_control_talk);
        talk.performClick();
        // Waiting for both selected and enabled means the talk switch has finished, not merely
        // been pressed.
        waitFor(() -> talk.isSelected() && talk.isEnabled());
        assertTrue(state(DOORBELL).optBoolean("talking"));
        // A nonzero count means microphone audio actually reached the device, not just that the
        // channel opened.
        waitFor(() -> state(DOORBELL).optLong("talkBytesHeard") > 0);

        talk.performClick();
        waitFor(() -> !talk.isSelected() && talk.isEnabled());
        assertFalse(state(DOORBELL).optBoolean("talking"));
    }

    @Test
    public void talkAsksForTheMicrophoneAndARefusalOffersTheSettings() throws Exception {
        // The permission is denied before the screen opens, so pressing talk has to ask for it.
        shadowOf(mApp).denyPermissions("android.permission.RECORD_AUDIO");
        open(DOORBELL, 0);
        view(R.id.btn_control_talk).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals("android.permission.RECORD_AUDIO", asked.requestedPermissions[0]);
        // Robolectric shows no permission prompt, so the refusal is passed to the activity by hand
        // using the request code it asked with.
        mActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                mActivity.getString(R.string.doorbell_main_enable_self_start_alert_go_setting));
        // The dialog's go-to-settings button opens the system page for this app's details.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(mActivity).getNextStartedActivity().getAction());
        assertFalse(state(DOORBELL).optBoolean("talking"));
    }

    @Test
    public void talkBusyShowsBusyAndKeepsTheMicrophoneMuted() throws Exception {
        state(DOORBELL).put("talkBusy", true);
        open(DOORBELL, 0);
        View talk = view(R.id.btn_control_talk);
        talk.performClick();
        // The test waits only for the button to come back; the busy toast is then expected and the
        // button must not be selected.
        waitFor(() -> talk.isEnabled());
        assertEquals(mActivity.getString(R.string.talk_is_busy), ShadowToast.getTextOfLatestToast());
        assertFalse(talk.isSelected());
        int reads = mMicReads.get();
        // At 10 ms per read, 20 more reads is at least 200 ms of microphone input, and the device
        // must still have heard no bytes.
        waitFor(() -> mMicReads.get() > reads + 20);
        assertEquals(0, state(DOORBELL).optLong("talkBytesHeard"));
    }

    @Test
    public void audioButtonsShareOneStateFromConnectIncludingLandscapeTwo() throws Exception {
        open(CAMERA, 0);
        View audio = view(R.id.iv_control_audio);
        View landTwo = view(R.id.btn_audio_land_two);
        // The camera connects with audio on, and the portrait button and the second landscape
        // button show that state together.
        assertTrue(audio.isSelected() && landTwo.isSelected() && landTwo.isEnabled() && view(R.id.btn_audio_land).isEnabled());
        landTwo.performClick();
        // One click on the landscape button clears both, showing that they share a single state.
        assertFalse(audio.isSelected() || landTwo.isSelected());
    }

    @Test
    public void snapshotLandsInTheAlbumAsAPicture() throws Exception {
        open(DOORBELL, 0);
        view(R.id.btn_control_snap).performClick();
        // The success toast is the signal that the picture has been written.
        waitFor(() -> mActivity.getString(R.string.Snapshot_OK).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, album(".jpg").length);
        assertTrue(album(".jpg")[0].length() > 0);
    }

    @Test
    public void recordingLandsInTheAlbumAsAnMp4() throws Exception {
        open(DOORBELL, 0);
        View record = view(R.id.btn_control_record);
        record.performClick();
        assertTrue(record.isSelected());
        TextView time = (TextView) view(R.id.tv_control_record_time);
        // The timer text has to reach two seconds, so the file holds more than a few frames before
        // recording stops.
        waitFor(() -> time.getText().toString().startsWith("REC 00:00:02"));
        record.performClick();
        File[] mp4 = album(".mp4");
        assertEquals(1, mp4.length);
        // jcodec reads the file back, so the test checks the MP4 container itself, not just the
        // file name.
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4[0]));
        // More than 10 video frames and exactly one audio track.
        assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() > 10);
        assertEquals(1, demuxer.getAudioTracks().size());
    }

    @Test
    public void unlockOpensTheLockAndAFailedUnlockGivesTheButtonBack() throws Exception {
        // Set before open, so the screen reads this model name on connect and shows the lock panel
        // that the next wait expects.
        state(DOORBELL).put("modelName", "D1");
        open(DOORBELL, 0);
        View lock1 = view(R.id.btn_control_lock1);
        waitFor(() -> view(R.id.layout_control_lock).getVisibility() == View.VISIBLE);
        lock1.performClick();
        // The button is disabled as soon as it is pressed and stays so until the device answers.
        assertFalse(lock1.isEnabled());
        waitFor(lock1::isEnabled);
        assertEquals(1, state(DOORBELL).optInt("lock1Opens"));

        // failCommand(681, 3) is set on the doorbell, after which a second unlock must still give
        // the button back while the open count stays at 1.
        SimDevices.get().find(DOORBELL).failCommand(681, 3);
        lock1.performClick();
        waitFor(lock1::isEnabled);
        assertEquals(1, state(DOORBELL).optInt("lock1Opens"));
    }

    @Test
    public void lampTurnsOnAndTakesTheBrightness() throws Exception {
        // A ledType of 1 in the capability object makes the lamp panel appear once the screen has
        // read the capability.
        state(DOORBELL).getJSONObject("capability").put("ledType", 1);
        open(DOORBELL, 0);
        waitFor(() -> view(R.id.layout_control_lamp).getVisibility() == View.VISIBLE);
        view(R.id.iv_control_lamp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View lamp = dialog.findViewById(R.id.ima_dialog_open_lamp);
        lamp.performClick();
        waitFor(lamp::isSelected);
        assertEquals(1, state(DOORBELL).optInt("lampState"));

        SeekBar ring = dialog.findViewById(R.id.RingSeekBar_open_lamp_light_value);
        // setProgress alone does not count as a user drag, so the stop-tracking callback is called
        // by hand to make the screen send the brightness.
        ring.setProgress(80);
        shadowOf(ring).getOnSeekBarChangeListener().onStopTrackingTouch(ring);
        // The seek bar also has to be enabled again, showing that the brightness request finished.
        waitFor(() -> state(DOORBELL).optInt("ledIntensity") == 80 && ring.isEnabled());
    }

    @Test
    public void sirenStartsAndStops() throws Exception {
        open(DOORBELL, 0);
        view(R.id.iv_control_alert).performClick();
        View siren = ShadowDialog.getLatestDialog().findViewById(R.id.ima_dialog_open_alert);
        siren.performClick();
        waitFor(siren::isSelected);
        // The first click sets the device's sirenType to 1 and the second sets it back to 0.
        assertEquals(1, state(DOORBELL).optInt("sirenType"));
        siren.performClick();
        waitFor(() -> !siren.isSelected() && siren.isEnabled());
        assertEquals(0, state(DOORBELL).optInt("sirenType"));
    }

    @Test
    public void ptzPadTurnsTheCamera() throws Exception {
        // The 1 goes into the saved row's SupportPtz column, which the screen reads to offer the
        // PTZ pad.
        open(CAMERA, 1);
        view(R.id.iv_ptz_control_right).performClick();
        // optInt falls back to -1 so an unset direction cannot pass for up, which the device
        // records as 0; right is recorded as 2.
        waitFor(() -> state(CAMERA).optInt("PtzDirection", -1) == 2);
        view(R.id.iv_ptz_control_up).performClick();
        waitFor(() -> state(CAMERA).optInt("PtzDirection", -1) == 0);
    }

    @Test
    public void streamSwitchesToSmoothAndTheLabelsFollow() throws Exception {
        open(DOORBELL, 0);
        View choice = view(R.id.tx_control_vga_one);
        // The switch is offered once the device's PIR information has come in
        clickUntil(view(R.id.tx_control_vga_two), () -> choice.getVisibility() == View.VISIBLE);
        choice.performClick();
        // Choosing the smooth stream sets the device's streamType to 1, and the current-mode label
        // must then read smooth.
        waitFor(() -> state(DOORBELL).optInt("streamType") == 1);
        TextView current = (TextView) view(R.id.tx_control_vga_two);
        waitFor(() -> mActivity.getString(R.string.video_mode_smooth).contentEquals(current.getText()));
    }

    @Test
    public void humanOnlyDetectionTurnsOnAfterConfirming() throws Exception {
        open(DOORBELL, 0);
        View human = view(R.id.btn_control_human);
        // The button is clicked again until a confirmation dialog appears, and nothing is sent
        // until OK is pressed in it.
        clickUntil(human, () -> ShadowDialog.getLatestDialog() != null);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mActivity.getString(R.string.btn_ok));
        waitFor(human::isSelected);
        assertEquals(1, state(DOORBELL).optInt("aiDetType"));
    }

    @Test
    public void sdCardWithFormatErrorIsOfferedAFormat() throws Exception {
        // A card with a format error, 1024 MB in total and 10 MB free; once it is formatted, free
        // space must equal the 1024 MB total.
        state(DOORBELL).put("sdCardFormatErr", 1).put("sdTotalMB", 1024).put("sdFreeMB", 10);
        open(DOORBELL, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mActivity.getString(R.string.remote_sd_card_format));
        ShadowDialog.getLatestDialog().findViewById(R.id.station_format_btn_start).performClick();
        waitFor(() -> state(DOORBELL).optInt("sdFreeMB") == 1024);
        waitFor(() -> mActivity.getString(R.string.remote_sd_card_format_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fullScreenShowsTheLandscapeControls() throws Exception {
        open(DOORBELL, 0);
        // Robolectric does not rotate on a requested orientation, so the test checks the request
        // and then applies the landscape qualifier and the configuration change itself.
        view(R.id.btn_live_video_enter_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mActivity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        mRing.configurationChange();
        assertEquals(View.VISIBLE, view(R.id.layout_player_controller_landscape).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_player_controller_portrait).getVisibility());

        view(R.id.btn_live_video_exit_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, mActivity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        mRing.configurationChange();
        // The idle lets the layout after rotation finish before sizes are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View controls = view(R.id.layout_player_controller_portrait);
        Rect onScreen = new Rect();
        assertTrue(controls.getGlobalVisibleRect(onScreen));
        // The portrait controls must be fully on screen: their visible rectangle is as tall as the
        // view.
        assertEquals(controls.getHeight(), onScreen.height());
        assertTrue(view(R.id.layout_player_container).getHeight() > 0);
        // The video container must have height and end at or above the top of the controls.
        assertTrue(view(R.id.layout_player_container).getBottom() <= controls.getTop());
    }

    @Test
    public void testToolBurnsTheScannedUidFromTheBurnFile() throws Exception {
        // The test-tool vendor makes the screen show its test-tool controls; tearDown sets the
        // vendor back to "NONE".
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        File burn = new File(mApp.getFilesDir(), "uids.txt");
        try (FileWriter w = new FileWriter(burn)) {
            // One line of four comma-separated fields; the test expects the first to become
            // p2pUid, the third wipnKey and the fourth license.
            w.write("LBCS-000777-NEWID,pwd777,WIPN777,LIC777\n");
        }
        // The screen finds the burn file through this preference key.
        mApp.getSharedPreferences("TEST_TOOL", 0).edit().putString("UID_BURN_FILE_PATH", burn.getPath()).apply();
        open(DOORBELL, 0);
        assertEquals(View.VISIBLE, view(R.id.layout_player_controller_test_tool).getVisibility());
        view(R.id.btn_burn_uid).performClick();
        Intent scanIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertTrue(scanIntent.getBooleanExtra("BURN_UID", false));
        // The scanner has to be built by hand from the recorded intent, and its result is handed
        // back to the live view below through receiveResult.
        QRCodeScan scan = Robolectric.buildActivity(QRCodeScan.class, scanIntent).setup().get();
        ((EditText) scan.findViewById(R.id.et_qr_uid)).setText("LBCS-000777-NEWID");
        scan.findViewById(R.id.btn_qr_ok).performClick();
        assertTrue(scan.isFinishing());
        shadowOf(mActivity).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The license is the last value waited on; once it has arrived, the UID and WIPN key are
        // checked as well.
        waitFor(() -> "LIC777".equals(state(DOORBELL).optString("license")));
        assertEquals("LBCS-000777-NEWID", state(DOORBELL).optString("p2pUid"));
        assertEquals("WIPN777", state(DOORBELL).optString("wipnKey"));
    }

    @Test
    public void testToolUpgradesToTheServersNewestFirmware() throws Exception {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        // Points firmware checks at the server FwServerStandIn.start returns; tearDown restores
        // the saved address.
        AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        open(DOORBELL, 0);
        View upgrade = view(R.id.btn_fw_upgrade);
        waitFor(upgrade::isEnabled);
        upgrade.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.rallaria.linkbell.sdk.widget.CustomAlertDialog);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mActivity.getString(R.string.btn_ok));
        // The device's firmware version code must become 101, and the latest dialog must still be
        // showing afterwards.
        waitFor(() -> state(DOORBELL).optInt("fwVerCode") == 101);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFirmwareCheckFailingAfterTheScreenIsLeftShowsNothing() throws Exception {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_TEST_TOOL;
        // Port 0 takes any free port, with a backlog of 1 on localhost only; the 30 s timeout
        // makes accept fail the test instead of hanging when no request comes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            server.setSoTimeout(30000);
            AppConstants.FW_SERVER_ADDR = "http://localhost:" + server.getLocalPort();
            open(DOORBELL, 0);
            view(R.id.btn_fw_upgrade).performClick();
            Dialog checking = ShadowDialog.getLatestDialog();
            try (Socket request = server.accept()) {
                // The screen is destroyed after the request arrives but before it is answered;
                // mRing is cleared so tearDown does not destroy it a second time.
                mRing.pause().stop().destroy();
                mRing = null;
                // A 500 reply with an empty body makes the firmware check fail after the screen is
                // gone.
                request.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                // The checking dialog must end up closed, with nothing else shown for the finished
                // screen.
                waitFor(() -> !checking.isShowing());
            }
        }
    }
}
