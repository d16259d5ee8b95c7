/*
 * A static helper that turns a millisecond count into a minutes and seconds label.
 */
package com.quavebex.ritas;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, for example 75000 as 1:15. A negative time gives 0:00.
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division truncates, so 999 gives 0:00, and minutes never roll over into hours:
        // 3600000 gives 60:00.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
