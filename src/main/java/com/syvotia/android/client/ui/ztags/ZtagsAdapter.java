/*
 * Binds the ztags JSON array to RecyclerView rows, each showing a name and a line of counts.
 * setJSONArray swaps in a new array and redraws every row. A tap on a row opens ZtagsDetailedView
 * for that ztag in R.id.container, on the back stack, so Back returns to the list.
 */
package com.syvotia.android.client.ui.ztags;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per ztag of the getztags answer: its name and counts. A tap opens the ztag's detail in
 * the host's container.
 */
public class ZtagsAdapter extends RecyclerView.Adapter<ZtagsAdapter.ZtagHolder> {
    Context mContext;
    /**
     * Starts empty, so the list shows no rows until setJSONArray is called.
     */
    JSONArray mZtags = new JSONArray();

    public ZtagsAdapter(Context context) {
        mContext = context;
    }

    /**
     * The whole array is replaced; no per-row change is reported.
     */
    public void setJSONArray(JSONArray ztags) {
        mZtags = ztags;
        notifyDataSetChanged();
    }

    class ZtagHolder extends RecyclerView.ViewHolder {
        TextView mName;
        TextView mCounts;

        ZtagHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.ztag_name);
            // Typefaces are set once, when the holder is created, not on every bind.
            mName.setTypeface(ZynappStyle.FontBold());
            mCounts = itemView.findViewById(R.id.ztag_counts);
            mCounts.setTypeface(ZynappStyle.FontRegular());
        }
    }

    @Override
    public ZtagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ZtagHolder(LayoutInflater.from(mContext).inflate(R.layout.ztags_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ZtagHolder holder, int position) {
        final JSONObject ztag = mZtags.optJSONObject(position);
        // optInt gives 0 for a missing count; both counts are kept as strings for the text and for
        // the detail screen.
        final String footprints = String.valueOf(ztag.optInt("footprints"));
        final String providerCount = String.valueOf(ztag.optInt("providerCount"));
        holder.mName.setText(DarcyUtils.optString(ztag, "name"));
        // For example, 12 footprints and 3 providers read "12 footprints from 3 providers".
        holder.mCounts.setText(footprints + " footprints from " + providerCount + " providers");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ZtagsDetailedView.newInstance(DarcyUtils.optString(ztag, "id"), providerCount, footprints))
                        .addToBackStack(null).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the current array; reading ztags by position relies on it being an
        // array of objects.
        return mZtags.length();
    }
}
