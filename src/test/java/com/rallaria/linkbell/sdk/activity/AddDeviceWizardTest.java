package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceWizardTest {
    static final String CAM = "LBCS-000002-SIMCAM";

    @Before
    public void setUp() {
        SimDevices.reload();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LinkBellService service = Robolectric.setupService(LinkBellService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LinkBellService.class), service.onBind(new Intent()));
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), String.valueOf(i.getComponent() == null ? i : i.getComponent().getClassName()));
        return start(cls, i);
    }

    /** Lets posted work and worker threads run (the fake clock moves 100 ms a round) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the click gate
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the device type named name in the grouped device-type list. */
    static void pickType(DeviceSelectActivity list, String name) {
        RecyclerView groups = list.findViewById(R.id.rv_device_select);
        groups.measure(0, 0);
        groups.layout(0, 0, 1080, 5000);
        for (int g = 0; g < groups.getChildCount(); g++) {
            RecyclerView grid = groups.getChildAt(g).findViewById(R.id.recyclerView_child);
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1000);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView t = grid.getChildAt(i).findViewById(R.id.tx_device_name);
                if (t.getText().toString().equals(name)) {
                    grid.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no device type " + name);
    }

    /** From the connect step on: waits for the naming step, names the device and saves it. */
    static DoorBellMainActivity nameAndSave(Activity connect, String name) throws InterruptedException {
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        AddDeviceStep3_2Activity naming = next(connect, AddDeviceStep3_2Activity.class);
        type(naming, R.id.et_devname, name);
        click(naming, R.id.btn_dev_name_save);
        waitFor(() -> shadowOf(naming).peekNextStartedActivity() != null);
        return next(naming, DoorBellMainActivity.class);
    }

    static String savedName(String uid) {
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = db.query(uid)) {
            return c.moveToFirst() ? c.getString(2) : null;
        } finally {
            db.close();
        }
    }

    static String homeNames(DoorBellMainActivity home) {
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_main_device_name)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void soundWaveSetupFromTheHomeScreenSavesTheCamera() throws Exception {
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_add_device));
        DeviceSelectActivity list = next(home, DeviceSelectActivity.class);
        pickType(list, "Wi-Fi camera");
        StationAddModeSelActivity mode = next(list, StationAddModeSelActivity.class);
        click(mode, R.id.station_add_mode_first_time);
        AddDeviceStep1Activity step1 = next(mode, AddDeviceStep1Activity.class);
        type(step1, R.id.et_add_device_step1_uid, CAM);
        click(step1, R.id.btn_add_device_step1_next);
        AddDeviceStep2_1Activity wifi = next(step1, AddDeviceStep2_1Activity.class);
        type(wifi, R.id.et_wifi_ssid, "HomeNet");
        type(wifi, R.id.et_wifi_password, "secret123");
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        AddDeviceStep2_2Activity prepare = next(wifi, AddDeviceStep2_2Activity.class);
        click(prepare, R.id.btn_add_device_step2_2_sound);
        AddDeviceStep2_4Activity connect = next(prepare, AddDeviceStep2_4Activity.class);
        click(connect, R.id.activity_add_device_step2_4_Rl_spend_voice);
        waitFor(() -> !connect.findViewById(R.id.activity_add_device_step2_4_Btn_next).isEnabled());
        waitFor(() -> connect.findViewById(R.id.activity_add_device_step2_4_Btn_next).isEnabled());
        click(connect, R.id.activity_add_device_step2_4_Btn_next);

        DoorBellMainActivity after = nameAndSave(connect, "Garden");
        SimDevices.Device cam = EasyCamApi.getInstance().getSimDevices().find(CAM);
        assertEquals("HomeNet", cam.state().getString("wifiSsid"));
        assertEquals("secret123", cam.state().getString("wifiPwd"));
        assertEquals("Garden", cam.state().getJSONObject("pushSubscription").getString("devName"));
        assertEquals("Garden", savedName(CAM));
        assertEquals("Garden;", homeNames(after));
    }
}
