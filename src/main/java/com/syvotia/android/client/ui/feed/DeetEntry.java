/*
 * Parses one deet JSON object into fields and keeps a hash of that JSON without its imageURL,
 * which DeetCache uses to spot changed entries. As a WheelViewV2.Content it shows the full name
 * and picks a color by category, supplying no bitmap and no properties. getFilter turns the entry
 * into a search-token filter for that deet.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.deets.DeetView;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import org.json.JSONObject;

public class DeetEntry implements WheelViewV2.Content {
    String mId;
    String mDisplayName;
    String mAbbreviatedName;
    String mFullName;
    String mDeetName;
    String mDeetCategory;
    String mImageType;
    String mImageDigest;
    String mImageURL;
    String mPartition;
    String[] mPhones;
    String[] mEmails;
    String mDentCount;
    /**
     * The String hashCode of the JSON text after imageURL is removed, so a change only to the
     * image URL leaves it equal. It is boxed, so it is compared with equals.
     */
    Integer mHashCode;

    void init(JSONObject deet) {
        mId = DarcyUtils.optString(deet, "id");
        mDisplayName = DarcyUtils.optString(deet, "displayName");
        mAbbreviatedName = DarcyUtils.optString(deet, "abbreviatedName");
        mFullName = DarcyUtils.optString(deet, "fullName");
        mDeetName = DarcyUtils.optString(deet, "deetName");
        mDeetCategory = DarcyUtils.optString(deet, "deetCategory");
        mImageType = DarcyUtils.optString(deet, "imageType");
        mImageDigest = DarcyUtils.optString(deet, "imageDigest");
        mImageURL = DarcyUtils.optString(deet, "imageURL");
        mPartition = DarcyUtils.optString(deet, "partition");
        mPhones = DeetView.getStringArrayFromJSONArray(deet.optJSONArray("phones"));
        mEmails = DeetView.getStringArrayFromJSONArray(deet.optJSONArray("emails"));
        mDentCount = DarcyUtils.optString(deet, "dentCount");

        // Removes the key from the caller's object itself, so a later init on that same object
        // finds no imageURL.
        deet.remove("imageURL");
        mHashCode = deet.toString().hashCode();
    }

    DeetEntry(JSONObject deet) {
        init(deet);
    }

    Filter getFilter() {
        // A single tag built from the deet name, id and display name, matched with inSearchTokens.
        return new Filter(Filter.Operator.inSearchTokens, new Filter.Tag[] {
                new Filter.Tag(mDeetName, mId, mDisplayName)});
    }

    @Override
    public void getContentBitmap(Response.Listener<Bitmap> callback) {
    }

    @Override
    public String getContentProperty(String property) {
        return null;
    }

    @Override
    public String getContentDisplayValue() {
        return mFullName;
    }

    @Override
    public int getContentColor() {
        // "person" maps to the contact color and every other category to the tag color. A null
        // mDeetCategory throws NullPointerException, since a switch on a null String does.
        switch (mDeetCategory) {
            case "person":
                return ZynappStyle.Colors("contact");
            default:
                return ZynappStyle.Colors("tag");
        }
    }
}
