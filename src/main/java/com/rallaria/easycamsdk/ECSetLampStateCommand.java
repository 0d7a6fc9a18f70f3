/*
 * Sends command 683 with lampState, and reads the state the device reports back into the same
 * ECSetOpenLampParam. The constructor arms a 15 s timeout. onCommandResult and onCommandSendFail
 * post to the Handler. handleMessage calls onCommandSuccess for code 0 and onCommandFail
 * otherwise, and removes the timer after any real result.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the lamp (LED fill light) on (1) or off (0). One-shot command in ECSetPtzCommand's pattern (15 s timeout, counted from creation).
 */
public class ECSetLampStateCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECSetOpenLampParam mParam;
    private final CommandHandler commandHandler;

    public ECSetLampStateCommand(int handle, ECSetOpenLampParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        // Counted from construction; with no answer onCommandFail(10) arrives 15 s later.
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // Mismatched replies are dropped and post nothing.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // Only a successful, non-null reply is parsed; otherwise the param keeps the state that
        // was sent.
        if (what == 0 && data != null) {
            try {
                JSONObject reply = new JSONObject(data);
                // If the reply lacks lampState, the sent value stays, so success reports the
                // requested state.
                mParam.setmLampState(reply.optInt("lampState", mParam.getmLampState()));
            } catch (JSONException e) {
                // Parse errors are logged only; the code is still posted, so 0 still reports
                // success.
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
        // Every send failure is reported as -2.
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
            cmdObj.put("cmdId", 683);
            // 1 turns the lamp on and 0 turns it off; the value is sent as held.
            cmdObj.put("lampState", mParam.getmLampState());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECSetLampStateCommand command, ECSetOpenLampParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's response code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECSetLampStateCommand mContext;

        public CommandHandler(ECSetLampStateCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECSetOpenLampParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            if (what != TIME_OUT) {
                // After a non-timeout result the pending timeout is cancelled.
                removeMessages(TIME_OUT);
            }
        }
    }
}
