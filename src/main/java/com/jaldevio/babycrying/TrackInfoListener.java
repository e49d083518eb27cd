package com.jaldevio.babycrying;

/**
 * Hears the tags a track-info task read, on the main thread.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
