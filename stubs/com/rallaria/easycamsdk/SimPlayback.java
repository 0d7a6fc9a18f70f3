/*
 * STAND-IN part of the EasyCamApi stand-in: a simulated device's SD card (its recordings in the
 * state field "sdRecords": day of the current month, type, time, id, seconds; no such field: no
 * card; "sdCardFormatErr" 1: a card in a format the device can't use (SimSdFormat clears it);
 * "sdPageSize") and the playback commands 700-704: the month's record bitmap, a day's list page by page, thumbnails
 * (through OnThumbnailRecvDataCallback) and playing one recording, whose H.264 frames (a picture
 * drawn as SimStreamer draws the live view: the type and time, and the seconds played) and 16 kHz
 * PCM audio go to EasyCamPlaybackStreamCallback tagged with the command's session number (what
 * ECCommander.send returned), ending with playRecordEnd. Nothing reaches a real device.
 */
package com.rallaria.easycamsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimPlayback implements SimDevices.SimCommand {
    /** The stream thread playing on each handle; a new start or a stop ends the old one. */
    private static final Map<Integer, Thread> sStreams = new HashMap<>();

    @Override
    public int run(SimDevices.Device device, int handle, int seq, JSONObject message, JSONObject reply) throws Exception {
        JSONObject state = device.state();
        int card = state.optInt("sdCardFormatErr") == 1 ? -8 : state.has("sdRecords") ? 0 : -1;
        switch (message.getInt("cmdId")) {
            case 700: {
                int bitmap = 0;
                for (JSONObject r : records(state, message.getInt("year"), message.getInt("month"), 0)) {
                    bitmap |= 1 << (r.getInt("day") - 1);
                }
                reply.put("bitmap", card == 0 ? bitmap : -1);
                return 0;
            }
            case 701: {
                List<JSONObject> day = records(state, message.getInt("year"), message.getInt("month"), message.getInt("day"));
                int size = state.optInt("sdPageSize", 10);
                int page = message.getInt("page");
                JSONArray names = new JSONArray();
                for (int i = (page - 1) * size; card == 0 && i < Math.min(day.size(), page * size); i++) {
                    names.put(name(day.get(i)));
                }
                reply.put("result", card).put("year", message.getInt("year")).put("month", message.getInt("month"))
                        .put("day", message.getInt("day")).put("page", page)
                        .put("totalNum", page * size < day.size() ? day.size() : -1).put("recordList", names);
                return 0;
            }
            case 702:
                sendThumbnails(state, message.getJSONArray("ids"));
                reply.put("cmdRet", 0);
                return 0;
            case 703: {
                JSONObject record = find(state, message.getString("fileName"));
                int result = card != 0 ? -1 : record == null ? -3 : 0;
                reply.put("result", result).put("fileName", message.getString("fileName"));
                if (result == 0) {
                    reply.put("totalTime", record.getInt("seconds") * 1000).put("width", SimStreamer.WIDTH)
                            .put("height", SimStreamer.HEIGHT).put("supportSessionNo", true);
                    stop(handle);
                    // Two posts: the stream starts after the answer has reached the command.
                    EasyCamApi.getInstance().mainHandler().post(() -> EasyCamApi.getInstance().mainHandler()
                            .post(() -> stream(device, handle, seq, record)));
                }
                return 0;
            }
            case 704:
                stop(handle);
                return 0;
            default:
                return -5;
        }
    }

    /** The recordings of the current month that fall in year/month (day 0: all days). */
    private static List<JSONObject> records(JSONObject state, int year, int month, int day) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        JSONArray all = state.optJSONArray("sdRecords");
        if (year != now.get(Calendar.YEAR) || month != now.get(Calendar.MONTH) + 1 || all == null) {
            return out;
        }
        for (int i = 0; i < all.length(); i++) {
            if (day == 0 || all.getJSONObject(i).getInt("day") == day) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    private static String name(JSONObject r) throws Exception {
        Calendar now = Calendar.getInstance();
        return String.format(Locale.US, "%s_%04d%02d%02d_%s(%s).avi", r.getString("type"), now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, r.getInt("day"), r.getString("time"), r.getString("id"));
    }

    private static JSONObject find(JSONObject state, String fileName) throws Exception {
        for (JSONObject r : records(state, Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH) + 1, 0)) {
            if (name(r).equals(fileName)) {
                return r;
            }
        }
        return null;
    }

    /** A thumbnail id carries the recording's hex id in its low 32 bits. */
    private static void sendThumbnails(JSONObject state, JSONArray ids) throws Exception {
        JSONArray all = state.optJSONArray("sdRecords");
        for (int i = 0; i < ids.length(); i++) {
            long id = Long.parseLong(ids.getString(i));
            for (int j = 0; all != null && j < all.length(); j++) {
                if (Long.parseLong(all.getJSONObject(j).getString("id"), 16) == (id & 0xffffffffL)) {
                    Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
                    picture.eraseColor(Color.rgb(40 * j % 256, 120, 200));
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                    byte[] data = jpeg.toByteArray();
                    EasyCamApi.getInstance().mainHandler().post(() -> {
                        EasyCamApi.OnThumbnailRecvDataCallback cb = EasyCamApi.getInstance().mThumbnailRecvDataCallback;
                        if (cb != null) {
                            cb.recevieThumbnailData(0, id, data.length, data);
                        }
                    });
                }
            }
        }
    }

    private static void stop(int handle) {
        synchronized (sStreams) {
            sStreams.remove(handle);
        }
    }

    private static boolean playing(int handle) {
        synchronized (sStreams) {
            return sStreams.get(handle) == Thread.currentThread();
        }
    }

    private static void stream(SimDevices.Device device, int handle, int session, JSONObject record) {
        Thread t = new Thread(() -> {
            EasyCamApi api = EasyCamApi.getInstance();
            int fps = SimStreamer.FPS;
            H264Encoder encoder = H264Encoder.createH264Encoder();
            Picture picture = Picture.create(SimStreamer.WIDTH, SimStreamer.HEIGHT, ColorSpace.YUV420J);
            ByteBuffer out = ByteBuffer.allocate(SimStreamer.WIDTH * SimStreamer.HEIGHT * 3);
            String title = record.optString("type") + " " + record.optString("time");
            byte[] pcm = new byte[16000 * 2 / fps];
            for (int i = 0; i < record.optInt("seconds") * fps; i++) {
                EasyCamApi.EasyCamPlaybackStreamCallback cb = api.mPBAVStreamCallback;
                if (!playing(handle) || api.deviceOf(handle) != device || cb == null) {
                    return;
                }
                long ts = i * 1000L / fps;
                boolean key = i % SimStreamer.KEY_INTERVAL == 0;
                SimStreamer.draw(picture, title, String.format(Locale.US, "00:00:%02d", ts / 1000));
                out.clear();
                ByteBuffer enc = key ? encoder.encodeIDRFrame(picture, out) : encoder.encodePFrame(picture, out);
                byte[] f = new byte[enc.remaining()];
                enc.get(f);
                cb.receiveVideoStream(handle, f, f.length, 0, ts, key ? 1 : 0, SimStreamer.WIDTH, SimStreamer.HEIGHT,
                        session, fps, 0, null);
                cb.receiveAudioStream(handle, pcm, pcm.length, 0, ts, session);
            }
            EasyCamApi.EasyCamPlaybackStreamCallback cb = api.mPBAVStreamCallback;
            if (cb != null && playing(handle)) {
                cb.playRecordEnd(handle, session);
            }
            synchronized (sStreams) {
                sStreams.remove(handle, Thread.currentThread());
            }
        }, "SimPlayback-" + handle);
        synchronized (sStreams) {
            sStreams.put(handle, t);
        }
        t.start();
    }
}
