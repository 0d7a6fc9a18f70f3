/*
 * STAND-IN for the firmware server the app asks for upgrades (the address in the code,
 * AppConstants.FW_SERVER_ADDR's default, cannot be reached). A small HTTP server bound to
 * 127.0.0.1 on a free port: /fw/check.php answers from fw-versions.tsv beside this file,
 * /fw/download serves the firmware image (a small JSON naming its version) to the simulated
 * device. Run it with main() (prints its address, and writes it to the file given as argument) or
 * start() from a test; point AppConstants.FW_SERVER_ADDR (-Dlinkbell.fwServer=...) at it.
 */
package com.rallaria.fwserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FwServerStandIn {
    private static HttpServer sServer;
    private static String sAddr;

    /** Starts the server once and returns its address, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws Exception {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/fw/check.php", FwServerStandIn::check);
            server.createContext("/fw/download", FwServerStandIn::download);
            server.start();
            sServer = server;
            sAddr = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return sAddr;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static void main(String[] args) throws Exception {
        String addr = start();
        if (args.length > 0) {
            Files.write(Paths.get(args[0]), addr.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("Firmware server stand-in at " + addr);
    }

    /** The newest firmware for product and model (columns of fw-versions.tsv), or null. */
    private static String[] newest(String product, String model) throws Exception {
        String[] best = null;
        for (String line : load().split("\n")) {
            String[] fw = line.split("\t");
            if (fw.length < 5 || line.startsWith("#")) {
                continue;
            }
            if (fw[0].equals(product) && fw[1].equals(model)
                    && (best == null || Integer.parseInt(fw[2]) > Integer.parseInt(best[2]))) {
                best = fw;
            }
        }
        return best;
    }

    private static void check(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex);
            String[] fw = newest(q.get("product_name"), q.get("model_name"));
            int current = Integer.parseInt(q.getOrDefault("version_code", "0"));
            String reply;
            if (fw != null && Integer.parseInt(fw[2]) > current) {
                reply = "{\"has_new_version\":1,\"version_code\":" + fw[2] + ",\"version_name\":\"" + fw[3]
                        + "\",\"download_url\":\"" + sAddr + "/fw/download?product_name=" + fw[0] + "&model_name="
                        + fw[1] + "&version_code=" + fw[2] + "\",\"release_note\":\"" + fw[4].replace("\"", "'") + "\"}";
            } else {
                reply = "{\"has_new_version\":0}";
            }
            send(ex, 200, reply);
        } catch (Exception e) {
            send(ex, 500, "");
        }
    }

    /** The firmware image: a small JSON that names the firmware it holds. */
    private static void download(HttpExchange ex) {
        try {
            Map<String, String> q = query(ex);
            String[] fw = newest(q.get("product_name"), q.get("model_name"));
            if (fw == null || !fw[2].equals(q.get("version_code"))) {
                send(ex, 404, "");
                return;
            }
            send(ex, 200, "{\"productName\":\"" + fw[0] + "\",\"modelName\":\"" + fw[1] + "\",\"fwVerCode\":"
                    + fw[2] + ",\"fwVerName\":\"" + fw[3] + "\"}");
        } catch (Exception e) {
            send(ex, 500, "");
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static String load() throws Exception {
        try (InputStream in = FwServerStandIn.class.getResourceAsStream("fw-versions.tsv")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
