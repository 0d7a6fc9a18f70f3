/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a device's password change,
 * ECChangePasswordCommand / ESchangePassswordCommand): with the right old password the device
 * takes the new one for every later login and moves its push events to a new channel.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimChangePassword implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        if (!device.password().equals(message.optString("oldPassword"))) {
            reply.put("changeResult", -1).put("eventChannel", -1);
            return 0;
        }
        device.setPassword(message.optString("newPassword"));
        int channel = device.state().optInt("eventChannel", 0) + 1;
        device.set(new JSONObject().put("eventChannel", channel));
        reply.put("changeResult", 0).put("eventChannel", channel);
        return 0;
    }
}
