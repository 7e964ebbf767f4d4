/*
 * Fills a call-feed row from the inherited mDentEntry, either with a file icon for document
 * entries or with preview text chosen by the entry's content type. The person image is drawn as a
 * rounded bitmap when the entry has one and hidden when it does not. Every branch resets what it
 * owns, both the icon and the text, and the image's visibility, so a row first filled by one entry
 * shows nothing of it after being filled by another.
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

public class CallHolder extends DentHolder {
    /**
     * Looked up once in the constructor, so binding never searches the view tree again.
     */
    public TextView textContent;
    public ImageView personImage;
    public RelativeLayout textContentLayout;

    public CallHolder(ViewGroup itemView) {
        super(itemView);
        textContent = (TextView) itemView.findViewById(R.id.text_content);
        personImage = (ImageView) itemView.findViewById(R.id.person_image);
        textContentLayout = (RelativeLayout) itemView.findViewById(R.id.text_content_layout);
    }

    @Override
    public void setDentPreviewData() {
        // A "document" entry gets only the icon, placed in the top slot (start, top, end, bottom),
        // with its text cleared.
        if (mDentEntry.getCategory().equals("document")) {
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.file_icon_halfsize, 0, 0);
            textContent.setText("");
        } else {
            // Removes any file icon and text left on this view by an earlier entry.
            textContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            textContent.setText("");
            if (mDentEntry.getContent() != null) {
                setContent(mDentEntry.getContent(), mDentEntry.getContentType());
            }
        }
        // Visibility is set on both paths because the same view serves entry after entry, and GONE
        // also frees the image's space in the layout.
        if (mDentEntry.getImage() != null) {
            RoundedBitmapDrawable drawable = ImageUtils.getRoundedBitmapDrawable(personImage.getContext(),
                    mDentEntry.getImage());
            personImage.setVisibility(View.VISIBLE);
            personImage.setImageDrawable(drawable);
        } else {
            personImage.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the preview text by content type. Each branch parses before it calls setText, so a
     * JSONException leaves the text empty and only logs.
     */
    private void setContent(String content, String contentType) {

        try {
            //TODO: move contentType as constants
            switch (contentType) {
                case "application/calendar+json":
                    //TODO: deal with Calendar
                    break;
                case "application/x.sms":
                    // SMS payload: a missing "content" key leaves the text empty, but "inbound" is
                    // required, and getBoolean throws when it is absent, so the row stays blank.
                    JSONObject contentJson = new JSONObject(content);
                    String text = "";
                    if(contentJson.has("content")) {
                        text = contentJson.getString("content");
                    }
                    boolean isReceived = contentJson.getBoolean("inbound");
                    // The text is cut to at most 100 characters: 250 characters keep the first
                    // 100, while 40 keep all 40.
                    text = text.substring(0, Math.min(text.length(), 100));
                    textContent.setText(text);
                    break;
                case "application/x.call-log":
                    JSONObject logJson = new JSONObject(content);
                    // "type" and "peer" are required too, since getLong and getString throw on a
                    // missing key, and the catch below then leaves the text empty.
                    long type = logJson.getLong("type");
                    if (type == 2) {
                        //TODO: Outgoing
                    }
                    String peer = logJson.getString("peer");
                    long dur = logJson.getLong("duration");
                    // Seconds split into h:m:s: with a duration of 3725, hours are 1, minutes are
                    // 125/60 = 2 and seconds are 5, giving "01:02:05". %02d sets only a minimum
                    // width, so 100 hours print as "100".
                    int hours = (int) (dur / 3600);
                    int minutes = (int) ((dur % 3600) / 60);
                    int seconds = (int) (dur % 60);
                    String duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    textContent.setText(peer + " " + duration);
                    break;
                default:
                    // Any other content type shows the raw content string unchanged.
                    textContent.setText(content);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
