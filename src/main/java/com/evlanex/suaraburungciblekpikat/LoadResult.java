package com.evlanex.suaraburungciblekpikat;

import android.text.Html;

import java.util.Locale;

/**
 * A live stream server's status, read from its "7.html" page: one line of seven comma-separated
 * fields, current listeners, server status, peak listeners, maximum listeners, unique listeners,
 * bitrate and song title (which may itself hold commas).
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when the server has no source. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one result that stands for a page that is not a status line.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page; anything that is not a status line gives empty().
     */
    public static LoadResult parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body>");
        if (body != -1) {
            int end = lower.indexOf("</body>", body);
            text = page.substring(body + 6, (end != -1) ? end : page.length());
        }
        String[] fields = text.trim().split(",", 7);
        if (fields.length != 7) {
            return EMPTY;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
        result.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return result;
    }
}
