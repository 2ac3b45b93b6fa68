package com.evlanex.suaraburungciblekpikat;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the app under Robolectric, as a device would: binds the screens to
 * the app's services, delivers the intents they start, and gives the media player and the tag
 * reader the media of their data sources.
 */
final class Host {
    /** Every track lasts this long for the host's media player. */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, Service> started = new HashMap<Class<?>, Service>();
    private final Map<Long, String> assetsByOffset = new HashMap<Long, String>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        // An asset's descriptor is told apart by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, "fd@" + offset));
        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        started.put(AudioService.class, audio);
        started.put(AudioCacheService.class, cache);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Gives the tag reader the tags of a bundled track, as the file itself would.
     */
    void tagAsset(String path, String title, String artist, String album, String year) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(path);
        assetsByOffset.put(fd.getStartOffset(), path);
        fd.close();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Delivers the intents the app started to their services, and runs the main thread, until
     * nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists each bindService intent as started too; the screens bind
            // AudioCacheService with an intent that has no action, which is no command.
            if ((intent.getAction() != null) || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                deliver(intent);
            }
        }
        throw new AssertionError("The app keeps starting services");
    }

    /** Lets time pass on the main thread, as while a track plays, delivering what is started. */
    void play(long ms) {
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /**
     * Starts the intent's service as Android would, and waits until an IntentService's worker
     * thread has handled it.
     */
    void deliver(Intent intent) {
        Service service = start(intent);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    /** Starts the intent's service without waiting for an IntentService's worker thread. */
    Service start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = started.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                started.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            return service;
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
