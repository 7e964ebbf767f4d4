package com.syvotia.android.client.dent.api19;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.sync.DarcyAuthenticator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Posts a URL-encoded JSON payload to urlPath/<session token>[/parameters]. It retries once with a
 * new token when the server answers "invalid session".
 */
public class DarcyHttpPostCaller {
  private static final String PACO_VERSION = "3";

  private static final int MAX_RETRIES = 1;
  protected int retries = 0;

  private String urlPath;
  private URL url;
  protected HttpURLConnection connection;
  protected OutputStream output;
  private ByteArrayOutputStream responseOutputStream;
  private InputStream responseInputStream;
  protected Context context;

  private Account account;

  public DarcyHttpPostCaller(String urlPath, Account account) {
    this.urlPath = urlPath;
    this.account = account;
  }

  protected String getResponse() throws IOException {
    int responseCode = connection.getResponseCode();
    // A 404 body is read from the error stream. For other error codes getInputStream throws, and a
    // FileNotFoundException is logged and rethrown.
    if (404 == responseCode) {
      responseInputStream = new BufferedInputStream(connection.getErrorStream());
    } else {
      try {
        responseInputStream = new BufferedInputStream(connection.getInputStream());
      } catch (FileNotFoundException e) {
        Log.e("LocationSyncer", "responseCode = " + responseCode + "; exception = " + e);
        e.printStackTrace();
        throw e;
      }
    }

    int c;
    while ((c = responseInputStream.read()) != -1) {
      responseOutputStream.write(c);
    }
    responseOutputStream.flush();
    // Decoded with the platform default charset.
    return responseOutputStream.toString();
  }

  public String post(JSONObject payload, Context context) throws IOException,
                                                                OperationCanceledException,
                                                                AuthenticatorException {
    Log.d("XBUG",payload.toString());
    // The body is the URL-encoded JSON text sent as UTF-8, e.g. {"a":1} becomes %7B%22a%22%3A1%7D.
    byte[] uniEncoded =
        URLEncoder.encode(payload.toString(),"UTF-8").getBytes("UTF-8");

    this.context = context;
    // Each public call starts with its own retry count. The recursive private post keeps it.
    retries = 0;
    return post(uniEncoded);
  }

  private String post(byte[] byteArray) throws IOException, OperationCanceledException, AuthenticatorException {
    Log.d("XBUG",String.format("payload size=%d",byteArray.length));

    String authToken;
    String response;
    try {
      authToken = setupConnection();
      Log.d("DarcyHttpPostCaller", "nr of tries " + retries);
      output.write(byteArray);
      output.flush();
      response = getResponse();
      Log.d("DarcyHttpPostCaller", "Response " + response);
    } finally {
      // The connection is torn down before the retry check, so a retry opens a fresh connection.
      tearDownConnection();
    }
    if (shouldRetry(response)) {
      AccountManager accountManager =
          (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
      // The rejected token is passed to invalidateSession before the retry requests a token again.
      DarcyAuthenticator.invalidateSession(accountManager, authToken);
      retries++;
      response = post(byteArray);
    }

    return response;
  }

  protected boolean shouldRetry(String response) {
    // The whole body must equal "invalid session", ignoring case. With MAX_RETRIES at 1, one call
    // makes at most two requests.
    return "invalid session".equalsIgnoreCase(response) && retries < MAX_RETRIES;

  }

  protected String getParameters() {
    return null;
  }

  protected String setupConnection() throws IOException, OperationCanceledException, AuthenticatorException {
    AccountManager accountManager =
        (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

    // This call blocks, so it must not run on the main thread. notifyAuthFailure follows
    // wifiConnected.
    String authToken =
        accountManager.blockingGetAuthToken(account, "session_token",
                                            DarcyUtils.wifiConnected(context));

    if (getParameters() == null) {
      // The token travels as a path segment. Subclass parameters follow it after another slash.
      url = new URL(urlPath + "/" + authToken);
    } else {
      url = new URL(urlPath + "/" + authToken + "/" + getParameters());
    }

    connection = (HttpURLConnection) url.openConnection();
    setRequestProperties();

    connection.setDoOutput(true);
    // A value of 0 selects the default chunk size, so the body length need not be known in
    // advance.
    connection.setChunkedStreamingMode(0); // use default

    output = new BufferedOutputStream(connection.getOutputStream());
    responseOutputStream = new ByteArrayOutputStream();
    return authToken;
  }

  public void setUrl(URL url) {
    this.url = url;
  }

  protected void setRequestProperties() {
    connection.addRequestProperty("X-Paco-Version", PACO_VERSION);
  }

  /**
   * Each close is guarded on its own so one failure cannot skip the rest. Errors are logged, not
   * thrown.
   */
  protected void tearDownConnection() {
    if (output != null) {
      try {
        output.close();
      } catch (Exception e) {
        Log.e("DarcyHttpPostCaller", "output.close() failed", e);
      }
    }
    if (responseInputStream != null) {
      try {
        responseInputStream.close();
      } catch (Exception e) {
        Log.e("DarcyHttpPostCaller", "responseInputStream.close() failed", e);
      }
    }
    if (responseOutputStream != null) {
      try {
        responseOutputStream.close();
      } catch (Exception e) {
        Log.e("DarcyHttpPostCaller", "responseOutputStream.close() failed", e);
      }
    }
    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Exception e) {
        Log.e("DarcyHttpPostCaller", "connection.disconnect() failed", e);
      }
    }
  }
}
