/*
 * Carries the lock index ECOpenLockCommand sends; when unset it is 0.
 */
package com.rallaria.easycamsdk;

public class ECOpenLockParam {
    /** 0 = lock 1, 1 = lock 2. */
    private int lock;

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }
}
