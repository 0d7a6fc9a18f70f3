/*
 * Sends one pan-tilt move to a device session and reports its outcome once through overridable
 * callbacks. getMessage builds the JSON request. The response and send-failure callbacks post
 * message codes to a Handler, which also holds a 15-second timeout scheduled at construction, and
 * the Handler chooses success or failure.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECSetPtzCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private  int mHandle;
    private  ECSetPtzParam mParam;
    private final CommandHandler commandHandler;

    public ECSetPtzCommand( int handle, ECSetPtzParam mParam){
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler  =new CommandHandler(this);
        // The Handler binds to the constructing thread's Looper, so construction must happen on a
        // thread that has one; the 15 s clock starts here, not at send.
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // Responses for other sessions are dropped, leaving the timeout armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        Message m = new Message();
        m.what = what;
        m.obj =mParam;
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
            cmdObj.put("cmdId", 624);
            // A null mParam throws NullPointerException here, which the JSONException catch does
            // not cover.
            cmdObj.put("PtzDirection", mParam.getmPtzType());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }
    protected void onCommandSuccess(ECSetPtzCommand command, ECSetPtzParam param) {

    }
    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the server
     *            response code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECSetPtzCommand mContext;

        public CommandHandler(ECSetPtzCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                // 命令执行成功
                mContext.onCommandSuccess(mContext, (ECSetPtzParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            // Example: response code 0 calls onCommandSuccess and then clears the pending timeout,
            // so onCommandFail(10) never follows.
            if (what != TIME_OUT) {
                // 已收到结果，则移除超时回调
                removeMessages(TIME_OUT);
            }
        }
    }
}
