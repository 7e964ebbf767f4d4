/*
 * Supplies provider statistics JSON objects to a RecyclerView, one row for each provider.
 * setJSONArray replaces the list and rebinds all rows. Binding fills in the name, an image fetched
 * by digest, and the first three counts from the provider's "statistics" array.
 */
package com.syvotia.android.client.ui.statistics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.StatisticsHolder>
{
    private ArrayList<JSONObject> mProviders = new ArrayList<>();

    @Override
    public int getItemCount()
    {
        return mProviders.size();
    }

    public void setJSONArray(JSONArray providers )
    {
        // Clearing first means each call replaces the list rather than adding to it;
        // notifyDataSetChanged then rebinds every row.
        mProviders.clear();
        for (int i = 0; i< providers.length(); i++)
        {
            mProviders.add(providers.optJSONObject(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public StatisticsAdapter.StatisticsHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated without a parent, so the layout root's own layout params are not resolved
        // against the RecyclerView.
        View row  = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistics_row_layout, null);
        return new StatisticsHolder(row);
    }

    @Override
    public void onBindViewHolder(final StatisticsHolder holder, final int position)
    {

        final JSONObject statistics = mProviders.get(position);
        String imageDigest = DarcyUtils.optString(statistics, "imageDigest");
        // An earlier provider's image is cleared. The image is requested only when an imageDigest
        // is present. getBitmap receives the digest together with imageURL.
        holder.providerImage.setBackground(null);
        if (imageDigest != null) {
            // Position is captured as final so the callback, which may run later, can compare it
            // with the position the holder shows by then.
            OS.i().getBitmap(imageDigest, DarcyUtils.optString(statistics, "imageURL"), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean immediate) {
                    // A null bitmap, or a row bound since to another provider, is left alone.
                    if (response == null || holder.getAdapterPosition() != position) {
                        return;
                    }

                    holder.providerImage.setBackground(new BitmapDrawable(holder.providerImage.getResources(), response));
                }
            }, null, OS.BitmapType.RawBitmap, true);
        }
        holder.providerName.setText(DarcyUtils.optString(statistics, "displayName"));
        // The first three entries of "statistics" fill the three totals, each as the value's text
        // followed by " items"; for example, 12 shows "12 items".
        final JSONArray array = statistics.optJSONArray("statistics");

        holder.total1.setText(array.opt(0).toString() + " items");
        holder.total2.setText(array.opt(1).toString() + " items");
        holder.total3.setText(array.opt(2).toString() + " items");
    }

    /**
     * Caches the row's image view, name and three total text views so that binding does not look
     * them up again.
     */
    public class StatisticsHolder extends RecyclerView.ViewHolder
    {
        View providerImage;
        TextView providerName;
        TextView total1;
        TextView total2;
        TextView total3;

        public StatisticsHolder(View view)
        {
            super(view);
            providerImage = view.findViewById(R.id.provider_image);
            providerName = (TextView) view.findViewById(R.id.provider_name);
            total1 = (TextView) view.findViewById(R.id.total1b);
            total2 = (TextView) view.findViewById(R.id.total2b);
            total3 = (TextView) view.findViewById(R.id.total3b);
        }
    }
}
