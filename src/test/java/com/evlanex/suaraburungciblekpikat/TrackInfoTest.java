/*
 * Tests the track-info choice (context menu group 6) on each screen. It also provides static
 * helpers that RingtoneShareTest imports: screen names, asset folders, bundled titles, opening a
 * screen, adopting a one-track playlist, choosing a context item and idling the main looper.
 * start() redirects every AsyncTask's background work into a list, and runBackground() then runs
 * it step by step, so each test decides when a loader finishes or whether it is cancelled first.
 * Live-stream cases point the playlist at a local StubStreamServer or a JDK HttpServer, and stop()
 * shuts whichever was started.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from each screen's context menu, for a bundled track, a live stream, a server that
 * answers with an ordinary page, and a cancelled load.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefixes screen class names and the playlist broadcast actions built in `adopt`.
     */
    static final String PACKAGE = "com.evlanex.suaraburungciblekpikat";
    /**
     * Simple class names. `open` turns each into a class by prefixing PACKAGE.
     */
    static final String[] SCREENS = {"Audio271180", "Audio271188", "Audio271192"};
    /**
     * The info text joins its lines with the platform separator, so the expected strings are built
     * with it too.
     */
    private static final String NL = System.getProperty("line.separator");

    /** The loaders' background work, run by the test when it lets the loader go on. */
    private final List<Runnable> background = new ArrayList<Runnable>();
    private Host host;
    /**
     * Both stay null unless a test starts them, and stop() checks for that.
     */
    private StubStreamServer stream;
    private HttpServer page;

    @Before
    public void start() {
        host = new Host();
        // Each AsyncTask's work is appended to `background` instead of running, until the test
        // drains the list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void stop() {
        if (stream != null) {
            stream.stop();
        }
        if (page != null) {
            // Stops the page server without waiting for open exchanges.
            page.stop(0);
        }
    }

    @Test
    public void aBundledTrackShowsItsTitleAndTags() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            // Tags the asset behind position 1 ("track_2.wav"), so the info dialog shows these
            // tags instead of the playlist title.
            host.tagAsset(folder(name) + "/track_2.wav",
                    "Tagged " + name, "Ciblek", "Field calls", "2019");
            View info = trackInfo(screen, 1);
            assertEquals("Tagged " + name, text(info, R.id.title_text));
            assertEquals("Ciblek", text(info, R.id.artist_text));
            assertEquals("Field calls", text(info, R.id.album_text));
            assertEquals("2019", text(info, R.id.year_text));
        }
    }

    @Test
    public void aTrackTheRetrieverCannotReadShowsItsTitleAlone() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            String path = folder(name) + "/track_3.wav";
            host.tagAsset(path, "Tagged", "Ciblek", "Field calls", "2019");
            // Makes the retriever fail on track_3. The dialog then falls back to the playlist's
            // title, and the hidden artist line reads as "".
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
            View info = trackInfo(screen, 2);
            assertEquals(title(host, name, 2), text(info, R.id.title_text));
            assertEquals("", text(info, R.id.artist_text));
        }
    }

    @Test
    public void aLiveStreamShowsTheSongAndTheServersStatus() throws Exception {
        stream = new StubStreamServer(0, "Morning chorus");
        // One listener has come and gone: peak and unique listeners 1, none listening now.
        InputStream listener = new URL(stream.streamUrl()).openStream();
        // Reads the response to the end, so the listener connects and then leaves before the
        // counts are checked.
        while (listener.read() != -1) {
        }
        listener.close();
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            adopt(host, screen, stream.streamUrl(), "LIVE_STREAM");
            View info = trackInfo(screen, 0);
            // The title block is the playlist title "Radio", a blank line, and the song the stream
            // reports.
            assertEquals("Radio" + NL + NL + "Morning chorus", text(info, R.id.title_text));
            assertEquals("The stream is online." + NL + "Listeners: 0 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Maximum listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        }
    }

    /** An ordinary page is not asked for again; a server that could not be reached is. */
    @Test
    public void anOrdinaryPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        // An atomic counter is used because the handler runs on the server's own threads.
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which is read back for the URL.
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 200 HTML page, with its exact byte length as the content
        // length.
        page.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<html><head><title>Welcome</title></head><body><h1>It works, mostly</h1></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            adopt(host, screen, url, "LIVE_STREAM");
            // Reset per screen, so the count below covers only this screen's two opens.
            requests.set(0);
            // Opening the info twice must fetch the page only once. The second open reuses what
            // the first learned.
            for (int time = 0; time < 2; time++) {
                View info = trackInfo(screen, 0);
                assertEquals("Radio", text(info, R.id.title_text));
                assertEquals("", text(info, R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().dismiss();
            }
            assertEquals(name, 1, requests.get());
            // A port with nothing listening stands for an unreachable server. The title alone is
            // still shown.
            adopt(host, screen, "http://127.0.0.1:" + closedPort() + "/", "LIVE_STREAM");
            assertEquals("Radio", text(trackInfo(screen, 0), R.id.title_text));
            choose(screen, 6, 0);
            // Choosing again after the unreachable attempt queues exactly one new load. It is
            // drained so the next screen starts with an empty list.
            assertEquals(name, 1, background.size());
            runBackground();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        stream = new StubStreamServer(0, "Morning chorus");
        for (String name : SCREENS) {
            Activity screen = open(host, name);
            adopt(host, screen, stream.streamUrl(), "LIVE_STREAM");
            choose(screen, 6, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(name, progress instanceof ProgressDialog);
            // Cancels the progress dialog before its background work has run.
            progress.cancel();
            idle();
            runBackground();
            assertFalse(name, progress.isShowing());
            // After the work runs, the latest dialog must still be the cancelled progress dialog,
            // so the loader opened no info dialog.
            assertTrue(name, ShadowDialog.getLatestDialog() == progress);
        }
    }

    /** The asset folder of a screen's bundled tracks. */
    static String folder(String name) {
        // Example: "Audio271180".substring(5) is "271180", giving
        // "Audio271180/playlist_754272_633959_271180".
        return name + "/playlist_754272_633959_" + name.substring(5);
    }

    /** The title a screen's playlist gives its bundled track. */
    static String title(Host host, String name, int track) {
        // Indexes the screen's "_track_titles" array by position, e.g. position 2 is the third
        // title.
        return host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(name + "_track_titles", "array", host.app.getPackageName()))[track];
    }

    static Activity open(Host host, String name) throws Exception {
        // Builds the screen class from PACKAGE plus the name and runs it through setup. The Host
        // is then settled.
        Activity screen = Robolectric.buildActivity(Class.forName(PACKAGE + "." + name)
                .asSubclass(Activity.class)).setup().get();
        host.settle();
        return screen;
    }

    /**
     * Gives the screen a playlist of one track, as its playlist manager does when it has loaded
     * one.
     */
    static AudioItem adopt(Host host, Activity screen, String url, String type) throws Exception {
        String name = screen.getClass().getSimpleName();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The owner class name and asset folder tie the expanded items to this screen.
        expander.ownerClassName = screen.getClass().getName();
        expander.playlistPath = folder(name);
        // The parallel arrays give one item: the url, title "Radio", an empty description and the
        // given type.
        Playlist playlist = expander.expand(new String[]{url}, new String[]{"Radio"}, new String[]{""},
                new String[]{type}).build();
        // Calls the screen's static `setCurrentPlaylist` on the class named
        // "<Screen>_PlaylistManager" by reflection, with a null receiver.
        Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, playlist);
        // The loaded broadcast makes the screen pick up the new playlist. Settling lets it redraw
        // before the caller acts.
        host.app.sendBroadcast(new Intent(PACKAGE + "." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        // Returns the live item, so callers that change its fields change what the screen uses.
        return playlist.getItem(0);
    }

    static void choose(Activity screen, int group, int track) {
        // The item id is the track's position and the group picks the action: 1 to 3 set sounds, 4
        // shares, 6 shows track info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Runs whatever the choice posted to the main looper, such as a dialog or toast.
        idle();
    }

    /** Chooses Track info, lets the loader finish and gives the info dialog's view. */
    private View trackInfo(Activity screen, int track) {
        choose(screen, 6, track);
        // Running the queued load lets it post its result, after which the latest dialog is the
        // info dialog.
        runBackground();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info dialog's views are looked up under its scroll view.
        return dialog.findViewById(R.id.scrollview);
    }

    private void runBackground() {
        // Takes tasks from the front one at a time and idles after each, so results posted by one
        // task are handled before the next runs.
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the dialog shows in that view; a hidden view shows none. */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden lines count as empty, so a missing artist or status compares equal to "".
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : "";
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and releases it at once, giving a port that nothing in the
        // test listens on.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return socket.getLocalPort();
    }
}
