/*
 * Shows the messages from MessageStore, each labelled with its device's saved name, and opens live
 * view when a ring-type entry is tapped. onResume rebuilds the whole list each time, so new
 * messages and renamed devices appear on return. The adapter shares mMsgList, which is filled in
 * place.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.MessageListAdapter;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.MessageStore;

import java.util.ArrayList;
import java.util.List;

/** The ring and PIR messages the devices sent, newest first; a ring opens that device's live view. */
public class MessageListActivity extends SwipeBackBaseActivity {
    /**
     * Shared by reference with MessageListAdapter, so it is cleared and refilled rather than
     * replaced.
     */
    private final List<MsgItemInfo> mMsgList = new ArrayList<>();
    private MessageListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_menu_messages);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        RecyclerView list = findViewById(R.id.rv_message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MessageListAdapter(this, mMsgList);
        mAdapter.setOnItemClickListener(new MessageListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                MsgItemInfo item = mMsgList.get(index);
                // Only event ids 0 through 2 inclusive open live view; taps on any other id are
                // ignored.
                if (item.mEventId >= 0 && item.mEventId <= 2) {
                    openLiveView(item.mUid);
                }
            }

            // Long presses are accepted but have no effect.
            @Override
            public void onItemLongClick(View view, int index) {
            }
        });
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMsgList.clear();
        mMsgList.addAll(MessageStore.list(this));
        // One helper serves the lookups for every message: each cursor is closed per item, and the
        // helper is closed once at the end.
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        try {
            for (MsgItemInfo item : mMsgList) {
                try (Cursor c = db.query(item.mUid)) {
                    // Falls back to the UID when no saved device matches it.
                    item.mDevName = c.moveToFirst() ? c.getString(2) : item.mUid;
                }
            }
        } finally {
            db.close();
        }
        findViewById(R.id.tv_message_list_empty).setVisibility(mMsgList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /** As the home screen's device row opens it. */
    private void openLiveView(String uid) {
        // Name, credentials and type are read fresh from the database; if the device is no longer
        // saved, the tap does nothing.
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        try (Cursor c = db.query(uid)) {
            if (!c.moveToFirst()) {
                return;
            }
            Intent intent = new Intent(this, RingActivity.class);
            intent.putExtra("FROM", "DEVICE_LIST");
            intent.putExtra("DEV_NAME", c.getString(2));
            intent.putExtra("UID", uid);
            intent.putExtra("USERNAME", c.getString(4));
            intent.putExtra("PASSWORD", c.getString(5));
            intent.putExtra("DEV_TYPE", c.getInt(1));
            startActivity(intent);
        } finally {
            db.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true marks the up press as handled, so the superclass does not act on it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
