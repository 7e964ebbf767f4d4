/*
 * Opens the moments screen over the main screen. startActivity stores the filter and counts in
 * static fields, renders the main screen's drawer layout to a bitmap and blurs a copy with
 * RenderScript, and only then launches this activity without animation. onCreate reads those
 * statics to fill the background views and labels. finish clears the bitmaps, onDestroy destroys
 * the RenderScript context, and a back press only switches MomentsView to its closing state.
 */
package com.syvotia.android.client.ui.moments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;

public class MomentsActivity extends AppCompatActivity {

    /**
     * Static so the launched instance can read them; they hold the values from the latest
     * startActivity call.
     */
    public static String mFilter;
    public static int mDentCount;
    public static int mSongCount;

    public static void startActivity(final Context context, String filter, int dentCount, int songCount) {
        mFilter = filter;
        mDentCount = dentCount;
        mSongCount = songCount;
        // The launch happens inside the snapshot callback, so onCreate finds both bitmaps set.
        PQFActivity.getInstance().renderViewToBitmap(
                PQFActivity.getInstance().findViewById(R.id.drawer_layout),
                4,
                new GoogleMap.SnapshotReadyCallback() {
            @Override public void onSnapshotReady(Bitmap snapshot) {
                mBackground = snapshot;
                // Same size as the snapshot, as copyTo requires matching dimensions.
                mBackgroundBlurred = Bitmap.createBitmap(mBackground.getWidth(), mBackground.getHeight(), Bitmap.Config.ARGB_8888);

                RenderScript rs = RenderScript.create(context);
                // Kept until the screen is destroyed, which releases it.
                mRenderScript = rs;

                Allocation input = Allocation.createFromBitmap(rs, mBackground);
                Allocation output = Allocation.createTyped(rs, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // ScriptIntrinsicBlur accepts radii of at most 25
                float blurRadius = ImageUtils.pxFromDp(8);
                if (blurRadius > 25) blurRadius = 25;

                script.setRadius(blurRadius);
                script.setInput(input);

                script.forEach(output);

                output.copyTo(mBackgroundBlurred);

                Intent intent = new Intent(context, MomentsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PQFActivity.getInstance().startActivity(intent);
                PQFActivity.getInstance().overridePendingTransition(0,0);
            }}
        );
    }

    static Bitmap mBackground;
    static Bitmap mBackgroundBlurred;
    static RenderScript mRenderScript;

    MomentsView mMomentsView;

    @Override public void finish() {
        mBackground = null;
        mBackgroundBlurred = null;
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * Destroys the blur's RenderScript context, and with it the allocations and script made in it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRenderScript != null) {
            mRenderScript.destroy();
            mRenderScript = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        setContentView(R.layout.momentsactivity);
        mMomentsView = findViewById(R.id.moments);
        // The view starts in its opening state when the screen is created.
        mMomentsView.mState = MomentsView.State.POPPING_UP;

        findViewById(R.id.background).setBackground(new BitmapDrawable(getResources(), mBackground));
        findViewById(R.id.blurred).setBackground(new BitmapDrawable(getResources(), mBackgroundBlurred));

        mMomentsView.mMomentsActivity = this;
        ((TextView) findViewById(R.id.description)).setText((new Filter(mFilter)).getFilterDescription());
        ((TextView) findViewById(R.id.song_count)).setText(String.format("- %d songs", mSongCount));
        ((TextView) findViewById(R.id.dent_count)).setText(String.format("- %d items", mDentCount));
        findViewById(R.id.chooser_share).setVisibility(View.VISIBLE);
        // Without songs the open button and its separator are hidden.
        if (mSongCount == 0) {
            findViewById(R.id.chooser_open).setVisibility(View.GONE);
            findViewById(R.id.seperator).setVisibility(View.GONE);
        }
    }

    @Override public void onBackPressed() {
        // Does not call super, so back does not finish the activity here; only MomentsView's state
        // changes.
        mMomentsView.mState = MomentsView.State.POPPING_DOWN;
    }
}
