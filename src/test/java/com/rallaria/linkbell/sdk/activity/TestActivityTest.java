package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.os.Looper;

import com.rallaria.linkbell.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The decoder test screen on the stand-in's stream (its placeholder UID is a simulated device). */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static boolean logged(String text) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LinkBell")) {
            if (l.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LinkBell")) {
            if (l.msg.startsWith(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theStreamGoesThroughTheFrameQueueToTheHardwareDecoder() throws Exception {
        ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
        for (int i = 0; i < 100 && !logged("start hw decoder"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the first frame created the decoder", logged("Init hw decoder"));
        assertTrue("the frame queue handed a frame to the decoder", logged("start hw decoder"));

        c.get().findViewById(R.id.test_iv_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, c.get().getRequestedOrientation());
        c.pause().stop().destroy();
    }

    @Test
    public void framesGoOnWhileTheDecoderHoldsAllItsInputBuffers() throws Exception {
        ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
        for (int i = 0; i < 100 && !logged("start hw decoder"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Field f = TestActivity.class.getDeclaredField("mMediaCodec");
        f.setAccessible(true);
        MediaCodec codec = (MediaCodec) f.get(c.get());
        while (codec.dequeueInputBuffer(0) >= 0) {
            // the decoder keeps every input buffer
        }
        int taken = count("start hw decoder");
        for (int i = 0; i < 400 && count("start hw decoder") < taken + 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the queue thread takes later frames", count("start hw decoder") >= taken + 3);
        c.pause().stop().destroy();
    }
}
