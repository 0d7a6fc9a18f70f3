/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a base station's answer to the paired-device
 * list command, ESGetDevListCommand): lists the station's simulated sub-devices.
 */
package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimDevList implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        JSONArray list = new JSONArray();
        // A line logged in to a sub-device (loginStation with its MAC) is answered by its station.
        SimDevices.Device station = device;
        for (SimDevices.Device d : SimDevices.get().devices()) {
            if (d.subDevices().contains(device)) {
                station = d;
            }
        }
        for (SimDevices.Device d : station.subDevices()) {
            list.put(new JSONObject().put("devMac", d.uid()).put("devName", d.name()).put("devSn", d.devSn())
                    .put("devType", d.devType()).put("onlineStatus", d.isOnline() ? 1 : 0)
                    .put("newestVersionCode", 0));
        }
        reply.put("devList", list);
        return 0;
    }
}
