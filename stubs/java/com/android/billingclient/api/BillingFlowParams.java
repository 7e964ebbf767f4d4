// Stand-in for Play Billing (1.x API as the app calls it): the store can't be reached here, so it answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {

    private String mSku;
    private String mType;

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
