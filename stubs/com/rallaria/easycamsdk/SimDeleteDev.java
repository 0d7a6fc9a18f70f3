/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a base station's unpairing of a device,
 * ESdeleteDevCommand): the station forgets the sub-device with the given MAC.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimDeleteDev implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) {
        SimDevices.Device sub = device.subDevice(message.optString("devMac"));
        if (sub == null) {
            return -1;
        }
        device.subDevices().remove(sub);
        return 0;
    }
}
