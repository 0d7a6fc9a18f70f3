/*
 * Drives the AE info screen and the factory-restore screen with Robolectric against the
 * simulator's devices, and reads results both from the screens and from each simulated device's
 * state. Each test first saves a device row with save, then starts a screen with an intent that
 * carries only the UID and type, and idles the main looper so queued work finishes before it
 * asserts. The dialog helpers search the latest dialog's whole view tree for buttons and text
 * rather than using AlertDialog accessors. setUp calls SimDevices.reload before every test,
 * because tests change device state such as ring volume, the online flag and failing commands.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** AEInfosActivity and RestoreToFactoryActivity against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
    /**
     * UIDs of the simulated camera and station, which the tests save with device types 1 and 14.
     */
    private static final String CAM = "LBCS-000003-SIMCAM";
    private static final String BASE = "LBCS-000004-SIMBS";

    @Before
    public void setUp() {
        SimDevices.reload();
    }

    /**
     * Runs every task queued on the paused main looper, so results posted back to the main thread
     * take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SimDevices.Device device(String uid) {
        // Looks up the simulated device behind a UID, so a test can read or change its state
        // without going through the screens.
        return EasyCamApi.getInstance().getSimDevices().find(uid);
    }

    /**
     * Writes the saved device row that the screens find by UID; the password decides whether
     * connecting works, as the wrong-password test shows with "000000" against the "123456" the
     * other tests use.
     */
    private static void save(String uid, int devType, String password) {
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("devType", devType);
        v.put("devName", "sim");
        v.put("userName", "admin");
        v.put("password", password);
        v.put("pairedDevList", "[{\"mDevMac\":\"A0:B1:C2:00:00:01\"}]");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
    }

    private static Intent intent(Class<?> cls, String uid, int devType) {
        return new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("UID", uid).putExtra("DEV_TYPE", devType);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the button of the latest dialog that reads label (CustomAlertDialog builds its own). */
    private static void clickInLatestDialog(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Searches the dialog's decor view, so a dialog must already be showing; if no button has
        // the label, the assertion fails with the label as its message.
        Button b = findButton(d.getWindow().getDecorView(), label);
        assertNotNull(label, b);
        b.performClick();
        // Idles after the click so that the work the button starts has run before the caller
        // asserts.
        idle();
    }

    private static Button findButton(View v, String label) {
        // contentEquals compares against any CharSequence, so styled button text still matches;
        // the search is depth-first, and the first match in child order wins.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        // Returning null from a subtree with no match lets the parent loop go on to the next
        // child.
        return null;
    }

    private static String latestDialogText() {
        StringBuilder sb = new StringBuilder();
        // Joins the text of every TextView in the latest dialog, one per line, so tests can use
        // contains without knowing the dialog's layout.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Button and EditText extend TextView, so button labels are collected too; a TextView is
        // taken as a leaf and never searched further.
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void aeInfosShowsTheDeviceValuesAndRefreshReadsThemAgain() throws Exception {
        save(CAM, 1, "123456");
        AEInfosActivity a = Robolectric.buildActivity(AEInfosActivity.class, intent(AEInfosActivity.class, CAM, 1))
                .setup().get();
        idle();
        assertEquals("SC2235", text(a, R.id.tv_ae_infos_sensor_type));
        assertEquals("120", text(a, R.id.tv_ae_infos_lum));
        assertEquals("0XFF", text(a, R.id.tv_ae_infos_exp_time));
        assertEquals("0X1000", text(a, R.id.tv_ae_infos_exp_val));
        // The expected text is built with String.format in the default locale rather than written
        // as a literal, so it follows the locale's decimal separator just as a formatted value on
        // the screen would.
        assertEquals(String.format("%.3f ms", 12.345f), text(a, R.id.tv_ae_infos_stable_time));
        assertEquals("3e01=46 3e02=80 3e08=03", text(a, R.id.tv_ae_infos_regs));

        // Changes lum from 120 to 77 directly in the simulator; seeing 77 after the refresh proves
        // the button asks the device again instead of reusing the first values.
        device(CAM).state().put("lum", 77);
        a.findViewById(R.id.btn_update_ae_infos).performClick();
        idle();
        assertEquals("77", text(a, R.id.tv_ae_infos_lum));
    }

    @Test
    public void aeInfosWithAWrongSavedPasswordShowsTheConnectFailDialog() {
        save(CAM, 1, "000000");
        Robolectric.buildActivity(AEInfosActivity.class, intent(AEInfosActivity.class, CAM, 1)).setup();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // Only the start, with code -2, and the end of the message are checked, so the text
        // between them may change.
        assertTrue(msg, msg.startsWith("Failed to connect to the device (-2)") && msg.endsWith("Wrong password."));
    }

    @Test
    public void restoreResetsASettingChangedBeforeAndShowsSuccess() throws Exception {
        save(CAM, 1, "123456");
        ECPeerConnector c = new ECPeerConnector();
        // Opens a separate connection with the right password; the handle it returns addresses the
        // set command below.
        int handle = c.start(7, CAM, "123456", "255.255.255.255", 30000, 0, 0);
        idle();
        ECDevInfoParam p = new ECDevInfoParam();
        p.setRingVolume(1);
        ECCommander.getInstance().send(new ECDevInfoSetCommand(handle, p));
        idle();
        // Confirms the setting really became 1, so the later value of 5 can only come from the
        // restore.
        assertEquals(1, device(CAM).state().getInt("ringVolume"));

        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class, CAM, 1))
                .setup();
        // OK confirms the restore prompt that the screen shows as it starts.
        clickInLatestDialog("OK");
        idle();
        assertEquals(5, device(CAM).state().getInt("ringVolume"));
        assertTrue(latestDialogText().contains("has been restored"));
    }

    @Test
    public void restoreRetryAfterAFailedConnectCarriesOn() throws Exception {
        save(CAM, 1, "123456");
        // With the camera offline the first attempt must fail with code -1; the ring volume is set
        // to 1 directly, so success later shows as 1 turning into 5.
        device(CAM).setOnline(false);
        device(CAM).state().put("ringVolume", 1);
        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class, CAM, 1))
                .setup();
        clickInLatestDialog("OK");
        AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(fail).getMessage().toString().contains("(-1)"));

        device(CAM).setOnline(true);
        // The fail dialog's positive button retries; the camera is back online by then, so the
        // retry carries the restore through.
        fail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, device(CAM).state().getInt("ringVolume"));
        assertTrue(latestDialogText().contains("has been restored"));
    }

    @Test
    public void stationRestoreWaitsForTheStationsAnswer() throws Exception {
        save(BASE, 14, "123456");
        device(BASE).state().put("fwVerName", "9.9.9");
        // The firmware name is set to 9.9.9 and command 619 is made to fail, so this first run
        // must not finish: the name stays 9.9.9 and no success text appears.
        device(BASE).failCommand(619, 5);
        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class, BASE, 14))
                .setup();
        clickInLatestDialog("OK");
        assertEquals("9.9.9", device(BASE).state().getString("fwVerName"));
        assertTrue(!latestDialogText().contains("has been restored"));

        // Passing null lets command 619 through again; a fresh screen is started, and this time
        // the station's state resets and its firmware name reads 2.0.0.
        device(BASE).failCommand(619, null);
        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class, BASE, 14))
                .setup();
        clickInLatestDialog("OK");
        assertEquals("2.0.0", device(BASE).state().getString("fwVerName"));
        assertTrue(latestDialogText().contains("has been restored"));
        // query(BASE) returns the station's saved row; moveToFirst must come before getString, and
        // try-with-resources closes the cursor.
        try (android.database.Cursor c = new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).query(BASE)) {
            c.moveToFirst();
            assertEquals("", c.getString(13));
        }
    }

    @Test
    public void restoreRefusedByTheCameraIsNotShownAsDone() throws Exception {
        save(CAM, 1, "123456");
        // Makes the camera fail command 618 with -1; the screen must then show the fail string and
        // not the success text.
        device(CAM).failCommand(618, -1);
        Robolectric.buildActivity(RestoreToFactoryActivity.class, intent(RestoreToFactoryActivity.class, CAM, 1))
                .setup();
        clickInLatestDialog("OK");
        idle();
        assertTrue(!latestDialogText().contains("has been restored"));
        assertTrue(latestDialogText().contains(RuntimeEnvironment.getApplication()
                .getString(R.string.doorbell_setting_restore_result_fail)));
    }
}
