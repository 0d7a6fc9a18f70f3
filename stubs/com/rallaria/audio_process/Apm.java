/*
 * STAND-IN for the native WebRTC-style audio processing library (echo cancelling, noise
 * suppression). It cannot be had here; this one passes the audio through unchanged.
 */
package com.rallaria.audio_process;

public class Apm {
    public enum AECM_RoutingMode { QuietEarpieceOrHeadset, Earpiece, LoudEarpiece, Speakerphone, LoudSpeakerphone }

    public enum NS_Level { Low, Moderate, High, VeryHigh }

    private int mStreamDelay;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic,
               boolean beamforming, boolean nextGenerationAec, boolean experimentalNs, boolean experimentalAgc) {
    }

    public int HighPassFilter(boolean enable) {
        return 0;
    }

    public int AECClockDriftCompensation(boolean enable) {
        return 0;
    }

    public int AECMSetSuppressionLevel(AECM_RoutingMode mode) {
        return 0;
    }

    public int AECM(boolean enable) {
        return 0;
    }

    public int NSSetLevel(NS_Level level) {
        return 0;
    }

    public int NS(boolean enable) {
        return 0;
    }

    public int VAD(boolean enable) {
        return 0;
    }

    public int SetStreamDelay(int delayMs) {
        mStreamDelay = delayMs;
        return 0;
    }

    /** Processes 10 ms of microphone audio in place (here: left as it is). */
    public int ProcessCaptureStream(short[] near, int offset) {
        return 0;
    }

    /** Takes 10 ms of played audio as the echo reference (here: ignored). */
    public int ProcessRenderStream(short[] far, int offset) {
        return 0;
    }

    public void close() {
    }
}
