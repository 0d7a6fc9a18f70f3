/*
 * Drives the message list end to end under Robolectric. A device row is saved, the service is
 * started and the push simulator raises a ring event and then a motion event; after that, the home
 * screen's messages menu opens MessageListActivity. The first test checks the row order, the row
 * texts, and that tapping the ring row starts RingActivity with the saved UID and password. The
 * second test checks that the empty text shows when there are no events.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.push.SimPushServer;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    private static final String UID = "LBCS-000001-SIMDB";

    /**
     * Follows the intent that the messages menu item starts rather than launching the list
     * directly, so the list gets whatever extras the home screen adds. The RecyclerView is
     * measured and laid out by hand at 1080 x 1920 because Robolectric draws nothing, and without
     * a layout pass the list has no child rows for getChildAt to return.
     */
    private static MessageListActivity openMessages() {
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_messages));
        Intent next = shadowOf(home).getNextStartedActivity();
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = messages.findViewById(R.id.rv_message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return messages;
    }

    @Test
    public void ringAndPirEventsAreListedNewestFirstAndARingOpensTheLiveView() throws Exception {
        ContentValues values = new ContentValues();
        values.put("devType", 0);
        values.put("devName", "Front Door");
        values.put("uid", UID);
        values.put("userName", "admin");
        values.put("password", "123456");
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).insert(values);
        Robolectric.setupService(LinkBellService.class);
        // Each push must report delivery, and the main looper is idled after each one so its
        // handling runs before the next push.
        assertTrue(SimPushServer.pressDoorbell(UID));
        shadowOf(Looper.getMainLooper()).idle();
        // A short real pause keeps the ring and the motion event apart in time, which the
        // newest-first order checked below depends on.
        Thread.sleep(5);
        assertTrue(SimPushServer.detectMotion(UID));
        shadowOf(Looper.getMainLooper()).idle();

        MessageListActivity messages = openMessages();
        RecyclerView list = messages.findViewById(R.id.rv_message_list);
        // Newest first: the later motion event is row 0 and the ring is row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(messages.getString(R.string.msg_type_pir), text(list.getChildAt(0), R.id.tv_message_list_item_msg));
        assertEquals(messages.getString(R.string.msg_type_ring), text(list.getChildAt(1), R.id.tv_message_list_item_msg));
        assertEquals("Front Door", text(list.getChildAt(1), R.id.tv_message_list_item_dev_name));
        // Only the length of the time text is checked, not the clock value it shows.
        assertEquals(8, text(list.getChildAt(1), R.id.tv_message_list_item_msg_time).length());

        // Tapping the ring row must start the live view with the UID and password taken from the
        // saved device row.
        list.getChildAt(1).performClick();
        Intent live = shadowOf(messages).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(UID, live.getStringExtra("UID"));
        assertEquals("123456", live.getStringExtra("PASSWORD"));
    }

    /**
     * Reads the text of a view inside one list row; the view with that id must be a TextView, or
     * the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void noEventsShowsTheEmptyText() {
        MessageListActivity messages = openMessages();
        assertEquals(0, ((RecyclerView) messages.findViewById(R.id.rv_message_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_message_list_empty).getVisibility());
    }
}
