/*
 * STAND-IN for the native AAC codec of the P2P library, used by the app as an AAC-LC encoder for
 * MP4 recording. No AAC encoder can be had here (org.jcodec only decodes AAC), so encode() turns
 * each PCM frame (1024 samples) into a valid ADTS AAC-LC frame that carries silence; EasyRecord
 * muxes it with org.jcodec.
 */
package com.rallaria.easycamsdk;

public class AACDecoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    /** SCE with global gain 0, no scale-factor bands, then END: an all-zero spectrum. */
    private static final byte[] SILENT_MONO = {0x00, 0x00, 0x00, 0x07};

    private static AACDecoder sInstance;
    private int mRateIndex = -1;
    private int mChannels;

    public static synchronized AACDecoder getInstance() {
        if (sInstance == null) {
            sInstance = new AACDecoder();
        }
        return sInstance;
    }

    /** Returns the PCM bytes (16-bit) that make one AAC frame, or -1. */
    public synchronized int init(int sampleRate, int channels) {
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == sampleRate && channels == 1) {
                mRateIndex = i;
                mChannels = channels;
                return 1024 * 2 * channels;
            }
        }
        return -1;
    }

    /** Encodes one PCM frame into out as an ADTS frame; returns its length, or -1. */
    public synchronized int encode(byte[] pcm, int pcmLen, byte[] out) {
        if (mRateIndex < 0 || out == null || out.length < 7 + SILENT_MONO.length) {
            return -1;
        }
        int len = 7 + SILENT_MONO.length;
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        out[2] = (byte) ((1 << 6) | (mRateIndex << 2) | (mChannels >> 2));
        out[3] = (byte) (((mChannels & 3) << 6) | (len >> 11));
        out[4] = (byte) ((len >> 3) & 0xFF);
        out[5] = (byte) (((len & 7) << 5) | 0x1F);
        out[6] = (byte) 0xFC;
        System.arraycopy(SILENT_MONO, 0, out, 7, SILENT_MONO.length);
        return len;
    }

    public synchronized void deinit() {
        mRateIndex = -1;
    }
}
