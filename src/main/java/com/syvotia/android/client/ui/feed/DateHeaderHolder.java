/*
 * Binds a day-header row in the feed, showing a date label built from the header entry's seconds
 * and a checkbox. The checkbox shows whether the adapter counts all, some or none of that day's
 * items as selected. onBind has to run first, since it stores the adapter, the header entry and
 * the checkbox that refresh and setSelectedState read.
 */
package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class DateHeaderHolder extends DentHolder {
    DateHeaderEntry mDateHeaderEntry;
    CheckBox mCheckBox;

    public DateHeaderHolder(ViewGroup itemView) {
        super(itemView, true);
    }

    @Override
    void setDentPreviewData() {
    }

    @Override
    public void onBind(FeedAdapter adapter, int position) {
        mAdapter = adapter;
        // The adapter's item at this position must be a DateHeaderEntry, or the cast throws
        // ClassCastException.
        DateHeaderEntry e = (DateHeaderEntry) adapter.getItem(position);
        mDateHeaderEntry = e;
        String text = CalendarUtils.getDateHeaderText(e.getSeconds());
        TextView dateText = (TextView) itemView.findViewById(R.id.date_text);
        dateText.setText(text);
        mCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        setSelectedState();
    }

    @Override
    protected void refresh() {
        String text = CalendarUtils.getDateHeaderText(mDateHeaderEntry.getSeconds());
        TextView dateText = (TextView) itemView.findViewById(R.id.date_text);
        dateText.setText(text);
        // Outside selection mode only the date label is redrawn, and the checkbox keeps its last
        // state.
        if (mSelectionMode) {
            setSelectedState();
        }
    }

    @Override
    protected void setSelectionMode(boolean selection) {
        super.setSelectionMode(selection);
    }

    @Override
    protected void setSelectedState() {
        // ALL draws a checked box at full opacity, and SOME draws a checked box at half opacity as
        // a partial mark. Any other result draws an unchecked box at full opacity.
        switch (mAdapter.isDaySelected(mDateHeaderEntry)) {
            case ALL:
                mCheckBox.setChecked(true);
                mCheckBox.setAlpha(1.0f);
                break;
            case SOME:
                mCheckBox.setChecked(true);
                mCheckBox.setAlpha(0.5f);
                break;
            default:
                mCheckBox.setChecked(false);
                mCheckBox.setAlpha(1.0f);
                break;
        }
    }
}
