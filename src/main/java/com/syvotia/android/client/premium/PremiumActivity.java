/*
 * Shows either a premium upsell screen or a purchase-complete screen, depending on
 * PQFActivity.getPremium(). For the upsell, setup starts two asynchronous queries on the billing
 * client held by PQFActivity: purchase history decides whether the introductory offer applies, and
 * SKU details fill the price, period and currency fields. Each callback sets its own retrieved
 * flag and calls updateGUI, which fills in the text once SKU data is present and hides the loading
 * view only after both answers have arrived, so the callbacks may finish in either order. Back
 * presses close an open terms or privacy overlay before leaving the screen.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.RichTextView;
import com.syvotia.android.client.ui.onboarding.TermsAndConditions;

import java.util.Arrays;
import java.util.List;

public class PremiumActivity extends ZynappActivity {

    /**
     * getPricing fills these fields from the matching SKU; a field stays null when the store
     * reports an empty string for it.
     */
    String mTitle;
    String mPrice;
    String mPeriod;
    String mPeriodIntroduction;
    String mPriceIntroduction;
    /**
     * Boxed so that null can mean no introductory amount was reported, which updateTermsOfPurchase
     * checks.
     */
    Long mPriceIntroductionMicros;
    long mPriceMicros;
    String mCurrencyCode;
    String mCyclesIntroduction;
    boolean mRetrievedHistory = false;
    boolean mIntroductionApplicable = false;
    boolean mRetrievedSku = false;
    /**
     * Store amounts arrive in micros, which are millionths of the currency unit.
     */
    private final int PRICE_MICROS_DIVISOR = 1000000;

    public static void startActivity(Context context) {
        Intent i = new Intent(context, PremiumActivity.class);

        // If an instance is already in the task, the activities above it are closed; when that
        // instance receives the intent, onNewIntent reruns setup.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilding the whole layout lets a screen that showed the advert switch to the
        // congratulations view after a purchase.
        setup();
    }

    void setup() {
        if (PQFActivity.getPremium()) {
            Mixpanel.trackView(this, "purchase complete", null);
            setContentView(R.layout.premium_congratulations);

            findViewById(R.id.continue_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        } else {
            Mixpanel.trackView(this, "preview purchase", null);
            setContentView(R.layout.premium_advert);

            // The loading view stays visible until updateGUI has seen both billing answers.
            findViewById(R.id.price_loading).setVisibility(View.VISIBLE);

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product string is the type and the SKU id joined by a colon; getPricing
                    // and verifyIntroductionApplicable split it the same way.
                    PQFActivity.getInstance().doPurchase("subs:com.syvotia.android.client.production.premium.subscription");
                }
            });

            mTandcView = findViewById(R.id.tandcwebview);
            mPrivacyView = findViewById(R.id.privacywebview);

            findViewById(R.id.terms_of_use_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("GOPREMIUM", "terms_of_use_button - onClick!");
                    mTandcView.setVisibility(View.VISIBLE);
                }
            });

            findViewById(R.id.policy_privacy_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("GOPREMIUM", "policy_privacy_button - onClick!");
                    mPrivacyView.setVisibility(View.VISIBLE);
                }
            });

            // Both queries are asynchronous, and their callbacks can arrive in either order.
            verifyIntroductionApplicable();
            getPricing("subs:com.syvotia.android.client.production.premium.subscription");
        }
    }

    /**
     * The intro offer counts as applicable only when the query succeeds with code 0 and a non-null
     * list that holds no purchase of the premium SKU; a failed query leaves it false. Example: a
     * history with one earlier premium purchase sets the flag to true, then back to false when
     * that entry matches.
     */
    public void verifyIntroductionApplicable() {
        PQFActivity.getInstance().mBillingClient.queryPurchaseHistoryAsync("subs",
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                        if (responseCode == 0 && purchasesList != null) {
                            // Process the result.
                            mIntroductionApplicable = true;
                            for (Purchase v : purchasesList) {
                                // Splitting on ':' and taking index 1 leaves the bare SKU id
                                // without the subs prefix.
                                String purchaseSku = "subs:com.syvotia.android.client.production.premium.subscription".split(":")[1];
                                if (v.getSku() == null) {
                                    continue;
                                }
                                if (v.getSku().equals(purchaseSku)) {
                                    mIntroductionApplicable = false;
                                }
                            }
                        }

                        // Set even when the query fails, so the loading view can still be hidden.
                        mRetrievedHistory = true;
                        updateGUI();
                    }
                });
    }

    /**
     * skuStr must hold the type before a colon and the SKU id after it; without a colon,
     * split(":")[1] throws ArrayIndexOutOfBoundsException.
     */
    public void getPricing(final String skuStr) {

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode,
                                             List<SkuDetails> skuDetailsList) {
                if (responseCode == 0 && skuDetailsList != null) {
                    for (SkuDetails v : skuDetailsList) {
                        if (v.getSku() == null) {
                            continue;
                        }
                        // String fields are copied only when non-empty, so an empty store value
                        // never overwrites an earlier one.
                        if (v.getSku().equals(skuStr.split(":")[1])) {
                            if (!v.getDescription().isEmpty())
                                mTitle = v.getDescription();
                            if (!v.getPrice().isEmpty())
                                mPrice = v.getPrice();
                            if (!v.getSubscriptionPeriod().isEmpty())
                                mPeriod = v.getSubscriptionPeriod();
                            if (!v.getIntroductoryPrice().isEmpty())
                                mPriceIntroduction = v.getIntroductoryPrice();
                            if (!v.getIntroductoryPricePeriod().isEmpty())
                                mPeriodIntroduction = v.getIntroductoryPricePeriod();
                            if (!v.getIntroductoryPricePeriod().isEmpty())
                                mCyclesIntroduction = v.getIntroductoryPriceCycles();
                            if (!v.getPriceCurrencyCode().isEmpty())
                                mCurrencyCode = v.getPriceCurrencyCode();
                            // Copied without a check; if no SKU matches, it stays 0.
                            mPriceMicros = v.getPriceAmountMicros();
                            // The store gives this amount as a string, so it is parsed into a long
                            // here.
                            if (!v.getIntroductoryPriceAmountMicros().isEmpty())
                                mPriceIntroductionMicros = Long.parseLong(v.getIntroductoryPriceAmountMicros());
                        }
                    }
                } else {
                    Log.e("GOPREMIUM", "getPricing failed! responseCode=" + responseCode + " & skuDetailsList=" + skuDetailsList);
                }

                // Marked as retrieved even after an error, so updateGUI can show the fallback
                // pricing text.
                mRetrievedSku = true;
                updateGUI();
            }
        };

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Arrays.asList(skuStr.split(":")[1]))
                .setType(skuStr.split(":")[0]);

        PQFActivity.getInstance().mBillingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Called from both billing callbacks; whichever arrives second hides the loading view.
     */
    public void updateGUI() {
        if (mRetrievedSku) {
            updateTitle();
            updatePricing();
            updateTermsOfPurchase();
        }

        if (mRetrievedSku && mRetrievedHistory) {
            // Hide loading graphic.
            findViewById(R.id.price_loading).setVisibility(View.GONE);
        }
    }

    public void updateTitle() {
        RichTextView richTextView = findViewById(R.id.appname_text);

        if (mTitle != null) {
            richTextView.setText(mTitle);
        } else {
            Log.e("GOPREMIUM", "Unable to retrieve title!");
        }
    }

    public void updatePricing() {
        String pricingText = "Unable to retrieve pricing.";
        if (mPrice != null && mPeriod != null) {
            String period = getReadablePeriod(mPeriod);
            String price = mPrice;
            String pricePeriod = getString(R.string.premium_advert_price);

            // With the intro offer, the intro format string and intro price are used, but the
            // period shown is still the regular mPeriod.
            if (mIntroductionApplicable) {
                pricePeriod = getString(R.string.premium_advert_price_intro);
                price = mPriceIntroduction;
            }
            // The format receives the price first and the readable period second, for example the
            // store price text and "month" for P1M.
            pricingText = String.format(pricePeriod, price, period);
        } else {
            Log.e("GOPREMIUM", "Unable to retrieve pricing!");
        }

        RichTextView richTextView = findViewById(R.id.price_text);
        richTextView.setText(pricingText);
        richTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when currency, intro amount, period and cycle count are all known; otherwise it
     * only logs and leaves the text unchanged.
     */
    private void updateTermsOfPurchase() {
        if (mCurrencyCode != null && mPriceIntroductionMicros != null && mPeriod != null && mCyclesIntroduction != null) {
            // Long division keeps whole units only: 4990000 micros divided by 1000000 gives 4,
            // shown with the currency code after it.
            String priceStr = String.format("%s %s", "" + (mPriceMicros / PRICE_MICROS_DIVISOR), mCurrencyCode);
            String priceIntroductionStr = String.format("%s %s", "" + (mPriceIntroductionMicros / PRICE_MICROS_DIVISOR), mCurrencyCode);
            String period = getReadablePeriod(mPeriod);
            String periodIntroduction = getReadablePeriod(mPeriodIntroduction);

            String description = getString(R.string.premium_advert_terms_of_purchase_format,
                    period, periodIntroduction,
                    priceStr, priceIntroductionStr,
                    mCyclesIntroduction);
            RichTextView richTextView = findViewById(R.id.terms_of_purchase);

            richTextView.setText(description);
        } else {
            Log.e("GOPREMIUM", "Unable to updateTermsOfPurchase!");
        }
    }

    /**
     * Maps a few ISO 8601 period strings to words; any other value, such as P2W, is returned
     * unchanged.
     */
    private String getReadablePeriod(String periodStr) {
        String period = periodStr;

        // Strings are parts of ISO 8601 durations
        switch (periodStr) {
            case "P1M":
                period = "month";
                break;
            case "P3M":
                period = "quarter";
                break;
            case "P6M":
                period = "half-year";
                break;
            case "P1Y":
                period = "year";
                break;
            case "P1D":
                period = "day";
                break;
            case "P1S":
                period = "second";
                break;
        }

        return period;
    }

    private TermsAndConditions mTandcView;
    private TermsAndConditions mPrivacyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    @Override
    public void onBackPressed() {
        // The terms overlay is closed first, then the privacy overlay; only when neither is
        // visible does back leave the activity.
        if (mTandcView != null && mTandcView.getVisibility() == View.VISIBLE){
            mTandcView.setVisibility(View.GONE);
        } else if (mPrivacyView != null && mPrivacyView.getVisibility() == View.VISIBLE) {
            mPrivacyView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
