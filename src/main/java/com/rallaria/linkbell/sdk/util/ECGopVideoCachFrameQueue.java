package com.rallaria.linkbell.sdk.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The video frames since the last I-frame (one GOP), kept so that a recording can start with a
 * whole GOP. Each element is a SparseArray: 0 = byte[] frame, 1 = Integer length, 2 = Long timestamp.
 */
public abstract class ECGopVideoCachFrameQueue {
    private final ArrayBlockingQueue<SparseArray<Object>> mQueue;

    public ECGopVideoCachFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    /** @throws IllegalStateException when the queue is full */
    public void add(byte[] data, int len, long timestamp) {
        SparseArray<Object> elem = new SparseArray<>(3);
        elem.put(0, Arrays.copyOf(data, len));
        elem.put(1, len);
        elem.put(2, timestamp);
        mQueue.add(elem);
    }

    public void clear() {
        mQueue.clear();
    }

    /** Moves the cached frames out of the queue, in order, and hands them to onDrainTo. */
    public void todrainTo() {
        ArrayList<SparseArray<Object>> elems = new ArrayList<>();
        mQueue.drainTo(elems);
        onDrainTo(elems);
    }

    protected abstract void onDrainTo(ArrayList<SparseArray<Object>> elems);
}
