/*
 * Hosts the ztag screens in one frame, each fragment replacing the last in R.id.container.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappActivity;

/**
 * Host of the ztag screens: the list or intro first, then detail, create and edit fragments
 * replacing each other in R.id.container.
 */
public class ZtagsActivity extends ZynappActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any fragment is added to R.id.container.
        setContentView(R.layout.activity_frame_layout);

        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ZtagsIntroFragment()).commit();
    }
}
