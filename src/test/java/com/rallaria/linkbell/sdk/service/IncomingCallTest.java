/*
 * Robolectric tests of a doorbell press reaching the app: SimPushServer.pressDoorbell makes
 * LinkBellService, created in setUp, start RingActivity with FROM set to VIDEO_CALL. setUp reloads
 * the simulated devices, stores a Front Door row and creates the service; tearDown clears the
 * stream callback and destroys the ring screen and the service. The tests hang up, answer and show
 * live video, or ring again while the video is live.
 */
package com.rallaria.linkbell.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.push.SimPushServer;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private static final String DOORBELL = "LBCS-000001-SIMDB";
    /**
     * Activities the service starts are recorded on the application, so ring() looks for them
     * there.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<RingActivity> mRing;
    private ServiceController<LinkBellService> mService;

    @Before
    public void setUp() {
        SimDevices.reload();
        ContentValues v = new ContentValues();
        v.put("devType", 0);
        v.put("devName", "Front Door");
        v.put("uid", DOORBELL);
        v.put("userName", "admin");
        v.put("password", "123456");
        new DevListDatabaseHelper(mApp).insert(v);
        // create() runs only the service's onCreate, before any press arrives.
        mService = Robolectric.buildService(LinkBellService.class).create();
    }

    @After
    public void tearDown() {
        // EasyCamApi.getInstance() is shared across tests, so the callback is cleared to keep it
        // from carrying over into the next test.
        EasyCamApi.getInstance().setAVStreamCallback(null);
        if (mRing != null) {
            mRing.pause().stop().destroy();
        }
        mService.destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of 100 ms real sleep plus 100 ms of looper time, so delayed posts run
        // too; after about 15 s the assert below fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private RingActivity ring() {
        // pressDoorbell reports whether the press went out; the call screen's intent is then taken
        // from the application.
        assertTrue(SimPushServer.pressDoorbell(DOORBELL));
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("VIDEO_CALL", call.getStringExtra("FROM"));
        // Stored in mRing so tearDown destroys the screen even if an assert fails.
        mRing = Robolectric.buildActivity(RingActivity.class, call).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mRing.get();
    }

    @Test
    public void doorbellPressOpensCallScreenHangUpClosesAnswerShowsLiveVideo() throws Exception {
        RingActivity first = ring();
        // The title is the stored device name followed by "is ringing".
        assertEquals("Front Door is ringing", ((TextView) first.findViewById(R.id.tv_call_dev_name)).getText().toString());
        first.findViewById(R.id.btn_call_hang_up).performClick();
        assertTrue(first.isFinishing());
        // The first call screen is destroyed before the second ring, so only one is alive.
        mRing.pause().stop().destroy();

        // The closed call left END_RING set; the next ring must still open the call screen
        RingActivity second = ring();
        assertFalse(second.isFinishing());
        second.findViewById(R.id.btn_call_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup player = second.findViewById(R.id.layout_player);
        // The player's first child is the StreamView; a non-null bitmap means a video frame
        // arrived.
        waitFor(() -> ((StreamView) player.getChildAt(0)).getBitmap() != null);
    }

    @Test
    public void doorbellPressDuringLiveViewOnlyShowsTheNotice() throws Exception {
        RingActivity live = ring();
        live.findViewById(R.id.btn_call_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SimPushServer.pressDoorbell(DOORBELL));
        shadowOf(Looper.getMainLooper()).idle();
        // During live view a second press starts no new call screen and only shows the toast.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(live.getString(R.string.SomeBodyPressedTheDoorBell), ShadowToast.getTextOfLatestToast());
    }
}
