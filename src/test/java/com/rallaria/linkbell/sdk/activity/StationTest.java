/*
 * Walks the station flows end to end with Robolectric against the simulated station: adding it
 * after LAN discovery, pairing sub-devices under it, playback, alarm messages, and
 * failure-then-retry paths. Setup, teardown and the wizard steps (start, next, type, click,
 * waitFor, dialog text) are borrowed from AddDeviceWizardTest. Several tests build the home screen
 * from a saved station row through homeWithStation and then reach into its nested lists through
 * stationGrid. That helper forces measure and layout, since a RecyclerView creates no child views
 * until it is laid out. Grid slots are child indexes, and the tile after the last sub-device is
 * the add tile.
 */
package com.rallaria.linkbell.sdk.activity;

import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.click;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.dialogText;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.next;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.nameAndSave;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.pickType;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.start;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.type;
import static com.rallaria.linkbell.sdk.activity.AddDeviceWizardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.easycamsdk.SimSetPairedDevName;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * UID of the simulated station; homeWithStation saves it with device type 14.
     */
    static final String STATION = "LBCS-000004-SIMBS";

    @Before
    public void setUp() throws Exception {
        // Runs AddDeviceWizardTest's setUp on a throwaway instance, then adds the Wi-Fi lease
        // below.
        new AddDeviceWizardTest().setUp();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0; // 192.168.1.10
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        // Mirrors setUp by running the wizard test's teardown.
        new AddDeviceWizardTest().tearDown();
    }

    /** The station's sub-device grid of the home screen's only row. */
    static RecyclerView stationGrid(DoorBellMainActivity home) {
        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        // measure(0, 0) passes an UNSPECIFIED spec, and layout at 1080×1920 makes the RecyclerView
        // bind its rows; without this, getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The first home row holds the station, and its nested grid needs its own measure and
        // layout pass before its tiles exist.
        RecyclerView grid = list.getChildAt(0).findViewById(R.id.rv_main_station_devices);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    static String tileName(RecyclerView grid, int slot) {
        // slot is a child index, which equals the adapter position only while every tile fits in
        // the laid-out area.
        return ((TextView) grid.getChildAt(slot).findViewById(R.id.tv_station_device_list_item_name)).getText().toString();
    }

    static DoorBellMainActivity homeWithStation() {
        // Takes the password from the simulated station, so the saved row can connect.
        SimDevices.Device s = EasyCamApi.getInstance().getSimDevices().find(STATION);
        ContentValues v = new ContentValues();
        v.put("devType", 14);
        v.put("devName", "Home Base");
        v.put("uid", STATION);
        v.put("userName", "admin");
        v.put("password", s.password());
        // The saved row lists a single sub-device, Porch Cam with serial SIMSN0000001, so slot 0
        // is Porch Cam and slot 1 is the add tile.
        v.put("pairedDevList", "[{\"mDevMac\":\"A0:B1:C2:00:00:01\",\"mDevName\":\"Porch Cam\",\"mDevSn\":\"SIMSN0000001\",\"mDevType\":768,\"mOnlineStatus\":1}]");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
        return start(DoorBellMainActivity.class, null);
    }

    @Test
    public void stationIsFoundOnTheLanAddedAndShownWithItsSubDevices() throws Exception {
        StationAddWiringActivity wiring = start(StationAddWiringActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StationAddWiringActivity.class).putExtra("DEV_TYPE", 14));
        type(wiring, R.id.et_add_device_step1_uid, STATION);
        click(wiring, R.id.btn_add_device_step1_next);
        // next returns the activity that the previous one started, typed by class, so the chain
        // fails here if the wizard's screen order changes.
        StationDiscoveryActivity discovery = next(wiring, StationDiscoveryActivity.class);
        // Discovery runs in the background; the next button becomes visible only once the station
        // has been found.
        waitFor(() -> discovery.findViewById(R.id.btn_station_discovery_next).getVisibility() == View.VISIBLE);
        click(discovery, R.id.btn_station_discovery_next);
        AddDeviceStep2_2Activity prepare = next(discovery, AddDeviceStep2_2Activity.class);
        click(prepare, R.id.btn_add_device_step2_2_sound);
        AddDeviceStep2_4Activity connect = next(prepare, AddDeviceStep2_4Activity.class);

        // nameAndSave ends on the home screen; Back Yard in slot 1 was never typed by the test, so
        // it comes from the station, and slot 2 holds the add tile.
        RecyclerView grid = stationGrid(nameAndSave(connect, "Home Base"));
        assertEquals("Porch Cam", tileName(grid, 0));
        assertEquals("Back Yard", tileName(grid, 1));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.ll_add_station_child_device).getVisibility());
    }

    @Test
    public void aSubDevicesPlaybackTileShowsTheStationsRecordingDays() {
        DoorBellMainActivity home = homeWithStation();
        // Tapping remote play on Porch Cam's tile only records the started intent, so the test
        // builds the playback activity from that intent itself.
        stationGrid(home).getChildAt(0).findViewById(R.id.btn_device_remote_play).performClick();
        ActivityController<VthreeRemoteSdCardActivity> playback = Robolectric.buildActivity(
                VthreeRemoteSdCardActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The calendar, opened with SdCardPlaybackTest's helpers, must mark exactly days 4, 12 and
        // 19.
        assertEquals(List.of(4, 12, 19), SdCardPlaybackTest.markedDays(SdCardPlaybackTest.openCalendar(playback.get())));
        playback.pause().stop().destroy();
    }

    @Test
    public void discoveryWithoutTheStationOnTheLanEndsNotFound() throws Exception {
        StationDiscoveryActivity discovery = start(StationDiscoveryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StationDiscoveryActivity.class).putExtra("DEV_TYPE", 14).putExtra("UID", "LBCS-000099-NONE"));
        // The retry button appears only when discovery gives up, and the next button must stay
        // GONE.
        waitFor(() -> discovery.findViewById(R.id.btn_station_discovery_retry).getVisibility() == View.VISIBLE);
        assertEquals(discovery.getString(R.string.station_discover_failed),
                ((TextView) discovery.findViewById(R.id.tv_station_discovery_status)).getText().toString());
        assertEquals(View.GONE, discovery.findViewById(R.id.btn_station_discovery_next).getVisibility());
    }

    @Test
    public void subDeviceIsPairedUnderTheStationAndAppearsInItsGrid() throws Exception {
        DoorBellMainActivity home = homeWithStation();
        // Slot 1 is the add tile, because the saved row lists only one sub-device.
        stationGrid(home).getChildAt(1).findViewById(R.id.ll_add_station_child_device).performClick();
        DeviceSelectActivity list = next(home, DeviceSelectActivity.class);
        pickType(list, "Wi-Fi camera");
        AddDeviceStep1Activity step1 = next(list, AddDeviceStep1Activity.class);
        // A serial goes into the UID field; SIMSN0000003 is the serial later found under MAC
        // A0:B1:C2:00:00:03.
        type(step1, R.id.et_add_device_step1_uid, "SIMSN0000003");
        click(step1, R.id.btn_add_device_step1_next);
        AddDeviceStep3_2Activity naming = next(step1, AddDeviceStep3_2Activity.class);
        type(naming, R.id.et_devname, "Garage");
        click(naming, R.id.btn_dev_name_save);
        AddStationStepActivity pairing = next(naming, AddStationStepActivity.class);
        // The finish button turns enabled only once pairing has completed.
        waitFor(() -> pairing.findViewById(R.id.activity_add_station_Btn_finish).isEnabled());
        click(pairing, R.id.activity_add_station_Btn_finish);

        DoorBellMainActivity after = next(pairing, DoorBellMainActivity.class);
        RecyclerView grid = stationGrid(after);
        assertEquals("Porch Cam", tileName(grid, 0));
        // Garage takes slot 2, after Porch Cam and the station's other sub-device.
        assertEquals("Garage", tileName(grid, 2));
        // The station keeps the new sub-device under its MAC, with type 770.
        assertEquals(770, EasyCamApi.getInstance().getSimDevices().find(STATION).subDevice("A0:B1:C2:00:00:03").devType());

        grid.getChildAt(2).findViewById(R.id.iv_device_list_item_img).performClick();
        RingActivity live = next(after, RingActivity.class);
        ViewGroup player = live.findViewById(R.id.layout_player);
        // The live view counts as working once the player's first child, a StreamView, holds a
        // bitmap.
        waitFor(() -> ((StreamView) player.getChildAt(0)).getBitmap() != null);
    }

    @Test
    public void pairingAnUnknownSerialEndsInTheSetupFailedDialog() throws Exception {
        homeWithStation();
        AddStationStepActivity pairing = start(AddStationStepActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddStationStepActivity.class).putExtra("DEV_TYPE", 0).putExtra("UID", STATION)
                .putExtra("DEV_SN", "SIMSN0000404").putExtra("DEV_NAME", "Shed"));
        String fail = pairing.getString(R.string.add_device_step2_2_wifi_setup_fail_title);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(fail));
        // After the failed pairing the station still has just its two sub-devices, so nothing was
        // added.
        assertEquals(2, EasyCamApi.getInstance().getSimDevices().find(STATION).subDevices().size());
    }

    /** Clicks the latest dialog's button that reads text. */
    static void clickDialogButton(View v, String text) {
        // Every TextView whose text equals text exactly is clicked, not only the first, and the
        // walk goes on after a click.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
        }
        // The instanceof check in the loop condition lets leaves skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            clickDialogButton(((ViewGroup) v).getChildAt(i), text);
        }
    }

    @Test
    public void retryAfterAListWithoutTheSerialPairsAgain() throws Exception {
        homeWithStation();
        // The failure is set on the Porch sub-device itself, not on the station.
        SimDevices.Device porch = EasyCamApi.getInstance().getSimDevices().find(STATION).subDevice("A0:B1:C2:00:00:01");
        porch.failCommand(603, 0); // answers the list read with no devices
        AddStationStepActivity pairing = start(AddStationStepActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddStationStepActivity.class).putExtra("DEV_TYPE", 1).putExtra("UID", STATION)
                .putExtra("DEV_SN", "SIMSN0000001").putExtra("DEV_NAME", "Porch"));
        String fail = pairing.getString(R.string.add_device_step2_2_wifi_setup_fail_title);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(fail));
        // The failure is cleared before the retry, so the second read lists the serial and pairing
        // can finish.
        porch.failCommand(603, null);
        clickDialogButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pairing.getString(R.string.btn_retry));
        waitFor(() -> pairing.findViewById(R.id.activity_add_station_Btn_finish).isEnabled());
    }

    @Test
    public void yiEyeRetryAfterAFailedListSetsTheStationUpAgain() throws Exception {
        // Runs AsyncTasks on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // logouts end before the retry is tapped
        SimDevices.Device station = EasyCamApi.getInstance().getSimDevices().find(STATION);
        // This time the failure is set at station level, with 1 in place of the sub-device case's
        // 0.
        station.failCommand(603, 1);
        AddDeviceStep2_4_Yeiye_Activity connect = start(AddDeviceStep2_4_Yeiye_Activity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddDeviceStep2_4_Yeiye_Activity.class).putExtra("UID", STATION).putExtra("DEV_TYPE", 14).putExtra("PASSWORD", "123456"));
        String fail = connect.getString(R.string.add_device_step2_2_wifi_setup_fail_title);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(fail));
        station.failCommand(603, null);
        clickDialogButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), connect.getString(R.string.btn_retry));
        // A successful retry moves on to the naming screen; peek leaves the intent in the queue
        // for the assertion below.
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        assertEquals(AddDeviceStep3_2Activity.class.getName(), shadowOf(connect).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(1, station.state().getInt("batType")); // set up as a station: no camera settings were written
    }

    @Test
    public void alarmMessagesListTheEventsAndACardOpensThePictureToSave() throws Exception {
        SimDevices.Device station = EasyCamApi.getInstance().getSimDevices().find(STATION);
        // Registers Garage with the simulated station by calling SimSetPairedDevName directly, so
        // the station knows the MAC that the row below saves.
        new SimSetPairedDevName().run(station, 0, 0, new JSONObject().put("devMac", "A0:B1:C2:00:00:03")
                .put("devName", "Garage").put("devType", 770), new JSONObject());
        ContentValues v = new ContentValues();
        v.put("devType", 14);
        v.put("uid", STATION);
        v.put("password", station.password());
        // The row lists only Garage, so slot 0 of the grid is Garage.
        v.put("pairedDevList", "[{\"mDevMac\":\"A0:B1:C2:00:00:03\",\"mDevName\":\"Garage\",\"mDevSn\":\"SIMSN0000003\",\"mDevType\":770,\"mOnlineStatus\":1}]");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(v);
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        stationGrid(home).getChildAt(0).findViewById(R.id.iv_device_list_item_img).performClick();
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), live.getComponent().getClassName());
        // The tile opens the live view for the sub-device by its serial, passed in the SN extra.
        assertEquals("SIMSN0000003", live.getStringExtra("SN"));
        stationGrid(home).getChildAt(0).findViewById(R.id.btn_device_alarm).performClick();
        StationMessageActivity messages = next(home, StationMessageActivity.class);
        RecyclerView list = messages.findViewById(R.id.rv_station_message);
        // Messages load in the background, and three events are expected before the rows are laid
        // out.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(messages.getString(R.string.msg_type_ring),
                ((TextView) list.getChildAt(0).findViewById(R.id.tx_station_message_adapter_context_title)).getText().toString());
        assertEquals(messages.getString(R.string.doorbell_setting_pir),
                ((TextView) list.getChildAt(2).findViewById(R.id.tx_station_message_adapter_context_title)).getText().toString());
        // Only the end of the context line is compared, so whatever comes before the " | " may
        // vary.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tx_station_message_adapter_context)).getText().toString()
                .endsWith(" | Someone rang Garage. View"));

        list.getChildAt(0).findViewById(R.id.CardView_station_message_adapter_layout).performClick();
        StationMessagePhotoActivity photo = next(messages, StationMessagePhotoActivity.class);
        click(photo, R.id.rb_message_photo_save);
        assertEquals(photo.getString(R.string.station_message_save_photo), ShadowToast.getTextOfLatestToast());
        // The saved picture goes to the app's recording directory under Messages, named from the
        // serial and event; File.length returns 0 for a missing file, so this checks both that it
        // exists and that it has content.
        File album = new File(Paths.getRecordingDirectory(photo, Paths.getAppName(photo)), "Messages/SIMSN0000003_evt1.jpg.jpg");
        assertTrue(album.length() > 0);
    }
}
