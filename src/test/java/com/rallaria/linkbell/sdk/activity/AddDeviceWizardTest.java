/*
 * Walks the add-device screens end to end under Robolectric against simulated devices. Static
 * helpers start an activity, follow the intent it started, type, click past the click gate, and
 * poll with waitFor while worker threads finish. Tests check the result in up to three places: the
 * simulated device's state, the app's device database (savedName) and the home list (homeNames).
 * setUp binds the screens to a real LinkBellService, and tearDown logs out lines the screens left
 * open before reloading the devices.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceWizardTest {
    /**
     * Simulated camera uid used by most tests here.
     */
    static final String CAM = "LBCS-000002-SIMCAM";

    @Before
    public void setUp() throws Exception {
        resetClickGate();
        SimDevices.reload();
        // Granted up front, so the screens find the location permission already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LinkBellService service = Robolectric.setupService(LinkBellService.class);
        // Any bindService for LinkBellService now connects to this service's binder, so the
        // screens talk to a live service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LinkBellService.class), service.onBind(new Intent()));
    }

    /** Leaves the simulated devices as found: lines the screens still hold are logged out. */
    @After
    public void tearDown() {
        // Probes handles 1 to 999 and logs out each one that still has a device, so the next test
        // can log in again.
        for (int h = 1; h < 1000; h++) {
            if (EasyCamApi.getInstance().deviceOf(h) != null) {
                EasyCamApi.getInstance().logOut(h);
            }
        }
        SimDevices.reload();
        resetClickGate();
    }

    /** The click gate keeps the last click's time, which Robolectric's clock restarts below for each test. */
    static void resetClickGate() {
        try {
            Field last = OnClickUtils.class.getDeclaredField("sLastClickTime");
            last.setAccessible(true);
            // Set back to 0, so a click time stored by an earlier test, later than the restarted
            // clock, cannot hold back this test's clicks.
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume; idling afterwards runs what those steps posted.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Compares against the component's class name, or against the whole intent when it has no
        // component, so a wrong target shows up in the failure message.
        assertEquals(cls.getName(), String.valueOf(i.getComponent() == null ? i : i.getComponent().getClassName()));
        return start(cls, i);
    }

    /** Lets posted work and worker threads run (the fake clock moves 100 ms a round) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // Stops as soon as done holds. Otherwise it gives up only once both 600 rounds and 60 s of
        // real time have passed. The first 600 rounds sleep 5 ms each, about 3 s of real time and
        // 60 s on the fake clock; later rounds sleep 100 ms until the real deadline.
        for (int i = 0; (i < 600 || System.currentTimeMillis() < end) && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(i < 600 ? 5 : 100);
        }
        // Fails the test if the condition still does not hold when the loop gives up.
        assertTrue(done.getAsBoolean());
    }

    static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the click gate
        a.findViewById(id).performClick();
        // Runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the device type named name in the grouped device-type list. */
    static void pickType(DeviceSelectActivity list, String name) {
        RecyclerView groups = list.findViewById(R.id.rv_device_select);
        // RecyclerView creates child views only on layout, so the list and each group's grid are
        // measured and laid out by hand before their children are searched.
        groups.measure(0, 0);
        // 5000 px tall, so every group gets a child view.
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
        // Reached when no grid row shows the name, for example after the label text changes.
        throw new AssertionError("no device type " + name);
    }

    /** From the connect step on: waits for the naming step, names the device and saves it. */
    static DoorBellMainActivity nameAndSave(Activity connect, String name) throws InterruptedException {
        // The naming screen starts only once the connect step has finished, so its intent is
        // polled for.
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        AddDeviceStep3_2Activity naming = next(connect, AddDeviceStep3_2Activity.class);
        type(naming, R.id.et_devname, name);
        click(naming, R.id.btn_dev_name_save);
        // Saving also finishes asynchronously before the home screen is started.
        waitFor(() -> shadowOf(naming).peekNextStartedActivity() != null);
        return next(naming, DoorBellMainActivity.class);
    }

    static String savedName(String uid) {
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = db.query(uid)) {
            // Column 2 of the first row stored for uid, or null when the uid isn't in the
            // database.
            return c.moveToFirst() ? c.getString(2) : null;
        } finally {
            // Closed in finally, so each call leaves no helper open even if the query throws.
            db.close();
        }
    }

    static String homeNames(DoorBellMainActivity home) {
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        // Laid out by hand so the list's rows exist to be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each name is followed by ';', so a single device named Garden gives "Garden;".
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_main_device_name)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void soundWaveSetupFromTheHomeScreenSavesTheCamera() throws Exception {
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        // Selects the add-device item directly, without inflating the menu.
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
        // The next button turns disabled while this step runs and enabled again when it is done.
        // Waiting for both changes makes sure the step actually ran before next is clicked.
        waitFor(() -> !connect.findViewById(R.id.activity_add_device_step2_4_Btn_next).isEnabled());
        waitFor(() -> connect.findViewById(R.id.activity_add_device_step2_4_Btn_next).isEnabled());
        click(connect, R.id.activity_add_device_step2_4_Btn_next);

        DoorBellMainActivity after = nameAndSave(connect, "Garden");
        SimDevices.Device cam = EasyCamApi.getInstance().getSimDevices().find(CAM);
        // The simulated camera must hold the Wi-Fi name and password from the Wi-Fi step and the
        // name from the naming step.
        assertEquals("HomeNet", cam.state().getString("wifiSsid"));
        assertEquals("secret123", cam.state().getString("wifiPwd"));
        assertEquals("Garden", cam.state().getJSONObject("pushSubscription").getString("devName"));
        assertEquals("Garden", savedName(CAM));
        // Also proves the home screen shows only the new device.
        assertEquals("Garden;", homeNames(after));
    }

    static Intent wizardIntent(Class<?> cls, String uid) {
        // Lets a test start any wizard screen directly with the uid and type extras the earlier
        // steps would pass.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("UID", uid).putExtra("DEV_TYPE", 1);
    }

    static String dialogText() {
        StringBuilder sb = new StringBuilder();
        // Texts of the newest dialog's views, joined with '|', so a test can search for a title or
        // message.
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collectTexts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        // Descends into every child of a group, whatever kind of view the child is.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectTexts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void hotspotSetupGivesTheCredentialsToTheDeviceBehindTheHotspot() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Fakes the phone being on a network whose name is built from the camera uid, before the
        // hotspot button is pressed.
        shadowOf(info).setSSID("M8_" + CAM);
        shadowOf(wm).setConnectionInfo(info);
        AddDeviceStep2_2Activity prepare = start(AddDeviceStep2_2Activity.class, wizardIntent(AddDeviceStep2_2Activity.class, CAM)
                .putExtra("WIFI_SSID", "HomeNet").putExtra("WIFI_PWD", "secret123").putExtra("PASSWORD", "admin"));
        click(prepare, R.id.btn_add_device_step2_2_ap);
        AddDeviceStep2_4Activity connect = next(prepare, AddDeviceStep2_4Activity.class);

        nameAndSave(connect, "Hall");
        // The hotspot path must also hand the router's name to the device.
        assertEquals("HomeNet", EasyCamApi.getInstance().getSimDevices().find(CAM).state().getString("wifiSsid"));
        assertEquals("Hall", savedName(CAM));
    }

    @Test
    public void onlineDeviceIsAddedWithoutWifiSetup() throws Exception {
        String online = "LBCS-000003-SIMCAM";
        // Started with no UID; the uid comes from the scan screen's fields instead.
        StationAddModeSelActivity mode = start(StationAddModeSelActivity.class, wizardIntent(StationAddModeSelActivity.class, null));
        click(mode, R.id.station_add_mode_online_dev);
        QRCodeScan scan = next(mode, QRCodeScan.class);
        type(scan, R.id.et_qr_uid, online);
        type(scan, R.id.et_qr_device_password, "123456");
        click(scan, R.id.btn_qr_ok);
        Intent connectIntent = shadowOf(scan).peekNextStartedActivity();
        // With true as the default, the check fails if the extra is missing, so the scan screen
        // must send it explicitly as false.
        assertFalse(connectIntent.getBooleanExtra("NET_CONFIG", true));
        AddDeviceStep2_4Activity connect = next(scan, AddDeviceStep2_4Activity.class);

        assertEquals("Living room;", homeNames(nameAndSave(connect, "Living room")));
        // No Wi-Fi setup took place, so the device state has no wifiSsid at all.
        assertFalse(EasyCamApi.getInstance().getSimDevices().find(online).state().has("wifiSsid"));
    }

    @Test
    public void wrongDevicePasswordEndsInTheAuthFailDialog() throws Exception {
        AddDeviceStep2_4Activity connect = start(AddDeviceStep2_4Activity.class,
                wizardIntent(AddDeviceStep2_4Activity.class, "LBCS-000003-SIMCAM").putExtra("PASSWORD", "wrong").putExtra("NET_CONFIG", false));
        String auth = connect.getString(R.string.add_device_step2_2_auth_fail_title);
        // Waits until some dialog shows the auth-fail title; no other end is accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(auth));
    }

    @Test
    public void aFailedLoginIsRetriedUntilTheDeviceComesOnline() throws Exception {
        AddDeviceStep2_4Activity connect = start(AddDeviceStep2_4Activity.class,
                wizardIntent(AddDeviceStep2_4Activity.class, CAM).putExtra("PASSWORD", "123456").putExtra("NET_CONFIG", false));
        // A log under tag LinkBell starting with "Retry connect" shows at least one login failed;
        // only then is the camera brought online.
        waitFor(() -> ShadowLog.getLogsForTag("LinkBell").stream().anyMatch(l -> l.msg.startsWith("Retry connect")));
        EasyCamApi.getInstance().getSimDevices().find(CAM).setOnline(true);
        assertEquals("Porch;", homeNames(nameAndSave(connect, "Porch")));
    }

    @Test
    public void namingAfterTheServiceDisconnectedStillSavesTheDevice() throws Exception {
        // A stored push token in the DPS_INFO preferences, present before the naming screen
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE).edit().putString("DPS_TOKEN", "token1").commit();
        AddDeviceStep3_2Activity naming = start(AddDeviceStep3_2Activity.class, wizardIntent(AddDeviceStep3_2Activity.class, CAM)
                .putExtra("USERNAME", "admin").putExtra("PASSWORD", "123456"));
        // Tells every bound connection that its service went away, before the name is saved.
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), LinkBellService.class));
        }
        type(naming, R.id.et_devname, "Attic");
        click(naming, R.id.btn_dev_name_save);
        waitFor(() -> shadowOf(naming).peekNextStartedActivity() != null);
        // The name must reach the database even with the service gone.
        assertEquals("Attic", savedName(CAM));
    }

    @Test
    public void wifiStepRefusesBadSsidsAndPasswords() {
        AddDeviceStep2_1Activity wifi = start(AddDeviceStep2_1Activity.class, wizardIntent(AddDeviceStep2_1Activity.class, CAM + "@x"));
        // With the SSID still empty, the step refuses with the no-Wi-Fi toast.
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        assertEquals(wifi.getString(R.string.add_device_step2_no_wifi_connected_alert), ShadowToast.getTextOfLatestToast());

        // An SSID made from the device-name prefix and the uid is refused with the
        // connect-to-router toast.
        type(wifi, R.id.et_wifi_ssid, AppConstants.DEVICE_NAME_PREFIX + "_" + CAM);
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        assertEquals(wifi.getString(R.string.add_device_step2_connect_to_router_alert), ShadowToast.getTextOfLatestToast());

        type(wifi, R.id.et_wifi_ssid, "HomeNet");
        // A password containing a space is refused.
        type(wifi, R.id.et_wifi_password, "sp ace");
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        assertEquals(wifi.getString(R.string.add_device_step2_wifi_password_check_fail_prompt), ShadowToast.getTextOfLatestToast());

        type(wifi, R.id.et_wifi_ssid, "HomeNet_5G");
        type(wifi, R.id.et_wifi_password, "secret123");
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        // An SSID ending in _5G starts nothing yet; a dialog asks first.
        assertNull(shadowOf(wifi).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dialog's positive button, the next step gets that SSID unchanged.
        assertEquals("HomeNet_5G", shadowOf(wifi).getNextStartedActivity().getStringExtra("WIFI_SSID"));
    }

    @Test
    public void yiEyeProductsConnectOnTheirOwnScreen() {
        String product = LinkBellSdkConfig.PRODUCT_NAME;
        // PRODUCT_NAME is static, so the old value is saved and restored in finally, leaving other
        // tests unaffected.
        LinkBellSdkConfig.PRODUCT_NAME = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_WALL_CLOCK;
        try {
            AddDeviceStep2_2Activity prepare = start(AddDeviceStep2_2Activity.class, wizardIntent(AddDeviceStep2_2Activity.class, CAM));
            click(prepare, R.id.btn_add_device_step2_2_sound);
            // For this product, the sound button leads to its own connect screen instead of
            // AddDeviceStep2_4Activity.
            assertEquals(AddDeviceStep2_4_Yeiye_Activity.class.getName(),
                    shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
        } finally {
            LinkBellSdkConfig.PRODUCT_NAME = product;
        }
    }
}
