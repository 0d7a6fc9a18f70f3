package com.rallaria.linkbell.sdk.model;

/** One scanned Wi-Fi network: SSID and signal level (dBm). */
public class MyWifiInfo {
    private String wifiSSID;
    private int wifiValue;

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public int getWifiValue() {
        return wifiValue;
    }

    public void setWifiValue(int wifiValue) {
        this.wifiValue = wifiValue;
    }
}
