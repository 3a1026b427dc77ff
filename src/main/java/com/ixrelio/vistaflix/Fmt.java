/*
 * Formats epoch-millisecond timestamps as clock times, dates, day labels and "time ago" text, and
 * formats second counts as playback durations. Every date pattern goes through nairobi(), so times
 * show in the Africa/Nairobi zone whatever the device zone is. Day and month names follow the
 * device default locale. duration() pins Locale.US so its digits stay ASCII.
 */
package com.ixrelio.vistaflix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Fmt {

    private static final TimeZone EAT = TimeZone.getTimeZone("Africa/Nairobi");

    private Fmt() { }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between calls
     * or threads.
     */
    private static SimpleDateFormat nairobi(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(EAT);
        return format;
    }

    /** "20:00" in EAT. */
    public static String time(long millis) {
        return nairobi("HH:mm").format(new Date(millis));
    }

    /** "Wed 2 Jul, 20:00" in EAT. */
    public static String dateTime(long millis) {
        return nairobi("EEE d MMM, HH:mm").format(new Date(millis));
    }

    /** "Wed 2 Jul" in EAT. */
    public static String shortDate(long millis) {
        return nairobi("EEE d MMM").format(new Date(millis));
    }

    /** "Jul 02, 2025" in EAT. */
    public static String h2hDate(long millis) {
        return nairobi("MMM dd, yyyy").format(new Date(millis));
    }

    /** Day chip label: "Yesterday", "Today", "Tomorrow", else "Mon 14". */
    public static String dayChip(long millis, int offset) {
        if (offset == -1) return "Yesterday";
        if (offset == 0) return "Today";
        if (offset == 1) return "Tomorrow";
        return nairobi("EEE d").format(new Date(millis));
    }

    /** EAT midnight for (today + offset days), in millis. */
    public static long dayStart(int offset) {
        // Shifts the date by offset days in EAT, then zeroes the time fields. At 01:30 EAT, an
        // offset of -1 gives the previous day's 00:00 EAT. Month and year boundaries are handled
        // by Calendar.add.
        Calendar calendar = Calendar.getInstance(EAT);
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Human playback duration from seconds: "1:34:12" or "8:05". */
    public static String duration(long seconds) {
        // Zero or negative input returns an empty string. 5652 seconds splits into 1 h, 34 min and
        // 12 s, giving "1:34:12". 485 seconds has no hours, so it gives "8:05".
        if (seconds <= 0) return "";
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Relative "time ago" label from epoch millis: "3 hours ago", "2 days ago". */
    public static String ago(long millis) {
        if (millis <= 0) return "";
        // Integer division rounds down, so 59 seconds gives 0 minutes. A future timestamp gives a
        // negative count, which also reads "just now". 90 minutes becomes 1 hour, giving "1 hour
        // ago". From 30 days on, an absolute date is shown instead.
        long minutes = (System.currentTimeMillis() - millis) / 60000;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        if (days < 30) return days + (days == 1 ? " day ago" : " days ago");
        return nairobi("d MMM yyyy").format(new Date(millis));
    }
}
