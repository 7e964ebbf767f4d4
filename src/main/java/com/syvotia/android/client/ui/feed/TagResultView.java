package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class TagResultView extends ResultView {
    public TagResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float getDotVerticalPosition() { return 0.5f; }
    int getButtonLayoutId() { return R.layout.tag_item_button; }
    int getItemViewId() { return R.layout.tag_result_item; }
    int getColor() { return 0xff347591; }
    void onBind(ViewHolder holder, DeetEntry entry) {
        TextView tv = (TextView) holder.mView.findViewById(R.id.text);
        String part = entry.mDeetName;
        byte b = -1;
        // A matching hash alone is not enough, because different strings can share one; equals
        // confirms the match. A null mDeetName throws here.
        switch (part.hashCode()) {
            case -751456657:
                if (part.equals("tagmalte")) {
                    b = 0;
                    break;
                }
                break;
        }
        switch (b) {
            case 0:
                // "tagmalte" entries show the full name wrapped in asterisks. The name comes from
                // holder.mEntry, not from entry.
                tv.setText("*" + holder.mEntry.mFullName + "*");
                break;
            default:
                tv.setText(holder.mEntry.mFullName);
                break;
        }
        String category = entry.mDeetCategory;
        byte b2 = -1;
        // A one-character string's hashCode equals its char value, so case '2' catches "2". A null
        // mDeetCategory throws here.
        switch (category.hashCode()) {
            case '2':
                if (category.equals("2")) {
                    b2 = 0;
                    break;
                }
                break;
        }
        switch (b2) {
            case 0:
                // Category "2" gets the auto-tag icon; every other category gets the plain one.
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon_auto);
                return;
            default:
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon);
                return;
        }
    }
}
