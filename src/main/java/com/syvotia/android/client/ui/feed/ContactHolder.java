/*
 * Fills a contact-feed row from mDentEntry with its content as text and an optional rounded person
 * image. When there is no image the image view is hidden.
 */
package com.syvotia.android.client.ui.feed;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

public class ContactHolder extends DentHolder {
    private TextView textContent;
    private ImageView personImage;

    public ContactHolder(ViewGroup itemView) {
        super(itemView);
        textContent = (TextView) itemView.findViewById(R.id.text_content);
        personImage = (ImageView) itemView.findViewById(R.id.person_image);
    }

    @Override
    public void setDentPreviewData() {
        // Clears any compound icon set earlier on this TextView, so only the text shows.
        textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        if (mDentEntry.getContent() != null) {
            textContent.setText(mDentEntry.getContent());
        }
        // As in the call row, visibility is set either way, so a reused view never keeps an
        // earlier contact's picture.
        if (mDentEntry.getImage() != null) {
            RoundedBitmapDrawable drawable = ImageUtils.getRoundedBitmapDrawable(personImage.getContext(),
                    mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(drawable);
        } else {
            personImage.setVisibility(View.GONE);
        }
    }
}
