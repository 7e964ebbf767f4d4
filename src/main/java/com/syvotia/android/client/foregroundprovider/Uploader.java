/*
 * Takes images shared into the app and posts each one as an image dent. A single image is uploaded
 * right away with the application context. For several images, AccountCommon.doAfterLoggedIn
 * delays the upload until there is a login, and the context then comes from PQFActivity. Both
 * paths end in upload, which does all network work on a new thread, with one ImageDent used for
 * all images and one post per image.
 */
package com.syvotia.android.client.foregroundprovider;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.sync.api19.ImageSyncer;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uploads the images shared into the app as image dents to /dent, one post per image, on a
 * background thread (the post blocks for the session token).
 */
public class Uploader {

    public static void handleSendImage(Context context, Intent intent, String type) {
        // An intent without a stream extra uploads nothing.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // The application context outlives the calling component, which the background thread
            // may outlast.
            upload(context.getApplicationContext(), Collections.singletonList(imageUri), type);
        }
    }

    /**
     * Runs at once when an account exists, else after login.
     */
    public static void handleSendMultipleImages(final Intent intent, final String type) {
        AccountCommon.doAfterLoggedIn(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    // The context is taken from PQFActivity.getInstance() when the runnable runs,
                    // not from the caller.
                    upload(PQFActivity.getInstance().getApplicationContext(), imageUris, type);
                }
            }
        });
    }

    /**
     * The MIME type is the one the content resolver gives for each image, else the intent's.
     */
    private static void upload(final Context context, final List<Uri> imageUris, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Account and server URL are read once per batch, inside the thread.
                Account account = AccountCommon.getAccount(context);
                String darcyUrl = AccountCommon.getDarcyUrl(context);
                ImageSyncer.ImageDent dent = new ImageSyncer.ImageDent(context, Uploader.class.getCanonicalName());
                for (Uri imageUri : imageUris) {
                    try {
                        String mimeType = context.getContentResolver().getType(imageUri);
                        String response = new DarcyHttpPostCaller(darcyUrl + "/dent", account).post(dent.toJson(context, imageUri, mimeType != null ? mimeType : type), context);
                        Log.d("Uploader", "Uploaded " + imageUri + ", response " + response);
                    } catch (Exception e) {
                        Log.e("Uploader", "Unable to upload " + imageUri, e);
                    }
                }
            }
        }).start();
    }
}
