/*
 * Turns an area filter into a place name. The four bounds fields become path arguments of a
 * reversegeocode request; only a non-empty reply reaches the caller's listener, and errors are
 * dropped.
 */
package com.syvotia.android.client.ui.places;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingPresleyStringRequest;

import org.json.JSONObject;

/**
 * Names the place of an area filter: the server answers with the name it knows for that area, as
 * plain text. No answer leaves the caller's text as it is.
 */
public class ReverseGeolocationLookup {

	public static void getLocationNameFromInAreaFilter(JSONObject inAreaFilter, final Response.Listener<String> listener) {
		// optDouble yields NaN for a missing field, which String.valueOf turns into the segment
		// "NaN".
		new ReverseGeolocationRequest(new Response.Listener<String>() {
			@Override
			public void onResponse(String name) {
				// Null or empty replies are dropped, so the listener is called at most once and
				// only with a usable name.
				if (name != null && !name.isEmpty())
					listener.onResponse(name);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, new String[] {
				String.valueOf(inAreaFilter.optDouble("minLatitude")),
				String.valueOf(inAreaFilter.optDouble("minLongitude")),
				String.valueOf(inAreaFilter.optDouble("latitudeSpan")),
				String.valueOf(inAreaFilter.optDouble("longitudeSpan"))
		}).addToQueue();
	}

	static class ReverseGeolocationRequest extends PendingPresleyStringRequest {

		ReverseGeolocationRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
			super(listener, errorListener, presleyArguments);
		}

		@Override
		public String getUri(String session) {
			Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
					.appendPath("reversegeocode")
					.appendPath(session);
			// Each of the four bounds becomes its own segment after the session, in the order they
			// were built above.
			for (String argument : presleyArguments) {
				builder.appendPath(argument);
			}
			return builder.build().toString();
		}
	}
}
