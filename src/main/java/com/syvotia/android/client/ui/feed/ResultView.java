/*
 * Horizontally scrolling strip of items, one per DeetEntry. Subclasses supply the item and button
 * layouts, the dot color and height, and onBind. bind keeps one ViewHolder per entry id: it
 * creates, rebinds or removes item views, then orders them. onLayout scales the button and items
 * to the view's height and places the items from left to right. Drags and flings change mScroll_x,
 * and a Choreographer frame callback applies the fling velocity with friction, clamps the offset
 * and moves every child. A tap or long press on an item sends that entry's filter to the current
 * view controller.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

abstract public class ResultView extends ViewGroup implements GestureDetector.OnGestureListener, Choreographer.FrameCallback
{
	abstract int          getItemViewId();
	abstract int          getButtonLayoutId();
	abstract float        getDotVerticalPosition();        // 0 - 1
	abstract int          getColor();
	abstract void         onBind( ViewHolder v, DeetEntry e );

	/**
	 * Maps each entry id to its item holder; mViewsList holds the same holders in the order of the
	 * last bind.
	 */
	HashMap<String, ViewHolder> mViews     = new HashMap<>();
	ArrayList<ViewHolder>       mViewsList = new ArrayList<>();
	/**
	 * mScroll_x is the horizontal offset in pixels added to every translation; mScroll_vx is the
	 * fling velocity, which doFrame decays.
	 */
	float                       mScroll_x       = 0;
	float                       mScroll_vx      = 0;
	/**
	 * Height-fitting scale of the button, set in onLayout and used to place the dot after the
	 * button.
	 */
	float                       mScale;
	protected View              mButton;
	protected View              mDot;
	/**
	 * Offset bounds applied in doFrame. mClampScrollRight is at most 0, so content can scroll left
	 * only as far as its right edge.
	 */
	float                       mClampScrollLeft;
	float                       mClampScrollRight;

	private void init()
	{
		mDetector = new GestureDetectorCompat( getContext(), this );
		mButton   = LayoutInflater.from(getContext()).inflate( getButtonLayoutId(), null );
		mDot = new ColorDotView( getContext() );
	}

	public ResultView( Context context )
	{
		super( context );
		init();
	}

	public ResultView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	@Override
	public void doFrame( long l )
	{
		// Each frame steps a fixed 0.01 of the velocity, whatever the frame time. With vx 1000,
		// the offset moves by 10 and vx drops to 950.
		final float friction = 0.95f;
		final float dt       = 0.01f;

		float dx  = mScroll_vx * dt;

		mScroll_vx *= friction;
		mScroll_x  -= dx;

		// Clamping happens only here, so a drag past a bound is pulled back on the next frame.
		if( mScroll_x > mClampScrollLeft )
			mScroll_x = mClampScrollLeft;

		if( mScroll_x < mClampScrollRight )
			mScroll_x = mClampScrollRight;

		mButton.setTranslationX( mScroll_x + ImageUtils.pxFromDp( 6 ) );
		mDot.setTranslationX( mScroll_x + mScale * mButton.getWidth() + ImageUtils.pxFromDp( 6 + 12 ) );
		// keep animating until the fling has slowed down enough
		if( mScroll_vx*mScroll_vx >= 2.0f )
			Choreographer.getInstance().postFrameCallback( this );

		for( ViewHolder i: mViews.values() )
		{
			View v = i.mView;
			v.setTranslationX( mScroll_x + i.mXPos );
		}
	}

	void doLayout( float x_start )
	{
		float x = x_start;

		for( ViewHolder i: mViewsList )
		{
			View v = i.mView;
			// Measuring with 0 specs, which is UNSPECIFIED, gives each item its natural size
			// before it is scaled to fit the strip's height.
			v.measure( 0, 0 );
			v.layout( 0, 0, v.getMeasuredWidth(), v.getMeasuredHeight() );
			i.mXPos = x;
			v.setTranslationX( i.mXPos + mScroll_x );
			v.setPivotX( 0 );
			v.setPivotY( 0 );
			float scale = 1.0f * getHeight() / v.getMeasuredHeight();
			v.setScaleX( scale );
			v.setScaleY( scale );

			// A 40x60 item in a 120px-high strip scales by 2, so the next item starts 80px plus a
			// 12dp gap further right.
			x += scale * v.getMeasuredWidth() + ImageUtils.pxFromDp( 12 );
		}

		// With width 500 and content ending at 800, the offset can go down to -300, which puts the
		// last item at the right edge. Content narrower than the view cannot scroll.
		mClampScrollRight = getWidth() - x;
		if( mClampScrollRight > 0 )
			mClampScrollRight = 0;
	}

	@Override
	protected void onLayout( boolean b, int i, int i1, int i2, int i3 )
	{
		{
			mButton.measure( 0, 0 );
			mScale = 1.0f * getHeight() / mButton.getMeasuredHeight();

			mButton.layout( 0, 0, mButton.getMeasuredWidth(), mButton.getMeasuredHeight() );
			mButton.setPivotX( 0 );
			mButton.setPivotY( 0 );
			mButton.setScaleX( mScale );
			mButton.setScaleY( mScale );
		}

		{
			// The dot is 6dp across, centered on its own origin, and moved down to the subclass's
			// fraction of the height.
			int radiusPx = (int) ImageUtils.pxFromDp( 3 );
			mDot.layout( -radiusPx, -radiusPx, radiusPx, radiusPx );
			mDot.setTranslationY( getHeight() * getDotVerticalPosition() );
			mButton.setTranslationX( mScroll_x + ImageUtils.pxFromDp( 6 ) );
			mDot.setTranslationX( mScroll_x + mScale * mButton.getWidth() + ImageUtils.pxFromDp( 6 + 12 ) );
		}

		// Items start 12dp from the left, relative to the scroll offset.
		doLayout( ImageUtils.pxFromDp( 12 ) );
	}

	@Override
	public boolean onFling( MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY )
	{
		// Negated because doFrame subtracts, so the content moves the same way as the fling.
		mScroll_vx = -velocityX;

		Choreographer.getInstance().postFrameCallback( this );

		return true;
	}

	@Override
	public boolean onScroll( MotionEvent motionEvent, MotionEvent motionEvent1, float dx, float dy )
	{
		mScroll_x  -= dx;

		Choreographer.getInstance().postFrameCallback( this );

		return true;
	}

	@Override
	public boolean onDown( MotionEvent motionEvent )
	{
		// A touch-down stops any fling in progress.
		mScroll_vx = 0;
		Choreographer.getInstance().postFrameCallback( this );
		return true;
	}

	@Override
	public void onShowPress( MotionEvent motionEvent )
	{
	}

	private View getViewUnder( MotionEvent event )
	{
		float x = event.getX();
		float y = event.getY();
		Rect  r = new Rect();

		// Children are checked from last to first, so the topmost one wins. getHitRect includes
		// each child's translation and scale.
		for( int i = getChildCount() - 1; i >= 0; i-- )
		{
			View v = getChildAt( i );

			v.getHitRect( r );

			if( r.contains( (int) x, (int) y ) )
				return v;
		}

		return null;
	}

	@Override
	public boolean onSingleTapUp( MotionEvent e )
	{

		View v = getViewUnder( e );
		if( v == null )
			return false;

		// Item views carry their holder as a tag; any other child yields no action.
		ViewHolder h = (ViewHolder) v.getTag();
		if( h != null )
		{
			h.onClick();
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress( MotionEvent motionEvent )
	{
		View        v = getViewUnder( motionEvent );
		if( v == null )
			return;

		ViewHolder h  = (ViewHolder) v.getTag();
		if( h != null )
			h.onLongPress();
	}


	private GestureDetectorCompat mDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Stops a scrolling parent from taking over horizontal drags inside the strip.
		getParent().requestDisallowInterceptTouchEvent( true );
		this.mDetector.onTouchEvent(event);

		return true;
	}

	/*
	 * Android lifecycle
	 */

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Starts frame callbacks on attach so the first frame places the children; the callback is
		// removed on detach.
		Choreographer.getInstance().postFrameCallback( this );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Choreographer.getInstance().removeFrameCallback( this );
	}

	public void bind( List<DeetEntry> deets )
	{
		Log.d("BINDING_TAGS", "BINDING_TAGS");
		// Every bind resets the scroll to the start and stops any fling.
		mScroll_x  = 0;
		mScroll_vx = 0;

		HashSet<String> newDeets = new HashSet<>();
		for( DeetEntry deet: deets )
		{
			newDeets.add( deet.mId );

			ViewHolder v = mViews.get( deet.mId );

			// An entry whose id and hash are both unchanged keeps its view untouched; a changed
			// hash only rebinds the existing holder.
			if( v != null && v.mEntry.mHashCode.equals( deet.mHashCode ) )
				continue;

			if( v != null && !v.mEntry.mHashCode.equals( deet.mHashCode ) )
			{
				v.bind( deet );
				continue;
			}

			if( v == null )
			{
				v = new ViewHolder( getContext() );
				v.bind( deet );
				addView( v.mView );
				mViews.put( deet.mId, v );
			}
		}

		// Cull any Views which were not in the result set
		{
			// Removes each view whose id is absent from the new list, through the iterator so the
			// map can change during the loop.
			Iterator<Map.Entry<String, ViewHolder>> iter = mViews.entrySet().iterator();
			while( iter.hasNext() )
			{
				Map.Entry<String, ViewHolder> entry = iter.next();
				if( !newDeets.contains( entry.getValue().mEntry.mId ) )
				{
					removeView( entry.getValue().mView );
					iter.remove();
				}
			}
		}

		// Build the list of views in the order of our deets
		mViewsList.clear();
		for( DeetEntry deetEntry : deets )
		{
			mViewsList.add( mViews.get( deetEntry.mId ) );
		}

		// The new layout runs doLayout, which positions the views in mViewsList order.
		requestLayout();
	}




	class ViewHolder
	{

		float     mXPos;
		DeetEntry mEntry;
		View      mView;

		void bind( DeetEntry e )
		{
			mEntry = e;
			onBind( this, e );
		}

		void onClick()
		{
			// The drill-down receives a one-element array holding this entry's filter.
			PQFActivity.getCurrentViewController().onDrillDownClick( new JSONObject[] { mEntry.getFilter().getJSONObject() } );
		}

		void onLongPress()
		{
			PQFActivity.getCurrentViewController().onDrillDownLongClick( new JSONObject[] { mEntry.getFilter().getJSONObject() }, mEntry );
		}

		ViewHolder( Context context )
		{
			mView = LayoutInflater.from(context).inflate( getItemViewId(), null );
			// The tag maps a hit child back to its holder in getViewUnder.
			mView.setTag( this );
		}
	}


	class ColorDotView extends View
	{

		ColorDotView( Context context )
		{
			super( context );
			// The color is read once, when the dot is built in init.
			mPaint.setColor( getColor() );
			mPaint.setAntiAlias( true );
		}

		private Paint mPaint = new Paint();

		@Override
		protected void onDraw( Canvas canvas )
		{
			// Draws a circle filling the view's width, centered in its bounds.
			canvas.drawCircle( 0.5f*getWidth(), 0.5f*getHeight(), 0.5f*getWidth(), mPaint );
		}
	}



}
