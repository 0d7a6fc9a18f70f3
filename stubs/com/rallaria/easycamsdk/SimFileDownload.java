/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a device sending one of its files,
 * ECStartFileDownloadCommand): for the log folder /sd/<productName>/<uid>/log/ it answers the size
 * of the state's "remoteLogs" entry named fileName, then sends its bytes through the file download
 * data callback under the command's session number; any other file gets result -1.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SimFileDownload implements SimDevices.SimCommand {
    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply)
            throws Exception {
        JSONObject logs = device.state().optJSONObject("remoteLogs");
        String name = message.optString("fileName");
        String logDir = "/sd/" + device.state().optString("productName") + "/" + device.uid() + "/log/";
        if (logs == null || !logs.has(name) || !logDir.equals(message.optString("dirName"))) {
            reply.put("result", -1);
            return 0;
        }
        byte[] bytes = logs.getString(name).getBytes(StandardCharsets.UTF_8);
        reply.put("result", 0).put("fileName", name).put("fileSize", bytes.length);
        EasyCamApi.getInstance().sendFileData(handle, bytes, seq);
        return 0;
    }
}
