/*
 * An AudioService that turns start intents into playback commands and leaves its progress, title
 * and state callbacks empty. onStartCommand matches the intent action against the five action
 * getters and three extra action strings, and calls the matching method. If play is requested
 * while already playing, the track is first seeked to zero when the controller supports seeking,
 * and only then passed to the parent play. When the player is prepared, the state becomes Playing
 * and the notification text shows the title with a playing label. applyStreamState asks for
 * music-stream audio focus only while the stream is not already focused.
 */
package com.jaldevio.babycrying;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void play(Intent intent) {
        if (playbackState == PlaybackState.Playing) {
            // With no controller, or one without SEEK_TO, playback goes straight to super.play
            // without rewinding.
            if (controller != null && controller.supports(MediaControls.Action.SEEK_TO)) {
                controller.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command, and only the return value applies.
        if (intent != null) {
            String action = intent.getAction();
            // Each comparison calls equals on the constant, so a null action matches nothing
            // instead of throwing, and an unknown action is ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.jaldevio.babycrying.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.jaldevio.babycrying.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.jaldevio.babycrying.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // don't restart this service automatically
    }

    @Override public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * These callbacks are empty on purpose and final, so this service reports no stop, skip,
     * rewind, progress, title or play events.
     */
    @Override protected final void onStopped() {}
    @Override protected final void onSkipped() {}
    @Override protected final void onRewound() {}
    @Override protected final void onProgress(String playing, long playTime) {}
    @Override protected final void onTitle(String playing) {}
    @Override protected final void onPlayed() {}

    /**
     * Differs from the notification id returned below, which is 1.
     */
    @Override final int getForegroundId() { return 2; }

    @Override public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The text is set before updateNotification so the shown notification has the new text,
        // for example the title followed by the playing label in parentheses.
        updateNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override public final String getPlayAction() { return "com.jaldevio.babycrying.soundboard.action.PLAY"; }

    @Override public final String getPauseAction() { return "com.jaldevio.babycrying.soundboard.action.PAUSE"; }

    @Override public final String getStopAction() { return "com.jaldevio.babycrying.soundboard.action.STOP"; }

    @Override public final String getSkipAction() { return "com.jaldevio.babycrying.soundboard.action.SKIP"; }

    @Override public final String getRewindAction() { return "com.jaldevio.babycrying.soundboard.action.REWIND"; }

    @Override final int getNotificationId() {
        return 1;
    }

    @Override final void applyStreamState() {
        // If requestFocus returns false, streamState stays as it was and the next call tries
        // again; with no focusManager nothing changes.
        if (streamState != StreamState.FOCUSED && focusManager != null) {
            if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                streamState = StreamState.FOCUSED;
            }
        }
    }
}
