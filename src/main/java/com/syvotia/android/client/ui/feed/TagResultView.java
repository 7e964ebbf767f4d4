/*
 * Supplies ResultView with the tag-specific layouts, dot position and color, and fills each tag
 * row with its name and an icon chosen by category.
 */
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
    /**
     * Text comes from holder.mEntry while the two switches read the entry argument.
     */
    void onBind(ViewHolder holder, DeetEntry entry) {
        TextView tv = (TextView) holder.mView.findViewById(R.id.text);
        // A null mDeetName throws here.
        switch (entry.mDeetName) {
            // This deet name wraps the name in asterisks, e.g. Foo becomes *Foo*.
            case "tagmalte":
                tv.setText("*" + holder.mEntry.mFullName + "*");
                break;
            default:
                tv.setText(holder.mEntry.mFullName);
                break;
        }
        // A null mDeetCategory throws here.
        switch (entry.mDeetCategory) {
            // Category "2" gets the auto icon; every other category gets the plain tag icon.
            case "2":
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon_auto);
                return;
            default:
                holder.mView.findViewById(R.id.icon).setBackgroundResource(R.drawable.tag_icon);
                return;
        }
    }
}
