package com.syvotia.android.client.ui;

/* Base of the screens that set their own toolbar as support action bar (settings).
 */
public abstract class AbstractDidiMainActivity extends ZynappActivity {
}
