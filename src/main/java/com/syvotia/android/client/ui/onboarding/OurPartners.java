/*
 * Adds no behaviour of its own. It only gives the layout a distinct TermsAndConditions type to
 * inflate with its own attributes.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The partners overlay of the account form: a terms screen whose title, icon and page come from
 * its layout attributes.
 */
public class OurPartners extends TermsAndConditions {
    public OurPartners(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
