package com.evlanex.suaraburungciblekpikat;

/**
 * The audio cache's record of one remote track: where its file is, whether the file is complete,
 * what is happening to the track and where its playback was left.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String filePath = "";
    /** The saved playback position, in ms. */
    public int progress;

    /**
     * A fresh record of a track the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
