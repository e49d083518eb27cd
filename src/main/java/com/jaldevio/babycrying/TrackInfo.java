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

    boolean hasTags() {
        return artist != null || album != null || year != null;
    }
}
