package com.evlanex.suaraburungciblekpikat;

/**
 * Receives a track's tags; null when there are none.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
