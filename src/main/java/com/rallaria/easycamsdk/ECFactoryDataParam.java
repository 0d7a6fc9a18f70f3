/*
 * Holds the four strings ECFactoryDataSetCommand sends to the device and, once the reply is
 * parsed, the device's result code. The command reads the getters to build its request and writes
 * the result back through setResult.
 */
package com.rallaria.easycamsdk;

public class ECFactoryDataParam {
    /**
     * Sent as p2pUid. A null value leaves the key out of the request, because JSONObject.put
     * removes a mapping whose value is null.
     */
    private String p2pUid;
    private String p2pPwd;
    private String wiPNKey;
    private String license;
    /** 0 = written. */
    private int result;

    public String getP2PUid() {
        return p2pUid;
    }

    public void setP2PUid(String p2pUid) {
        this.p2pUid = p2pUid;
    }

    public String getP2PPwd() {
        return p2pPwd;
    }

    public void setP2PPwd(String p2pPwd) {
        this.p2pPwd = p2pPwd;
    }

    public String getWiPNKey() {
        return wiPNKey;
    }

    public void setWiPNKey(String wiPNKey) {
        this.wiPNKey = wiPNKey;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
