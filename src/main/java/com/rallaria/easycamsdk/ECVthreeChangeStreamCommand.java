/*
 * Sends cmdId 686 with the stream type from an ECVthreeChangeStreamParam and reports back through
 * onCommandSuccess or onCommandFail. onCommandResult copies the streamType the device returns into
 * that param and posts it, with the result code, to CommandHandler. The handler chooses the
 * callback and then cancels the 15 s timeout set in the constructor. If the timeout is handled
 * first, onCommandFail gets 10.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches a V3 camera's live stream (HD / smooth). One-shot command in ECSetPtzCommand's pattern (15 s timeout, counted from creation).
 */
public class ECVthreeChangeStreamCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECVthreeChangeStreamParam mParam;
    private final CommandHandler commandHandler;

    public ECVthreeChangeStreamCommand(int handle, ECVthreeChangeStreamParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // Only the reply for this command's handle goes on; others leave the timer running.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (what == 0 && data != null) {
            try {
                JSONObject reply = new JSONObject(data);
                // The current type is the optInt default, so a reply without streamType keeps the
                // requested value: for example, 1 stays 1 (smooth).
                mParam.setmStreamType(reply.optInt("streamType", mParam.getmStreamType()));
            } catch (JSONException e) {
                Log.e("LinkBell", "Parse json fail:" + e.getMessage());
            }
        }
        Message m = new Message();
        m.what = what;
        m.obj = mParam;
        // Posting hands the param to the handler thread. A parse error above was only logged, so
        // code 0 still leads to onCommandSuccess with the requested type.
        commandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errorCode) {
        Message m = new Message();
        // The task's errorCode is replaced by -2.
        m.what = -2;
        commandHandler.sendMessage(m);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmdId", 686);
            cmdObj.put("streamType", mParam.getmStreamType());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECVthreeChangeStreamCommand command, ECVthreeChangeStreamParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's response code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECVthreeChangeStreamCommand mContext;

        public CommandHandler(ECVthreeChangeStreamCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECVthreeChangeStreamParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
