/*
 * Performs one blocking HttpURLConnection request on the AsyncTask worker thread and reports the
 * outcome on the main thread. simpleGet and simplePost only prepare the connection and pass it to
 * readReply. readReply stores the status code, status message and body in private fields and
 * always disconnects. onPostExecute runs after doInBackground has finished and reads those fields,
 * or the exception a subclass stored, so they are written on one thread and read on the other only
 * in that order.
 */
package com.syvotia.android.client;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP exchange off the main thread. The subclass's doInBackground sets url and calls
 * simpleGet or simplePost, keeping an IOException in exception. The callback then gets the status
 * message ("OK" on a 200) and code, or the exception; the body is in getResult().
 */
public abstract class AbstractSimpleHttpWorker extends AsyncTask<String, Void, String> {

    public interface HttpCallback {
        void onResponse(AbstractSimpleHttpWorker worker, String message, int code);

        void onIOException(IOException e);
    }

    /**
     * May be null; onPostExecute then reports nothing, but the body stays readable through
     * getResult.
     */
    protected HttpCallback callback;
    protected String path;
    /**
     * Must be set before simpleGet or simplePost; a null url fails with NullPointerException,
     * which is not an IOException.
     */
    protected URL url;
    /**
     * Checked first in onPostExecute: once set, onIOException is called instead of onResponse even
     * if a status was read.
     */
    protected IOException exception;

    private int mResponseCode;
    private String mResponseMessage;
    private String mResult;

    public AbstractSimpleHttpWorker(String path, HttpCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    /** The body of the reply */
    public String getResult() {
        return mResult;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /** GET url; returns the body, also of an error reply */
    protected String simpleGet() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        return readReply(connection);
    }

    /** POST the JSON to url; returns the body, also of an error reply */
    protected String simplePost(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // Without doOutput, getOutputStream throws a ProtocolException.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return readReply(connection);
    }

    private String readReply(HttpURLConnection connection) throws IOException {
        try {
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            mResponseCode = connection.getResponseCode();
            mResponseMessage = connection.getResponseMessage();
            // From 400 up getInputStream throws, so the error stream is read instead; it can be
            // null, e.g. a 404 with no body leaves "" as the result.
            InputStream in = (mResponseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // Decoded as UTF-8 whatever charset the server names.
            mResult = body.toString("UTF-8");
            return mResult;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback == null) {
            return;
        }
        if (exception != null) {
            callback.onIOException(exception);
        } else {
            callback.onResponse(this, mResponseMessage, mResponseCode);
        }
    }
}
