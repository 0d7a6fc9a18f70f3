/*
 * Asks the device (cmdId 703) to play one recorded file, optionally shared, and reports the
 * outcome through onCommandSuccess or onCommandFail. getMessage reads the file name and share flag
 * from the param. onCommandResult copies the reply's result, length, picture size and
 * session-number support into that same param, then posts it to CommandHandler. The handler runs
 * the callback on its looper and, for any code but TIME_OUT, removes the pending 15 s timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts playing a recording; the number ECCommander.send returns tags its stream (EasyCamApi.EasyCamPlaybackStreamCallback).
 * One-shot, as ECSetPtzCommand: the 15 s timer starts in the constructor.
 */
public class ECStartPlayRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECStartPlayRecordParam mParam;
    private final CommandHandler commandHandler;

    public ECStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
        this.mHandle = handle;
        this.mParam = param;
        commandHandler = new CommandHandler(this);
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // A reply for another handle is ignored, which leaves the timeout armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (what == 0) {
            try {
                JSONObject reply = new JSONObject(data);
                // optInt and optBoolean fall back to 0 and false. A reply without a result key
                // therefore reads as 0, the success code, so check the other fields before
                // trusting them.
                mParam.setResult(reply.optInt("result"));
                mParam.setTotalTime(reply.optInt("totalTime"));
                mParam.setVideoWidth(reply.optInt("width"));
                mParam.setVideoHeight(reply.optInt("height"));
                mParam.setSupportSessionNo(reply.optBoolean("supportSessionNo"));
            } catch (JSONException e) {
                Log.e("LinkBell", "Parse reply fail:" + e.getMessage());
            }
        }
        Message m = new Message();
        m.what = what;
        m.obj = mParam;
        // Posting rather than calling the callback here moves it onto the handler's thread. A
        // parse error above was only logged, so code 0 still reaches onCommandSuccess.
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
            cmdObj.put("cmdId", 703);
            // With a null file name, Android's JSONObject.put removes the key, so the request goes
            // out without fileName.
            cmdObj.put("fileName", mParam.getFileName());
            cmdObj.put("share", mParam.isShareVideo());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ECStartPlayRecordCommand command, ECStartPlayRecordParam param) {

    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's result code.
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private static final int TIME_OUT = 10;
        private ECStartPlayRecordCommand mContext;

        public CommandHandler(ECStartPlayRecordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECStartPlayRecordParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
