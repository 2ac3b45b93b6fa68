/*
 * Robolectric tests that drive Playlist through its public rules: stepping with next and previous
 * under each repeat and shuffle mode, comparing two lists, saving and reloading through
 * PlaylistStore, and expanding M3U files served by a local HttpServer through PlaylistExpander.
 * Most lists come from tracks(), which feeds bundled asset names to PlaylistExpander. playOut()
 * steps a list until next refuses, recording the indexes in play order. Store tests write their
 * JSON into the Robolectric app's private files through write(), which always reuses one name, so
 * each load has to follow its own write.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The playlist rules the screens, the player and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * MANUAL is a user skip and TRACK_END an automatic step when a track finishes; the first test
     * shows them acting differently under ONE_TRACK repeat.
     */
    private static final Playlist.AdvanceType MANUAL = Playlist.AdvanceType.MANUAL;
    private static final Playlist.AdvanceType TRACK_END = Playlist.AdvanceType.TRACK_END;
    /**
     * Its private file area is where PlaylistStore saves and loads, and where write() puts test
     * files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat off, previous fails at index 0, two steps reach index 2, and any further
        // step of either kind fails and leaves the index at 2.
        Playlist playlist = tracks("list", 3, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertTrue(playlist.next(MANUAL));
        assertTrue(playlist.next(TRACK_END));
        assertFalse(playlist.next(MANUAL));
        assertFalse(playlist.next(TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK makes TRACK_END replay the same track, while MANUAL still steps forward and
        // fails only at the last track, as with repeat off.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(MANUAL));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        assertShuffled(0, playOut(tracks("list", 12, Playlist.ShuffleMode.SHUFFLE)));
        // The screens set the mode of a loaded or expanded list without calling shuffle().
        Playlist playlist = tracks("list", 12, Playlist.ShuffleMode.SEQUENTIAL);
        // The mode is switched after choosing index 5, so the shuffled order must be built lazily
        // and still begin at the current track.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertShuffled(5, playOut(playlist));

        // playOut leaves the list on its last played track, so the index is put back to 5 before
        // reshuffling.
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        List<Integer> played = playOut(playlist);
        assertShuffled(5, played);
        // Wrapping in shuffle mode follows the shuffled order: next from its end returns to its
        // start (5), and previous from there gives the last track played, played.get(11).
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(TRACK_END));
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(played.get(11), (Integer) playlist.getCurrentIndex());

        // Going back to SEQUENTIAL restores list order, so next from 5 is 6.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(5);
        assertTrue(playlist.next(MANUAL));
        assertEquals(6, playlist.getCurrentIndex());
    }

    @Test
    public void isSameAsIsTheSameListAndIsEqualToAlsoTheSameState() {
        // isSameAs holds for the same id even when the index or the track count differs; isEqualTo
        // also needs the same index, repeat mode and count, and both are false for another id or
        // null.
        Playlist playlist = tracks("list", 3, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist copy = tracks("list", 3, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.isSameAs(copy) && playlist.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isEqualTo(copy));
        copy.setCurrentIndex(0);
        copy.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertFalse(playlist.isEqualTo(copy));
        Playlist shorter = tracks("list", 2, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.isSameAs(shorter));
        assertFalse(playlist.isEqualTo(shorter));
        Playlist other = tracks("other", 3, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(playlist.isSameAs(other) || playlist.isEqualTo(other));
        assertFalse(playlist.isSameAs(null) || playlist.isEqualTo(null));
    }

    @Test
    public void theStoreSavesAndLoadsAPlaylistAsItWas() throws IOException {
        // Every field the store should keep is set to something other than its default, including
        // metadata on one item, so a field lost on the round trip would show.
        Playlist playlist = tracks("list", 5, Playlist.ShuffleMode.SHUFFLE);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(3);
        playlist.source = "http://127.0.0.1/birds.m3u";
        playlist.category = "Birds";
        AudioItem item = playlist.getItem(1);
        item.artist = "Bird";
        item.album = "Calls";
        item.year = "2019";
        new Playlist.PlaylistStore(playlist).save(app, "list.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "list.json");
        Playlist loaded = store.getPlaylist(app);
        assertTrue(playlist.isEqualTo(loaded));
        assertTrue(playlist.hasSameOrder(loaded));
        assertEquals("list", loaded.id);
        assertEquals("folder", loaded.folder);
        assertEquals(playlist.source, loaded.source);
        assertEquals("Birds", loaded.category);
        // title was never set, and it must still come back null rather than as an empty or
        // invented value.
        assertNull(loaded.title);
        assertEquals("Bird/Calls/2019", loaded.getItem(1).artist + "/" + loaded.getItem(1).album + "/" + loaded.getItem(1).year);
        // The store records the file's modification time when it loads.
        assertEquals(app.getFileStreamPath("list.json").lastModified(), store.lastModified);
    }

    @Test
    public void theStoreRefusesAMissingOrBadFile() throws IOException {
        // A missing file throws FileNotFoundException and marks the store as failed.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            store.load(app, "none.json");
            fail();
        }
        catch (FileNotFoundException e) {
            assertTrue(store.hasFailed());
        }
        // Smallest accepted file: one ASSET item and an order listing just index 0.
        String good = "{\"id\":\"list\",\"repeatMode\":\"OFF\",\"playlistMode\":\"SEQUENTIAL\",\"currentIndex\":0,"
                + "\"order\":[0],\"items\":[{\"uri\":\"a.wav\",\"type\":\"ASSET\"}]}";
        store.load(app, write(good));
        assertEquals(1, store.getPlaylist(app).getCount());
        // Rejected inputs are an array instead of an object, an unknown item type, and an order
        // naming index 1 when there is only one item; a fresh store per case keeps hasFailed tied
        // to that load alone.
        for (String bad : new String[] {"[]", good.replace("ASSET", "TAPE"), good.replace("[0]", "[0,1]")}) {
            store = new Playlist.PlaylistStore();
            try {
                store.load(app, write(bad));
                fail(bad);
            }
            catch (FileNotFoundException e) {
                // write() has just created the file, so a not-found error here means the test
                // itself went wrong and is passed on.
                throw e;
            }
            catch (IOException e) {
                assertTrue(store.hasFailed());
            }
        }
    }

    @Test
    public void anM3uGivesItsEntriesWithTheirTitlesKindsAndFullAddresses() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back to build the host
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // EXTINF gives a duration then a title; -1 marks a live stream and the title is trimmed.
        // Comment and blank lines are skipped. songs/dawn.mp3 resolves against /lists/, ../owl.mp3
        // climbs to the root, and /calls/heron.mp3 starts from the root. Entries with no EXTINF or
        // an empty title take their file name as title.
        byte[] m3u = ("#EXTM3U\r\n#EXTINF:125,Dawn chorus\r\nsongs/dawn.mp3\r\n#EXTINF:-1, Forest radio \r\n" + host + "/live\r\n"
                + "# a comment\r\n\r\n../owl.mp3\r\n#EXTINF:30,\r\n/calls/heron.mp3\r\n").getBytes(StandardCharsets.UTF_8);
        // Any path under /lists/ gets the same body; /missing.m3u matches no context, so that
        // fetch fails.
        server.createContext("/lists/", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(m3u);
            }
        });
        server.start();
        try {
            // The four arrays run in parallel as address, title, description and type. The
            // PLAYLIST entry is replaced by its four entries, which carry its description, and the
            // ASSET entry is kept as given, giving five items.
            Playlist playlist = new Playlist.PlaylistExpander("list", "folder")
                    .expand(new String[] {host + "/lists/birds.m3u", "track_1.wav"}, new String[] {"Birds", "One"},
                            new String[] {"Remote birds", "First"}, new String[] {"PLAYLIST", "ASSET"}).build();
            assertEquals(5, playlist.getCount());
            assertItem(playlist.getItem(0), host + "/lists/songs/dawn.mp3", "Dawn chorus", AudioItem.Type.FILE);
            assertItem(playlist.getItem(1), host + "/live", "Forest radio", AudioItem.Type.LIVE_STREAM);
            assertItem(playlist.getItem(2), host + "/owl.mp3", "owl.mp3", AudioItem.Type.FILE);
            assertItem(playlist.getItem(3), host + "/calls/heron.mp3", "heron.mp3", AudioItem.Type.FILE);
            assertItem(playlist.getItem(4), "track_1.wav", "One", AudioItem.Type.ASSET);
            assertEquals("Remote birds", playlist.getItem(1).description);

            // When the only entry cannot be fetched, build returns null instead of an empty list.
            Playlist.PlaylistExpander failed = new Playlist.PlaylistExpander("list", "folder")
                    .expand(new String[] {host + "/missing.m3u"}, new String[] {"Gone"}, new String[] {"None"}, new String[] {"PLAYLIST"});
            assertNull(failed.build());
        }
        finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** All the tracks, each once, from the first given, and not in list order. */
    private static void assertShuffled(int first, List<Integer> played) {
        assertEquals(first, (int) played.get(0));
        assertEquals(12, new HashSet<Integer>(played).size());
        // A play order equal to its own sorted copy would be plain list order, so the list is only
        // accepted as shuffled if the two differ.
        assertFalse(played.toString(), played.equals(new ArrayList<Integer>(new TreeSet<Integer>(played))));
    }

    private static void assertItem(AudioItem item, String uri, String title, AudioItem.Type type) {
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(type, item.type);
    }

    /** A playlist of bundled tracks, as the screens build it. */
    private static Playlist tracks(String id, int count, Playlist.ShuffleMode mode) {
        // Names run track_1.wav to track_N.wav, and one array serves as address, title and
        // description.
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track_" + (i + 1) + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "folder");
        expander.shuffleMode = mode;
        return expander.expand(files, files, files, types).build();
    }

    /** The tracks in the order the playlist plays them, from the current one to the last. */
    private static List<Integer> playOut(Playlist playlist) {
        List<Integer> played = new ArrayList<Integer>();
        // The current track is recorded before the first step, so the starting track is included;
        // under ONE_TRACK or ALL_TRACKS next keeps succeeding and the loop would not end, so
        // callers leave repeat off.
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.next(TRACK_END));
        return played;
    }

    private String write(String text) throws IOException {
        // The same file is overwritten on every call.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("file.json"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return "file.json";
    }
}
