/*
 * A card that shows terms in a web view under an optional title and icon, with accept and decline
 * buttons that record the user's choice and then trigger the hosting Activity's back press. Both
 * constructors funnel into init, which inflates the layout and wires the buttons, and the caller
 * reads the result through getAgreement afterwards.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class TermsAndConditions extends FrameLayout {
	public enum State {UNDECIDED, AGREE, DECLINE}
	
	private WebView mWebView;
	
	/**
	 * Stays UNDECIDED until a button is tapped, and each tap overwrites it.
	 */
	State mState = State.UNDECIDED;
	
	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
	
	void init(String title, int icon, String content, boolean defaultChoice) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate the layout and add it to this view
		View view = inflater.inflate(R.layout.termsandconditions, null);
		addView(view);

		// mWebView is assigned only here, so loadUrl must not run before init.
		mWebView = (WebView)findViewById(R.id.webview);
		if (title != null)
			((TextView)findViewById(R.id.title)).setText(title);
		// -1 means no icon, and it is also the default the attribute constructor passes when the
		// attribute is absent.
		if (icon != -1)
			findViewById(R.id.icon).setBackgroundResource(icon);
		if (content != null)
			loadUrl(content);
		
		// With the one-argument constructor defaultChoice is false, so the buttons are hidden.
		findViewById(R.id.button_layout).setVisibility(defaultChoice ? VISIBLE : GONE);
		findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is stored before the back press so getAgreement already returns it
				// while the Activity handles it, and the cast requires the view's context to be an
				// Activity.
				mState = State.AGREE;
				((Activity)getContext()).onBackPressed();
			}
		});
		
		findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mState = State.DECLINE;
				((Activity)getContext()).onBackPressed();
			}
		});
	}
	
	public TermsAndConditions(Context context) {
		super(context);
		
		init(null, -1, null, false);
	}


	public TermsAndConditions(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read from this styleable array by index and passed to init as title,
		// icon, content and the button flag.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationBarView, 0, 0);
		init(
				a.getString(4), 
				a.getResourceId(5, -1), 
				a.getString(6),
				a.getBoolean(3, false)
		);
	}
	
	public State getAgreement() {
		return mState;
	}
}
