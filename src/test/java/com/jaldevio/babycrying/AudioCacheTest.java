/*
 * Tests the audio cache service by sending it start intents and watching its broadcasts, against a
 * small HTTP server on the loopback address. Before each test, listen registers a receiver that
 * records each broadcast in order into heard and keeps the latest intent per action in last, and
 * starts a server thread that answers by path and logs each request in requests. A test calls
 * send, which hands the start to the service through AppStart.serve, then AppStart.settle so the
 * worker threads finish before the asserts. The service object comes from AppStart.service, which
 * keeps one instance per application.
 */
package com.jaldevio.babycrying;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.jaldevio.babycrying.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every extra is keyed by this prefix plus a name, e.g. EXTRA + "STATUS" or EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.jaldevio.babycrying.extra.";
    /**
     * The bytes every successful answer sends. ISO_8859_1 gives one byte per character, so
     * BODY.length (23) is the Content-Length the server states.
     */
    private static final byte[] BODY = "RIFF not much of a wave".getBytes(ISO_8859_1);
    private final Application app = RuntimeEnvironment.getApplication();
    // AudioCache broadcasts in order: actions in upper case, STATUS_CHANGE as the status in lower case
    private final List<String> heard = new ArrayList<>();
    /**
     * Keyed by the upper-case action suffix, STATUS_CHANGE included, and overwritten on each
     * broadcast, so it holds only the latest intent of each kind.
     */
    private final Map<String, Intent> last = new HashMap<>();
    /**
     * Written on the server thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * firstHalf opens once the slow answer has sent its first half; rest holds back the second
     * half until the test or stop releases it.
     */
    private final CountDownLatch firstHalf = new CountDownLatch(1), rest = new CountDownLatch(1);
    private ServerSocket server;

    @Before
    public void listen() throws IOException {
        final IntentFilter filter = new IntentFilter();
        // Nine action suffixes, each joined to the broadcast prefix; a suffix left out here would
        // simply never be heard.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE CANCELLED ERROR SAVED LOADED DELETED".split(" "))
            filter.addAction("com.jaldevio.babycrying.AudioCache.broadcast." + a);
        // An intent matches only if the filter holds every category the intent carries, so adding
        // DEFAULT also lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The part after the last dot, e.g.
                // "com.jaldevio.babycrying.AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
                final String a = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A status change is logged as its STATUS extra in lower case, so "downloading"
                // and the DOWNLOADING action stay apart in heard.
                heard.add(a.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS").toLowerCase() : a);
                last.put(a, intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Port 0 lets the system pick a free port, which url reads back; the socket listens on the
        // loopback address only, with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            // Once stop closes the socket, accept throws, the catch swallows it and this check
            // ends the loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // A client that stops sending fails the read after 10 s instead of holding the
                    // one server thread for good.
                    s.setSoTimeout(10000);
                    answer(s);
                } catch (Exception e) {
                    // the client sees the broken answer and the test fails there
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws IOException {
        // Releases any slow answer still waiting before the socket is closed, so its thread can
        // finish.
        rest.countDown();
        server.close();
    }

    // /broken.wav fails, *.html is a web page, /slow.wav sends half and waits for the rest latch.
    private void answer(Socket s) throws IOException, InterruptedException {
        // ISO_8859_1 maps each byte to one character, matching how the answer bytes are written.
        final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
        // The request line "GET /cry.wav HTTP/1.1" gives "/cry.wav".
        final String path = in.readLine().split(" ")[1];
        String accept = "";
        // Headers end at the first empty line; only the Accept value is kept.
        for (String line; !(line = in.readLine()).isEmpty(); )
            if (line.toLowerCase().startsWith("accept:"))
                accept = line.substring(7).trim();
        requests.add(path + " " + accept);
        final OutputStream out = s.getOutputStream();
        final boolean slow = path.equals("/slow.wav");
        // /broken.wav gets a 500 with no body; .html paths are sent as text/html; anything else as
        // audio/wav. The slow path states twice the body, 46 bytes, so the client waits for the
        // second half.
        out.write((path.equals("/broken.wav") ? "HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n"
                : "HTTP/1.1 200 OK\r\nContent-Type: " + (path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav")
                + "\r\nContent-Length: " + BODY.length * (slow ? 2 : 1) + "\r\n\r\n").getBytes(ISO_8859_1));
        if (!path.equals("/broken.wav"))
            out.write(BODY);
        out.flush();
        // The first half is already flushed; the thread then blocks until rest opens and sends the
        // remaining 23 bytes.
        if (slow) {
            firstHalf.countDown();
            rest.await();
            out.write(BODY);
        }
        out.flush();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private AudioCacheService cache() {
        return AppStart.service(AudioCacheService.class);
    }

    /**
     * Names the service class explicitly and sets one string extra; serve hands the queued start
     * to the service on the test thread.
     */
    private void send(String action, String extra, String value) {
        final Intent intent = new Intent("com.jaldevio.babycrying.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        app.startService(intent);
        AppStart.serve();
    }

    /**
     * A first download fills the cache; a second one for the same URI must be answered from the
     * cache with no new request.
     */
    @Test
    public void downloadFetchesAudioIntoCacheFolderThenAnswersFromCache() throws IOException {
        final String uri = url("/cry.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        AppStart.settle();
        final String path = cache().getFilePath(uri);
        assertEquals(cache().generateFilePath(uri), path);
        assertEquals(cache().getCacheFolder(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().getItem(uri).downloaded);
        // Status changes and actions interleave: each lower-case status comes just before its
        // matching action.
        assertEquals(Arrays.asList("queued", "downloading", "DOWNLOADING", "downloaded", "DOWNLOADED"), heard);

        send("DOWNLOAD", "FROM_URI", uri);
        AppStart.settle();
        // The two entries after the first five belong to the second download.
        assertEquals(Arrays.asList("ready", "ALREADY_IN_CACHE"), heard.subList(5, 7));
        assertEquals(path, last.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Collections.singletonList("/cry.wav audio/*"), requests);
    }

    /**
     * Both a web page and a server error must end in ERROR and leave no file behind.
     */
    @Test
    public void webPageAndServerErrorEndInErrorWithoutFile() {
        final String page = url("/page.html"), broken = url("/broken.wav");
        send("DOWNLOAD", "FROM_URI", page);
        AppStart.settle();
        assertEquals(CacheItemStatus.ERROR, cache().getStatus(page));
        // For a web page the ERROR broadcast's FILE extra names the content type it got.
        assertTrue(last.get("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(cache().getFilePath(page)).exists());

        send("DOWNLOAD", "FROM_URI", broken);
        AppStart.settle();
        assertEquals(CacheItemStatus.ERROR, cache().getStatus(broken));
        // For a failed answer it holds the status code and reason from the status line.
        assertEquals("500 Server Error", last.get("ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(cache().getFilePath(broken)).exists());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // With no active network the download must not even queue the item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", url("/cry.wav"));
        AppStart.settle();
        assertFalse(cache().hasItem(url("/cry.wav")));
        assertTrue(heard.isEmpty());
        assertTrue(requests.isEmpty());
    }

    /**
     * Cancels a download while the server is holding back the second half of its body.
     */
    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        final String uri = url("/slow.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        // Waits until the body is half sent, so the cancel lands mid-download.
        assertTrue(firstHalf.await(10, TimeUnit.SECONDS));
        // The cancel goes to FileDownloader, not to AudioCacheService, keyed by the same FROM_URI
        // extra.
        final Intent cancel = new Intent("com.jaldevio.babycrying.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        app.startService(cancel);
        AppStart.serve();
        // Lets the server finish so the worker's read returns; settle then lets the worker act on
        // the cancel.
        rest.countDown();
        AppStart.settle();
        assertEquals(CacheItemStatus.CANCELLED, cache().getStatus(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertFalse(heard.contains("DOWNLOADED"));
    }

    @Test
    public void savedCacheLoadsBackAndMissingFileIsError() {
        cache().setPath("http://h/a.wav", "/c/a.wav");
        cache().setCompleted("http://h/a.wav", true);
        // Position 7 and PAUSED are the values the saved file must bring back.
        cache().setItemStatus("http://h/a.wav", 7, CacheItemStatus.PAUSED);
        send("SAVE_CACHE", "FILENAME", "t.dat");
        AppStart.settle();
        // The in-memory item is changed after the save, so finding PAUSED and 7 after the load
        // proves they came from the file.
        cache().setItemStatus("http://h/a.wav", 0, CacheItemStatus.ERROR);
        send("LOAD_CACHE", "FILENAME", "t.dat");
        AppStart.settle();
        // Each status change broadcasts before the save or load action it precedes.
        assertEquals(Arrays.asList("paused", "SAVED", "error", "LOADED"), heard);
        final CacheItem item = cache().getItem("http://h/a.wav");
        assertEquals(CacheItemStatus.PAUSED, item.status);
        assertEquals(7, item.position);
        assertEquals("/c/a.wav", cache().getFilePath("http://h/a.wav"));
        assertTrue(item.downloaded);

        // Loading a missing file adds ERROR as the fifth broadcast and leaves the in-memory item
        // as it was.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        AppStart.settle();
        assertEquals("ERROR", heard.get(4));
        assertEquals(CacheItemStatus.PAUSED, cache().getStatus("http://h/a.wav"));
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        final String uri = url("/cry.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        AppStart.settle();
        final String path = cache().getFilePath(uri);
        heard.clear();
        // Any AsyncTask the delete starts runs at once on the calling thread instead of waiting in
        // the paused-looper queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send("DELETE", "FROM_URI", uri);
        AppStart.settle();
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("ready", "DELETED"), heard);
        // The DELETED broadcast names the removed file's path in TO_PATH.
        assertEquals(path, last.get("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache().getItem(uri).downloaded);
    }

    // A cache file the launcher screen's own name points at, holding one PAUSED item, then STOPPED in memory.
    private void saveScreenCache() {
        cache().setStatus("http://h/a.wav", CacheItemStatus.PAUSED);
        send("SAVE_CACHE", "FILENAME", "Audio198374_cache.dat");
        AppStart.settle();
        cache().setStatus("http://h/a.wav", CacheItemStatus.STOPPED);
        // Idles the main looper so the STOPPED broadcast is delivered before heard is cleared.
        AppStart.serve();
        heard.clear();
    }

    /**
     * Launching the screen binds the cache service, and the service loads the file named for the
     * screen, restoring PAUSED over STOPPED.
     */
    @Test
    public void launcherScreenBindsCacheServiceWhichLoadsItsFile() {
        saveScreenCache();
        AppStart.launch();
        AppStart.settle();
        assertEquals(Collections.singletonList("LOADED"), heard);
        assertEquals("Audio198374_cache.dat", cache().loadedFileName);
        assertEquals(CacheItemStatus.PAUSED, cache().getStatus("http://h/a.wav"));
    }

    /**
     * When another file is already loaded, the screen's load must first save that file, then load
     * its own.
     */
    @Test
    public void loadAskedWhileSavingWaitsForTheSave() {
        saveScreenCache();
        // Pretends other.dat is loaded, so the screen's load request has to wait for it to be
        // saved.
        cache().loadedFileName = "other.dat";
        Robolectric.buildActivity(Audio198374.class).setup();
        // before any service is handed its start, the load waits for the save of the loaded file
        assertEquals("Audio198374_cache.dat", cache().pendingLoadFileName);
        AppStart.settle();
        // The save of other.dat must come before the load of the screen's file.
        assertEquals(Arrays.asList("SAVED", "LOADED"), heard);
        assertEquals("other.dat", last.get("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItemStatus.PAUSED, cache().getStatus("http://h/a.wav"));
        assertTrue(new File(app.getFilesDir(), "other.dat").exists());
    }

    /**
     * Writes a map to a Parcel and reads it back through CREATOR, checking status, position, path
     * and cached flag for two items.
     */
    @Test
    public void cacheMapSurvivesParcel() {
        final AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://h/a.wav", "/c/a.wav");
        map.setCompleted("http://h/a.wav", true);
        map.setItemStatus("http://h/a.wav", 42, CacheItemStatus.DOWNLOADED);
        map.setStatus("http://h/b.wav", CacheItemStatus.QUEUED);
        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before reading back what was written.
        parcel.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheItemStatus.DOWNLOADED, copy.getStatus("http://h/a.wav"));
        assertEquals(42, copy.getItem("http://h/a.wav").position);
        assertEquals("/c/a.wav", copy.getFilePath("http://h/a.wav"));
        assertTrue(copy.isCached("http://h/a.wav"));
        assertEquals(CacheItemStatus.QUEUED, copy.getStatus("http://h/b.wav"));
        // An item that only has a status, with no path and no completed download, does not count
        // as cached.
        assertFalse(copy.isCached("http://h/b.wav"));
    }
}
