/*
 * Hands a stream metadata fetch back to the Audio198374 screen. Metadata for the item goes to
 * onTrackInfoLoaded, and a failing URL may be left in the activity's lastFailedUrl field.
 */
package com.jaldevio.babycrying;

final class Audio198374_StreamInfoListener implements StreamMetadataFetcher.Listener {

    final Audio198374 activity;
    final AudioItem item;

    Audio198374_StreamInfoListener(Audio198374 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item captured at construction goes along, so the activity knows which track the
        // metadata belongs to.
        activity.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL in lastFailedUrl. Any other code is ignored.
        switch (code) {
            case StreamMetadataFetcher.ERROR_NO_METADATA:
            case StreamMetadataFetcher.ERROR_CONNECTION:
                activity.lastFailedUrl = url;
                break;
        }
    }
}
