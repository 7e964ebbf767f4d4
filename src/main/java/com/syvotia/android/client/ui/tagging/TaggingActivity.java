/*
 * Hosts the tagging screen, showing either the single-dent EditTagFragment or the MultiTagFragment
 * for an adapter's selection. Each startActivity overload stores its argument and the type in
 * static fields, then launches this activity from the PQFActivity instance. onCreate reads those
 * fields to pick the fragment.
 */
package com.syvotia.android.client.ui.tagging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedAdapter;

public class TaggingActivity extends AppCompatActivity {
    /**
     * Decides which fragment onCreate adds.
     */
    public enum Type{SINGLE, MULTI}
    /**
     * The holder, adapter and type are passed through static fields because the Intent carries no
     * extras. A startActivity overload must run before onCreate, which finishes without one.
     */
    static DentHolder mHolder;
    static FeedAdapter mAdapter;
    static Type mType;


    public static void startActivity(DentHolder holder) {
        mHolder=holder;
        mType=Type.SINGLE;
        PQFActivity.getInstance().startActivity(new Intent(PQFActivity.getInstance(), TaggingActivity.class));
    }




    /**
     * Only mAdapter and mType change here. A holder left from an earlier single call stays in
     * mHolder but is ignored while mType is MULTI.
     */
    public static void startActivity(FeedAdapter adapter) {
        mAdapter=adapter;
        mType=Type.MULTI;
        PQFActivity.getInstance().startActivity(new Intent(PQFActivity.getInstance(), TaggingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout);
        if (mType == null) {
            // The process was started again: what startActivity handed over is gone.
            finish();
            return;
        }

        // After a recreation the fragment manager already holds the fragment, so a fragment is
        // added only on a first start.
        if (savedInstanceState == null) {
            switch (mType) {
                case SINGLE:
                    getSupportFragmentManager().beginTransaction().add(R.id.container, EditTagFragment.newInstance(mHolder)).commit();
                    break;
                case MULTI:
                    getSupportFragmentManager().beginTransaction().add(R.id.container,MultiTagFragment.newInstance(mAdapter)).commit();
                    break;
            }
        }
        // The keyboard stays hidden when the window opens; MultiTagFragment toggles it itself
        // after a search.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
