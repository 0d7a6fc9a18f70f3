/*
 * Reads a device's information (command id 600) into an ECDevInfoParam and reports back through
 * overridable callbacks. ECCommander.send takes getMessage and later routes the reply to
 * onCommandResult. That method checks the handle, copies the reply into the param through fill,
 * and posts the result to the CommandHandler. The handler calls onCommandSuccess for 0 and
 * onCommandFail otherwise, and cancels the 15 s timeout. ECDevInfoSetCommand writes back the
 * settable subset of the same param.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device's information into an ECDevInfoParam. Same pattern as ECSetPtzCommand: the 15 s timer starts in the constructor, results reach
 * onCommandSuccess/onCommandFail on the constructing thread.
 */
public class ECDevInfoGetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECDevInfoParam mParam;
    private final CommandHandler commandHandler;

    public ECDevInfoGetCommand(int handle, ECDevInfoParam param) {
        this.mHandle = handle;
        this.mParam = param;
        commandHandler = new CommandHandler(this);
        // The 15 s count starts at construction, not at send.
        commandHandler.sendEmptyMessageDelayed(CommandHandler.TIME_OUT, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int what, String data) {
        // A reply for another handle posts nothing, so the timeout later reports 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (what == 0) {
            try {
                // fill writes straight into the caller's param, so a param reused from an earlier
                // read keeps any values this reply leaves out.
                fill(mParam, new JSONObject(data));
            } catch (JSONException e) {
                // A bad reply is only logged; what 0 is still posted, and the param holds whatever
                // it had before.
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
            // Produces {"cmdId":600} with no parameters.
            cmdObj.put("cmdId", 600);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return cmdObj.toString();
    }

    /** Copies the device's answer into p; fields the answer lacks keep their values. */
    static void fill(ECDevInfoParam p, JSONObject o) {
        // Each getter supplies the fallback: after a reply of {"batPercent":80}, only batPercent
        // changes to 80 and every other field keeps its value.
        p.setFWVerName(o.optString("fwVerName", p.getFWVerName()));
        p.setProductName(o.optString("productName", p.getProductName()));
        p.setModelName(o.optString("modelName", p.getModelName()));
        // optInt also gives the fallback when a key holds something that cannot be read as a
        // number.
        p.setFWVerCode(o.optInt("fwVerCode", p.getFWVerCode()));
        p.setPwrFreq(o.optInt("pwrFreq", p.getPwrFreq()));
        p.setBatPercent(o.optInt("batPercent", p.getBatPercent()));
        p.setUtcTimeSec(o.optInt("utcTimeSec", p.getUtcTimeSec()));
        p.setTimeZone(o.optInt("timeZone", p.getTimeZone()));
        p.setTimeDst(o.optInt("timeDst", p.getTimeDst()));
        p.setLangCode(o.optInt("langCode", p.getLangCode()));
        p.setSdTotalMB(o.optInt("sdTotalMB", p.getSdTotalMB()));
        p.setSdFreeMB(o.optInt("sdFreeMB", p.getSdFreeMB()));
        p.setEstimateRecordDays(o.optInt("estimateRecordDays", p.getEstimateRecordDays()));
        p.setRecordMode(o.optInt("recordMode", p.getRecordMode()));
        p.setTalkVol(o.optInt("talkVol", p.getTalkVol()));
        p.setRemoveAlarmEnable(o.optInt("removeAlarmEnable", p.getRemoveAlarmEnable()));
        p.setBatType(o.optInt("batType", p.getBatType()));
        p.setDisableChargingBlink(o.optInt("disableChargingBlink", p.getDisableChargingBlink()));
        p.setIndicatorEnable(o.optInt("indicatorEnable", p.getIndicatorEnable()));
        p.setRingVolume(o.optInt("ringVolume", p.getRingVolume()));
        p.setMicVolume(o.optInt("micVolume", p.getMicVolume()));
        p.setSupportCW2015(o.optInt("supportCW2015", p.getSupportCW2015()));
        p.setSdCardFormatErr(o.optInt("sdCardFormatErr", p.getSdCardFormatErr()));
        // The capability is replaced only when the reply carries one, and then as a whole: a new
        // bean is built and nothing from the earlier capability is merged in.
        JSONObject c = o.optJSONObject("capability");
        if (c != null) {
            ECDevInfoParam.CapabilityBean cap = new ECDevInfoParam.CapabilityBean();
            cap.setPlatform(c.optString("platform", null));
            // Keys missing from the capability object read as 0, not as earlier values, and
            // platform reads as null.
            cap.setDevType(c.optInt("devType"));
            cap.setDualPir(c.optInt("dualPir"));
            cap.setSupportCW2015(c.optInt("supportCW2015"));
            cap.setAudioSampeRate(c.optInt("audioSampeRate"));
            cap.setLedType(c.optInt("ledType"));
            cap.setSupportPtz(c.optInt("supportPtz"));
            p.setCapability(cap);
        }
    }

    protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
    }

    /**
     * @param errorCode -2 when sending fails, 10 on timeout, or the device's result code.
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        private static final int TIME_OUT = 10;
        private ECDevInfoGetCommand mContext;

        CommandHandler(ECDevInfoGetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECDevInfoParam) msg.obj);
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
