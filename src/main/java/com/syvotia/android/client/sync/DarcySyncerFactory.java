/*
 * Returns a DarcySyncer from each newInstance call, so callers need not know the concrete syncer
 * class.
 */
package com.syvotia.android.client.sync;

public interface DarcySyncerFactory {

    DarcySyncer newInstance();
}
