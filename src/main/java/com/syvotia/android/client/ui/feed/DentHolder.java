/*
 * Binds one dent to its row views and carries the row's interactions. FeedAdapter calls onBind,
 * which stores the dent, fills the shared views, lets the subclass fill its preview, then sets the
 * checkbox from the adapter's selection. Row taps go back to the adapter, the tag button opens the
 * tagging screen, and the map button pushes this dent's filter and switches to the places view.
 * Tag editing works on mTagEntries, the set of dents whose tags are shown, so one holder can show
 * and edit the tags of several dents.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchTokenView;
import com.syvotia.android.client.ui.tagging.TaggingActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feed row for one dent: title, time, provider icon, selection box, tag and map buttons and the
 * dent's tags. Subclasses fill in the preview of their content type.
 */
public abstract class DentHolder extends FeedHolder {
    DentEntry mDentEntry;
    FeedAdapter mAdapter;
    TextView mTitle;
    FeedDateText mDate;
    ImageView mProviderImage;
    CheckBox mSelectBox;
    View mSelectContainer;
    ViewGroup mTagContainer;
    Collection<DentEntry> mTagEntries = new ArrayList<>();
    /** Tags show their delete button; set by the tagging screens' holders. */
    boolean mTagEditMode;
    /**
     * Bumped on each bind; a bitmap callback only applies if the number it captured is still
     * current.
     */
    private int mProviderImageSequenceNumber = 0;

    /** Runs when the tag button is pressed: opens the tagging screen for this dent. */
    public View.OnClickListener mTagEditListener;
    /** Runs when a tag is pressed in edit mode; the tagging screens set it. */
    public View.OnClickListener mTagDeleteListener;
    public View hashtag;
    public View mapView;

    public DentHolder(ViewGroup itemView) {
        this(itemView, false);
    }

    /**
     * A header row has none of the dent views, only its selection box.
     */
    public DentHolder(ViewGroup itemView, boolean isHeader) {
        super(itemView);
        mSelectContainer = itemView.findViewById(R.id.select_container);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be -1 while the row is being laid out; onItemClick
                // discards positions out of range.
                if (mAdapter != null) mAdapter.onItemClick(DentHolder.this, getAdapterPosition());
            }
        });
        // Header rows leave mTitle, mSelectBox and the others null, which is why setSelectedState
        // and setSelectionMode check for null.
        if (isHeader) return;

        mTitle = (TextView) itemView.findViewById(R.id.title);
        mDate = (FeedDateText) itemView.findViewById(R.id.date_updated);
        mProviderImage = (ImageView) itemView.findViewById(R.id.provider_origin_image);
        mSelectBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        mTagContainer = (ViewGroup) itemView.findViewById(R.id.tag_container);
        hashtag = itemView.findViewById(R.id.hashtag);
        mapView = itemView.findViewById(R.id.map_view);

        hashtag.setBackgroundResource(R.drawable.tag_icon);
        // A field rather than a fixed listener, so the tagging screens can swap the tag button's
        // behaviour; the button below looks the field up on each click.
        mTagEditListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaggingActivity.startActivity(DentHolder.this);
            }
        };
        hashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTagEditListener.onClick(v);
            }
        });

        mapView.setBackgroundResource(R.drawable.app_view_locations_icon_android108x108);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drills down to this dent and shows it on the map.
                PQFViewController.filterHandler.push(mDentEntry.getInDentIdFilter());
                PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.PLACES, true);
            }
        });
    }

    abstract void setDentPreviewData();

    public DentEntry getDentEntry() {
        return mDentEntry;
    }

    @Override
    public void onBind(FeedAdapter adapter, int position) {
        mAdapter = adapter;
        // The dent must be stored first, since setDentPreviewData reads mDentEntry.
        setSubViewType(adapter.getSubviewType(), (DentEntry) adapter.getItem(position), position);
        setDentPreviewData();
        setSelectedState();
    }

    /**
     * Binds the parts every dent row shares. Tags show only in the DETAILED view.
     */
    void setSubViewType(FeedAdapter.SubviewType subviewType, DentEntry dentEntry, int position) {
        mDentEntry = dentEntry;
        mTitle.setText(dentEntry.getTitle());
        mDate.setSeconds(dentEntry.getSeconds());
        // The map button only appears for dents with a location.
        mapView.setVisibility(dentEntry.isNullLocation() ? View.GONE : View.VISIBLE);
        mTagContainer.setVisibility(subviewType == FeedAdapter.SubviewType.DETAILED ? View.VISIBLE : View.GONE);
        // Resets mTagEntries to this dent alone, so a recycled row never edits the previous dent's
        // tags.
        setupTags(Collections.singletonList(dentEntry));

        // Example: bind dent A (number 1), rebind to B (number 2); A's icon arriving late carries
        // 1 and is ignored.
        final int sequenceNumber = ++mProviderImageSequenceNumber;
        // Cleared first so the previous dent's icon never shows while loading or when there is no
        // digest.
        mProviderImage.setImageDrawable(null);
        if (dentEntry.getProviderOriginDigest() != null) {
            OS.i().getBitmap(dentEntry.getProviderOriginDigest(), dentEntry.getProviderOriginUrl(), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean fromCache) {
                    if (sequenceNumber != mProviderImageSequenceNumber || bitmap == null) return;
                    mProviderImage.setImageBitmap(bitmap);
                }
            }, null, OS.BitmapType.RawBitmap, true);
        }
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
        // The container is looked up before the header check, so headers can also hide or show
        // their selection box.
        if (mSelectContainer != null) mSelectContainer.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    protected void setSelectedState() {
        if (mSelectBox != null && mAdapter != null) mSelectBox.setChecked(mAdapter.isSelected(mDentEntry));
    }

    protected void refresh() {
        // Rebinding the time makes relative text age, for example "5 min ago" becoming "6 min
        // ago".
        if (mDentEntry != null) mDate.setSeconds(mDentEntry.getSeconds());
        if (mSelectionMode) setSelectedState();
    }

    /**
     * Shows the tags of the given dents, each name and value once.
     */
    public void setupTags(Collection<DentEntry> entries) {
        // Kept so addTag and removeTag can rebuild the same set of dents.
        mTagEntries = entries;
        mTagContainer.removeAllViews();
        HashSet<String> shown = new HashSet<>();
        for (DentEntry entry : entries) {
            JSONArray tokens = entry.getSearchTokens();
            if (tokens == null) continue;
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject token = tokens.optJSONObject(i);
                // Name and value joined by a newline form the key, and HashSet.add is false for a
                // repeat: two dents tagged name color, value red show one tag. Missing names or
                // values count as empty strings.
                if (token == null || !shown.add(token.optString("name") + "\n" + token.optString("value"))) continue;
                View tagView = SearchTokenView.create(token, true, mTagEditMode);
                if (mTagEditMode) tagView.setOnClickListener(mTagDeleteListener);
                mTagContainer.addView(tagView);
            }
        }
    }

    void addTag(String name, String value, String displayValue) {
        // The tag goes only on the bound dent, but all of mTagEntries are redrawn; nothing is
        // redrawn when addTag reports no change.
        if (mDentEntry.addTag(name, value, displayValue)) setupTags(mTagEntries);
    }

    public void removeTag(String name, String value) {
        for (DentEntry entry : mTagEntries) {
            // Removed from every dent shown, matching the merged view setupTags built.
            entry.removeSearchToken(name, value);
        }
        setupTags(mTagEntries);
    }
}
