/*
 * Forwards seeding to FeedTest, and reads the cache of the feed controller on screen to tell
 * whether its last request has been answered.
 */
package com.syvotia.android.client.ui.feed;

/** Lets tests of other packages put in the feed tests' dents, and wait for the feed's answer. */
public final class FeedTestAccess {
    private FeedTestAccess() { }

    public static void seed(stub.Account a) throws Exception {
        FeedTest.seed(a);
    }

    /** Whether the feed on screen has the answer to its last request. */
    public static boolean answered() {
        // The cast is unchecked, so this only works while a FeedViewController is the current view
        // controller.
        FeedCache cache = ((FeedViewController) com.syvotia.android.client.ui.PQFActivity.getCurrentViewController()).mCache;
        return cache != null && !cache.isWaitingResponse();
    }
}
