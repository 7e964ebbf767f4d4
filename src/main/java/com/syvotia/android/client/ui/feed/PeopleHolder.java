/*
 * Feed row that shows the people results held in the adapter's FeedCache. onBind registers the
 * holder with the cache and binds the PeopleResultView to the cache's people deets. A GOT_PEOPLE
 * event rebinds the view, and recycling unregisters the holder. onViewRecycled depends on mCache
 * having been set by onBind.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;

public class PeopleHolder
	extends FeedHolder
	implements FeedCache.Listener
{
	PeopleResultView mResultsView;
	FeedCache        mCache;

	PeopleHolder( ViewGroup itemView )
		{ super( itemView ); }

	@Override
	public void onBind( final FeedAdapter adapter, int position )
	{
		mCache = adapter.getCache();
		// Registration is undone in onViewRecycled, so updates stop reaching a recycled row.
		mCache.register( this );
		mResultsView = (PeopleResultView) itemView.findViewById( R.id.people_result_view );
		mResultsView.bind( mCache.getPeople().mDeets );
	}

	@Override
	public void onViewRecycled()
	{
		mCache.unregister( this );
	}

	@Override
	public void onCacheUpdated( FeedCache cache, FeedCache.Event event )
	{
		switch( event )
		{
		case GOT_PEOPLE:
		Log.d("GOT_PEOPLE", "GOT_PEOPLE");
			// Rebinding reuses the item views whose entries are unchanged.
			mResultsView.bind( mCache.getPeople().mDeets );
			break;
		default:
			break;
		}
	}

	@Override
	protected void setSelectionMode( boolean selectionMode )
	{
		super.setSelectionMode( selectionMode );
		// Shows the selection box only while selection mode is on.
		itemView.findViewById( R.id.select_container ).setVisibility( selectionMode ? View.VISIBLE : View.GONE );
	}

}
