// Stand-in for Play Billing (1.x API as the app calls it): the store can't be reached here, so it answers unpaid.
// No purchase exists unless a test puts one in with addTestPurchase; answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> sTestPurchases = new ArrayList<>();

    /** Only a test's own call makes a purchase: it is then bought when its sku's flow is launched. */
    public static void addTestPurchase(Purchase purchase) {
        sTestPurchases.add(purchase);
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> mBought = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * A missing listener is not checked, unlike Play Billing, whose build() throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Always OK, and onBillingServiceDisconnected is never called; the real client reports the
     * actual setup result and later disconnections.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Only purchases bought and not yet consumed on this client; Play Billing's history also keeps
     * consumed purchases.
     */
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        final List<Purchase> history = new ArrayList<>();
        for (Purchase p : mBought) {
            if (p.getType().equals(skuType)) history.add(p);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, history);
            }
        });
    }

    /** The store's catalogue can't be had: no sku details. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.ITEM_UNAVAILABLE, null);
            }
        });
    }

    /**
     * No purchase screen opens and the activity is ignored, unlike Play Billing.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        for (Purchase p : sTestPurchases) {
            if (p.getSku().equals(params.getSku()) && p.getType().equals(params.getType())) bought = p;
        }
        final List<Purchase> purchases = new ArrayList<>();
        if (bought != null) {
            sTestPurchases.remove(bought);
            mBought.add(bought);
            purchases.add(bought);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                else mListener.onPurchasesUpdated(BillingResponse.OK, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Purchase owned = null;
        for (Purchase p : mBought) {
            if (p.getPurchaseToken().equals(purchaseToken)) owned = p;
        }
        final int code = owned != null && mBought.remove(owned) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }
}
