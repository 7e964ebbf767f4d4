/*
 * Shows places as clustered markers on a Google map and lets the user drill down from a cluster.
 * Once the map is ready, every camera move calls loadClusters, which asks the server for clusters
 * in the visible region. Only the latest response is drawn: the map is cleared, and each position
 * gets one marker per distinct category, stacked diagonally. Marker icons are circular images made
 * from a downloaded bitmap cached by digest, or from a category bitmap until that download is
 * cached. Camera moves made by code set mSystemIsMovingCamera first, so the next camera change
 * does not mark the area range as user-set. Clicking a marker drills down with the filter stored
 * in its snippet, and dragging it does a long click.
 */
package com.syvotia.android.client.ui.places;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import com.syvotia.android.client.ui.PQFActivity.DrillDown;
import com.syvotia.android.client.ui.PQFActivity.LoadingState;
import com.syvotia.android.client.ui.PQFActivity.ViewControllerType;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesViewController2 extends PQFViewController implements OnMapReadyCallback, SearchListener
{
	/**
	 * Number of cluster requests sent but not yet answered. It goes up after queueing and down in
	 * both the response and error listeners, and getLoading reads it.
	 */
	private int mOutstandingRequests = 0;
	/**
	 * Raised once per request. Each listener keeps the value from when it was sent and ignores its
	 * response unless that value is still current.
	 */
	private int mClustersRequestSequenceNumber = 0;
	/**
	 * Callbacks waiting on the snapshot in flight. A non-empty list means a snapshot was requested
	 * and has not been delivered yet.
	 */
	private ArrayList<SnapshotReadyCallback> mSnapshotCallbacks = new ArrayList<>();
	/**
	 * Raw LruCache keyed by image digest. The int constructor without a sizeOf override limits it
	 * to 100 entries, whatever their byte size.
	 */
	LruCache mBitmaps = new LruCache(100);

	// Only one map snapshot is taken at a time; callers arriving meanwhile share its result.
	public void getSnapshot(final SnapshotReadyCallback callback)
	{
		if (mSnapshotCallbacks.size() == 0) {
			mSnapshotCallbacks.add(callback);
			mGoogleMap.snapshot(new SnapshotReadyCallback() {
				public void onSnapshotReady(Bitmap photo) {
					// Delivers the photo to each waiter in arrival order and empties the list, so
					// the next getSnapshot call starts a fresh snapshot.
					while (mSnapshotCallbacks.size()>0) {
						mSnapshotCallbacks.get(0).onSnapshotReady(photo);
						mSnapshotCallbacks.remove(0);
					}
				}
			});
		}else {
			mSnapshotCallbacks.add(callback);
		}
	}
	
	@Override
	public String getContentDisplayValue() {
		return null;
	}

	@Override
	public String getContentProperty(String p) {
		return null;
	}
	
    @Override
    public void getContentBitmap(final Listener<Bitmap> listener) {
		getSnapshot(new SnapshotReadyCallback() {
		    @Override
		        public void onSnapshotReady(Bitmap photo) {
		    	float headerOffset = PQFActivity.getInstance().mMainViewTopPadding;
		        // Midpoint between the bottom of the header and the bottom of the root view.
		        float centerY = (headerOffset + mRootView.getHeight())*0.5f;
		        // Top of a square as wide as the root view, centred on centerY. The photo is drawn
		        // shifted up by this much so that square lands in the output; e.g. header 100,
		        // height 1000, width 600 gives centerY 550, so the photo is drawn at y = -250.
		        float topBreathingRoomY = centerY - mRootView.getWidth()*0.5f;
		        final Bitmap output = Bitmap.createBitmap(photo.getWidth(), photo.getWidth(), Config.ARGB_8888);
		        final Canvas canvas = new Canvas(output);
		     
		        final Paint paint = new Paint();
		        paint.setAntiAlias(true);
		     
		        // Clears to transparent, then paints an opaque circle to act as the mask.
		        canvas.drawARGB(0, 0, 0, 0);
		        paint.setColor(Color.BLACK);
		        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, paint);
		     
		        // SRC_IN keeps photo pixels only where the circle was painted, so the corners stay
		        // transparent.
		        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		        canvas.drawBitmap(photo, 0, -topBreathingRoomY, paint);

		        listener.onResponse(output);
		    }
		});
    }
	
	@Override
	protected ViewControllerType getType() {
		return ViewControllerType.PLACES;
	}

	@Override
	public PQFViewController.Padding needsPadding() {
		return PQFViewController.Padding.NONE;
	}

	@Override
	protected Object getState() {
		return null;
	}

	@Override
	protected void setState(Object state) {
	}

    public MapView mMapView;
    public GoogleMap mGoogleMap;
	@Override
	protected void onSubMenuChanged() {
	}

	@Override
	protected boolean hasCategoryFilter() {
		return true;
	}

	@Override
	protected boolean hasFilterLayout() {
		return true;
	}

    private boolean mShouldDoAutoRange;
	/**
	 * Fits the camera to mArea once, only while the range filter state is WAITING and the view was
	 * entered by drilling down or sideways, then sets it to SET so it won't run again. show,
	 * onAreaChanged and onMapReady all call it, because any of them may come first, and it returns
	 * early until the map exists.
	 */
	void trySetAutoRange()
	{
		if (mGoogleMap == null)
			return;
		if (mShouldDoAutoRange && mDrillDown.mAreaRangeFilterState == PQFActivity.RangeFilterState.WAITING)
		{
			if (isAreaValid())
			{
		        // An area centred at exactly 0,0 falls back to the same default centre and zoom 4
		        // that onMapReady uses.
		        if (mArea.getCenter().latitude == 0 && mArea.getCenter().longitude == 0)
		        {
			        CameraUpdate defaultCenter = CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
			        CameraUpdate zoom=CameraUpdateFactory.zoomTo(4);

			        // Set before moving so the camera-change listener does not treat this move as
			        // the user's.
			        mSystemIsMovingCamera = true;
			        mGoogleMap.moveCamera(defaultCenter);
			        mGoogleMap.moveCamera(zoom);
			        mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
		        }else {
		        	// 24dp of padding keeps the area edges away from the screen border.
		        	int padding = (int) (ImageUtils.pxFromDp(24));
		        	CameraUpdate upd = CameraUpdateFactory.newLatLngBounds(mArea, padding);
	
		        	mSystemIsMovingCamera = true;
		        	mGoogleMap.moveCamera(upd);
		        	// Caps zoom at 15, so a very small area such as a single point does not zoom
		        	// in too far.
		        	if (mGoogleMap.getCameraPosition().zoom > 15)
		        	{
		        		upd = CameraUpdateFactory.zoomTo(15);
		        		mGoogleMap.moveCamera(upd);
		        	}
		        	mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.SET;
				}
			}
		}
	}
	
	@Override
	protected void onAreaChanged() {
		trySetAutoRange();
	}

	@Override
	public void show(final int pos, PQFActivity.DrillDownState state, DrillDown dd)
	{
		super.show(pos, state, dd);
		// Auto-range applies only on a DOWN or SIDEWAYS transition with a non-empty drill-down
		// stack.
		mShouldDoAutoRange = (state == PQFActivity.DrillDownState.DOWN || state == PQFActivity.DrillDownState.SIDEWAYS) && PQFActivity.getInstance().mDrillDownStack.size() > 0;
		trySetAutoRange();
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
	 * In dp. It is both the step between stacked markers and the clustering radius sent with each
	 * request.
	 */
	final public static int RADIUS = 25;

	// Groups clusters by position, keeping one cluster per category at each position.
	public void addMarkers(JSONArray clusters) throws JSONException
	{
		// Grouping uses LatLng equality, so only clusters with exactly equal coordinates share a
		// position.
		HashMap<LatLng, ArrayList<JSONObject>> allMarkers = new HashMap<>();
		for (int i=0; i<clusters.length(); ++i)
		{
			JSONObject cluster = clusters.getJSONObject(i);
			JSONObject location = cluster.getJSONObject("location");
			LatLng pos = new LatLng(location.optDouble("latitude"), location.optDouble("longitude"));
			if (allMarkers.containsKey(pos))
			{
				ArrayList<JSONObject> markers = allMarkers.get(pos);
				int j=markers.size()-1;
				// Looks for a cluster of the same category already at this position. If one is
				// found, the later duplicate is dropped.
				for (; j >= 0; --j)
				{
					if (DarcyUtils.optString(cluster, "category").equals(DarcyUtils.optString(markers.get(j), "category")))
						break;
				}
				if (j == -1)
					markers.add(0, cluster);
			}else {
				ArrayList<JSONObject> markers = new ArrayList<>();
				markers.add(0, cluster);
				allMarkers.put(pos, markers);
			}
		}

		// HashMap order, so the order of positions is unspecified. Only the order within one
		// position matters, through the offset.
		for (ArrayList<JSONObject> markers : allMarkers.values())
		{
			for (int j=0; j<markers.size(); ++j)
			{
				addMarker(markers.get(j), j);
			}
		}
	}
    @Override
    public View onCreateView(LayoutInflater inflater)
    {
    	// Uses the view held by PQFActivity. The map loads asynchronously, and until onMapReady
    	// runs mGoogleMap is null, so loadClusters and trySetAutoRange return early.
    	mRootView = PQFActivity.mPlacesView;

        mMapView = (MapView) mRootView.findViewById(R.id.map);
        mMapView.getMapAsync(this);

        return mRootView;
    }

	private Marker addMarker(JSONObject cluster, int offset) throws JSONException
	{
        JSONObject location = cluster.getJSONObject("location");
        final MarkerOptions markerOption = new MarkerOptions().position(getOffsetPos(location.optDouble("latitude"), location.optDouble("longitude"), offset));

        // A cluster whose category is missing or not a Category constant gets no marker.
        final Category category;
        try {
            category = Category.valueOf(DarcyUtils.optString(cluster, "category"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
        final int count = cluster.optInt("count");
        final String digest = DarcyUtils.optString(cluster, "imageDigest");
        
        // Starts a fetch for an image that isn't cached, but this marker is still drawn right away
        // with the category bitmap. The fetched bitmap only shows on a later redraw, after the
        // callback has cached it.
        if (digest != null && !digest.equals("") && mBitmaps.get(digest) == null)
        {
            final String url = DarcyUtils.optString(cluster, "imageURL");
        	OS.i().getBitmap(digest, url, new Presley.Listener<Bitmap>() {
				public void onResponse(Bitmap bitmap, boolean isLoaded) {
					if (bitmap != null)
						mBitmaps.put(digest, bitmap);
					else
						return;
				};
			}, null, OS.BitmapType.PlacesType, true);
        }
        
        // The null check matters because LruCache.get throws on a null key. An empty digest simply
        // misses the cache.
        markerOption.icon(getCircularImage(digest == null ? null : (Bitmap)mBitmaps.get(digest), count, category));
        Marker marker = mGoogleMap.addMarker(markerOption);
        // The whole cluster JSON goes into the snippet so the click and drag handlers can rebuild
        // its filter.
        marker.setSnippet(cluster.toString());
        // A negative z-index puts higher offsets underneath, so offset 0 is on top.
        marker.setZIndex(-offset);
        // Draggable only so the drag listener can act as a long press.
        marker.setDraggable(true);

        return marker;
    }

	private BitmapDescriptor getCircularImage(Bitmap bitmap, int count, Category category)
	{
		Bitmap source = bitmap;
		if (source == null)
			source = ZynappStyle.getCategoryBitmap(category, count > 1);
		// Icon radius in px. Count 1 gives 20dp because log 1 is 0; count 100 gives about 20 +
		// 5·√4.6 ≈ 30.7dp.
		float size = ImageUtils.pxFromDp(20 + 5*(float)Math.sqrt(Math.log(count)));
		final Bitmap output = Bitmap.createBitmap((int)(size*2), (int)(size*2), Config.ARGB_8888);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Canvas canvas = new Canvas(output);

		// Scales the shorter side to the diameter 2*size. The longer side runs past the canvas and
		// is cut off.
		float scale = 2*size/Math.min(source.getWidth(), source.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		canvas.drawBitmap(source, matrix, paint);

		paint.setTypeface(ZynappStyle.FontRegular());
		paint.setColor(Color.WHITE);
		paint.setTextSize(ImageUtils.pxFromDp(11));
		paint.setTextAlign(Align.CENTER);

		// Only clusters with more than one place show a count, centred horizontally with its
		// baseline at 80% of the height.
		if (count > 1)
			canvas.drawText(String.valueOf(count), size, size*2*0.8f, paint);

		// Category bitmaps get a white stroke, loaded images get the category color.
		Bitmap circular = ImageUtils.getCircularBitmap(output);
		circular = ImageUtils.addCircularStroke(circular, ImageUtils.pxFromDp(4), bitmap == null ? Color.WHITE : ZynappStyle.mColorsArray[category.ordinal()], (int)(255*0.2f));
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(circular);
		output.recycle();

		return descriptor;
	}

	public void loadClusters()
	{
		if (mGoogleMap == null)
			return;
		final int sequenceNumber = ++mClustersRequestSequenceNumber;
        QueryGeoClustersRequest request = new QueryGeoClustersRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	--mOutstandingRequests;
            	// Only the answer to the latest request is shown; an older one is for a region
            	// already left.
            	if (sequenceNumber != mClustersRequestSequenceNumber)
            		return;
                try {
                	// Any JSONException, including a missing key, only prints a stack trace, and
                	// the map keeps its current markers.
                	JSONArray clusters = response.getJSONArray("dentClusters");
                	Log.d("DIDI", String.format("mCluster count is %d", clusters.length()));
                    // Removes every marker before adding the new set, so markers from the previous
                    // region don't linger.
                    mGoogleMap.clear();
                    
                    addMarkers(clusters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
            	--mOutstandingRequests;
				
			}
		}, new String[] {String.valueOf(getLatLngBounds().southwest.latitude), String.valueOf(getLatLngBounds().southwest.longitude), 
        		String.valueOf(getLatLngBounds().northeast.latitude-getLatLngBounds().southwest.latitude), 
        		String.valueOf(getLatLngBounds().northeast.longitude-getLatLngBounds().southwest.longitude),
        		filterHandler.queryFilter().toString(), String.valueOf(mMapView.getWidth()), String.valueOf(mMapView.getHeight()), String.valueOf((int)ImageUtils.pxFromDp(RADIUS))});
    	request.addToQueue();
    	++mOutstandingRequests;
	}
	
	@Override
    protected LoadingState getLoading()
    {
		// Loading shows as background loading while any cluster request is still unanswered.
		return mOutstandingRequests>0 ? LoadingState.LOADING_IN_BACKGROUND : LoadingState.LOADED;
    }
	
	LatLngBounds getLatLngBounds()
	{
        // Needs mGoogleMap to be non-null. loadClusters checks this before calling;
        // getExplicitFilter does not.
        return mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
	}
	
	@Override
	public void onFilterChanged() {
        loadData();
	}

	/**
	 * True from a move made by code until the next camera change callback, which resets it.
	 */
	boolean mSystemIsMovingCamera;
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mGoogleMap = googleMap;        
        CameraUpdate defaultCenter = CameraUpdateFactory.newLatLng(new LatLng(60.9820811, 13.8004323));
        CameraUpdate zoom=CameraUpdateFactory.zoomTo(4);

        mSystemIsMovingCamera = true;
        mGoogleMap.moveCamera(defaultCenter);
        mGoogleMap.moveCamera(zoom);
        mGoogleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
        	public void onCameraChange(CameraPosition position) {
        		// A camera change that was not flagged marks the range as USER. After that
        		// trySetAutoRange does nothing, since it needs WAITING.
        		if (!mSystemIsMovingCamera)
        			mDrillDown.mAreaRangeFilterState = PQFActivity.RangeFilterState.USER;
        		mSystemIsMovingCamera = false;
        		// Every camera change reloads clusters, including those caused by code.
        		loadClusters();
        	}
        });
        
        mGoogleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				onDrillDownClick(getDrillDownFilter(marker));
				Mixpanel.trackFilter(getContext(), "cluster", false, "places");
				// Returning true consumes the click, so the map's default marker click handling
				// does not run.
				return true;
			}
        });
        
        // Dragging a marker acts as a long click on it.
        mGoogleMap.setOnMarkerDragListener(new OnMarkerDragListener() {
    		@Override
    		public void onMarkerDragStart(Marker marker) {
    			onDrillDownLongClick(getDrillDownFilter(marker), PlacesViewController2.this);
    			Mixpanel.trackFilter(getContext(), "cluster", true, "places");
    		}
    		@Override
			public void onMarkerDragEnd(Marker marker) {}
    		@Override
			public void onMarkerDrag(Marker marker) {}
        });
        
        // Covers the case where show ran before the map was ready.
        trySetAutoRange();
	}
	
    boolean mDirty = false;	
    public void loadData()
    {
    	// While the activity is paused, no request is sent and mDirty records that a reload is
    	// pending.
    	if (PQFActivity.mPaused)
    	{
    		mDirty = true;
    		return;
    	}
    	
		loadClusters();
    }

	@Override
	public void fetchData()
	{
		loadData();
	}

	@Override
	public JSONObject[] getExplicitFilter()
	{
		try {
			JSONObject obj = new JSONObject();
			// Describes the visible region in the same terms the cluster request uses: south-west
			// corner plus spans.
			obj.put("operation", "inArea");
	        obj.put("minLatitude", getLatLngBounds().southwest.latitude);
	        obj.put("minLongitude", getLatLngBounds().southwest.longitude);
	        obj.put("latitudeSpan", getLatLngBounds().northeast.latitude-getLatLngBounds().southwest.latitude);
	        obj.put("longitudeSpan", getLatLngBounds().northeast.longitude-getLatLngBounds().southwest.longitude);
			return new JSONObject[] {obj};
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// Shifts a marker diagonally by one marker radius on screen per stacking offset.
	private LatLng getOffsetPos(double lat, double ln, int offset)
	{
        // pos1 and pos2 are the geographic positions of the screen's top-left corner and a point
        // RADIUS dp down and to the right. Their difference is one marker radius diagonally at the
        // current zoom, and adding it per offset moves the marker up and to the left on screen.
        LatLng pos1 = mGoogleMap.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng pos2 = mGoogleMap.getProjection().fromScreenLocation(new Point((int)ImageUtils.pxFromDp(RADIUS), (int)ImageUtils.pxFromDp(RADIUS)));
        double lat_diff = pos1.latitude - pos2.latitude;
        double ln_diff = pos1.longitude - pos2.longitude;
		return new LatLng(lat+offset*lat_diff, ln+offset*ln_diff);
	}
	
	public JSONObject[] getDrillDownFilter(Marker marker)
	{
  		try {
  			// Returns the cluster's filter object. If the snippet isn't valid JSON the result is
  			// null; if there is no filter key, the single element is null.
  			JSONObject cluster = new JSONObject(marker.getSnippet());
			return new JSONObject[] {cluster.optJSONObject("filter")};
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
