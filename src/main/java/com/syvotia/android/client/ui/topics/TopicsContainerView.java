/*
 * Lays out topic bubbles as a zoomable, pannable cluster whose positions settle under a simple
 * per-frame force simulation. Topics come from the disk cache and then from a network request, go
 * through replaceBubbles into mCachedTopics, and are turned into bubble views during onLayout,
 * where existing views are reused by topic id. A Choreographer callback runs every frame once
 * attached, applying fling inertia, scroll clamping, pairwise forces, screen transforms and a
 * staged badge animation. Zoom and scroll are static, so every instance shares them, while the two
 * submenus keep their own bubble lists and view positions, swapped in onSubMenuChanged.
 */
package com.syvotia.android.client.ui.topics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.MainMenuLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicsContainerView extends ViewGroup 
implements
	android.view.Choreographer.FrameCallback,
	ScaleGestureDetector.OnScaleGestureListener,
	GestureDetector.OnGestureListener
{
	/**
	 * Static view state shared by all instances; mZoom of zero means the first layout has not yet
	 * set it from mStartZoom.
	 */
	static float mStartZoom = 0;
	static float mZoom = 0;
	static float mScrollX = 0;
	static float mScrollY = 0;	
	
	/**
	 * Fling inertia in content units, consumed and decayed in doFrame and cleared on touch down.
	 */
	static float mScrollX_velocity = 0;
	static float mScrollY_velocity = 0;	

	/**
	 * Bubble under the finger since touch down; calcForces never changes its velocity, so it stays
	 * pinned while others push around it.
	 */
	TopicBubbleView mBubbleUnder;

	
	/**
	 * Stored zoom and scroll for submenu 1; the Discover fields below serve every other submenu
	 * index.
	 */
	float mZoomSaved = mStartZoom;
	float mScrollXSaved;
	float mScrollYSaved;		

	float mZoomDiscover = mStartZoom;
	float mScrollXDiscover;
	float mScrollYDiscover;	
	
	List<TopicBubbleView> mBubblesDiscover = new ArrayList<TopicBubbleView>();
	List<TopicBubbleView> mBubblesSaved = new ArrayList<TopicBubbleView>();	
	/**
	 * Bubbles currently shown; it aliases one of the two lists above until onLayout replaces it
	 * with a new list.
	 */
	List<TopicBubbleView> mBubbles = mBubblesDiscover;
	
	int mSubmenu = 0;
	
	
	TopicsViewController mController;
	
	/**
	 * Bubble radius in content units that maxZoom is derived from in onLayout.
	 */
	final static float mBaseRadius = 150;
	float maxZoom = 16.0f;
	float minZoom = 0.0625f;	
	final static int mCircleViewDefaultWidth = 256;
	final static float mGap = 6.0f;
	
	View mNoTopicView;
	
    /**
     * Detectors for pinch zoom and for pan, fling, tap and long press gestures.
     */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetectorCompat mDetector;
	
    /**
     * Set by replaceBubbles so the next onLayout rebuilds bubbles; doFrame skips all animation
     * while it is set.
     */
    boolean mNeedsLayout;
    boolean mSubMenuChanged;
	private int mOutstandingRequests = 0;
	
	/**
	 * Last full topic list, kept so a submenu switch can refilter it without a new request.
	 */
	Topic[] mCachedTopics = null;
	
	/**
	 * One flag per submenu index 0 and 1, so each submenu snaps its bubbles to their anchors only
	 * on its first layout.
	 */
	boolean mNotFirstLayout[] = new boolean[2];
	
	public TopicsContainerView(final Context context, final AttributeSet attrsSet) {
        super(context, attrsSet);
        
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, this);
        
        mDetector = new GestureDetectorCompat(context, this);
	}
	
	/**
	 * Reports only the first bubble's topic as new and refetches on success, then lights the
	 * topics badge in the main menu.
	 */
	public void test_setDiscoverAllNew(final TopicsViewController controller)
	{
		ArrayList<Topic> topics = new ArrayList<Topic>();
		
		for (TopicBubbleView v : mBubbles)
		{
			topics.add(v.mItem);
			break;
		}
		
		ReportEvent.changeTopicState(topics, Topic.State.state_new,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {	
						fetchData(controller);					
						return;
					}			
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						return;
					}
				});
		
		MainMenuLayout menu = ((MainMenuLayout)PQFActivity.getInstance().findViewById(R.id.main_menu));
		menu.setBadgeAlpha(R.id.main_menu_topics, 1.0f);
	}
	
	
	/**
	 * Saves the current bubbles, zoom and scroll into the slot of the outgoing submenu and loads
	 * those of the incoming one, where only index 1 has its own slot. It then marks the child
	 * views for a rebuild, refilters the cached topics and restarts the badge animation. Nothing
	 * happens if the selection is unchanged.
	 */
	void onSubMenuChanged()
	{
		if (mSubmenu == mController.getSubMenuOptionSelected())
			return;
		
		if (mSubmenu != 1)
		{
			mBubblesDiscover = mBubbles;
			mZoomDiscover = mZoom;
			mScrollXDiscover = mScrollX;
			mScrollYDiscover = mScrollY;			
		}
		else
		{
			mBubblesSaved = mBubbles;
			mZoomSaved = mZoom;
			mScrollXSaved = mScrollX;
			mScrollYSaved = mScrollY;
		}
		
		if (mController.getSubMenuOptionSelected() != 1)
		{
			mBubbles = mBubblesDiscover;
			mZoom = mZoomDiscover;
			mScrollX = mScrollXDiscover;			
			mScrollY = mScrollYDiscover;
		}
		else
		{
			mBubbles = mBubblesSaved;
			mZoom = mZoomSaved;
			mScrollX = mScrollXSaved;			
			mScrollY = mScrollYSaved;		
		}
		
		mSubmenu = mController.getSubMenuOptionSelected();
		
		mSubMenuChanged = true;
		
		if (mCachedTopics != null)
			replaceBubbles(null);
		
		requestLayout();
		
		restartBadgeAnimation();				
	}
	
	public boolean isLoading() { return mOutstandingRequests > 0; }
	
	/**
	 * A null argument reuses mCachedTopics, so callers can request a refilter without new data;
	 * with no cache either, nothing is laid out.
	 */
	void replaceBubbles(Topic[] topics)
	{
		if (topics == null)
			topics = mCachedTopics;
		
		if (topics == null)
			return;
	
		mCachedTopics = topics;
	
		mNeedsLayout = true;		
		requestLayout();
	}
	
	/**
	 * Shows cached topics at once when no bubbles exist yet, then refreshes from the network and
	 * stores the raw response for next time. The outstanding-request counter allows one request in
	 * flight; both listeners decrement it. It returns early when no account exists.
	 */
	public void fetchData(final TopicsViewController topicsViewController)
	{
		mController = topicsViewController;
		
		if (AccountCommon.getAccount(getContext()) == null)
			return;
		
		if (mOutstandingRequests > 0)
			return;
		
		if (mBubbles.size() == 0)
		{		
			JSONArray topics = DiskCache.getJSONArray(DiskCache.makeKey("topics-response"));
			
			if (topics != null)
				replaceBubbles(Topic.fromJSONArray(topics));
		}		

		new GetTopics(new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(final JSONArray response) {	
				
				DiskCache.storeString(DiskCache.makeKey("topics-response"), response.toString());
				mOutstandingRequests--;
				
				replaceBubbles(Topic.fromJSONArray(response));							
										
				return;
			}			
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mOutstandingRequests--;			
				return;
			}
		}).addToQueue();				
		
		// Counted after queuing; the listener callbacks that decrement it arrive later, not during
		// this call.
		mOutstandingRequests++;		
	}

	void doSpiralLayout()
	{
		for (TopicBubbleView topic : mBubbles)
		{
			topic.doSpiralLayout(getWidth(), getHeight());
		}
	}
	
	void moveAllToAnchorPos()
	{
		for (TopicBubbleView topic : mBubbles)
			topic.moveToAnchor();
	}
	
	/**
	 * Rederives the zoom limits from the view width on every pass and positions the empty-state
	 * view. Only when mNeedsLayout is set does it rebuild children, reconcile bubbles with the
	 * filtered topics and rerun the spiral layout.
	 */
	protected void onLayout(boolean changed, final int left, final int top, final int right, final int bottom)
	{
        // at maximum zoom a base bubble's radius is half the view width
        maxZoom = (0.5f * getWidth()) / mBaseRadius;
        minZoom = 0.15f * maxZoom;
        mStartZoom = maxZoom * 0.5f;
        
        if (mZoom == 0)
        	mZoom = mStartZoom;
        
        if (mNoTopicView != null)
        {
       	 mNoTopicView.layout(0, 0, mNoTopicView.getMeasuredWidth(), mNoTopicView.getMeasuredHeight());
       	 mNoTopicView.setTranslationX((getWidth() - mNoTopicView.getMeasuredWidth()) * 0.5f);
       	 mNoTopicView.setTranslationY((getHeight() - mNoTopicView.getMeasuredHeight()) * 0.5f);           	 
        }
		
		if (!mNeedsLayout)
			return;

		// A submenu switch swaps which bubble list is current, so the children are replaced
		// wholesale with the empty-state view and that list's bubbles.
		if (mSubMenuChanged)
		{
			removeAllViews();
			
			if (mNoTopicView != null)
			{
				addView(mNoTopicView);
				
				if (mSubmenu == 0)
				{
	           	 	 mNoTopicView.findViewById(R.id.saved).setVisibility(View.GONE);
	           	 	 mNoTopicView.findViewById(R.id.discover).setVisibility(View.VISIBLE);	                	 	
				}
				else if (mSubmenu == 1)
				{
				   	 mNoTopicView.findViewById(R.id.saved).setVisibility(View.VISIBLE);
				   	 mNoTopicView.findViewById(R.id.discover).setVisibility(View.GONE);	                	 					
				}			
			}
			
			for (View v : mBubbles)
				addView(v);
			
			mSubMenuChanged = false;
		}
		
		if (mCachedTopics != null)
		{
			ArrayList<Topic> topics = new ArrayList<Topic>();
			
			// The submenu option's label is used as the category name that topics must carry.
			String selectedOption = (String) (mController.getSubmenuOptions())[mSubmenu];
			
			for (Topic topic : mCachedTopics)
			{
				if (!topic.mCategoryNames.contains(selectedOption))
					continue;
				
				// Discover shows at most the first 37 matching topics; every other option shows
				// all matching topics.
				if (topics.size() < 37)
				{
					if (selectedOption.equals("Discover"))
					{
						topics.add(topic);				
					}					
				}
						
				if (!selectedOption.equals("Discover"))
				{
					topics.add(topic);				
				}
			}			
			
			// Maps topic id to existing bubble, so a topic that is still present keeps its view,
			// position and velocity.
			HashMap<String, TopicBubbleView> prev = new HashMap<String, TopicBubbleView>();
			
			for (TopicBubbleView v : mBubbles)
			{
				prev.put(v.mItem.mUuid, v);
			}
			
			HashMap<String, Topic> want = new HashMap<String, Topic>();
			
			for (Topic t : topics)
			{
				want.put(t.mUuid, t);
			}

			// Views whose topic is no longer wanted are detached here; they are simply left out of
			// the new list built below.
			for (TopicBubbleView v : mBubbles)
			{
				if (!want.containsKey(v.mItem.mUuid))
				{					
					removeView(v);				
				}
			}										
			
			List<TopicBubbleView> out = new ArrayList<TopicBubbleView>();
			
			for (int i = 0; i < topics.size(); i++)
			{
				Topic item = topics.get(i);
				TopicBubbleView topicBinding = null;
				
				TopicBubbleView candidate = prev.get(item.mUuid);					
	
				if (candidate != null)
				{				
					topicBinding = candidate;
	               // Rebinding only happens when the topic's hash changed, so unchanged bubbles
	               // are not rebound on each refresh.
	               if (topicBinding.mItem.mHashCode.equals(item.mHashCode) == false)
	               {
	            	   topicBinding.bind(
	        			   item, 
	        			   mController.mInSelectionMode, 
	        			   i);
	               }				
				}
				else
				{
					topicBinding = new TopicBubbleView(getContext());
					addView(topicBinding);
					
					topicBinding.bind(
							   item, 
							   mController.mInSelectionMode, 
							   i);
					
					// New bubbles start at their anchor instead of flying in from the origin.
					topicBinding.doSpiralLayout(getWidth(), getHeight());
					topicBinding.moveToAnchor();						
				}										
			
				out.add(topicBinding);
			}		
			
			// With no topics the empty-state view is inflated once, shown for the current submenu
			// and centered; with topics it is removed and dropped.
			if (out.size() == 0)
			{
				if (mNoTopicView == null)
				{			
					mNoTopicView = LayoutInflater.from(getContext()).inflate(R.layout.topics_saved_no_topics, null, false);										
					
					if (mSubmenu == 0)
					{
		           	 	 mNoTopicView.findViewById(R.id.saved).setVisibility(View.GONE);
		           	 	 mNoTopicView.findViewById(R.id.discover).setVisibility(View.VISIBLE);	                	 	
					}
					else if (mSubmenu == 1)
					{
		           	 	 mNoTopicView.findViewById(R.id.saved).setVisibility(View.VISIBLE);
		           	 	 mNoTopicView.findViewById(R.id.discover).setVisibility(View.GONE);	                	 					
					}
					
					addView(mNoTopicView);
				}
				
	           	 // Measured with unspecified specs so it takes its natural size before being
	           	 // centered.
	           	 mNoTopicView.measure(0, 0);
	           	 mNoTopicView.layout(0, 0, mNoTopicView.getMeasuredWidth(), mNoTopicView.getMeasuredHeight());
	           	 mNoTopicView.setTranslationX((getWidth() - mNoTopicView.getMeasuredWidth()) * 0.5f);
	           	 mNoTopicView.setTranslationY((getHeight() - mNoTopicView.getMeasuredHeight()) * 0.5f);
			}
			else
			{
				if (mNoTopicView != null)
				{
					removeView(mNoTopicView);
					mNoTopicView = null;
				}
			}
			
			mBubbles = out;			
		}	
		
		// Every rebuild recomputes anchors, but bubbles only jump to them on a submenu's first
		// layout; later the force simulation moves them.
		doSpiralLayout();
	
		if (!mNotFirstLayout[mSubmenu])
		{
			doSpiralLayout();
			moveAllToAnchorPos();
		}
		
		mNotFirstLayout[mSubmenu] = true;
		
		mNeedsLayout = false;
		restartBadgeAnimation();
	}
	
	 /**
	  * Crops the bitmap to a circle of the given size and overlays a translucent tint. A black
	  * disc is drawn first, and the SRC_IN paint then keeps bitmap pixels only where that disc is
	  * opaque. The scale fits the shorter side to the canvas width, so a 200x400 image drawn at
	  * 256 gets scale 1.28 and its overflow is clipped.
	  */
	 static Bitmap getCircularBitmap(final Bitmap bitmap, int size)
	 {

		 
		 Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);

		 final Paint paint = new Paint();
		 paint.setAntiAlias(true);
		 canvas.drawARGB(0, 0, 0, 0);
		 paint.setColor(Color.BLACK);
		 canvas.drawCircle(output.getWidth()/2,output.getHeight()/2,(output.getWidth()/2)-1, paint);
		 paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));

		 float scale = 0;
		 
		 if (bitmap.getWidth() < bitmap.getHeight())
			 scale = (float) canvas.getWidth() / bitmap.getWidth();
		 else
			 scale = (float) canvas.getWidth() / bitmap.getHeight();
		 
		 Matrix m = new Matrix();
		 m.setScale(scale, scale);
		 
		 canvas.drawBitmap(bitmap, m, paint);
		
		Paint p = new Paint();
		// The tint circle is drawn at alpha 85 of 255 over the cropped image.
		p.setColor(0x342f49);
		p.setAlpha(85);

		canvas.drawCircle(output.getWidth()*0.5f,output.getHeight()*0.5f,output.getWidth()*0.5f,p);		 
		
		 return output;
	 }
    
	 /**
	  * Maps each bubble's content position to screen translation and scales the view so its drawn
	  * diameter equals twice the zoomed smooth radius. Both axes divide by the view width, so the
	  * view is treated as square.
	  */
	 void transformCircles()
	 {
		 for (TopicBubbleView topic : mBubbles)
		 {
		 	     topic.setTranslationX(calcTranslationX(mZoom, topic.mPosition_x, mScrollX, getWidth()));
		 	     topic.setTranslationY(calcTranslationY(mZoom, topic.mPosition_y, mScrollY, getHeight())); 
		 	     topic.setScaleX(mZoom * topic.getSmoothRadius(getWidth(), getHeight())*2.0f / topic.getWidth());
		 	     topic.setScaleY(mZoom * topic.getSmoothRadius(getWidth(), getHeight())*2.0f / topic.getWidth());	
		 }		     
	 }
	 
	 /**
	  * Badge animation stages in order: wait, grow badges on new topics, wait, fade the grey-out
	  * on other bubbles, grow badges on displayed topics, then stop.
	  */
	 enum State
	 {
		PAUSE0,
		GROW_BADGE_NEW, 
		PAUSE1,
		REMOVE_MASK,
		GROW_BADGE_OLD,
		COMPLETE		
	 };
	 
	 State mState;
	 int mWait = 120;
	 
	 /**
	  * Hides every badge and, when any bubble is new, greys out all the others at 0.9 alpha so new
	  * ones stand out. The new topics are reported as displayed at once, while this run still
	  * treats them as new.
	  */
	 void restartBadgeAnimation()
	 {
		 mState = State.PAUSE0;		
		 // 60 frames of PAUSE0 before badges grow, about one second at the usual 60 frames per
		 // second.
		 mWait = 60;		 
		 
		 ArrayList<Topic> newTopics = new ArrayList<Topic>();
		 for (TopicBubbleView child : mBubbles)
		 {
			 child.mGreyOutView.setAlpha(0);
			 
			 if (child.mState == Topic.State.state_new)
				 newTopics.add(child.mItem);
		 }
		 
		 for (TopicBubbleView child : mBubbles)
		 {			 
			 child.mBadgeView.setScaleX(0);
			 child.mBadgeView.setScaleY(0);			 
			 
			 if (newTopics.size() == 0)
			 {
				 child.mGreyOutView.setAlpha(0);
			 }
			 else
			 {
				 if (child.mState == Topic.State.state_new)
				 {
					 child.mGreyOutView.setAlpha(0);												
				 }
				 else
				 {	
					 child.mGreyOutView.setAlpha(0.9f);
				 }
			 }
		 }
		 
			ReportEvent.changeTopicState(newTopics, Topic.State.state_displayed,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {	
							
							return;
						}			
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							return;
						}
					});
	 }
	 	 
	 /**
	  * Starts the per-frame callback, which keeps reposting itself until the view is detached.
	  */
	 protected void onAttachedToWindow ()
	 {
		super.onAttachedToWindow();
		Choreographer.getInstance().postFrameCallback(this);
		
		restartBadgeAnimation();
	 }
	 
	 protected void onDetachedFromWindow ()
	 {
		 super.onDetachedFromWindow();
		 
		 Choreographer.getInstance().removeFrameCallback(this);		 
	 }	 
	 
	 float distance(float x1, float y1, float x2, float y2)
	 {
		 return (float) Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
	 }	
	 
	 /**
	  * Writes the unit vector from the first point to the second into out. Coincident points get a
	  * random unit vector instead of dividing by a zero distance.
	  */
	 void direction(float x1, float y1, float x2, float y2, float[] out)
	 {
		 // coincident points get a random direction
		 if (x1 == x2 && y1 == y2)
		 {
			 float f = (float) (Math.random() * 2 * Math.PI);
			 out[0] = (float) Math.sin(f);
			 out[1] = (float) Math.cos(f);
			 
			 return;
		 }
		 
		 float l = distance(x1,y1,x2,y2);
		 out[0] = (x2 - x1) / l;
		 out[1] = (y2 - y1) / l;		 
	 }
	
	 /**
	  * Scratch buffer reused by calcForces so no array is allocated per pair.
	  */
	 float dir[] = new float[2];
	 
	 /**
	  * Adds forces to velocities for each unordered pair of bubbles once: the inner loop stops on
	  * reaching c1, so it only visits earlier bubbles. Each bubble's radius is padded by mGap.
	  * Overlap gives repulsion, separation gives a capped inverse-square pull. The force is shared
	  * by inverse squared radius, so smaller bubbles move more. Elapsed time and call count are
	  * added to the counters below.
	  */
	 void calcForces()
	 {		 
			long starttime = System.currentTimeMillis();
			
		 for (TopicBubbleView c1 : mBubbles)
		 {
		 	float c1_radius = c1.getSmoothRadius(getWidth(), getHeight()) + mGap;
		 	
		 	for (TopicBubbleView c2 : mBubbles)
		 	{
		 		if (c1 == c2)
		 			break;

		 		float c2_radius = c2.getSmoothRadius(getWidth(), getHeight()) + mGap;
		 		
		 		float distance_between_centers = distance(c1.mPosition_x,c1.mPosition_y,c2.mPosition_x, c2.mPosition_y);
		 		// Gap between the padded edges; negative means overlap, clamped at -25 so deep
		 		// overlaps do not explode.
		 		float distance_from_radii = distance_between_centers - (c1_radius+c2_radius);
		 		
		 		if (distance_from_radii < -25)
		 			distance_from_radii = -25;
		 		
		 		float f_repulse = distance_from_radii > 0 ? 0 : distance_from_radii;
		 		f_repulse = f_repulse * 5;
		 		
		 		// For example, centers 400 apart give 50000/160000 = 0.3125, under the 0.5 cap; an
		 		// overlap of 10 gives -50 and, after the 0.2 factor, -10.
		 		float f_spring_attract = distance_from_radii > 0 ? 50000.0f / (distance_between_centers * distance_between_centers) : 0; 
		 		
		 		if (f_spring_attract > 0.5f)
		 			f_spring_attract = 0.5f;
		 		
		 		float f = f_repulse + f_spring_attract;
		 		
		 		f *= 0.2f;
		 		
		 		direction(c1.mPosition_x, c1.mPosition_y, c2.mPosition_x, c2.mPosition_y, dir);
		 		
		 		float c1_part0 = 1.0f / (c1_radius*c1_radius) ;
		 		float c2_part0 = 1.0f / (c2_radius*c2_radius);

		 		// With padded radii 100 and 50 the parts are 0.2 and 0.8, so the smaller bubble
		 		// takes four fifths of the push.
		 		float c1_part = c1_part0 / (c1_part0 + c2_part0); 
		 		float c2_part = c2_part0 / (c1_part0 + c2_part0);
		 		
		 		if ((c1 != mBubbleUnder) && (c2 != mBubbleUnder))
		 		{
			 		// A negative force pushes c1 away from c2 along dir and c2 the opposite way; a
			 		// positive one pulls them together.
			 		c1.mVelocity_x = c1.mVelocity_x + dir[0] * f*c1_part;
			 		c1.mVelocity_y = c1.mVelocity_y + dir[1] * f*c1_part;
			 		
			 		c2.mVelocity_x = c2.mVelocity_x - dir[0] * f*c2_part;
			 		c2.mVelocity_y = c2.mVelocity_y - dir[1] * f*c2_part;
		 		}
		 		else if (c1 == mBubbleUnder)
		 		{
			 		c2.mVelocity_x = c2.mVelocity_x - dir[0] * f*(c2_part+c1_part);
			 		c2.mVelocity_y = c2.mVelocity_y - dir[1] * f*(c2_part+c1_part);			 			
		 		}
		 		else if (c2 == mBubbleUnder)
		 		{
			 		c1.mVelocity_x = c1.mVelocity_x + dir[0] * f*(c2_part+c1_part);
			 		c1.mVelocity_y = c1.mVelocity_y + dir[1] * f*(c2_part+c1_part);			 	 			
		 		}		 		
		 	}
		 }
		 
			long endtime = System.currentTimeMillis();
			
			totalTime += (endtime - starttime);
			count++;
	 }	
	 int count = 0;
	 int totalTime = 0;
	 
	 /**
	  * Positions move by velocity first, then velocity is damped to 0.55 per frame, which settles
	  * the simulation quickly.
	  */
	 void updatePositions()
	 {
	 	for (TopicBubbleView topic : mBubbles)
	 	{
	 		topic.mPosition_x = topic.mPosition_x + topic.mVelocity_x;
	 		topic.mPosition_y = topic.mPosition_y + topic.mVelocity_y;
	 	}
	 				
	 	for (TopicBubbleView topic : mBubbles)
	 	{
	 		topic.mVelocity_x = topic.mVelocity_x * 0.55f;
	 		topic.mVelocity_y = topic.mVelocity_y * 0.55f;
	 	}
	 }
	 
	 /**
	  * Reposts itself first so that the early returns below still keep the loop alive. After
	  * layout it decays fling scroll, clamps, steps the physics, applies transforms and advances
	  * the badge state machine.
	  */
	 @Override
	 public void doFrame(long frameTimeNanos)
	 {
		 Choreographer.getInstance().postFrameCallback(this);
		 
		 if (mNeedsLayout)
			 return;
		 
		 // Scroll moves against the fling velocity at 0.01 per frame, with velocity decaying by
		 // 0.9 per frame.
		 mScrollX = mScrollX - (0.01f * mScrollX_velocity);
		 mScrollY = mScrollY - (0.01f * mScrollY_velocity);			 
	
		 clampScroll();
		 
		 mScrollX_velocity = mScrollX_velocity * 0.9f;
		 mScrollY_velocity = mScrollY_velocity * 0.9f;

		 calcForces();
		 updatePositions();
		 transformCircles();		
		 
		 switch (mState)
		 {
		 	 case GROW_BADGE_NEW:
		 	 {
		 		 // Only the first new bubble whose badge is below 1.1 grows by 0.1 per frame, so
		 		 // badges pop one after another; PAUSE1 follows once none is left.
		 		 for (TopicBubbleView child : mBubbles)
		 		 {		 		
		 			 float scale = child.mBadgeView.getScaleX();
		 			 
		 			 if (child.mState == Topic.State.state_new && scale < 1.1)
		 			 {
		 				 child.mBadgeView.setScaleX(scale + 0.1f);	
					 	 child.mBadgeView.setScaleY(scale + 0.1f);		
					 	 
					 	 return;
		 			 }
		 		 }
		 		 
		 		 mState = State.PAUSE1;
		 		 mWait = 30;
		 		 break;
		 	 }
		 	 case PAUSE0:
		 	 {
		 		 mWait--;
		 		 
		 		 if (mWait == 0)
		 			 mState = State.GROW_BADGE_NEW;
		 		 
		 		 break;
		 	 }	
		 	 case PAUSE1:
		 	 {
		 		 mWait--;
		 		 
		 		 if (mWait == 0)
		 			 mState = State.REMOVE_MASK;
		 		 
		 		 break;
		 	 }
		 	 case REMOVE_MASK:
		 	 {
		 		 // Fades each non-new grey-out by 0.02 per frame, so 0.9 takes 45 frames. It moves
		 		 // on as soon as any reaches zero; GROW_BADGE_OLD sends it back here while any
		 		 // remain.
		 		 boolean done = false;
		 		 
		 		 for (TopicBubbleView child : mBubbles)
		 		 {
		 			 if (child.mState == Topic.State.state_new)
		 				 continue;

		 			 float alpha = child.mGreyOutView.getAlpha();		 				 
		 			 alpha -= 0.02f;		 				
		 			 
		 			 if (alpha < 0.0f)
		 				 alpha = 0.0f;
					
					child.mGreyOutView.setAlpha(alpha);
					
					if (alpha == 0)
						done = true;
		 		 } 			 		 
		 		 
		 		 if (done)
		 		 {
		 			 mState = State.GROW_BADGE_OLD;
		 		 }
		 		 
		 		 break;
		 	 }
		 	 case GROW_BADGE_OLD:
		 	 {
		 		 boolean done = true;
		 		 
		 		 for (TopicBubbleView child : mBubbles)
		 			 if (child.mGreyOutView.getAlpha() != 0)
		 				 done = false;
		 		 
		 		 if (!done)
		 		 {
		 			 mState = State.REMOVE_MASK;
		 			 break;		 			 
		 		 }
		 		 
		 		 for (TopicBubbleView child : mBubbles)
		 		 {		 		
		 			 // Displayed-topic badges grow one at a time at half the speed of the
		 			 // new-topic badges.
		 			 float scale = child.mBadgeView.getScaleX();
		 			 
		 			 if (child.mState == Topic.State.state_displayed && scale < 1.1)
		 			 {
		 				 child.mBadgeView.setScaleX(scale + 0.05f);	
					 	 child.mBadgeView.setScaleY(scale + 0.05f);		
					 	 
					 	 return;
		 			 }
		 		 }
		 		 
		 		mState = State.COMPLETE;
		 	 }			 		 
		 }
	 }
	 
	 /**
	  * Zooms content about the view center: with zoom 2, x 600, scroll 0 and width 1000, the
	  * result is (600 - 500) * 2 + 500 = 700.
	  */
	 static float calcTranslationX(float zoom, float x, float scrollX, float width)
	 {
    	float f = (x - scrollX - width*0.5f);
		 	
		f *= zoom;
		f += (width*0.5f);
		
		return f;
	 }
	 
	 static float calcTranslationY(float zoom, float y, float scrollY, float height)
	 {
    	float f = (y - scrollY - height*0.5f);
		 	
		f *= zoom;
		f += (height * 0.5f);
		
		return f;
	 }
	 
	 /**
	  * Keeps the bubble cluster on screen. When the cluster is wider than the view, its midpoint
	  * may drift by half the overflow; otherwise it must stay at the center. For example, width
	  * 1000 and a span of 1400 give freedom 200, so the midpoint must lie between 300 and 700. A
	  * midpoint of 250 gives check -50, and scroll drops by 50 / mZoom, moving the cluster right
	  * by 50.
	  */
	 void clampScroll()
	 {
		// find the on-screen bounds of all bubbles
		 
		if (mBubbles.size() == 0)
			return;
		
		float lowX = 100000.0f;
		float hiX = -100000.0f;

		float lowY = 100000.0f;
		float hiY = -100000.0f;
				
		for (TopicBubbleView bubble : mBubbles)
		{
			float x = calcTranslationX(mZoom, bubble.mPosition_x, mScrollX, getWidth());
			float y = calcTranslationY(mZoom, bubble.mPosition_y, mScrollY, getHeight());
			float r = mZoom * bubble.getSmoothRadius(getWidth(), getHeight());
			
			if ((x-r) < lowX)
				lowX = x - r;
			
			if ((x+r)>hiX)
				hiX = x + r;

			if ((y-r)<lowY)
				lowY = y - r;
			
			if ((y+r)>hiY)
				hiY = y + r;				
		}	
		
		 // setup buffer region
        float xfreedom = 0.5f * ((hiX - lowX) - getWidth());
        float yfreedom = 0.5f * ((hiY - lowY) - getHeight());
        
        if (xfreedom < 0)
        	xfreedom = 0;
        if (yfreedom < 0)
        	yfreedom = 0;       
        
        // check left/right
        float midx = 0.5f * (lowX + hiX);
        
        float check = midx - (getWidth() * 0.5f - xfreedom);
        
        if (check < 0.0f)
        {
        	mScrollX += check / mZoom;
        }
        	
        check = midx - (getWidth() * 0.5f + xfreedom);        
        
        if (check > 0.0f)
        {
        	mScrollX += check/mZoom;
        }
        
        // Check top/bottom
        float midy = 0.5f * (lowY + hiY);

        check = midy - (getHeight() * 0.5f - yfreedom); 
        
        if (check < 0.0f)
        {
        	mScrollY += check / mZoom;
        }
        
        check = midy - (getHeight() * 0.5f + yfreedom);
        
        if (check > 0.0f)
        	mScrollY += check / mZoom;
    }
    
    /**
     *  Pan interface.
     */
	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

		// Screen distances are divided by zoom to convert them to content units.
		mScrollX += (distanceX / mZoom);
		mScrollY += (distanceY / mZoom);
				
		clampScroll();
		
        return true;
	}

	 /**
     * Android Gesture detector interface. Called when the user flings.
     *
     * @return always true
     */
	@Override
	public boolean onFling(
			MotionEvent start, 
			MotionEvent finish, 
			float velocityX,
            float velocityY) {
         
        // Stored in content units and applied per frame in doFrame; the fling also releases the
        // pinned bubble.
        mScrollX_velocity = velocityX / mZoom;
        mScrollY_velocity = velocityY / mZoom;
        
        mBubbleUnder = null;
            
        return true;
	}

	
	/**
	 * Returns the first bubble child whose hit rectangle contains the touch point, skipping the
	 * empty-state view.
	 */
	TopicBubbleView getBubbleUnder(MotionEvent e)
	{
		Rect hitRect = new Rect();

		for (int idx = 0; idx < getChildCount(); idx++)
		{
			View child = getChildAt(idx);

			if (!(child instanceof TopicBubbleView))
				continue;

			child.getHitRect(hitRect);
			
			if (hitRect.contains((int)e.getX(), (int)e.getY()))
			{
				return (TopicBubbleView) child;
			}
		}
		
		return null;
	}	
    
	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	 /**
     * Android Gesture detector interface. Called when finger first hits the screen.
     *
     * @param motionEvent
     * @return always false
     */
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		// Touch down stops fling inertia and pins the touched bubble.
		mScrollY_velocity = 0;
		mScrollX_velocity = 0;
		
		mBubbleUnder = getBubbleUnder(motionEvent);
		
		return false;
	}

	 /**
     * Gesture detector interface.  Called when the user long presses.
     *
     * @param motionEvent the event at the start of the longpress.
     */	
	@Override
	public void onLongPress(MotionEvent motionEvent)
	{		
		// Scans all children, the empty-state view included, and acts on the first hit. In
		// selection mode it drills down on the controller's selected filter, whatever child was
		// hit; otherwise it drills down on the hit bubble's query filter. Exceptions are printed
		// and swallowed.
		Rect hitRect = new Rect();
		
		for (int idx = 0; idx < getChildCount(); idx++)
		{
			View child = getChildAt(idx);
			
			child.getHitRect(hitRect);
			
			if (hitRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
			{
				try {
				
					if (mController.mInSelectionMode)
					{
						Filter filter = mController.getSelectedFilter();
						
						mController.selectionMode();	
						
						mController.onDrillDownLongClick(new JSONObject[] {new JSONObject(filter.toString())}, mController);
						
						Mixpanel.trackFilter(getContext(), "topic", true, "topics");
					}
					else
					{
						mController.onDrillDownLongClick(
		            			   new JSONObject[] { ((TopicBubbleView)child).mItem.mQueryFilter }, 
		            			   (TopicBubbleView) child);
		            			   						
						Mixpanel.trackFilter(getContext(), "topic", true, "topics");
					}
						
				} catch (Exception e) {
					e.printStackTrace();
				}				
				
				break;
			}
		}			
	}
	
	 /**
     * Android Gesture detector interface. Called when the user taps.
     *
     * @param motionEvent the tap event
     * @return true if a child was hit
     */	

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent)
	{
		// Unpins any bubble, then handles the first child hit. In selection mode the tap toggles
		// the topic in mController.mSelected together with its checkbox; otherwise the topic is
		// reported as explored and drilled into. The cast sits inside the try, so any exception is
		// logged and the tap still counts as handled.
		mBubbleUnder = null;
		
		Rect hitRect = new Rect();
		
		for (int idx = 0; idx < getChildCount(); idx++)
		{
			View child = getChildAt(idx);
			
			child.getHitRect(hitRect);
			
			if (hitRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
			{
				try {
					TopicBubbleView bubbleView = (TopicBubbleView) child;
					
					if (mController.mInSelectionMode)
					{
						if (mController.mSelected.containsKey(bubbleView.mItem.mUuid))
						{
							mController.mSelected.remove(bubbleView.mItem.mUuid);
							bubbleView.mCheckBox.setChecked(false);
						}
						else
						{
							mController.mSelected.put(bubbleView.mItem.mUuid, bubbleView.mItem);
							bubbleView.mCheckBox.setChecked(true);
						}
						
						mController.selectionChanged();
					}
					else
					{
					
						ArrayList<Topic> topics = new ArrayList<Topic>();
						topics.add(bubbleView.mItem);
				
						ReportEvent.changeTopicState(topics, Topic.State.state_explored,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {	
										
										return;
									}			
								}, 
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										return;
									}
								});					
										
						mController.onDrillDownClick(new JSONObject[] { bubbleView.mItem.mQueryFilter });
						Mixpanel.trackFilter(getContext(), "topic", false, "topics", bubbleView.mItem.mTopicType);
					}
				}
				catch(Exception e)
				{
					Log.e("TOPICSBUG", "exception", e);
				}
				
				return true;
			}
		}
		
		return false;		
	}
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every event reaches the scale detector, but the gesture detector is skipped during a
        // pinch so that zooming does not also pan or fling.
        mScaleDetector.onTouchEvent(event);

        if (mScaleDetector.isInProgress() == false)
            mDetector.onTouchEvent(event);

        // Lifting the finger after a slow pan or a long press frees the pinned bubble too.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            mBubbleUnder = null;

        return true;
    }

    float mSpanAtZoomBegin;
    float mZoomAtScaleBegin;
    
    /**
     * Zoom follows the span ratio since the pinch began, clamped to the layout-derived limits:
     * starting at 1.8 with the span going from 200 to 300 gives 2.7.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
    	float s = detector.getCurrentSpan();
    	float dif = s / mSpanAtZoomBegin;
    	
    	float scale = mZoomAtScaleBegin*dif;
    	
        mZoom = (scale < maxZoom) ? scale : maxZoom;
        mZoom = (mZoom < minZoom) ? minZoom : mZoom;

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZoomAtScaleBegin = mZoom;
        mSpanAtZoomBegin = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
    
    /**
     * Fetches the topic list from the path gettopics, then the session id, then the two fixed
     * arguments given to the superclass.
     */
    private static class GetTopics extends PendingJsonArrayRequest {

		public GetTopics(Response.Listener<JSONArray> listener, Response.ErrorListener error) {
			super(listener, error, new String[] { "0", "1024" });
		}
		
        @Override
        public String getUri(String sessionId)
        {        	
         	return Uri.parse(getDarcyUrl()).buildUpon()
         			.appendPath("gettopics")
         			.appendPath(sessionId)
         			.appendPath(this.presleyArguments[0])
         			.appendPath(this.presleyArguments[1])
         			.build().toString();
        }    	
    }

	/**
	 * Resets the static zoom and scroll, so the reset applies to every instance; mStartZoom stays
	 * zero until the first layout.
	 */
	public void resetScaleAndZoom() {
        TopicsContainerView.mZoom = TopicsContainerView.mStartZoom;
        TopicsContainerView.mScrollX = 0;
        TopicsContainerView.mScrollY = 0;
        TopicsContainerView.mScrollX_velocity = 0;
        TopicsContainerView.mScrollY_velocity = 0;		
	}	
}
