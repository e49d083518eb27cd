package com.jaldevio.babycrying;

import java.util.Locale;

/**
 * The statistics a Shoutcast server gives on its 7.html page: the body holds
 * "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private StreamMetadata(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** One shared instance that stands for "no metadata"; callers compare against it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page; null when the page does not hold the seven fields. The song title is
     * last and may itself hold commas.
     */
    static StreamMetadata parse(final String html) {
        final String lower = html.toLowerCase(Locale.ROOT);
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
