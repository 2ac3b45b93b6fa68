/*
 * Tests the three screens' playlist managers, which are IntentServices, by building their LOAD,
 * EXPAND and CANCEL intents by hand and then checking the broadcasts, statuses and current
 * playlist they leave. The later tests drive the screens themselves. A local HttpServer answers
 * any path with a two-entry M3U and ten more songs for long.m3u; it holds slow.m3u until the
 * release latch opens. Remote subclasses answer the test's ARRAYS through getResources, and
 * settleRemote reroutes the screens' manager intents to them. ARRAYS is static and cleared in
 * stop, so one test's track lists do not reach the next.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist managers, driven through their intents as the screens drive them; each
 * screen with a remote list or a long one; and the screens' shuffle and repeat choices across a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.evlanex.suaraburungciblekpikat.";
    /**
     * Extra names share one prefix across all three managers; action and broadcast names are built
     * per screen by Screen.name.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * 24 hours in milliseconds, sent as the LOAD's maximum age; the stale case backdates the file
     * one hour beyond it.
     */
    private static final long DAY = 86400000L;
    /** The track arrays the remote screens and managers answer instead of the shipped ones, by id. */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<Integer, String[]>();

    /** One screen's manager, named as its screen names it. */
    private enum Screen {
        A271180(Audio271180.class, RemoteScreen271180.class, Audio271180_PlaylistManager.class, Remote271180.class, Audio271180_PlaylistManager::getStatus,
                Audio271180_PlaylistManager::getCurrentPlaylist, Audio271180_PlaylistManager::setCurrentPlaylist,
                R.array.Audio271180_track_files, R.array.Audio271180_track_titles, R.array.Audio271180_track_descriptions, R.array.Audio271180_track_types),
        A271188(Audio271188.class, RemoteScreen271188.class, Audio271188_PlaylistManager.class, Remote271188.class, Audio271188_PlaylistManager::getStatus,
                Audio271188_PlaylistManager::getCurrentPlaylist, Audio271188_PlaylistManager::setCurrentPlaylist,
                R.array.Audio271188_track_files, R.array.Audio271188_track_titles, R.array.Audio271188_track_descriptions, R.array.Audio271188_track_types),
        /**
         * This manager's status is read through getStoredStatus; the other two use getStatus.
         */
        A271192(Audio271192.class, RemoteScreen271192.class, Audio271192_PlaylistManager.class, Remote271192.class, Audio271192_PlaylistManager::getStoredStatus,
                Audio271192_PlaylistManager::getCurrentPlaylist, Audio271192_PlaylistManager::setCurrentPlaylist,
                R.array.Audio271192_track_files, R.array.Audio271192_track_titles, R.array.Audio271192_track_descriptions, R.array.Audio271192_track_types);

        final Class<? extends Activity> screen;
        final Class<? extends Activity> remoteScreen;
        final Class<?> manager;
        final Class<?> remote;
        /**
         * Reads a manager's status for the given context, so tests can compare it with the status
         * carried in a broadcast.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Resource ids in a fixed order: files, titles, descriptions, track types; indexes 0 to 3
         * mean these throughout the test.
         */
        final int[] arrays;

        Screen(Class<? extends Activity> screen, Class<? extends Activity> remoteScreen, Class<?> manager, Class<?> remote, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, int... arrays) {
            this.screen = screen;
            this.remoteScreen = remoteScreen;
            this.manager = manager;
            this.remote = remote;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.arrays = arrays;
        }

        String name(String kind, String what) {
            // For A271180, name("broadcast", "ERROR") gives
            // "com.evlanex.suaraburungciblekpikat.Audio271180.PlaylistManager.broadcast.ERROR".
            return PACKAGE + screen.getSimpleName() + ".PlaylistManager." + kind + "." + what;
        }

        String file() {
            // For A271180 this is "Audio271180_playlist.json", a file in the app's private files
            // directory.
            return screen.getSimpleName() + "_playlist.json";
        }

        /** The playlist a screen hands its manager before an expand. */
        Playlist start(Host host) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
            // substring(5) drops "Audio", so A271180 gets
            // "Audio271180/playlist_754272_633959_271180", the same folder AudioServiceTest uses.
            expander.playlistPath = screen.getSimpleName() + "/playlist_754272_633959_" + screen.getSimpleName().substring(5);
            expander.ownerClassName = screen.getName();
            // Built with no tracks; the manager's EXPAND reads the tracks from the resource ids in
            // its intent.
            return expander.build();
        }
    }

    /** Screens and managers whose track arrays hold a remote playlist, as a build with one would. */
    public static class RemoteScreen271180 extends Audio271180 {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class RemoteScreen271188 extends Audio271188 {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class RemoteScreen271192 extends Audio271192 {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class Remote271180 extends Audio271180_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class Remote271188 extends Audio271188_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class Remote271192 extends Audio271192_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    /** The shipped resources, but for the test's track arrays. */
    private static Resources remote(Resources shipped) {
        // Made with the shipped class loader and given the shipped implementation, so every lookup
        // except getStringArray answers as the shipped resources do.
        Resources resources = new Resources(shipped.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids missing from ARRAYS fall back to the shipped arrays, so only the arrays a
                // test sets are replaced.
                return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
            }
        };
        resources.setImpl(shipped.getImpl());
        return resources;
    }

    private Host host;
    private HttpServer server;
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private String base;
    /** A request for slow.m3u is answered only once this is released. */
    private volatile CountDownLatch release = new CountDownLatch(0);
    /**
     * The handler releases one permit per slow.m3u request, so the test can wait until the request
     * has reached the server.
     */
    private final Semaphore asked = new Semaphore(0);

    @Before
    public void start() throws IOException {
        host = new Host();
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // base is read when a request arrives, after start() has set it, so the live entry
            // points back at this server. The -1-length entry is the one the expand test expects
            // as LIVE_STREAM.
            String m3u = "#EXTM3U\n#EXTINF:12,Dawn song\ndawn.mp3\n#EXTINF:-1,Forest radio\n" + base + "/live\n";
            // The loop runs only for long.m3u and adds song_0.mp3 through song_9.mp3, giving 12
            // entries instead of 2.
            for (int i = 0; exchange.getRequestURI().getPath().endsWith("/long.m3u") && (i < 10); i++) {
                m3u += "song_" + i + ".mp3\n";
            }
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/slow.m3u")) {
                asked.release();
                try {
                    // The wait is bounded at 10 seconds, so a test that never counts down cannot
                    // hang the server thread forever.
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool gives each request its own thread, so a held slow.m3u does not block other
        // requests.
        server.setExecutor(handlers);
        server.start();
        // Entries in the lists are resolved against this address, so dawn.mp3 becomes base +
        // "/dawn.mp3" in an expanded playlist.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/birds";
    }

    @After
    public void stop() {
        // Opens the latch first so a handler still waiting on slow.m3u can finish before the
        // server stops.
        release.countDown();
        server.stop(0);
        handlers.shutdownNow();
        ARRAYS.clear();
    }

    @Test
    public void aFreshSavedPlaylistLoads() throws IOException {
        for (Screen m : Screen.values()) {
            // The file holds the shipped tracks with index 2 current, so a load that restores it
            // can be compared with what was saved.
            Playlist saved = save(m);
            host.deliver(load(m));
            Intent loaded = last();
            assertEquals(m.name("broadcast", "PLAYLIST_LOADED"), loaded.getAction());
            assertEquals(m.file(), loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertTrue(m.name(), saved.isEqualTo(m.current.get()));
        }
    }

    @Test
    public void aStaleMissingOrCorruptFileIsNotLoaded() throws IOException {
        for (Screen m : Screen.values()) {
            save(m);
            Playlist before = m.current.get();
            File file = host.app.getFileStreamPath(m.file());
            // Backdated 25 hours, one hour past the one-day maximum age that load() sends.
            assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
            assertNotLoaded(m, PlaylistStatus.STALE);
            assertTrue(file.delete());
            assertNotLoaded(m, PlaylistStatus.NOT_FOUND);
            try (OutputStream out = new FileOutputStream(file)) {
                // A truncated JSON object makes the file exist but fail to parse.
                out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
            }
            assertNotLoaded(m, PlaylistStatus.ERROR_LOADING);
            // None of the three failed loads replaced the playlist that was current before them.
            assertSame(m.name(), before, m.current.get());
        }
    }

    @Test
    public void anExpandPutsTheRemotePlaylistsEntriesInItsPlaceAndSavesThem() {
        for (Screen m : Screen.values()) {
            Playlist start = remoteTracks(m, base + "/list.m3u");
            // Cleared so that actions() lists only the broadcasts from this expand.
            host.shadowApp.clearBroadcastIntents();
            host.deliver(expand(m));
            assertEquals(Arrays.asList(m.name("broadcast", "PLAYLIST_EXPANDED"), m.name("broadcast", "PLAYLIST_SAVED")), actions());
            assertEquals(start.id, host.shadowApp.getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            Playlist expanded = m.current.get();
            // The PLAYLIST entry at index 1 is replaced by the server's two entries, so three
            // tracks become four: track_1, dawn, live, track_2. The remote entry's description
            // "Remote birds" is carried over to the entries that replace it.
            assertEquals(Arrays.asList("track_1.wav", base + "/dawn.mp3", base + "/live", "track_2.wav"), uris(expanded));
            assertEquals("Dawn song", expanded.getItem(1).title);
            assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
            assertEquals("Remote birds", expanded.getItem(2).description);
            assertTrue(start.isSameAs(expanded));

            // After an expand with SAVE_AFTER_EXPANDING, a LOAD finds a fresh file and restores
            // the expanded list.
            host.deliver(load(m));
            assertEquals(m.name("broadcast", "PLAYLIST_LOADED"), last().getAction());
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertTrue(m.name(), expanded.isEqualTo(m.current.get()));
        }
    }

    @Test
    public void anUnreachableRemotePlaylistIsAnExpandingError() throws IOException {
        int closed;
        // Binds a free port on the server's address and closes it at the end of the try, so
        // requests to that port cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closed = socket.getLocalPort();
        }
        for (Screen m : Screen.values()) {
            Playlist start = remoteTracks(m, "http://127.0.0.1:" + closed + "/list.m3u");
            host.deliver(expand(m));
            assertError(m, PlaylistStatus.ERROR_EXPANDING, start.id);
            // On an error the manager keeps the very same Playlist object and writes no file.
            assertSame(start, m.current.get());
            assertFalse(host.app.getFileStreamPath(m.file()).exists());
        }
    }

    @Test
    public void aCancelDuringAnExpandStopsIt() throws InterruptedException {
        for (Screen m : Screen.values()) {
            Playlist start = remoteTracks(m, base + "/slow.m3u");
            // A new latch for each screen, since the previous screen's latch has already been
            // counted down.
            release = new CountDownLatch(1);
            // start, unlike deliver, does not idle the worker looper, so control returns while the
            // EXPAND is still waiting on slow.m3u.
            Service manager = host.start(expand(m));
            assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
            // The CANCEL is handed to the remote manager while its EXPAND request is held; only
            // after that is the response released and the worker run to idle.
            host.start(request(m, m.remote, "CANCEL"));
            release.countDown();
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            shadowOf(worker).idle();
            assertError(m, PlaylistStatus.CANCELLED_EXPANDING, start.id);
            assertSame(start, m.current.get());

            // The cancel stands for an expand that comes after it, which ends with one error.
            host.shadowApp.clearBroadcastIntents();
            host.deliver(expand(m));
            // Only the ERROR broadcast is sent: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
            assertEquals(Arrays.asList(m.name("broadcast", "ERROR")), actions());
            assertError(m, PlaylistStatus.CANCELLED_EXPANDING, start.id);
        }
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveARestart() {
        for (Screen m : Screen.values()) {
            ActivityController<? extends Activity> first = Robolectric.buildActivity(m.screen).setup();
            // Delivers the services the screen started during setup before any menu item is
            // clicked.
            host.settle();
            shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_single);
            host.settle();
            // The first screen is destroyed before the second is built, so the choices can only
            // reach the second through what was stored.
            first.pause().stop().destroy();

            Activity screen = Robolectric.buildActivity(m.screen).setup().get();
            host.settle();
            Menu menu = shadowOf(screen).getOptionsMenu();
            // Called directly so the menu's check marks are set from the stored choices before
            // they are read.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(m.name(), menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(m.name(), menu.findItem(R.id.repeat_mode_single).isChecked());
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Clicking row 1 starts playback, which hands the service the screen's playlist with
            // both modes in it.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            host.settle();
            assertEquals(m.name(), Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
            assertEquals(m.name(), Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
            // Clears the screens' stored choices so the next screen in the loop starts with the
            // defaults.
            host.app.getSharedPreferences(PACKAGE + "AudioActivity", 0).edit().clear().commit();
        }
    }

    @Test
    public void aScreenExpandsARemoteListOnceThenLoadsItsSavedCopyUntilARefresh() {
        for (Screen m : Screen.values()) {
            // long.m3u has 2 + 10 = 12 entries; replacing the one PLAYLIST entry among three
            // tracks gives 2 + 12 = 14 rows.
            remoteTracks(m, base + "/long.m3u");
            ActivityController<? extends Activity> first = Robolectric.buildActivity(m.remoteScreen).setup();
            // A first launch with no saved file loads, fails, and then expands.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), settleRemote());
            assertEquals(14, rows(first.get()));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            first.pause().stop().destroy();
            // Delivers whatever the closing screen started, so it does not turn up in the second
            // screen's action list.
            settleRemote();

            ActivityController<? extends Activity> second = Robolectric.buildActivity(m.remoteScreen).setup();
            // The second launch loads the saved copy and does not expand again.
            assertEquals(Arrays.asList("LOAD", "SAVE"), settleRemote());
            assertEquals(14, rows(second.get()));
            shadowOf(second.get()).clickMenuItem(R.id.shuffle_mode_on);
            // Shuffle is switched on before the refresh, so the refreshed playlist is built in
            // SHUFFLE mode.
            shadowOf(second.get()).clickMenuItem(R.id.refresh);
            assertEquals(Arrays.asList("EXPAND"), settleRemote());
            Playlist refreshed = m.current.get();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, refreshed.shuffleMode);
            List<Integer> played = new ArrayList<Integer>();
            // Walks forward from the current index until next returns false, recording every index
            // reached.
            do {
                played.add(refreshed.getCurrentIndex());
            } while (refreshed.next(Playlist.AdvanceType.MANUAL));
            assertEquals(14, new HashSet<Integer>(played).size());
            // All 14 indices are visited, but not in ascending order, so the shuffle changed the
            // playing order.
            assertFalse(m.name() + " plays " + played + " in shuffle mode", played.equals(new ArrayList<Integer>(new TreeSet<Integer>(played))));
            second.pause().stop().destroy();
            settleRemote();
            host.app.getSharedPreferences(PACKAGE + "AudioActivity", 0).edit().clear().commit();
        }
    }

    @Test
    public void aRefreshThatMovesThePlayingTrackKeepsItCurrent() {
        for (Screen m : Screen.values()) {
            remoteTracks(m, base + "/list.m3u");
            Activity screen = Robolectric.buildActivity(m.remoteScreen).setup().get();
            settleRemote();
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
            host.play(200);
            // The refreshed list puts track_3 first, so the track playing at index 0 (track_1)
            // moves to index 1; the test expects the service to keep track_1 current.
            ARRAYS.put(m.arrays[0], new String[] {"track_3.wav", "track_1.wav", base + "/list.m3u", "track_2.wav"});
            ARRAYS.put(m.arrays[1], new String[] {"Three", "One", "Remote", "Two"});
            ARRAYS.put(m.arrays[2], new String[] {"Third", "First", "Remote birds", "Second"});
            ARRAYS.put(m.arrays[3], new String[] {"ASSET", "ASSET", "PLAYLIST", "ASSET"});
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(Arrays.asList("EXPAND"), settleRemote());
            assertEquals(m.name(), "track_1.wav", host.audio.getPlaylist().getCurrentItem().uri);
        }
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoViewOrToastsWithoutOne() {
        for (Screen m : Screen.values()) {
            for (int array : m.arrays) {
                // Every array is empty, so the screen has no rows and nothing can be current,
                // which makes go-to-current show the toast.
                ARRAYS.put(array, new String[0]);
            }
            Activity screen = Robolectric.buildActivity(m.remoteScreen).setup().get();
            host.settle();
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(m.name(), host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            String[] files = new String[12];
            String[] types = new String[12];
            for (int i = 0; i < files.length; i++) {
                // Twelve rows cycling through track_1, track_2 and track_3, more than fit on
                // screen, so row 11 can scroll out of view.
                files[i] = "track_" + (i % 3 + 1) + ".wav";
                types[i] = "ASSET";
            }
            ARRAYS.put(m.arrays[0], files);
            ARRAYS.put(m.arrays[1], files);
            ARRAYS.put(m.arrays[2], files);
            ARRAYS.put(m.arrays[3], types);
            screen = Robolectric.buildActivity(m.remoteScreen).setup().get();
            host.settle();
            RecyclerView list = screen.findViewById(R.id.recycler);
            list.scrollToPosition(11);
            // The 100 ms run lets the list lay out row 11 after the scroll, so its view holder
            // exists to be clicked.
            host.play(100);
            list.findViewHolderForAdapterPosition(11).itemView.performClick();
            list.scrollToPosition(0);
            host.play(200);
            assertEquals(m.name(), AudioService.State.Playing, host.audio.getState());
            // After scrolling back to the top, row 11 has no view holder, so the later non-null
            // holder shows that go-to-current scrolled it back.
            assertNull(m.name(), list.findViewHolderForAdapterPosition(11));
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            host.play(100);
            assertNotNull(m.name(), list.findViewHolderForAdapterPosition(11));
        }
    }

    /**
     * Runs the main thread and delivers the services the app started, as Host.settle does, but
     * sends the managers' intents to their remote versions; gives the managers' actions.
     */
    private List<String> settleRemote() {
        List<String> actions = new ArrayList<String>();
        // Ends only when no started service is left; unlike Host.settle there is no round limit.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = host.shadowApp.getNextStartedService()) == null) {
                return actions;
            }
            for (Screen m : Screen.values()) {
                if (intent.getComponent().getClassName().equals(m.manager.getName())) {
                    // Retargets the intent to the Remote subclass, so the manager reads the test's
                    // ARRAYS; the recorded action is the part after the last dot, e.g. "LOAD".
                    intent.setClass(host.app, m.remote);
                    actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }
            // As in Host.settle, a bind intent to AudioCacheService with no action is skipped,
            // because it carries no command.
            if ((intent.getAction() != null) || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                host.deliver(intent);
            }
        }
    }

    private static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Saves the screen's shipped playlist to its file, as the manager's SAVE would. */
    private Playlist save(Screen m) throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander(host.app)
                .addTracks(host.app, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build();
        playlist.setCurrentIndex(2);
        // Writes the playlist to the same file name the manager's LOAD reads.
        new Playlist.PlaylistStore(playlist).save(host.app, m.file());
        return playlist;
    }

    /** Gives the manager a track list with a remote playlist between two bundled tracks. */
    private Playlist remoteTracks(Screen m, String address) {
        ARRAYS.put(m.arrays[0], new String[] {"track_1.wav", address, "track_2.wav"});
        ARRAYS.put(m.arrays[1], new String[] {"One", "Remote", "Two"});
        ARRAYS.put(m.arrays[2], new String[] {"First", "Remote birds", "Second"});
        ARRAYS.put(m.arrays[3], new String[] {"ASSET", "PLAYLIST", "ASSET"});
        Playlist start = m.start(host);
        // Made current through the manager's static setter, as a screen would do before sending
        // EXPAND.
        m.setCurrent.accept(start);
        return start;
    }

    private Intent request(Screen m, Class<?> manager, String action) {
        return new Intent(m.name("action", action), null, host.app, manager).putExtra(EXTRA + "FILENAME", m.file());
    }

    private Intent load(Screen m) {
        // LOAD goes to the shipped manager class with a one-day maximum age.
        return request(m, m.manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent expand(Screen m) {
        // EXPAND goes to the Remote subclass so that its resource ids resolve to ARRAYS;
        // SAVE_AFTER_EXPANDING leads to the PLAYLIST_SAVED broadcast the tests expect.
        return request(m, m.remote, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void assertNotLoaded(Screen m, PlaylistStatus why) {
        host.deliver(load(m));
        Intent notLoaded = last();
        assertEquals(m.name("broadcast", "PLAYLIST_NOT_LOADED"), notLoaded.getAction());
        assertEquals(m.name(), why.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(why, m.status.apply(host.app));
    }

    private void assertError(Screen m, PlaylistStatus why, String playlistId) {
        Intent error = last();
        assertEquals(m.name("broadcast", "ERROR"), error.getAction());
        assertEquals(m.name(), why.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(playlistId, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(why, m.status.apply(host.app));
    }

    private Intent last() {
        List<Intent> sent = host.shadowApp.getBroadcastIntents();
        // Throws IndexOutOfBoundsException if no broadcast has been sent, which fails the test.
        return sent.get(sent.size() - 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : host.shadowApp.getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.getCount(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
