/*
 * Assembles the onboarding account screen from one inflated layout holding the create, login and
 * reset-password sections, and exposes its controls through public fields. The constructor calls
 * init, which looks up the controls, links the password visibility toggle, enlarges the checkbox
 * touch areas, and sets click handlers that open the terms or partners panels. The navigation bar
 * is found only once the view is attached to a window, so those handlers rely on attachment having
 * happened. A hidden server address field pings each entered address and brightens its icon when
 * the server answers.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PasswordToggleButton;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappButton;

import java.io.IOException;

/**
 * The pieced together onboarding screen with the create account, login and reset password forms.
 */
public class AccountView extends FrameLayout {

    /**
     * Public fields let code outside this class reach the inflated controls; every one except
     * mNavigationBar is assigned in init during construction.
     */
    public ZynappButton mLogin2;
    public LinearLayout mLoginLayout;

    public NavigationBarView mNavigationBar;

    View mViewGroup;
    AttributeSet mAttributeSet;

    public LinearLayout mCreateLayout;

    public ZynappButton mCreateAccount1Button;
    public EditText mEditText_mailAddress;
    public EditText mEditText_password;


    public LinearLayout mPasswordLayout;
    public LinearLayout mResetLayout;
    public ZynappButton mResetPasswordButton;
    public TACCheckBox mPrivacyPolicyAndTermsAndConditionsCheckBox;
    public TACCheckBox mPartnersCheckBox;

    public TermsAndConditions mPrivacyPolicyAndTermsAndConditionsView;
    public OurPartners mPartnersView;

    public CheckBox mMixPanel;

    public AccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttributeSet = attrs;
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Searches the parent, not this view, for the navigation bar, so the parent must be a
        // ViewGroup that contains R.id.navigationbar.
        mNavigationBar = (NavigationBarView) ((ViewGroup) getParent()).findViewById(R.id.navigationbar);
    }


    void expandHitArea(final View view) {
        final View parent = (View) view.getParent();
        // Posted to the parent's queue so it runs after layout, when the hit rectangle has real
        // bounds; measured earlier, the rectangle would be empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();

                view.getHitRect(bounds);

                // Grows the touch area by 100 pixels on every side: a checkbox at (10,10)-(50,50)
                // becomes touchable over (-90,-90)-(150,150) in parent coordinates.
                int offset = 100;

                bounds.top -= offset;
                bounds.left -= offset;
                bounds.bottom += offset;
                bounds.right += offset;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }


    void init() {

        mViewGroup = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ob_create_login_account, null);
        // Inflating with a null root drops the XML root's layout parameters, so match-parent width
        // and wrap-content height are set here before adding it.
        mViewGroup.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(mViewGroup);


        mCreateLayout = (LinearLayout) mViewGroup.findViewById(R.id.account1);
        mLoginLayout = (LinearLayout) mViewGroup.findViewById(R.id.account2);
        mResetLayout = (LinearLayout) mViewGroup.findViewById(R.id.resetpassword);
        mPasswordLayout = (LinearLayout) mViewGroup.findViewById(R.id.password_layout);

        // Login controls
        mEditText_mailAddress = (EditText) mViewGroup.findViewById(R.id.mail_address);
        mEditText_password = (EditText) mViewGroup.findViewById(R.id.password);

        PasswordToggleButton passwordToggle = (PasswordToggleButton) mViewGroup.findViewById(R.id.password_show_toggle);
        // The toggle is linked only when both views exist in the inflated layout.
        if (mEditText_password != null && passwordToggle != null) {
            passwordToggle.setPasswordField(mEditText_password);
        }

        // Create controls
        mCreateAccount1Button = (ZynappButton) mViewGroup.findViewById(R.id.createaccount1);
        // Reset password
        mResetPasswordButton = (ZynappButton) mViewGroup.findViewById(R.id.resetpasswordbutton);

        // Login
        mLogin2 = (ZynappButton) mViewGroup.findViewById(R.id.login2);

        //iaccepttandctext  -- Terms and conditions text clickable
        //iacceptprivacytext -- Privacy text clickable
        mViewGroup.findViewById(R.id.iaccepttandctext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the terms panel and hides the navigation bar; mNavigationBar is assigned
                // only in onAttachedToWindow, so a tap before attachment would find it null.
                mPrivacyPolicyAndTermsAndConditionsView.setVisibility(VISIBLE);
                mNavigationBar.setVisibility(View.GONE);
            }
        });


        mViewGroup.findViewById(R.id.iacceptprivacytext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPartnersView.setVisibility(VISIBLE);
                mNavigationBar.setVisibility(View.GONE);
            }
        });




        // These panels are assigned after the click listeners above, which read them only when
        // tapped; searching from this view covers the inflated child as well.
        mPrivacyPolicyAndTermsAndConditionsView = (TermsAndConditions) findViewById(R.id.tandcwebview);
        mPartnersView = (OurPartners) findViewById(R.id.ourpartners);



        mPrivacyPolicyAndTermsAndConditionsCheckBox = (TACCheckBox) mViewGroup.findViewById(R.id.termsandconditionscheck);
        mPartnersCheckBox = (TACCheckBox)mViewGroup.findViewById(R.id.partnerscheck);

        expandHitArea(mPrivacyPolicyAndTermsAndConditionsCheckBox);
        expandHitArea(mPartnersCheckBox);

        // Tapping the info area with "easteregg" as mail address cycles the hidden server and mixpanel settings
        mViewGroup.findViewById(R.id.account_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mEditText_mailAddress.getText().toString().equals("easteregg")){
                    return;
                }

                View server_address = mViewGroup.findViewById(R.id.server_address_layout);
                View mixpanel_id = mViewGroup.findViewById(R.id.mixpanel_layout);

                // The counter starts at 0 and advances only while the mail field holds the trigger
                // text. The rows show when the counter modulo 12 is 10 or 11, so the 10th and 11th
                // taps show them, the 12th hides them, and taps 22 and 23 show them again.
                mServerDialogEasterEgg++;
                server_address.setVisibility(9 < (mServerDialogEasterEgg % 12) ? View.VISIBLE : View.GONE);
                mixpanel_id.setVisibility(9 < (mServerDialogEasterEgg % 12) ? View.VISIBLE : View.GONE);
            }
        });

        mEditText_server = (EditText) mViewGroup.findViewById(R.id.server_address);
        mEditText_server.setBackground(null);
        mEditText_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String text = s.toString();

                // dim the server icon until the entered server answers
                mViewGroup.findViewById(R.id.server_icon).setAlpha(0.25f);

                ZynappActivity.pingDarcy(text,
                        new AbstractSimpleHttpWorker.HttpCallback() {

                            @Override
                            public void onResponse(AbstractSimpleHttpWorker worker, String result, int responseCode) {
                                // Only a 200 reply whose body is exactly OK counts; the icon is
                                // brightened only if the field still holds the pinged text, so a
                                // late reply for an earlier address leaves it dimmed.
                                if (responseCode != 200 || !result.equals("OK")) return;
                                if (mEditText_server.getText().toString().equals(text)) {
                                    mViewGroup.findViewById(R.id.server_icon).setAlpha(1f);
                                }
                            }
                            @Override
                            public void onIOException(IOException ios) {
                                // A failed request leaves the icon dimmed.
                                Log.d("ONBO", "exception!");
                            }
                        });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Set after the watcher is registered, so this default address is pinged once during init.
        mEditText_server.setText("https://server.example:8443/Darcy");


        mMixPanel = (CheckBox)mViewGroup.findViewById(R.id.mixpanel_checkbox);
        View mixpanel_id = mViewGroup.findViewById(R.id.mixpanel_id);
        mixpanel_id.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the Mixpanel ID row flips the checkbox, the same as tapping the box
                // itself.
                mMixPanel.setChecked(!mMixPanel.isChecked());
            }
        });

        // the partners section is hidden in every provider mode
        findViewById(R.id.partners_layout).setVisibility(View.GONE);

    }

    /**
     * Counts qualifying taps on the info area; it is never reset, so the hidden rows cycle every
     * 12 taps.
     */
    int mServerDialogEasterEgg;


    public EditText mEditText_server;

}
