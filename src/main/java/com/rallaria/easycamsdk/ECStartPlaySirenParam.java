/*
 * Holds the siren type and repeat count that ECStartPlaySirenCommand sends. The command overwrites
 * sirenType with the device's echoed value.
 */
package com.rallaria.easycamsdk;

public class ECStartPlaySirenParam {
    private int sirenType;
    /** -1 = repeat until stopped. */
    private int repeatTimes;

    public int getSirenType() {
        return sirenType;
    }

    public void setSirenType(int sirenType) {
        this.sirenType = sirenType;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }
}
