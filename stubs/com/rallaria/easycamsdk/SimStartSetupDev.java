/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a base station's pairing mode,
 * ESStartSetupDevCommand): the station "hears" the simulated sub-device whose serial number it is
 * given, either an unpaired one (a top-level entry of sim-devices.json with a "devSn") or one it
 * already holds, and answers its MAC. An unknown serial number fails with 1.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimStartSetupDev implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device station, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        SimDevices.Device dev = bySn(station, message.optString("devSn"));
        if (dev == null) {
            return 1;
        }
        reply.put("devSn", dev.devSn()).put("devMac", dev.uid());
        return 0;
    }

    /** The station's sub-device or the unpaired simulated device with serial number sn. */
    static SimDevices.Device bySn(SimDevices.Device station, String sn) {
        for (SimDevices.Device d : station.subDevices()) {
            if (d.devSn().equals(sn)) {
                return d;
            }
        }
        for (SimDevices.Device d : SimDevices.get().devices()) {
            if (!d.devSn().isEmpty() && d.devSn().equals(sn)) {
                return d;
            }
        }
        return null;
    }
}
