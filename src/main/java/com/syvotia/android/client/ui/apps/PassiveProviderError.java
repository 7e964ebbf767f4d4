package com.syvotia.android.client.ui.apps;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.ui.Badge;
import com.syvotia.android.client.ui.account.AccountCommon;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the badge while any provider account of the user is reported as failed. The accounts are
 * polled at most every 15 minutes; setting mTimeLastPolled to 0 makes the next call poll.
 */
public class PassiveProviderError {
    private static final long POLL_INTERVAL_MILLIS = 15 * 60 * 1000L;

    public static long mTimeLastPolled = 0;

    public static void pollForErrors(final Badge badge) {
        long now = System.currentTimeMillis();
        if (AccountCommon.getAccount() == null || now - mTimeLastPolled < POLL_INTERVAL_MILLIS)
            return;
        mTimeLastPolled = now;

        new GetProvidersRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                boolean failed = false;
                for (int i = 0; i < response.length(); i++) {
                    JSONObject o = response.optJSONObject(i);
                    if (o != null && o.optBoolean("failed"))
                        failed = true;
                }
                if (badge != null)
                    badge.setVisibility(failed ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }).addToQueue();
    }
}
