package com.jaldevio.babycrying;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file track. A tag the file does not carry is null.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's source. */
    static TrackInfo read(final MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Hands read tags to the listener, or runs noInfo when the track has none, or failure when it
     * could not be read (null).
     */
    static void deliver(final TrackInfo info, final TrackInfoListener listener, final Runnable noInfo,
                        final Runnable failure) {
        if (info == null) {
            failure.run();
        } else if (info.artist != null || info.album != null || info.year != null) {
            listener.onTrackInfo(info);
        } else {
            noInfo.run();
        }
    }
}
