/*
 * STAND-IN part of the EasyCamApi stand-in (the native P2P library): the live audio/video stream
 * of the simulated devices. While an AV stream callback is set, every logged-in session gets a
 * small H.264 picture (encoded with org.jcodec) showing the device's name and the time since the
 * stream began (mirrored or flipped as the device's "mirror"/"flip" state says; an IDR frame
 * first, then every KEY_INTERVAL frames and after a forced I-frame command; frameType 1 =
 * I-frame), and 16 kHz mono 16-bit PCM (a quiet tone) in 20 ms chunks. Nothing goes over the
 * network.
 */
package com.rallaria.easycamsdk;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SimStreamer {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 180;
    public static final int FPS = 5;
    public static final int KEY_INTERVAL = 10;
    private static final int AUDIO_CHUNK = 640;
    private static final String FONT_CHARS = "0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZ-.";
    private static final String FONT = "3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539"
            + " 3c4a494930 0171090503 3649494936 064949291e 0036360000 7e1111117e 7f49494936 3e41414122"
            + " 7f4141221c 7f49494941 7f09090101 3e41415132 7f0808087f 00417f4100 2040413f01 7f08142241"
            + " 7f40404040 7f0204027f 7f0408107f 3e4141413e 7f09090906 3e4151215e 7f09192946 4649494931"
            + " 01017f0101 3f4040403f 1f2040201f 7f2018207f 6314081463 0304780403 6151494543 0808080808"
            + " 0060600000";

    private static SimStreamer sInstance;
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private Thread mThread;

    private static class Session {
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        final Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        final ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
        final long start = System.currentTimeMillis();
        final byte[] pcm = new byte[AUDIO_CHUNK];
        volatile boolean keyRequested;
        int frames;
        long samples;
    }

    public static synchronized SimStreamer get() {
        if (sInstance == null) {
            sInstance = new SimStreamer();
        }
        return sInstance;
    }

    /** Runs the stream thread while api has an AV callback; called whenever the callback changes. */
    synchronized void update(final EasyCamApi api) {
        if (api.mAVStreamCallback == null || mThread != null) {
            return;
        }
        mThread = new Thread(() -> {
            long next = System.currentTimeMillis();
            while (true) {
                synchronized (SimStreamer.this) {
                    if (api.mAVStreamCallback == null) {
                        mThread = null;
                        return;
                    }
                }
                tick(api);
                next += 1000 / FPS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        synchronized (SimStreamer.this) {
                            mThread = null;
                        }
                        return;
                    }
                }
            }
        }, "SimStreamer");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** The next frame sent on handle is a key frame. */
    synchronized void forceKeyFrame(int handle) {
        Session s = mSessions.get(handle);
        if (s != null) {
            s.keyRequested = true;
        }
    }

    private synchronized void tick(EasyCamApi api) {
        Map<Integer, SimDevices.Device> live = api.sessions();
        Iterator<Integer> it = mSessions.keySet().iterator();
        while (it.hasNext()) {
            if (!live.containsKey(it.next())) {
                it.remove();
            }
        }
        for (Map.Entry<Integer, SimDevices.Device> e : live.entrySet()) {
            EasyCamApi.EasyCamAVStreamCallback cb = api.mAVStreamCallback;
            if (cb == null) {
                return;
            }
            Session s = mSessions.get(e.getKey());
            if (s == null) {
                s = new Session();
                mSessions.put(e.getKey(), s);
            }
            sendFrame(cb, e.getKey(), e.getValue(), s);
            sendAudio(cb, e.getKey(), s);
        }
    }

    private void sendFrame(EasyCamApi.EasyCamAVStreamCallback cb, int handle, SimDevices.Device device, Session s) {
        long elapsed = System.currentTimeMillis() - s.start;
        long sec = elapsed / 1000;
        draw(s.picture, device.name(), String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60));
        mirrorFlip(s.picture.getPlaneData(0), device.state().optInt("mirror") == 1, device.state().optInt("flip") == 1);
        boolean key = s.frames % KEY_INTERVAL == 0 || s.keyRequested;
        s.keyRequested = false;
        s.out.clear();
        ByteBuffer enc = key ? s.encoder.encodeIDRFrame(s.picture, s.out) : s.encoder.encodePFrame(s.picture, s.out);
        byte[] data = new byte[enc.remaining()];
        enc.get(data);
        int wifi = device.state().optInt("wifiQuality", 90);
        cb.receiveVideoStream(handle, data, data.length, s.frames, elapsed, key ? 1 : 0, WIDTH, HEIGHT, wifi, 0, 0, null);
        s.frames++;
    }

    private void sendAudio(EasyCamApi.EasyCamAVStreamCallback cb, int handle, Session s) {
        long due = (System.currentTimeMillis() - s.start + 1000 / FPS) * 16;
        while (s.samples + AUDIO_CHUNK / 2 <= due) {
            for (int i = 0; i < AUDIO_CHUNK / 2; i++) {
                short v = (short) (2000 * Math.sin(2 * Math.PI * 440 * (s.samples + i) / 16000.0));
                s.pcm[2 * i] = (byte) v;
                s.pcm[2 * i + 1] = (byte) (v >> 8);
            }
            cb.receiveAudioStream(handle, s.pcm, AUDIO_CHUNK, 0, s.samples / 16);
            s.samples += AUDIO_CHUNK / 2;
        }
    }

    /** A dark picture with the name (scale 3) and the time (scale 5) in white. */
    static void draw(Picture p, String name, String time) {
        byte[] y = p.getPlaneData(0);
        java.util.Arrays.fill(y, (byte) (40 - 128));
        java.util.Arrays.fill(p.getPlaneData(1), (byte) 20);
        java.util.Arrays.fill(p.getPlaneData(2), (byte) -10);
        text(y, name.toUpperCase(Locale.US), 10, 30, 3);
        text(y, time, 10, 95, 5);
    }

    /** Turns the picture left-right and/or upside down as the device is set (MirrorFlipActivity). */
    static void mirrorFlip(byte[] y, boolean mirror, boolean flip) {
        for (int r = 0; mirror && r < HEIGHT; r++) {
            for (int i = r * WIDTH, j = i + WIDTH - 1; i < j; i++, j--) {
                byte t = y[i];
                y[i] = y[j];
                y[j] = t;
            }
        }
        byte[] row = new byte[WIDTH];
        for (int r = 0; flip && r < HEIGHT / 2; r++) {
            int o = (HEIGHT - 1 - r) * WIDTH;
            System.arraycopy(y, r * WIDTH, row, 0, WIDTH);
            System.arraycopy(y, o, y, r * WIDTH, WIDTH);
            System.arraycopy(row, 0, y, o, WIDTH);
        }
    }

    private static void text(byte[] y, String s, int x0, int y0, int scale) {
        for (int c = 0; c < s.length(); c++) {
            int g = FONT_CHARS.indexOf(s.charAt(c));
            int x = x0 + c * 6 * scale;
            if (g < 0 || x + 5 * scale > WIDTH) {
                continue;
            }
            for (int col = 0; col < 5; col++) {
                int bits = Integer.parseInt(FONT.substring(g * 11 + col * 2, g * 11 + col * 2 + 2), 16);
                for (int row = 0; row < 7; row++) {
                    if ((bits >> row & 1) != 0) {
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                y[(y0 + row * scale + dy) * WIDTH + x + col * scale + dx] = (byte) (235 - 128);
                            }
                        }
                    }
                }
            }
        }
    }
}
