/*
 * Binds a feed entry whose content is HTML: it hides both content views, fetches the entry's bytes
 * through OS by digest and URL, and shows them as UTF-8 HTML in a WebView. A per-holder sequence
 * number lets only the latest request of a recycled holder update the view.
 */
package com.syvotia.android.client.ui.feed;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;

public class SystemDentHolder extends DentHolder {
    private WebView htmlContent;
    private TextView textContent;
    private RelativeLayout fullTextLayout;

    private int mSystemDentRequestSequenceNumber = 0;

    public SystemDentHolder(ViewGroup rootView) {
        super(rootView);

        htmlContent = (WebView) rootView.findViewById(R.id.html_text_content);
        fullTextLayout = (RelativeLayout) rootView.findViewById(R.id.full_text_layout);
        // Mixed content mode exists only from API 21, so older versions keep the WebView default.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            htmlContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        textContent = (TextView) rootView.findViewById(R.id.plain_text_content);
    }

    @Override
    public void setDentPreviewData() {
        textContent.setVisibility(View.INVISIBLE);
        htmlContent.setVisibility(View.INVISIBLE);

        // Each bind takes a new number; responses carrying an older one come from a previous bind
        // of this reused holder and are dropped.
        final int sequenceNumber = ++mSystemDentRequestSequenceNumber;

        OS.i().getData(mDentEntry.getDigest(), mDentEntry.getUrl(), new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(OS.Data data, boolean fromCache) {
                if(sequenceNumber != mSystemDentRequestSequenceNumber) {
                    return;
                }

                // Cached and network responses take the same path; the text view stays hidden.
                htmlContent.loadDataWithBaseURL("", new String(data.getBytes(), StandardCharsets.UTF_8), "text/html", "UTF-8", "");
                htmlContent.setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    void setSubViewType(FeedAdapter.SubviewType subViewType, DentEntry dent, int position) {
        super.setSubViewType(subViewType, dent, position);
        // The full-text layout shows in every subview type except LIST.
        fullTextLayout.setVisibility(subViewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE);
    }

}
