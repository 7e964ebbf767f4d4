/*
 * Shows two settings lists on one screen: account settings loaded from the backend in one
 * container and a second list in another. Each fragment tracks its own pending changes. The Save
 * button asks both fragments to store and send their settings. The back key checks both for
 * unsaved edits before leaving. An "animate" intent extra, when present, is handed to the second
 * list so it can highlight one row.
 */
package com.syvotia.android.client.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.AbstractDidiMainActivity;
import com.syvotia.android.client.ui.ZynappStyle;

/*
    Settings screen with one dynamic fragment (account settings from the backend)
    and one static settings fragment.
 */

public class DynamicSettingsActivity extends AbstractDidiMainActivity {

    SettingsFragment dynamicFragment;
    SettingsFragment staticFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        final TextView header = findViewById(R.id.header);
        header.setTypeface(ZynappStyle.FontBold());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both fragments are added in separate transactions under the same "settings" tag. Each
        // one builds its own list of settings. Each replaces the copy that a recreated activity
        // gets back from its saved state, which would otherwise stay under the new one.
        dynamicFragment = new DynamicSettingsFragment();
        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.dynamic_container, dynamicFragment, "settings")
                            .commit();

        staticFragment = new StaticSettingsFragment();
        // getInt gives 0 when the extras lack the "animate" key, and that value is passed on as
        // the static fragment's argument.
        if (getIntent().getExtras() != null) {
            int animate = getIntent().getExtras().getInt("animate");
            Bundle args = new Bundle();
            args.putInt("animate", animate);
            staticFragment.setArguments(args);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.static_container, staticFragment, "settings")
                .commit();

        Button save = findViewById(R.id.save);
        save.setTypeface(ZynappStyle.FontRegular());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One press saves both lists; each fragment decides for itself what counts as
                // changed and where it is written.
                dynamicFragment.setPreferences();
                staticFragment.setPreferences();
            }
        });
    }

    @Override public void onBackPressed() {
        // A non-empty change array from either fragment means unsaved edits, so a dialog asks
        // first: Yes finishes the activity and No keeps it open. Calling getChanges here also
        // clears every setting's send flag while it builds the array.
        if(dynamicFragment != null && staticFragment != null &&
                (dynamicFragment.getChanges().length() != 0 || staticFragment.getChanges().length() != 0)) {
            new AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Are you sure you want to exit without saving the changes?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }else{
            super.onBackPressed();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_and_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item, including those from the inflated menu, is passed straight to the base activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
