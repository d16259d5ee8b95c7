/*
 * Parcelable track record: uri, display text, tag fields and a Type that tells how the uri is
 * played. isSameTrack compares tracks by normalized uri, while equals and hashCode compare every
 * field. writeToParcel writes the fields in a fixed order that the Parcel constructor reads back.
 */
package com.quavebex.ritas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track_types string ("asset", "url", "stream", "playlist") to its type, or null
         * for any other string.
         */
        public static Type fromString(String s) {
            if (s == null) {
                return null;
            }
            // Trimmed and lowercased with the root locale, so " Stream " maps to LIVE_STREAM and
            // the result does not depend on the device's language.
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "asset":
                    return ASSET;
                case "url":
                    return URL;
                case "stream":
                    return LIVE_STREAM;
                case "playlist":
                    return PLAYLIST;
                default:
                    return null;
            }
        }
    }

    /**
     * One instance for every empty() call: ASSET type, with "" for uri, title and description and
     * null tags.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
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
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other shifts every later field. A null type name gives a null type.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null becomes "" and surrounding whitespace is dropped.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Only URL tracks qualify; live streams, assets and playlists do not.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasSharableUri() {
        if (type == Type.ASSET) {
            return false;
        }
        String u = normalizeUri(uri).toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, every field counts and case matters, so two items with the same uri
        // but different tags are not equal.
        return Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(uri, other.uri)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, uri, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
