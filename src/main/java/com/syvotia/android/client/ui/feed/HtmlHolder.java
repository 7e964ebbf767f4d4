/*
 * Shows a feed entry's content as HTML in a WebView or as plain text in a TextView.
 * setDentPreviewData hides both views and then picks one of two paths. For system entries, raw
 * bytes are fetched through OS.i().getData and shown as HTML. For other entries, a JSON reply is
 * fetched whose base64 "content" goes through loadWebView or loadTextView, depending on
 * "contentType"; both drop the Subject and Date headers. Both paths bump both sequence counters,
 * so a late reply from either path is ignored once the reused holder has started another request.
 */
package com.syvotia.android.client.ui.feed;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class HtmlHolder extends DentHolder
{
	/**
	 * Hidden in the LIST subview and shown otherwise; see setSubViewType.
	 */
	private RelativeLayout       fullTextLayout;
	private WebView              htmlContent;
	private TextView             textContent;
	/**
	 * Each counter is compared by its request's callback against the value captured when that
	 * request was sent.
	 */
	private int                  mSystemDentRequestSequenceNumber  = 0;
	private int                  mTextOrHtmlRequestSequenceNumber  = 0;


	public HtmlHolder( ViewGroup itemView )
	{
		super( itemView );
		htmlContent   = (WebView) itemView.findViewById( R.id.html_text_content );
		fullTextLayout      = (RelativeLayout) itemView.findViewById( R.id.full_text_layout );

		// Mixed-content mode only exists from API 21. ALWAYS_ALLOW lets an HTTPS page load HTTP
		// sub-resources.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			htmlContent.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
		}

		textContent   = (TextView) itemView.findViewById( R.id.plain_text_content );
	}

	void setDentPreviewDataSystemDent()
	{
		int sequenceNumber = ++mSystemDentRequestSequenceNumber;
		// A text or HTML response still on its way no longer applies either.
		++mTextOrHtmlRequestSequenceNumber;
		OS.i().getData( mDentEntry.getDigest(), mDentEntry.getUrl(), new Presley.Listener<OS.Data>()
		{
			@Override
			public void onResponse( final OS.Data data, boolean fromCache )
			{
				// ignore responses to requests that have since been superseded
				if( sequenceNumber != mSystemDentRequestSequenceNumber )
					return;

				// The payload is taken to be UTF-8 HTML.
				String html = new String( data.getBytes(), StandardCharsets.UTF_8 );

				htmlContent.loadDataWithBaseURL( "", html, "text/html", "UTF-8" , "");
				htmlContent.setVisibility( View.VISIBLE );
			}
		});
	}

	private void loadWebView(String data) {
		String zynappStartHeaderTag = "<x-zynapp-headers>";
		String zynappEndHeaderTag = "</x-zynapp-headers>";

		// Break apart the content into pieces
		String headers = data.substring(data.indexOf(zynappStartHeaderTag) + zynappStartHeaderTag.length(), data.indexOf(zynappEndHeaderTag));

		// The rebuilt header block keeps its wrapper tags, so only the filtered divs inside it
		// change.
		String finalContent = zynappStartHeaderTag;

		// The tags that should be removed from the display
		ArrayList<String> tagsToRemove = new ArrayList<String>();
		tagsToRemove.add("<b>Subject:</b>");
		tagsToRemove.add("<b>Date:</b>");

		// For each of the individual header headers
		while(headers.indexOf("<div>") != -1) {
			// Adding 6, the length of "</div>", keeps the closing tag in the slice. For example,
			// "<div><b>Subject:</b> Hi</div><div><b>From:</b> A</div>" yields only the From div.
			String header = headers.substring(headers.indexOf("<div>"), headers.indexOf("</div>") + 6);
			headers = headers.substring(headers.indexOf("</div>") + 6);

			boolean containsTag = false;
			for(String tag : tagsToRemove) {
				if(header.contains(tag)) {
					containsTag = true;
					break;
				}
			}

			if(!containsTag) {
				finalContent += header;
			}
		}

		finalContent += zynappEndHeaderTag;

		// Everything after the header block is appended unchanged.
		finalContent += data.substring(data.indexOf(zynappEndHeaderTag) + zynappEndHeaderTag.length());

		htmlContent.loadDataWithBaseURL( "", finalContent, "text/html", "UTF-8", "" );
		htmlContent.setVisibility(View.VISIBLE);
	}

	private void loadTextView(String data) {

		// Break apart the content into pieces
		String finalContent = "";
		String subData;

		// For each of the individual header lines, up to the blank line ending the headers (an
		// empty body has none)
		if(!data.equals("")) do {
			// Adding 2 keeps the "\r\n" in the slice. For "Subject: Hi\r\nFrom: A\r\n\r\nbody",
			// the passes are "Subject: Hi\r\n" (dropped), "From: A\r\n" and then the blank "\r\n"
			// (both kept, and the loop stops). Appending the rest gives "From: A\r\n\r\nbody".
			subData = data.substring(0, data.indexOf("\r\n") + 2);

			boolean containsTag = subData.startsWith("Subject:") || subData.startsWith("Date:");

			if(!containsTag) {
				finalContent += subData;
			}
			data = data.substring(data.indexOf("\r\n") + 2);
		} while(!subData.equals("\r\n") && !data.equals(""));

		// The body after the blank line is appended as is.
		finalContent += data;

		textContent.setText(finalContent);
		textContent.setVisibility(View.VISIBLE);
	}

	private void setDentPreviewDataTextOrHtml()
	{
		int sequenceNumber = ++mTextOrHtmlRequestSequenceNumber;
		// Nor does a system dent response still on its way.
		++mSystemDentRequestSequenceNumber;
		// Clears the previous entry's content, so a recycled row shows nothing stale while the new
		// reply is pending.
		textContent.setText( "" );
		htmlContent.loadUrl( "about:blank" );
		mDentEntry.getRemoteContent( new Response.Listener<JSONObject> () {
			@Override
			public void onResponse( JSONObject response )
			{
				if( sequenceNumber != mTextOrHtmlRequestSequenceNumber )
					return;

				// The reply carries its body base64-encoded under "content".
				byte[] contentBytes = Base64.decode( DarcyUtils.optString( response, "content" ), Base64.DEFAULT );
				String contentString = new String(contentBytes, StandardCharsets.UTF_8);
				String contentType = DarcyUtils.optString( response, "contentType" );

				// Only "text/html" goes to the WebView; any other type, including "text/plain", is
				// shown as plain text.
				switch(contentType) {
					case "text/html":
						loadWebView(contentString);
						break;
					case "text/plain":
					default:
						loadTextView(contentString);
						break;
				}
			}
		},
		new Response.ErrorListener() {
			// On error the failure is only logged, and both content views stay invisible.
			@Override
			public void onErrorResponse( VolleyError error )
				{ Log.d("DIDI", error.toString() ); }
		});
	}

	@Override
	public void setDentPreviewData()
	{
		// Both views stay hidden until a reply arrives; the chosen load method makes one of them
		// visible.
		textContent.setVisibility( View.INVISIBLE );
		htmlContent.setVisibility( View.INVISIBLE );

		if( mDentEntry.isZynappSystemDent() )
			setDentPreviewDataSystemDent();
		else
			setDentPreviewDataTextOrHtml();
	}


	@Override
	void setSubViewType( FeedAdapter.SubviewType subviewType, DentEntry dentEntry, int position )
	{
		super.setSubViewType( subviewType, dentEntry, position );
		fullTextLayout.setVisibility( subviewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE );
	}
}
