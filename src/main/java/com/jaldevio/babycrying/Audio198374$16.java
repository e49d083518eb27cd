package com.jaldevio.babycrying;

final class Audio198374$16 implements StreamMetadataFetcher.Listener {

    final Audio198374 activity;
    final AudioItem item;

    Audio198374$16(Audio198374 audio198374, AudioItem audioitem) {
        activity = audio198374;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        activity.onTrackInfoLoaded(item, streammetadata);
    }

    @Override
    public final void onError(String s1, int i) {
        // Only codes -3 and -1 record the URL in lastFailedUrl. Any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                activity.lastFailedUrl = s1;
                break;
        }
    }
}
