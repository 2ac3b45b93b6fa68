package com.evlanex.suaraburungciblekpikat;

/**
 * How the audio screens play their tracks: streamed from where they are, or from a local copy.
 */
public enum PlayerType {
    STREAM,
    LOCAL
}
