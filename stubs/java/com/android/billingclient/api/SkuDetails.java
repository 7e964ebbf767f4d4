// Stand-in for Play Billing (1.x API as the app calls it): the store can't be reached here, so it answers unpaid.
// The stand-in has no catalogue, so it hands out none of these.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject mJson;

    public SkuDetails(String json) throws org.json.JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getDescription() { return mJson.optString("description"); }
    public String getPrice() { return mJson.optString("price"); }
    public long getPriceAmountMicros() { return mJson.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return mJson.optString("price_currency_code"); }
    public String getSubscriptionPeriod() { return mJson.optString("subscriptionPeriod"); }
    public String getIntroductoryPrice() { return mJson.optString("introductoryPrice"); }
    public String getIntroductoryPriceAmountMicros() { return mJson.optString("introductoryPriceAmountMicros"); }
    public String getIntroductoryPricePeriod() { return mJson.optString("introductoryPricePeriod"); }
    public String getIntroductoryPriceCycles() { return mJson.optString("introductoryPriceCycles"); }
}
