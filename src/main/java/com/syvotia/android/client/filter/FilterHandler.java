/*
 * Keeps the drilled-down filters as a list of JSON leaves, with the category selection held apart
 * as its own filter, and snapshots both as a FilterConjunct for comparison and going back. push
 * flattens "and" filters into their conjuncts and drops duplicates by JSON text. pushCategories
 * turns a selection of none or all into the empty filter. Every change ends in changed(), which
 * refreshes PQFViewController data and fragment filters. save() has to run before a change for
 * getOldFilter and isDifferent to refer to the earlier state.
 */
package com.syvotia.android.client.filter;

import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's current filter: the filters drilled down into (the filter bar, all must match) and
 * the category selection. save() keeps the state before a change, so a drill down can go back to
 * it. After each change the filter bar and every view controller are updated.
 */
public class FilterHandler {

    /** A saved state of the filter */
    public static class FilterConjunct {
        ArrayList<JSONObject> mFilters;
        Filter mCategories;

        FilterConjunct(ArrayList<JSONObject> filters, Filter categories) {
            // The list is copied, so later pushes or removeAll on the handler leave the snapshot
            // as it was; the JSON objects in it are still shared.
            mFilters = new ArrayList<>(filters);
            mCategories = categories;
        }

        Filter getFilter() {
            Filter[] operands = new Filter[mFilters.size()];
            for (int i = 0; i < operands.length; i++) {
                operands[i] = new Filter(mFilters.get(i));
            }
            // With no filters this is an and with no conjuncts, the empty filter.
            return new Filter(Filter.Operator.and, operands);
        }

        Filter queryFilter() {
            // An empty category filter is left out of the query; two filters plus a category
            // selection give an and of three conjuncts.
            if (mCategories.isEmpty()) {
                return getFilter();
            }
            Filter[] operands = new Filter[mFilters.size() + 1];
            for (int i = 0; i < mFilters.size(); i++) {
                operands[i] = new Filter(mFilters.get(i));
            }
            operands[mFilters.size()] = mCategories;
            return new Filter(Filter.Operator.and, operands);
        }

        boolean isEmpty() {
            return mFilters.isEmpty() && mCategories.isEmpty();
        }

        /** Only categories are filtered */
        boolean isCategories() {
            // With no filters the loop passes, and the result then depends only on whether a
            // category selection is set.
            for (JSONObject f : mFilters) {
                if (!Filter.Operator.inCategories.name().equals(f.optString("operation"))) {
                    return false;
                }
            }
            return !isEmpty();
        }
    }

    private ArrayList<JSONObject> mFilters = new ArrayList<>();

    /** The selected categories as an inCategories filter, empty when all are shown */
    public Filter filterCategories = new Filter();

    /**
     * Field initialisers run in textual order, so this snapshot sees the already created list and
     * category filter, giving an empty old state.
     */
    private FilterConjunct mOld = new FilterConjunct(mFilters, filterCategories);

    private FilterConjunct getCurrent() {
        return new FilterConjunct(mFilters, filterCategories);
    }

    private void changed() {
        PQFViewController.updateData();
        PQFViewController.updateAllFragmentFilters();
    }

    /** Keeps the current state as the old one */
    public void save() {
        mOld = getCurrent();
    }

    public FilterConjunct getOldFilter() {
        return mOld;
    }

    public void restore(FilterConjunct conjunct) {
        // Copies the list so that pushes after a restore do not change the snapshot.
        mFilters = new ArrayList<>(conjunct.mFilters);
        filterCategories = conjunct.mCategories;
        changed();
    }

    /** Adds the filters not in place yet, an "and" as its conjuncts; true when one was added */
    public boolean push(JSONObject[] filters) {
        if (filters == null) {
            return false;
        }
        boolean added = false;
        for (JSONObject filter : filters) {
            // Uses |= rather than ||, so every filter is added even after one already returned
            // true.
            added |= add(filter);
        }
        if (added) {
            changed();
        }
        return added;
    }

    private boolean add(JSONObject filter) {
        if (filter == null) {
            return false;
        }
        JSONArray conjuncts = filter.optJSONArray("conjuncts");
        // An and with conjuncts is flattened recursively into its leaves; or and not filters are
        // stored whole.
        if (Filter.Operator.and.name().equals(filter.optString("operation")) && conjuncts != null) {
            boolean added = false;
            for (int i = 0; i < conjuncts.length(); i++) {
                added |= add(conjuncts.optJSONObject(i));
            }
            return added;
        }
        // Equality is by JSON text, so a filter already in the bar is not added again.
        if (indexOf(filter) >= 0) {
            return false;
        }
        mFilters.add(filter);
        return true;
    }

    public boolean push(JSONObject filter) {
        return push(new JSONObject[] { filter });
    }

    public boolean push(Filter filter) {
        return push(filter.getJSONObject());
    }

    /** Sets the category selection; none or all selected drops it. True when it changed */
    public boolean pushCategories(JSONObject categoryFilter) {
        JSONArray categories = categoryFilter.optJSONArray("categories");
        Filter newCategories;
        // Selecting no categories or every one of them clears the selection; with five categories,
        // selecting all five gives the empty filter.
        if (categories == null || categories.length() == 0 || categories.length() == ZynappStyle.Category.values().length) {
            newCategories = new Filter();
        } else {
            newCategories = new Filter(categoryFilter);
        }
        // Compares the selections as sets, so a reordered selection counts as unchanged and does
        // not call changed().
        if (newCategories.getCategories().equals(filterCategories.getCategories())) {
            return false;
        }
        filterCategories = newCategories;
        changed();
        return true;
    }

    private int indexOf(JSONObject filter) {
        String s = filter.toString();
        for (int i = 0; i < mFilters.size(); i++) {
            if (mFilters.get(i).toString().equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public void removeAll() {
        mFilters.clear();
        filterCategories = new Filter();
        changed();
    }

    public boolean isEmpty() {
        return getCurrent().isEmpty();
    }

    public boolean isCategories() {
        return getCurrent().isCategories();
    }

    public boolean oldIsEmpty() {
        return mOld.isEmpty();
    }

    public boolean oldIsCategories() {
        return mOld.isCategories();
    }

    /** The filter differs from the saved one */
    public boolean isDifferent() {
        // Compares the JSON text of the current and saved query filters, categories included.
        return !queryFilter().toString().equals(mOld.queryFilter().toString());
    }

    /** The drilled down filters without the categories */
    public Filter getFilter() {
        return getCurrent().getFilter();
    }

    /** The whole filter sent with the queries */
    public Filter queryFilter() {
        return getCurrent().queryFilter();
    }

    /** The first drilled down filter with the operation, or null */
    public Filter getByOperation(Filter.Operator operator) {
        // Returns the first match in the order pushed, wrapping the same JSON object that the
        // handler holds.
        for (JSONObject f : mFilters) {
            if (operator.name().equals(f.optString("operation"))) {
                return new Filter(f);
            }
        }
        return null;
    }

    public String getFilterDescription() {
        // Built from the query filter, so the category selection is part of the text.
        return queryFilter().getFilterDescription();
    }

    /** The filters of the filter bar, the category selection last */
    public JSONObject[] toArrayOfJsonObjects() {
        ArrayList<JSONObject> all = new ArrayList<>(mFilters);
        // The category filter is listed only when some categories are selected.
        if (!filterCategories.isEmpty()) {
            all.add(filterCategories.getJSONObject());
        }
        return all.toArray(new JSONObject[0]);
    }
}
