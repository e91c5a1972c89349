/*
 * Formats whole milliseconds as minutes and zero-padded seconds, dropping the remainder: 65432
 * becomes 1:05.
 */
package com.lorvedex.tembangkenanganterbaru;

import java.util.Locale;

public class TimeFormatter {

    /** ms as m:ss. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
