package com.evlanex.suaraburungciblekpikat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. Gives an AudioItem with its title, artist, album and year,
 * or null when the file cannot be read.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileMetadataTask.readTags(retriever, "", AudioItem.Type.ASSET);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
                files[0].close();
            }
            catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
