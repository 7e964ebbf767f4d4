/*
 * Keeps, for each provider shown on a topic bubble, only its icon digest and icon URL, read from
 * JSON. fromJsonArray turns a server array into Provider objects. isProviderListAboutTheSame then
 * compares two such arrays by digest alone, so a reloaded list whose URLs changed still counts as
 * the same.
 */
package com.syvotia.android.client.ui.topics;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A provider of a topic's dents, as far as the bubble shows it: the icon's digest and URL.
 */
public class Provider {
	String digest;
	String url;

	Provider(JSONObject object) {
		// optString yields an empty string for a missing key, so neither field is ever null.
		digest = object.optString("digest");
		url = object.optString("url");
	}

	static Provider[] fromJsonArray(JSONArray array) {
		Provider[] providers = new Provider[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// An element that is not a JSON object still takes its slot, as a Provider with empty
			// digest and URL, so the result's length always equals the array's.
			providers[i] = new Provider(object == null ? new JSONObject() : object);
		}
		return providers;
	}

	/**
	 * The same icons, in any order; URLs may differ, since they change between requests.
	 */
	static boolean isProviderListAboutTheSame(Provider[] a, Provider[] b) {
		if (a.length != b.length)
			return false;
		// Only digests take part: the check passes when the lengths agree and every digest of b
		// occurs somewhere in a.
		HashSet<String> digests = new HashSet<String>();
		for (Provider p : a)
			digests.add(p.digest);
		for (Provider p : b) {
			if (!digests.contains(p.digest))
				return false;
		}
		return true;
	}
}
