package com.jaldevio.babycrying;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's Shoutcast server for its statistics page (7.html on the same host and port),
 * on the calling thread.
 */
class StreamMetadataFetcher {

    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered, but not with a statistics page. */
    static final int ERROR_NO_METADATA = -3;

    interface Listener {

        void onMetadata(StreamMetadata metadata);

        /**
         * The fetch of streamUrl's statistics failed: ERROR_CONNECTION, ERROR_NO_METADATA, or the
         * HTTP status of a server that answered with an error (it may answer later).
         */
        void onError(String streamUrl, int code);
    }

    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    StreamMetadataFetcher(final Listener listener) {
        this.listener = listener;
    }

    void fetch(final String streamUrl) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // Shoutcast serves the audio itself, not the page, to clients that do not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onError(streamUrl, status);
                return;
            }
            final StreamMetadata metadata = StreamMetadata.parse(read(connection.getInputStream()));
            if (metadata != null) {
                listener.onMetadata(metadata);
            } else {
                listener.onError(streamUrl, ERROR_NO_METADATA);
            }
        } catch (IOException e) {
            listener.onError(streamUrl, ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(final InputStream in) throws IOException {
        try (InputStream body = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = body.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
