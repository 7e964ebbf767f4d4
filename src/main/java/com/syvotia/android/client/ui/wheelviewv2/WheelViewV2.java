/*
 * Draws a radial menu: a center disc showing a result total, ringed either by per-category buttons
 * (overview state) or by action buttons (actions state). Each round button is a CircleIcon child
 * whose Choreographer frame callback springs its translation toward a target point and bounces its
 * scale on touch; arrangeButtons only sets those targets, so a state change animates icons between
 * the ring and the center. onLayout drives the rest: it sizes icons from the view width, on the
 * first pass stacks them at the wheel center and selects the actions state, then refreshes action
 * visibility, targets, counts and the caption. Counts and content are read from static state on
 * PQFViewController and WheelViewController, and a negative count is shown as a spinner.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class WheelViewV2 extends ViewGroup {
    
    /**
     * Vertical position of the wheel center as a fraction of the view height, used both for
     * initial placement and for every target in arrangeButtons.
     */
    final float mWheelPos = 0.55f;

    /**
     * setSubMenu picks a value by ordinal, so index 0 is ACTIONS and 1 is OVERVIEW; reordering
     * these constants changes what setSubMenu(0) selects.
     */
    enum State {
        ACTIONS,
        OVERVIEW
    }
    
    /**
     * Source of what the wheel describes; only the property lookup and the display value are read
     * in this view.
     */
    public interface Content {
    	String getContentProperty(String key);
    	String getContentDisplayValue();
    	int getContentColor();
    	void getContentBitmap(Response.Listener<Bitmap> listener);
    }

    /**
     * Starts as OVERVIEW, but the first onLayout calls setSubMenu(0), so the wheel opens in the
     * ACTIONS state.
     */
    State mState = State.OVERVIEW;

    /**
     * Round animated button: a 256 by 256 box centered on its parent's origin, moved by
     * translation and sized by scale rather than by layout.
     */
    class CircleIcon extends ViewGroup implements Choreographer.FrameCallback {
        /**
         * Scale factor that maps the 256 px box to the requested radius; it is 0 until setRadius
         * runs, so the icon draws at zero size before the first layout.
         */
        float mRadius;
        /**
         * mScale is a bounce multiplier resting at 1, and mScaleV is its per-frame velocity.
         */
        float mScale = 1.0f;
        float mScaleV = 0f;
        /**
         * Current position, target position and per-frame velocity, all in parent pixels of the
         * icon center.
         */
        float mx;
        float my;
        float mtx;
        float mty;
        float mvx;
        float mvy;
        /**
         * While true the frame callback stays registered but position and scale freeze.
         */
        boolean mPauseAnimation;
        /**
         * One infinite 1 s, full-turn rotation per icon, pivoting on the icon's own center, shared
         * by that icon's spinner start and stop calls.
         */
        RotateAnimation rotateAnimation;

        CircleIcon(View view) {
            super(view.getContext());
            // Bounds of -128..128 put the box's center, which is also the default scale pivot, on
            // the parent's origin, so translation equals the center point and scaling keeps the
            // center fixed.
            layout(-128, -128, 128, 128);
            ((ViewGroup) view).addView(this);
            // A touch-down kicks the scale velocity to start a bounce; returning false lets the
            // normal click handling still run.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() ==  MotionEvent.ACTION_DOWN) {
                        mScaleV = 0.025f;
                    }
                    return false;
                }
            });
            rotateAnimation= new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        /**
         * getWidth() is 256 here, so the factor is radius / 128; for a 1080 px wide wheel an
         * action icon gets radius 118.8 and scale 0.928.
         */
        void setRadius(float radius) {
            mRadius = 2 * radius / getWidth();
        }

        /**
         * Sets only the target; doFrame moves the icon there over the following frames.
         */
        void setTargetPos(float x, float y) {
            mtx = x;
            mty = y;
        }

        /**
         * Jumps to a point with no animation by setting current and target together and clearing
         * velocity.
         */
        void setPos(float x, float y) {
            mtx = mx = x;
            mty = my = y;
            mvx = 0f;
            mvy = 0f;
            setTranslationX(x);
            setTranslationY(y);
        }

        /**
         * Damped spring toward the target, run once per frame. With mx 0, target 100 and no
         * velocity: frame 1 gives velocity (0 + 8.5) × 0.65 = 5.525; frame 2 moves to 5.525, force
         * 0.085 × (5.525 - 100) = -8.03, velocity (5.525 + 8.03) × 0.65 = 8.81.
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            // Re-posted first so the loop keeps running every frame, including when paused.
            Choreographer.getInstance().postFrameCallback(this);
            if (mPauseAnimation) {
                return;
            }
            // Velocity damping per frame; values nearer 1 would oscillate longer around the
            // target.
            float kv = 0.65f;

            mx += mvx;
            my += mvy;
            // spring force is computed from the already advanced position
            float kx = 0.085f * (mx - mtx);
            float ky = 0.085f * (my - mty);
            mvx -= kx;
            mvy -= ky;

            mvx *= kv;
            mvy *= kv;

            setTranslationX(mx);
            setTranslationY(my);

            // Scale is applied before the bounce update below, so the drawn scale lags the bounce
            // by one frame.
            setScaleX(mRadius * mScale);
            setScaleY(mRadius * mScale);

            // A second spring, stiffness 0.01 and damping 0.9, pulls mScale back to 1 after the
            // 0.025 kick from a touch.
            mScale += (mScaleV);
            mScaleV -= 0.01f * (mScale - 1f);
            mScaleV *= 0.9f;
        }

        /**
         * The frame loop lives only while attached; removing the callback on detach stops the
         * per-frame work after the view leaves the window.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    /**
     * Children are added in creation order, action icons, then category icons, then the center
     * icon and the caption, so the center disc draws over icons parked at the center.
     */
    ArrayList<ActionIcon> mActionIcons = new ArrayList<ActionIcon>();
    ArrayList<CategoryIcon> mCategoryIcons = new ArrayList<CategoryIcon>();

    public WheelViewV2(Context context) {
        super(context);

        // Each drawable id is also stored as the icon's tag, which setActionIconsState switches on
        // to decide visibility.
        final int[] actions = new int[]{
                R.drawable.wheel_view_action_view_button,
                R.drawable.wheel_view_action_send_button,
                R.drawable.wheel_view_action_plus_button,
                R.drawable.wheel_view_action_play_button,
                R.drawable.wheel_view_action_call,
                R.drawable.wheel_view_action_mail,
                R.drawable.wheel_view_action_sms
        };

        // Both category tables are indexed by Category ordinal, so each needs an entry for every
        // ordinal that is built.
        final int[] categoryImages = new int[]{
                R.drawable.wheel_image_null_image,
                R.drawable.wheel_event_null_image,
                R.drawable.wheel_docs_null_image,
                R.drawable.wheel_commu_null_image,
                R.drawable.wheel_contact_null_image,
                R.drawable.wheel_music_null_image
        };

        // Where this table differs from categoryImages, a user without premium gets the locked
        // drawable and a tap opens the premium screen; the first and last entries are the same
        // drawable in both tables, so those categories stay usable.
        final int categoryImagesFree[] = new int[]{
                R.drawable.wheel_image_null_image,
                R.drawable.wheel_premium_events,
                R.drawable.wheel_premium_documents,
                R.drawable.wheel_premium_commu,
                R.drawable.wheel_premium_contacts,
                R.drawable.wheel_music_null_image,
        };

        // Action icons get no click listener here.
        for (int action : actions) {
            mActionIcons.add(new ActionIcon(action, null, this));
        }

        // The music category is left out unless the "music" feature is enabled, which changes the
        // number of ring slots in the overview.
        for (Category category : Category.values()) {
            if (category != Category.music || PQFActivity.isEnabled("music")) {
                CategoryIcon icon = new CategoryIcon(this, category,
                        categoryImages[category.ordinal()], categoryImagesFree[category.ordinal()]);
                mCategoryIcons.add(icon);
            }
        }

        // Tapping the center saves the current filter and switches to the feed without adding a
        // category filter.
        mWheelIcon = new CenterIcon(this);
        mWheelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PQFViewController.filterHandler.save();
				PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.FEED, true);
			}
		});
        
        // Caption under the top edge showing either the content's display value or the current
        // filter description; text and position are set in onLayout.
        mFilterDescription = new TextView(getContext());
        mFilterDescription.setTypeface(ZynappStyle.FontLight());
        mFilterDescription.setTextColor(0xffffffff);
        mFilterDescription.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mFilterDescription);
    }

    CenterIcon mWheelIcon;
    TextView mFilterDescription;
    boolean firstLayout = true;

    /**
     * Gives 0 for a category not in the results; otherwise the stored per-category count, which
     * may be negative to mean still loading.
     */
    int categoryCount(Category category) {
        return PQFViewController.isCategoryInResults(category.name()) ? PQFViewController.mDentCountPerCategory[category.ordinal()] : 0;
    }

    /**
     * Must run before arrangeButtons in the ACTIONS state, since only VISIBLE action icons get a
     * slot on the ring.
     */
    public void setActionIconsState() {
        for (ActionIcon actionIcon : mActionIcons) {
            // The tag is the drawable id set in the ActionIcon constructor, so each case matches
            // one entry of the actions table.
            switch ((Integer) actionIcon.getTag()) {
                case R.drawable.wheel_view_action_plus_button:
                    actionIcon.setVisibility(VISIBLE);
                    break;
                case R.drawable.wheel_view_action_call:
                case R.drawable.wheel_view_action_sms:
                	// Call and SMS show only when the content has a telephone number property.
                	if (PQFViewController.mWheelViewContent.getContentProperty("telephone_number") != null) {
	                    actionIcon.setVisibility(VISIBLE);
                	} else {
                		actionIcon.setVisibility(GONE);
                	}
                    break;
                case R.drawable.wheel_view_action_mail:
                	// The mail action is hidden for every content.
                	actionIcon.setVisibility(GONE);
                    break;
                case R.drawable.wheel_view_action_play_button:
                    // Play shows only with at least one music result; it is hidden when music is
                    // not in the results.
                    actionIcon.setVisibility(categoryCount(Category.music) > 0 ? VISIBLE : GONE);
                    break;
                case R.drawable.wheel_view_action_send_button:
                case R.drawable.wheel_view_action_view_button:
                    // View and send show when there is any media or document result.
                    actionIcon.setVisibility(categoryCount(Category.media) > 0 || categoryCount(Category.document) > 0 ? VISIBLE : GONE);
                    break;
            }
        }
    }

    /**
     * Runs the whole refresh: sizes, first-time placement, action visibility, ring targets, counts
     * and caption. The 256 px boxes are laid out in their own constructors, so no child gets a
     * layout from the size passed in here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        setBackgroundColor(0xff4b475d);
        
        // Radii are fractions of the view width: 0.19 for the center, 0.11 for actions and 0.16
        // for categories, reapplied on each pass so a width change rescales all icons.
        mWheelIcon.setRadius(0.19f * getWidth());
        mWheelIcon.setPos(0.5f * getWidth(), mWheelPos * getHeight());

        for (CircleIcon icon : mActionIcons) {
            icon.setRadius(0.11f * getWidth());
        }
        for (CircleIcon icon : mCategoryIcons) {
            icon.setRadius(0.16f * getWidth());
        }
        // On the first pass every icon is placed at the wheel center so the following state
        // selection makes them spring outward.
        if (firstLayout) {
            for (CircleIcon icon : mActionIcons) {
                icon.setPos(0.5f * getWidth(), mWheelPos * getHeight());
            }
            for (CircleIcon icon : mCategoryIcons) {
                icon.setPos(0.5f * getWidth(), mWheelPos * getHeight());
            }
            // Index 0 selects the ACTIONS state.
            setSubMenu(0);
            firstLayout = false;
        }

        // Visibility is refreshed before arrangeButtons so the ring slots follow the current
        // content.
        setActionIconsState();
        
        arrangeButtons();

        // Updates the total and each category count, switching spinners on or off.
        mWheelIcon.doLayout();

        for (int j = 0; j < getChildCount(); j++) {
            View v = getChildAt(j);
            if (v instanceof CategoryIcon) {
                ((CategoryIcon)v).doLayout();
            }
        }
        
        // The content's display value takes precedence; the filter description is the fallback
        // when it is null.
        if (WheelViewController.mWheelViewContent.getContentDisplayValue() != null) {
        	mFilterDescription.setText(WheelViewController.mWheelViewContent.getContentDisplayValue());
        } else {
        	mFilterDescription.setText(PQFViewController.filterHandler.getFilterDescription());
        }
        mFilterDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06f*getWidth());
        // Zero measure specs are UNSPECIFIED, so the caption takes its natural size for the text
        // size set above.
        mFilterDescription.measure(0, 0);
        mFilterDescription.layout(0, 0, mFilterDescription.getMeasuredWidth(), mFilterDescription.getMeasuredHeight());
        // Centered horizontally and placed 1.5 × 56 dp below the top edge.
        mFilterDescription.setTranslationY(1.5f*ImageUtils.pxFromDp(56));
        mFilterDescription.setTranslationX(0.5f*(getWidth()-mFilterDescription.getWidth()));

    }

    /**
     * Takes a State ordinal; a value outside 0..1 throws. It only retargets icons, and the frame
     * callbacks animate the change.
     */
    public void setSubMenu(int position) {
        mState = State.values()[position];
        arrangeButtons();
    }

    /**
     * Action button: a spinner under a drawable icon; the drawable id is kept as the view tag.
     */
    class ActionIcon extends CircleIcon {
        Matrix mMatrix = new Matrix();
        String mIntent;
        SpinnerView mSpinnerView;
        View mIcon;

        /**
         * The spinner is added before the icon, so the icon draws on top of it.
         */
        ActionIcon(int resId, OnClickListener listener, View view) {
            super(view);
            mSpinnerView = new SpinnerView();
            mSpinnerView.layout(0, 0, 256, 256);
            addView(mSpinnerView);
            setOnClickListener(listener);
            mIcon = new View(getContext());
            mIcon.setBackgroundResource(resId);
            mIcon.layout(0, 0, 256, 256);
            addView(mIcon);
            setTag(resId);
            hideSpinner();
        }
        /**
         * While spinning the button is not clickable and its icon is at half opacity; the rotation
         * is started only if it is not already running, so repeat calls don't restart it.
         */
        void showSpinner() {
            setClickable(false);
            mSpinnerView.setAlpha(1f);
            mIcon.setAlpha(0.5f);
            if (!rotateAnimation.hasStarted() || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
        }
        /**
         * Restores clickability and full opacity, hides the spinner and cancels the rotation; also
         * called at construction so icons start idle.
         */
        void hideSpinner() {
            setClickable(true);
            mSpinnerView.setAlpha(0f);
            mIcon.setAlpha(1f);
            rotateAnimation.cancel();
        }
    }

    /**
     * Category button: a colored ring, the category drawable, a count label near the bottom edge
     * and a spinner, all inside the 256 px box.
     */
    class CategoryIcon extends CircleIcon {

        ZynappStyle.Category mCategory;
        int mCount;
        SpinnerView mSpinnerView;
        View mIcon;
        int mResId;
        int mResIdFree;
        StrokeView mStrokeView;
        TextView mDentCount;
        CategoryIcon(View view, ZynappStyle.Category category, int resId, int resIdFree) {
            super(view);

            mResId = resId;
            mResIdFree = resIdFree;
            
            // Ring color comes from the style's color table at the category ordinal; ring, icon
            // and spinner are scaled to 0.7 of the box.
            mStrokeView = new StrokeView(view.getContext());
            mStrokeView.mColor = ZynappStyle.mColorsArray[category.ordinal()];
            mStrokeView.layout(0, 0, 256, 256);
            mStrokeView.setScaleX(0.7f);
            mStrokeView.setScaleY(0.7f);

            addView(mStrokeView);

            mIcon = new View(view.getContext());
            mIcon.layout(0, 0, 256, 256);
            mIcon.setScaleX(0.7f);
            mIcon.setScaleY(0.7f);
            addView(mIcon);
            mCategory = category;
            // The drawable is chosen by premium state here, and again whenever arrangeButtons
            // enters the ACTIONS state, so a premium change shows up after that switch.
            mIcon.setBackgroundResource(PQFActivity.getPremium() ? resId : resIdFree);
    
            mDentCount = new TextView(view.getContext());
            mDentCount.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mDentCount.setTextColor(0xffffffff);
            mDentCount.setTypeface(ZynappStyle.FontRegular());
            // getWidth() is already 256 from the base constructor, so the count text is 30.72 px
            // high whatever the wheel size.
            mDentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.12f*getWidth());
            addView(mDentCount);

            mSpinnerView = new SpinnerView();
            mSpinnerView.layout(0, 0, 256, 256);
            mSpinnerView.setScaleX(0.7f);
            mSpinnerView.setScaleY(0.7f);
            addView(mSpinnerView);
            setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
				        // A category is locked only when the user lacks premium and its free
				        // drawable differs from the full one.
				        if (!PQFActivity.getPremium() && mResId != mResIdFree) {
				            PremiumActivity.startActivity(getContext());
				        } else {
		                    PQFViewController.filterHandler.save();
		                    // The filter is saved, then a single-category filter naming this
		                    // category is pushed before switching to the feed.
		                    PQFViewController.filterHandler.push(new JSONObject(String.format("{\"operation\":\"inCategories\",\"categories\":[\"%s\"]}", mCategory.name())));    
		                    PQFActivity.getInstance().switchViewController(PQFActivity.ViewControllerType.FEED, true);      
							Mixpanel.trackFilter(getContext(), "overviewbutton", false, "wheel-overview");
				        }
					} catch (Exception ex) {
					}
				}
        	});
        }

        /**
         * Called from onLayout to refresh this icon's count and spinner from categoryCount.
         */
        void doLayout() {
            mCount = categoryCount(mCategory);
            // Zero or more is a known count and is shown as text; a negative count means loading,
            // so the text is cleared and the spinner shown.
            if (mCount >= 0) {
                hideSpinner();
                mDentCount.setText(String.format("%d", mCount));
            } else {
                showSpinner();
                mDentCount.setText("");
            }
            
            mDentCount.measure(0, 0);
            mDentCount.layout(0, 0, mDentCount.getMeasuredWidth(), mDentCount.getMeasuredHeight());
            // The label is centered horizontally and aligned to the bottom of the 256 px box.
            mDentCount.setTranslationX(0.5f * (getWidth()-mDentCount.getMeasuredWidth()));
            mDentCount.setTranslationY(getHeight()-mDentCount.getMeasuredHeight());
        }

        /**
         * After the spring step, the icon size is set every frame from the last count.
         */
        @Override
        public void doFrame(long nanos) {
            super.doFrame(nanos);
            // With no results, or while loading, the drawable shrinks to 0.2 and moves 32 px up;
            // otherwise it returns to 0.7 at its normal place.
            if (mCount <= 0) {
                mIcon.setScaleX(0.2f);
                mIcon.setScaleY(0.2f);
                mIcon.setTranslationY(-32f);
            } else {
                mIcon.setScaleX(0.7f);
                mIcon.setScaleY(0.7f);
                mIcon.setTranslationY(0f);
            }
        }
        void showSpinner() {
            setClickable(false);
            mSpinnerView.setAlpha(1f);
            mIcon.setAlpha(0.5f);
            if (!rotateAnimation.hasStarted() || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
        }
        void hideSpinner() {
            setClickable(true);
            mSpinnerView.setAlpha(0f);
            mIcon.setAlpha(1f);
            rotateAnimation.cancel();
        }
        
    }

    /**
     * Category ring: a translucent dark disc with a colored outline on top.
     */
    class StrokeView extends View {
        Paint mPaint = new Paint();
        RectF rect = new RectF();
        int mColor;
        StrokeView(Context context) {
            super(context);
        }
        @Override
        protected void onDraw(Canvas canvas) {
        	float strokeWidth = 6;
        	// Inset by the 6 px stroke width on each side; both sides use the width, so the view
        	// is drawn as a square.
        	rect.set(strokeWidth, strokeWidth, getWidth()-strokeWidth, getWidth()-strokeWidth);
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
            // The fill pass is drawn first so the stroke pass in the category color sits on top of
            // it.
            mPaint.setStyle(android.graphics.Paint.Style.FILL);
            mPaint.setColor(0x33000000);
            canvas.drawArc(rect, 0, 360, false, mPaint);
            mPaint.setColor(mColor);
			mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(rect, 0, 360, false, mPaint);
        }
    }

    /**
     * Spinner mark: a short arc whose motion comes from the owning icon's rotation animation.
     */
    class SpinnerView extends View {
        Paint mPaint = new Paint();
        RectF rect = new RectF();
        SpinnerView() {
            super(WheelViewV2.this.getContext());
        }
        @Override
        protected void onDraw(Canvas canvas) {
            float strokeWidth = ImageUtils.pxFromDp(6);
            // Inset by half the 6 dp stroke so the stroke stays inside the view bounds.
            rect.set(0.5f*strokeWidth, 0.5f*strokeWidth, getWidth()-0.5f*strokeWidth, getWidth()-0.5f*strokeWidth);
            mPaint.setColor(0x80ffffff);
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
			mPaint.setStyle(Paint.Style.STROKE);
            // A 45 degree arc starting at the top (-90 degrees).
            canvas.drawArc(rect, -90, 45, false, mPaint);
        }
    }
    
	/**
	 * Center disc: a white circle, an optional bitmap, the total count and a spinner.
	 */
	class CenterIcon extends CircleIcon {
		Bitmap mBitmap;
        SpinnerView mSpinnerView;
		Paint mPaint = new Paint();
		TextView mDentCount;
		int mColor = 0xffffffff;
		CenterIcon(View view) {
			super(view);

            mDentCount = new TextView(view.getContext());
            mDentCount.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mDentCount.setTextColor(0xffffffff);
            mDentCount.setTypeface(ZynappStyle.FontRegular());
            mDentCount.setShadowLayer(8f, 0f, 0f, 0xc0000000);
            mDentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.3f*getWidth());
            addView(mDentCount);
		
            mSpinnerView = new SpinnerView();
            mSpinnerView.layout(0, 0, 256, 256);
            addView(mSpinnerView);

			hideSpinner();
		}
		@Override
		protected void dispatchDraw(Canvas canvas) {
			mPaint.setColor(mColor);
			mPaint.setAntiAlias(true);
			canvas.drawCircle(0.5f*getWidth(), 0.5f*getWidth(), 0.475f*getWidth(), mPaint);
			if (mBitmap != null) {
				Matrix m = new Matrix();
				// The bitmap is scaled by the same width ratio on both axes, so it fills the width
				// and keeps its aspect ratio.
				m.setScale((float)getWidth()/mBitmap.getWidth(), (float)getWidth()/mBitmap.getWidth());
				canvas.drawBitmap(mBitmap, m, mPaint);
			}
			super.dispatchDraw(canvas);
		}
		/**
		 * Reads the total from PQFViewController and updates the label and spinner.
		 */
		protected void doLayout() {
            // A total above 1 shows the number, 0 or 1 shows nothing, and -1 (not known yet) shows
            // the spinner.
            if (PQFViewController.mDentCount >= 0) {
            	if(PQFViewController.mDentCount > 1) {
                    mDentCount.setText(String.format("%d", PQFViewController.mDentCount));
            	} else {
                    mDentCount.setText("");
            	}
                hideSpinner();
            } else {
            	mDentCount.setText("");
                showSpinner();
            }
            
            // The count label is centered in both directions within the 256 px box.
            mDentCount.measure(0, 0);
            mDentCount.layout(0, 0, mDentCount.getMeasuredWidth(), mDentCount.getMeasuredHeight());
            mDentCount.setTranslationX(0.5f * (getWidth()-mDentCount.getMeasuredWidth()));
            mDentCount.setTranslationY(0.5f * (getHeight()-mDentCount.getMeasuredHeight()));
		}
		
        /**
         * Unlike the other icons, the center keeps its full opacity while the spinner shows.
         */
        void showSpinner() {
            setClickable(false);
            if (!rotateAnimation.hasStarted() || rotateAnimation.hasEnded()) {
                mSpinnerView.startAnimation(rotateAnimation);
            }
            mSpinnerView.setAlpha(1f);
        }
        void hideSpinner() {
            setClickable(true);
            mSpinnerView.setAlpha(0f);
            rotateAnimation.cancel();
        }
	}

    /**
     * Sets target positions only; each icon's frame callback animates it there.
     */
    void arrangeButtons() {
        float cx = 0.5f * this.getWidth();
        float cy = mWheelPos * this.getHeight();
        // Ring radius is 0.36 of the width, so for 1080 px the icons sit 388.8 px from the center.
        float r =  0.2f * this.getWidth() + 0.16f * this.getWidth();

        switch (mState) {
            case OVERVIEW:
                for (int i = 0; i < mCategoryIcons.size(); i++) {
                	CategoryIcon icon = mCategoryIcons.get(i);
                    // Categories are spread evenly around the full circle, starting at the top and
                    // going clockwise. With 5 icons, index 1 is at 72 degrees: x = cx + 388.8 ×
                    // 0.951 = cx + 369.8, y = cy - 388.8 × 0.309 = cy - 120.1.
                    icon.setTargetPos(cx + r * (float) Math.sin(2.0 * 3.141592654 * i / mCategoryIcons.size()), cy - r * (float) Math.cos(2.0 * 3.141592654 * i / mCategoryIcons.size()));
                }
                for (ActionIcon icon : mActionIcons) {
                    icon.setTargetPos(cx, cy);
                }
                break;
            case ACTIONS:
                // In the actions state, categories retract to the center behind the center disc.
                for (CategoryIcon icon : mCategoryIcons) {
                    // The drawable is refreshed here so a premium change since construction
                    // unlocks the icons.
                    icon.mIcon.setBackgroundResource(PQFActivity.getPremium() ? icon.mResId : icon.mResIdFree);
                    icon.setTargetPos(cx, cy);
                }

                int count = 0;
                for (ActionIcon icon : mActionIcons) {
                    if (icon.getVisibility() == VISIBLE) {
                        // Visible actions take fixed 45 degree slots out of eight, clockwise from
                        // the top, so four visible actions cover only the upper right half rather
                        // than the full circle.
                        icon.setTargetPos(cx + r * (float) Math.sin(2.0 * 3.141592654 * count / 8.0), cy - r * (float) Math.cos(2.0 * 3.141592654 * count / 8.0));
                        count++;
                    } else {
                        icon.setTargetPos(cx, cy);
                    }
                }
                break;
        }
    }

}
