package com.jaldevio.babycrying;

/**
 * Fetches a live stream's statistics off the main thread. The listener hears the results on the
 * task's thread, and nothing once the task is cancelled.
 */
class ShoutcastMetadataTask extends TrackInfoLoader<String, Void> implements StreamMetadataFetcher.Listener {

    private final StreamMetadataFetcher.Listener listener;

    ShoutcastMetadataTask(final StreamMetadataFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... urls) {
        new StreamMetadataFetcher(this).fetch(urls[0]);
        return null;
    }

    @Override
    public void onMetadata(final StreamMetadata metadata) {
        if (!isCancelled()) {
            listener.onMetadata(metadata);
        }
    }

    @Override
    public void onError(final String streamUrl, final int code) {
        if (!isCancelled()) {
            listener.onError(streamUrl, code);
            // The one waiting still gets an answer: the stream without statistics.
            listener.onMetadata(StreamMetadata.empty());
        }
    }
}
