/*
 * Runs the playlist manager's expand, save, load and cancel jobs by calling its onHandleIntent and
 * onStartCommand directly, with intents built by job() and expand(). Each test checks up to three
 * results: the static current playlist, the status that readStatus reads back from the manager's
 * preferences, and the broadcasts recorded by Robolectric's shadow application. The current
 * playlist is static, so it outlives each test's service and is cleared before and after every
 * test. Most tests first make a playlist current with arrayPlaylist and save it to FILE, so that
 * later LOAD jobs have a file on disk. The last test launches the screen to see how it reacts when
 * a load it waited for yields nothing.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist manager's jobs, run through its own onStartCommand / onHandleIntent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * job() appends a job name to ACTION, and actions() strips BROADCAST so that results compare
     * as short names such as PLAYLIST_SAVED; every extra key is EXTRA plus a name.
     */
    private static final String ACTION = "com.jaldevio.babycrying.Audio198374.PlaylistManager.action.";
    private static final String BROADCAST = "com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.jaldevio.babycrying.PlaylistManager.extra.";
    /**
     * Lives in the application's private files directory, as getFileStreamPath resolves it.
     */
    private static final String FILE = "Audio198374_playlist.json";
    /**
     * The expand test checks that the PLAYLIST_ID extra of the first broadcast carries this value
     * back.
     */
    private static final String ID = "Audio198374/playlist_672041_667721_198374";

    private Application app;
    private Audio198374_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared first because a playlist left over from an earlier test would still be current.
        Audio198374_PlaylistManager.setCurrentPlaylist(null);
        // Only onCreate runs here; the tests call the handlers themselves, so each job finishes on
        // the test thread before its assertions run.
        manager = Robolectric.buildService(Audio198374_PlaylistManager.class).create().get();
    }

    @After
    public void forgetPlaylist() {
        Audio198374_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        // The current playlist has an id but no tracks, so the titles checked below can only have
        // come from the arrays named in expand(), while the id is kept.
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        Audio198374_PlaylistManager.setCurrentPlaylist(builder.build());
        // expand() sets SAVE_AFTER_EXPANDING, which is why two broadcasts follow, EXPANDED then
        // SAVED, and why the status ends as SAVED.
        manager.onHandleIntent(expand());

        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio198374_track_titles)),
                titles(Audio198374_PlaylistManager.getCurrentPlaylist()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(ID, broadcasts().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio198374_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);

        // the expanded order is what shuffle mode plays: every index once, not always in list order
        final Set<List<Integer>> orders = new HashSet<>();
        // Twenty expands; each order must sort to 0..3, one index per track, and the check below
        // fails only if all twenty orders are identical.
        for (int i = 0; i < 20; i++) {
            manager.onHandleIntent(expand());
            // Copied so that the sort below cannot reorder the playlist's own list; the unsorted
            // copy goes into the set.
            final List<Integer> order = new ArrayList<>(Audio198374_PlaylistManager.getCurrentPlaylist().order);
            orders.add(new ArrayList<>(order));
            Collections.sort(order);
            assertEquals(Arrays.asList(0, 1, 2, 3), order);
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void loadGivesTheSavedPlaylistBack() {
        final Playlist saved = arrayPlaylist();
        // saved is the very object arrayPlaylist made current, so these edits are part of what
        // SAVE writes.
        saved.items.get(1).artist = "Artist";
        saved.title = "Cries";
        manager.onHandleIntent(job("SAVE", FILE));
        // With no current playlist, LOAD has to rebuild everything from the file, and loaded is a
        // new object compared by value.
        Audio198374_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job("LOAD", FILE));

        final Playlist loaded = Audio198374_PlaylistManager.getCurrentPlaylist();
        // A load leaves the status FRESH, whereas an expand with save leaves it SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio198374_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        assertEquals(saved.items, loaded.items);
        assertEquals(Arrays.asList("Cries", saved.folder), Arrays.asList(loaded.title, loaded.folder));
        assertEquals(saved.order, loaded.order);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The index 2 set in arrayPlaylist survives the round trip along with the shuffle and
        // repeat modes.
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isSameAs(saved));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndNoName() throws Exception {
        arrayPlaylist();
        manager.onHandleIntent(job("SAVE", FILE));
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so the
        // load reports STALE instead of loading.
        Thread.sleep(5);
        manager.onHandleIntent(job("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertNotLoaded(PlaylistStatus.STALE);

        manager.onHandleIntent(job("LOAD", "missing.dat"));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // An empty filename ends in an ERROR broadcast with ERROR_LOADING, unlike the missing file
        // above, which ends in PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(job("LOAD", ""));
        assertError(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void saveWithoutPlaylistFails() {
        // setUp cleared the current playlist, so there is nothing to save, and no file may be
        // created.
        manager.onHandleIntent(job("SAVE", FILE));
        assertError(PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        arrayPlaylist();
        manager.onHandleIntent(job("SAVE", FILE));
        manager.onHandleIntent(expand());
        final Playlist expanded = Audio198374_PlaylistManager.getCurrentPlaylist();
        // CANCEL goes through onStartCommand with start id 1; the LOAD and EXPAND handled after it
        // both report cancelled statuses.
        manager.onStartCommand(job("CANCEL", null), 0, 1);

        manager.onHandleIntent(job("LOAD", FILE));
        assertError(PlaylistStatus.CANCELLED_LOADING);
        manager.onHandleIntent(expand());
        assertError(PlaylistStatus.CANCELLED_EXPANDING);
        // Identity check: neither cancelled job replaced the playlist that was current before the
        // cancel.
        assertTrue(expanded == Audio198374_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // Writes the status straight into the manager's preferences file, the same file and STATUS
        // key that the later tests use.
        app.getSharedPreferences("com.jaldevio.babycrying.Audio198374.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio198374_PlaylistManager.isLoading(app) && Audio198374_PlaylistManager.isSaving(app));
    }

    @Test
    public void everyTruncationOfASavedFileFailsToLoad() throws IOException {
        arrayPlaylist();
        manager.onHandleIntent(job("SAVE", FILE));
        final Path file = app.getFileStreamPath(FILE).toPath();
        final byte[] bytes = Files.readAllBytes(file);
        // Tries every proper prefix of the saved file, from 0 bytes up to one byte short; each
        // must end in PLAYLIST_NOT_LOADED with ERROR_LOADING.
        for (int length = 0; length < bytes.length; length++) {
            Files.write(file, Arrays.copyOf(bytes, length));
            manager.onHandleIntent(job("LOAD", FILE));
            assertNotLoaded(PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void expandabilityComesFromTheTrackFiles() {
        // With the bundled arrays the playlist is not expandable; replacing only the last track
        // file with an upper-case HTTPS URL makes it expandable.
        assertFalse(Playlist.isExpandable(app));
        final Resources res = app.getResources();
        final Resources remote = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(final int id) {
                // Cloned so that the array handed out by the real resources is never written to;
                // every array id gets the same replacement.
                final String[] files = res.getStringArray(id).clone();
                files[files.length - 1] = "HTTPS://127.0.0.1/cry.mp3";
                return files;
            }
        };
        // The wrapper passes every call on to app except getResources, so only the track arrays
        // differ.
        assertTrue(Playlist.isExpandable(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return remote;
            }
        }));
    }

    /** A playlist of the app's tracks, shuffled, repeating all, on the third track; made current. */
    private Playlist arrayPlaylist() {
        // Builds from the four parallel arrays, then selects index 2 after build and makes the
        // playlist current, because SAVE jobs carry no playlist in their intent.
        final Resources res = app.getResources();
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(res.getStringArray(R.array.Audio198374_track_files), res.getStringArray(R.array.Audio198374_track_titles),
                res.getStringArray(R.array.Audio198374_track_descriptions), res.getStringArray(R.array.Audio198374_track_types));
        final Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        Audio198374_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    @Test
    public void screenWaitingForALoadExpandsWhenNothingLoadsAndShowsTheResult() {
        // the manager is still loading, so the screen builds nothing and waits for its broadcast
        app.getSharedPreferences("com.jaldevio.babycrying.Audio198374.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // With the status already LOADING, the screen creates no adapter until the manager
        // broadcasts.
        final Audio198374 activity = AppStart.launch().get();
        assertNull(activity.recyclerView.getAdapter());
        // FILE was never saved in this test, so the load cannot supply a list; the array titles in
        // the adapter and the SAVED status show that an expand with save followed.
        app.startService(job("LOAD", FILE));
        AppStart.settle();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio198374_track_titles)),
                titles(((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist));
        assertEquals(PlaylistStatus.SAVED, Audio198374_PlaylistManager.readStatus(app));
    }

    private Intent job(final String action, final String filename) {
        // The explicit component sends the intent to the manager class whatever its action.
        final Intent intent = new Intent(ACTION + action, null, app, Audio198374_PlaylistManager.class);
        // A null filename, as CANCEL passes, leaves out the FILENAME extra altogether.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent expand() {
        // The extras pass resource ids, not the strings, for the four parallel track arrays.
        return job("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio198374_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio198374_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio198374_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio198374_track_types);
    }

    private void assertNotLoaded(final PlaylistStatus status) {
        assertLast("PLAYLIST_NOT_LOADED", status);
    }

    private void assertError(final PlaylistStatus status) {
        assertLast("ERROR", status);
    }

    /**
     * Looks only at the last broadcast: its action, its STATUS extra as the enum name, and the
     * status stored in preferences, which must all agree.
     */
    private void assertLast(final String action, final PlaylistStatus status) {
        final List<Intent> sent = broadcasts();
        final Intent last = sent.get(sent.size() - 1);
        assertEquals(BROADCAST + action, last.getAction());
        assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio198374_PlaylistManager.readStatus(app));
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : broadcasts()) {
            // Removes the prefix, so an action reads as PLAYLIST_SAVED rather than the full
            // broadcast string.
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private static List<String> titles(final Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (final AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }
}
