/*
 * STAND-IN part of the EasyCamApi stand-in (the native P2P library): a station's "force I-frame"
 * command (EsForceIFrameCommand) makes the next frame of that session's stream a key frame.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

public class SimForceIFrame implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) {
        SimStreamer.get().forceKeyFrame(handle);
        return 0;
    }
}
