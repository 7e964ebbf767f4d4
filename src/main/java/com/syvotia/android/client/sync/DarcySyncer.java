/*
 * Lets each kind of phone data be handled alike. A caller asks shouldSync with a context, then
 * calls sync with a target uri, the account and a stream for log output. sync may fail with an
 * IOException.
 */
package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.io.PrintStream;

/**
 * One kind of phone data that DarcySyncAdapter uploads when its preference is switched on.
 */
public interface DarcySyncer {

    boolean shouldSync(Context context);

    /**
     * An empty uri means the syncer's own content uri.
     */
    void sync(Context context, String uri, Account account, PrintStream logStream) throws IOException;
}
