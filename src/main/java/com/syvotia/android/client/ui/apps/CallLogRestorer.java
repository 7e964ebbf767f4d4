package com.syvotia.android.client.ui.apps;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.CallLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores calls from the call-log dents ({type, peer, duration}). A call already on the phone
 * (same number and time) is left alone.
 */
public class CallLogRestorer extends Restorer {
    private static CallLogRestorer mInstance;

    public static synchronized Restorer getInstance(Activity activity) {
        if (mInstance == null)
            mInstance = new CallLogRestorer(activity);
        return mInstance;
    }

    private CallLogRestorer(Activity activity) {
        super(activity, ProviderAdapter.UUID_ANDROID_CALLS);
    }

    @Override
    protected void restoreEntry(JSONObject content, long millis) throws JSONException {
        String peer = content.getString("peer");
        if (exists(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, CallLog.Calls.DATE, peer, millis))
            return;
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, peer);
        values.put(CallLog.Calls.TYPE, content.getLong("type"));
        values.put(CallLog.Calls.DURATION, content.getLong("duration"));
        values.put(CallLog.Calls.DATE, millis);
        mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
