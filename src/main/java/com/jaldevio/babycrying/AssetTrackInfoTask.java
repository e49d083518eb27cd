package com.jaldevio.babycrying;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset off the main thread. On the main thread it
 * hands on the tags, or runs noInfo when the asset has none, or failure when it cannot be read.
 */
class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable noInfo;
    private final Runnable failure;

    AssetTrackInfoTask(final TrackInfoListener listener, final Runnable noInfo, final Runnable failure) {
        this.listener = listener;
        this.noInfo = noInfo;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // the retriever throws when the file is no media it knows
            return null;
        } finally {
            try (AssetFileDescriptor file = afd) {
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
