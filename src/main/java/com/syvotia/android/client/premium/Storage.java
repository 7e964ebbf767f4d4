/*
 * Holds a user's storage quota read from a JSON reply and formats it for display. getStorage
 * queues a GetStorage request whose URI ends in storage and the session, wraps the JSON reply in a
 * Storage and passes it to the caller's listener; errors go to the error listener. Each instance
 * derives the space left and the used and left fractions from limit and used, and formats sizes in
 * 1024-based units. showDialog marks storage-limit messages as read, hides the storage prompt and
 * shows a dialog whose OK button opens PremiumActivity.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class Storage {
    /**
     * A binary step, so KB, MB, GB and TB here are powers of 1024.
     */
    static final long KILO = 1024;
    private long mLeft;
    private long mUsed;

    public long getLeft() {
        return mLeft;
    }

    public long getLimit() {
        return mLimit;
    }

    public float getUsedFraction() {
        // A limit of 0 yields 0.5 instead of dividing by zero.
        if (mLimit == 0) return 0.5f;
        return (float) ((double) mUsed / (double) mLimit);
    }

    public float getLeftFraction() {
        if (mLimit == 0) return 0.5f;
        return (float) ((double) mLeft / (double) mLimit);
    }

    private long mLimit;
    private long cutoff_date;
    Random r = new Random();


    Storage(JSONObject o) {
        // A null object leaves every field at 0, so the fractions read 0.5 and getDateString
        // returns null.
        if (o == null) {
            return;
        }
        mLimit = o.optLong("limit");
        // The reply gives seconds; multiplying by 1000 gives the milliseconds that Date expects.
        cutoff_date = o.optLong("cutoff_date") * 1000L;
        mUsed = o.optLong("used");
        // Clamped so that usage above the limit reports 0 left rather than a negative value; for
        // example, limit 100 and used 120 gives 0.
        mLeft = mLimit - mUsed;
        if (mLeft < 0) {
            mLeft = 0;
        }

    }

    public String getDateString() {
        if (cutoff_date == 0) {
            return null;
        }
        // Formatted in the device's default time zone, using the US locale for the digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(cutoff_date));
    }

    public String getLimitString() {
        return getSpaceString(mLimit);
    }
    public String getUsedString() {
        return getSpaceString(mUsed);
    }
    public String getStatsString() {
        // A zero limit drops the "of" part, giving text like "*3 GB used*"; the asterisks are
        // passed on as they are.
        if (mLimit == 0)
            return String.format(Locale.US, "*%s used*", getUsedString());
        else
            return String.format(Locale.US, "*%s of %s used*", getUsedString(), getLimitString());
    }

    /**
     * Picks the largest unit the value reaches: 1572864 bytes is at least 1024*1024, so it becomes
     * 1.5 MB. A non-breaking space keeps the number and the unit together.
     */
    private static String getSpaceString(long bytes) {
        final String nbsp = "\u00a0";
        double bytes_d = bytes;
        if (bytes >= KILO*KILO*KILO*KILO) {
            bytes_d /= KILO*KILO*KILO*KILO;
            return getNumString(bytes_d) + nbsp + "TB";
        }
        else if (bytes >= KILO*KILO*KILO) {
            bytes_d /= KILO*KILO*KILO;
            return getNumString(bytes_d) + nbsp + "GB";
        }
        else if (bytes >= KILO * KILO) {
            bytes_d /= KILO*KILO;
            return getNumString(bytes_d) + nbsp + "MB";
        }
        else if (bytes >= KILO) {
            bytes_d /= KILO;
            return getNumString(bytes_d) + nbsp + "KB";
        }
        else {
            return getNumString(bytes_d) + nbsp + "B";
        }
    }

    private static String getNumString(double num) {
        // Whole values print without decimals, so 2.0 prints as 2; other values print with one
        // decimal, so 1.25 prints as 1.3.
        if ((Math.floor(num))== num) {
            return String.format(Locale.ENGLISH, "%d", (int) num);
        }
        return String.format(Locale.ENGLISH, "%.1f", num);
    }

    public static void getStorage(final Response.Listener<Storage> listener, final Response.ErrorListener error) {
        new GetStorage(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Storage s = new Storage(response);
                listener.onResponse(s);
            }
        }, error).addToQueue();
    }

    private static class GetStorage extends PendingJsonObjectRequest {

        public GetStorage(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener, new String[0]);
        }

        /**
         * Receives the session and builds <base>/storage/<session>.
         */
        @Override
        public String getUri(String session) {
            return Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("storage")
                    .appendPath(session)
                    .build().toString();
        }
    }

    public static void showDialog(final Context context) {
        Mixpanel.trackData(context);
        Message.markasReadAll(Message.Type.storagelimit);
        Message.setShowStorage(false);
        Dialog d = new Dialog(context, R.layout.storage_advert, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.ok_click) {
                    // The drawer is closed after 250 ms and without animation, while
                    // PremiumActivity is being started.
                    ZynappActivity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                        }
                    }, 250);
                    PremiumActivity.startActivity(context);
                }
            }
        });
        d.show();
    }
}
