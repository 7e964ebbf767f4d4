package com.syvotia.android.client;

/* Build flags of the release build
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    /** Restore of SMS and call log from the backup */
    public static final boolean RESTORE_ENABLED = true;
    /** Grid subview in the feed */
    public static final boolean GRID_VIEW = false;
    /** Message list in the statistics screen */
    public static final boolean NOTIFICATION_DEBUG = false;
}
