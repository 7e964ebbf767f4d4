// Stand-in for Play Billing (1.x API as the app calls it): the store can't be reached here, so it answers unpaid.
package com.android.billingclient.api;

public class Purchase {

    private final String mType;
    private final String mSku;
    private final String mPurchaseToken;

    /**
     * Play Billing builds Purchase from order JSON and a signature.
     */
    public Purchase(String type, String sku, String purchaseToken) {
        mType = type;
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
