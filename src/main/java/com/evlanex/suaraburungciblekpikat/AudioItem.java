package com.evlanex.suaraburungciblekpikat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the screens' track-types arrays by the constant name.
     */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on a web server, which can be streamed or downloaded. */
        FILE,
        /** A live stream; its details come from the stream's server. */
        LIVE_STREAM,
        /** A remote M3U playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared item that is the same as no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    /**
     * The same track: the same kind, address and title.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file can be downloaded into the audio cache; live streams and assets cannot.
     */
    public boolean isDownloadable() {
        return (type == Type.FILE) && hasShareableUri();
    }

    /**
     * Web addresses are worth sharing; asset names mean nothing outside the app.
     */
    public boolean hasShareableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
