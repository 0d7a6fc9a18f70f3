/*
 * Sends cmdId 680 with the enable and isClose flags of an ECTalkControlParam, then stores the
 * device's openTalkResult in that same param. onCommandResult posts the result code and param to
 * CommandHandler, which calls onCommandSuccess for 0 and onCommandFail otherwise. Unlike the other
 * commands here, the failure callback also receives the param. The first non-timeout message
 * handled removes the 15 s TIME_OUT message posted by the constructor.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens or closes the two-way talk channel. One-shot command in ECSetPtzCommand's pattern (15 s timeout, counted from creation).
 */
public class ECTalkControlCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECTalkControlParam mParam;
    private final CommandHandler commandHandler;

    public ECTalkControlCommand(int handle, ECTalkControlParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // Without a body, the param keeps its previous openTalkResult. With a body that lacks the
        // key, optInt gives 0, which the field comment counts as busy rather than granted.
        if (what == 0 && data != null) {
            try {
                JSONObject reply = new JSONObject(data);
                mParam.setOpenTalkResult(reply.optInt("openTalkResult"));
            } catch (JSONException e) {
                Log.e("LinkBell", "Parse json fail:" + e.getMessage());
            }
        }
        Message m = new Message();
        m.what = what;
        m.obj = mParam;
        commandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errorCode) {
        Message m = new Message();
        m.what = -2;
        // -2 replaces the task's errorCode.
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
            cmdObj.put("cmdId", 680);
            // Both flags are always sent, in any combination; the code does not check that they
            // agree.
            cmdObj.put("enable", mParam.getIsEnable());
            cmdObj.put("isClose", mParam.ismIsClose());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's response code.
     */
    protected void onCommandFail(int errorCode, ECTalkControlParam param) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECTalkControlCommand mContext;

        public CommandHandler(ECTalkControlCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECTalkControlParam) msg.obj);
            } else {
                // Failures, including the timeout and the -2 from a send failure, pass mParam
                // directly because those messages carry no obj.
                mContext.onCommandFail(what, mContext.mParam);
            }
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
