package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the repeat and
 * shuffle modes. Built from the screen's string arrays by a PlaylistExpander, and saved and loaded
 * by a PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceType { MANUAL, TRACK_END }

    /** Remote playlists are replaced by their entries whenever the playlist is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** Identifies the logical list: the owning screen's class and its track folder. */
    public String id;
    public String name;
    /** The asset folder of the tracks. */
    public String folder;
    public String source;
    public String title;
    public String category;
    public String type;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order, as track indexes; empty until one is drawn. The screens set
     * shuffleMode on a loaded or expanded list without calling shuffle(), so a move in SHUFFLE
     * mode draws one when there is none.
     */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * In SHUFFLE mode, choosing another track starts a new play order from it, so that each other
     * track plays once after it; next() and previous() keep the order.
     */
    public boolean setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            boolean chosen = (shuffleMode == ShuffleMode.SHUFFLE) && (index != currentIndex);
            currentIndex = index;
            if (chosen) {
                shuffle();
            }
            return true;
        }
        return false;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track in the play order; from the first track only ALL_TRACKS wraps to the
     * last.
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves on one track in the play order. At the end of a track, ONE_TRACK stays on it; past the
     * last track only ALL_TRACKS wraps to the first. False when the cursor stays where it was.
     */
    public boolean next(AdvanceType advanceType) {
        if ((advanceType == AdvanceType.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    private boolean step(int direction) {
        if (items.isEmpty()) {
            return false;
        }
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order.length != items.size())) {
            shuffle();
        }
        int[] playOrder = (shuffleMode == ShuffleMode.SHUFFLE) ? order : identity(items.size());
        int position = -1;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        if (position == -1) {
            currentIndex = playOrder[0];
            return true;
        }
        position += direction;
        if ((position < 0) || (position >= playOrder.length)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position < 0) ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        int[] shuffled = identity(items.size());
        Random random = new Random();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == currentIndex) {
                shuffled[i] = shuffled[0];
                shuffled[0] = currentIndex;
            }
        }
        order = shuffled;
    }

    public boolean hasSameOrder(Playlist other) {
        return (other != null) && Arrays.equals(order, other.order);
    }

    /**
     * The same logical list, whatever its tracks and state; false for null.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && AudioItem.equal(id, other.id);
    }

    /**
     * The same list with the same tracks, order, current track and modes.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || (other.items.size() != items.size()) || (other.currentIndex != currentIndex)
                || (other.repeatMode != repeatMode) || (other.shuffleMode != shuffleMode) || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before a playlist is compared with the service's. A Playlist is always in a state
     * that can be compared, so there is nothing to prepare.
     */
    public static void checkState() {
    }

    /**
     * True when the track list holds a remote playlist, which has to be expanded in the
     * background before the screen can show its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Type.PLAYLIST.name().equals(types[i]) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private static int[] identity(int size) {
        int[] indexes = new int[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Builds a playlist from track arrays. expand() fetches each remote playlist (M3U) and puts its
     * entries in its place; it runs on a worker thread and cancel() may come from any other.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String playlistPath;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String source;
        public String title;
        public String category;
        public String type;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /**
         * Expands an existing playlist: the id and name (its track folder) carry over.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.playlistPath = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                    AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
                    if (trackType == AudioItem.Type.PLAYLIST) {
                        readM3u(files[i], descriptions[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            }
            catch (IOException e) {
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
            }
            catch (RuntimeException e) {
                // cancel() disconnects from another thread, and a connection may then fail with
                // an unchecked exception instead of an IOException.
                if (state != State.CANCELLED) {
                    throw e;
                }
            }
            return this;
        }

        /**
         * M3U: one address a line, relative to the playlist's; "#EXTINF:seconds,title" names the
         * next entry, and -1 seconds marks a live stream.
         */
        private void readM3u(String address, String description) throws IOException {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            try {
                if (state == State.CANCELLED) {
                    return;
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                AudioItem.Type entryType = AudioItem.Type.FILE;
                String line;
                while (((line = reader.readLine()) != null) && (state != State.CANCELLED)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = line.substring(8, (comma != -1) ? comma : line.length()).trim();
                        entryType = seconds.startsWith("-") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE;
                        entryTitle = (comma != -1) ? line.substring(comma + 1).trim() : null;
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        String entry = new URL(url, line).toString();
                        String shownTitle = ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : entry.substring(entry.lastIndexOf('/') + 1);
                        items.add(new AudioItem(entry, shownTitle, description, entryType));
                        entryTitle = null;
                        entryType = AudioItem.Type.FILE;
                    }
                }
            }
            finally {
                connection.disconnect();
                connection = null;
            }
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Null when a remote playlist could not be read or the expansion was cancelled.
         */
        public Playlist build() {
            if ((state == State.FAILED) || (state == State.CANCELLED)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : ownerClassName + "/" + playlistPath;
            playlist.name = playlistPath;
            playlist.folder = playlistPath;
            playlist.source = source;
            playlist.title = title;
            playlist.category = category;
            playlist.type = type;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file and loads it back. state may be set to
     * CANCELLED from another thread while a load runs.
     */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                String text = readFile(context, filename);
                lastModified = context.getFileStreamPath(filename).lastModified();
                Playlist loaded = fromJson(new JSONObject(text));
                if (state != State.CANCELLED) {
                    playlist = loaded;
                    state = State.DONE;
                }
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                writeFile(context, filename, toJson(playlist).toString());
                state = State.DONE;
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The text of an app-private file; FileNotFoundException when there is none.
         */
        static String readFile(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        }

        static void writeFile(Context context, String filename, String text) throws IOException {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                    .put("source", playlist.source).put("title", playlist.title)
                    .put("category", playlist.category).put("type", playlist.type)
                    .put("repeatMode", playlist.repeatMode.name()).put("playlistMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return json.put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = json.optString("source", null);
            playlist.title = json.optString("title", null);
            playlist.category = json.optString("category", null);
            playlist.type = json.optString("type", null);
            try {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("playlistMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    playlist.items.add(item);
                }
            }
            catch (IllegalArgumentException e) {
                throw new JSONException("Unknown mode or track type: " + e.getMessage());
            }
            JSONArray order = json.getJSONArray("order");
            if ((order.length() != 0) && (order.length() != playlist.items.size())) {
                throw new JSONException("The play order does not match the tracks");
            }
            playlist.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
