/*
 * Decouples the stream callback from a consumer: the producer calls add with each frame and its
 * metadata, and a consumer thread calls take repeatedly, which blocks until a frame arrives and
 * passes its fields unchanged to the subclass's onTake. size and clear let callers watch or empty
 * the backlog.
 */
package com.rallaria.linkbell.sdk.util;

import com.rallaria.easycamsdk.IVPRect;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue of video frames between the stream callback and a consumer thread. add copies the
 * frame and throws IllegalStateException when the queue is full; take blocks for the next frame
 * and hands it to onTake.
 */
public abstract class ECVideoFrameQueue {
    /**
     * One queued frame: a private copy of the bytes plus every parameter given to add, so take can
     * replay them in the same order.
     */
    private static class Frame {
        byte[] data;
        int len, payloadType, frameIdx, width, height, imageVersion, notificationType, notificationCode, fillLightState;
        long timestamp;
        IVPRect[] rects;
    }

    private final ArrayBlockingQueue<Frame> mQueue;

    public ECVideoFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int len, int payloadType, long timestamp, int frameIdx, int width, int height,
                    int imageVersion, int notificationType, int notificationCode, int fillLightState, IVPRect[] rects) {
        Frame f = new Frame();
        // Only the first len bytes are copied, so the caller may reuse its buffer after add
        // returns; a len larger than data.length throws from arraycopy before anything is queued.
        f.data = new byte[len];
        System.arraycopy(data, 0, f.data, 0, len);
        f.len = len;
        f.payloadType = payloadType;
        f.timestamp = timestamp;
        f.frameIdx = frameIdx;
        f.width = width;
        f.height = height;
        f.imageVersion = imageVersion;
        f.notificationType = notificationType;
        f.notificationCode = notificationCode;
        f.fillLightState = fillLightState;
        // The rects array is kept as the same reference, not copied.
        f.rects = rects;
        mQueue.add(f);
    }

    public void take() throws InterruptedException {
        Frame f = mQueue.take();
        onTake(f.data, f.len, f.payloadType, f.timestamp, f.frameIdx, f.width, f.height, f.imageVersion,
                f.notificationType, f.notificationCode, f.fillLightState, f.rects);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    protected abstract boolean onTake(byte[] data, int len, int payloadType, long timestamp, int frameIdx, int width,
                                      int height, int imageVersion, int notificationType, int notificationCode,
                                      int fillLightState, IVPRect[] rects);
}
