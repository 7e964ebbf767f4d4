/*
 * Turns epoch seconds into local calendar days and picks the header label for a day: today,
 * yesterday or a full localized date.
 */
package com.syvotia.android.client.ui.feed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day arithmetic for the feed's date headers, in the device's time zone.
 */
public class CalendarUtils {
    /**
     * Start of the local day holding the given time, in seconds.
     */
    static long getStartOfDay(long seconds) {
        // The Calendar starts in the default time zone, so midnight here is local midnight, not
        // UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * "Today", "Yesterday", or the full date, e.g. "Monday, 14 December 2026".
     */
    static String getDateHeaderText(long seconds) {
        long day = getStartOfDay(seconds);
        long today = getStartOfDay(System.currentTimeMillis() / 1000);
        if (day == today) return "Today";
        // Noon of the day before today always falls in yesterday, even when a daylight saving
        // change makes a day 23 or 25 hours long.
        if (day == getStartOfDay(today - 12 * 60 * 60)) return "Yesterday";
        return new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
