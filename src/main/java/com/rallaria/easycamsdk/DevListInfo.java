package com.rallaria.easycamsdk;

/** A device found by the LAN search. */
public class DevListInfo {
    public String uid;
    public String ip;
    public int devType;
}
