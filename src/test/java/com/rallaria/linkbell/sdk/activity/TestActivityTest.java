package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.rallaria.linkbell.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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
}
