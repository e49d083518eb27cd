/*
 * Drives playback through the launcher screen and checks the audio service, the screen's views,
 * the broadcasts sent and the foreground notification. Before each test the screen is launched
 * through AppStart.launch and the service instance is taken from AppStart.service, so the screen
 * and the test share one service. Clicks and menu items queue starts that AppStart.serve hands to
 * the service, and time moves by idling the main looper, which moves the player's clock. Track
 * lengths come from the real WAV assets through AppStart.
 */
package com.jaldevio.babycrying;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ActivityController<Audio198374> controller;
    private Audio198374 activity;
    private AudioService service;
    private String[] titles;

    /**
     * Runs before each test, so every test starts from a freshly launched screen and its bound
     * service.
     */
    @Before
    public void launch() {
        controller = AppStart.launch();
        activity = controller.get();
        service = AppStart.service(AudioService.class);
        titles = activity.getResources().getStringArray(R.array.Audio198374_track_titles);
    }

    @Test
    public void tappingRowPlaysItWithControlsRowMarkAndNotification() {
        tapRow(1);
        // The service sends Preparing and then Playing, in that order.
        assertEquals(List.of("Preparing", "Playing"), broadcastStates());
        assertTrue(broadcastActions().contains("com.jaldevio.babycrying.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The seek bar's maximum is the track length in ms; 3000 ms shows as "0:03".
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Only the row being played is shown in bold.
        assertTrue(bold(row(1)) && !bold(row(0)));
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(titles[1], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void pauseBlinksPlayResumesAndMenuStopClears() {
        // Plays for one second before pausing, so there is a position to resume from.
        tapRow(0);
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final View time = activity.findViewById(R.id.time_current);
        // Half a second into the pause the current-time label has blinked off.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        final int pausedAt = service.getCurrentPosition();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming carries on from the paused position, not from the start.
        assertNear(pausedAt, service.getCurrentPosition());
        assertEquals(View.VISIBLE, time.getVisibility());

        // The Stop menu item is passed straight to the screen's handler, then serve hands the
        // resulting start to the service.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppStart.serve();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndSeekBarGoThroughTheService() {
        // while the service holds another list, Next moves the screen's own mark and plays nothing
        service.setPlaylist(new Playlist.Builder(activity).build());
        click(R.id.next);
        click(R.id.next);
        assertTrue(bold(row(1)) && !bold(row(0)));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        // Two Previous presses from index 1 land on 3, so Previous wraps from the first track to
        // the last.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        final SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 1500 ms; idle(0) then runs the work
        // it posted.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle(0);
        assertNear(1500, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        // The same playlist object is read after each step, as the service keeps using it.
        final Playlist playlist = service.getPlaylist();
        tapRow(2);
        endTrack();
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        endTrack();
        // Without repeat, the end of the last track stops playback instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        click(R.id.indicator_repeat); // ONE_TRACK
        tapRow(1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        // Repeat one restarts the same track, so the position is back near zero.
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 100);

        click(R.id.indicator_repeat); // ALL_TRACKS
        tapRow(3);
        endTrack();
        // Repeat all wraps from the last track to the first.
        assertEquals(0, playlist.getCurrentIndex());

        click(R.id.indicator_shuffle);
        // Sets the shuffle order by hand so the sequence is known: after 3 comes 1, and after 1
        // the order wraps to 2.
        playlist.order = new ArrayList<>(List.of(2, 0, 3, 1));
        tapRow(3);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        endTrack();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void modeButtonsToastTintKeepAndHandOnTheirModes() {
        // Before shuffle is on its button does not wear the active tint.
        assertTrue(tint(R.id.indicator_shuffle) != tint(R.id.play));
        click(R.id.indicator_shuffle);
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        // a fresh screen reads the modes back from the preferences
        activity = Robolectric.buildActivity(Audio198374.class).setup().get();
        idle(0);
        final ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The repeat button shows the one-track icon read back from the saved mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu's checked states are set here, from the modes the screen read back.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(!menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playWithNoCurrentTrackStartsNothing() {
        // With no track chosen, Play sends no state and posts no notification.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(List.of(), broadcastStates());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    private void tapRow(final int index) {
        row(index).performClick();
        AppStart.serve();
    }

    /**
     * The list's first child holds the rows, each a TextView, in track order.
     */
    private TextView row(final int index) {
        return (TextView) ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(index);
    }

    /** The active tint is the play button's. */
    private int tint(final int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private static boolean bold(final TextView row) {
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        AppStart.serve();
    }

    /**
     * Idles 50 ms past the track's end, e.g. 3000 - 1200 + 50 = 1850 ms, then hands on the starts
     * the end caused.
     */
    private void endTrack() {
        idle(service.getDuration() - service.getCurrentPosition() + 50);
        AppStart.serve();
    }

    /** The player's clock moves a few ms with each frame the screen draws. */
    private static void assertNear(final int expected, final int actual) {
        // Accepts the actual value from expected up to, but not including, expected + 100.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private static void idle(final long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> broadcastActions() {
        final List<String> actions = new ArrayList<>();
        // Every broadcast sent since the test began, in the order sent.
        for (final Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static List<String> broadcastStates() {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.jaldevio.babycrying.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.jaldevio.babycrying.extra.STATE"));
            }
        }
        return states;
    }
}
