/*
 * Reads the player type from the default shared preferences and gives STREAM when nothing is
 * stored.
 */
package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "com.evlanex.suaraburungciblekpikat.PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
