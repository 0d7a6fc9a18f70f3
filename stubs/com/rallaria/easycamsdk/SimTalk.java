/*
 * STAND-IN part of the EasyCamApi stand-in: a simulated device's talk channel (cmdId 680). The
 * state field "talkBusy" (true) makes it refuse to open; "talking" says whether it is open.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimTalk implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) throws Exception {
        boolean enable = message.optBoolean("enable");
        JSONObject state = device.state();
        if (enable && state.optBoolean("talkBusy")) {
            reply.put("openTalkResult", 0);
            return 0;
        }
        state.put("talking", enable);
        reply.put("openTalkResult", 1);
        return 0;
    }
}
