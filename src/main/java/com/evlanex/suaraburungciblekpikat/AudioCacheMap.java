/*
 * Holds one CacheItem for each track URI, in a LinkedHashMap. Setters go through obtain, which
 * adds a record for an unknown URI. Getters go through getItem, which returns CacheItem.empty()
 * and adds nothing. Only setStatus notifies the listener. toJson and fromJson convert the records
 * and the directory to and from JSON text, and the Parcelable form carries that same text. A map
 * that is rebuilt from a parcel or from JSON therefore has no listener.
 */
package com.evlanex.suaraburungciblekpikat;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, one for each track URI, with the folder that holds their files. A
 * setter for an unknown URI creates its record. Travels between the cache's services as a
 * Parcelable and is stored as JSON; the status listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One shared instance: any URI read from it gets the values of CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so toJson writes records in the order they were first set or
     * parsed, and a JSON round trip keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String directory;
    private StatusListener listener;

    public AudioCacheMap() {
        // Default folder under external storage; fromJson replaces it with the saved directory.
        directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evlanex.suaraburungciblekpikat/cache/audio").getPath();
    }

    /**
     * Only setters and fromJson call this, so reading a URI never adds a record.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Nothing is added here, so contains stays false for a URI that has only been read.
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        // Progress is set before status, so a listener called from setStatus already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;
        // Called on every setStatus, even when the status is unchanged. Progress, path and
        // downloaded changes never call it.
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public String getFileName(String fromUri) {
        // Keeps only the last part of the stored path, e.g. /x/audio/000000ff_a.mp3 gives
        // 000000ff_a.mp3.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The URI's last path segment, made safe for a file name, after a hash of the whole URI that
     * keeps two tracks with the same file name apart.
     */
    @Override
    public String createFilePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x always gives eight hex digits, because an int is 32 bits. A negative hash is
        // printed in two's complement, and a hash of 255 gives 000000ff_a_b.mp3.
        return new File(directory, String.format("%08x_%s", fromUri.hashCode(), name)).getPath();
    }

    public String toJson() throws JSONException {
        JSONArray records = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is written by its constant name so that valueOf in fromJson can read it
            // back.
            records.put(new JSONObject().put("uri", entry.getKey()).put("filePath", item.filePath)
                    .put("downloaded", item.downloaded).put("status", item.status.name()).put("progress", item.progress));
        }
        return new JSONObject().put("directory", directory).put("items", records).toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap();
        // getString and the other getters throw JSONException if a key is missing, so the whole
        // map fails to load.
        map.directory = json.getString("directory");
        JSONArray records = json.getJSONArray("items");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // When a URI appears twice, obtain returns the same record, and the later entry's
            // fields overwrite the earlier ones.
            CacheItem item = map.obtain(record.getString("uri"));
            item.filePath = record.getString("filePath");
            item.downloaded = record.getBoolean("downloaded");
            item.progress = record.getInt("progress");
            try {
                item.status = CacheItem.Status.valueOf(record.getString("status"));
            }
            catch (IllegalArgumentException e) {
                // An unknown status name becomes a JSONException, so callers such as
                // AudioCacheLoader only need to catch JSON errors.
                throw new JSONException("Unknown status: " + record.getString("status"));
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The parcel holds only the JSON text; CREATOR rebuilds a new map from it, without the
            // listener.
            out.writeString(toJson());
        }
        catch (JSONException e) {
            // writeToParcel cannot throw a checked exception, so JSONException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
