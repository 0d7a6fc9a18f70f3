/*
 * STAND-IN part of the EasyCamApi stand-in (replaces the push server's subscription calls,
 * subscribeMessage / unSubscribe): keeps each uid's subscribed event channel in memory.
 */
package com.rallaria.easycamsdk;

import java.util.HashMap;
import java.util.Map;

public class SimPush {
    private static final Map<String, Integer> sChannels = new HashMap<>();

    static synchronized int subscribe(String uid, int channel) {
        sChannels.put(uid, channel);
        return 0;
    }

    static synchronized int unSubscribe(String uid, int channel) {
        sChannels.remove(uid);
        return 0;
    }

    /** The channel uid's push messages are subscribed on, or null (for the host and tests). */
    public static synchronized Integer channel(String uid) {
        return sChannels.get(uid);
    }
}
