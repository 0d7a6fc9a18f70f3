/*
 * Runs the camera SDK's connectors and commands against simulated devices under Robolectric. Each
 * test logs in through ECPeerConnector or ESPeerConnector, sends commands via the ECCommander
 * singleton, and idles the main looper so answers and callbacks run. Timeouts are reached by
 * moving the looper's fake clock forward. SimDevices.reload before each test restores device
 * state, so values set in one test don't carry into the next.
 */
package com.rallaria.easycamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ECCommandTest {
    private static final String DB = "LBCS-000001-SIMDB";
    /**
     * The last callback's result: the param on success, or the Integer error code on failure.
     */
    private final Object[] mResult = new Object[1];

    @Before
    public void setUp() {
        SimDevices.reload();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through a connector as the screens do; returns {handle, login result}. */
    private static int[] connect(String uid, String password) {
        // Handle -1 and result 99 until the connector reports. The result stays 99 if
        // onConnectResult never ran.
        final int[] r = {-1, 99};
        ECPeerConnector c = new ECPeerConnector() {
            @Override
            protected void onConnectResult(int handle, String u, int token, int charging, int bat, int error) {
                r[1] = error;
            }
        };
        r[0] = c.start(7, uid, password, "192.168.0.255", 30000, 0, 0);
        // The login result comes back as a posted message, so it is seen only after idling.
        idle();
        return r;
    }

    private ECDevInfoGetCommand getCommand(int handle) {
        return new ECDevInfoGetCommand(handle, new ECDevInfoParam()) {
            @Override
            protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
                mResult[0] = param;
            }

            @Override
            protected void onCommandFail(int errorCode) {
                mResult[0] = errorCode;
            }
        };
    }

    @Test
    public void loginAnswersMatchWrongPasswordAndUnknownUid() {
        // The simulated devices answer 0 for success, -2 for a wrong password and -1 for an
        // unknown uid.
        assertEquals(0, connect(DB, "123456")[1]);
        assertEquals(-2, connect(DB, "654321")[1]);
        assertEquals(-1, connect("LBCS-999999-NONE", "123456")[1]);
    }

    @Test
    public void setIsKeptByTheDeviceAndReadBack() throws Exception {
        int handle = connect(DB, "123456")[0];
        ECDevInfoParam set = new ECDevInfoParam();
        // Only ringVolume is set; the check below shows micVolume keeps the device's value of 7.
        set.setRingVolume(2);
        ECCommander.getInstance().send(new ECDevInfoSetCommand(handle, set));
        idle();
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        assertEquals(2, device.state().getInt("ringVolume"));
        assertEquals(7, device.state().getInt("micVolume"));

        ECCommander.getInstance().send(getCommand(handle));
        idle();
        ECDevInfoParam read = (ECDevInfoParam) mResult[0];
        assertEquals(2, read.getRingVolume());
        assertEquals("1.0.0", read.getFWVerName());
        assertEquals(0, read.getCapability().getDevType());
    }

    @Test
    public void pirAndLedSettingsAreReadBackUnderTheNamesTheyWereSentWith() {
        int handle = connect("LBCS-000003-SIMCAM", "123456")[0];
        ECPIRInfoParam pir = new ECPIRInfoParam();
        pir.setEnable(false);
        pir.setmAiDetType(2);
        // 4294967295 is the largest unsigned 32-bit value. The read-back check would catch it
        // being cut to an int anywhere on the round trip.
        pir.setmAiDetRoi(java.util.Arrays.asList(1L, 4294967295L));
        ECCommander.getInstance().send(new ECSetPIRInfoCommand(handle, pir));
        ECLedFillLightParam led = new ECLedFillLightParam();
        led.setmIntensity(80);
        ECCommander.getInstance().send(new ECSetLedFillLightSettingCommand(handle, led));
        idle();

        ECPIRInfoParam pirRead = new ECPIRInfoParam();
        // Set to true first, so the later false proves the read overwrote it.
        pirRead.setEnable(true);
        ECCommander.getInstance().send(new ECGetPIRInfoCommand(handle, pirRead));
        ECLedFillLightParam ledRead = new ECLedFillLightParam();
        ECCommander.getInstance().send(new ECGetLedFillLightSettingCommand(handle, ledRead));
        idle();
        assertEquals(false, pirRead.isEnable());
        assertEquals(2, pirRead.getmAiDetType());
        assertEquals(java.util.Arrays.asList(1L, 4294967295L), pirRead.getmAiDetRoi());
        assertEquals(80, ledRead.getmIntensity());
        // Mode was never sent, so 0 comes from the device.
        assertEquals(0, ledRead.getmMode());
    }

    @Test
    public void stationListsItsPairedDevices() {
        ESPeerConnector c = new ESPeerConnector();
        int handle = c.start(7, "LBCS-000004-SIMBS", "", "123456", 30000, 0, 0);
        idle();
        ESDevListParam list = new ESDevListParam();
        ECCommander.getInstance().send(new ESGetDevListCommand(handle, list));
        idle();
        // The station reports two paired devices, each with its MAC, serial and type.
        assertEquals(2, list.getDevList().size());
        assertEquals("A0:B1:C2:00:00:01", list.getDevList().get(0).mDevMac);
        assertEquals("SIMSN0000002", list.getDevList().get(1).mDevSn);
        assertEquals(769, list.getDevList().get(1).mDevType);
    }

    /** Runs the first attempt's answer, prepared and cancelled messages; the second attempt's timeout stays queued. */
    private static void assertTimeoutOutlivesTheOldCancel() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 3; i++) {
            looper.runOneTask();
        }
        // The last scheduled task is due exactly 30000 ms from now, the timeout the second start
        // was given. So the first attempt's cancel left the new timeout in place.
        assertEquals(SystemClock.uptimeMillis() + 30000, looper.getLastScheduledTaskTime().toMillis());
        // idle runs what is due now without moving the clock, so the timeout stays pending.
        idle();
    }

    @Test
    public void cancelThenStartKeepsTheNewAttemptsTimeout() {
        ESPeerConnector station = new ESPeerConnector();
        station.start(7, "LBCS-000004-SIMBS", "", "123456", 30000, 0, 0);
        station.cancel();
        station.start(7, "LBCS-000004-SIMBS", "", "123456", 30000, 0, 0);
        assertTimeoutOutlivesTheOldCancel();

        ECPeerConnector cam = new ECPeerConnector();
        cam.start(7, DB, "123456", "192.168.0.255", 30000, 0, 0);
        cam.cancel();
        cam.start(7, DB, "123456", "192.168.0.255", 30000, 0, 0);
        assertTimeoutOutlivesTheOldCancel();
    }

    @Test
    public void deviceErrorAndTimeoutReachOnCommandFail() {
        int handle = connect(DB, "123456")[0];
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        // The next get is answered with error 3, which must reach onCommandFail unchanged.
        device.failCommand(600, 3);
        ECCommander.getInstance().send(getCommand(handle));
        idle();
        assertEquals(3, mResult[0]);

        mResult[0] = null;
        device.failCommand(600, SimDevices.NO_ANSWER);
        ECCommander.getInstance().send(getCommand(handle));
        // With no answer, nothing arrives in the first 14 s. Within the next second the command
        // fails with error 10.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(mResult[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(10, mResult[0]);
    }
}
