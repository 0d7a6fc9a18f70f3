/*
 * STAND-IN part of the EasyCamApi stand-in (replaces the push server's subscription calls,
 * subscribeMessage / unSubscribe): keeps each uid's subscriptions in memory by the app name each
 * was made under, with its event channel; an unsubscribe removes only the one of its app name.
 */
package com.rallaria.easycamsdk;

import java.util.HashMap;
import java.util.Map;

public class SimPush {
    private static final Map<String, Map<String, Integer>> sSubscriptions = new HashMap<>();

    static synchronized int subscribe(String uid, String appName, int channel) {
        sSubscriptions.computeIfAbsent(uid, u -> new HashMap<>()).put(appName, channel);
        return 0;
    }

    static synchronized int unSubscribe(String uid, String appName, int channel) {
        Map<String, Integer> subscriptions = sSubscriptions.get(uid);
        if (subscriptions != null) {
            subscriptions.remove(appName);
        }
        return 0;
    }

    /** uid's subscriptions, app name to event channel (for the host and tests). */
    public static synchronized Map<String, Integer> subscriptions(String uid) {
        return new HashMap<>(sSubscriptions.getOrDefault(uid, new HashMap<>()));
    }
}
