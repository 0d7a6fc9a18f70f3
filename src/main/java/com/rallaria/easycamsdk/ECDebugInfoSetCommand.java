/*
 * Writes the device's log level and log saving (command id 721) from an ECDebugInfoParam and
 * reports the outcome through overridable callbacks. ECCommander.send takes getMessage and later
 * routes the reply to onCommandResult. That method checks the handle and posts only the result
 * code to the CommandHandler. The handler calls onCommandSuccess for 0 and onCommandFail
 * otherwise, and cancels the 15 s timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the device's remote log level and log saving. Same pattern as ECSetPtzCommand: the 15 s timer starts in the constructor, results reach
 * onCommandSuccess/onCommandFail on the constructing thread.
 */
public class ECDebugInfoSetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECDebugInfoParam mParam;
    private final CommandHandler commandHandler;

    public ECDebugInfoSetCommand(int handle, ECDebugInfoParam param) {
        this.mHandle = handle;
        this.mParam = param;
        commandHandler = new CommandHandler(this);
        // The timeout is counted from construction.
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // A reply for another handle posts nothing, so the timeout later reports 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // The reply body is not read; the param goes back exactly as it was sent.
        Message m = new Message();
        m.what = what;
        m.obj = mParam;
        commandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errorCode) {
        Message m = new Message();
        // Always -2; errorCode is dropped.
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
            cmdObj.put("cmdId", 721);
            // toJson adds only logLevel and saveLog: level 3 with saving on gives cmdId 721,
            // logLevel 3, saveLog 1; productName is never sent.
            mParam.toJson(cmdObj);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECDebugInfoSetCommand command, ECDebugInfoParam param) {
    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's result code.
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        private static final int TIME_OUT = 10;
        private ECDebugInfoSetCommand mContext;

        CommandHandler(ECDebugInfoSetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECDebugInfoParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            // A posted result cancels the timeout, so a real answer is not followed by
            // onCommandFail(10).
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
