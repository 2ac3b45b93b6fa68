/*
 * Tests the audio cache service under Robolectric against a local HTTP server. It covers downloads
 * that succeed, fail, are cancelled or are repeated, as well as deletes, saving and loading the
 * cache map, and each screen loading its own cache file. Commands are explicit intents sent
 * through host.deliver, usually followed by host.settle. The assertions then read the broadcasts
 * the shadow application recorded and the state of host.cache. await polls for results that finish
 * on other threads.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and extra names. The extras below are spelled out from it
     * rather than taken from the service.
     */
    private static final String PKG = "com.evlanex.suaraburungciblekpikat.";
    private static final String FROM_URI = PKG + "extra.FROM_URI";
    private static final String TO_PATH = PKG + "extra.TO_PATH";
    private static final String FILENAME = PKG + "extra.FILENAME";
    /**
     * Two bodies that differ only at the end, so a test can tell a refetched file from the first
     * copy.
     */
    private static final byte[] WAV = "RIFF....WAVEfmt bird call".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NEW_WAV = "RIFF....WAVEfmt new call".getBytes(StandardCharsets.US_ASCII);

    private Host host;
    private HttpServer server;
    /**
     * volatile because the server's handler threads read it while the test thread swaps it to
     * NEW_WAV.
     */
    private volatile byte[] bird = WAV;

    @Before
    public void start() throws IOException {
        host = new Host();
        // The shared storage is there, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free loopback port, and url reads the real port back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bird.wav", exchange -> answer(exchange, "audio/wav", bird));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html", "<html></html>".getBytes(StandardCharsets.US_ASCII)));
        // Sends a little at a time until the client goes away.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the response chunked with no set length, so the client cannot
            // tell in advance when the body ends.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Up to 1000 pieces 10 ms apart, about ten seconds in all, which leaves time to
                // cancel during the transfer.
                for (int i = 0; i < 1000; i++) {
                    out.write(WAV);
                    out.flush();
                    Thread.sleep(10);
                }
            }
            catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for a slow.wav exchange that is
        // still writing.
        server.stop(0);
    }

    @Test
    public void aScreensStartLoadsItsOwnCacheFile() throws IOException {
        // Starts each of the three screens in turn, each of which should load the file named after
        // its own class.
        for (Class<? extends Activity> screen : Arrays.asList(Audio271180.class, Audio271188.class, Audio271192.class)) {
            host = new Host(); // whose cache service has loaded no file yet
            String name = screen.getSimpleName() + "_cache.dat";
            try (OutputStream out = host.app.openFileOutput(name, 0)) {
                // One track already marked downloaded and READY. Its URL is unique to the screen,
                // so finding it cached proves this very file was loaded.
                out.write(("{\"directory\":\"d\",\"items\":[{\"uri\":\"" + url(name) + "\",\"filePath\":\"p\","
                        + "\"downloaded\":true,\"status\":\"READY\",\"progress\":0}]}").getBytes(StandardCharsets.UTF_8));
            }
            Robolectric.buildActivity(screen).setup();
            host.settle();
            // The newest LOADED broadcast must name this screen's file.
            assertEquals(name, last(AudioCacheService.LOADED).getStringExtra(FILENAME));
            assertTrue(screen.getSimpleName(), host.cache.isCached(url(name)));
        }
    }

    @Test
    public void aDownloadEndsDownloadedAndASecondIsAlreadyInCache() throws IOException {
        String uri = url("bird.wav");
        // download asks for autoplay, so the DOWNLOADED answer should carry the flag back.
        Intent done = download(uri);
        assertEquals(uri, done.getStringExtra(FROM_URI));
        assertTrue(done.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false));
        String path = done.getStringExtra(TO_PATH);
        assertArrayEquals(WAV, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isCached(uri));
        assertEquals(path, host.cache.getFilePath(uri));
        List<String> statuses = new ArrayList<String>();
        for (Intent change : sent(AudioCacheService.STATUS_CHANGE)) {
            statuses.add(change.getStringExtra(AudioCacheService.STATUS_EXTRA));
        }
        // Every status change of the first download, in the order it was sent.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        // A second request without overwrite finds the file and answers ALREADY_IN_CACHE, so the
        // DOWNLOADED count stays at one.
        host.deliver(command("DOWNLOAD").putExtra(FROM_URI, uri));
        host.settle();
        Intent again = last(AudioCacheService.ALREADY_IN_CACHE);
        assertEquals(uri, again.getStringExtra(FROM_URI));
        assertEquals(path, again.getStringExtra(TO_PATH));
        assertEquals(CacheItem.Status.READY, host.cache.getStatus(uri));
        assertEquals(1, sent(AudioCacheService.DOWNLOADED).size());

        // An overwrite fetches the file again.
        bird = NEW_WAV;
        host.deliver(command("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(PKG + "extra.OVERWRITE", true));
        host.settle();
        assertEquals(2, sent(AudioCacheService.DOWNLOADED).size());
        // The same path now holds the new body, so the file was replaced in place.
        assertArrayEquals(NEW_WAV, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aDownloadThatCannotBeHadEndsInErrorOrDoesNotStart() {
        // page.html answers with HTML rather than audio, and gone.wav has no handler, so the
        // server answers 404. Both must end in ERROR with no file at the cache path.
        for (String uri : new String[]{url("page.html"), url("gone.wav")}) {
            host.deliver(command("DOWNLOAD").putExtra(FROM_URI, uri));
            host.settle();
            assertEquals(CacheItem.Status.ERROR, host.cache.getStatus(uri));
            assertFalse(host.cache.isCached(uri));
            assertFalse(new File(host.cache.getFilePath(uri)).exists());
        }
        // There is one ERROR broadcast per failed URI, and no DOWNLOADED broadcast for either.
        assertEquals(2, sent(AudioCacheService.ERROR).size());
        assertTrue(sent(AudioCacheService.DOWNLOADED).isEmpty());

        // Without the shared storage nothing starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.deliver(command("DOWNLOAD").putExtra(FROM_URI, url("bird.wav")));
        host.settle();
        // The status stays NONE, not QUEUED or ERROR.
        assertEquals(CacheItem.Status.NONE, host.cache.getStatus(url("bird.wav")));
    }

    @Test
    public void aCancelDuringTheTransferEndsCancelled() throws InterruptedException {
        String uri = url("slow.wav");
        host.deliver(command("DOWNLOAD").putExtra(FROM_URI, uri));
        // Runs pending main-thread work, then starts the service with the start intent the app
        // recorded, instead of calling settle.
        shadowOf(Looper.getMainLooper()).idle();
        host.start(host.shadowApp.getNextStartedService());
        // Waits until the transfer has begun, so the cancel lands during it rather than before it.
        await(() -> !sent(AudioCacheService.DOWNLOADING).isEmpty());
        host.cache.cancelDownload(uri);
        host.settle();
        // The cancel completes on another thread, so the test polls until the status reads
        // CANCELLED.
        await(() -> host.cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        String path = host.cache.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor the file with the .part suffix may be left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(host.cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() throws InterruptedException {
        String uri = url("bird.wav");
        // A file that is already gone only unmarks the track.
        assertTrue(new File(download(uri).getStringExtra(TO_PATH)).delete());
        host.deliver(command("DELETE").putExtra(FROM_URI, uri));
        host.settle();
        assertFalse(host.cache.isCached(uri));
        // No DELETED broadcast is sent when there was no file to remove.
        assertTrue(sent(AudioCacheService.DELETED).isEmpty());

        String path = download(uri).getStringExtra(TO_PATH);
        host.deliver(command("DELETE").putExtra(FROM_URI, uri));
        // The delete completes off the main thread, so the test polls for its broadcast.
        await(() -> !sent(AudioCacheService.DELETED).isEmpty());
        Intent deleted = last(AudioCacheService.DELETED);
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(uri));
        // Deleting unmarks the track but leaves its status at READY.
        assertEquals(CacheItem.Status.READY, host.cache.getStatus(uri));

        // The service may be destroyed while the file is being deleted.
        path = download(uri).getStringExtra(TO_PATH);
        // Clears the earlier DELETED broadcast so that the await below waits for this delete's own
        // one.
        host.shadowApp.clearBroadcastIntents();
        host.deliver(command("DELETE").putExtra(FROM_URI, uri));
        // Destroys the service right after the command is delivered. The file must still be
        // deleted and DELETED still sent.
        host.cache.onDestroy();
        await(() -> !sent(AudioCacheService.DELETED).isEmpty());
        assertFalse(new File(path).exists());
    }

    @Test
    public void theMapSurvivesASaveAndALoad() throws IOException {
        String uri = url("bird.wav");
        // Sets the path, downloaded flag, progress and status to values unlike the defaults, so
        // the load below can be checked field by field.
        host.cache.setFilePath(uri, "/cache/bird.wav");
        host.cache.setDownloaded(uri, true);
        host.cache.setProgressStatus(uri, 1234, CacheItem.Status.PAUSED);
        host.deliver(command("SAVE_CACHE").putExtra(FILENAME, "kept.dat"));
        host.settle();
        assertEquals("kept.dat", last(AudioCacheService.SAVED).getStringExtra(FILENAME));

        // Changes the item after the save, so the load has to restore the saved values.
        host.cache.setProgressStatus(uri, 0, CacheItem.Status.STOPPED);
        host.cache.setDownloaded(uri, false);
        host.deliver(command("LOAD_CACHE").putExtra(FILENAME, "kept.dat"));
        host.settle();
        assertEquals("kept.dat", last(AudioCacheService.LOADED).getStringExtra(FILENAME));
        CacheItem item = host.cache.getItem(uri);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/cache/bird.wav", item.filePath);

        // The loaded map tells the service's clients of its changes too.
        host.cache.setStatus(uri, CacheItem.Status.PLAYING);
        host.settle();
        assertEquals("PLAYING", last(AudioCacheService.STATUS_CHANGE).getStringExtra(AudioCacheService.STATUS_EXTRA));

        // A file that is not a map is an error and leaves the map as it is.
        try (OutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write('{');
        }
        host.deliver(command("LOAD_CACHE").putExtra(FILENAME, "bad.dat"));
        host.settle();
        assertEquals("", last(AudioCacheService.ERROR).getStringExtra(AudioCacheService.FILE_EXTRA));
        // The failed load left the map untouched: the progress of 1234 loaded earlier is still
        // there.
        assertEquals(1234, host.cache.getItem(uri).progress);
    }

    @Test
    public void aSwitchToAnotherScreensCacheSavesTheFirstBeforeLoadingTheSecond() {
        String uri = url("bird.wav");
        // The first screen loads its cache file, and a progress of 500 is then set on a track in
        // that map.
        Robolectric.buildActivity(Audio271180.class).setup();
        host.settle();
        host.cache.setProgress(uri, 500);

        Robolectric.buildActivity(Audio271192.class).setup();
        host.settle();
        List<String> order = new ArrayList<String>();
        // Collects the SAVED and LOADED broadcasts in the form "ACTION filename", for example
        // "LOADED Audio271180_cache.dat".
        for (Intent intent : host.shadowApp.getBroadcastIntents()) {
            if (intent.getAction().equals(AudioCacheService.SAVED) || intent.getAction().equals(AudioCacheService.LOADED)) {
                order.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(FILENAME));
            }
        }
        // The first screen's map is saved before the second's is loaded, and the second map does
        // not hold the track.
        assertEquals(Arrays.asList("LOADED Audio271180_cache.dat", "SAVED Audio271180_cache.dat", "LOADED Audio271192_cache.dat"), order);
        assertFalse(host.cache.contains(uri));

        // Back on the first screen, its saved map is loaded again with the progress of 500.
        Robolectric.buildActivity(Audio271180.class).setup();
        host.settle();
        assertEquals(500, host.cache.getItem(uri).progress);
    }

    /** Downloads the URI through the service, asking for autoplay, and gives its DOWNLOADED answer. */
    private Intent download(String uri) {
        host.deliver(command("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(AudioCacheService.AUTOPLAY_EXTRA, true));
        host.settle();
        // The newest DOWNLOADED broadcast. last fails the test if there is none.
        return last(AudioCacheService.DOWNLOADED);
    }

    private Intent command(String action) {
        // An explicit intent naming the service class, so delivery does not depend on intent
        // filters.
        return new Intent(PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Every broadcast the shadow application has recorded so far, kept in the order sent,
        // which last relies on to find the newest.
        for (Intent intent : host.shadowApp.getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        assertFalse("No " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Runs the main thread until the condition holds, as work ends on other threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds, calling settle on each pass so that main-thread
        // work posted from other threads runs.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            host.settle();
        }
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends the exact body length, so the client knows where the body ends.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
