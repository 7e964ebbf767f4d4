/*
 * Shows a full-screen white splash with a pulsing logo until the app's plan state is known, then
 * fades itself out. Attaching runs init and starts a Choreographer loop, and doFrame reposts
 * itself on every frame while it moves a static state from Animation to Finishing. For NOACCOUNT
 * an /info request runs first and is retried every 500 ms on failure; a "free" defaultProfile
 * switches PQFActivity to FREE before exitSplash hands over. Detaching removes the children,
 * clears mLogo and stops the loop.
 */
package com.syvotia.android.client.ui.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashView extends ViewGroup implements Choreographer.FrameCallback, AbstractSimpleHttpWorker.HttpCallback
{

	public enum State {Animation, Finishing, Finished};
	/**
	 * Static, so every instance shares it and it stays readable after this view is detached; init
	 * resets it to Animation.
	 */
	public static State mState;

	View mBackground;
	/**
	 * mStart is set once in init, and all animation and fade timing is measured from it.
	 */
	long mStart, mNow;
	Paint mPaint = new Paint();
	float extraHeartScale = 1;

	@Override
	public void onResponse(AbstractSimpleHttpWorker signInHandler, String message, int code) {

			// A non-200 code, any other message or a body that is not JSON all go to
			// onIOException, so the request repeats until it succeeds.
			if (code == 200 && message.equals("OK")) {
				Log.d("splashview", signInHandler.getResult());
				try {
					JSONObject infoJson = new JSONObject(signInHandler.getResult());
					String profile = infoJson.optString("defaultProfile", "legacy");   //default = legacy
					// Only "free" changes the plan; "legacy", a missing key and any other value
					// keep the current state.
					switch (profile) {
						case "free":
							PQFActivity.mFreePremiumState = PQFActivity.FreePremiumState.FREE;
							break;
						case "legacy":
						default:
							break;
					}
				exitSplash();
				} catch (JSONException e) {
					onIOException(null);
				}
			} else {
				onIOException(null);
			}

	}

	@Override
	public void onIOException(IOException e) {
		// retry the info request after a short delay
		PQFActivity.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				infoRequest();
			}
		}, 500);
	}


	void infoRequest(){
		SignInHandler signInHandler = new SignInHandler(AccountCommon.getDarcyUrl(), this);
		signInHandler.execute("/info");
	}

	/**
	 * Clearing mSplash is what lets doFrame start the fade once 2.5 s have passed.
	 */
	void exitSplash(){
		PQFActivity.mSplash = false;
		PQFActivity.getInstance().doAfterSplash(null);
		PQFActivity.getInstance().fake_onResume();
	}

	@Override
	public void doFrame(long frameTimeNanos)
{
	// Reposting first keeps the loop alive even when this frame returns early;
	// onDetachedFromWindow removes the callback.
	Choreographer.getInstance().postFrameCallback(this);

	// There is nothing to animate before the first layout gives a width, or after detaching has
	// cleared mLogo.
	if (getWidth() == 0 || mLogo == null)
		return;

	mNow = System.currentTimeMillis();

	long delta = mNow - mStart;

	if (mState == State.Animation) {
		// Animation ends on the first frame where the handler exists and the plan is one of the
		// four listed states; switching to Finishing first means the request or exit starts only
		// once.
		if (delta > 0)
		{
				//Switch to the plan
			if (PQFActivity.getHandler() != null &&
					(PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.PREMIUM ||
							PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.FREE ||
							PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.LEGACY ||
							PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.NOACCOUNT))
			{
				mState = State.Finishing;
				if (PQFActivity.getFreeOrPremiumState() == PQFActivity.FreePremiumState.NOACCOUNT) {
					infoRequest();
				} else {
					exitSplash();
				}
			}
		}
	} else if (mState == State.Finishing) {
		// Fading starts 2.5 s after mStart, once the splash has been exited (for NOACCOUNT, after
		// the info request succeeded), and drops alpha by 0.05 per frame, so it takes about 20
		// frames. At zero the splash container is emptied, which detaches this view.
		if (delta > 2500 && !PQFActivity.mSplash)
		{

			setAlpha(getAlpha() - 0.05f);

			if (getAlpha() <= 0.)
			{
				((ViewGroup) PQFActivity.getInstance().findViewById(R.id.splash_container)).removeAllViews();
				return;
			}
		}
	}

	// Example: a view 1080 px wide gives a scale of 2.7, so the 128 px logo box grows to about 346
	// px before the pulse is applied.
	float scale = getWidth() * 0.0025f;

		// heartbeat phase, one beat every 1.2 seconds
		float deltaC = delta * 1.f/1200;
		// Keeps only the position within the current 1.2 s cycle; the clamp at .5 turns the second
		// half of each cycle into a pause.
		deltaC  = deltaC - (float)Math.floor(deltaC);
		if (deltaC > .5f){
			deltaC = .5f;
		}

		// Between deltaC 0 and .5 the cosine makes two full turns, so there are two pulses in 0.6
		// s: 0 gives 0.95, 0.125 gives 1.15 and 0.25 gives 0.95 again, and the pause holds 0.95.
		float heartBeatScale = extraHeartScale * (-(float)Math.cos(4*2*deltaC * Math.PI) * .1f + 1.05f);


	// The logo's box is centred on the parent origin, so translating by half the view size puts
	// its centre in the middle, and the default pivot scales it in place.
	mLogo.setTranslationX(.5f * getWidth());
	mLogo.setTranslationY(.5f * getHeight());
	mLogo.setScaleX(scale * heartBeatScale);
	mLogo.setScaleY(scale * heartBeatScale);
}

	BitmapView mLogo;

	public SplashView(Context context, AttributeSet attrs)
{
	super(context, attrs);
}

	public SplashView(Context context)
{
	super(context);
}

	/**
	 * Draws its bitmap stretched to fill its own bounds, using the outer view's filtered,
	 * anti-aliased paint.
	 */
	class BitmapView extends View
{
	Bitmap mBitmap;
	Matrix mMatrix = new Matrix();

	BitmapView(Context context, Bitmap b)
	{
		super(context);
		mBitmap = b;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mMatrix.setScale((float)getWidth() / mBitmap.getWidth(), (float)getHeight() / mBitmap.getHeight());
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}
}

	void init()
{
	mStart = mNow = System.currentTimeMillis();

	mState = State.Animation;

	mPaint.setColor(0xFFFFFFFF);
	mPaint.setFilterBitmap(true);
	mPaint.setAntiAlias(true);

	Bitmap logo = ImageUtils.getBitmapFromResource(R.drawable.splash_screen_logo_half);

	mBackground = new View(getContext());
	mBackground.setBackgroundColor(0xFFFFFFFF);
	addView(mBackground);

	addView(mLogo = new BitmapView(getContext(), logo));
	// A fixed 128 px box around the origin that onLayout never changes, so size and position come
	// only from the scale and translation set in doFrame.
	mLogo.layout(-64, -64, 64, 64);

	// With no stored "mail" preference, the logo is hidden for Mixpanel user group 1 and shown for
	// any other group; with a stored mail it stays visible.
	if(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("mail", "").equals("")){
		mLogo.setVisibility(Mixpanel.getUserGroup(getContext()) == 1 ? GONE : VISIBLE);
	}
}

	@Override
	protected void onAttachedToWindow()
{
	super.onAttachedToWindow();

	init();

	Choreographer.getInstance().postFrameCallback(this);
}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
{
	mBackground.layout(0, 0, getWidth(), getHeight());
}

	@Override
	protected void onDetachedFromWindow()
{
	super.onDetachedFromWindow();

	// Freeing the children and nulling mLogo makes any later frame return early.
	removeAllViews();

	mLogo = null;
	mState = State.Finished;

	Choreographer.getInstance().removeFrameCallback(this);
}


	@Override
	public boolean onTouchEvent(MotionEvent event)
{
	// Consuming every touch stops it from reaching the views beneath the splash.
	return true;
}
}
