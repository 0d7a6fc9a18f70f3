/*
 * STAND-IN part of the EasyCamApi stand-in: a simulated door lock (cmdId 681). Each open counts
 * in the state field "lock1Opens" or "lock2Opens".
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimOpenLock implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) throws Exception {
        String key = "lock" + (message.optInt("lock") + 1) + "Opens";
        JSONObject state = device.state();
        state.put(key, state.optInt(key) + 1);
        reply.put("lock", message.optInt("lock"));
        return 0;
    }
}
