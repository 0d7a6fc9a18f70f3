/*
 * Robolectric tests that drive the doorbell settings screen and the screens it opens against
 * simulated devices: switches, connection retry, device info and rename, firmware check and
 * upgrade, password change, factory restore and delete. Each test starts from SimDevices.reload in
 * setUp and usually stores a device row with saveDevice, so the home screen can list it before
 * openSettingsFromHome clicks its settings button. start and startNext build each screen from the
 * intent the previous one started, so extras pass along as in the app. idle and waitFor pump the
 * main looper while HTTP, timers and the simulated device run on real threads. Some tests change
 * static state (AppConstants.FW_SERVER_ADDR, SimFWUpgrade.DOWNLOAD_MS) before the screens read it.
 */
package com.rallaria.linkbell.sdk.philips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.easycamsdk.SimFWUpgrade;
import com.rallaria.easycamsdk.SimPush;
import com.rallaria.fwserver.FwServerStandIn;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep3_2Activity;
import com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest;
import com.rallaria.linkbell.sdk.activity.ChangePasswordActivity;
import com.rallaria.linkbell.sdk.activity.DevNameSettingActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellInfoActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.activity.FWUpgradeWaittingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The device settings screen and the screens of issue 8 it opens, on the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Uid of the simulated doorbell most tests use; the info test expects its model to be DB-100
     * and its firmware V1.0.0.
     */
    private static final String DB = "LBCS-000001-SIMDB";

    @Before
    public void setUp() {
        // Each test starts from freshly reloaded simulated devices, not from a state such as
        // pirEnable, password or talkVol that an earlier test changed.
        SimDevices.reload();
    }

    /**
     * Copies the simulated device's type, name and password into a device-list row with user
     * admin, which is what the home list and the settings screens read; if find returns null for
     * the uid, d.devType() throws.
     */
    public static void saveDevice(String uid) {
        SimDevices.Device d = EasyCamApi.getInstance().getSimDevices().find(uid);
        ContentValues v = new ContentValues();
        v.put("devType", d.devType());
        v.put("devName", d.name());
        v.put("uid", uid);
        v.put("userName", "admin");
        v.put("password", d.password());
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
    }

    /** Adds uid as the add-device wizard's naming step does, which subscribes its push messages. */
    static void addWithPush(String uid) throws Exception {
        // Runs the wizard test's own setup before starting its naming step; password 123456 is the
        // one the later password tests treat as the device's current password.
        new AddDeviceWizardTest().setUp();
        AddDeviceStep3_2Activity naming = start(AddDeviceStep3_2Activity.class, new Intent()
                .putExtra("UID", uid).putExtra("USERNAME", "admin").putExtra("PASSWORD", "123456"));
        naming.findViewById(R.id.btn_add_device_step3_2_name_front_door).performClick();
        // A started activity is taken as the sign that adding has finished; after 20 s this
        // returns without failing, so callers find out from their own assertions.
        waitFor(() -> shadowOf(naming).peekNextStartedActivity() != null, 20000);
    }

    public static void idle() {
        // Runs the tasks already due on Robolectric's main looper; work on other threads is not
        // waited for, which is why waitFor exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and real threads (HTTP, timers, the simulated device) run until done. */
    static void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        // Polls every 20 ms and never fails on timeout: with ms 20000 it makes at most about 1000
        // rounds, then returns and leaves the check to the caller's assert.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // One more idle after the loop, so results that the last finished worker posted to the
        // main looper reach the views before the caller asserts.
        idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs what it posted while starting.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    public static <T extends Activity> T startNext(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // one; if nothing was started it returns null and the next line throws
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The next screen is built anew from the captured intent, so its extras (UID and the like)
        // arrive as in the app.
        return start(cls, next);
    }

    /** The home screen's settings button of the first device. */
    static DoorPhilipSettingActivity openSettingsFromHome() {
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        // RecyclerView creates no row views until it is measured and laid out; measure(0, 0)
        // passes UNSPECIFIED sizes and the 1080x1920 layout gives room for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 0 is the first device in the list, so tests that open settings this way save only
        // the device they mean.
        list.getChildAt(0).findViewById(R.id.btn_main_device_settings).performClick();
        return startNext(home, DoorPhilipSettingActivity.class);
    }

    /**
     * Depth-first search for a substring; Buttons are TextViews, so button labels count as text
     * too.
     */
    public static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void clickButton(Dialog dialog, String text) {
        // The dialog's buttons live under its window's decor view; the idle lets the click's
        // posted work run.
        clickButton(dialog.getWindow().getDecorView(), text);
        idle();
    }

    /**
     * Matches the exact label and clicks every Button carrying it, not just the first; when no
     * button matches, nothing happens and nothing fails.
     */
    public static void clickButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickButton(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /**
     * The column is an index into the row DevListDatabaseHelper.query returns: these tests read
     * column 5 for the password they changed and 13 for the paired list they wrote. With no row
     * for uid the result is null; try-with-resources closes the cursor.
     */
    static String dbString(String uid, int column) {
        try (Cursor c = new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).query(uid)) {
            return c.moveToFirst() ? c.getString(column) : null;
        }
    }

    @Test
    public void pirAndLedSwitchesChangeTheDevice() {
        saveDevice(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        SwitchView pir = settings.findViewById(R.id.sw_pir_setting_enable);
        SwitchView lamp = settings.findViewById(R.id.sw_lamp_setting_enable);
        // The switches start from the simulated device's state, where PIR is on.
        assertTrue(pir.isOpened());

        pir.performClick();
        idle();
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // Turning the switch off is read back from the device itself, not the screen: pirEnable
        // becomes false and, below, indicatorEnable becomes 0.
        assertFalse(device.state().optBoolean("pirEnable"));
        assertTrue(lamp.isOpened());

        lamp.performClick();
        idle();
        assertEquals(0, device.state().optInt("indicatorEnable"));
    }

    @Test
    public void everyRowOfTheListOpensAScreenInTheBuild() throws Exception {
        saveDevice(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        ListView list = settings.findViewById(R.id.lv_doorbell_setting);
        // Each row's click must start an activity whose class loads (ClassNotFoundException fails
        // the test) and that the manifest resolves; a row that starts nothing gives a
        // NullPointerException at next.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, list.getAdapter().getItemId(i));
            Intent next = shadowOf(settings).getNextStartedActivity();
            Class.forName(next.getComponent().getClassName());
            assertNotNull(settings.getPackageManager().resolveActivity(next, 0));
        }
    }

    @Test
    public void retryAfterAFailedConnectConnects() {
        saveDevice(DB);
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // Offline before the screen opens, so its first connect fails and it shows the
        // Connect_Fail dialog.
        device.setOnline(false);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        Dialog fail = ShadowDialog.getLatestDialog();
        assertTrue(hasText(fail.getWindow().getDecorView(), settings.getString(R.string.Connect_Fail)));

        device.setOnline(true);
        ((android.app.AlertDialog) fail).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((SwitchView) settings.findViewById(R.id.sw_pir_setting_enable)).isOpened());
    }

    @Test
    public void infoShowsFirmwareAndModelAndARenameShowsOnHome() {
        saveDevice(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.ll_dev_setting_dev_info).performClick();
        DoorBellInfoActivity info = startNext(settings, DoorBellInfoActivity.class);
        // Model and firmware come from the simulated device.
        assertEquals("DB-100", ((TextView) info.findViewById(R.id.tx_device_number)).getText().toString());
        assertTrue(hasText(info.findViewById(R.id.lv_doorbell_info), "V1.0.0"));

        ((ListView) info.findViewById(R.id.lv_doorbell_info)).performItemClick(null, 0, 0);
        DevNameSettingActivity rename = startNext(info, DevNameSettingActivity.class);
        ((TextView) rename.findViewById(R.id.et_dev_name)).setText("Back Door");
        rename.findViewById(R.id.btn_dev_name_save).performClick();
        // Saving finishes the rename screen; a home screen started afterwards reads the new name
        // from where the rename stored it.
        assertTrue(rename.isFinishing());

        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(hasText(list, "Back Door"));
    }

    @Test
    public void newerFirmwareIsOfferedUpgradedAndShown() throws Exception {
        // Points firmware checks at the server FwServerStandIn.start() runs; this is set before
        // any screen starts so the check uses it.
        AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        saveDevice(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.ll_dev_setting_dev_info).performClick();
        DoorBellInfoActivity info = startNext(settings, DoorBellInfoActivity.class);
        // The dialog already showing is kept so the wait below can tell the check's new dialog
        // from it.
        Dialog before = ShadowDialog.getLatestDialog();
        ((ListView) info.findViewById(R.id.lv_doorbell_info)).performItemClick(null, 1, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "V1.0.1"), 30000);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "available: V1.0.1"));
        clickButton(ShadowDialog.getLatestDialog(), info.getString(R.string.btn_ok));

        FWUpgradeWaittingActivity waiting = startNext(info, FWUpgradeWaittingActivity.class);
        View icon = waiting.findViewById(R.id.iv_fw_upgrade_result_icon);
        // The result icon becomes visible when the upgrade ends, whether it succeeded or failed;
        // its text tells which.
        waitFor(() -> icon.getVisibility() == View.VISIBLE, 40000);
        assertEquals(waiting.getString(R.string.fw_update_wait_update_success, "1.0.1"),
                ((TextView) waiting.findViewById(R.id.tv_fw_upgrade_alert)).getText().toString());

        // A fresh info screen reads the firmware version from the device again, so V1.0.1 shows
        // that the upgrade reached it.
        DoorBellInfoActivity again = start(DoorBellInfoActivity.class, new Intent().putExtra("UID", DB));
        assertTrue(hasText(again.findViewById(R.id.lv_doorbell_info), "V1.0.1"));
    }

    @Test
    public void aFailedDownloadShowsOnTheWaitingScreen() throws Exception {
        AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        saveDevice(DB);
        DoorBellInfoActivity info = start(DoorBellInfoActivity.class, new Intent().putExtra("UID", DB));
        Dialog before = ShadowDialog.getLatestDialog();
        ((ListView) info.findViewById(R.id.lv_doorbell_info)).performItemClick(null, 1, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "V1.0.1"), 30000);
        // The server stops after the offer is shown but before OK, so the download that OK starts
        // fails and the alert names the uid.
        FwServerStandIn.stop();
        clickButton(ShadowDialog.getLatestDialog(), info.getString(R.string.btn_ok));

        FWUpgradeWaittingActivity waiting = startNext(info, FWUpgradeWaittingActivity.class);
        View icon = waiting.findViewById(R.id.iv_fw_upgrade_result_icon);
        waitFor(() -> icon.getVisibility() == View.VISIBLE, 40000);
        assertEquals(waiting.getString(R.string.UPGRADE_DOWNLOAD_FAIL_LOC, DB),
                ((TextView) waiting.findViewById(R.id.tv_fw_upgrade_alert)).getText().toString());
    }

    @Test
    public void firmwareCheckFindsNoNewerVersion() throws Exception {
        AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        // A different simulated device, for which the check finds no newer firmware.
        saveDevice("LBCS-000003-SIMCAM");
        DoorBellInfoActivity info = start(DoorBellInfoActivity.class, new Intent().putExtra("UID", "LBCS-000003-SIMCAM"));
        String upToDate = info.getString(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
        ((ListView) info.findViewById(R.id.lv_doorbell_info)).performItemClick(null, 1, 0);
        waitFor(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upToDate), 30000);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upToDate));
    }

    @Test
    public void passwordChangeMovesLoginAndPushToTheNewPassword() throws Exception {
        addWithPush(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.ll_dec_change_password).performClick();
        ChangePasswordActivity change = startNext(settings, ChangePasswordActivity.class);
        ((TextView) change.findViewById(R.id.et_change_password_old_pwd)).setText("123456");
        ((TextView) change.findViewById(R.id.et_change_password_new_pwd)).setText("abc987");
        ((TextView) change.findViewById(R.id.et_change_password_new_pwd_confirm)).setText("abc987");
        change.findViewById(R.id.btn_change_password_save).performClick();
        idle();
        waitFor(change::isFinishing, 20000);

        // After the change the new password is in the database row, on the simulated device, and
        // in a push subscription of one entry: the app's name mapped to 1.
        assertEquals("abc987", dbString(DB, 5));
        assertEquals("abc987", EasyCamApi.getInstance().getSimDevices().find(DB).password());
        assertEquals(Map.of(AppConstants.getAppName(DB), 1), SimPush.subscriptions(DB));
        // Reopening settings logs in with the stored password; PIR showing as on proves that login
        // worked.
        DoorPhilipSettingActivity reopened = openSettingsFromHome();
        assertTrue(((SwitchView) reopened.findViewById(R.id.sw_pir_setting_enable)).isOpened());
    }

    @Test
    public void passwordChecksRefuseEmptyMismatchAndWrongOldPassword() {
        saveDevice(DB);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent().putExtra("UID", DB));
        TextView old = change.findViewById(R.id.et_change_password_old_pwd);
        TextView pwd = change.findViewById(R.id.et_change_password_new_pwd);
        TextView confirm = change.findViewById(R.id.et_change_password_new_pwd_confirm);
        View save = change.findViewById(R.id.btn_change_password_save);

        // First check: all fields empty gives the empty-field toast.
        save.performClick();
        assertEquals(change.getString(R.string.add_device_step2_3_user_pass_cannot_empty), ShadowToast.getTextOfLatestToast());
        old.setText("123456");
        pwd.setText("abc987");
        // The old password is right here, so only the differing confirmation (abc988 against
        // abc987) can cause the toast.
        confirm.setText("abc988");
        save.performClick();
        assertEquals(change.getString(R.string.doorbell_setting_confirm_password_error), ShadowToast.getTextOfLatestToast());

        // Fields now match, but the old password is wrong; the device refuses, a fail dialog shows
        // and the device keeps 123456.
        old.setText("000000");
        confirm.setText("abc987");
        save.performClick();
        idle();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                change.getString(R.string.doorbell_setting_change_password_fail)));
        assertEquals("123456", EasyCamApi.getInstance().getSimDevices().find(DB).password());
    }

    @Test
    public void restoreResetsTheDeviceInPlace() throws Exception {
        saveDevice(DB);
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // talkVol is set away from its default first, so the restore's reset to 6 can be seen.
        device.state().put("talkVol", 9);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.rl_device_Restore_to_factory).performClick();
        clickButton(ShadowDialog.getLatestDialog(), settings.getString(R.string.btn_ok));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                settings.getString(R.string.doorbell_setting_restore_result_success)));
        assertEquals(6, device.state().optInt("talkVol"));
    }

    @Test
    public void deleteRemovesTheDeviceFromHome() throws Exception {
        saveDevice(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.rl_delete_device).performClick();
        clickButton(ShadowDialog.getLatestDialog(), settings.getString(R.string.btn_ok));
        waitFor(settings::isFinishing, 20000);
        // With the device's row deleted, dbString finds no row and returns null.
        assertNull(dbString(DB, 3));

        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        // The home screen shows its empty view once the only device is gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_main_empty).getVisibility());
    }

    @Test
    public void deletingAnAddedDeviceLeavesNoPushSubscription() throws Exception {
        addWithPush(DB);
        DoorPhilipSettingActivity settings = openSettingsFromHome();
        settings.findViewById(R.id.rl_delete_device).performClick();
        clickButton(ShadowDialog.getLatestDialog(), settings.getString(R.string.btn_ok));
        waitFor(settings::isFinishing, 20000);
        // Deleting a device added with push leaves no subscription for its uid.
        assertEquals(Map.of(), SimPush.subscriptions(DB));
    }

    @Test
    public void deletingAStationDeviceUnpairsItOnTheStation() throws Exception {
        String station = "LBCS-000004-SIMBS";
        saveDevice(station);
        ContentValues v = new ContentValues();
        // The station's row gets two paired sub devices as JSON: 00:01 with type 768 and 00:02
        // with type 769.
        v.put("pairedDevList", "[{\"mDevMac\":\"A0:B1:C2:00:00:01\",\"mDevName\":\"Porch Cam\",\"mDevType\":768},"
                + "{\"mDevMac\":\"A0:B1:C2:00:00:02\",\"mDevName\":\"Back Yard\",\"mDevType\":769}]");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).update(v, station);
        // Settings is opened straight at sub device 00:01, with the extras the screen reads for a
        // device under a station.
        DoorPhilipSettingActivity settings = start(DoorPhilipSettingActivity.class, new Intent().putExtra("UID", station)
                .putExtra("DEV_TYPE", 768).putExtra("macDev", "A0:B1:C2:00:00:01").putExtra("DEV_NAME", "Porch Cam"));
        settings.findViewById(R.id.rl_delete_device).performClick();
        clickButton(ShadowDialog.getLatestDialog(), settings.getString(R.string.btn_ok));
        waitFor(settings::isFinishing, 20000);

        // After the delete the simulated station keeps one sub device, and its stored paired list
        // keeps 00:02 but not 00:01.
        assertEquals(1, EasyCamApi.getInstance().getSimDevices().find(station).subDevices().size());
        assertFalse(dbString(station, 13).contains("00:01"));
        assertTrue(dbString(station, 13).contains("00:02"));
    }

    @Test
    public void infoScreenLogsOutItsOwnConnectionAfterTheNameScreen() throws Exception {
        saveDevice(DB);
        // A controller is kept so the test can drive the lifecycle step by step.
        ActivityController<DoorBellInfoActivity> c = Robolectric.buildActivity(DoorBellInfoActivity.class,
                new Intent().putExtra("UID", DB)).setup();
        idle();
        // mHandle is the info screen's connection handle; deviceOf giving non-null shows the
        // connection is open.
        int handle = (Integer) field(c.get(), "mHandle");
        assertNotNull(EasyCamApi.getInstance().deviceOf(handle));
        ((ListView) c.get().findViewById(R.id.lv_doorbell_info)).performItemClick(null, 0, 0);
        // Row 0 started the name screen (only its intent is queued); pause, stop, start and resume
        // imitate going there and coming back.
        c.pause().stop().start().resume();
        idle();
        c.pause().stop().destroy();
        // Destroying the info screen must log out its own handle; deviceOf gives null once it has,
        // checked for up to 5 s.
        waitFor(() -> EasyCamApi.getInstance().deviceOf(handle) == null, 5000);
        assertNull(EasyCamApi.getInstance().deviceOf(handle));
    }

    /** The value of o's own private field of that name. */
    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass gives NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The simulated devices the push subscription looks the uid up in. */
    @SuppressWarnings("unchecked")
    private static List<SimDevices.Device> pushDevices() throws Exception {
        return (List<SimDevices.Device>) field(EasyCamApi.getInstance().getSimDevices(), "mDevices");
    }

    /** Changes DB's password to abc987 on its own connection while the push subscribe fails. */
    private static ChangePasswordActivity changePasswordWithoutPush() throws Exception {
        addWithPush(DB);
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, new Intent().putExtra("UID", DB));
        ((TextView) change.findViewById(R.id.et_change_password_old_pwd)).setText("123456");
        ((TextView) change.findViewById(R.id.et_change_password_new_pwd)).setText("abc987");
        ((TextView) change.findViewById(R.id.et_change_password_new_pwd_confirm)).setText("abc987");
        change.findViewById(R.id.btn_change_password_save).performClick();
        // The device leaves the list right after the save click, so the push subscribe fails; the
        // held reference still shows the password that changed on the device.
        pushDevices().remove(device);
        String failed = change.getString(R.string.add_device_step3_subscribe_notification_fail_title);
        waitFor(() -> hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed), 20000);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed));
        assertEquals("abc987", device.password());
        // Put back before returning, so a later retry finds the device again.
        pushDevices().add(device);
        return change;
    }

    @Test
    public void aFailedPushSubscribeStillStoresTheNewPassword() throws Exception {
        ChangePasswordActivity change = changePasswordWithoutPush();
        // Cancelling the failure dialog must still leave the new password in the database row.
        clickButton(ShadowDialog.getLatestDialog(), change.getString(R.string.btn_cancel));
        assertEquals("abc987", dbString(DB, 5));
    }

    @Test
    public void theSubscribeRetryRunsOffTheMainThread() throws Exception {
        ChangePasswordActivity change = changePasswordWithoutPush();
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // This overload does not idle after the click, unlike the Dialog one.
        clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), change.getString(R.string.btn_retry));
        // The click returns at once; the worker's result reaches the screen through the main looper.
        assertFalse(change.isFinishing());
        waitFor(change::isFinishing, 20000);
        assertEquals("abc987", dbString(DB, 5));
        // After a retry that succeeds, the subscription's value matches the device's eventChannel.
        assertEquals(Map.of(AppConstants.getAppName(DB), device.state().optInt("eventChannel")), SimPush.subscriptions(DB));
    }

    @Test
    public void anUpgradeStillDownloadingAtTheFirstCheckIsCheckedAgain() throws Exception {
        AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        saveDevice(DB);
        long download = SimFWUpgrade.DOWNLOAD_MS;
        // DOWNLOAD_MS is static; raising it to 8000 keeps the download running at the screen's
        // first status check, so the screen has to check again. The finally restores it for other
        // tests.
        SimFWUpgrade.DOWNLOAD_MS = 8000;
        try {
            DoorBellInfoActivity info = start(DoorBellInfoActivity.class, new Intent().putExtra("UID", DB));
            Dialog before = ShadowDialog.getLatestDialog();
            ((ListView) info.findViewById(R.id.lv_doorbell_info)).performItemClick(null, 1, 0);
            waitFor(() -> ShadowDialog.getLatestDialog() != before
                    && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "V1.0.1"), 30000);
            clickButton(ShadowDialog.getLatestDialog(), info.getString(R.string.btn_ok));

            FWUpgradeWaittingActivity waiting = startNext(info, FWUpgradeWaittingActivity.class);
            View icon = waiting.findViewById(R.id.iv_fw_upgrade_result_icon);
            // The longer download needs a longer wait, up to 60 s.
            waitFor(() -> icon.getVisibility() == View.VISIBLE, 60000);
            assertEquals(waiting.getString(R.string.fw_update_wait_update_success, "1.0.1"),
                    ((TextView) waiting.findViewById(R.id.tv_fw_upgrade_alert)).getText().toString());
        } finally {
            SimFWUpgrade.DOWNLOAD_MS = download;
        }
    }

    @Test
    public void leavingTheWaitingScreenStopsItsTimer() throws Exception {
        saveDevice(DB);
        ActivityController<FWUpgradeWaittingActivity> c = Robolectric.buildActivity(FWUpgradeWaittingActivity.class,
                new Intent().putExtra("UID", DB).putExtra("PASSWORD", "123456").putExtra("NEW_VER_CODE", 101)).setup();
        // mTimerThread is the screen's private timer thread; it is running once setup ends, and
        // destroying the screen must end it within 5 s.
        Thread timer = (Thread) field(c.get(), "mTimerThread");
        assertTrue(timer.isAlive());
        c.pause().stop().destroy();
        waitFor(() -> !timer.isAlive(), 5000);
        assertFalse(timer.isAlive());
    }
}
