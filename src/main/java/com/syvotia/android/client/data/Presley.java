/*
 * Routes every server request through a sign-in state machine held in static fields. addRequest
 * sends a request at once when signed in; otherwise it parks the request in mWaitingForSignin and
 * starts a sign-in. Each handleEvents call sends the SigninRequest once the state is SIGNING_IN
 * and more than a second has passed since the last attempt, and it flushes the parked requests
 * once the state is SIGNED_IN. The PresleyRequest subclasses share one header map. When one gets a
 * 404 "invalid session" reply, its error is not delivered and the request is parked again while
 * the session is reset.
 */
package com.syvotia.android.client.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.places.PlaceCluster;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presley {

    enum SignInStatus { SIGNED_OUT, SIGNING_IN, SIGNING_IN_REQUEST_SENT, SIGNED_IN, SIGNIN_FAILURE };

    /**
     * Incremented by each PresleyRequest constructor, so requests are numbered in the order they
     * are constructed.
     */
    static int mSequence;

    private static SignInStatus mSignedIn = SignInStatus.SIGNED_OUT;

    /**
     * Stays 0 until the first send, so the first sign-in is not delayed; after that, handleEvents
     * waits more than 1000 ms from this time before sending again.
     */
    private static long mSignInRequestTimeInMillis;

    /** Requests to be sent after sign in completes */
    private static ArrayList<PresleyRequest> mWaitingForSignin = new ArrayList<PresleyRequest>();

    AccountManager mAccountManager;

    public static Presley mInstance;     // singleton

    /**
     * The same map instance is returned by every PresleyRequest and SigninRequest, so the version
     * header put here by the constructor goes on all of them.
     */
    private static Map<String, String> mHeaders = new HashMap<String, String>();

    private static String mSessionToken = "INVALID_SESSION";

    /**
     * Decremented by the queue's finished listener for every request that finishes, sign-in
     * requests included.
     */
    int mRequestsOutstanding;

    public static String getPrefix() {
        return AccountCommon.getDarcyUrl();
    }

    /**
     * Reads the "mldid" user data of the first account of this type, and returns null when no such
     * account exists.
     */
    private String getSigninToken() {
        Account[] list = mAccountManager.getAccountsByType("com.syvotia.android.client.production");
        if (list == null || list.length == 0) {
            return null;
        }

        return mAccountManager.getUserData(list[0], "mldid");
    }

    /**
     * Public interface to initiate signin after some error due to session expiration
     */
    public static void signIn() {

        // Only SIGNED_OUT or SIGNIN_FAILURE move to SIGNING_IN; no request is sent here.
        if (mSignedIn == SignInStatus.SIGNING_IN
                || mSignedIn == SignInStatus.SIGNING_IN_REQUEST_SENT
                || mSignedIn == SignInStatus.SIGNED_IN) {
            return;
        }

        mSignedIn = SignInStatus.SIGNING_IN;

        // Let handleEvents() send the request
    }


    /**
     * Resets the state only when the failing session is the current token. A request that still
     * carries a token replaced by a later sign-in is ignored. In SIGNIN_FAILURE with a matching
     * token, the state goes to SIGNED_OUT, then signIn moves it to SIGNING_IN.
     */
    public static void sessionIsInvalid(String sessionId) {

        if (mSignedIn == SignInStatus.SIGNING_IN
                || mSignedIn == SignInStatus.SIGNING_IN_REQUEST_SENT) {
            // Sign in already in progress
        } else if (sessionId.equals(mSessionToken)) {
            mSignedIn = SignInStatus.SIGNED_OUT;
            signIn();
        }
    }


    public static String getSessionToken() {
        return mSessionToken;
    }

    public static void handleEvents() {
        // Ensures mInstance exists before the SigninRequest constructor dereferences it for the
        // sign-in token.
        Presley.getInstance();
        if (mSignedIn == SignInStatus.SIGNING_IN &&
                System.currentTimeMillis() > mSignInRequestTimeInMillis + 1000) {

            // The state changes before the send so that a later call does not queue a second
            // sign-in while this one is in flight.
            mSignedIn = SignInStatus.SIGNING_IN_REQUEST_SENT;

            PresleyQueue.getInstance().getRequestQueue().add(new SigninRequest());
            mSignInRequestTimeInMillis = System.currentTimeMillis();

        }

        // In SIGNED_IN, addRequest hands each request straight to the queue without touching
        // mWaitingForSignin, so this iterator is not disturbed; it.remove empties the list as it
        // goes.
        if (mSignedIn == SignInStatus.SIGNED_IN && mWaitingForSignin.size() > 0) {
            Iterator<PresleyRequest> it = mWaitingForSignin.iterator();
            while (it.hasNext()) {
                addRequest(it.next());
                it.remove();
            }
        }
    }

    /**
     * The URL is built from the server prefix, the account's sign-in token, the client name and
     * two fixed version segments. The shared headers go with it.
     */
    private static class SigninRequest extends JsonArrayRequest {

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        SigninRequest() {
            super(getPrefix() + "/signin/" + mInstance.getSigninToken() + "/" + Zynapp.getClientName() + "/1.033.4p/103304",
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // Element 1 of the reply array is taken as the session token; a
                                // shorter array throws a JSONException, which the catch below
                                // treats as a failure.
                                mSessionToken = response.get(1).toString();
                                // Only a token of exactly 36 characters counts as a success. Any
                                // other length leaves SIGNIN_FAILURE, and the next addRequest
                                // starts another sign-in.
                                if (mSessionToken.length() == 36) {
                                    mSignedIn = SignInStatus.SIGNED_IN;
                                } else {
                                    mSignedIn = SignInStatus.SIGNIN_FAILURE;
                                }
                            } catch (Exception ex) {
                                mSignedIn = SignInStatus.SIGNIN_FAILURE;
                            }
                            if (mSignedIn == SignInStatus.SIGNED_IN) {
                                Log.d("DIDI", String.format("sign in success %s", mSessionToken));
                            } else {
                                Log.d("DIDI", "sign in fail");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mSignedIn = SignInStatus.SIGNIN_FAILURE;
                            Log.d("DIDI", String.format("sign in fail %s", error.getMessage()));
                            // Moves the state back to SIGNING_IN, so handleEvents retries no
                            // sooner than 1000 ms after the failed send.
                            Presley.signIn();
                        }
                    });
        }
    }

    private Presley() {
        // Needs ZynappActivity's instance to exist already, because its Application supplies the
        // AccountManager.
        mAccountManager = AccountManager.get(ZynappActivity.getInstance().getApplication());
        PresleyQueue.getInstance().getRequestQueue()
                .addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        mRequestsOutstanding--;
                    }
                });
        mHeaders.put("X-Presley-Version", "13");
    }

    public static Presley getInstance() {
        // Created lazily on the first call.
        return (mInstance != null) ? mInstance : (mInstance = new Presley());
    }


    /** Entry point for all Presley operations */
    public static void addRequest(PresleyRequest r) {
        if (null == r) {
            return;
        }
        switch (mSignedIn) {
            case SIGNED_IN:
                // Stamped just before queuing, so the time is taken at send, not when the caller
                // built the request.
                r.mTimeWhenAddedToQueue = System.currentTimeMillis();
                PresleyQueue.getInstance().addToRequestQueue(r);
                return;
            case SIGNING_IN:
            case SIGNING_IN_REQUEST_SENT:
                mWaitingForSignin.add(r);
                return;
            case SIGNED_OUT:
            case SIGNIN_FAILURE:
            default:
                // Passing the current token always matches in sessionIsInvalid. For example, from
                // SIGNIN_FAILURE the state goes to SIGNED_OUT and then SIGNING_IN, and the next
                // handleEvents sends a sign-in.
                mWaitingForSignin.add(r);     // queue request for next sign in
                Presley.sessionIsInvalid(mSessionToken);
                return;
        }
    }

    /**
     * Base for every request sent through addRequest. It always uses GET and numbers itself from
     * mSequence. mRetried marks a request parked again after an invalid-session reply, so that its
     * error is withheld.
     */
    public static abstract class PresleyRequest<T> extends Request<T> {

        public long mTimeWhenAddedToQueue;
        private final Listener<T> listener;
        int mSequenceNumber;
        protected String mSession;
        boolean mRetried;

        public PresleyRequest(Listener<T> listener, Response.ErrorListener errorlistener) {
            super(Method.GET, null, errorlistener);
            this.listener = listener;
            mSequenceNumber = mSequence++;
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        protected void deliverResponse(T response) {
            // Always reports fromCache as false.
            listener.onResponse(response, false);
        }

        @Override
        public void deliverError(VolleyError error) {
            // A request parked for resending after sign-in gets no error callback, so its error
            // listener sees only failures other than an invalid session.
            if (!mRetried) {
                super.deliverError(error);
            }
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError error) {

            // Cleared on every error, so a request resent after sign-in reports any later failure
            // normally.
            mRetried = false;
            if (error.networkResponse != null &&
                    404 == error.networkResponse.statusCode ) {

                // The 404 body is decoded with the platform default charset and compared
                // case-insensitively with "invalid session".
                if (new String(error.networkResponse.data).toLowerCase().equals("invalid session")) {
                    final String session = this.mSession;
                    this.mSession = null;
                    mRetried = true;
                    // This runs on a network thread, and the sign-in state and the parked
                    // requests belong to the main thread (handleEvents, addRequest), so the reset
                    // and the parking are handed to it, ahead of this error's delivery there. The
                    // request is kept for resending after the next successful sign-in. Its stale
                    // session is dropped first.
                    ZynappActivity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Presley.sessionIsInvalid(session);
                            mWaitingForSignin.add(PresleyRequest.this);
                        }
                    });
                }
            }
             // The parsed error is still returned; deliverError drops it when mRetried is set.
             return super.parseNetworkError(error);
        }
    }

    /**
     * Unlike Volley's listener, this one also carries a fromCache flag.
     */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response, boolean fromCache);
    }

    public static abstract class PresleyJsonArrayRequest extends PresleyRequest<JSONArray> {

        protected PresleyJsonArrayRequest(Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                JSONArray j = new JSONArray(jsonString);
                return Response.success(
                        j,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    public static abstract class PresleyJsonObjectRequest extends PresleyRequest<JSONObject> {

        protected PresleyJsonObjectRequest(Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                JSONObject j = new JSONObject(jsonString);
                return Response.success(
                        j,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    static abstract class PresleyPlacesRequest extends PresleyRequest<PlaceCluster> {

        PresleyPlacesRequest(Listener<PlaceCluster> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<PlaceCluster> parseNetworkResponse(NetworkResponse response) {
            // Parsing is left to PlaceCluster with the raw bytes and the header charset, and no
            // ParseError is produced here.
            PlaceCluster places = new PlaceCluster(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(places, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    public static abstract class PresleyStringRequest extends PresleyRequest<String> {

        protected PresleyStringRequest(Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(
                        jsonString,
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Returns the response bytes unchanged; the digest given at construction is kept in mDigest.
     */
    static abstract class ObjectRequest extends PresleyRequest<byte[]> {

        String mDigest;

        ObjectRequest(String digest, Listener<byte[]> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener);
            mDigest = digest;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
