package com.evlanex.suaraburungciblekpikat;

/**
 * Formats a track time for the player controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", for example 0 gives "0:00" and 75000 ms gives "1:15".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
    }
}
