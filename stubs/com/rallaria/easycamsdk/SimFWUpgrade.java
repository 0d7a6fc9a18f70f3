/*
 * STAND-IN part of the EasyCamApi stand-in (replaces a device's firmware upgrade,
 * ECFWUpgradeCommand / ESFWUpgradeCommand): the device downloads the image from the download URL
 * (the firmware server stand-in), answers once it has it (DOWNLOAD_MS) (0, or an UPGRADE_* code: -2 download
 * failed, -3 image unreadable or for another model, -4 no newer version), then goes offline and
 * comes back REBOOT_MS later running the new version.
 */
package com.rallaria.easycamsdk;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SimFWUpgrade implements SimDevices.SimCommand {
    /** How long the download and check take before the device answers. */
    public static long DOWNLOAD_MS = 1000;
    public static long REBOOT_MS = 2000;

    @Override
    public int run(final SimDevices.Device device, final int handle, final int seq, JSONObject message, JSONObject reply) {
        final String url = message.optString("fwDownloadUrl");
        new Thread(() -> {
            int code;
            JSONObject image = null;
            try {
                image = new JSONObject(fetch(url));
                JSONObject state = device.state();
                if (!image.optString("modelName").equals(state.optString("modelName"))) {
                    code = -3;
                } else if (image.optInt("fwVerCode") <= state.optInt("fwVerCode")) {
                    code = -4;
                } else {
                    code = 0;
                }
            } catch (Exception e) {
                code = -2;
            }
            try {
                Thread.sleep(DOWNLOAD_MS);
            } catch (InterruptedException ignored) {
            }
            EasyCamApi.getInstance().answer(handle, seq, code, "{}");
            if (code != 0) {
                return;
            }
            device.setOnline(false);
            try {
                Thread.sleep(REBOOT_MS);
                device.set(new JSONObject().put("fwVerCode", image.getInt("fwVerCode"))
                        .put("fwVerName", image.getString("fwVerName")));
            } catch (Exception ignored) {
            }
            device.setOnline(true);
        }).start();
        return SimDevices.NO_ANSWER;
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
