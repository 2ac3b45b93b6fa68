/*
 * Drives AudioService through the Host harness. Each test builds a playlist from the Audio271180
 * track arrays and hands it to the service with a play intent, as a screen would. It then lets
 * simulated time pass in 100 ms steps and checks the service's state, its current track and the
 * broadcasts it sent. The shadow media player gives every track Host.TRACK_MS, so nextTitle's
 * TRACK_MS + 100 ms carries playback past one track end. The count and errors helpers read every
 * broadcast sent since the Host was made, so their results grow across the steps of a single test.
 */
package com.evlanex.suaraburungciblekpikat;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AudioService on its own: what plays when a track ends, and what a track that fails gives. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.evlanex.suaraburungciblekpikat.";
    private static final String FOLDER = "Audio271180/playlist_754272_633959_271180";
    /**
     * Used only as the URI of a one-entry remote list; the media info provider set in the third
     * test decides what the player does with it.
     */
    private static final String REMOTE = "http://127.0.0.1/call.mp3";

    private Host host;
    private String[] titles;

    @Before
    public void start() {
        // A new Host per test gives fresh service instances and resets the shadow player's media
        // info provider to plain TRACK_MS tracks.
        host = new Host();
        titles = host.app.getResources().getStringArray(R.array.Audio271180_track_titles);
    }

    @Test
    public void theRepeatModeChoosesWhatPlaysWhenATrackEnds() {
        // Start at index 1: its end moves to index 2. Index 2 is the last track (the ALL_TRACKS
        // case below wraps from 2 to 0), so with OFF its end stops the service.
        play(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), 1);
        assertEquals(titles[2], nextTitle());
        host.play(Host.TRACK_MS);
        assertEquals(AudioService.State.Stopped, host.audio.getState());

        play(playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL), 1);
        // ONE_TRACK replays the same track from its start, so only a few hundred ms have passed in
        // the replay when the position is read.
        assertEquals(titles[1], nextTitle());
        assertTrue(host.audio.getCurrentPosition() < 1000);

        play(playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL), 2);
        assertEquals(titles[0], nextTitle());
    }

    @Test
    public void shuffledTracksPlayInTheShuffledOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // Of the two orders that start with the first track, take the one that is not the list's.
        while (trackAfterFirst(shuffled) != 2) {
            shuffled.shuffle();
        }
        // Expected order from index 0 is 2, 1, then a wrap back to 0 under ALL_TRACKS. Switching
        // the live service to OFF then lets 2 and 1 play once more, and the end of 1, the shuffled
        // order's last, stops it.
        play(shuffled, 0);
        assertEquals(titles[2], nextTitle());
        assertEquals(titles[1], nextTitle());
        assertEquals(titles[0], nextTitle());
        // The repeat mode is changed on the service during playback, not on the Playlist object
        // built above.
        host.audio.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(titles[2], nextTitle());
        assertEquals(titles[1], nextTitle());
        host.play(Host.TRACK_MS);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorAfterRetriesForARemoteOne() throws IOException {
        String asset = FOLDER + "/track_1.wav";
        // Tagging the asset names its data source, so the host's player can refuse it.
        host.tagAsset(asset, titles[0], "", "", "");
        // The IOException is thrown when the player is given this data source, so the track fails
        // before it plays. The test expects exactly one Stopped broadcast and one error message
        // that names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(asset), new IOException("Not audio"));
        play(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), 0);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals(1, count("STATE_CHANGED", AudioService.State.Stopped.name()));
        assertEquals(host.app.getString(R.string.unable_to_play, titles[0]), errors().get(0));

        // From here on, every source the player is given prepares but reports an error 50 ms into
        // playback, with the codes shown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 100);
            info.scheduleErrorAtOffset(50, 1, -1004);
            return info;
        });
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app)
                .expand(new String[] {REMOTE}, new String[] {"Remote call"}, new String[] {""}, new String[] {"FILE"});
        expander.playlistPath = FOLDER;
        play(expander.build(), 0);
        // 2000 ms leaves time for retries; more than one Preparing broadcast shows that the
        // service prepared the remote track again before giving up. The asset's error is still in
        // the list, so this one is at index 1.
        host.play(2000);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertTrue(count("STATE_CHANGED", AudioService.State.Preparing.name()) > 1);
        assertEquals(2, errors().size());
        assertEquals(host.app.getString(R.string.unable_to_play, "Remote call"), errors().get(1));
    }

    @Test
    public void aPauseWhilePreparingKeepsTheTrackFromStartingUntilPlay() {
        host.audio.setPlaylist(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // The pause arrives before the 100 ms steps that let preparing finish.
        host.deliver(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        host.deliver(new Intent(host.audio.getPauseAction(), null, host.app, AudioService.class));
        host.play(500);
        assertEquals(AudioService.State.Paused, host.audio.getState());
        // A position of 0 shows that the prepared track was held back rather than started and then
        // paused.
        assertEquals(0, host.audio.getCurrentPosition());
        // A second play intent for the same index is what lets the held track start.
        host.deliver(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        host.play(500);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals(titles[1], host.audio.getCurrentItem().title);
    }

    /**
     * Each call builds a new Playlist from the shipped arrays, so tests never share position or
     * shuffle state.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio271180_track_files,
                R.array.Audio271180_track_titles, R.array.Audio271180_track_descriptions, R.array.Audio271180_track_types);
        expander.playlistPath = FOLDER;
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.build();
    }

    private static int trackAfterFirst(Playlist playlist) {
        // Moves forward once and records the index, then steps back with previous, so that
        // play(shuffled, 0) starts from the same place.
        playlist.next(Playlist.AdvanceType.MANUAL);
        int after = playlist.getCurrentIndex();
        playlist.previous();
        return after;
    }

    /** Gives the service the playlist and has it play the track, as a screen does. */
    private void play(Playlist playlist, int track) {
        host.audio.setPlaylist(playlist);
        // Reset so a retry count left over from an earlier play in the same test does not cut
        // short this track's retries.
        host.audio.retryCount = 0;
        host.deliver(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", track));
        // 200 ms is enough for the shadow player to prepare and start the track.
        host.play(200);
    }

    /** Lets the current track play to its end, and tells what plays then. */
    private String nextTitle() {
        // 100 ms past TRACK_MS, so the current track has ended and the next one, if any, has
        // begun.
        host.play(Host.TRACK_MS + 100);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        return host.audio.getCurrentItem().title;
    }

    private int count(String broadcast, String state) {
        int count = 0;
        for (Intent intent : host.shadowApp.getBroadcastIntents()) {
            // Both the action and the STATE extra carry the package prefix; intents without a
            // STATE extra never match.
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction()) && state.equals(intent.getStringExtra(PREFIX + "extra.STATE"))) {
                count++;
            }
        }
        return count;
    }

    private List<String> errors() {
        List<String> messages = new ArrayList<String>();
        for (Intent intent : host.shadowApp.getBroadcastIntents()) {
            if ((PREFIX + "broadcast.ERROR").equals(intent.getAction())) {
                messages.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
        return messages;
    }
}
