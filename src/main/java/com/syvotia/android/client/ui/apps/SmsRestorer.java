/*
 * Restores SMS dents into the phone's message store. A single shared instance is used, and each
 * restored message is marked read and filed as inbox or sent.
 */
package com.syvotia.android.client.ui.apps;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.Telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores text messages from the SMS dents ({content, inbound, peer}). A message already on the
 * phone (same peer and time) is left alone. Writing needs this app to be the default SMS app.
 */
public class SmsRestorer extends Restorer {
    private static SmsRestorer mInstance;

    /**
     * The instance is created from the first Activity passed in; later callers get that same
     * instance.
     */
    public static synchronized Restorer getInstance(Activity activity) {
        if (mInstance == null)
            mInstance = new SmsRestorer(activity);
        return mInstance;
    }

    private SmsRestorer(Activity activity) {
        super(activity, ProviderAdapter.UUID_ANDROID_SMS);
    }

    @Override
    protected void restoreEntry(JSONObject content, long millis) throws JSONException {
        String peer = content.getString("peer");
        if (exists(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, peer, millis))
            return;
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, peer);
        // A missing text gives an empty body instead of skipping the message.
        values.put(Telephony.Sms.BODY, content.optString("content", ""));
        values.put(Telephony.Sms.DATE, millis);
        values.put(Telephony.Sms.READ, 1);
        // inbound true files the message in the inbox; false files it as sent. A missing key
        // throws JSONException, and restore then skips the dent.
        values.put(Telephony.Sms.TYPE, content.getBoolean("inbound") ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT);
        mContext.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }
}
