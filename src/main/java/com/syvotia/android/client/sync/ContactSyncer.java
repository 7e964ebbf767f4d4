/*
 * Configures ContentProviderSyncer for the phone's contacts. It queries Contacts.CONTENT_URI for
 * the id column only and uses DarcySyncAdapter.CONTACT_SYNCER as its preference key. Each row is
 * turned into a ContactDent.
 */
package com.syvotia.android.client.sync;

import android.content.Context;
import android.provider.ContactsContract.Contacts;

import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.ContactDent;

/**
 * Uploads the phone's contacts as text/vcard dents.
 */
public class ContactSyncer extends ContentProviderSyncer {

    public ContactSyncer() {
        // ContactDent reads the contact id from column 0, so _ID comes first.
        super(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, null);
    }

    @Override
    protected String getPreferenceKey() {
        return DarcySyncAdapter.CONTACT_SYNCER;
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String provider) {
        return new ContactDent(c, provider);
    }

    @Override
    protected String getFriendlyName() {
        return "contacts";
    }
}
