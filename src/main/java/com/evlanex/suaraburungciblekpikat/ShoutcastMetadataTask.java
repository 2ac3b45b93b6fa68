package com.evlanex.suaraburungciblekpikat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the "7.html" page of its server. Gives a LoadResult, empty()
 * for a page that is not a status line, or null when the server cannot be reached.
 */
public class ShoutcastMetadataTask extends TrackInfoLoader<String> {
    private static final int TIMEOUT_MS = 10000;

    public ShoutcastMetadataTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            URL status = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server sends the stream itself, not its status, to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return LoadResult.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; ((n = in.read(buffer)) != -1) && !isCancelled() && (page.size() < 65536); ) {
                    page.write(buffer, 0, n);
                }
                return LoadResult.parse(page.toString("UTF-8"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
    }
}
