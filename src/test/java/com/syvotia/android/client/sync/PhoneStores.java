/*
 * Serves the phone's content stores to the code under test from static in-memory tables, and
 * supplies account tokens the way Android's account service would. install() empties the tables
 * and the cursor list and registers one provider instance for all five authorities, so it must run
 * before put() adds rows and before the app queries. Tables are keyed by authority plus path, so a
 * row put at a uri is seen only by queries on that exact path. Every cursor query() returns is
 * kept in CURSORS so a test can check that the app closed it. The nested Accounts shadow asks the
 * app's authenticator when no token is cached, and caches what it gets.
 */
package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the upload jobs: the phone's stores (contacts, calendar, SMS, call log, media) as one small
 * in-memory provider with the rows a test puts in, and an AccountManager that asks the app's authenticator for a
 * token it has not cached yet, as Android's account service does.
 */
public final class PhoneStores extends ContentProvider {

    /**
     * Keyed by authority plus path, e.g. "com.android.contacts/contacts"; each row is a
     * LinkedHashMap from put(), so its columns keep their insertion order, which query() relies on
     * when it picks a default projection.
     */
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();
    /** Every cursor the store handed out, to see that the app closes them. */
    public static final List<Cursor> CURSORS = new ArrayList<>();

    /**
     * Private so that only install() creates the one instance that every authority shares.
     */
    private PhoneStores() { }

    /** Registers the store for the phone's authorities (call before the app reads them). */
    public static void install() {
        // Clearing here drops rows and cursors left by an earlier test, so each test's phone
        // starts empty.
        TABLES.clear();
        CURSORS.clear();
        String[] authorities = { "com.android.contacts", "com.android.calendar", "sms", "call_log", "media" };
        ProviderInfo info = new ProviderInfo();
        // ProviderInfo carries several authorities as one semicolon-separated string, and
        // attachInfo reads them from it.
        info.authority = String.join(";", authorities);
        PhoneStores store = new PhoneStores();
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        // The same instance answers all five authorities, so every table lives in the one static
        // map.
        for (String authority : authorities)
            ShadowContentResolver.registerProviderInternal(authority, store);
    }

    /** Adds a row (column, value, column, value...) to the table at uri; returns the row's uri. */
    public static Uri put(Uri table, Object... columnsAndValues) {
        // Arguments alternate name then value, so their count must be even; e.g. put(uri, "_id",
        // 7L, "title", "x") stores the row {_id=7, title=x}.
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        rows(table).add(row);
        // A row with an _id (which must be a Number) yields the table uri plus /7 for id 7, which
        // row() can find again for getType and openFile; without an _id the table uri itself comes
        // back.
        return row.containsKey("_id") ? ContentUris.withAppendedId(table, ((Number) row.get("_id")).longValue()) : table;
    }

    /**
     * Returns the live list, creating an empty one on first use, so callers read or add to the
     * stored rows directly.
     */
    private static List<Map<String, Object>> rows(Uri uri) {
        String key = uri.getAuthority() + uri.getPath();
        if (!TABLES.containsKey(key))
            TABLES.put(key, new ArrayList<Map<String, Object>>());
        return TABLES.get(key);
    }

    /** Selections of the form "col = ? OR col = ? ...", one argument each. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        // With no selection, every row matches.
        if (selection == null)
            return true;
        // Only " OR " separates terms, and term i is paired with args[i].
        String[] terms = selection.split(" OR ");
        for (int i = 0; i < terms.length; i++) {
            // Removing the placeholder leaves the column name, e.g. "event_id = ?" becomes
            // "event_id".
            Object value = row.get(terms[i].replace("=?", "").replace("= ?", "").trim());
            // Values are compared as strings, so a stored Long 7 matches the argument "7"; a
            // missing column or a null value never matches.
            if (value != null && String.valueOf(value).equals(args[i]))
                return true;
        }
        return false;
    }

    /** The table's row for a uri ending in its id. */
    private static Map<String, Object> row(Uri uri) {
        // Dropping the last path segment gives the table uri, e.g. ".../images/media/31" becomes
        // ".../images/media"; that table is then scanned for a row whose _id prints as the
        // segment.
        Uri table = uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build();
        for (Map<String, Object> row : rows(table))
            if (String.valueOf(row.get("_id")).equals(uri.getLastPathSegment()))
                return row;
        // With no row for that id the result is null, which getType passes on and openFile turns
        // into FileNotFoundException.
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = rows(uri);
        // With no projection, the columns are those of the table's first row, or just _id for an
        // empty table; a row that lacks a column gets null in it.
        if (projection == null)
            projection = rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            if (!matches(row, selection, selectionArgs))
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        // The cursor is recorded before it is returned, so the closed-check also covers cursors
        // the app never read.
        CURSORS.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Map<String, Object> row = row(uri);
        // The type is whatever the row's mime_type column holds; rows put without that column give
        // null.
        return row == null ? null : (String) row.get("mime_type");
    }

    /** Media rows keep their file's bytes in the column "bytes". */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (row(uri) == null)
            throw new FileNotFoundException(uri.toString());
        try {
            // The row's bytes are written to a fresh temp file, which is opened read-only whatever
            // mode was asked for.
            File file = File.createTempFile("media", ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write((byte[]) row(uri).get("bytes"));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so any other I/O failure is wrapped
            // as unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts from the app add no row and return no uri; the tables stay as put() left them.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports that no rows were deleted and changes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** AccountManager as Android runs it: a token not cached yet comes from the app's authenticator. */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            // A token already cached in the shadow's own store is returned as it is.
            String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
            if (token == null) {
                try {
                    // On a cache miss the authenticator is called directly, with no response
                    // object and no options.
                    Bundle result = new DarcyAuthenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, authTokenType, null);
                    token = result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    // Any authenticator failure surfaces in the caller instead of turning into a
                    // missing token.
                    throw new IllegalStateException(e);
                }
                // Caching the token means the next call gets it from the superclass without asking
                // the authenticator again; a null token is not cached.
                if (token != null)
                    setAuthToken(account, authTokenType, token);
            }
            return token;
        }
    }
}
