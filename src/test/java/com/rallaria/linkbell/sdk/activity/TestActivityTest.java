/*
 * Runs TestActivity on its built-in stream and checks, through messages logged under the LinkBell
 * tag, that frames reach the hardware decoder, including when the decoder holds every input
 * buffer. waitFor alternates between draining the main looper and sleeping so the decoder's
 * threads can progress, and the assertions then count log lines with count.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.os.Looper;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.philips.DeviceSettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** The decoder test screen on the stand-in's stream (its placeholder UID is a simulated device). */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static boolean logged(String text) {
        return count(text) > 0;
    }

    /** Lets the main looper and the decoder's threads run until done holds, for at most tries × 50 ms. */
    private static void waitFor(int tries, BooleanSupplier done) throws InterruptedException {
        // done is checked before each round; on timeout the method returns quietly, so the
        // assertions that follow are what fail.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LinkBell")) {
            // A prefix match also counts messages that carry extra details after the text.
            if (l.msg.startsWith(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theStreamGoesThroughTheFrameQueueToTheHardwareDecoder() throws Exception {
        ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
        waitFor(100, () -> logged("start hw decoder"));
        assertTrue("the first frame created the decoder", logged("Init hw decoder"));
        assertTrue("the frame queue handed a frame to the decoder", logged("start hw decoder"));

        c.get().findViewById(R.id.test_iv_full).performClick();
        // The full-screen button switches the activity to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, c.get().getRequestedOrientation());
        c.pause().stop().destroy();
    }

    @Test
    public void framesGoOnWhileTheDecoderHoldsAllItsInputBuffers() throws Exception {
        ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
        waitFor(100, () -> logged("start hw decoder"));
        // DeviceSettingsTest.field reads the private mMediaCodec field by name.
        MediaCodec codec = (MediaCodec) DeviceSettingsTest.field(c.get(), "mMediaCodec");
        // dequeueInputBuffer(0) does not wait and returns a negative value once no buffer is free;
        // the taken buffers are never queued back.
        while (codec.dequeueInputBuffer(0) >= 0) {
            // the decoder keeps every input buffer
        }
        int taken = count("start hw decoder");
        // At least three more frames must get through, within 400 rounds of about 50 ms each.
        waitFor(400, () -> count("start hw decoder") >= taken + 3);
        assertTrue("the queue thread takes later frames", count("start hw decoder") >= taken + 3);
        c.pause().stop().destroy();
    }
}
