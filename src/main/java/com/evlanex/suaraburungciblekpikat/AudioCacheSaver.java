package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache map in the AUDIO_CACHE extra to the app-private file named in the
 * FILENAME extra, and answers SAVED or ERROR with the same file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evlanex.suaraburungciblekpikat.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        Intent answer = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName);
        try {
            Playlist.PlaylistStore.writeFile(this, fileName, map.toJson());
            answer.setAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        }
        catch (IOException | JSONException | RuntimeException e) {
            answer.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(answer);
    }
}
