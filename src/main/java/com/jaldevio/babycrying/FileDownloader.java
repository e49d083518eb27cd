/*
 * Fetches each queued uri over HTTP on the IntentService worker thread and streams it to the
 * target path. Cancelling works through two volatile fields shared between threads.
 * onStartCommand, on the main thread, sets cancelUri only when it names the uri in currentUri, and
 * the copy loop in onHandleIntent checks it before every read. A download that ends short, by
 * cancel or by an exception while copying, has its partial file deleted, so a later request can
 * take an existing file as complete. Each outcome goes out through broadcast, whose action name
 * ends in the result word.
 */
package com.jaldevio.babycrying;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one uri to a file per intent, one after the other, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR for it.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri the worker thread is downloading, or null between downloads; onStartCommand reads it
     * on the main thread.
     */
    private volatile String currentUri;
    /**
     * Set from the main thread to the uri to stop, and cleared at the start of each download so an
     * earlier cancel cannot stop a new one.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here, not queued, so it reaches the download that is running.
        if (intent != null && "com.jaldevio.babycrying.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
            // Only the running download can be cancelled; a CANCEL for a uri still waiting in the
            // queue changes nothing.
            if (fromUri != null && fromUri.equals(currentUri))
                cancelUri = fromUri;
        }
        // Every start is queued, so the service stops once the last one is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // super.onStartCommand queued the CANCEL intent as well; its work was done in
        // onStartCommand, so here it is only dropped.
        if ("com.jaldevio.babycrying.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra("com.jaldevio.babycrying.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.jaldevio.babycrying.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.jaldevio.babycrying.extra.ACCEPT_HEADER");
        // autoPlay plays no part in the download; it is only echoed back in every broadcast.
        final boolean autoPlay = intent.getBooleanExtra("com.jaldevio.babycrying.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.jaldevio.babycrying.extra.OVERWRITE", false);
        // Null when the sender gives no list, which turns the content type check off.
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaldevio.babycrying.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Failed and cancelled downloads leave no file behind, so one already there is complete.
        if (!overwrite && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }
        // Marking this uri running before connecting means a cancel that arrives during the
        // connect is kept and stops the loop before its first read.
        currentUri = fromUri;
        cancelUri = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status other than 200 is reported as ERROR,
            // e.g. code 404 with message "Not Found" gives "404 Not Found".
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", fromUri, toPath, autoPlay, code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptable != null) {
                // Parameters are cut off and case is folded before the lookup, e.g. "Text/HTML;
                // charset=utf-8" becomes "text/html", so the list has to hold lower-case types
                // without parameters.
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    broadcast("ERROR", fromUri, toPath, autoPlay, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, and before any byte
            // is written.
            broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
            // If the folders cannot be made, opening the FileOutputStream throws IOException,
            // which is reported as ERROR.
            file.getParentFile().mkdirs();
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int n;
                // The cancel check comes first, so no further read happens once cancelUri names
                // this uri; a cancel during a blocking read takes effect after that read returns.
                while (!fromUri.equals(cancelUri) && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                // The loop ends either at end of stream or on cancel, so the cancel is checked
                // again here; a cancel that lands after the last read still counts as cancelled.
                complete = !fromUri.equals(cancelUri);
            } finally {
                // The streams are already closed when this runs, and it also runs when reading or
                // writing throws, so no partial file is left for the exists check above.
                if (!complete)
                    file.delete();
            }
            if (complete)
                broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            else
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
        } catch (IOException e) {
            // Covers a malformed uri and connect, read and write failures; the message is the
            // exception's toString.
            broadcast("ERROR", fromUri, toPath, autoPlay, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared in every case, so a later CANCEL for this uri is ignored.
            currentUri = null;
        }
    }

    private void broadcast(final String result, final String fromUri, final String toPath,
                           final boolean autoPlay, final String message) {
        // Receivers match on actions such as
        // com.jaldevio.babycrying.FileDownloader.broadcast.DOWNLOADED.
        final Intent intent = new Intent("com.jaldevio.babycrying.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.babycrying.extra.FROM_URI", fromUri);
        intent.putExtra("com.jaldevio.babycrying.extra.TO_PATH", toPath);
        intent.putExtra("com.jaldevio.babycrying.extra.AUTOPLAY", autoPlay);
        // Only ERROR calls pass a message, so only ERROR broadcasts carry ERROR_MESSAGE.
        if (message != null)
            intent.putExtra("com.jaldevio.babycrying.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
