/*
 * Drives SoundboardService through its action intents: play with a track index, pause, conditional
 * play and pause, rewind, skip, play a URL, and stop. send() starts the service and runs
 * AppStart.serve, so each intent is handled before the assertions; idle advances the main looper
 * clock that the shadow media player uses for its position. A second test makes a URL fail to load
 * and checks the error broadcast.
 */
package com.jaldevio.babycrying;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String URL = "http://127.0.0.1/knock.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService board;

    @Before
    public void start() {
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        board = AppStart.service(SoundboardService.class);
    }

    @Test
    public void playsPlaylistTracksAndHandlesItsActions() {
        // Without a playlist, play leaves the service Stopped.
        send(board.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        board.setPlaylist(playlist());

        // Index 1 is Hungry baby, whose title starts the foreground notification's title, and
        // playing requests audio focus on the music stream.
        send(board.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        assertEquals(AudioService.StreamState.FOCUSED, board.streamState);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE))
                .getLastAudioFocusRequest().streamType);
        assertTrue(shadowOf(board).getLastForegroundNotification().extras.getCharSequence("android.title")
                .toString().startsWith("Hungry baby ("));
        // After 1000 ms, playing the same index again restarts it from 0 and keeps it playing.
        idle(1000);
        send(board.getPlayAction(), 1);
        assertEquals(0, board.getCurrentPosition());
        assertTrue(board.isPlaying());

        idle(1000);
        // A trackIndex of -1 sends no TRACK_INDEX extra; paused at 1000 ms, PLAY_IF_PAUSED resumes
        // from the same 1000.
        send(board.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        send("com.jaldevio.babycrying.soundboard.action.PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        assertEquals(1000, board.getCurrentPosition());
        send("com.jaldevio.babycrying.soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        // Rewind while paused resets the position to 0.
        send(board.getRewindAction(), -1);
        assertEquals(0, board.getCurrentPosition());

        // Skip moves from index 1 to 2 and plays, even though the service was paused.
        send(board.getSkipAction(), -1);
        assertEquals(2, board.getPlaylist().getCurrentIndex());
        assertTrue(board.isPlaying());

        final Intent url = new Intent("com.jaldevio.babycrying.soundboard.action.URL", null, app, SoundboardService.class);
        // The URL action plays an address outside the playlist, which becomes the current item's
        // uri.
        app.startService(url.putExtra("com.jaldevio.babycrying.extra.URL", URL));
        AppStart.serve();
        assertTrue(board.isPlaying());
        assertEquals(URL, board.getCurrentItem().uri);

        send(board.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        // Stop also leaves the foreground state.
        assertTrue(shadowOf(board).isForegroundStopped());
    }

    @Test
    public void aMissingSoundBroadcastsAnErrorAndStops() {
        // Makes the shadow player throw IOException when given this URL as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("missing"));
        final Intent url = new Intent("com.jaldevio.babycrying.soundboard.action.URL", null, app, SoundboardService.class);
        app.startService(url.putExtra("com.jaldevio.babycrying.extra.URL", URL));
        AppStart.serve();
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        // The last broadcast must be ERROR, with the internal_error string as its message.
        final Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.jaldevio.babycrying.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.internal_error), error.getStringExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE"));
    }

    private Playlist playlist() {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.setTracks(app.getResources().getStringArray(R.array.Audio198374_track_files),
                app.getResources().getStringArray(R.array.Audio198374_track_titles),
                app.getResources().getStringArray(R.array.Audio198374_track_descriptions),
                app.getResources().getStringArray(R.array.Audio198374_track_types));
        return builder.build();
    }

    private void send(final String action, final int trackIndex) {
        final Intent intent = new Intent(action, null, app, SoundboardService.class);
        // Negative indexes leave the extra out, for actions that need no track.
        if (trackIndex >= 0) {
            intent.putExtra("com.jaldevio.babycrying.extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        AppStart.serve();
    }

    private static void idle(final long ms) {
        // Advancing the looper clock by ms moves a playing track's position forward by the same
        // amount.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
