/*
 * Negative input counts as zero and the sub-second rest is dropped: 999 gives "0:00", and 3600000
 * gives "60:00" since there is no hour field.
 */
package com.calvinix.nattinatasha.karolg;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
