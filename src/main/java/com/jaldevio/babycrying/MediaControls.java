package com.jaldevio.babycrying;

/**
 * The controls an AudioService's current track allows.
 */
class MediaControls {

    enum Action { SEEK_TO }

    private final AudioService service;

    MediaControls(final AudioService service) {
        this.service = service;
    }

    boolean supports(final Action action) {
        // Only a prepared track has positions, and a live stream has none to seek to.
        final AudioItem item = service.getCurrentItem();
        return action == Action.SEEK_TO && service.isPrepared() && item != null && !item.type.isLiveStream();
    }

    void seekTo(final int position) {
        service.seekTo(position);
    }
}
