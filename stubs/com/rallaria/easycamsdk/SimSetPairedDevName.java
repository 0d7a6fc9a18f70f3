/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a base station naming a paired device,
 * ESSetPairedDevNameCommand): a paired sub-device with the given MAC takes the new name (sent over
 * the station's login or the sub-device's own); an unpaired simulated device with that MAC joins
 * the station's sub-devices under the given name and type.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimSetPairedDevName implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device station, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        String mac = message.optString("devMac");
        SimDevices.Device dev = station.uid().equalsIgnoreCase(mac) ? station : station.subDevice(mac);
        if (dev != null) {
            dev.setName(message.optString("devName"));
            return 0;
        }
        dev = SimDevices.get().find(mac);
        if (dev == null) {
            return 1;
        }
        JSONObject data = new JSONObject().put("mac", dev.uid()).put("devSn", dev.devSn())
                .put("devType", message.optInt("devType")).put("name", message.optString("devName"))
                .put("online", true).put("state", new JSONObject(dev.state().toString()));
        station.subDevices().add(new SimDevices.Device(data));
        return 0;
    }
}
