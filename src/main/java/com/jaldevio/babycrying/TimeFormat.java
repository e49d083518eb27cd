/*
 * Turns a millisecond count into minutes and seconds, dropping partial seconds and never rolling
 * over into hours: 3,600,000 gives "60:00".
 */
package com.jaldevio.babycrying;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss", e.g. 65000 as "1:05".
     */
    static String formatTime(final int ms) {
        final int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
