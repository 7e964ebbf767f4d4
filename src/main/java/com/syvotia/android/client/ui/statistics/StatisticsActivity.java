/*
 * Shows per-provider statistics in a list, along with a storage usage bar. onCreate sets up the
 * RecyclerView and adapter before loadData, whose network callbacks fill both of them. The storage
 * bar is first drawn from the cached PQFActivity storage and is redrawn when a fresh value
 * arrives. In notification debug builds, recent messages are also listed as text.
 */
package com.syvotia.android.client.ui.statistics;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.R;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.premium.StorageSliderText;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import org.json.JSONArray;

public class StatisticsActivity extends ZynappActivity
{
    private RecyclerView mRecyclerView;
    private StatisticsAdapter mAdapter;

    /**
     * Called with both cached and fresh storage, so each call sets the bar completely, including
     * showing it again after it was hidden.
     */
    void configureStorageUI(Storage storage) {
        if (storage == null || PQFActivity.mFreePremiumState == PQFActivity.FreePremiumState.FREE) {
            findViewById(R.id.storage).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.storage).setVisibility(View.VISIBLE);
        View left = findViewById(R.id.storage_progress_left);
        View right = findViewById(R.id.storage_progress_right);
        // Zero width with weights makes the two bars share the row by fraction: used 0.25 and left
        // 0.75 give the left bar a quarter of the row, and both bars are 7 dp tall.
        LinearLayout.LayoutParams leftLayout = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), storage.getUsedFraction());
        LinearLayout.LayoutParams rightLayout = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), storage.getLeftFraction());
        left.setLayoutParams(leftLayout);
        right.setLayoutParams(rightLayout);
        ((StorageSliderText)findViewById(R.id.storage_used)).setText(storage.getStatsString());
        ((StorageSliderText)findViewById(R.id.storage_used)).setFraction(storage.getUsedFraction());
    }

    private void loadData()
    {
        // Drawing the cached value first keeps the bar filled while the fresh request is pending.
        configureStorageUI(PQFActivity.getInstance().mStorage);

        PQFActivity.getInstance().requestStorageUI(new Response.Listener<Storage>(){
            @Override
            public void onResponse(Storage response) {
                configureStorageUI(response);
            }
        });

        new GetStatisticsRequest(new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                // Providers of type 40 and 41 are dropped before the rest go to the adapter, which
                // replaces its whole list.
                JSONArray providers = new JSONArray();
                for (int i = 0; i< response.length(); i++)
                {
                    if (response.optJSONObject(i).optInt("providerType") != 40 && response.optJSONObject(i).optInt("providerType") != 41)
                        providers.put(response.optJSONObject(i));
                }
                mAdapter.setJSONArray(providers);
            }
        }, new Response.ErrorListener()
        {
            // An error leaves the list as it was.
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        }).addToQueue();

        if (BuildConfig.NOTIFICATION_DEBUG)
        {
            final LinearLayout container = (LinearLayout) findViewById(R.id.messagedebug);
            findViewById(R.id.messagedebug).setVisibility(View.VISIBLE);
            Message.getMessagesInOrder(new Response.Listener<Message[]>()
                {
                    @Override
                    public void onResponse(Message[] messages)
                {
                    // At most the first ten messages are listed, each showing a read flag (R or
                    // -), the raw id and the foreground title, separated by colons.
                    for (int i =0; i< messages.length && i < 10; i++)
                    {
                        Message message = messages[i];
                        TextView text = new TextView(StatisticsActivity.this);
                        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        text.setText(String.format("%s:%d:%s", message.isRead()?"R":"-", message.getRawMessageId(), message.getMessageTitleForeground()));
                        container.addView(text);
                    }
                }
            });
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_statistics);

        mRecyclerView = (RecyclerView) findViewById(R.id.statistics_list);

        mAdapter = new StatisticsAdapter();
        // The adapter has to be set before loadData, because its response handler calls mAdapter.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadData();
        findViewById(R.id.storage).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens only when storage is known, nothing is left and the limit is
                // positive; in any other case the tap does nothing.
                if (PQFActivity.getInstance().mStorage != null && PQFActivity.getInstance().mStorage.getLeft() == 0 && PQFActivity.getInstance().mStorage.getLimit() > 0) {
                    Storage.showDialog(StatisticsActivity.this);
                }
            }
        });
    }
}
