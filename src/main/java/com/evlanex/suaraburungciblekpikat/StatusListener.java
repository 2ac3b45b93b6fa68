package com.evlanex.suaraburungciblekpikat;

/**
 * Told of every change of a cached track's status.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
