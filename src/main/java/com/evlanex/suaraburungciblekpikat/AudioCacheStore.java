package com.evlanex.suaraburungciblekpikat;

/**
 * The audio cache's records of remote tracks, one for each URI.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    /** The folder that holds the downloaded files. */
    String getDirectory();

    boolean contains(String fromUri);

    void setListener(StatusListener listener);

    /** Keeps the track's playback position, in ms. */
    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    String getFilePath(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    /** The track is known and its file is complete. */
    boolean isCached(String fromUri);

    String getFileName(String fromUri);

    /** A path in the cache folder for the track's file. */
    String createFilePath(String fromUri);
}
