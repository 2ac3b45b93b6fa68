package com.evlanex.suaraburungciblekpikat;

/**
 * When an interstitial ad runs the caller's action: before the ad shows, right after it shows,
 * when it is closed, or when it is closed or fails to show.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FINISH = 2;
    public static final int ON_FINISH_OR_FAIL = 3;

    private ActionTiming() {
    }
}
