/*
 * Binds a text-style feed entry: documents show a file icon with no text, other entries show their
 * content formatted by content type, and the person image appears only when the entry has one.
 * setContent parses call-log and SMS JSON into a short line of text and shows any other type as
 * raw text.
 */
package com.syvotia.android.client.ui.feed;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TextHolder extends DentHolder {

    public ImageView personImage;
    public TextView textContent;

    public RelativeLayout textContentLayout;

    public TextHolder(ViewGroup rootView) {
        super(rootView);

        textContent = (TextView) rootView.findViewById(R.id.text_content);
        personImage = (ImageView) rootView.findViewById(R.id.person_image);
        this.textContentLayout = (RelativeLayout) rootView.findViewById(R.id.text_content_layout);
    }

    @Override
    public void setDentPreviewData() {
        // getCategory() must not be null, as equals is called on it.
        if (mDentEntry.getCategory().equals("document")) {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.file_icon_halfsize, 0, 0);
            textContent.setText("");
        }
        else {
            // Clears any icon left by an earlier document bind, and any text, since holders are
            // reused.
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            textContent.setText("");

            if(mDentEntry.getContent() != null)
                setContent(mDentEntry.getContent(), mDentEntry.getContentType());
        }

        if(mDentEntry.getImage() != null) {
            RoundedBitmapDrawable roundedBitmap = ImageUtils.getRoundedBitmapDrawable(personImage.getContext(), mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(roundedBitmap);
        }
        else {
            personImage.setVisibility(View.GONE);
        }
    }

    /**
     * Any JSONException, from unparseable JSON or a missing key, is only logged; the text view
     * then keeps the empty text set by the caller.
     */
    private void setContent(String contentStr,  String contentType) {
        try {
            JSONObject content;
            String text;

            // A null contentType takes the default branch.
            switch (contentType == null ? "" : contentType) {
                // Calendar content leaves the text empty.
                case "application/calendar+json":
                    // Implement if necessary
                    break;
                case "application/x.call-log":
                    content = new JSONObject(contentStr);

                    String peer = "";

                    // Both branches read the same peer key; a missing type or peer key throws and
                    // leaves the text empty.
                    if (content.getLong("type") == 2) { // outgoing
                        peer = content.getString("peer");
                    } else {
                        peer = content.getString("peer");
                    }
                    long callDurationSeconds = content.getLong("duration");
                    // Splits the duration into hours, minutes and seconds; e.g. 3725 s gives 1, 2
                    // and 5 and is shown as 01:02:05, while hours of 100 or more print with more
                    // digits.
                    int sHour = (int) (callDurationSeconds / (60*60));
                    int sMin = (int) (callDurationSeconds % (60 * 60) / 60);
                    int sSec = (int) (callDurationSeconds % 60);
                    text = peer + " " + String.format("%02d:%02d:%02d", sHour, sMin, sSec);
                    textContent.setText(text);
                    break;
                case "application/x.sms":
                    content = new JSONObject(contentStr);
                    if (content.has("content")) {
                        text = content.getString("content");
                    }
                    else {
                        text = "";
                    }
                    // A missing or non-boolean inbound key throws here, before any text is set.
                    content.getBoolean("inbound");
                    // Shows at most the first 100 characters of the message.
                    text = text.substring(0, Math.min(text.length(), 100));
                    textContent.setText(text);
                    break;
                default:
                    // Unknown or null types show the content string unchanged.
                    textContent.setText(contentStr);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
