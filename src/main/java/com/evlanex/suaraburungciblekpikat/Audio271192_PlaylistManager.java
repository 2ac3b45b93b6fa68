package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread. Other components send Intents
 * to this service to load, expand, save or cancel work on a playlist.
 *
 * This service broadcasts events as Intents with various categories and actions for status updates like:
 *      Audio271192_PlaylistManager.broadcast.PLAYLIST_LOADED
 *      Audio271192_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *      Audio271192_PlaylistManager.broadcast.PLAYLIST_SAVED
 *      Audio271192_PlaylistManager.broadcast.ERROR
 */
public class Audio271192_PlaylistManager extends IntentService {

    // Package-wide accessible Playlist instances
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written from the main thread (onStartCommand, onDestroy) and read on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // Tracks current status of the service
    private volatile Playlist.PlaylistStore store;                       // Store instance, loads/saves playlists
    private volatile Playlist.PlaylistExpander expander;                 // Expander instance, populates a playlist
    private volatile boolean cancelled = false;                         // Flag that indicates the service has been cancelled

    public Audio271192_PlaylistManager() {
        // The name is used for the worker thread.
        super(Audio271192_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the current playlist that has been loaded or expanded, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Given a filename and the maximum age of the file before it is considered stale, load the playlist in memory
     * and return it to the caller.
     *
     * NOTES:
     *  This method is blocking until the file I/O for reading the file is complete or an exception occurs.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeInMilliSeconds) {
        Playlist playlist = null;

        // A new store is made for each load, so a cancel through the store field reaches the load
        // currently in progress.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The clock is read before the load starts, so the time spent reading the file
                // does not count toward the document's age.
                long currentDateTime = System.currentTimeMillis();

                /* Attempt to load the playlist from disk */
                store.load(this, filename);

                /* If the playlist was successfully loaded, check if its age is within the maximum allowed otherwise
                   mark it as stale */
                if (!store.isCancelled() && !store.hasFailed()) {
                    long documentAge = currentDateTime - store.lastModified;

                    // No age limit applies when maximumAgeInMilliSeconds is zero or negative.
                    // Otherwise the age must fall in [0, max]. With the 24 h default, a file 25 h
                    // old, or one whose timestamp lies in the future (negative age), is STALE and
                    // no playlist is returned.
                    if (maximumAgeInMilliSeconds <= 0
                            || (maximumAgeInMilliSeconds > 0 && documentAge >= 0
                            && documentAge <= maximumAgeInMilliSeconds)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the service as stored in the shared preferences
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    /**
     * Override the current playlist with a new instance
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist with the given filename. This playlist will be saved locally for future runs
     * of the application.
     *
     * NOTES:
     * This method is blocking until the file I/O for writing the file is complete or an exception occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, ends here. The ERROR broadcast then omits
        // FILENAME when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Update the status to SAVING after the status was potentially set to EXPANDING
        setStatus(PlaylistStatus.SAVING);

        /* Save the playlist to disk */
        store = new Playlist.PlaylistStore(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(
                        "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the current status of the service
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The status is persisted with commit(), not only held in the field, so the static is*
        // helpers can read it without a service instance. It also outlives the service once it
        // stops.
        SharedPreferences prefs = getSharedPreferences(
                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Send information about an error that occurred during playlist management
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling, so this extra names the failure, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Indicates whether this service is in the process of expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, not the instance field. The answer therefore reflects
        // the last status written, even after the service has stopped.
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this service is in the process of loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this service is in the process of saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Clean up resources when this service is destroyed by cancelling any unfinished loading or expanding work.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loading or saving started under another
        // status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Service, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding() reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            // Get additional parameters for loading and expanding the playlist
            final String FILENAME = intent.getStringExtra(
                    "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME");

            // The default is one day.
            final long MAXIMUM_DOCUMENT_AGE
                    = intent.getLongExtra(
                        "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

            if (FILENAME == null || "".equals(FILENAME)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(FILENAME, null);
            }
            else {
                /* Load the playlist, block until the loading is finished */
                Playlist playlist = loadPlaylist(FILENAME, MAXIMUM_DOCUMENT_AGE);

                // If the service was cancelled while loading the playlist, report the cancellation
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the load result, so a playlist that was
                    // loaded is discarded and not published once a cancel arrived.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                }
                else {
                    // If a playlist was successfully loaded, notify the UI thread that the playlist is ready
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent
                                    .setAction(
                                            "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist() see the new instance.
                            Audio271192_PlaylistManager.setCurrentPlaylist(playlist);
                            newIntent.putExtra(
                                    "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", FILENAME);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(
                                "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        newIntent.putExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME", FILENAME);
                        sendBroadcast(newIntent);
                    }
                }
            }
        }
        else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get additional parameters for expanding the playlist
            final Playlist playlist = Audio271192_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                // The id is captured up front so cancellation and error broadcasts name the source
                // playlist even when no expanded playlist is produced.
                final String PLAYLIST_ID = playlist.id;

                final int FILES_RESOURCE_ID
                        = intent.getIntExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILES_RES_ID", 0);
                final int TITLES_RESOURCE_ID
                        = intent.getIntExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int DESCRIPTIONS_RESOURCE_ID
                        = intent.getIntExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int TRACK_TYPES_RESOURCE_ID
                        = intent.getIntExtra(
                                "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String FILENAME = intent.getStringExtra(
                        "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME");

                // Only an empty string disables saving here. A missing (null) filename still lets
                // the flag through, and savePlaylist then rejects it with ERROR_SAVING and an
                // ERROR broadcast.
                final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME)
                        && intent.getBooleanExtra(
                            "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                /* Expand the playlist, block until the expansion is finished */
                Playlist newPlaylist = null;
                // A CANCEL handled before this EXPAND was dequeued skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and name only. The remaining
                            // metadata is copied below so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] FILES = resources.getStringArray(FILES_RESOURCE_ID);
                                String[] TITLES = resources.getStringArray(TITLES_RESOURCE_ID);
                                String[] DESCRIPTIONS = resources.getStringArray(DESCRIPTIONS_RESOURCE_ID);
                                String[] TRACK_TYPES = resources.getStringArray(TRACK_TYPES_RESOURCE_ID);

                                expander.source = playlist.source;
                                expander.title = playlist.title;
                                expander.category = playlist.category;
                                expander.type = playlist.type;

                                newPlaylist
                                        = expander.expand(
                                            FILES,
                                            TITLES,
                                            DESCRIPTIONS,
                                            TRACK_TYPES)
                                    .build();
                            }
                        }
                    }
                }

                /* If the service was cancelled while expanding the playlist, report the cancellation */
                if (expander != null && expander.isCancelled()) {
                    // A cancelled expansion is reported as an error even if expand() returned a
                    // playlist, and that playlist is not published.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, PLAYLIST_ID);
                }
                else {
                    /* The playlist was successfully expanded, so save and notify the user */
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the UI thread that the playlist has been successfully expanded
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent
                                    .setAction(
                                            "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast for the same reason
                            // as after loading.
                            Audio271192_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            newIntent.putExtra(
                                    "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(newIntent);
                        }

                        // Save the playlist, if specified
                        if (SAVE_AFTER_EXPANDING) {
                            // Saving happens after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, FILENAME);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PLAYLIST_ID);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There is no current playlist to expand, so the ERROR broadcast carries neither a
                // filename nor a playlist id.
                broadcastError(null, null);
            }

        }
        else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = Audio271192_PlaylistManager.getCurrentPlaylist();

            savePlaylist(playlist, intent.getStringExtra(
                    "com.evlanex.suaraburungciblekpikat.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing here; the cancel mechanism is handled in onStartCommand(...) and onDestroy(...)
        }
    }

    /**
     * Gives additional commands to the service. A command for stopping this
     * service is handled here by terminating all work as soon as possible.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL
        // takes effect at once instead of waiting in the queue. That is why the flags and worker
        // objects are volatile.
        if (intent != null && "com.evlanex.suaraburungciblekpikat.Audio271192.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            /* Terminate all work as soon as possible */
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The current onHandleIntent call keeps running after this. It stops early only where
            // it checks the cancelled flag or the store and expander state.
            stopSelf();
        }

        // CANCEL is still passed on and queued, and it reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
