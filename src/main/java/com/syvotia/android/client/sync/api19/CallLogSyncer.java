/*
 * Configures ContentProviderSyncer for the call log and formats each row as a CallDent. The
 * syncer's projection lists the id, number, date, duration and type columns, which the dent then
 * reads by name. Two of them become deets and three go into the JSON content, the number serving
 * both.
 */
package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.sync.ContentProviderSyncer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uploads the phone's call log as application/x.call-log dents.
 */
public class CallLogSyncer extends ContentProviderSyncer {

    public CallLogSyncer() {
        // Every column that CallDent reads by name must appear in this projection, or the dent
        // cannot find it.
        super(Calls.CONTENT_URI, new String[] { Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE }, null, null, null);
    }

    @Override
    protected String getPreferenceKey() {
        return "application/x.call-log";
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String provider) {
        return new CallDent(c, provider);
    }

    @Override
    protected String getFriendlyName() {
        return "calls";
    }

    /**
     * The content is {type, peer: number, duration (s)}, type being the CallLog type (2 =
     * outgoing); the deets are the date in seconds and the peer's phone number.
     */
    static class CallDent extends AbstractDentJsonFormatter {

        CallDent(Context c, String provider) {
            super(c, provider);
        }

        @Override
        public String getMimeType() {
            // The same string as the preference key, so a dent's type matches the switch that
            // enables its upload.
            return "application/x.call-log";
        }

        @Override
        protected Set<Mapping> getDeetMapping() {
            Set<Mapping> deetMappings = new HashSet<Mapping>();
            deetMappings.add(createDateMapping(Calls.DATE));
            // The number feeds both a phone deet and the peer field of the content.
            deetMappings.add(createPhoneMapping(Calls.NUMBER));
            return deetMappings;
        }

        @Override
        protected String createDentContent(Context c, Cursor cursor, JSONObject deetData) {
            // A HashMap keeps no key order, so the fields of the content JSON may come out in any
            // order and readers must go by key.
            HashMap<String, Object> content = new HashMap<String, Object>();
            content.put("type", getCursorColumnValue(cursor, Calls.TYPE));
            content.put("peer", getCursorColumnValue(cursor, Calls.NUMBER));
            content.put("duration", getCursorColumnValue(cursor, Calls.DURATION));
            // deetData is not used; the content comes straight from the cursor row.
            return new JSONObject(content).toString();
        }
    }
}
