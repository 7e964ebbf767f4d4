/*
 * Tells the user an upgrade is needed and offers to open the app's store listing or to dismiss.
 * Either button closes the activity.
 */
package com.syvotia.android.client.upgrade;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syvotia.android.client.R;

/**
 * Shown when the server asks for a newer client: it says so and opens the app's store page.
 */
public class UpgradeActivity extends AppCompatActivity {

    public static void startActivity(Context context) {
        // Started from any Context; a Context that is not an activity may need
        // FLAG_ACTIVITY_NEW_TASK, which is not set here.
        Intent i = new Intent(context, UpgradeActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        findViewById(R.id.upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme opens the listing for this package in a store app. With no
                    // app to handle it, the exception is swallowed and the screen still closes.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                }
                finish();
            }
        });

        findViewById(R.id.upgrade_later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without upgrading and returns to the previous screen.
                finish();
            }
        });
    }
}
