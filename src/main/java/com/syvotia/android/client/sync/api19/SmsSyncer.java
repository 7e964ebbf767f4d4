package com.syvotia.android.client.sync.api19;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.sync.ContentProviderSyncer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Uploads the phone's text messages as application/x.sms dents.
 */
public class SmsSyncer extends ContentProviderSyncer {

    public SmsSyncer() {
        super(Sms.CONTENT_URI, new String[] { Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE }, null, null, null);
    }

    @Override
    protected String getPreferenceKey() {
        return "application/x.sms";
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String provider) {
        return new SmsDent(c, provider);
    }

    @Override
    protected String getFriendlyName() {
        return "sms";
    }

    /**
     * The content is {content: body, inbound, peer: address}; the deets are the date in seconds
     * and the peer's phone number.
     */
    static class SmsDent extends AbstractDentJsonFormatter {

        SmsDent(Context c, String provider) {
            super(c, provider);
        }

        @Override
        public String getMimeType() {
            return "application/x.sms";
        }

        @Override
        protected Set<Mapping> getDeetMapping() {
            Set<Mapping> deetMappings = new HashSet<Mapping>();
            deetMappings.add(createDateMapping(Sms.DATE));
            deetMappings.add(createPhoneMapping(Sms.ADDRESS));
            return deetMappings;
        }

        @Override
        protected String createDentContent(Context c, Cursor cursor, JSONObject deetData) {
            HashMap<String, Object> content = new HashMap<String, Object>();
            Object body = getCursorColumnValue(cursor, Sms.BODY);
            if (body != null) {
                content.put("content", body);
            }
            content.put("inbound", Long.valueOf(Sms.MESSAGE_TYPE_INBOX).equals(getCursorColumnValue(cursor, Sms.TYPE)));
            content.put("peer", getCursorColumnValue(cursor, Sms.ADDRESS));
            return new JSONObject(content).toString();
        }
    }
}
