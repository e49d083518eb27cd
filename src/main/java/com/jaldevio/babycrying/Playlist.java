package com.jaldevio.babycrying;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one list, their play order, the current track and the shuffle and repeat modes.
 * The current index is an item index (a row of the list), not a position in the play order.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the player moves on: the Next button (MANUAL) or the end of a track (AUTOMATIC). */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    String id;
    String title;
    String description;
    String author;
    String artworkUrl;
    long timestamp;
    ArrayList<AudioItem> items = new ArrayList<>();
    ArrayList<Integer> order = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Asset folder of the tracks; "" is the assets root. */
    String folder = "";
    Builder.Source source;
    String sourceName;
    /** The activity the playlist belongs to; with id it tells playlists apart (isSameAs). */
    String ownerClassName;
    /** The same value as id: the builders set both. */
    String playlistId;
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that serializer.load read from its file. */
    Playlist(final Serializer serializer, @SuppressWarnings("UnusedParameters") final Context context) {
        final Playlist loaded = serializer.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        artworkUrl = loaded.artworkUrl;
        timestamp = loaded.timestamp;
        items = loaded.items;
        order = loaded.order;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        loadMode = loaded.loadMode;
        folder = loaded.folder;
        source = loaded.source;
        sourceName = loaded.sourceName;
        ownerClassName = loaded.ownerClassName;
        playlistId = loaded.playlistId;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Nothing to prepare: the fields that callers compare (modes, ids, items and order) are
     * compared by value, which AudioItem.equals and the list and enum types already provide.
     */
    static void validate() {
    }

    /**
     * A list with a remote (http or https) track is expanded by the playlist manager in the
     * background and offers Refresh; a list of assets only is built at once from the track arrays.
     */
    static boolean isExpandable(final Context context) {
        for (final String file : context.getResources().getStringArray(R.array.Audio198374_track_files)) {
            if (new AudioItem(file, null, null, AudioItem.Type.FILE).isRemote()) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSameAs(final Playlist other) {
        return other != null && ObjectUtils.equal(ownerClassName, other.ownerClassName) && ObjectUtils.equal(id, other.id);
    }

    /** A new random play order of all items. */
    void shuffle() {
        final ArrayList<Integer> newOrder = sequence(items.size());
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /**
     * Moves to the next track to play. MANUAL wraps from the last to the first; AUTOMATIC plays
     * the same track again with ONE_TRACK, wraps with ALL_TRACKS and stops after the last with OFF.
     */
    boolean moveToNext(final Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final ArrayList<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        final ArrayList<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    private ArrayList<Integer> playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
    }

    private static ArrayList<Integer> sequence(final int size) {
        final ArrayList<Integer> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(i);
        }
        return list;
    }

    /** One track from the four parallel track arrays; the type "stream" marks a live stream. */
    private static AudioItem track(final String[] files, final String[] titles, final String[] descriptions,
                                   final String[] types, final int index) {
        return new AudioItem(files[index], titles[index], descriptions[index],
                "stream".equals(types[index]) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE);
    }

    /** Builds a playlist from the track arrays at once. */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        String id;
        Source source = Source.RESOURCES;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's ownerClassName; by default the class of the building context. */
        String activityClassName;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Builder(final Context context) {
            activityClassName = context.getClass().getName();
        }

        void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
        }

        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.playlistId = id;
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = activityClassName;
            playlist.items = new ArrayList<>(tracks);
            playlist.order = sequence(tracks.size());
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist's items on the manager's worker thread; cancel() may come from the main
     * thread at any time, and a cancelled expander builds nothing.
     */
    public static class Expander {

        enum State {
            READY,
            EXPANDING,
            DONE,
            CANCELLED
        }

        final String id;
        final String title;
        String description;
        String author;
        String artworkUrl;
        long timestamp;
        volatile State state = State.READY;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        Expander addItems(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            synchronized (this) {
                if (state == State.READY) {
                    state = State.EXPANDING;
                }
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.playlistId = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.timestamp = timestamp;
            playlist.source = Builder.Source.RESOURCES;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to, and reads one from, a private file: a versioned binary format with the
     * time of saving, every field, the items, the order and the modes. The playback state is left
     * out: it belongs to the running player, so a loaded playlist starts Stopped.
     */
    public static class Serializer {

        enum State {
            LOADING,
            SAVING,
            DONE,
            ERROR,
            CANCELLED
        }

        /** "PLST" */
        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        volatile State state;
        long savedAt;
        private final Playlist playlist;

        Serializer() {
            playlist = new Playlist();
            state = State.LOADING;
        }

        Serializer(final Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it is not
         * a playlist of this version or is cut short. A cancel stops reading where it is.
         */
        void load(final Context context, final String filename) throws IOException {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                read(in);
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = State.ERROR;
                }
                throw e;
            } finally {
                in.close();
            }
        }

        void write(final DataOutputStream out) throws IOException {
            savedAt = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(savedAt);
            writeString(out, playlist.id);
            writeString(out, playlist.playlistId);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.author);
            writeString(out, playlist.artworkUrl);
            out.writeLong(playlist.timestamp);
            writeString(out, playlist.folder);
            writeString(out, playlist.source != null ? playlist.source.name() : null);
            writeString(out, playlist.sourceName);
            writeString(out, playlist.ownerClassName);
            out.writeUTF(playlist.loadMode.name());
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeInt(playlist.currentIndex);
            out.writeInt(playlist.items.size());
            for (final AudioItem item : playlist.items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
                out.writeUTF(item.type.name());
            }
            out.writeInt(playlist.order.size());
            for (final Integer index : playlist.order) {
                out.writeInt(index);
            }
        }

        private void read(final DataInputStream in) throws IOException {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("Not a playlist file of version " + VERSION);
            }
            savedAt = in.readLong();
            playlist.id = readString(in);
            playlist.playlistId = readString(in);
            playlist.title = readString(in);
            playlist.description = readString(in);
            playlist.author = readString(in);
            playlist.artworkUrl = readString(in);
            playlist.timestamp = in.readLong();
            playlist.folder = readString(in);
            final String sourceName = readString(in);
            playlist.source = sourceName != null ? readEnum(Builder.Source.class, sourceName) : null;
            playlist.sourceName = readString(in);
            playlist.ownerClassName = readString(in);
            playlist.loadMode = readEnum(LoadMode.class, in.readUTF());
            playlist.shuffleMode = readEnum(ShuffleMode.class, in.readUTF());
            playlist.repeatMode = readEnum(RepeatMode.class, in.readUTF());
            final int current = in.readInt();
            final int count = in.readInt();
            if (count < 0) {
                throw new IOException("Bad item count " + count);
            }
            final ArrayList<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return;
                }
                final String uri = readString(in);
                final String itemTitle = readString(in);
                final String itemDescription = readString(in);
                final AudioItem item = new AudioItem(uri, itemTitle, itemDescription, AudioItem.Type.FILE);
                item.artist = readString(in);
                item.album = readString(in);
                item.year = readString(in);
                item.type = readEnum(AudioItem.Type.class, in.readUTF());
                items.add(item);
            }
            final ArrayList<Integer> order = new ArrayList<>();
            if (in.readInt() != count) {
                throw new IOException("Play order does not match the items");
            }
            for (int i = 0; i < count; i++) {
                final int index = in.readInt();
                if (index < 0 || index >= count) {
                    throw new IOException("Bad item index " + index);
                }
                order.add(index);
            }
            playlist.items = items;
            playlist.order = order;
            playlist.setCurrentIndex(current);
        }

        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static <E extends Enum<E>> E readEnum(final Class<E> type, final String name) throws IOException {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown " + type.getSimpleName() + " " + name, e);
            }
        }
    }
}
