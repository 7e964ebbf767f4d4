/*
 * Shows a location entry from GPX data fetched by the entry's digest and URL.
 * LocationDent.parseGpx parses the data. The title shows the start coordinates, and the text view
 * lists the start time and position, the optional end, and creator:version. A sequence counter
 * drops replies that arrive after the holder has been rebound.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.dent.LocationDent;
import com.syvotia.android.client.ui.ImageUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationHolder extends DentHolder
{
	private RelativeLayout       fullTextLayout;
	private WebView              htmlContent;
	private TextView             textContent;
	/**
	 * Captured by each request; a reply whose captured value no longer matches is discarded.
	 */
	private int                  mGpxRequestSequenceNumber  = 0;


	public LocationHolder( ViewGroup itemView )
	{
		super( itemView );
		htmlContent   = (WebView) itemView.findViewById( R.id.html_text_content );
		fullTextLayout      = (RelativeLayout) itemView.findViewById( R.id.full_text_layout );
		// Fixes the full-text area at 60dp high, tall enough for the few detail lines.
		fullTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ImageUtils.pxFromDp(60)));

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			htmlContent.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
		}

		textContent   = (TextView) itemView.findViewById( R.id.plain_text_content );
	}

	@Override
	public void setDentPreviewData()
	{
		final int gpxRequestSequenceNumber = ++mGpxRequestSequenceNumber;
		textContent.setVisibility( View.VISIBLE );
		// An earlier track's details must not stay beside this one's title.
		textContent.setText( "" );
		// Only the TextView is used here; the WebView stays hidden.
		htmlContent.setVisibility( View.INVISIBLE );

		OS.i().getData( mDentEntry.getDigest(), mDentEntry.getUrl(), new Presley.Listener<OS.Data>() {
			@Override
			public void onResponse( final OS.Data data, boolean fromCache )
			{
				// ignore responses to requests that have since been superseded
				if( gpxRequestSequenceNumber != mGpxRequestSequenceNumber )
					return;

				// Monospace keeps the coordinate columns of the start and end lines aligned.
				textContent.setTypeface(Typeface.MONOSPACE);

				String gpxStr = new String( data.getBytes(), StandardCharsets.UTF_8 );

				LocationDent.Gpx      g  = LocationDent.parseGpx( gpxStr );
				// On a parse failure, the title says so and the text stays empty, having been
				// cleared above.
				if( g == null )
					mTitle.setText( "parse error" );
				else
				{
					double startLatitude  = g.start.getLatitude();
					double startLongitude = g.start.getLongitude();
					// Locale.US forces a decimal point. Start 52.1234567, 4.7654321 gives the
					// title "52.1234567, 4.7654321".
					String titleText = String.format( Locale.US, "%.7f, %.7f", startLatitude, startLongitude );
					mTitle.setText( titleText );
				}

				if( g != null )
				{
					// No time zone is set, so times are formatted in the device's default zone.
					SimpleDateFormat     df  = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
					String              text =
						"\n"
					+ df.format( g.start.getTime() ) + " "
					+ g.start.getLatitude() + " "
					+ g.start.getLongitude();

					// The end line is written only when the track has an end point.
					if( g.end != null )
					{
						text
					+=  "\n"
					+   df.format( g.end.getTime() ) + " "
					+   g.end.getLatitude()   + " "
					+   g.end.getLongitude();
					}

					text
				+=  "\n"
				+   g.creator
				+   ":"
				+   g.version;

					textContent.setText( text );
				}
			}
		});
	}

	@Override
	void setSubViewType( FeedAdapter.SubviewType subviewType, DentEntry dentEntry, int position )
	{
		super.setSubViewType( subviewType, dentEntry, position );
		// The detail area is hidden in the LIST subview.
		fullTextLayout.setVisibility( subviewType == FeedAdapter.SubviewType.LIST ? View.GONE : View.VISIBLE );
	}
}
