package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/** The broadcast address of the Wi-Fi network the phone is on, through which devices are reached. */
public class BroastAddr {
    private static final String FALLBACK = "255.255.255.255";

    public static String getAddr(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
            if (dhcp == null || dhcp.ipAddress == 0) {
                return FALLBACK;
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            // DhcpInfo packs the first octet in the low byte, so the low byte is printed first.
            return (broadcast & 0xff) + "." + ((broadcast >> 8) & 0xff) + "." + ((broadcast >> 16) & 0xff)
                    + "." + ((broadcast >> 24) & 0xff);
        } catch (Exception e) {
            return FALLBACK;
        }
    }
}
