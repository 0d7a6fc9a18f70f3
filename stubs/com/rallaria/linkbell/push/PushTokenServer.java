/*
 * STAND-IN for the DPS push service that issues the app's push token (the token AddDeviceStep3_2
 * subscribes devices with). It runs in this process and sends nothing over the network.
 */
package com.rallaria.linkbell.push;

import java.util.HashMap;
import java.util.Map;

public class PushTokenServer {
    private static PushTokenServer sInstance;
    private final Map<String, String> mTokens = new HashMap<>();

    public static synchronized PushTokenServer getInstance() {
        if (sInstance == null) {
            sInstance = new PushTokenServer();
        }
        return sInstance;
    }

    /** The token of the client (app package), issued once and kept. */
    public synchronized String requestToken(String clientId) {
        String token = mTokens.get(clientId);
        if (token == null) {
            token = "DPS-" + Integer.toHexString(clientId.hashCode()) + "-" + (mTokens.size() + 1);
            mTokens.put(clientId, token);
        }
        return token;
    }
}
