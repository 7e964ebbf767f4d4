/*
 * Supplies a new CalendarSyncer from each newInstance call. The syncer reads calendar events
 * through CalendarContract and uses application/calendar+json as its preference key. It builds
 * each event row into a CalendarDent.
 */
package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.provider.CalendarContract.Events;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.CalendarDent;
import com.syvotia.android.client.sync.ContentProviderSyncer;
import com.syvotia.android.client.sync.DarcySyncer;
import com.syvotia.android.client.sync.DarcySyncerFactory;

public class CalendarSyncerFactoryImpl implements DarcySyncerFactory {

    @Override
    public DarcySyncer newInstance() {
        // A fresh syncer on every call, so no instance state carries over between callers.
        return new CalendarSyncer();
    }

    /**
     * Uploads the phone's calendar events as application/calendar+json dents. The device's
     * Android id stands as the owner in each event's id deet.
     */
    public static class CalendarSyncer extends ContentProviderSyncer {

        public CalendarSyncer() {
            // _ID comes first, followed by the times, description, location, organizer, title,
            // availability and the event's RFC 2445 UID.
            super(Events.CONTENT_URI, new String[] { Events._ID, Events.DTSTART, Events.DTEND, Events.DURATION, Events.DESCRIPTION,
                    Events.EVENT_LOCATION, Events.ORGANIZER, Events.TITLE, Events.AVAILABILITY, Events.UID_2445 }, null, null, null);
        }

        @Override
        protected String getPreferenceKey() {
            // The MIME type itself serves as the preference key, whereas ContactSyncer uses a
            // DarcySyncAdapter constant.
            return "application/calendar+json";
        }

        @Override
        protected AbstractDentJsonFormatter createDentImpl(Context c, String provider) {
            // The Android id is read from the context given each time a dent formatter is created.
            return new CalendarDent(c, DarcyUtils.getAndroidId(c), provider);
        }

        @Override
        protected String getFriendlyName() {
            return "calendars";
        }
    }
}
