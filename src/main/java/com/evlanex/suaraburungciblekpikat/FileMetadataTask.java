/*
 * Reads a track's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * URI and builds the result with readTags. It then releases the retriever whether or not the read
 * succeeded.
 */
package com.evlanex.suaraburungciblekpikat;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL or a path. Gives an AudioItem with its title, artist, album
 * and year, or null when the track cannot be read.
 */
public class FileMetadataTask extends TrackInfoLoader<String> {

    public FileMetadataTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https addresses use the overload with a header map, which treats the
            // string as a network URI. Anything else is read as a file path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever, uris[0], AudioItem.Type.FILE);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
        // extractMetadata gives null for any tag the track lacks, so title, artist, album or year
        // may be null. The description is always null.
        AudioItem tags = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
