/*
 * Shows a list of JSON filter objects as rows in a RecyclerView, choosing a row holder from each
 * filter's "operation" string. getItemViewType returns the hash of the operation, looking through
 * a "not" wrapper to its "operand", and onCreateViewHolder matches that hash to a holder subclass.
 * onBindViewHolder unwraps "not" the same way and passes the inner filter to the holder's setText.
 * Every holder inflates the same row layout and writes through setFormattedText, which sets the
 * label text, the font and the color of both the label and the color strip. The area and provider
 * type holders may replace their label later, from asynchronous callbacks. updateData swaps the
 * backing array without calling any notify method, so the caller must trigger the refresh.
 */
package com.syvotia.android.client.ui;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.apps.GetAllProviderTypesRequest;
import com.syvotia.android.client.ui.places.ReverseGeolocationLookup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PQFStackAdapter extends RecyclerView.Adapter<PQFStackAdapter.InCategoriesFilterHolder> {

    /**
     * Starts as an empty array, so getItemCount returns 0 until updateData supplies data.
     */
    private JSONObject[] filterArray = new JSONObject[0];

    @Override
    public InCategoriesFilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.filter_stack_row, parent, false);

        // View types are String.hashCode values of the operation names, so int comparison is
        // enough here. "or" reuses the area holder. Type 0 and any unlisted operation fall through
        // to the category holder.
        if (viewType == "inProviderTypes".hashCode())
            return new InProviderTypeHolder(row);
        else if (viewType == "inPeriod".hashCode())
            return new InPeriodFilterHolder(row);
        else if (viewType == "inArea".hashCode())
            return new InAreaFilterHolder(row);
        else if (viewType == "inSearchTokens".hashCode())
            return new InSearchTokenFilterHolder(row);
        else if (viewType == "inTextTokens".hashCode())
            return new InTextTokenFilterHolder(row);
        else if (viewType == "inDentIds".hashCode())
            return new InDentFilterHolder(row);
        else if (viewType == "or".hashCode())
            return new InAreaFilterHolder(row);
        else
            return new InCategoriesFilterHolder(row);
    }

    @Override
    public int getItemViewType(int position) {
        if(filterArray == null || filterArray.length == 0) return 0;

        String operation = DarcyUtils.optString(filterArray[position], "operation");
        // A negated filter keeps its real filter under "operand", so it takes the inner
        // operation's type. A "not" around an "inPeriod" filter therefore gets the same period
        // holder as a plain one.
        if (operation.equals("not")) {
            operation = DarcyUtils.optString(filterArray[position].optJSONObject("operand"), "operation");
        }
        return operation.hashCode();
    }

    @Override
    public void onBindViewHolder(InCategoriesFilterHolder holder, int position) {
        JSONObject item = getItem(position);
        // The tag keeps the item as stored, including any "not" wrapper, while the holder only
        // receives the unwrapped filter.
        holder.itemView.setTag(item);

        // Holders are recycled, so the icon is hidden on every bind. Only the two token holders
        // show it again.
        holder.filterIcon.setVisibility(View.GONE);

        final JSONObject f;
        boolean isNegated = DarcyUtils.optString(item, "operation").equals("not");
        if (isNegated) {
            f = item.optJSONObject("operand");
        } else {
            f = item;
        }

        // Negation only decides which object is passed on and changes no styling here, so negated
        // and plain filters look the same.
        holder.setText(f);
    }

    @Override
    public int getItemCount() {
        return filterArray.length;
    }

    /**
     * When the lengths are equal, the old array is kept unless some element serialises
     * differently. For example, two 3-element arrays with identical JSON strings leave filterArray
     * untouched. A different length always replaces it.
     */
    public void updateData(JSONObject[] array) {

        if (filterArray.length == array.length) {

            boolean changed = false;

            for (int i=0; i<array.length; ++i) {
                if (!filterArray[i].toString().equals(array[i].toString())) {
                    changed = true;
                    break;
                }
            }

            if (changed) {
                filterArray = array;
            }
        } else {
            filterArray = array;
        }
    }

    public JSONObject getItem(int position) {
        return filterArray[position];
    }


    /**
     * Base holder, used for category filters and for any operation without its own holder.
     * Subclasses override setText only.
     */
    public class InCategoriesFilterHolder extends RecyclerView.ViewHolder {
        View rootView;
        View filterColor;
        ImageView filterIcon;
        TextView filterText;

        public InCategoriesFilterHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            filterColor = itemView.findViewById(R.id.filter_color);
            filterIcon = (ImageView)itemView.findViewById(R.id.filter_icon);
            filterText = (TextView)itemView.findViewById(R.id.filter_text);
        }

        public void setText(JSONObject filter) {
            try {
            // getJSONArray throws when "categories" is missing or is not an array. The catch then
            // returns without setFormattedText, so a recycled row keeps its previous label.
            JSONArray categories = filter.getJSONArray("categories");

                String text = "";
                if (categories != null) {
                    // join quotes each string, so ["contact","media"] gives "contact", "media"
                    // with quote marks. The replacements turn that into Contacts, Images, and the
                    // last one strips the quotes. replaceAll takes a regex and matches substrings,
                    // so any value containing one of these words is rewritten too.
                    text = categories.join(", ");

                    text = text.replaceAll("contact", "Contacts");
                    text = text.replaceAll("media", "Images");
                    text = text.replaceAll("message", "Communications");
                    text = text.replaceAll("event", "Events");
                    text = text.replaceAll("document", "Documents");
                    text = text.replaceAll("\"", "");
                }

                setFormattedText(text, getCategoryColor(categories), ZynappStyle.FontRegular());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // if there is one category - color by category color, else the default color
        private int getCategoryColor(JSONArray categories) {
            if (categories == null || categories.length() != 1)
                return 0xFF36314C;
            else
                return ZynappStyle.Colors(categories.opt(0).toString());
        }

        /**
         * Every holder writes its label through this method. The text and color are also stored as
         * view tags, and a later call, such as an async callback, overwrites an earlier one.
         */
        protected void setFormattedText(String text, int color, Typeface typeface) {
            filterText.setTypeface(typeface);
            filterText.setTag(text);
            filterText.setText(text);
            filterText.setTextColor(color);
            filterColor.setTag(color);
            filterColor.setBackgroundColor(color);
        }

    } // ViewHolder class


    class InDentFilterHolder extends InCategoriesFilterHolder {
        public InDentFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(JSONObject filter) {
            String text = DarcyUtils.optString(filter, "displayName");
            Typeface typeface = ZynappStyle.FontRegular();
            setFormattedText(text, 0xFF36314C, typeface);
        }
    }


    class InTextTokenFilterHolder extends InCategoriesFilterHolder {
        public InTextTokenFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(JSONObject filter) {
            String tagString = "";
            Typeface typeface = ZynappStyle.FontRegular();
            try {
                // Tokens here are plain strings joined by a comma with no space, so ["a","b"]
                // shows as a,b.
                JSONArray array = filter.optJSONArray("tokens");
                tagString = "";

                for (int i=0; i<array.length(); ++i) {

                    String text = array.getString(i);
                    tagString += text;

                    if (i < array.length() - 1) {
                        tagString += ",";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("DIDI", tagString);

            // Needed because onBindViewHolder hid the icon before calling setText.
            filterIcon.setImageResource(R.drawable.search_freetext_icon);
            filterIcon.setVisibility(View.VISIBLE);

            setFormattedText(tagString, 0xFF36314C, typeface);
        }
    }


    class InSearchTokenFilterHolder extends InCategoriesFilterHolder {
        public InSearchTokenFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(JSONObject filter) {
            String tagString = "";
            String tag = "default";
            boolean bold = false;
            Typeface typeface = ZynappStyle.FontRegular();
            try {
                JSONArray array = filter.optJSONArray("tokens");

                for (int i=0; i<array.length(); ++i) {

                    // Search tokens are objects whose "displayValue" forms the label and whose
                    // "name" chooses the icon.
                    String text = array.getJSONObject(i).getString("displayValue");
                    tagString += text;

                    if (i < array.length() - 1) {
                        tagString += ",";
                    }
                }

                // Only a single token sets tag from its name. With several tokens, tag stays
                // "default", so getTagColor returns the default color and the generic tag icon is
                // shown.
                if (array.length() == 1) {

                    tag = array.getJSONObject(0).getString("name");

                    switch(tag) {
                        case "name":
                        case "artist":
                        case "genre":
                        case "playlist":
                           filterIcon.setImageResource(R.drawable.search_music_icon);
                            break;
                        case "event":
                            filterIcon.setImageResource(R.drawable.tag_icon_event);
                            break;
                        case "person":
                            filterIcon.setImageResource(R.drawable.tag_icon_person);
                            break;
                        default:
                            filterIcon.setImageResource(R.drawable.tag_icon);
                    }

                    // The font is bold only when the single token's name is exactly "tagmalte".
                    bold = DarcyUtils.optString(array.getJSONObject(0), "name").equals("tagmalte");
                }

                else {
                    filterIcon.setImageResource(R.drawable.tag_icon);
                }

                filterIcon.setVisibility(View.VISIBLE);

                typeface = bold ? ZynappStyle.FontBold() : ZynappStyle.FontRegular();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("DIDI", tagString);
            setFormattedText(tagString, getTagColor(tag), typeface);

            String displayName = filter.optString("displayName");
            // A non-empty displayName replaces the token label set just above, in the provider
            // type color and regular font.
            if (displayName != null && !displayName.isEmpty()) {
                setFormattedText(displayName, ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
            }
        }

        // person tags use the contact color, all others the default color
        private int getTagColor(String tag) {
            int color = 0xFF36314C;

            if (tag.equalsIgnoreCase("person")) {
                color = ZynappStyle.Colors("contact");
            }

            return color;
        }
    }


    class InAreaFilterHolder extends InCategoriesFilterHolder {
        public InAreaFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(JSONObject filter) {
            // The label is filled at once from displayName or the box center's coordinates. When
            // the "displayName" key is absent, a reverse geolocation lookup replaces it later and
            // asks the current view controller to render the filters again.
            setFormattedText(getinAreaText(filter), ZynappStyle.Colors("places"), ZynappStyle.FontRegular());
            Object o = filter.opt("displayName");
            // opt returns null only for a missing key. An empty displayName therefore shows
            // coordinates but starts no lookup.
            if (o == null) {
                ReverseGeolocationLookup.getLocationNameFromInAreaFilter(filter, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        InAreaFilterHolder.this.setFormattedText(response, ZynappStyle.Colors("places"), ZynappStyle.FontRegular());
                        PQFActivity.getCurrentViewController().renderFiltersDependingOnCurrentView();
                    }
                });
            }
        }

        private String getinAreaText(JSONObject filter) {
            String result = "";

            String name = filter.optString("displayName");

            // optString yields "" for a missing name; fall back to the coordinates then
            if (name != null && !name.isEmpty())
                return name;

            // The shown point is the center of the box: the minimum plus half the span on each
            // axis.
            double latSpan = filter.optDouble("latitudeSpan");
            double lonSpan = filter.optDouble("longitudeSpan");
            double lat = filter.optDouble("minLatitude") + (latSpan / 2);
            double lon = filter.optDouble("minLongitude") + (lonSpan / 2);

            // Degrees and minutes come from whole seconds, truncated toward zero, and the seconds
            // are dropped. 48.1375 gives 173295 s, 48°, 495 % 3600 = 495, 495 / 60 = 8, so the
            // label reads 48° 8' N.
            int latSec = (int)(lat * 3600.0);
            int latDeg = latSec / 3600;
            int latMin = Math.abs((latSec % 3600) / 60);

            // Truncation keeps degrees and the remainder on the same sign. -33.5 gives -120600 s,
            // -33°, remainder -1800, -30 minutes, which abs turns into 33° 30' W.
            int lonSec = (int)(lon * 3600.0);
            int lonDeg = lonSec / 3600;
            int lonMin = Math.abs((lonSec % 3600) / 60);

            // Degrees are shown without a sign and the hemisphere letter comes from the sign of
            // the decimal value. A value of -0.5 has 0 degrees and still shows 0° 30' S.
            result = String.format("%d° %d' %s %d° %d' %s",
                    Math.abs(latDeg), latMin, (lat >= 0) ? "N" : "S",
                    Math.abs(lonDeg), lonMin, (lon >= 0) ? "E" : "W");

            return result;
        }
    }


    class InPeriodFilterHolder extends InCategoriesFilterHolder {
        public InPeriodFilterHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(JSONObject filter) {
            // "from" and "to" hold seconds, multiplied by 1000 for Date. A value of 0 or a missing
            // key gives an empty string.
            long startSec = filter.optLong("from", 0) ;
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            // The format shows only day, abbreviated month and year, in the default locale and
            // time zone. Two timestamps on the same day produce equal strings and show as one
            // date.
            dateFormat.applyPattern("dd. MMM yyyy");
            String startStr = startSec == 0 ? "" : dateFormat.format(new Date(startSec * 1000));

            long endSec = filter.optLong("to");
            String endStr = endSec == 0 ? "" : dateFormat.format(new Date(endSec * 1000));
            String period;
            // With only "from" set, the label is the start date followed by " to ". With neither
            // set, both strings are empty, equal, and the label is blank.
            if (startStr.equalsIgnoreCase(endStr))
                period = startStr;
            else
                period = startStr + " to " + endStr;

            setFormattedText(period, ZynappStyle.Colors("timeline"), ZynappStyle.FontRegular());
        }
    }

    public class InProviderTypeHolder extends InCategoriesFilterHolder {
        public InProviderTypeHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setText(final JSONObject filter) {
            String displayName = filter.optString("displayName");
            if (displayName != null && !displayName.isEmpty()) {
                setFormattedText(displayName, ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
            } else {
                // "..." stays until the provider type request answers. The answer then replaces it
                // with the names, or with the error text.
                setFormattedText("...", ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());

                final JSONArray providerTypes = filter.optJSONArray("providerTypes");

                GetAllProviderTypesRequest req = new GetAllProviderTypesRequest(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray passiveProviders) {

                        // Builds a map from uuid to displayName from all known provider types.
                        // Entries without a uuid are skipped, and for a repeated uuid the later
                        // entry wins.
                        HashMap<String, String> map = new HashMap<>();

                        for (int i = 0; i < passiveProviders.length(); ++i) {
                            JSONObject current = (JSONObject) passiveProviders.opt(i);
                            String name = current.optString("displayName","");

                            String uuid = current.optString("uuid","");

                            if (!uuid.isEmpty())
                                map.put(uuid, name);
                        }

                        ArrayList<String> nameParts =new ArrayList<String>();

                        // Names follow the filter's order, with "?" for unknown ids. For
                        // ["u1","u9"] with only u1 known as A, the label reads A, ?.
                        for (int i = 0; i < providerTypes.length(); ++i) {

                            String current = providerTypes.optString(i, "?");

                            String name = "?";

                            if (map.containsKey(current))
                                name = map.get(current);

                            nameParts.add(name);
                        }

                        final String SEPARATOR = ", ";

                        String combined = TextUtils.join(SEPARATOR, nameParts);

                        setFormattedText(combined, ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("DIDI", error.toString());
                        setFormattedText("Failed to retrieve provider names.", ZynappStyle.Colors("providertype"), ZynappStyle.FontRegular());
                    }
                });
                // The request is only queued here. Both listeners run later and write to this
                // holder.
                req.addToQueue();
            }
        }
    }
}
