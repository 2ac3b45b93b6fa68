package com.evlanex.suaraburungciblekpikat;

/**
 * The callbacks of a download of a live stream's status.
 */
public final class TrackInfoDownloader {
    private TrackInfoDownloader() {
    }

    public interface DownloadListener {
        void onLoaded(LoadResult result);

        /**
         * errorCode -1 or -3: the page at url is not a status line.
         */
        void onError(String url, int errorCode);
    }
}
