/*
 * Holds one track's uri, display text, optional tags and whether it is a file or a live stream.
 * The uri's form decides where it is read from: http or https means remote, and anything not
 * starting with "/", "file:" or "content:" is an asset name. Equality and hashing use all seven
 * fields, and writeToParcel fixes the order that CREATOR reads back.
 */
package com.jaldevio.babycrying;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, because it travels in intents and in saved instance state.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The tags of this item stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so uri, title, description and type name are
            // read in writeToParcel's order, and the three tags follow.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    String title;
    String description;
    String artist;
    String album;
    String year;
    String uri;
    Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item that stands for "no track". */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean sameItem(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same and one null as different; otherwise equals compares every
        // field.
        return a == null ? b == null : a.equals(b);
    }

    /** The last path segment, e.g. "a.mp3" for "http://host/x/a.mp3?v=1"; "" when there is none. */
    static String getFileName(final String uri) {
        final String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return segment != null ? segment : "";
    }

    boolean isRemote() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A plain name such as "newborn_cry.wav" is looked up in the app's assets. */
    boolean isAsset() {
        if (uri == null || isRemote()) {
            return false;
        }
        final String lower = uri.toLowerCase(Locale.ROOT);
        return !lower.startsWith("/") && !lower.startsWith("file:") && !lower.startsWith("content:");
    }

    /** A live stream never ends, so it cannot be saved as a file. */
    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Items with the same uri but different tags or type are not equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes by name and comes back through valueOf in CREATOR.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
