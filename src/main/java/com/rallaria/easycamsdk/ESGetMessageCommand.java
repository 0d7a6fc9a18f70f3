/*
 * Asks a base station for its stored alarm messages and hands back the parsed list once, through
 * the overridable callbacks. getMessage supplies the request. A successful reply goes through
 * ESGetMessageParam.fill, which swaps in a fresh list of MsgListBean entries. The reply, a send
 * failure or the 15 s TIME_OUT message then travels through CommandHandler. There it becomes one
 * call to onCommandSuccess or onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the alarm messages (ring and PIR events) a base station keeps for the device it is logged in to. Same pattern as ECSetPtzCommand: the 15 s timer starts in the constructor, results reach
 * onCommandSuccess/onCommandFail on the constructing thread.
 */
public class ESGetMessageCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ESGetMessageParam mParam;
    private final CommandHandler commandHandler;

    public ESGetMessageCommand(int handle, ESGetMessageParam param) {
        this.mHandle = handle;
        this.mParam = param;
        // Built with Handler's no-argument constructor, so the command must be created on a thread
        // with a Looper or construction throws.
        commandHandler = new CommandHandler(this);
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // A reply for a different session is dropped without posting, leaving the timeout armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (what == 0) {
            try {
                // fill replaces the whole list. A reply with no "messages" array yields an empty
                // list, and each non-empty "thumbnail" string is Base64-decoded into bytes (an
                // empty string gives null). If the reply is not valid JSON, fill never runs and
                // the earlier list stays.
                ESGetMessageParam.fill(mParam, new JSONObject(data));
            } catch (JSONException e) {
                Log.e("LinkBell", "Parse reply fail:" + e.getMessage());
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
        // Always -2, whatever errorCode the transport gave, and without comparing handles.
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
            // Produces {"cmdId":633}, with no filter or paging fields.
            cmdObj.put("cmdId", 633);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    protected void onCommandSuccess(ESGetMessageCommand command, ESGetMessageParam param) {
    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's result code.
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        /**
         * Doubles as the message code of the delayed timer and the errorCode reported when it
         * fires.
         */
        private static final int TIME_OUT = 10;
        private ESGetMessageCommand mContext;

        CommandHandler(ESGetMessageCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ESGetMessageParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
            // Any delivered reply or send failure stops the timer from also reporting a timeout.
            if (what != TIME_OUT) {
                removeMessages(TIME_OUT);
            }
        }
    }
}
