package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jeek.calendar.widget.calendar.month.MonthCalendarView;
import com.jeek.calendar.widget.calendar.month.MonthView;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.StreamView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SdCardPlaybackTest {
    private static final String UID = "LBCS-000001-SIMDB";
    private ActivityController<VthreeRemoteSdCardActivity> mController;

    @Before
    public void saveDevice() {
        SimDevices.reload();
        ContentValues values = new ContentValues();
        values.put("devType", 0);
        values.put("devName", "Front Door");
        values.put("uid", UID);
        values.put("password", "123456");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(values);
    }

    private VthreeRemoteSdCardActivity open() {
        mController = Robolectric.buildActivity(VthreeRemoteSdCardActivity.class,
                new Intent().putExtra("UID", UID)).setup();
        idle();
        return mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static MonthView openCalendar(VthreeRemoteSdCardActivity a) {
        a.findViewById(R.id.rl_calendar_layout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MonthCalendarView calendar = dialog.findViewById(R.id.MonthCalendarView);
        return calendar.getCurrentMonthView();
    }

    private static List<Integer> markedDays(MonthView month) {
        List<Integer> days = new ArrayList<>();
        for (int r = 0; r < month.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) month.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                if (cell.isActivated()) {
                    days.add(Integer.parseInt(cell.getText().toString()));
                }
            }
        }
        return days;
    }

    @Test
    public void calendarMarksTheDaysWithRecordings() throws Exception {
        VthreeRemoteSdCardActivity a = open();
        MonthView month = openCalendar(a);
        idle();
        assertEquals(List.of(3, 9, 21), markedDays(month));
    }
}
