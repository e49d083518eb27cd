package com.jaldevio.babycrying;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track at a URL off the main thread. On the main
 * thread it hands on the tags, or runs noInfo when the track has none, or failure when it cannot
 * be read.
 */
class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable noInfo;
    private final Runnable failure;

    RemoteTrackInfoTask(final TrackInfoListener listener, final Runnable noInfo, final Runnable failure) {
        this.listener = listener;
        this.noInfo = noInfo;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // with headers, the retriever takes the string as a URL rather than a file path
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // the retriever throws when the URL cannot be reached or holds no media it knows
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        TrackInfo.deliver(info, listener, noInfo, failure);
    }
}
