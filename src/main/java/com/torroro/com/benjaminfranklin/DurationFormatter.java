package com.torroro.com.benjaminfranklin;

/**
 * Text for times ("m:ss", or "h:mm:ss" from an hour on) and byte counts.
 */
final class DurationFormatter {
    private static final String[] UNITS = { "B", "KB", "MB", "GB" };

    private DurationFormatter() {
    }

    static String formatMillis(long millis) {
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * A byte count in the largest unit below its size, through a format taking the value and
     * the unit, e.g. "%.1f %s" gives "1.5 MB".
     */
    static String formatSize(long bytes, String format) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(format, value, UNITS[unit]);
    }

    /**
     * Bytes received of the total, through a format taking the two sizes as text, e.g.
     * "%1$s of %2$s".
     */
    static String formatProgress(long progress, long total, String format) {
        return String.format(format, formatSize(progress, "%.1f %s"), formatSize(total, "%.1f %s"));
    }

    /** A byte count as a ProgressBar value, which is an int. */
    static int toProgressValue(long bytes) {
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }
}
