/*
 * Wraps AudioManager's focus calls around one listener that is fixed at construction, so the same
 * object is passed both when asking for focus and when giving it back.
 */
package com.jaldevio.babycrying;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of a player, and gives it back.
 */
class AudioFocusManager {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusManager(final Context context, final AudioManager.OnAudioFocusChangeListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    boolean requestFocus(final int stream) {
        // True only when the request is granted; any other result gives false.
        return audioManager.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
