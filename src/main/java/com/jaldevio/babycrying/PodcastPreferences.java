package com.jaldevio.babycrying;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Streaming is the only way this app plays audio.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
