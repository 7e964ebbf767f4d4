package com.syvotia.android.client.ui.feed;

/** Lets tests of other packages put in the feed tests' dents. */
public final class FeedTestAccess {
    private FeedTestAccess() { }

    public static void seed(stub.Account a) throws Exception {
        FeedTest.seed(a);
    }
}
