package com.evlanex.suaraburungciblekpikat;

import android.os.Environment;

/**
 * Where the audio cache may keep its files, and how it treats them.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** The shared storage that holds the cache folder is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are kept and checked on disk; when off, no track counts as downloaded. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued tracks are downloaded without being asked for one by one. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
