/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a base station's renaming of a paired device,
 * ESSetPairedDevNameCommand): the sub-device with the given MAC takes the new name (sent over the
 * station's login or the sub-device's own).
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimSetPairedDevName implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) {
        String mac = message.optString("devMac");
        SimDevices.Device sub = device.uid().equalsIgnoreCase(mac) ? device : device.subDevice(mac);
        if (sub == null) {
            return -1;
        }
        sub.setName(message.optString("devName"));
        return 0;
    }
}
