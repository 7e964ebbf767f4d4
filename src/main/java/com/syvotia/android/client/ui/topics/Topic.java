/*
 * Models a topic parsed from a server JSON object: state, uuid, names, categories, query filter,
 * best image and count, with equality based on uuid. fromJSONArray turns an array into distinct
 * topics that have a uuid. getProviders first gives the view any providers cached on disk under a
 * key built from the query filter. It then posts a delayed network request through RateLimit and
 * replaces and caches the list when the response differs enough. A query filter is needed, because
 * getProviders reads it at once.
 */
package com.syvotia.android.client.ui.topics;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.data.DiskCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic {
	/**
	 * Server states arrive without the "state_" prefix, so "new" maps to state_new.
	 */
	public enum State {
		state_new,
		state_displayed,
		state_explored,
	}
	State mState;
	String mUuid;
	boolean mFrozen;	
	String mDisplayName;
	String mTopicType;
	JSONObject mQueryFilter;
	String mImageDigest;
	String mImageUrl;
	/**
	 * Hashes the object's JSON text after image urls are removed, so a changed url alone does not
	 * change it.
	 */
	Integer mHashCode;
	int mDentCount;

	public void setState(State state) {
		mState = state;
	}

	public String getUuid() {
		return mUuid;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Topic))
			return false;
		// Topics with the same uuid are equal even when other fields differ.
		return mUuid.equals(((Topic)obj).mUuid);
	}

	HashSet<String> mCategoryNames = new HashSet<String>();
	Topic(JSONObject object) {
		try {
			mState = State.valueOf("state_" + object.optString("state"));
		} catch (IllegalArgumentException e) {
			// a missing or unknown state leaves mState null: the topic is neither new nor displayed
		}
		mUuid = object.optString("uuid");
		mFrozen = object.optBoolean("frozen");
		mDisplayName = object.optString("displayName");
		try {
			JSONArray categoryNames = object.optJSONArray("categoryNames");
			// A missing categoryNames array makes categoryNames null, and the caught exception
			// leaves the set empty.
			for (int j = 0; j < categoryNames.length(); j++)
				mCategoryNames.add(categoryNames.optString(j));
		} catch (NullPointerException e) {
			// no category names present
		}
		// Every topic belongs to at least one category, falling back to "Discover".
		if (mCategoryNames.isEmpty())
			mCategoryNames.add("Discover");
		mTopicType = object.optString("topicType", "");
		mQueryFilter = object.optJSONObject("queryFilter");

		JSONArray images = object.optJSONArray("images");
		if (images != null && images.length() > 0) {
			JSONObject[] imagesArray = new JSONObject[images.length()];
			for (int i = 0; i < images.length(); i++)
				imagesArray[i] = images.optJSONObject(i);
			// Sorts by digest in descending string order, so the first element has the greatest
			// digest; e.g. "b2" comes before "a9".
			Arrays.sort(imagesArray, new Comparator<JSONObject>() { @Override public int compare(JSONObject lhs, JSONObject rhs) {
				String left = lhs.optString("digest");
				String right = rhs.optString("digest");
				return right.compareTo(left);
			}});
			mImageDigest = imagesArray[0].optString("digest");
			// An empty digest counts as no image, and then the url is null too.
			mImageDigest = (mImageDigest.length() == 0 ? null : mImageDigest);
			mImageUrl = (mImageDigest == null ? null : imagesArray[0].optString("url"));
			// Urls are stripped from the input objects after the chosen one is read, which changes
			// the caller's JSON before it is hashed.
			for (int i = 0; i < images.length(); i++)
				imagesArray[i].remove("url");
		}
		mDentCount = object.optInt("dentCount");

		mHashCode = object.toString().hashCode();
	}

	static Topic[] fromJSONArray(JSONArray topics) {
		ArrayList<Topic> returnList = new ArrayList<Topic>();
		for (int i = 0; i < topics.length(); i++) {
			// The uuid is read separately so entries without one are dropped; contains uses
			// equals, so the first topic with a given uuid is kept.
			String uuid = DarcyUtils.optString(topics.optJSONObject(i), "uuid");
			Topic newElement = new Topic(topics.optJSONObject(i));
			// entries without a uuid are skipped
			if (uuid == null || uuid.isEmpty()) {

			} else if (!returnList.contains(newElement))
				returnList.add(newElement);
		}
		return returnList.toArray(new Topic[0]);
	}

	Provider[] mProviders = new Provider[0];
	void getProviders (final TopicBubbleView view) {
		// Each distinct query filter text gets its own cache entry.
		final String key = DiskCache.makeKey("qp:" + mQueryFilter.toString());
		// The disk cache is consulted only when no providers are held yet; either way the view is
		// told when providers exist.
		if (mProviders.length == 0) {
			JSONArray jsonArray = DiskCache.getJSONArray(key);
			if (jsonArray != null) {
				mProviders = Provider.fromJsonArray(jsonArray);
				view.gotProviders();
			}
		} else {
			view.gotProviders();
		}
		
		// The network refresh is always posted, with 100 passed as the delay, even when cached
		// providers were found.
		RateLimit.post(
				new Runnable() { @Override public void run () {
					new QueryProvidersRequest(new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray jsonArray) {
							Provider[] providers = Provider.fromJsonArray(jsonArray);
							// The list is replaced, the view notified and the cache rewritten only
							// when nothing was held or the new list is not about the same as the
							// old one.
							if (mProviders.length == 0 || !Provider.isProviderListAboutTheSame(providers, mProviders)) {
								mProviders = Provider.fromJsonArray(jsonArray);
								view.gotProviders();
								DiskCache.storeString(key, jsonArray.toString());
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("ERROR","ERROR");
						}
					},
					mQueryFilter.toString()).addToQueue();
		} } , 100);
	}

	private static class QueryProvidersRequest extends PendingJsonArrayRequest {
		public QueryProvidersRequest(Response.Listener<JSONArray> listener, Response.ErrorListener error, String queryFilterString) {
			super(listener, error, new String[] {queryFilterString});
		}
		
		/**
		 * Builds the path queryproviders/<session>/<query filter text> on the base URL.
		 */
		@Override public String getUri(String session) {
			return Uri.parse(getDarcyUrl()).buildUpon()
					.appendPath("queryproviders").appendPath(session)
					.appendPath(presleyArguments[0])
					.build().toString();
		}
	}
}
