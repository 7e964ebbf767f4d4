// Stand-in for Play Billing (1.x API as the app calls it): the store can't be reached here, so it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
