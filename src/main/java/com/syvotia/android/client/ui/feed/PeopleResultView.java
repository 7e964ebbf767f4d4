/*
 * Binds each row of the people strip. The name is set at once, and the picture is fetched
 * asynchronously, cropped to a circle and applied only if the row still holds the same person. The
 * small getters supply the dot position, layouts and colour that ResultView asks for.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

/**
 * Strip of the people found in the feed: each with a round picture, when it has one, and its
 * name.
 */
public class PeopleResultView extends ResultView {
    public PeopleResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float getDotVerticalPosition() { return 0.5f; }
    int getButtonLayoutId() { return R.layout.tag_item_button; }
    int getItemViewId() { return R.layout.people_result_item; }
    int getColor() { return ZynappStyle.Colors("contact"); }

    void onBind(final ViewHolder holder, final DeetEntry entry) {
        ((TextView) holder.mView.findViewById(R.id.text)).setText(entry.mFullName);
        final ImageView icon = (ImageView) holder.mView.findViewById(R.id.icon);
        // The old bitmap is cleared first, so a recycled row never keeps the previous person's
        // face while the new one loads. If this person has no image digest, the row stays blank.
        icon.setImageBitmap(null);
        if (entry.mImageDigest == null) return;
        OS.i().getBitmap(entry.mImageDigest, entry.mImageURL, new Presley.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap, boolean fromCache) {
                // The holder may show another person by now.
                if (bitmap != null && holder.mEntry == entry) icon.setImageBitmap(bitmap);
            }
        }, new OS.BitmapProcess() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                // The crop runs in the fetch's process step, so the listener above receives the
                // already rounded bitmap.
                return ImageUtils.getCircularBitmap(bitmap, 128);
            }
        }, OS.BitmapType.RawBitmap, true);
    }
}
