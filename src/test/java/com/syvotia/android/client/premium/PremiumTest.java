package com.syvotia.android.client.premium;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void offerAndPurchase() throws Exception {
        stub.Account a = TestApp.signedIn("buy@example.com", "free");
        PQFActivity main = TestApp.launch();
        assertTrue(TestApp.runUntil(10000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.run(500);
        main.findViewById(R.id.premium_button).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof PremiumActivity));
        PremiumActivity p = (PremiumActivity) TestApp.top();
        TestApp.run(1000);
        System.out.println("PRICE " + ((TextView) p.findViewById(R.id.price_text)).getText() + " loading " + p.findViewById(R.id.price_loading).getVisibility());
        BillingClient.addTestPurchase(new Purchase("subs", "com.syvotia.android.client.production.premium.subscription", "receipt-1"));
        p.findViewById(R.id.button).performClick();
        TestApp.run(3000);
        System.out.println("CREDS " + a.credentials);
        System.out.println("LOG " + StubServer.log());
        System.out.println("STATE " + PQFActivity.getFreeOrPremiumState());
    }
}
