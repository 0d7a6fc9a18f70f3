/*
 * Sends a cmdId 684 request with the siren type and repeat count from an ECStartPlaySirenParam,
 * and reports success or failure through overridable callbacks. onCommandResult writes the
 * sirenType the device echoes back into the same param and posts it to CommandHandler. The
 * handler's handleMessage picks onCommandSuccess for code 0 and onCommandFail otherwise. The
 * TIME_OUT message reports code 10 after 15 s unless another message for this command is handled
 * first and removes it.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the device's siren. One-shot command in ECSetPtzCommand's pattern (15 s timeout, counted from creation).
 */
public class ECStartPlaySirenCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECStartPlaySirenParam mParam;
    private final CommandHandler commandHandler;

    public ECStartPlaySirenCommand(int handle, ECStartPlaySirenParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // Mismatched handles return early, so only this command's reply stops the timer.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // A null body on success skips parsing, and the param keeps the requested type. A missing
        // sirenType key also keeps it, since the current value is the optInt default.
        if (what == 0 && data != null) {
            try {
                JSONObject reply = new JSONObject(data);
                mParam.setSirenType(reply.optInt("sirenType", mParam.getSirenType()));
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
        // The errorCode given by the task is dropped; callers only see -2.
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
            cmdObj.put("cmdId", 684);
            cmdObj.put("sirenType", mParam.getSirenType());
            cmdObj.put("repeatTimes", mParam.getRepeatTimes());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECStartPlaySirenCommand command, ECStartPlaySirenParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's response code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECStartPlaySirenCommand mContext;

        public CommandHandler(ECStartPlaySirenCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                // The cast matches the m.obj set in onCommandResult. The send-fail and timeout
                // messages carry no object, and they go to onCommandFail, which takes none.
                mContext.onCommandSuccess(mContext, (ECStartPlaySirenParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
