/*
 * Configures ContentProviderSyncer for external images and adds rules of its own. Until a sync has
 * once finished without throwing, candidates are chosen newest first within a size budget instead
 * of by the base class. Uploads wait for wifi unless mobile upload is enabled. Each image becomes
 * an ImageDent whose JSON carries the file's bytes in Base64. A second toJson builds the same
 * shape for an image shared from elsewhere.
 */
package com.syvotia.android.client.sync.api19;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Base64;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.sync.ContentProviderSyncer;
import com.syvotia.android.client.sync.DarcySyncAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the phone's images as image dents whose content is the image file. The first sync only
 * takes the newest images up to IMAGE_SYNCER_INITIAL_BATCH_SIZE in all.
 */
public class ImageSyncer extends ContentProviderSyncer {

    public ImageSyncer() {
        // MIME_TYPE and DATE_TAKEN are projected because ImageDent reads them by name for
        // contentType and the date deet.
        super(Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.Media._ID, Images.Media.MIME_TYPE, Images.Media.DATE_TAKEN }, null, null, null);
    }

    @Override
    protected String getPreferenceKey() {
        return DarcySyncAdapter.IMAGE_SYNCER;
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String provider) {
        return new ImageDent(c, provider);
    }

    @Override
    protected String getFriendlyName() {
        return "photos";
    }

    /**
     * The initial batch counts as used once a sync has gone through without an error.
     */
    @Override
    public void sync(Context c, String uri, Account account, PrintStream logStream) throws IOException {
        super.sync(c, uri, account, logStream);
        // Runs only when super.sync returns normally; an IOException skips it, so the next sync
        // tries the budgeted batch again.
        DarcySyncAdapter.getSharedPreferences(c).edit().putBoolean(DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING, true).apply();
    }

    /**
     * Until the initial batch is used, the candidates are the newest images of at most
     * IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE bytes each, up to IMAGE_SYNCER_INITIAL_BATCH_SIZE
     * bytes in all.
     */
    @Override
    protected String[] getCandidates(Context c, String uri) {
        // Once the flag is set, every later sync takes the base class's candidates.
        if (DarcySyncAdapter.getSharedPreferences(c).getBoolean(DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING, false))
            return super.getCandidates(c, uri);

        // An empty uri means EXTERNAL_CONTENT_URI; sorting by DATE_TAKEN descending spends the
        // budget on the newest images.
        Cursor idsCursor = c.getContentResolver().query(uri.isEmpty() ? Images.Media.EXTERNAL_CONTENT_URI : Uri.parse(uri), new String[] { Images.Media._ID, Images.Media.SIZE }, null, null, Images.Media.DATE_TAKEN + " DESC");
        try {
            ArrayList<String> candidates = new ArrayList<String>();
            long batchSize = 0;
            while (idsCursor.moveToNext()) {
                long size = idsCursor.getLong(1);
                // An image is skipped when it is too big on its own or would push the total past
                // the budget, but the scan goes on. E.g. with a 5 MB cap per image, a 10 MB total
                // and sizes 4, 7, 5, 3 MB, it takes 4 and 5, skips 7 (over the cap) and 3 (9 + 3 >
                // 10).
                if (size > DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE || batchSize + size > DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_SIZE)
                    continue;
                batchSize += size;
                candidates.add(idsCursor.getString(0));
            }
            return candidates.toArray(new String[candidates.size()]);
        } finally {
            // The cursor is closed on every path, including an exception in the middle of the
            // scan.
            idsCursor.close();
        }
    }

    /**
     * Images wait for wifi unless mobile network upload is switched on.
     */
    @Override
    protected boolean isMobileDataPreventingUpload(Context context) {
        // Upload is held back only when mobile upload is off and wifi is not connected; either one
        // alone lets it go ahead.
        return !isMobileDataEnabled(context) && !DarcyUtils.wifiConnected(context);
    }

    /**
     * An image dent: contentType is the image's MIME type, content the Base64 of the image file
     * and the deet the date taken in seconds.
     */
    public static class ImageDent extends AbstractDentJsonFormatter {

        public ImageDent(Context c, String provider) {
            super(c, provider);
        }

        @Override
        public String getMimeType() {
            // A wildcard type; each image's own type goes into contentType.
            return "image/*";
        }

        @Override
        protected Set<Mapping> getDeetMapping() {
            Set<Mapping> deetMappings = new HashSet<Mapping>();
            deetMappings.add(createDateMapping(Images.Media.DATE_TAKEN));
            return deetMappings;
        }

        /**
         * The content is binary, so toJson sets it.
         */
        @Override
        protected String createDentContent(Context c, Cursor cursor, JSONObject deetData) {
            return null;
        }

        @Override
        public JSONObject toJson(Context c, Cursor cursor) throws JSONException {
            // _ID must come back as a Long for this cast; the file is opened under
            // EXTERNAL_CONTENT_URI.
            Uri imageUri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, (Long) getCursorColumnValue(cursor, Images.Media._ID));
            // The base JSON comes first, then put sets contentType and content, replacing any
            // values the base gave those keys.
            return super.toJson(c, cursor)
                    .put("contentType", getCursorColumnValue(cursor, Images.Media.MIME_TYPE))
                    .put("content", getContentAsBase64(c, imageUri));
        }

        /**
         * A shared image: the id is its uri and the date deet the time of sharing.
         */
        public JSONObject toJson(Context c, Uri imageUri, String mimeType) throws JSONException {
            // Built by hand with the same keys as the cursor path, since there is no row to read;
            // the date is now in seconds, e.g. 123456789 ms gives 123456.
            return new JSONObject()
                    .put("contentType", mimeType)
                    .put("id", imageUri.toString())
                    .put("originator", getOriginator())
                    .put("provider", getProvider())
                    .put("content", getContentAsBase64(c, imageUri))
                    .put("deets", new JSONArray().put(new JSONObject()
                            .put("deetType", "1")
                            .put("key", "date")
                            .put("value", System.currentTimeMillis() / 1000)));
        }

        private static String getContentAsBase64(Context c, Uri imageUri) throws JSONException {
            try {
                // A missing file raises FileNotFoundException, an IOException, which the catch
                // below converts.
                InputStream in = c.getContentResolver().openInputStream(imageUri);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads in 8 KB chunks until read returns -1, so the whole file is held in
                    // memory before encoding.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                    // NO_WRAP keeps the Base64 on one line with no line breaks; every 3 bytes
                    // become 4 characters.
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // JSONException is the only checked exception both toJson methods declare, so read
                // failures reach their callers as formatting errors.
                throw new JSONException("Unable to read " + imageUri + ": " + e);
            }
        }
    }
}
