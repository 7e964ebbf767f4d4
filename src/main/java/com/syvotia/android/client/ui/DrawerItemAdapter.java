package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;
import com.syvotia.android.client.ui.statistics.StatisticsActivity;
import com.syvotia.android.client.ui.ztags.ZtagsActivity;

/**
 * The entries of the side drawer: Statistics, Settings, Apps, Account and, when the "ztags" preference is
 * on, Ztags. The Apps entry carries the badge that summarises the drawer badges.
 */
public class DrawerItemAdapter {

    public View mAppsBadge;

    public void fillLinearLayout(LinearLayout layout) {
        layout.removeAllViews();

        addItem(layout, R.string.drawer_statistics, new Intent(layout.getContext(), StatisticsActivity.class));
        addItem(layout, R.string.drawer_settings, new Intent(layout.getContext(), DynamicSettingsActivity.class));
        View apps = addItem(layout, R.string.drawer_apps, null);
        mAppsBadge = apps.findViewById(R.id.drawer_item_badge);
        addItem(layout, R.string.drawer_account, null);
        if (ZynappActivity.getPrefs().getBoolean("ztags", false)) {
            addItem(layout, R.string.drawer_ztags, new Intent(layout.getContext(), ZtagsActivity.class));
        }
    }

    /**
     * A null intent opens the providers view, or the account page (PIN lock, log out).
     */
    View addItem(LinearLayout layout, int titleId, final Intent intent) {
        View row = LayoutInflater.from(layout.getContext()).inflate(R.layout.drawer_item, layout, false);
        TextView title = (TextView) row.findViewById(R.id.drawer_item_text);
        title.setText(titleId);
        title.setTypeface(ZynappStyle.FontRegular());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (intent == null) {
                    ProviderSettingsActivity.startActivity(context, titleId == R.string.drawer_account ? ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY : ProviderSettingsActivity.Mode.APP_VIEW);
                } else {
                    context.startActivity(intent);
                }
                ZynappActivity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PQFActivity.mDrawerLayout != null) {
                            PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                        }
                    }
                }, 250);
            }
        });
        layout.addView(row);
        return row;
    }
}
