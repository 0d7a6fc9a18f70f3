package com.rallaria.linkbell.sdk.util;

/** Click gate: a second click within MIN_DELAY_MS of the last allowed one is refused. */
public class OnClickUtils {
    private static final long MIN_DELAY_MS = 500;
    private static long sLastClickTime;

    /** Returns true when the click may proceed. */
    public static synchronized boolean isFastClick() {
        long now = android.os.SystemClock.uptimeMillis();
        // A clock that went back (as between tests) lets the click through.
        long since = now - sLastClickTime;
        if (sLastClickTime != 0 && since >= 0 && since < MIN_DELAY_MS) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }
}
