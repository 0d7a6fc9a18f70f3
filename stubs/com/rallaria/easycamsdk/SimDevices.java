/*
 * STAND-IN part of the EasyCamApi stand-in: the simulated devices, read from sim-devices.json
 * beside this file. Each device keeps its state as JSON fields; a factory reset restores the
 * data file's values. Nothing here reaches a real device.
 */
package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimDevices {
    /** A fail code that makes the device give no answer at all (the command times out). */
    public static final int NO_ANSWER = Integer.MIN_VALUE;

    private static SimDevices sInstance;

    private final JSONObject mCommands;
    private final List<Device> mDevices = new ArrayList<>();

    public static synchronized SimDevices get() {
        if (sInstance == null) {
            sInstance = new SimDevices(load());
        }
        return sInstance;
    }

    /** Puts every device back as the data file has it (tests start from a known state). */
    public static synchronized void reload() {
        sInstance = null;
    }

    private static JSONObject load() {
        try (InputStream in = SimDevices.class.getResourceAsStream("sim-devices.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("sim-devices.json unreadable", e);
        }
    }

    private SimDevices(JSONObject data) {
        mCommands = data.optJSONObject("commands");
        JSONArray devices = data.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            mDevices.add(new Device(devices.optJSONObject(i)));
        }
    }

    public synchronized Device find(String uid) {
        for (Device d : mDevices) {
            if (d.uid().equalsIgnoreCase(uid == null ? "" : uid)) {
                return d;
            }
        }
        return null;
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(mDevices);
    }

    int run(Device device, int cmdId, int handle, int seq, JSONObject message, JSONObject reply) throws Exception {
        String op = mCommands == null ? null : mCommands.optString(String.valueOf(cmdId), null);
        if (op == null) {
            return -5;
        }
        switch (op) {
            case "get":
                device.copyStateTo(reply);
                return 0;
            case "set":
                device.set(message);
                device.copyStateTo(reply);
                return 0;
            case "reset":
                device.reset();
                return 0;
            default:
                SimCommand cmd = (SimCommand) Class.forName("com.rallaria.easycamsdk.Sim" + op)
                        .getDeclaredConstructor().newInstance();
                return cmd.run(device, handle, seq, message, reply);
        }
    }

    /** A command the simulated device answers with its own code (see EasyCamApi's class comment). */
    public interface SimCommand {
        /** Fills reply and returns the device's result code (0 = success). */
        int run(Device device, int handle, int seq, JSONObject message, JSONObject reply) throws Exception;
    }

    /** One simulated device: its identity, its state and its sub-devices (a station's cameras). */
    public static class Device {
        private final JSONObject mData;
        private JSONObject mState;
        private final Map<Integer, Integer> mFail = new HashMap<>();
        private final List<Device> mSubDevices = new ArrayList<>();

        Device(JSONObject data) {
            mData = data;
            reset();
            JSONArray subs = data.optJSONArray("subDevices");
            for (int i = 0; subs != null && i < subs.length(); i++) {
                mSubDevices.add(new Device(subs.optJSONObject(i)));
            }
        }

        public String uid() {
            return mData.optString("uid", mData.optString("mac"));
        }

        public String password() {
            return mData.optString("password");
        }

        public int devType() {
            return mData.optInt("devType");
        }

        public String name() {
            return mData.optString("name");
        }

        public String devSn() {
            return mData.optString("devSn");
        }

        public boolean isOnline() {
            return mData.optBoolean("online", true);
        }

        public void setOnline(boolean online) {
            try {
                mData.put("online", online);
            } catch (Exception ignored) {
            }
        }

        public void setPassword(String password) {
            try {
                mData.put("password", password);
            } catch (Exception ignored) {
            }
        }

        public void setName(String name) {
            try {
                mData.put("name", name);
            } catch (Exception ignored) {
            }
        }

        /** The device's live state; tests read values back from it. */
        public synchronized JSONObject state() {
            return mState;
        }

        public synchronized void set(JSONObject fields) throws Exception {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!"cmdId".equals(k)) {
                    mState.put(k, fields.get(k));
                }
            }
        }

        synchronized void copyStateTo(JSONObject reply) throws Exception {
            Iterator<String> keys = mState.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                reply.put(k, mState.get(k));
            }
        }

        /** Restores the data file's state. */
        public synchronized void reset() {
            try {
                JSONObject initial = mData.optJSONObject("state");
                mState = new JSONObject(initial == null ? "{}" : initial.toString());
            } catch (Exception e) {
                mState = new JSONObject();
            }
        }

        /** Makes the device answer cmdId with code (NO_ANSWER: no answer); null clears it. */
        public synchronized void failCommand(int cmdId, Integer code) {
            if (code == null) {
                mFail.remove(cmdId);
            } else {
                mFail.put(cmdId, code);
            }
        }

        synchronized Integer failCode(int cmdId) {
            return mFail.get(cmdId);
        }

        public List<Device> subDevices() {
            return mSubDevices;
        }

        public Device subDevice(String mac) {
            for (Device d : mSubDevices) {
                if (d.uid().equalsIgnoreCase(mac)) {
                    return d;
                }
            }
            return null;
        }
    }
}
