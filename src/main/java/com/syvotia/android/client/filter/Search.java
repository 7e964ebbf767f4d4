/*
 * Turns a typed or spoken query into a filter: fromQueryString splits the text into terms, and
 * fromSearchTerms builds an and of one inTextTokens leaf per term. For example, "red  car" gives
 * the terms red and car, and from them an and of two leaves.
 */
package com.syvotia.android.client.filter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import java.util.ArrayList;

/* A spoken or typed search as a filter: every term must be in the dent's text
 */
public class Search {

    /** The terms of the query, split at white space */
    public static String[] fromQueryString(String query) {
        // A null or blank query gives no terms, and fromSearchTerms turns that into the empty
        // filter.
        String trimmed = (query == null) ? "" : query.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /** One inTextTokens filter per term, all of which must match */
    public static Filter fromSearchTerms(String[] terms) {
        ArrayList<Filter> tokens = new ArrayList<>();
        try {
            for (String term : terms) {
                JSONObject token = new JSONObject();
                token.put("operation", Filter.Operator.inTextTokens.name());
                token.put("tokens", new JSONArray().put(term));
                tokens.add(new Filter(token));
            }
        } catch (JSONException e) {
            Log.e("Search", "fromSearchTerms", e);
        }
        return new Filter(Filter.Operator.and, tokens.toArray(new Filter[0]));
    }
}
