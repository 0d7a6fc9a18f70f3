/*
 * Opens RingActivity against devices from SimDevices and checks the live stream end to end:
 * decoded frame size and content, changing frames, fps and bitrate labels, sound, hanging up, a
 * wrong saved password, a station's sub-device and an offline device. save writes a device row
 * with any password, openFromHome taps the first row of the home screen and starts the activity it
 * asked for, and waitFor lets the stream threads and the main looper run in step. noSession probes
 * EasyCamApi handles to confirm that a hang-up or an offline device leaves no device attached.
 * bright and secondsDigit read frame pixels so tests can check the picture itself.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * UIDs from SimDevices: a doorbell that streams, a camera that starts offline, and a station
     * with a paired sub-device.
     */
    private static final String DOORBELL = "LBCS-000001-SIMDB";
    private static final String OFFLINE_CAM = "LBCS-000002-SIMCAM";
    private static final String STATION = "LBCS-000004-SIMBS";
    /**
     * The MAC address that links the sub-device's pairing entry to its live-view intent.
     */
    private static final String PORCH_MAC = "A0:B1:C2:00:00:01";
    private ActivityController<RingActivity> mRing;

    @Before
    public void setUp() {
        SimDevices.reload();
        // The microphone gives 10 ms of silence per read in real time, as a phone's does
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int len, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
    }

    @After
    public void tearDown() {
        // EasyCamApi is a single shared instance, so its stream callback is cleared so that frames
        // no longer reach a screen from a finished test.
        EasyCamApi.getInstance().setAVStreamCallback(null);
        if (mRing != null) {
            mRing.pause().stop().destroy();
        }
    }

    /**
     * The password is a parameter so a test can save a wrong one; the other fields come from the
     * simulated device.
     */
    private static void save(String uid, String password) {
        SimDevices.Device d = SimDevices.get().find(uid);
        ContentValues v = new ContentValues();
        v.put("devType", d.devType());
        v.put("devName", d.name());
        v.put("uid", uid);
        v.put("userName", "admin");
        v.put("password", password);
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
    }

    /** Lets the main looper and the stream threads run until done holds, for at most 30 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 100 ms in real time so the stream threads run, then advances the main
        // looper by the same 100 ms.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the device's row on the home screen and starts the live view it asks for. */
    private RingActivity openFromHome() {
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        // A RecyclerView creates no child views until it is measured and laid out, so this comes
        // before clicking row 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 0 is the only row, since each test saves a single device.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DEVICE_LIST", next.getStringExtra("FROM"));
        mRing = Robolectric.buildActivity(RingActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mRing.get();
    }

    private static boolean noSession() {
        // Returns false as soon as any of the handles 1 to 99 still maps to a device, and true
        // only when none does.
        for (int h = 1; h < 100; h++) {
            if (EasyCamApi.getInstance().deviceOf(h) != null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void liveViewShowsDecodedFramesPlaysSoundAndHangsUp() throws Exception {
        AtomicInteger pcmBytes = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack, so sound output can be seen without a
        // speaker.
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> pcmBytes.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(sound);
        save(DOORBELL, "123456");
        // Threads alive before opening are recorded, so only Timer threads the screen started are
        // checked at the end.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        RingActivity ring = openFromHome();

        StreamView stream = findStreamView(ring.findViewById(R.id.layout_player));
        waitFor(() -> stream.getBitmap() != null && stream.getVisibility() == View.VISIBLE);
        Bitmap frame = stream.getBitmap();
        // Frames must decode at 320 by 180, and the points tested give a bright, bright, dark
        // pattern.
        assertEquals(320, frame.getWidth());
        assertEquals(180, frame.getHeight());
        assertTrue(bright(frame, 11, 31));
        assertTrue(bright(frame, 12, 107));
        assertTrue(!bright(frame, 5, 5));
        TextView bitrate = ring.findViewById(R.id.tv_bitrate);
        TextView fps = ring.findViewById(R.id.tv_video_fps);
        // The fps and bitrate labels must each show a positive whole number with no leading zero
        // followed by the unit.
        waitFor(() -> fps.getText().toString().matches("[1-9]\\d*fps"));
        assertTrue(bitrate.getText().toString().matches("[1-9]\\d*kbps"));
        // The digit read from the latest frame must come to differ from the first frame's, so
        // video keeps arriving instead of freezing on one picture.
        waitFor(() -> !secondsDigit(stream.getBitmap()).equals(secondsDigit(frame)));

        View audio = ring.findViewById(R.id.iv_control_audio);
        if (!audio.isSelected()) {
            audio.performClick();
        }
        // Bytes written earlier are discarded, so only sound played after audio is on counts.
        pcmBytes.set(0);
        waitFor(() -> pcmBytes.get() > 0);
        ShadowAudioTrack.removeAudioDataListener(sound);

        // The back key is the hang-up: the screen must finish and leave no device attached.
        ring.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(ring::isFinishing);
        assertTrue(noSession());
        // Once the screen is gone, the timer threads it started stop too
        mRing.pause().stop().destroy();
        mRing = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && !before.contains(t)) {
                // Each new Timer thread has up to 30 s to end, and the assertion message is the
                // thread's name.
                t.join(30000);
                assertTrue(t.getName(), !t.isAlive());
            }
        }
    }

    @Test
    public void wrongSavedPasswordAsksForItAndRetryConnects() throws Exception {
        // A wrong password is saved, so connecting has to bring up the password-error dialog.
        save(DOORBELL, "000000");
        RingActivity ring = openFromHome();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PasswordErrorAlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password_error_edit_password)).setText("123456");
        dialog.findViewById(R.id.btn_password_error_positive).performClick();

        StreamView stream = findStreamView(ring.findViewById(R.id.layout_player));
        waitFor(() -> stream.getBitmap() != null);
        try (Cursor c = new DevListDatabaseHelper(ring).query(DOORBELL)) {
            c.moveToFirst();
            // The row's password, read at cursor column 5, must now be the corrected one.
            assertEquals("123456", c.getString(5));
        }
    }

    @Test
    public void stationSubDeviceStreamsThroughTheStation() throws Exception {
        save(STATION, "123456");
        ContentValues paired = new ContentValues();
        // The station's pairing list holds the sub-device's MAC, type 768 and name, as a JSON
        // array.
        paired.put("pairedDevList", "[{\"mDevMac\":\"" + PORCH_MAC + "\",\"mDevType\":768,\"mDevName\":\"Porch Cam\"}]");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).update(paired, STATION);
        // The intent names the station's UID and adds the sub-device's MAC and SN, so the stream
        // reaches the sub-device through the station.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingActivity.class)
                .putExtra("FROM", "DEVICE_LIST").putExtra("DEV_NAME", "Porch Cam").putExtra("UID", STATION)
                .putExtra("USERNAME", "admin").putExtra("PASSWORD", "123456").putExtra("DEV_TYPE", 768)
                .putExtra("MAC", PORCH_MAC).putExtra("SN", "SN-PORCH");
        mRing = Robolectric.buildActivity(RingActivity.class, intent).setup();
        StreamView stream = findStreamView(mRing.get().findViewById(R.id.layout_player));
        waitFor(() -> stream.getBitmap() != null);
        assertTrue(bright(stream.getBitmap(), 11, 31));
    }

    @Test
    public void offlineDeviceShowsOfflineAndRefresh() throws Exception {
        save(OFFLINE_CAM, "123456");
        RingActivity ring = openFromHome();
        TextView refresh = ring.findViewById(R.id.player_fail_refresh);
        waitFor(() -> refresh.getText().length() > 0 && refresh.getVisibility() == View.VISIBLE);
        // The label is the offline text and the refresh text joined by a comma, and it must really
        // be on screen.
        assertEquals(ring.getString(R.string.Camera_Offline) + "," + ring.getString(R.string.Refresh), refresh.getText().toString());
        assertTrue(refresh.isShown());
        assertTrue(noSession());

        // Once the device is online, clicking the same label has to connect and bring frames.
        SimDevices.get().find(OFFLINE_CAM).setOnline(true);
        refresh.performClick();
        StreamView stream = findStreamView(ring.findViewById(R.id.layout_player));
        waitFor(() -> stream.getBitmap() != null);
    }

    private static boolean bright(Bitmap b, int x, int y) {
        // getPixel returns ARGB, so the low byte is the blue channel; above 160 of 255 counts as
        // bright.
        return (b.getPixel(x, y) & 0xff) > 160;
    }

    /** The last digit of the running time, as its pixels' brightness. */
    private static String secondsDigit(Bitmap b) {
        StringBuilder s = new StringBuilder();
        // Samples a grid of 7 rows from y 95 to 125 and 5 columns from x 220 to 240 in 5-pixel
        // steps, testing 2 pixels into each cell, for a 35-character pattern.
        for (int y = 95; y < 130; y += 5) {
            for (int x = 220; x < 245; x += 5) {
                s.append(bright(b, x + 2, y + 2) ? '#' : '.');
            }
        }
        return s.toString();
    }

    private static StreamView findStreamView(View container) {
        assertNotNull(container);
        // The StreamView is the container's first child; a missing container fails the assertion
        // here instead of throwing while casting.
        return (StreamView) ((android.view.ViewGroup) container).getChildAt(0);
    }
}
