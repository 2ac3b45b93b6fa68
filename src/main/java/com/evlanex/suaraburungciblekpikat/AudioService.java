/*
 * Plays one track at a time, creating a new MediaPlayer for each. play() releases the old player,
 * sets the data source and calls prepareAsync; onPrepared starts playback only if the state is
 * still Preparing. Each state change is copied into playlist.playerState and broadcast along with
 * the current item. When a track ends, playlist.next picks the next track or the service stops. A
 * remote track that errors is prepared again up to MAX_RETRIES times. Clients must call
 * setPlaylist before the play, previous and next actions do anything.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of the playlist it was given, and moves through the playlist by its
 * repeat and shuffle modes when a track ends. The screens bind it to read its state, start it with
 * the play, pause, stop, previous and next actions, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.evlanex.suaraburungciblekpikat.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /** A remote track that fails is prepared again this many times before the error is shown. */
    private static final int MAX_RETRIES = 3;

    /** Retries of the current remote track so far; the screens reset it before each request. */
    public int retryCount;
    /**
     * Set by a bound client through setPlaylist. While it is null, play, previous and next are
     * ignored.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /** The player has the current track ready; a pause while preparing leaves it unstarted. */
    private boolean prepared;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * The track's title, or its uri if the title is empty. It is used in the error message and
     * cleared by stop.
     */
    private String nowPlayingText = "";
    /** Set when playback paused for another app's sound, so it resumes when that ends. */
    private boolean autoResume;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so a bound client calls this service directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && (playlist != null)) {
            // Falls back to the current index when the extra is missing.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
            // Resumes only when paused on the same index and the same track. For example, if
            // paused on track 2, PLAY with index 2 resumes it, but index 3 starts track 3 from the
            // beginning.
            if ((state == State.Paused) && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                resume();
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            // From the first track without repeat, previous starts that track again.
            playlist.previous();
            // previous's result is not checked; the track at the current index is restarted either
            // way.
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            // When next refuses, nothing changes and the current track keeps playing.
            if (playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Another track gets its own retries; the same one keeps the count.
        if ((playlist != null) && (index != playlist.getCurrentIndex())) {
            // This runs before setCurrentIndex, so the comparison is with the old index. A retry
            // from onError passes the same index and keeps its count.
            retryCount = 0;
        }
        // If the index is refused, the method returns before releasePlayer, so the old player
        // keeps going.
        if ((playlist == null) || !playlist.setCurrentIndex(index)) {
            return;
        }
        // Also clears prepared, so the new track is not treated as ready.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        nowPlayingText = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for each track, with this service receiving onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder birds and uri a.mp3 give birds/a.mp3; with no folder, only
                // a.mp3 is used.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fd.close();
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Sent before preparing, so the screens show the new track while it loads.
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
            sendBroadcast(broadcast("TRACK_CHANGED"));
            // Must be Preparing before prepareAsync, because onPrepared starts the player only in
            // that state.
            setState(State.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Errors here go straight to fail; only onError retries.
            fail();
        }
    }

    private void pause() {
        // During preparing only the state changes, so onPrepared leaves the player unstarted. In
        // Stopped or Paused this does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        // If the track is not ready yet, the state goes back to Preparing so that onPrepared
        // starts it.
        if (prepared) {
            player.start();
            setState(State.Playing);
        }
        else {
            setState(State.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
        // Ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        // Listeners receive the Stopped state before the ERROR broadcast.
        setState(State.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so isPrepared stays false.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that holders of the playlist can read the state without
            // the service.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0. The current item is null until the first track is played.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private static Intent broadcast(String name) {
        // For example, "ERROR" gives com.evlanex.suaraburungciblekpikat.broadcast.ERROR.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set even while paused, so that a later resume starts the player directly.
        prepared = true;
        if (state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next decides from the repeat and shuffle modes. When it refuses, stop also gives up
        // audio focus and ends the service.
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.TRACK_END)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only remote tracks are retried. With MAX_RETRIES at 3, there are up to four prepare
        // attempts, and the fourth error calls fail.
        if ((currentItem != null) && !currentItem.isAsset() && (retryCount < MAX_RETRIES)) {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On regaining focus, playback resumes only if it was paused for another app and is still
        // paused. The flag is then cleared.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && (state == State.Paused)) {
                resume();
            }
            autoResume = false;
        }
        else if (state == State.Playing) {
            pause();
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and gives up focus, even if stop was never called.
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is loaded, so its position and duration can be read. */
    public boolean isPrepared() {
        // Preparing counts as not prepared, so position and duration are not read from a player
        // that is still loading.
        return prepared && ((state == State.Playing) || (state == State.Paused));
    }

    /** The current track comes from the network rather than from the app. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The player is only read when prepared, so a released or null player is never touched.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream or before a track is prepared. */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of zero or less, as live streams report, becomes -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast is sent only when the seek was passed to the player. ms is not
            // clamped.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist and used by the next call to next; ignored when there is no
            // playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, this reports OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False when the user has chosen what plays, so a pause for another app's sound stays. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
