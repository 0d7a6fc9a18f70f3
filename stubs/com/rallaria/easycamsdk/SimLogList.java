/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a device listing its log files,
 * ECGetRemoteLogListCommand): answers the names of the state's "remoteLogs" (name -> content).
 */
package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class SimLogList implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        JSONObject logs = device.state().optJSONObject("remoteLogs");
        JSONArray names = new JSONArray();
        for (Iterator<String> it = logs == null ? null : logs.keys(); it != null && it.hasNext(); ) {
            names.put(it.next());
        }
        reply.put("result", logs == null ? -1 : 0).put("logList", names);
        return 0;
    }
}
