package com.rallaria.linkbell.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue of audio frames between the stream callback and a consumer thread. add copies the
 * frame and throws IllegalStateException when the queue is full; take blocks for the next frame
 * and hands it to onTake.
 */
public abstract class ECAudioFrameQueue {
    private static class Frame {
        byte[] data;
        int len, payloadType, cseq;
        long timestamp;
    }

    private final ArrayBlockingQueue<Frame> mQueue;

    public ECAudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int len, int payloadType, long timestamp, int cseq) {
        Frame f = new Frame();
        f.data = new byte[len];
        System.arraycopy(data, 0, f.data, 0, len);
        f.len = len;
        f.payloadType = payloadType;
        f.timestamp = timestamp;
        f.cseq = cseq;
        mQueue.add(f);
    }

    public void take() throws InterruptedException {
        Frame f = mQueue.take();
        onTake(f.data, f.len, f.payloadType, f.timestamp, f.cseq);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    protected abstract boolean onTake(byte[] data, int len, int payloadType, long timestamp, int cseq);
}
