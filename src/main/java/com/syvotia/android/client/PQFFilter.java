/*
 * Serializes the pushed filters as one "and" node. Top-level "and" filters are unwrapped one level
 * into its conjuncts, and every inCategories node found there is dropped. One inCategories node
 * built from mCategories is then appended last. For example, pushing an and of [inCategories, X]
 * with categories {A} gives and [X, inCategories [A]].
 */
package com.syvotia.android.client;

import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A filter built from other filters, all of which must match, with its own category selection in
 * place of the categories those filters select.
 */
public class PQFFilter {

    private ArrayList<Filter> mFilters = new ArrayList<>();
    /**
     * Stored without copying, so later changes to the caller's set show in the next toString; an
     * empty set adds no category node.
     */
    private HashSet<ZynappStyle.Category> mCategories = new HashSet<>();

    public void push(String filter) {
        mFilters.add(new Filter(filter));
    }

    public void setCategories(HashSet<ZynappStyle.Category> categories) {
        mCategories = categories;
    }

    @Override
    public String toString() {
        JSONArray conjuncts = new JSONArray();
        for (Filter f : mFilters) {
            if (f.getOperator() == Filter.Operator.and) {
                // the pushed filter's own categories give way to the selection
                JSONArray own = f.getJSONObject().optJSONArray("conjuncts");
                for (int i = 0; own != null && i < own.length(); i++) {
                    // Only direct conjuncts are checked; an inCategories nested deeper survives.
                    if (!Filter.Operator.inCategories.name().equals(own.optJSONObject(i).optString("operation"))) {
                        conjuncts.put(own.optJSONObject(i));
                    }
                }
            } else if (f.getOperator() != Filter.Operator.inCategories) {
                conjuncts.put(f.getJSONObject());
            }
        }
        JSONObject result = new JSONObject();
        try {
            if (!mCategories.isEmpty()) {
                JSONArray categories = new JSONArray();
                // HashSet order, so the category order may vary between calls with equal sets.
                for (ZynappStyle.Category category : mCategories) {
                    categories.put(category.name());
                }
                conjuncts.put(new JSONObject().put("operation", Filter.Operator.inCategories.name()).put("categories", categories));
            }
            result.put("operation", Filter.Operator.and.name());
            result.put("conjuncts", conjuncts);
        } catch (JSONException e) {
            Log.e("PQFFilter", "toString", e);
        }
        return result.toString();
    }
}
