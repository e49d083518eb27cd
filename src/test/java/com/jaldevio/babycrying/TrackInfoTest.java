/*
 * Tests the track info dialogs on the main screen: asset tags read through the media metadata
 * retriever, and statistics fetched from a stream server. A progress dialog, id 3, shows while the
 * lookup task runs, and the info dialog, id 2, shows its results; rows with nothing to show are
 * hidden. Stream tests start a loopback HttpServer whose handler threads record each request and
 * serve the current page, which is why those two fields are thread-safe. Failed stream lookups are
 * remembered in lastFailedUrl and are not asked again, but an HTTP error is not remembered.
 * choose() and showPlaylist() are shared with other tests to pick a menu item and hand the screen
 * a playlist.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Written by the server's handler threads and read by the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * null makes the server answer 404; volatile so the handler sees a change made by the test.
     */
    private volatile String page;

    @After
    public void stopServer() {
        // The playlist is static and outlives the test; the server is stopped with no delay.
        Audio198374_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTagsFillTheirRowsAndEmptyRowsHideAndSurviveARotation() throws IOException {
        final ActivityController<Audio198374> controller = launch();
        final Audio198374 activity = controller.get();
        // Tags are keyed by the asset's descriptor, offset and length, which must match the data
        // source the screen gives the retriever.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("newborn_cry.wav")) {
            final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nursery");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First days");
        }
        choose(activity, 0, R.string.audio_context_menu_track_info);
        // Dialog 3 is the progress dialog, shown while the task waits to run.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        // Running the queued work finishes the task, removes dialog 3 and fills dialog 2.
        AppStart.serve();
        assertNull(shadowOf(activity).getDialogById(3));
        final Dialog info = shadowOf(activity).getDialogById(2);
        assertEquals("Newborn crying", text(info, R.id.title_text));
        assertEquals("Nursery", text(info, R.id.artist_text));
        assertEquals("First days", text(info, R.id.album_text));
        // No year tag was given, so both year views are hidden; a file has no stream statistics
        // row.
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Short, rising cries of a newborn.", text(info, R.id.description_text));

        // the platform shows the dialog again after a rotation; its contents come from the saved state
        final Audio198374 rotated = controller.recreate().get();
        // showDialog(2) stands for the platform's reshow; the artist has to come back without a
        // new lookup.
        rotated.showDialog(2);
        assertEquals("Nursery", text(shadowOf(rotated).getDialogById(2), R.id.artist_text));
    }

    @Test
    public void assetInfoRestoredWhileTheListIsStillLoadingStillOpensTheAsset() {
        final ActivityController<Audio198374> controller = launch();
        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        // rotated while the progress dialog is open and the manager is loading: the new screen has no playlist yet
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaldevio.babycrying.Audio198374.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        final Audio198374 rotated = controller.recreate().get();
        // as the platform does, the managed progress dialog is shown again, and prepared
        rotated.showDialog(3);
        AppStart.serve();
        assertEquals("Newborn crying", text(shadowOf(rotated).getDialogById(2), R.id.title_text));
    }

    @Test
    public void streamShowsTheServersStatistics() throws IOException {
        // Fields: 12 current, 1 status, 40 peak, 500 max, 9 unique, 128 kbps; everything after the
        // sixth comma, commas included, is the song title.
        final String url = serve("<html><body>12,1,40,500,9,128,Lullaby, live</body></html>");
        final Audio198374 activity = launchWithStream(url);
        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppStart.serve();
        // The stream URL's path /stream is replaced by /7.html for the statistics request.
        assertEquals(List.of("GET /7.html"), requests);
        final Dialog info = shadowOf(activity).getDialogById(2);
        final String sep = System.getProperty("line.separator");
        // The title row is the track title, a blank line, then the song title, joined with the
        // platform line separator.
        assertEquals("Radio" + sep + sep + "Lullaby, live", text(info, R.id.title_text));
        assertEquals(String.join(sep, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 500", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertNull(activity.lastFailedUrl);
    }

    @Test
    public void streamWithoutStatisticsIsRememberedAndNotAskedAgain() throws IOException {
        final String url = serve("<html><body>Not a statistics page</body></html>");
        final Audio198374 activity = launchWithStream(url);
        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppStart.serve();
        // A page that does not parse records the URL as failed and shows the track title alone,
        // with the statistics row hidden.
        assertEquals(url, activity.lastFailedUrl);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppStart.serve();
        // The second lookup of the remembered URL sends no request but still shows the dialog.
        assertEquals(1, requests.size());
        info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));

        // an HTTP error may go away: the other stream is not remembered and is asked again
        page = null;
        // The new stream answers 404; each lookup asks again, raising the request count to 2 and
        // then 3, and lastFailedUrl keeps the first URL.
        showPlaylist(activity, url + "2", "Radio", "stream");
        for (int i = 2; i <= 3; i++) {
            choose(activity, 0, R.string.audio_context_menu_track_info);
            AppStart.serve();
            assertEquals(i, requests.size());
            assertEquals(url, activity.lastFailedUrl);
        }
    }

    @Test
    public void assetThatCannotBeOpenedSaysSo() {
        final Audio198374 activity = launch().get();
        // missing.wav cannot be opened, so a toast names the track, and neither the progress
        // dialog nor the task remains.
        showPlaylist(activity, "missing.wav", "Gone", "file");
        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppStart.serve();
        assertEquals(activity.getString(R.string.getting_file_info_problem, "Gone"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void assetTheRetrieverCannotReadSaysSo() throws IOException {
        final Audio198374 activity = launch().get();
        try (AssetFileDescriptor afd = activity.getAssets().openFd("colic_wail.wav")) {
            // The retriever throws for this asset, row 3's file, which ends in a generic toast and
            // no dialog.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new IllegalArgumentException("not media"));
        }
        choose(activity, 3, R.string.audio_context_menu_track_info);
        AppStart.serve();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void parsesAStatisticsPageAndRefusesAMalformedOne() {
        // Tags in either case and a head before the body are accepted; the body holds six numbers
        // and then the title.
        final StreamMetadata metadata = StreamMetadata.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,0,7,100,2,64,A, B</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());
        // Five fields, a non-numeric field or text without an HTML body all give null.
        assertNull(StreamMetadata.parse("<html><body>3,1,7,100,2</body></html>"));
        assertNull(StreamMetadata.parse("<html><body>3,one,7,100,2,64,A</body></html>"));
        assertNull(StreamMetadata.parse("3,1,7,100,2,64,A"));
    }

    private static ActivityController<Audio198374> launch() {
        // AsyncTasks run at once on the calling thread; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return AppStart.launch();
    }

    private static Audio198374 launchWithStream(final String url) {
        final Audio198374 activity = launch().get();
        showPlaylist(activity, url, "Radio", "stream");
        return activity;
    }

    /** Hands the activity a one-track playlist the way the playlist manager does. */
    private static void showPlaylist(final Audio198374 activity, final String file, final String title, final String type) {
        // The same playlist id the playlist manager tests use.
        final Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio198374/playlist_672041_667721_198374";
        builder.setTracks(new String[] {file}, new String[] {title}, new String[] {""}, new String[] {type});
        Audio198374_PlaylistManager.setCurrentPlaylist(builder.build());
        // Limited to this package with the default category, as the manager's own broadcasts are;
        // serve delivers it to the screen.
        activity.sendBroadcast(new Intent("com.jaldevio.babycrying.Audio198374.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(activity.getPackageName()));
        AppStart.serve();
    }

    /** Long-presses a row and picks a choice of its context menu. */
    static void choose(final Audio198374 activity, final int row, final int choice) {
        ViewGroup rows = activity.recyclerView;
        // Descends through wrappers that hold a single ViewGroup until it reaches the group whose
        // children are the rows.
        while (rows.getChildCount() == 1 && rows.getChildAt(0) instanceof ViewGroup) {
            rows = (ViewGroup) rows.getChildAt(0);
        }
        final ContextMenu menu = new ContextMenuBuilder(activity);
        // Fills the menu through the row's own context menu handling, as a long press would.
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Matches by displayed title; the first match is handed to the screen, and no match
            // fails the test.
            if (item.getTitle().toString().equals(activity.getString(choice))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no such choice");
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Fails if the view is hidden, so every text check also proves the row is shown.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** A stream server on the loopback that answers every request with the given 7.html page (null: 404). */
    private String serve(final String html) throws IOException {
        page = html;
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Logged as method and URI, for example GET /7.html, to count and compare requests.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            final byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A null page answers 404 with an empty body.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
