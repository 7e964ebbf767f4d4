/*
 * Analytics events for views, tooltips, filters, onboarding, accounts, providers and notifications
 * are each formatted as "key=value" pairs. The pairs go to track, which writes one info line under
 * the "Mixpanel" tag. The identity calls alias, setIdentity, reset and flush are logged the same
 * way. Nothing is kept between calls, so the calls need no particular order.
 */
package com.syvotia.android.client.mixpanel;

import android.content.Context;
import android.util.Log;

import com.syvotia.android.client.notifications.Message;

/* Analytics. The analytics service these events went to is outside this project, so each event is
 * written to the log only.
 */
public class Mixpanel {

    private static final String TAG = "Mixpanel";

    private static void track(String event, String properties) {
        // Event and properties are joined by a space, e.g. trackView(c, "feed", null) logs "view
        // view=feed subview=null", since null concatenates as "null".
        Log.i(TAG, event + " " + properties);
    }

    public static void trackView(Context context, String view, String subview) {
        track("view", "view=" + view + " subview=" + subview);
    }

    public static void trackTooltip(Context context, String tooltip) {
        track("tooltip", "tooltip=" + tooltip);
    }

    public static void trackFilter(Context context, String filter, boolean longPress, String view) {
        track("filter", "filter=" + filter + " longpress=" + longPress + " view=" + view);
    }

    public static void trackFilter(Context context, String filter, boolean longPress, String view, String type) {
        // Same line as the four-argument variant, with " type=..." appended.
        track("filter", "filter=" + filter + " longpress=" + longPress + " view=" + view + " type=" + type);
    }

    public static void trackOnboarding(Context context, String step) {
        track("onboarding", "step=" + step);
    }

    public static void trackAccount(Context context, String action, boolean facebookConsent) {
        // Booleans appear as true or false in the line.
        track("account", "action=" + action + " facebookconsent=" + facebookConsent);
    }

    public static void trackAccountPincode(Context context, boolean enabled) {
        track("account pincode", "enabled=" + enabled);
    }

    public static void trackAccountMobileUpload(Context context, boolean enabled, String source) {
        track("account mobile upload", "enabled=" + enabled + " source=" + source);
    }

    public static void trackProvider(Context context, String provider, String source, String account, String event) {
        track("provider", "provider=" + provider + " source=" + source + " account=" + account + " event=" + event);
    }

    public static void trackNotification(Context context, Message message, boolean opened, boolean foreground) {
        // The type comes from getMessageType, so a message with an unknown type is logged as
        // general.
        track("notification", "type=" + message.getMessageType() + " opened=" + opened + " foreground=" + foreground);
    }

    public static void trackData(Context context) {
        // Empty properties leave the event name followed by a trailing space.
        track("data", "");
    }

    public static void alias(Context context, String id) {
        track("alias", "id=" + id);
    }

    public static void setIdentity(Context context, String id) {
        track("identity", "id=" + id);
    }

    public static void reset(Context context) {
        track("reset", "");
    }

    public static void flush(Context context) {
        track("flush", "");
    }

    /** The A/B group of the user; with no service every user is in group 0 */
    public static int getUserGroup(Context context) {
        // Always returns 0, so callers that branch on the group always take the group 0 path.
        return 0;
    }
}
