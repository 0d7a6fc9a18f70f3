/*
 * STAND-IN for the native MP4 recorder library (libeasyrecord). It cannot be had here; this one
 * muxes the H.264 (Annex B) and ADTS AAC frames it is given into an MP4 file with org.jcodec.
 */
package com.rallaria.easyrecord;

import android.util.Log;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.nio.ByteBuffer;

public class EasyRecord {
    private static final String TAG = "EasyRecord(stand-in)";

    private SeekableByteChannel mOut;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideo;
    private MuxerTrack mAudio;
    private int mSampleRate;
    private Packet mPendingVideo;
    private long mFirstTs = -1;
    private long mVideoFrames;
    private long mAudioSamples;

    public void initialize() {
    }

    public void deInitialize() {
        closeMp4File();
    }

    /** Returns 0 when the file is open for writing. */
    public synchronized int createMp4File(String path, int width, int height, int audioSampleRate) {
        closeMp4File();
        try {
            mOut = NIOUtils.writableChannel(new java.io.File(path));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mOut);
            mVideo = mMuxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
            mAudio = mMuxer.addAudioTrack(Codec.AAC,
                    AudioCodecMeta.fromAudioFormat(new AudioFormat(audioSampleRate, 16, 1, true, false)));
            mSampleRate = audioSampleRate;
            mPendingVideo = null;
            mFirstTs = -1;
            mVideoFrames = 0;
            mAudioSamples = 0;
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "create " + path, e);
            closeQuietly();
            return -1;
        }
    }

    /** One H.264 access unit (Annex B) from data[0, len); timestamp in ms. */
    public synchronized void writeVideoData(ByteBuffer data, int len, long timestamp) {
        if (mMuxer == null) {
            return;
        }
        if (mFirstTs < 0) {
            mFirstTs = timestamp;
        }
        Packet pkt = Packet.createPacket(copy(data, len), Math.max(0, timestamp - mFirstTs), 1000, 0,
                mVideoFrames++, Packet.FrameType.UNKNOWN, null);
        flushVideo(pkt.getPts());
        mPendingVideo = pkt;
    }

    /** One ADTS AAC frame of aacLen bytes that encodes pcmFrameLen bytes of 16-bit mono PCM. */
    public synchronized void writeAudioData(ByteBuffer data, int aacLen, int pcmFrameLen) {
        if (mMuxer == null) {
            return;
        }
        int samples = pcmFrameLen / 2;
        try {
            mAudio.addFrame(Packet.createPacket(copy(data, aacLen), mAudioSamples, mSampleRate, samples,
                    mAudioSamples / samples, Packet.FrameType.KEY, null));
            mAudioSamples += samples;
        } catch (Exception e) {
            Log.e(TAG, "audio frame", e);
        }
    }

    public synchronized void closeMp4File() {
        if (mMuxer == null) {
            return;
        }
        try {
            flushVideo(mPendingVideo == null ? 0 : mPendingVideo.getPts() + 66);
            mMuxer.finish();
        } catch (Exception e) {
            Log.e(TAG, "finish", e);
        }
        closeQuietly();
    }

    private void flushVideo(long nextPts) {
        if (mPendingVideo == null) {
            return;
        }
        long d = nextPts - mPendingVideo.getPts();
        mPendingVideo.setDuration(d > 0 ? d : 66);
        try {
            mVideo.addFrame(mPendingVideo);
        } catch (Exception e) {
            Log.e(TAG, "video frame", e);
        }
        mPendingVideo = null;
    }

    private void closeQuietly() {
        NIOUtils.closeQuietly(mOut);
        mOut = null;
        mMuxer = null;
        mVideo = null;
        mAudio = null;
        mPendingVideo = null;
    }

    private static ByteBuffer copy(ByteBuffer data, int len) {
        ByteBuffer src = data.duplicate();
        src.clear();
        src.limit(len);
        ByteBuffer b = ByteBuffer.allocate(len);
        b.put(src);
        b.flip();
        return b;
    }
}
