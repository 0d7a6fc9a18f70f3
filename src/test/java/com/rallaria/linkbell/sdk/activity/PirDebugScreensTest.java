package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.philips.DoorPhilipSettingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The settings rows 11 (remote debug) and 12 (PIR data) on a simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class PirDebugScreensTest {
    static final String CAM = "LBCS-000003-SIMCAM";

    @Before
    public void setUp() {
        SimDevices.reload();
    }

    static SimDevices.Device device(String uid) {
        return EasyCamApi.getInstance().getSimDevices().find(uid);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Saves the device as the home screen does, opens its settings and clicks the row of that id. */
    static <T extends Activity> T openRow(String uid, int rowId, Class<T> cls) {
        SimDevices.Device d = device(uid);
        ContentValues v = new ContentValues();
        v.put("devType", d.devType());
        v.put("devName", d.name());
        v.put("uid", uid);
        v.put("userName", "admin");
        v.put("password", d.password());
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorPhilipSettingActivity.class)
                .putExtra("UID", uid).putExtra("DEV_NAME", d.name()).putExtra("DEV_TYPE", d.devType());
        Activity settings = Robolectric.buildActivity(DoorPhilipSettingActivity.class, intent).setup().get();
        idle();
        ListView list = settings.findViewById(R.id.lv_doorbell_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == rowId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pirDataShowsTheDeviceReadings() throws Exception {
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
        assertEquals(2, level.getSelectedItemPosition());
        level.setSelection(4);
        idle();
        assertEquals(4, device(CAM).state().getInt("logLevel"));
        a.findViewById(R.id.sw_debug_save_log).performClick();
        idle();
        assertEquals(1, device(CAM).state().getInt("saveLog"));

        ((TextView) a.findViewById(R.id.et_debug_rtmp_push_url)).setText("rtmp://127.0.0.1/live/cam");
        a.findViewById(R.id.btn_debug_rtmp_save).performClick();
        idle();
        assertEquals("rtmp://127.0.0.1/live/cam", device(CAM).state().getString("rtmpPushUrl"));
        a.finish();
        DebugActivity again = openRow(CAM, 11, DebugActivity.class);
        assertEquals("rtmp://127.0.0.1/live/cam", text(again, R.id.et_debug_rtmp_push_url));
    }

    @Test
    public void debugScreenListsTheLogsAndDownloadsOneToShare() throws Exception {
        DebugActivity a = openRow(CAM, 11, DebugActivity.class);
        ListView logs = a.findViewById(R.id.lv_remote_log_list);
        assertEquals(2, logs.getAdapter().getCount());
        logs.measure(0, 0);
        logs.layout(0, 0, 1080, 1000);
        assertEquals("sys_20261215.log",
                ((TextView) logs.getChildAt(0).findViewById(R.id.tv_remote_log_list_name)).getText().toString());
        logs.getChildAt(0).findViewById(R.id.btn_remote_log_list_share).performClick();
        idle();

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
}
