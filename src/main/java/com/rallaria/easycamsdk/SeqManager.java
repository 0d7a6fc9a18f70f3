package com.rallaria.easycamsdk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out sequence numbers: one per connector (the key of its login callback) and one per sent
 * command (the session number that stream callbacks carry).
 */
public class SeqManager {
    private static final AtomicInteger sSeq = new AtomicInteger(0);

    public static int getSeq() {
        return sSeq.incrementAndGet() & 0x7fffffff;
    }
}
