package com.syvotia.android.client.ui.places;

import android.util.LruCache;

import com.syvotia.android.client.filter.Filter;

import java.util.ArrayList;

/**
 * Cache places within an account, using a given filter.
 */
public class PlacesCache {
	// static
	private static LruCache<String, PlacesCache> mCache = new LruCache<String, PlacesCache>(32);
	
	/**
	 * Caches are keyed by "account:filter" and at most 32 are kept. An evicted cache loses its
	 * listeners.
	 */
	public enum Event {REGISTERED_LISTENER, GOT_PLACES};
	
	public interface Listener {
		/**
		 * Called with the event that updated the cache, including
		 * when a new Listener is registered.
		 */
		void onCacheUpdated(PlacesCache cache, Event event);
	}
	
	
	public static void unregister(PlacesCache cache, Listener l) {
		cache.unregister(l);
	}
	/**
	 * The listener is always notified at once with REGISTERED_LISTENER, even if it was already
	 * registered.
	 */
	public static void register(String accountName, String filter, Listener listener) {
		PlacesCache cache = mCache.get(accountName + ":" + filter);
		if (cache == null) {
			cache = new PlacesCache(accountName, filter, listener);
			mCache.put(accountName + ":" + filter, cache);
		}
		
		// The constructor already adds the first listener, so this check prevents adding it a
		// second time.
		if (!cache.mListeners.contains(listener))
			cache.mListeners.add(listener);
		listener.onCacheUpdated(cache, Event.REGISTERED_LISTENER);
	}
	
	private int mOutstandingRequests;
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();

	private Filter mFilter;
	
	/**
	 * Prevent unauthorized constructions.
	 * 
	 * @param accountName - name of the account the places should come from
	 * @param filter - Filter that was used to get these places
	 * @param listener - This listener gets updates!
	 */
	PlacesCache(String accountName, String filter, Listener listener) {
		this.mListeners.add(listener);
		mFilter = new Filter(filter);
	}
	
	/**
	 * Calls all registered listeners with the given event.
	 */
	void onCacheUpdated(Event event) {
		// Listeners must not register or unregister inside this callback, because that changes the
		// list while it is being iterated.
		for (Listener l : this.mListeners)
			l.onCacheUpdated(this, event);
	}
	
	/**
	 * Also register a listener for this.
	 */
	public void register(Listener l) {
		if (!mListeners.contains(l))
			mListeners.add(l);
	}
	
	/**
	 * Remove a listener from getting updates.
	 */
	public void unregister(Listener l) {
		// Removing a listener that is not registered does nothing.
		mListeners.remove(l);
	}
	
	/**
	 * Returns at once while a request is still outstanding.
	 */
	public void refresh() {
		if (this.isWaitingResponse())
			return;
	}
	
	/**
	 * Whether any requests are still outstanding.
	 */
	boolean isWaitingResponse() {
		return mOutstandingRequests > 0;
	}

}
