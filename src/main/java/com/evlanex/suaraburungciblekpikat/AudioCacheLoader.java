package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app-private file named in the FILENAME extra, and answers
 * LOADED with the map (an empty one when there is no file yet) or ERROR, with the same file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evlanex.suaraburungciblekpikat.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent answer = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName);
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.fromJson(Playlist.PlaylistStore.readFile(this, fileName));
            }
            catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            answer.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED").putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        }
        catch (IOException | JSONException | RuntimeException e) {
            answer.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(answer);
    }
}
