/*
 * Sends the factory data held in an ECFactoryDataParam as one JSON request and reports the
 * device's answer through two overridable hooks. The caller builds the command with a session
 * handle, getMessage supplies the request text, and the transport later calls onCommandResult or
 * onCommandSendFail. Each outcome, and the timeout armed in the constructor, becomes a Message for
 * the private handler. The handler calls onCommandSuccess or onCommandFail and then cancels the
 * pending timeout. The param is shared: the reply's result is written into the same object the
 * caller passed in.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes factory data (P2P UID, password, WiPN key, licence) to the device (test tool). One-shot command in ECSetPtzCommand's pattern (15 s timeout, counted from creation).
 */
public class ECFactoryDataSetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECFactoryDataParam mParam;
    private final CommandHandler commandHandler;

    public ECFactoryDataSetCommand(int handle, ECFactoryDataParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        // Armed at construction, not at sending. The Handler binds to the constructing thread's
        // Looper, so that thread must have one, and both hooks run there.
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // Replies for another session are dropped and leave the timeout armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (what == 0 && data != null) {
            try {
                JSONObject reply = new JSONObject(data);
                // optInt yields 0 when the key is missing, so a reply such as {} sets the result
                // to 0.
                mParam.setResult(reply.optInt("result"));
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
            cmdObj.put("cmdId", 687);
            cmdObj.put("p2pUid", mParam.getP2PUid());
            cmdObj.put("p2pPwd", mParam.getP2PPwd());
            cmdObj.put("wipnKey", mParam.getWiPNKey());
            cmdObj.put("license", mParam.getLicense());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECFactoryDataSetCommand command, ECFactoryDataParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's response code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECFactoryDataSetCommand mContext;

        public CommandHandler(ECFactoryDataSetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECFactoryDataParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
