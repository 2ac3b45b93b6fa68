package com.evlanex.suaraburungciblekpikat;

/**
 * The tags of a track that the track-info dialog shows besides its title.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
