/*
 * Writes a dent's timestamp as coarse relative text for the last day, and as an absolute local
 * date and time otherwise.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a dent's time: relative while it is under a day old ("5 min ago"), else date and time.
 */
public class FeedDateText extends AppCompatTextView {
    public FeedDateText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeconds(long seconds) {
        long age = System.currentTimeMillis() / 1000 - seconds;
        // A time in the future gives a negative age and falls through to the absolute date.
        if (age >= 0 && age < 60) {
            setText("just now");
        } else if (age >= 0 && age < 60 * 60) {
            // Whole units round down: age 59 is "just now", 3599 is "59 min ago", 7200 is "2 h
            // ago", and 86400 shows the date.
            setText(String.format(Locale.getDefault(), "%d min ago", age / 60));
        } else if (age >= 0 && age < 24 * 60 * 60) {
            setText(String.format(Locale.getDefault(), "%d h ago", age / (60 * 60)));
        } else {
            setText(new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(seconds * 1000)));
        }
    }
}
