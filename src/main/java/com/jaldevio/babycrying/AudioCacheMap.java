/*
 * Keeps one cache record per source uri (status, position, file path, downloaded flag) behind the
 * CacheStore methods. Setters create a record on first use through obtain, while getters fall back
 * to CacheItem.empty() without adding anything. The same five fields travel in two formats: a
 * Parcel, through writeToParcel and the private constructor, and a data stream, through write and
 * read. Both formats write a count and then one record per entry in the same field order. Status
 * changes are reported to an optional CacheListener.
 */
package com.jaldevio.babycrying;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaldevio.babycrying.CacheItem.CacheItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from source uri to item. It travels as a Parcelable to the saver and back
 * from the loader; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared instance that starts with no items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by source uri; obtain, getItem, hasItem, write and writeToParcel all touch it while
     * synchronized on this object.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Carried neither in a Parcel nor in the file, so a map rebuilt from either has no listener
     * until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: key, status name, position,
     * path, then downloaded as an int where any non-zero value means true.
     */
    private AudioCacheMap(final Parcel in) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final CacheItem item = new CacheItem();
            final String fromUri = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a CacheItemStatus
            // constant.
            item.status = CacheItemStatus.valueOf(in.readString());
            item.position = in.readInt();
            item.path = in.readString();
            item.downloaded = in.readInt() != 0;
            items.put(fromUri, item);
        }
    }

    // Setters add the item when it is new, so a first status or path creates the entry.
    private synchronized CacheItem obtain(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // A missing uri gets CacheItem.empty() and is not added, so hasItem still returns false
        // afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // Resolved on each call from the application context's cache directory, giving
        // <cacheDir>/audio_cache.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(final String fromUri, final int position) {
        obtain(fromUri).position = position;
    }

    @Override
    public void setItemStatus(final String fromUri, final int position, final CacheItemStatus status) {
        // The position is stored before setStatus, so a listener that reads the item back already
        // sees the new position.
        obtain(fromUri).position = position;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(final String fromUri, final CacheItemStatus status) {
        final CacheItem item = obtain(fromUri);
        // An unchanged status returns early, so the listener fires only on a real change.
        if (item.status == status)
            return;
        item.status = status;
        // Read once into a local, so the null check and the call use the same listener even if
        // setListener runs in between.
        final CacheListener l = listener;
        if (l != null)
            l.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(final String fromUri, final String path) {
        obtain(fromUri).path = path;
    }

    @Override
    public void setCompleted(final String fromUri, final boolean completed) {
        obtain(fromUri).downloaded = completed;
    }

    @Override
    public synchronized boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItemStatus getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(final String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(final String fromUri) {
        final String path = getFilePath(fromUri);
        // A zero-length path gives ""; for example, ".../audio_cache/1a2b_a.mp3" gives
        // "1a2b_a.mp3".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public String generateFilePath(final String fromUri) {
        // The hash keeps apart same-named files from different places; the last segment keeps
        // the extension.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null)
            name = "";
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), name).getPath();
    }

    /** Writes the items to a file; a Parcel only carries the map between the app's parts. */
    synchronized void write(final DataOutputStream out) throws IOException {
        // Layout is the item count, then for each entry the uri, status name, position, path and
        // downloaded flag; read must consume them in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /** Reads a map that write made; an unknown status fails with IllegalArgumentException. */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String fromUri = in.readUTF();
            // Goes through obtain, so a uri that appears twice in the file keeps only its last
            // record.
            final CacheItem item = map.obtain(fromUri);
            item.status = CacheItemStatus.valueOf(in.readUTF());
            item.position = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // Same field order as the Parcel constructor reads; downloaded goes as 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.position);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    /**
     * Rebuilds a map through the private Parcel constructor.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
