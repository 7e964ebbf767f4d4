/*
 * Builds the onboarding start screen in code: layered bitmaps, a logo with a vault icon, a
 * tagline, Continue and Learn More buttons, and a full-screen intro video. init creates and stacks
 * the children, and onLayout sizes and places them by translation from the view's width and
 * height. Once the view is attached, accelerometer readings drive a parallax offset and a
 * quarter-turn rotation value for the video player. A Choreographer loop reposts itself on each
 * frame to reapply the logo transform and run the video's show, fade and auto-hide logic.
 * showVideo and hideVideo toggle between the menu and the video.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ButtonFrame;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.help.VideoPlayer;

public class OnboardingView extends FrameLayout implements SensorEventListener, Choreographer.FrameCallback {

	enum State
	{
		NORMAL,
		GAME
	}

	BitmapView mLayer1;
	BitmapView mLayer2;
	BitmapView mLogo;
	BitmapView mVaultIcon;
	CenteredTextView mCenteredTextView;
	TextView mTextView;
	public ZynappButton mContinue;
	VideoView mVideoView;
	View mCloseVideoButton;
	FrameLayout mCloseVideoButtonContainer;
	View mDebugView;
	CenteredTextViewWithIcon mLearnMoreFrame;
	public VideoPlayer mVideoPlayer;
	public FrameLayout mVideoFrameLayout;
	View mVideoFrameBacking;

	/**
	 * Returns to the menu by hiding both video layers, pausing playback and showing Continue and
	 * Learn More again.
	 */
	public void hideVideo()
	{
		mediaController.hide();
		mVideoFrameBacking.setVisibility(View.INVISIBLE);
		mVideoFrameLayout.setVisibility(View.INVISIBLE);
		mVideoView.pause();
		mContinue.setVisibility(View.VISIBLE);
		mLearnMoreFrame.setVisibility(View.VISIBLE);
	}
	/**
	 * Shows only the white backing and leaves the frame invisible, so doFrame's auto-start
	 * condition holds and playback begins on the next frame. mPauseAtEnd is reset to a 60-frame
	 * countdown that doFrame spends once the video nears its end.
	 */
	public void showVideo()
	{
		Mixpanel.trackOnboarding(getContext(), "movie");
		screenTapped = false;
		mVideoFrameBacking.setVisibility(View.VISIBLE);
		mVideoFrameLayout.setVisibility(View.INVISIBLE);
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.seekTo(0);
		mContinue.setVisibility(View.INVISIBLE);
		mLearnMoreFrame.setVisibility(View.INVISIBLE);
		mPauseAtEnd = 60;
	}

	float mX;
	float mY;
	float mZ = 10;

	private float mLogoX;
	private float mLogoY;
	private float mLogoScale;
	private float mInitialLogoScale;

	/**
	 * Runs once per frame while the view is attached and reposts itself first;
	 * onDetachedFromWindow removes the pending callback to stop the loop.
	 */
	@Override
	public void doFrame(long frameTimeNanos) {
		Choreographer.getInstance().postFrameCallback(this);
		if (mLogoScale < mInitialLogoScale)
			mLogoScale *= 1.001f;

		mLogo.setTrans(mLogoX, mLogoY);
		// The parallax offset that onSensorChanged gives the logo (scale 2.5) stays on top of it.
		mLogo.setTranslationX(mLogoX - (mX * 2.5f));
		mLogo.setTranslationY(mLogoY + (mY * 2.5f));
		mLogo.setScale(mLogoScale, mLogoScale);

		// The vault icon sits 0.14 of the view width right of and below the logo's centre, at 90%
		// of the logo's scale.
		mVaultIcon.setTrans(mLogoX + 0.14f*getWidth(), mLogoY + 0.14f*getWidth());
		mVaultIcon.setScale(0.90f*mLogoScale, 0.90f*mLogoScale);

		int p = mVideoView.getCurrentPosition();

		// The video frame appears only once playback has actually advanced past position 0 and is
		// playing, so the white backing covers the screen until then.
		if (p == 0) {
			mVideoFrameLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (mVideoView.isPlaying())
				mVideoFrameLayout.setVisibility(View.VISIBLE);
		}

		boolean videoFrameVisible = mVideoFrameLayout.getVisibility() == View.VISIBLE;
		boolean videoViewVisible = mVideoView.getVisibility() == View.VISIBLE;
		boolean videoBackingVisible = mVideoFrameBacking.getVisibility() == View.VISIBLE;

		// Backing and video view visible with the frame still hidden is the state showVideo
		// leaves, and it starts playback.
		if (!videoFrameVisible && videoViewVisible && videoBackingVisible)
			mVideoView.start();

		// Close button fades in between 2000 and 3000 ms of playback, e.g. p = 2500 gives (2500 -
		// 2000) / 1000 = 0.5; a tap on the video shows it at once.
		float alpha = 0;
		if (p < 2000)
			alpha = 0;
		else if (p > 3000)
			alpha = 1;
		else
			alpha = (p - 2000) / 1000.0f;

		if (screenTapped)
			alpha = 1;

		mCloseVideoButtonContainer.setAlpha(alpha);

		if (videoFrameVisible) {
			// Once position reaches 49880 ms with the frame showing, one count is taken per frame,
			// so 60 frames after that hideVideo runs.
			if (p >= 49880)
				mPauseAtEnd--;
		}
		// mPauseAtEnd starts at 0, so hideVideo runs on every frame until showVideo sets the
		// countdown.
		if (mPauseAtEnd <= 0)
		{
			hideVideo();
		}
	}

	/**
	 * Adds itself to the given parent on construction and centres one wrapped text line block
	 * vertically within its own bounds.
	 */
	public class CenteredTextView extends ViewGroup
	{
		TextView mTextView;

		CenteredTextView(ViewGroup parent, int color, String text, float lineSpacing)
		{
			super(parent.getContext());

			mTextView = new TextView(parent.getContext());
			mTextView.setText(text);
			mTextView.setTypeface(ZynappStyle.FontRegular());
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._18sdp));
			mTextView.setTextColor(color);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setLineSpacing(0, lineSpacing);
			parent.addView(this);
			addView(mTextView);
		}

		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			// Width is forced to the container's and height capped by it; with height 100 and a
			// measured text height of 40 the text spans 30 to 70.
			mTextView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
							  MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			mTextView.layout(0,
							 (getHeight() - mTextView.getMeasuredHeight())/ 2,
						mTextView.getMeasuredWidth(),
						(getHeight() - mTextView.getMeasuredHeight())/ 2 + mTextView.getMeasuredHeight());
		}
	}

	/**
	 * Rounded button with centred text, a half-scale icon at its right end and a ButtonFrame
	 * covering all of it that starts the intro video in mVideoPlayer.
	 */
	public class CenteredTextViewWithIcon extends ViewGroup
	{
		TextView mTextView;
		View mIcon;
		ButtonFrame mButtonFrame;

		CenteredTextViewWithIcon(ViewGroup parent, int color, String text, float lineSpacing)
		{
			super(parent.getContext());
			setBackgroundResource(R.drawable.shape_rounded_rect_36314c_4sdp_stroked_1sdp);
			mTextView = new TextView(parent.getContext());
			mTextView.setText(text);
			mTextView.setTypeface(ZynappStyle.FontSemiBold());
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16sdp));
			mTextView.setTextColor(color);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setLineSpacing(0, lineSpacing);
			parent.addView(this);
			addView(mTextView);

			mIcon = new View(getContext());
			mIcon.setBackgroundResource(R.drawable.onboarding_learn_more_iconx3);

			addView(mIcon);

			addView(mButtonFrame = new ButtonFrame(getContext()));
			mButtonFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Mixpanel.trackOnboarding(getContext(), "introduction video");
					// mVideoPlayer is read when clicked, not when built; init creates the player
					// after this view.
					mVideoPlayer.play("http://media.example/video/intro1.mp4");
				}
			});
		}

		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			mTextView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			mTextView.layout(0,
					(getHeight() - mTextView.getMeasuredHeight())/ 2,
					mTextView.getMeasuredWidth(),
					(getHeight() - mTextView.getMeasuredHeight())/ 2 + mTextView.getMeasuredHeight());

			// The icon is laid out as a square with the container's height as its side, then
			// shifted so it ends at the right edge.
			mIcon.layout(0,0, getHeight(), getHeight());
			mIcon.setScaleX(0.5f);
			mIcon.setScaleY(0.5f);
			mIcon.setTranslationX((getWidth() - getHeight()));
			mButtonFrame.layout(0, 0, getWidth(), getHeight());
		}
	}

	public OnboardingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	int rotation;

	MediaController mediaController;

	/**
	 * Keeps a controller attached to the VideoView while show() does nothing, so it never appears
	 * on screen.
	 */
	class MediaControllerNoShow extends MediaController
	{
		MediaControllerNoShow(Context context)
		{
			super(context);
		}

		public void show()
		{
			// do nothing so it won't show
		}
	}

	Paint mPaint = new Paint();

	/**
	 * Child order here sets drawing order: backgrounds, logo and buttons first, then the white
	 * video backing, the video frame and finally the VideoPlayer on top.
	 */
	void init()
	{
		mLayer1 = new BitmapView(getContext());
		mLayer1.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_startscreen_layer1_));
		addView(mLayer1);
		mLayer1.layout(0,0,mLayer1.mBitmap.getWidth(), mLayer1.mBitmap.getHeight());

		mLayer2 = new BitmapView(getContext());
		mLayer2.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_startscreen_layer2_));
		addView(mLayer2);
		mLayer2.layout(0,0, mLayer2.mBitmap.getWidth(), mLayer2.mBitmap.getHeight());

		mCenteredTextView = new CenteredTextView(this, 0xFF372C4B, "Collect, find and share your digital life, secured by your private Vault.", 1.1f);

		mLogo = new BitmapView(getContext());
		mLogo.bind(ImageUtils.getBitmapFromResource(R.drawable.ob_zynapplogo_onboarding_startscreen));
		addView(mLogo);
		// Logo and vault icon are laid out centred on the origin so their translation places their
		// centres and scaling pivots there.
		mLogo.layout(-mLogo.mBitmap.getWidth() / 2,
					 -mLogo.mBitmap.getHeight() / 2,
					 mLogo.mBitmap.getWidth() / 2,
					 mLogo.mBitmap.getHeight() / 2);

		mVaultIcon = new BitmapView(getContext());
		mVaultIcon.bind(ImageUtils.getBitmapFromResource(R.drawable.vault_icon_intro_3x));
		addView(mVaultIcon);
		mVaultIcon.layout(-mVaultIcon.mBitmap.getWidth() / 2,
				-mVaultIcon.mBitmap.getHeight() / 2,
				mVaultIcon.mBitmap.getWidth() / 2,
				mVaultIcon.mBitmap.getHeight() / 2);


		mContinue = new ZynappButton(getContext(), null);
		mContinue.init(0xFF53BAB5, 0xFFFFFFFF, "Continue", 0xFFFFFFFF, 5, getResources().getDimension(R.dimen._17sdp));
		addView(mContinue);

		mLearnMoreFrame = new CenteredTextViewWithIcon(this, 0xFF36314C, "Learn More", 1.0f);

		mTextView = new TextView(getContext());
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12sdp));
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(0x8036314C);
		mTextView.setTypeface(ZynappStyle.FontRegular());
		mTextView.setText("Everything stored is encrypted and private for you");
		addView(mTextView);

		if (Build.VERSION.SDK_INT >= 21)
		{
			mLogo.setClipToOutline(false);
		}

		mVideoFrameBacking = new View(getContext());
		mVideoFrameBacking.setBackgroundColor(0XFFFFFFFF);
		mVideoFrameBacking.setVisibility(View.INVISIBLE);
		addView(mVideoFrameBacking);

		mVideoFrameLayout = new FrameLayout(getContext());
		mVideoFrameLayout.setBackgroundColor(0XFFFFFFFF);
		mVideoFrameLayout.setVisibility(View.INVISIBLE);
		addView(mVideoFrameLayout);

		mVideoView = new VideoView(getContext());

		FrameLayout.LayoutParams vidLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		vidLP.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(vidLP);
		mVideoFrameLayout.addView(mVideoView);

		mVideoView.seekTo(0);
		// Loads the animation from the app's raw resources through an android.resource URI.
		Uri uri = Uri.parse("android.resource://" + getContext().getApplicationContext().getPackageName() + "/" + R.raw.ob_vault_animation4_x264_1080p);

		mVideoView.setVideoURI(uri);
		mediaController = new MediaControllerNoShow(getContext());
		mediaController.setAnchorView(mVideoView);
		mVideoView.setMediaController(mediaController);

		mCloseVideoButton = new View(getContext());
		mCloseVideoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.close_video_button));
		mCloseVideoButtonContainer = new FrameLayout(getContext());
		mCloseVideoButtonContainer.addView(mCloseVideoButton);

		mVideoFrameLayout.addView(mCloseVideoButtonContainer);

		mCloseVideoButtonContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
		});

		mVideoFrameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any tap on the video frame outside the close button makes the close button fully
				// opaque.
				screenTapped = true;
			}
		});

		mDebugView = new View(getContext());
		mDebugView.setBackgroundColor(0xFFFF0000);
		addView(mDebugView);
		mDebugView.setVisibility(View.GONE);

		mVideoPlayer = new VideoPlayer(getContext());
		addView(mVideoPlayer);
	}

	boolean screenTapped;
	int mPauseAtEnd;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sensor listening and the frame loop start together here and are both undone in
		// onDetachedFromWindow.
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
		Choreographer.getInstance().removeFrameCallback(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		mPaint.setColor(0xFF53BAB5);
		canvas.drawRect(0,0,getWidth(), getHeight()/2, mPaint);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawRect(0,getHeight()/2,getWidth(), getHeight(), mPaint);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// logo starts at a third of the view width
		mInitialLogoScale = mLogoScale = getWidth() * 0.33333334f / mLogo.getWidth();
		// The logo's centre is placed at the middle of the view.
		mLogoX = getWidth() * 0.5f;
		mLogoY = getHeight() * 0.5f;

		// Both layers are centred horizontally with their middle at a quarter of the height; layer
		// 2 is raised a further 50 dp. Both use layer 1's scale: width × 1.2 / layer-1 width.
		mLayer1.setTrans((getWidth() - mLayer1.getWidth()) / 2.0f, getHeight() / 4 - mLayer1.getHeight() / 2.0f);
		mLayer2.setTrans((getWidth() - mLayer2.getWidth()) / 2.0f,
				getHeight() / 4 - mLayer2.getHeight() / 2.0f - ImageUtils.pxFromDp(50));
		float layer1Scale = getWidth() * 1.2f / mLayer1.getWidth();
		mLayer1.setScale(layer1Scale, layer1Scale);
		mLayer2.setScale(layer1Scale, layer1Scale);

		// Laid out from -0.33 to +0.33 of the width and shifted by half the width, the button
		// spans 0.17 to 0.83 of it, e.g. 183 to 896 px at 1080.
		mContinue.layout((int)(-getWidth() * 0.33f), 0, (int)(getWidth() * 0.33f),
				(int)getResources().getDimension(R.dimen._36sdp));
		mContinue.setTranslationX(getWidth() * 0.5f);
		mLearnMoreFrame.layout((int)(-getWidth() * 0.33f), 0, (int)(getWidth() * 0.33f),
				(int)getResources().getDimension(R.dimen._36sdp));
		mLearnMoreFrame.setTranslationX(getWidth() * 0.5f);

		mTextView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0);
		mTextView.layout(0, 0, mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
		mTextView.setTranslationX((getWidth() - mTextView.getWidth()) * 0.5f);
		// Tagline sits at the bottom with an 8sdp margin.
		mTextView.setTranslationY(getHeight() - mTextView.getMeasuredHeight()
				- getResources().getDimension(R.dimen._8sdp));

		int centeredViewWidth = (int)(getWidth() * 0.75f);
		int centeredViewHeight = (int)getResources().getDimension(R.dimen._80sdp);
		mCenteredTextView.setLayoutParams(new FrameLayout.LayoutParams(centeredViewWidth, centeredViewHeight));
		mCenteredTextView.measure(0, 0);
		mCenteredTextView.layout((getWidth() - centeredViewWidth) / 2, 0,
				(getWidth() - centeredViewWidth) / 2 + centeredViewWidth, centeredViewHeight);
		// Description block is 75% wide, centred, its top 0.18 of the width below mid-height;
		// Continue goes right under it and Learn More 44sdp lower.
		mCenteredTextView.setTranslationY(getHeight() * 0.5f + getWidth() * 0.18f);

		mDebugView.layout(0, mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY(), getWidth(),
				mTextView.getTop() + (int)mTextView.getTranslationY());

		mContinue.setTranslationY(mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY());
		mLearnMoreFrame.setTranslationY(mCenteredTextView.getBottom() + (int)mCenteredTextView.getTranslationY()
				+ (int)getResources().getDimension(R.dimen._44sdp));

		mVideoFrameBacking.layout(0, 0, getWidth(), getHeight());
		mVideoFrameLayout.layout(0, 0, getWidth(), getHeight());

		int buttonLength = (int)ImageUtils.pxFromDp(48);
		mCloseVideoButtonContainer.layout(0, 0, buttonLength, buttonLength);
		mCloseVideoButton.layout(0, 0, buttonLength, buttonLength);
		// A 48 dp square touch area in the top-right corner, with the drawable shown at half size
		// inside it.
		mCloseVideoButtonContainer.setTranslationX(getWidth() - mCloseVideoButtonContainer.getWidth());
		mCloseVideoButton.setScaleX(0.5f);
		mCloseVideoButton.setScaleY(0.5f);

		mVideoPlayer.layout(0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws one bitmap at its origin and remembers the base translation and scale it was given, so
	 * the sensor parallax can be added on top of the base.
	 */
	class BitmapView extends View
	{
		Bitmap mBitmap;
		Paint mPaint = new Paint();

		BitmapView(Context context)
		{
			super(context);
		}

		float mScaleX = 1;
		float mScaleY = 1;
		float mTransX = 0;
		float mTransY = 0;

		void bind(Bitmap bitmap)
		{
			mBitmap = bitmap;
		}

		void setScale(float x, float y)
		{
			mScaleX = x;
			mScaleY = y;
			setScaleX(x);
			setScaleY(y);
		}

		void setTrans(float x, float y)
		{
			mTransX = x;
			mTransY = y;
			setTranslationX(x);
			setTranslationY(y);
		}
		void setRotX(float rotx)
		{
			setRotationX(rotx);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// Low-pass filter keeping 95% of the old value, e.g. mX = 0 and a reading of 4 give 0.2.
		mX = mX * 0.95f + x * 0.05f;
		mY = mY * 0.95f + y * 0.05f;
		mZ = mZ * 0.95f + z * 0.05f;

		float scale = 2.5f;

		mLogo.setTranslationX(mLogo.mTransX -(mX * scale));
		mLogo.setTranslationY(mLogo.mTransY +(mY * scale));

		mLayer1.setTranslationX(mLayer1.mTransX -(mX * scale));
		mLayer1.setTranslationY(mLayer1.mTransY -(mY * scale));

		// Layer 2 moves twice as far as layer 1 and the logo, giving depth between the layers.
		mLayer2.setTranslationX(mLayer2.mTransX -(mX * scale * 2));
		mLayer2.setTranslationY(mLayer2.mTransY -(mY * scale * 2));

		// While filtered z is above 7.5 the rotation is left unchanged.
		if (mZ > 7.5f)
			return;
		// convert range from -180 to +180 to 0 to 4, and offset + 1/2 sector size
        double angle=180-Math.toDegrees(Math.atan2(mX, -mY));
        float offsetAngle = (float)angle + 45;
		// quantize to nearest multiple of 90 then convert to degree
		int newRotation = (int)(offsetAngle % 360 / 90) * 90;
		// The player is told only when the quarter turn changes, not on every reading.
		if (newRotation != rotation)
			mVideoPlayer.scaleVideo(newRotation);
		rotation = newRotation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
