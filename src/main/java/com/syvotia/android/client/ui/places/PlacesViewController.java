/*
 * Shows place clusters on a map, fetched for the visible region and the current filter. Each
 * camera change sends a new cluster request, and only the newest response clears the map and
 * redraws its markers. Clusters that share a location are kept one per category and fanned out by
 * screen offsets. Each marker icon is a round image, either a cached picture or a category
 * placeholder. The full cluster JSON is stored in the marker's snippet so that a tap can drill
 * down with its filter. After a drill-down, the camera is fitted to the area once, as soon as the
 * map, the area and the show call are all ready.
 */
package com.syvotia.android.client.ui.places;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesViewController extends PQFViewController implements
		OnMapReadyCallback, SearchListener {
	/**
	 * Radius in dp. It is the step used to fan out markers and is also sent, converted to pixels,
	 * with each cluster request.
	 */
	final static public int RADIUS = 25;
	public MapView mMapView;
	public GoogleMap mGoogleMap;
	/**
	 * Set in show; it is true only when drilling down or sideways with a non-empty drill-down
	 * stack.
	 */
	private boolean mShouldDoAutoRange;
	/**
	 * Set just before each programmatic camera move, so that the next camera change is not taken
	 * as the user's choice; every camera change clears it.
	 */
	boolean mSystemIsMovingCamera;
	/**
	 * Raised when a cluster request is queued and lowered on success or error, including stale
	 * responses; getLoading reports background loading while it is positive.
	 */
	private int mOutstandingRequests = 0;
	/**
	 * Each request captures the value after incrementing it, so a response can tell whether a
	 * newer request has been sent since.
	 */
	private int mClustersRequestSequenceNumber = 0;

	@Override
	protected Object getState() {
		return null; // we don't restore anything
	}

	@Override
	protected void setState(Object state) {
		return; // do nothing
	}

	@Override
	protected void onSubMenuChanged() {
	}

	@Override
	protected boolean hasCategoryFilter() {
		return true;
	}


	/**
	 * A non-empty list means a snapshot is already in progress.
	 */
	private ArrayList<GoogleMap.SnapshotReadyCallback> mSnapshotCallbacks = new ArrayList<GoogleMap.SnapshotReadyCallback>();

	/**
	 * Only the first caller starts a map snapshot; later callers just queue. When the bitmap
	 * arrives, every queued callback gets that same bitmap in order. mGoogleMap must already be
	 * set.
	 */
	public void getSnapshot(GoogleMap.SnapshotReadyCallback callback) {
		// cache callbacks;
		if (mSnapshotCallbacks.size() == 0) {
			mSnapshotCallbacks.add(callback);
			mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady (Bitmap bitmap) {
					// The size is checked on each pass, so a callback added during delivery is
					// also served with this bitmap.
					while (mSnapshotCallbacks.size() > 0) {
						mSnapshotCallbacks.get(0).onSnapshotReady(bitmap);
						mSnapshotCallbacks.remove(0);
					}
				}
			});
		} else {
			mSnapshotCallbacks.add(callback);
		}
	}

	@Override
	public String getContentDisplayValue() {
		return null;
	}

	@Override
	public String getContentProperty(String name) {
		return null;
	}

	@Override
	public void getContentBitmap(final Response.Listener<Bitmap> listener) {
		getSnapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady (Bitmap bitmap) {
				float offset = PQFActivity.getInstance().mMainViewTopPadding;
				// mapCenter is the vertical middle of the map below the top padding, and
				// extraSpace is how far the square's top sits below the snapshot's top. Example:
				// height 1000, padding 200, width 800 give mapCenter 600 and extraSpace 200, so
				// snapshot rows 200 to 1000 fill the square.
				float mapCenter = (mRootView.getHeight() + offset) * 0.5f;

				float extraSpace = mapCenter - mRootView.getWidth() * 0.5f;
				Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();
				paint.setAntiAlias(true);

				// Clears the output to transparent, so the corners outside the circle stay empty.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff000000);

				canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2,
						output.getWidth() / 2, paint);

				// SRC_IN keeps snapshot pixels only where the black circle was drawn, which gives
				// a round picture.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				canvas.drawBitmap(bitmap, 0, -extraSpace, paint);
				listener.onResponse(output);
			}
		});
	}

	/**
	 * Does nothing until the map is ready. It fits the area only while auto-range is wanted and
	 * the range state is WAITING, then sets SET, so the fit happens once. It is called from show,
	 * onAreaChanged and onMapReady, whichever of them comes last.
	 */
	void trySetAutoRange() {
		if (mGoogleMap == null) {
			return;
		}
		if (mShouldDoAutoRange
				&& mDrillDown.mAreaRangeFilterState == PQFActivity.RangeFilterState.WAITING
				&& isAreaValid()) {
			CameraUpdate cu;
			// if the centre is (0,0), fall back to a default view.
			if( mArea.getCenter().latitude != 0.0 || mArea.getCenter().longitude != 0.0) {
				int padding = (int) ImageUtils.pxFromDp(24);
				cu = CameraUpdateFactory.newLatLngBounds(mArea, padding);
				// Marks the move as programmatic before moving, so the camera listener does not
				// switch the range state to USER.
				mSystemIsMovingCamera = true;
				mGoogleMap.moveCamera(cu);
				// Caps the zoom at 15, so a very small area is not shown too close.
				if( mGoogleMap.getCameraPosition().zoom > 15.0f )
				{
					CameraUpdate cunz = CameraUpdateFactory.zoomTo(15.0f);
					mGoogleMap.moveCamera(cunz);
				}
				mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
			}
			else {
				// The same default view that onMapReady uses.
				cu = CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
				CameraUpdate cunz = CameraUpdateFactory.zoomTo(4.0f);
				mSystemIsMovingCamera = true;
				mGoogleMap.moveCamera(cu);
				mGoogleMap.moveCamera(cunz);
				mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
			}
		}
	}

	@Override
	protected void onAreaChanged() {
		trySetAutoRange();
	}

	@Override
	public void show (int containerId, PQFActivity.DrillDownState drillDownState, PQFActivity.DrillDown drillDown) {
		super.show(containerId, drillDownState, drillDown);
		// Example: a DOWN drill-down with one stacked entry enables auto-range; UP, or an empty
		// stack, does not.
		mShouldDoAutoRange = (drillDownState == PQFActivity.DrillDownState.DOWN ||
								drillDownState == PQFActivity.DrillDownState.SIDEWAYS)
										&& PQFActivity.getInstance().mDrillDownStack.size() > 0;
		trySetAutoRange();
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.PLACES;
	}

	@Override
	public Padding needsPadding() {
		return Padding.NONE;
	}

	@Override
	protected boolean hasFilterLayout() {
		return true;
	}

	@Override
	protected int getTitle() {
		return R.string.title_places;
	}

	@Override
	protected Integer getExplicitFilterButton() {
		return R.drawable.explicit_filter_all_places_button;
	}

	/**
	 * Marker images keyed by imageDigest. LruCache counts each entry as 1 by default, so it holds
	 * up to 100 bitmaps.
	 */
	LruCache mBitmaps = new LruCache(100);
	/**
	 * Set when a load is requested while the activity is paused, instead of loading.
	 */
	boolean mDirty = false;

	/**
	 * Groups clusters by exact coordinates. A later cluster with a category already at that point
	 * is dropped; new ones are inserted at the front, and the list index becomes the marker
	 * offset. Example: A(X), B(Y), C(X) at one point give [B, A], with B at offset 0 and A at
	 * offset 1.
	 */
	public void addMarkers(JSONArray clusters) throws JSONException {
		HashMap<LatLng, ArrayList<JSONObject>> map = new HashMap<LatLng, ArrayList<JSONObject>>();
		for (int i = 0; i < clusters.length(); i++) {
			JSONObject cluster = clusters.getJSONObject(i);
			JSONObject location = cluster.getJSONObject("location");
			LatLng newLoc = new LatLng(location.optDouble("latitude"), location.optDouble("longitude"));

			if (map.containsKey(newLoc)) {
				int j = -1;
				ArrayList<JSONObject> mapped = map.get(newLoc);
				// Scans backwards; j ends at -1 only when no entry has the same category.
				for (j = mapped.size() - 1; j >= 0; j--) {
					if (DarcyUtils.optString(cluster, "category").equals(DarcyUtils.optString(mapped.get(j), "category"))) {
						break;
					}
				}
				// only one cluster per category at the same location
				if (j == -1) {
					mapped.add(0, cluster);
				}
			} else {
				ArrayList<JSONObject> mapped = new ArrayList<JSONObject>();
				mapped.add(0, cluster);
				map.put(newLoc, mapped);
			}
		}
		// HashMap order is unspecified; offsets only matter between markers at the same location.
		for (ArrayList<JSONObject> markers : map.values()) {
			for (int i = 0; i < markers.size(); i++) {
				addMarker(markers.get(i), i);
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater) {
		mRootView = PQFActivity.mPlacesView;
		mMapView = (MapView) mRootView.findViewById(R.id.map);
		mMapView.getMapAsync(this);
		return mRootView;
	}

	/**
	 * The marker is drawn at once. If the image is not cached, it is requested, and once stored it
	 * is used on the next cluster reload, not on this marker. A zIndex of -offset puts offset 0 on
	 * top. The marker is draggable so that a long press fires onMarkerDragStart.
	 */
	private Marker addMarker(JSONObject marker, int offset) throws JSONException
	{
		JSONObject location = marker.getJSONObject("location");
		LatLng newPos = getOffsetPos(location.optDouble("latitude"), location.optDouble("longitude"), offset);
		MarkerOptions markerOption = new MarkerOptions().position(newPos);
		// A cluster whose category is missing or not a Category constant gets no marker.
		ZynappStyle.Category category;
		try {
			category = ZynappStyle.Category.valueOf(DarcyUtils.optString(marker, "category"));
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
		int markerCount = marker.optInt("count");
		String digest = DarcyUtils.optString(marker, "imageDigest");
		// A fetch is started only for a non-empty digest that is not cached yet.
		if (digest != null && !digest.equals("") && mBitmaps.get(digest) == null) {
			String url = DarcyUtils.optString(marker, "imageURL");
			OS.i().getBitmap(digest, url, new Presley.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response, boolean isRefresh) {
					if (response == null) {
						return;
					}
					mBitmaps.put(digest, response);
				}
			}, null, OS.BitmapType.PlacesType, true);
		}
		// Without a digest or a cached bitmap, getCircularImage falls back to the category
		// placeholder.
		markerOption.icon(getCircularImage(digest == null ? null : (Bitmap) mBitmaps.get(digest), markerCount, category));
		Marker m = mGoogleMap.addMarker(markerOption);
		m.setSnippet(marker.toString());
		m.setZIndex(-offset);
		m.setDraggable(true);
		return m;
	}

	/**
	 * Scales the source so its shorter side fills the square, adds the count when it is above 1,
	 * then crops to a circle with a 4dp stroke. The stroke is white for placeholders and in the
	 * category colour for real images.
	 */
	private BitmapDescriptor getCircularImage(Bitmap toBeDisplayed, int imageCount, ZynappStyle.Category category) {
		Bitmap bmp = toBeDisplayed;
		if (toBeDisplayed == null) {
			bmp = ZynappStyle.getCategoryBitmap(category, imageCount > 1);
		}
		// Grows slowly with the count: 1 gives 20dp, 100 gives about 20 + 5 * sqrt(4.605), about
		// 30.7dp.
		float radius = 20 + 5 * ((float) Math.sqrt(Math.log(imageCount)));
		radius = ImageUtils.pxFromDp(radius);
		final Bitmap bitmap = Bitmap.createBitmap((int) (radius * 2), (int) (radius * 2),
				Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setAntiAlias(true);
		Canvas c = new Canvas(bitmap);
		// Scaling by the shorter side covers the whole square; the canvas bounds cut off the
		// excess on the longer side.
		float sx = radius * 2 / Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix m = new Matrix();
		m.setScale(sx, sx);
		c.drawBitmap(bmp, m, p);
		p.setTypeface(ZynappStyle.FontRegular());
		p.setColor(0xffffffff);
		p.setTextSize(ImageUtils.pxFromDp(11));
		p.setTextAlign(Paint.Align.CENTER);

		if( imageCount > 1 ) {
			// The text is centred horizontally at the radius, with its baseline at 80% of the
			// diameter, near the bottom of the circle.
			c.drawText(String.valueOf(imageCount), radius, 2 * radius * 0.8f, p);
		}
		// white stroke for category placeholders, category colour for loaded images
		final BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(ImageUtils.addCircularStroke(ImageUtils.getCircularBitmap(bitmap), ImageUtils.pxFromDp(4), (toBeDisplayed == null) ? 0xffffffff : ZynappStyle.mColorsArray[category.ordinal()], 204 / 4));
		bitmap.recycle();
		return bmd;
	}

	/**
	 * Sends the visible bounds as the southwest corner plus spans, along with the filter, the map
	 * size in pixels and the cluster radius in pixels. Example: southwest (10, 20) and northeast
	 * (12, 25) give "10.0", "20.0", "2.0", "5.0".
	 */
	public void loadClusters() {

		if (mGoogleMap == null) {
			return;
		}
		final int sequenceNumber = ++mClustersRequestSequenceNumber;
		QueryGeoClustersRequest request =
				new QueryGeoClustersRequest(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mOutstandingRequests--;
						// Only the answer to the latest request is shown; an older one is for a
						// region already left.
						if (sequenceNumber != mClustersRequestSequenceNumber)
							return;
						try {
							JSONArray newClusters = response.getJSONArray("dentClusters");
							Log.d("DIDI", String.format("mCluster count is %d", newClusters.length()));
							// Clearing first makes the new clusters replace the old ones rather
							// than add to them.
							mGoogleMap.clear();
							addMarkers(newClusters);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mOutstandingRequests--;
					}
				},
						new String[]{
						String.valueOf(getLatLngBounds().southwest.latitude),
						String.valueOf(getLatLngBounds().southwest.longitude),
						String.valueOf(getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude),
						String.valueOf(getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude),
						filterHandler.queryFilter().toString(),
						String.valueOf(mMapView.getWidth()),
						String.valueOf(mMapView.getHeight()),
						String.valueOf((int) ImageUtils.pxFromDp(RADIUS))});
		request.addToQueue();
		mOutstandingRequests++;
	}


	@Override protected PQFActivity.LoadingState getLoading() {
		if( mOutstandingRequests > 0 ) {
			return PQFActivity.LoadingState.LOADING_IN_BACKGROUND;
		}
		return PQFActivity.LoadingState.LOADED;
	}


	/**
	 * Needs mGoogleMap to be set, or it throws a NullPointerException.
	 */
	LatLngBounds getLatLngBounds() {
		return mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
	}

	@Override
	public void onFilterChanged() {
		loadData();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		// Opens on a fixed default view. The flag stays set until the first camera change, so that
		// change is not counted as the user's.
		CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
		CameraUpdate cunz = CameraUpdateFactory.zoomTo(4.0f);
		mSystemIsMovingCamera = true;
		mGoogleMap.moveCamera(cu);
		mGoogleMap.moveCamera(cunz);

		mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Any camera change not preceded by a programmatic move marks the range as chosen
				// by the user; every change reloads the clusters.
				if( !mSystemIsMovingCamera )
				{
					mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.USER;
				}
				mSystemIsMovingCamera = false;
				loadClusters();
			}
		});

		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				onDrillDownClick(getDrillDownFilter(marker));
				Mixpanel.trackFilter(getContext(), "cluster", false, "places");
				// Returning true consumes the tap, so the map skips its default marker behaviour.
				return true;
			}
		});
		mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {
				// Markers are draggable only so that a long press starts a drag; the start of the
				// drag is handled as a long click with the marker's filter.
				onDrillDownLongClick(getDrillDownFilter(marker), PlacesViewController.this);
				Mixpanel.trackFilter(getContext(), "cluster", true, "places");
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {

			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});

		trySetAutoRange();
	}

	public void loadData() {
		if( PQFActivity.mPaused ) {
			mDirty = true;
		}
		else
		{
			loadClusters();
		}
	}

	@Override
	public void fetchData() {
		loadData();
	}

	/**
	 * Builds the same area shape as the cluster request: the minimum corner plus the latitude and
	 * longitude spans of the visible region.
	 */
	@Override
	public JSONObject[] getExplicitFilter() {
		try {
			JSONObject filter = new JSONObject();
			filter.put("operation", "inArea");
			filter.put("minLatitude", getLatLngBounds().southwest.latitude);
			filter.put("minLongitude", getLatLngBounds().southwest.longitude);
			filter.put("latitudeSpan", getLatLngBounds().northeast.latitude - getLatLngBounds().southwest.latitude);
			filter.put("longitudeSpan", getLatLngBounds().northeast.longitude - getLatLngBounds().southwest.longitude);
			return new JSONObject[]{filter};
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Shifts the position by offset marker-sized steps on screen.
	private LatLng getOffsetPos (double latitude, double longitude, int offset)
	{
		// Maps the screen's top-left corner and a point RADIUS dp down and right. Their difference
		// is one marker step in latitude and longitude, so a positive offset moves the pin up and
		// to the left on screen, by offset steps.
		LatLng markerCenter = mGoogleMap.getProjection().fromScreenLocation(new Point(0, 0));
		Projection projection = mGoogleMap.getProjection();
		LatLng sizeOfMarker = projection.fromScreenLocation(new Point((int) ImageUtils.pxFromDp(RADIUS),
				(int) ImageUtils.pxFromDp(RADIUS)));
		double newPinLatitude = latitude + offset *
		(markerCenter.latitude - sizeOfMarker.latitude);
		double newPinLongitude = longitude + offset *
		(markerCenter.longitude - sizeOfMarker.longitude);
		return new LatLng(newPinLatitude, newPinLongitude);
	}

	/**
	 * Parses the cluster JSON stored by addMarker. When it has no "filter" object, the array holds
	 * one null element; a parse failure returns null.
	 */
	public JSONObject[] getDrillDownFilter(Marker marker){
		try {
			return new JSONObject[]{new JSONObject(marker.getSnippet()).optJSONObject("filter")};
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
