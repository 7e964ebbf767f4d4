/*
 * Both paths end in simpleGet from the parent, so the status and body are kept in the same fields
 * either way.
 */
package com.syvotia.android.client;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;

/**
 * A GET to the server without a session: execute(parts...) fetches the base joined with the parts
 * by "/", e.g. <darcy>/signin/<account id>/<client>/<version>/<build>, /info or /ping.
 * getUserOk fetches a given URL at once, on the calling thread.
 */
public class SignInHandler extends AbstractSimpleHttpWorker {

    public SignInHandler(String base, HttpCallback callback) {
        // The base is joined to the parts with no separator, so it must end with "/"; e.g. the
        // part "ping" gives <base>ping.
        super(base, callback);
    }

    public SignInHandler(URL url, HttpCallback callback) {
        super(url.toString(), callback);
        this.url = url;
    }

    @Override
    protected String doInBackground(String... parts) {
        try {
            // MalformedURLException is an IOException, so a bad URL also reaches onIOException.
            url = new URL(path + TextUtils.join("/", parts));
            return simpleGet();
        } catch (IOException e) {
            exception = e;
            return null;
        }
    }

    /** The body of a GET of the URL, tried again up to retries times after an IOException */
    public String getUserOk(int retries) throws IOException {
        // Blocks the calling thread. retries 2 means at most 3 attempts, and the last IOException
        // is thrown.
        try {
            return simpleGet();
        } catch (IOException e) {
            if (retries > 0) {
                return getUserOk(retries - 1);
            }
            throw e;
        }
    }
}
