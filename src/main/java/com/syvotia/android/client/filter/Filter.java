/*
 * Wraps one JSON object that describes a dent filter tree, and builds, walks and describes it. The
 * and, or and not constructors nest their operands' JSON objects by reference, while the other
 * constructors build leaves for tokens, periods and categories. getOperands, isEmpty and
 * findOperator walk the tree recursively. copy goes through the JSON text, so the copy shares
 * nothing with the original; expandGroup relies on this. getFilterDescription turns the same tree
 * into text for people.
 */
package com.syvotia.android.client.filter;

import android.util.Log;

import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * A dent filter: the JSON the server evaluates. "and" holds its operands in "conjuncts", "or" in
 * "disjuncts", "not" in "operand"; the leaves are inPeriod (from, to in seconds), inCategories
 * (categories), inSearchTokens (tokens of name, value, displayValue), inTextTokens (tokens),
 * inArea, inDentIds (ids) and inProviderTypes.
 */
public class Filter {

    /**
     * The constant names are the "operation" strings in the JSON, read back with valueOf in
     * getOperator, so renaming one breaks parsing of stored filters.
     */
    public enum Operator { and, or, not, inPeriod, inCategories, inSearchTokens, inTextTokens, inArea, inDentIds, inProviderTypes }

    /** A search token: a tag, person, artist... by name and value */
    public static class Tag {
        String mName;
        String mValue;
        String mDisplayValue;

        public Tag(String name, String value, String displayValue) {
            mName = name;
            mValue = value;
            mDisplayValue = displayValue;
        }

        JSONObject toJson() throws JSONException {
            JSONObject token = new JSONObject();
            token.put("name", mName);
            token.put("value", mValue);
            token.put("displayValue", mDisplayValue);
            return token;
        }
    }

    /** A music group of the feed by its id "start+stop" */
    public static class Group {
        String mId;

        public Group(String id) {
            mId = id;
        }
    }

    private JSONObject mJson;

    /** The empty filter, which every dent passes */
    public Filter() {
        // Gives {"operation":"and","conjuncts":[]}, for which isEmpty is true.
        this(Operator.and);
    }

    public Filter(JSONObject json) {
        // Wraps the object without copying, so later changes to it show in this filter.
        mJson = json;
    }

    public Filter(String json) {
        try {
            mJson = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("Filter", "bad filter " + json, e);
            // Text that does not parse becomes the empty filter, so mJson is never left null here.
            mJson = new Filter().mJson;
        }
    }

    public Filter(Operator operator, Filter... operands) {
        mJson = new JSONObject();
        try {
            mJson.put("operation", operator.name());
            if (operator == Operator.not) {
                // Needs at least one operand; only the first is kept and any others are ignored.
                mJson.put("operand", operands[0].mJson);
            } else {
                JSONArray array = new JSONArray();
                for (Filter operand : operands) {
                    // Operands are put in by reference, so the new filter shares their JSON
                    // objects.
                    array.put(operand.mJson);
                }
                // Any operator other than or and not stores its operands under "conjuncts".
                mJson.put(operator == Operator.or ? "disjuncts" : "conjuncts", array);
            }
        } catch (JSONException e) {
            Log.e("Filter", "Filter", e);
        }
    }

    /**
     * Each tag becomes an object of name, value and displayValue, e.g. Tag("artist", "x", "X")
     * gives {"name":"artist","value":"x","displayValue":"X"}.
     */
    public Filter(Operator operator, Tag[] tags) {
        mJson = new JSONObject();
        try {
            mJson.put("operation", operator.name());
            JSONArray array = new JSONArray();
            for (Tag tag : tags) {
                array.put(tag.toJson());
            }
            mJson.put("tokens", array);
        } catch (JSONException e) {
            Log.e("Filter", "Filter", e);
        }
    }

    /** Dents from start to stop, in seconds */
    public Filter(long start, long stop) {
        mJson = new JSONObject();
        try {
            mJson.put("operation", Operator.inPeriod.name());
            // Values are kept in seconds; getFilterDescription multiplies them by 1000 to get
            // dates.
            mJson.put("from", start);
            mJson.put("to", stop);
        } catch (JSONException e) {
            Log.e("Filter", "Filter", e);
        }
    }

    public Filter(ZynappStyle.Category category) {
        mJson = new JSONObject();
        try {
            mJson.put("operation", Operator.inCategories.name());
            mJson.put("categories", new JSONArray().put(category.name()));
        } catch (JSONException e) {
            Log.e("Filter", "Filter", e);
        }
    }

    public Operator getOperator() {
        // optString gives "" for a missing operation, and valueOf then throws an
        // IllegalArgumentException, as it does for any unknown name.
        return Operator.valueOf(mJson.optString("operation"));
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    /** The operands of an and / or, the single operand of a not, else none */
    ArrayList<Filter> getOperands() {
        ArrayList<Filter> operands = new ArrayList<>();
        // Uses "disjuncts" when present, else "conjuncts"; for a not or a leaf neither key exists,
        // so array is null and the loop adds nothing.
        JSONArray array = mJson.optJSONArray(mJson.has("disjuncts") ? "disjuncts" : "conjuncts");
        if (mJson.optJSONObject("operand") != null) {
            operands.add(new Filter(mJson.optJSONObject("operand")));
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            operands.add(new Filter(array.optJSONObject(i)));
        }
        return operands;
    }

    /** True for an and / or whose operands are all empty */
    public boolean isEmpty() {
        // Leaves are never empty, so a tree is empty only when all its and / or nodes have no
        // leaves: and[or[], and[]] is empty, and[inPeriod] is not.
        Operator operator = getOperator();
        if (operator != Operator.and && operator != Operator.or) {
            return false;
        }
        for (Filter operand : getOperands()) {
            if (!operand.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public Filter copy() {
        // The round trip through JSON text gives a deep copy.
        return new Filter(toString());
    }

    /** The first filter in this one (itself included) with the operator, or null */
    public Filter findOperator(Operator operator) {
        // Searches depth first, this node before its operands; a filter found below wraps the same
        // JSON object as this tree, so changes to it show here.
        if (getOperator() == operator) {
            return this;
        }
        for (Filter operand : getOperands()) {
            Filter found = operand.findOperator(operator);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The categories of an inCategories filter */
    public HashSet<ZynappStyle.Category> getCategories() {
        HashSet<ZynappStyle.Category> categories = new HashSet<>();
        JSONArray array = mJson.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            // valueOf throws an IllegalArgumentException for a category name that is not a
            // ZynappStyle.Category constant.
            categories.add(ZynappStyle.Category.valueOf(array.optString(i)));
        }
        return categories;
    }

    /** A copy that lists the music group as expanded in "expandedGroups" */
    public Filter expandGroup(Group group) {
        // Works on a copy, so the caller's filter gets no "expandedGroups" entry.
        Filter filter = copy();
        try {
            JSONArray groups = filter.mJson.optJSONArray("expandedGroups");
            if (groups == null) {
                groups = new JSONArray();
                filter.mJson.put("expandedGroups", groups);
            }
            // Ids are not checked for duplicates, so expanding the same group twice lists its id
            // twice.
            groups.put(group.mId);
        } catch (JSONException e) {
            Log.e("Filter", "expandGroup", e);
        }
        return filter;
    }

    /** A short text for people: the display names, tokens, categories and dates */
    public String getFilterDescription() {
        // A "displayName" in the JSON takes the place of the built text.
        if (mJson.has("displayName")) {
            return mJson.optString("displayName");
        }
        StringBuilder text = new StringBuilder();
        switch (getOperator()) {
            case and:
            case or:
                for (Filter operand : getOperands()) {
                    String description = operand.getFilterDescription();
                    // Operands with empty text are skipped, so no separators pile up; an or of
                    // categories A and B gives "A / B", an and gives "A, B".
                    if (description.length() > 0) {
                        if (text.length() > 0) {
                            text.append(getOperator() == Operator.or ? " / " : ", ");
                        }
                        text.append(description);
                    }
                }
                break;
            case not:
                // Prefixes the single operand's text, e.g. "not A".
                text.append("not ").append(getOperands().get(0).getFilterDescription());
                break;
            case inPeriod:
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                // Seconds are scaled to ms for Date; a missing field reads as 0 and shows the
                // epoch date.
                text.append(format.format(new Date(mJson.optLong("from") * 1000)))
                        .append(" - ").append(format.format(new Date(mJson.optLong("to") * 1000)));
                break;
            case inCategories:
                appendAll(text, mJson.optJSONArray("categories"), null);
                break;
            case inSearchTokens:
                appendAll(text, mJson.optJSONArray("tokens"), "displayValue");
                break;
            case inTextTokens:
                appendAll(text, mJson.optJSONArray("tokens"), null);
                break;
            case inArea:
                // Shows the centre of the area as min + span / 2, e.g. minimum latitude 10 with
                // span 2 gives 11.000. String.format uses the default locale, so the decimal mark
                // may be a comma.
                text.append(String.format("%.3f, %.3f",
                        mJson.optDouble("minLatitude") + mJson.optDouble("latitudeSpan") / 2,
                        mJson.optDouble("minLongitude") + mJson.optDouble("longitudeSpan") / 2));
                break;
            // inDentIds and inProviderTypes give empty text, which an enclosing and / or then
            // skips.
            default:
                break;
        }
        return text.toString();
    }

    private static void appendAll(StringBuilder text, JSONArray array, String key) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            // With no key the array holds plain strings; with a key each element is an object and
            // that field is used, e.g. the displayValue of each tag.
            text.append(key == null ? array.optString(i) : array.optJSONObject(i).optString(key));
        }
    }

    @Override
    public String toString() {
        // The JSON text is what copy parses and what FilterHandler compares for equality.
        return mJson.toString();
    }
}
