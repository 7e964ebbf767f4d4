/*
 * Walks the premium purchase path for a free account. PremiumActivity is opened from the drawer,
 * the price text is checked when billing returns no product details, and a cancelled purchase must
 * send nothing. A test purchase must post its receipt as a credential, which the server refuses
 * with 402. The app must stay free after the refusal; only a tier change on the server followed by
 * checkFreeOrPremium opens the congratulations screen.
 */
package com.syvotia.android.client.premium;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Drawer;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The product id that must come back in the posted receipt.
     */
    static final String SKU = "com.syvotia.android.client.production.premium.subscription";

    /** The offer as far as billing answers; a purchase sends its receipt (refused); a premium tier shows the congratulations. */
    @Test
    public void offerPurchaseAndCongratulations() throws Exception {
        stub.Account a = TestApp.signedIn("buy@example.com", "free");
        PQFActivity main = Drawer.launchAndOpen();
        main.findViewById(R.id.premium_button).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof PremiumActivity));
        PremiumActivity p = (PremiumActivity) TestApp.top();
        TestApp.run(1000);
        // the billing stand-in has no sku details: the offer without a price
        assertEquals("Unable to retrieve pricing.", ((TextView) p.findViewById(R.id.price_text)).getText().toString());
        assertEquals(android.view.View.GONE, p.findViewById(R.id.price_loading).getVisibility());

        // no purchase made (cancelled): nothing is sent
        p.findViewById(R.id.button).performClick();
        TestApp.run(1000);
        // No purchase was queued, so the click ends without any credential being sent.
        assertEquals(0, a.credentials.size());

        // A purchase is queued so that the next click completes.
        BillingClient.addTestPurchase(new Purchase("subs", SKU, "receipt-1"));
        p.findViewById(R.id.button).performClick();
        TestApp.run(2000);
        assertEquals(1, a.credentials.size());
        JSONObject receipt = a.credentials.get(0);
        assertEquals(14, receipt.getInt("credential_type"));
        assertEquals("receipt-1", receipt.getString("receipt_token"));
        assertEquals(SKU, receipt.getString("product_id"));
        // signedIn stored the mldid as the uuid, so the receipt carries the account's mldid.
        assertEquals(a.mldid, receipt.getString("uuid"));
        assertTrue(StubServer.log().contains("POST /Darcy/credentials 402"));
        // the stand-in can't verify receipts: still free, still the offer
        assertEquals(PQFActivity.FreePremiumState.FREE, PQFActivity.getFreeOrPremiumState());
        // The refused receipt leaves the same PremiumActivity in front, still showing the offer.
        assertTrue(TestApp.top() == p && p.findViewById(R.id.price_text) != null);

        // once the server holds the account as premium, the next check opens the congratulations
        a.tier = "premium";
        // The server now reports premium; checkFreeOrPremium asks again, and the app opens a
        // second PremiumActivity, the congratulations.
        PQFActivity.checkFreeOrPremium();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() != p && TestApp.top() instanceof PremiumActivity));
        PremiumActivity done = (PremiumActivity) TestApp.top();
        assertNotNull(done.findViewById(R.id.continue_button));
        done.findViewById(R.id.continue_button).performClick();
        // Continue finishes the congratulations screen.
        assertTrue(done.isFinishing());
    }
}
