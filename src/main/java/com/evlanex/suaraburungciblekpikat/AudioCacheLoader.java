package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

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
                InputStream in = openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                map = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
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
