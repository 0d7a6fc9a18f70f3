/*
 * Lists the alarm messages of one station sub-device. onCreate builds the list over mMessages and
 * starts a MessageConnector with the UID, MAC and password from the intent. A successful connect
 * sends ESGetMessageCommand on the reported line, and showMessages stores each decodable thumbnail
 * in FileCache and refills the list. The line id returned by start is kept in mLineId, so
 * onDestroy can log out of the station on a background thread. Tapping a card or its preview opens
 * the picture with a shared-element transition.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESGetMessageCommand;
import com.rallaria.easycamsdk.ESGetMessageParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceMessageAdapter;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;

import java.io.File;
import java.util.ArrayList;

/**
 * The alarm messages (ring and PIR events) of a station's sub-device: read from the station
 * (ESGetMessageCommand over a line to the sub-device, UID + MAC), thumbnails kept in FileCache
 * under their url. A card opens the picture in StationMessagePhotoActivity.
 */
public class StationMessageActivity extends SwipeBackBaseActivity {

    /**
     * This list is shared with the adapter. showMessages refills the same instance in place, and
     * the click callback reads from it by position, so it must not be replaced.
     */
    private final ArrayList<ESGetMessageParam.MsgListBean> mMessages = new ArrayList<>();
    private DeviceMessageAdapter mAdapter;
    private TextView mState;
    /**
     * Stays -1 until start returns. onDestroy logs out only for a value of 0 or more.
     */
    private int mLineId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.station_message_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mState = findViewById(R.id.tv_station_message_state);
        RecyclerView list = findViewById(R.id.rv_station_message);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceMessageAdapter(mMessages, this, getIntent().getStringExtra("DEV_NAME"));
        // Only the card and the preview ids open the photo screen; every other click id is
        // ignored.
        mAdapter.setClickCallBack((pos, id, view) -> {
            if (id == DeviceMessageAdapter.ONCLICK_ID_DELETE_CARDVIEW || id == DeviceMessageAdapter.ONCLICK_ID_PREVIEW) {
                // The cached file is named after the thumbnail's url.
                String url = new File(mMessages.get(pos).getmThumbailUrl()).getName();
                Intent i = new Intent(this, StationMessagePhotoActivity.class).putExtra("url", url);
                // The tapped view and the photo screen share VIEW_NAME_HEADER_IMAGE, so the
                // thumbnail animates into the full picture.
                startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view,
                        StationMessagePhotoActivity.VIEW_NAME_HEADER_IMAGE).toBundle());
            }
        });
        list.setAdapter(mAdapter);

        // start returns the line id, which is kept for the logout. The connect outcome arrives
        // later through MessageConnector's callbacks.
        mLineId = new MessageConnector().start(7, getIntent().getStringExtra("UID"), getIntent().getStringExtra("MAC"),
                getIntent().getStringExtra("PASSWORD"), 30000, 0, 0);
    }

    private void showMessages(ESGetMessageParam param) {
        FileCache cache = new FileCache(this);
        // Date of the previous message. It starts as null, so equals fails for the first message
        // and that message always shows its date.
        String lastDate = null;
        mMessages.clear();
        for (ESGetMessageParam.MsgListBean m : param.getMsgList()) {
            Bitmap bmp = ImageFileCache.ByteToBitMap(m.getThumbnailData());
            // The url is replaced by the cached file's path only when the thumbnail decodes and is
            // saved. Otherwise the message keeps the url it came with.
            if (bmp != null && cache.saveMessageBitmap(bmp, m.getmThumbailUrl())) {
                m.setmThumbailUrl(cache.getMessageThumbnailPath(m.getmThumbailUrl()));
            }
            // Messages stay in the order the station sends them, and a date shows only where it
            // differs from the previous one. For example, dates A, A, B give true, false, true.
            m.isShowMsgTime = !m.getMsgDate().equals(lastDate);
            lastDate = m.getMsgDate();
            mMessages.add(m);
        }
        // An empty result shows the empty-list text; any other result clears the state line.
        mState.setText(mMessages.isEmpty() ? getString(R.string.station_message_empty) : "");
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // A negative id means start gave no line, so there is nothing to log out.
        if (mLineId >= 0) {
            int line = mLineId;
            // The logout runs on its own thread rather than on the main thread during destruction.
            new Thread(() -> EasyCamApi.getInstance().logoutStation(line)).start();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class MessageConnector extends ESPeerConnector {
        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int battery, int result) {
            // A connect result that arrives after the screen is closing is dropped.
            if (isFinishing()) {
                return;
            }
            // Any non-zero result counts as a failed connect, and no message command is sent.
            if (result != 0) {
                mState.setText(R.string.station_message_load_fail);
                return;
            }
            // The message command goes out on the line id this result reports.
            ECCommander.getInstance().send(new ESGetMessageCommand(lineId, new ESGetMessageParam()) {
                @Override
                protected void onCommandSuccess(ESGetMessageCommand command, ESGetMessageParam param) {
                    if (!isFinishing()) {
                        showMessages(param);
                    }
                }

                @Override
                protected void onCommandFail(int errorCode) {
                    mState.setText(R.string.station_message_load_fail);
                }
            });
        }

        @Override
        protected void onPreparedConnection(int lineId, String uid) {
        }

        @Override
        protected void onConnectCancelled(String uid, boolean isTimeout) {
            // A cancelled connect and a timed-out one both show the same load-failure text.
            if (!isFinishing()) {
                mState.setText(R.string.station_message_load_fail);
            }
        }
    }
}
