/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a device's SD card format, ECSdFormatCommand):
 * a device with a card (sdTotalMB > 0) frees the whole card and answers formatRet 0; one without
 * answers formatRet -1.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimSdFormat implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        int total = device.state().optInt("sdTotalMB");
        if (total > 0) {
            device.set(new JSONObject().put("sdFreeMB", total).put("sdCardFormatErr", 0));
        }
        reply.put("formatRet", total > 0 ? 0 : -1);
        return 0;
    }
}
