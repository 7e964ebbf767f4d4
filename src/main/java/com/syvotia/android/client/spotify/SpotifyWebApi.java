/*
 * Calls the Spotify Web API through Volley and hands each result to a listener callback. Each
 * public operation first resolves the user id through getUserId, which waits on the /v1/me profile
 * from getMe, which in turn waits on the access token from getAccessToken. The token comes from
 * GetAccessTokenRequest, which is built on a session-specific path. The token, the profile, the
 * in-flight requests and the waiting listeners all live in static fields shared by every caller,
 * and a 401 from any SpotifyRequest clears the token and the profile. Each SpotifyRequest reads
 * the token for its Bearer header when the request is sent.
 */
package com.syvotia.android.client.spotify;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.PresleyQueue;
import com.syvotia.android.client.ui.moments.ThingRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin static client for the Spotify Web API. The access token and the /v1/me profile are cached
 * in static fields until Spotify refuses the token, and callers that ask while a fetch is running
 * are queued in the listener lists.
 */
public class SpotifyWebApi
{
    /**
     * Base URL that each endpoint path is appended to with String.format, giving for example the
     * base followed by /v1/me.
     */
    static final String mSpotifyUrl = "https://api.spotify.com";
    /**
     * Shared by every Spotify call here: a 10000 ms first timeout and at most one retry. With a
     * backoff multiplier of 1.0, Volley doubles the timeout to 20000 ms for that retry.
     */
    static final DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
    /**
     * Null until a fetch succeeds, and set back to null by SpotifyRequest.deliverError on a 401.
     * getHeaders reads it when a request is sent, not when the request is built.
     */
    static String mAccessToken;
    /**
     * Non-null only while a token fetch is in flight, so that concurrent callers join the wait
     * instead of starting a second fetch.
     */
    static GetAccessTokenRequest mAccessTokenRequest;
    /**
     * Non-null while the profile fetch is in flight; it plays the same role for getMe that
     * mAccessTokenRequest plays for the token.
     */
    static SpotifyRequest mMeRequest;
    /**
     * Cached /v1/me response; null until it loads, and cleared again on a 401.
     */
    static JSONObject mMe;
    /**
     * Callers waiting for the in-flight token fetch, answered in the order they arrived.
     */
    static ArrayList<Response.Listener<String>> mAccessTokenListeners = new ArrayList<Response.Listener<String>>();
    static ArrayList<Response.Listener<JSONObject>> mMeListeners = new ArrayList<Response.Listener<JSONObject>>();

    /**
     * Has three cases: a cached token is returned at once; with no fetch running, one is started;
     * otherwise the listener waits for the running fetch.
     */
    static void getAccessToken(final Response.Listener<String> listener)
    {
        if(mAccessToken!=null)
        {
            listener.onResponse(mAccessToken);
        }
        else if(mAccessTokenRequest==null)
        {
            // The listener is queued before the request exists, so the drain loop in the callback
            // reaches it like any later waiter.
            mAccessTokenListeners.add(listener);
            mAccessTokenRequest = new GetAccessTokenRequest(
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            // The in-flight marker is cleared before the waiters run, so a later
                            // call after a 401 can start a new fetch.
                            mAccessTokenRequest = null;
                            mAccessToken = response;
                            // Works first-in first-out: the head is removed only after its
                            // callback returns. A callback that calls getAccessToken again is
                            // answered straight from mAccessToken and does not touch this list.
                            while(mAccessTokenListeners.size()>0)
                            {
                                mAccessTokenListeners.get(0).onResponse(mAccessToken);
                                mAccessTokenListeners.remove(0);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // The error path still calls every waiting listener, passing
                            // mAccessToken as it stands rather than a new token.
                            mAccessTokenRequest = null;
                            while(mAccessTokenListeners.size()>0)
                            {
                                mAccessTokenListeners.get(0).onResponse(mAccessToken);
                                mAccessTokenListeners.remove(0);
                            }
                        }
                    });
            // Hands the request to its queue; nothing is sent until this call.
            mAccessTokenRequest.addToQueue();
        }
        else
        {
            mAccessTokenListeners.add(listener);
        }
    }

    /**
     * Uses the same cache, start and join scheme as getAccessToken, but the profile request is
     * built only once a token is available.
     */
    static void getMe(final Response.Listener<JSONObject> listener)
    {
        if(mMe!=null)
        {
            listener.onResponse(mMe);
        }
        else if(mMeRequest==null)
        {
            mMeListeners.add(listener);

            // The token value itself is not passed on; the profile request picks up mAccessToken
            // in getHeaders.
            getAccessToken(new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    // GET with no body; the content type matters only for requests that carry a
                    // body.
                    mMeRequest = new SpotifyRequest<JSONObject>(Request.Method.GET, String.format("%s/v1/me", mSpotifyUrl),
                            null, "text/plain",
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    // Cleared before the waiters run, so a waiter that calls getMe
                                    // is served from mMe.
                                    mMeRequest = null;
                                    mMe = response;
                                    while(mMeListeners.size()>0)
                                    {
                                        mMeListeners.get(0).onResponse(mMe);
                                        mMeListeners.remove(0);
                                    }
                                }
                            },
                            new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    // Each waiting listener is still called, with mMe as it
                                    // stands, and mMeRequest is cleared so a later call can try
                                    // the fetch again.
                                    while(mMeListeners.size()>0)
                                    {
                                        mMeRequest = null;
                                        mMeListeners.get(0).onResponse(mMe);
                                        mMeListeners.remove(0);
                                    }
                                }
                            });
                    mMeRequest.setRetryPolicy(mRetryPolicy);
                    // Goes straight to the shared PresleyQueue, unlike the token request, which
                    // queues itself.
                    PresleyQueue.getInstance().addToRequestQueue(mMeRequest);
                }
            });
        }
        else
        {
            mMeListeners.add(listener);
        }
    }

    /**
     * Strips the "spotify:user:" prefix from the profile uri. For example, "spotify:user:abc"
     * gives "abc". The listener gets null when the profile could not be loaded.
     */
    static void getUserId(final Response.Listener<String> listener)
    {
        getMe(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                listener.onResponse(response == null ? null : response.optString("uri").substring("spotify:user:".length()));
            }
        });
    }

    /**
     * Adds four things to each Spotify call: the body content type, parsing of the reply into a
     * JSONObject, token and profile reset on a 401, and the Bearer header.
     */
    static public class SpotifyRequest<T> extends ThingRequest
    {
        private String mContentType;

        SpotifyRequest(int method, String url, String request, String contentType, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {

            super(method, url, request, listener, errorListener);
            this.mContentType = contentType;
        }

        @Override
        public String getBodyContentType()
        {
            // For example, "application/json" becomes "application/json; charset=utf-8".
            return String.format("%s; charset=%s", mContentType, "utf-8");
        }

        /**
         * Uses the charset from the response headers, or utf-8 if none is given. An empty body, as
         * Spotify sends with 202 for a cover upload or 204 for play, becomes an empty object. Any
         * other body that is not a JSON object becomes a ParseError and goes to the error listener.
         */
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
        {
            try
            {
                String jsonString = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                // The cache entry comes from the response's HTTP cache headers.
                return Response.success(new JSONObject(jsonString.isEmpty() ? "{}" : jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e)
            {
                return Response.error(new ParseError(e));
            }
            catch (JSONException je)
            {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        public void deliverError(VolleyError error)
        {
            // Spotify answers 401 once the token has expired. The token and the profile fetched
            // with it are dropped, so the next getUserId fetches a new token first.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401)
            {
                mAccessToken = null;
                mMe = null;
            }
            // The reset happens before the caller's error listener runs, so that listener already
            // sees the cleared token and profile.
            super.deliverError(error);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            // The parent headers are copied into a new map, and the Authorization entry is added
            // to that copy.
            Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
            headers.put("Authorization", String.format("Bearer %s", mAccessToken));
            return headers;
        }
    }

    /**
     * Fetches the token as a plain string; the empty array passes no extra arguments to the
     * parent.
     */
    static public class GetAccessTokenRequest extends PendingPresleyStringRequest
    {
        public GetAccessTokenRequest(Response.Listener<String> listener, Response.ErrorListener error)
        {
            super(listener,error, new String[0]);
        }

        @Override
        public String getUri(String session)
        {
            // The result is the base URL, then "accesstoken", the session and "12" as path
            // segments; for a session "s1", the path ends in /accesstoken/s1/12. appendPath
            // encodes each segment.
            return Uri.parse(getDarcyUrl()).buildUpon()
                    .appendPath("accesstoken")
                    .appendPath(session)
                    .appendPath(String.valueOf(12)).build().toString();
        }
    }

    /**
     * Sends the jpeg string as the body of a PUT with content type image/jpeg. The listener gets
     * the parsed reply, which is an empty object for an empty body, or null on any error.
     */
    static public void uploadCustomPlaylistCoverImage(final String playlistId,
                                                    final String jpeg, final Response.Listener<JSONObject> listener)
    {
        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId)
            {
                // For user "abc" and playlist "p1", this gives the base followed by
                // /v1/users/abc/playlists/p1/images.
                String url = String.format("%s/v1/users/%s/playlists/%s/images", mSpotifyUrl,
                        userId, playlistId);

                SpotifyRequest uploadCover = new SpotifyRequest<JSONObject>(Request.Method.PUT, url,
                        jpeg, "image/jpeg",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                listener.onResponse(response);
                            }
                        },  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        listener.onResponse(null);
                    }
                });
                uploadCover.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(uploadCover);
            }
        });
    }
    /**
     * Starts playback on the user's active player. userId is resolved but does not appear in the
     * URL, and the outcome is only logged.
     */
    static public void playTrack(final String trackUri)
    {
        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId)
            {
                String url = String.format("%s/v1/me/player/play", mSpotifyUrl);
                final JSONObject bodyJson = new JSONObject();

                // A literal key with a string value does not make put throw, so this catch only
                // satisfies the checked exception.
                try{
                    bodyJson.put("context_uri", trackUri);
                }
                catch(JSONException je)
                {
                    // ignored
                }
                SpotifyRequest playRequest = new SpotifyRequest<JSONObject>(Request.Method.PUT, url,
                        bodyJson.toString(), "application/json",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                Log.d("SPOTIFY_WEB",response.toString());
                            }
                        },  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("SPOTIFY_WEB","error");
                    }
                });
                playRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(playRequest);
            }
        });
    }
    /**
     * Builds the body before resolving the user id, and keeps the uris in the order given. With
     * replace true, a PUT replaces the playlist's tracks; otherwise a POST appends them.
     */
    static public void addTracksToPlaylist(final String playlistId,final String[] uris,
                                           final boolean replace,
                                        final Response.Listener<String> listener)
    {
        final JSONObject parameter = new JSONObject();
        final JSONArray uriArray = new JSONArray();
        for(String uri : uris)
        {
            uriArray.put(uri);
        }
        try {
            parameter.put("uris", uriArray);
        }
        catch (JSONException je)
        {
            // ignored
        }

        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId)
            {
                String url = String.format("%s/v1/users/%s/playlists/%s/tracks", mSpotifyUrl,
                        userId, playlistId);
                SpotifyRequest addTracks;
                 addTracks = new SpotifyRequest<JSONObject>(replace?Request.Method.PUT:Request.Method.POST, url,
                        parameter.toString(), "application/json",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                // The listener gets the new snapshot_id, or "" if the reply has
                                // none; null means the request failed.
                                listener.onResponse(response.optString("snapshot_id"));
                            }
                        },  new Response.ErrorListener() {
                             @Override
                             public void onErrorResponse(VolleyError error)
                             {
                                 listener.onResponse(null);
                             }
                         });
                addTracks.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(addTracks);
            }
        });
    }

    /**
     * Creates a playlist for the current user and passes the new playlist's id to the listener, or
     * null on error.
     */
    static public void createPlaylist(final String name, final boolean isPublic, final boolean collaborative, final String description,
                                      final Response.Listener<String> listener)
    {
        final JSONObject parameter = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null name or description is
            // left out of the body.
            parameter.put("name", name);
            parameter.put("public", isPublic);
            parameter.put("collaborative", collaborative);
            parameter.put("description", description);
        }
        catch (JSONException je)
        {
            // ignored
        }
        getUserId(new Response.Listener<String>() {
            @Override
            public void onResponse(String userId)
            {
                SpotifyRequest playListRequest = new SpotifyRequest<JSONObject>(Request.Method.POST,
                        String.format("%s/v1/users/%s/playlists", mSpotifyUrl, userId),
                        parameter.toString(), "application/json",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                Log.d("SPOTIFYXXXX", response.toString());
                                // optString gives "" when the reply has no id.
                                listener.onResponse(response.optString("id"));
                            }
                        },  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        listener.onResponse(null);
                    }
                });
                playListRequest.setRetryPolicy(mRetryPolicy);
                PresleyQueue.getInstance().addToRequestQueue(playListRequest);
            }
        });
    }
}
