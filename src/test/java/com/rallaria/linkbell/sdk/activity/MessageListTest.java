package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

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
    public void noEventsShowsTheEmptyText() {
        MessageListActivity messages = openMessages();
        assertEquals(0, ((RecyclerView) messages.findViewById(R.id.rv_message_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_message_list_empty).getVisibility());
    }
}
