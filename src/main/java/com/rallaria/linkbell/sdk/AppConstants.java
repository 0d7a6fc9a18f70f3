package com.rallaria.linkbell.sdk;

/** App-wide settings and state shared between screens. */
public class AppConstants {

    /** The hotspot a device opens for setup is named DEVICE_NAME_PREFIX + "_" + its uid's first part. */
    public static String DEVICE_NAME_PREFIX = "LinkBell";

    /** LAN test mode: devices are used on the local network only, without push subscription. */
    public static boolean isLanTestMode = false;

    public static boolean isA6SolarPanelFirstSetup = false;

    /** The firmware upgrade being waited for, and its outcome once a device reports it. */
    public static FwUpgradeWaitingInfo fwUpgradeWaitingInfo = new FwUpgradeWaitingInfo();

    public static class FwUpgradeWaitingInfo {
        public String uid;
        /** 1 once the device has reported an error code. */
        public int status;
        public int errCode = 255;
    }

    /**
     * The firmware server's address; the system property linkbell.fwServer points runs and tests
     * at a stand-in.
     */
    public static String FW_SERVER_ADDR = System.getProperty("linkbell.fwServer", "http://fw-server.example:8080");

    /** The app name under which a device's push messages are subscribed. */
    public static String getAppName(String uid) {
        return "LinkBell";
    }

    /** The push channel argument of a subscription. */
    public static String getPushArg(String uid) {
        return "FCM";
    }
}
