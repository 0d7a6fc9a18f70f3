package com.rallaria.easycamsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ECCommandTest {
    private static final String DB = "LBCS-000001-SIMDB";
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
        final int[] r = {-1, 99};
        ECPeerConnector c = new ECPeerConnector() {
            @Override
            protected void onConnectResult(int handle, String u, int token, int charging, int bat, int error) {
                r[1] = error;
            }
        };
        r[0] = c.start(7, uid, password, "192.168.0.255", 30000, 0, 0);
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
        assertEquals(0, connect(DB, "123456")[1]);
        assertEquals(-2, connect(DB, "654321")[1]);
        assertEquals(-1, connect("LBCS-999999-NONE", "123456")[1]);
    }

    @Test
    public void setIsKeptAndReadBackThenFactoryResetRestoresIt() throws Exception {
        int handle = connect(DB, "123456")[0];
        ECDevInfoParam set = new ECDevInfoParam();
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

        ECCommander.getInstance().send(new ECRestoreToFactoryCommand(handle, new ECRestoreToFactoryParam()));
        idle();
        assertEquals(5, device.state().getInt("ringVolume"));
    }

    @Test
    public void deviceErrorAndTimeoutReachOnCommandFail() {
        int handle = connect(DB, "123456")[0];
        SimDevices.Device device = EasyCamApi.getInstance().getSimDevices().find(DB);
        device.failCommand(600, 3);
        ECCommander.getInstance().send(getCommand(handle));
        idle();
        assertEquals(3, mResult[0]);

        mResult[0] = null;
        device.failCommand(600, SimDevices.NO_ANSWER);
        ECCommander.getInstance().send(getCommand(handle));
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(mResult[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(10, mResult[0]);
    }
}
