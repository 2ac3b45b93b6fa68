/*
 * Runs download requests one at a time, in order, on the IntentService worker thread. Each
 * transfer is written to a ".part" file that is renamed onto the target only after a complete
 * transfer. onStartCommand runs on the main thread and records cancels in a shared synchronized
 * set. The worker's download loop checks that set between buffer reads. When the cancel intent
 * later reaches the queue, it clears its own entry.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE). A response whose
 * type is in UNACCEPTABLE_MIME_TYPES, such as an HTML error page, is an error. The CANCEL action
 * stops the transfer of its URI at once, or before it starts when it is still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.evlanex.suaraburungciblekpikat.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * Used for both the connect and each read, so a stalled server ends the transfer with an
     * IOException after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Holds the URIs whose transfer must stop. The main thread writes it and the worker thread
     * reads it, so it is synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel bypasses the queue, so it reaches a transfer that is running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has been handled; it has nothing left to stop.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(TO_PATH);
        File target = new File(toPath);
        // The sibling file keeps partial data off the target path; for example, song.mp3 is
        // written as song.mp3.part.
        File part = new File(toPath + ".part");
        Intent answer = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(FROM_URI, fromUri).putExtra(TO_PATH, toPath);
        try {
            // Without OVERWRITE, an existing target counts as downloaded and no connection is
            // made.
            if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
                answer.setAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
            }
            else if (download(intent, fromUri, part)) {
                // renameTo reports failure by returning false rather than throwing, so the failure
                // is raised here to reach the ERROR branch.
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }
                answer.setAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
            }
            else {
                part.delete();
                answer.setAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
            }
            // Only the DOWNLOADED and CANCELLED answers carry AUTOPLAY, because an IOException
            // skips this line.
            answer.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        }
        catch (IOException e) {
            part.delete();
            answer.setAction(PREFIX + "FileDownloader.broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        }
        // Clearing the entry here means a cancel that stopped this transfer does not also stop a
        // later request for the same URI.
        cancelled.remove(fromUri);
        sendBroadcast(answer);
    }

    /**
     * False when the transfer was cancelled.
     */
    private boolean download(Intent intent, String fromUri, File part) throws IOException {
        // A cancel recorded while this request waited in the queue stops it before any connection
        // is opened.
        if (cancelled.contains(fromUri)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            // Any status other than 200 is treated as an error; a 404 becomes "HTTP 404 Not
            // Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are stripped and the text lower-cased, so "Text/HTML; charset=UTF-8"
            // becomes "text/html" before the lookup. A missing type becomes "".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                throw new IOException("Not an audio file: " + type);
            }
            // DOWNLOADING is sent only once the response is accepted, so a rejected response goes
            // straight to ERROR.
            sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(FROM_URI, fromUri).putExtra(TO_PATH, intent.getStringExtra(TO_PATH)));
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the transfer within one read of
                    // up to 8192 bytes. The finally closes both streams, and the caller deletes
                    // the part file.
                    if (cancelled.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A cancel that lands after the last read still counts, so the caller deletes the
            // finished part file instead of renaming it.
            return !cancelled.contains(fromUri);
        }
        finally {
            connection.disconnect();
        }
    }
}
