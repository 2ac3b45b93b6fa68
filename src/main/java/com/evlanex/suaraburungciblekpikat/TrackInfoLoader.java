package com.evlanex.suaraburungciblekpikat;

import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread and hands them to its listener on the main thread.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Object> {

    public interface Listener {
        /**
         * A LoadResult for a live stream, an AudioItem with the tags for a file; null when
         * nothing could be read.
         */
        void onTrackInfoLoaded(Object result);
    }

    private final Listener listener;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded(result);
    }
}
