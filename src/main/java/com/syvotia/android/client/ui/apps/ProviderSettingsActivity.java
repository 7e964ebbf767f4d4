package com.syvotia.android.client.ui.apps;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.account.AccountRequest;
import com.syvotia.android.client.ui.account.PinScreen;
import com.syvotia.android.client.ui.onboarding.AccountView;
import com.syvotia.android.client.ui.onboarding.LoadingView;
import com.syvotia.android.client.ui.onboarding.NavigationBarView;
import com.syvotia.android.client.ui.onboarding.OnboardingView;
import com.syvotia.android.client.ui.onboarding.TACCheckBox;
import com.syvotia.android.client.ui.onboarding.TermsAndConditions;

import java.io.IOException;

/**
 * Hosts onboarding (welcome, account, provider pages, loading), the account form, the PIN lock
 * and the providers ("apps") list. The mode says why it was opened, the state which screen shows.
 */
public class ProviderSettingsActivity extends ZynappActivity {

    public enum Mode {
        FULL_FREE_ONBOARDING,
        ACCOUNT_ACTIVITY,
        PIN_LOCKED,
        APP_VIEW
    }

    public enum State {
        WELCOME,
        CREATE_ACCOUNT,
        LOGIN,
        RESET_PASSWORD,
        PROVIDERS_IMAGES,
        PROVIDERS_MUSIC,
        PROVIDERS_LOCATIONS,
        LOADING,
        APPS,
        PIN_LOCKED,
        ACCOUNT_LOGOUT,
        CHANGE_PIN
    }

    static final int REQUEST_DEFAULT_SMS = 323;

    public static Mode mMode;

    /**
     * The live instance, and whether a start was asked for that has not resumed yet. Callers ask on
     * every watchdog tick, so a repeated ask for the same mode is dropped.
     */
    private static ProviderSettingsActivity mCurrent;
    private static boolean mStartRequested;

    private State mState;
    private boolean mResumed;
    private OnboardingView mOnboardingView;
    private AccountView mAccountView;
    private LoadingView mLoadingView;
    private ProviderAdapter mAdapter;

    public static void startActivity(Context context, Mode mode) {
        ProviderSettingsActivity current = mCurrent;
        if (current != null && current.mResumed && !current.isFinishing()) {
            if (mode == Mode.PIN_LOCKED && mMode != Mode.PIN_LOCKED)
                current.lock();
            return;
        }
        if (mStartRequested && mode == mMode)
            return;
        mMode = mode;
        mStartRequested = true;
        context.startActivity(new Intent(context, ProviderSettingsActivity.class));
    }

    public static void setMode(Mode mode) {
        mMode = mode;
    }

    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrent = this;
        setContentView(R.layout.provider_settings_activity);
        if (mMode == null)
            mMode = Mode.APP_VIEW;

        switch (mMode) {
            case FULL_FREE_ONBOARDING:
                if (AccountCommon.getAccount(this) == null)
                    setState(State.WELCOME);
                else if (AccountCommon.getUserData(this, "onboardingLoadingProgress") != null)
                    setState(State.LOADING);
                else
                    setState(State.PROVIDERS_IMAGES);
                break;
            case ACCOUNT_ACTIVITY:
                setState(AccountCommon.getAccount(this) == null ? State.LOGIN : State.ACCOUNT_LOGOUT);
                break;
            case PIN_LOCKED:
                lock();
                break;
            case APP_VIEW:
                setState(State.APPS);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurrent = this;
        mResumed = true;
        mStartRequested = false;
        // ZynappActivity's poll has just unbound the account page's PIN switch: bind it again
        if (mState == State.ACCOUNT_LOGOUT)
            PinScreen.pollPinEnabled(this, (SwitchCompat) findViewById(R.id.pin_switch));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCurrent == this)
            mCurrent = null;
    }

    public void setState(State state) {
        mState = state;
        switch (state) {
            case WELCOME:
                showWelcome();
                break;
            case CREATE_ACCOUNT:
            case LOGIN:
            case RESET_PASSWORD:
                showAccount(state);
                break;
            case PROVIDERS_IMAGES:
            case PROVIDERS_MUSIC:
            case PROVIDERS_LOCATIONS:
            case APPS:
                showProviders(state);
                break;
            case LOADING:
                showLoading();
                break;
            case PIN_LOCKED:
                lock();
                break;
            case ACCOUNT_LOGOUT:
                showAccountLogout();
                break;
            case CHANGE_PIN:
                showScreen(inflate(R.layout.pin_screen));
                new PinScreen().setupChangePinScreen(this);
                break;
        }
    }

    private ViewGroup showScreen(View screen) {
        ViewGroup container = findViewById(R.id.provider_settings_container);
        container.removeAllViews();
        mOnboardingView = null;
        mAccountView = null;
        mLoadingView = null;
        mAdapter = null;
        container.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return container;
    }

    private View inflate(int layout) {
        return LayoutInflater.from(this).inflate(layout, (ViewGroup) findViewById(R.id.provider_settings_container), false);
    }

    private void showWelcome() {
        View screen = inflate(R.layout.onboarding);
        showScreen(screen);
        mOnboardingView = screen.findViewById(R.id.onboardingview);
        mOnboardingView.mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.CREATE_ACCOUNT);
            }
        });
    }

    private void showAccount(State state) {
        if (mAccountView == null) {
            View screen = inflate(R.layout.account);
            showScreen(screen);
            mAccountView = screen.findViewById(R.id.accountview);
            bindAccountView(screen);
        }
        mAccountView.mCreateLayout.setVisibility(state == State.CREATE_ACCOUNT ? View.VISIBLE : View.GONE);
        mAccountView.mLoginLayout.setVisibility(state == State.LOGIN ? View.VISIBLE : View.GONE);
        mAccountView.mResetLayout.setVisibility(state == State.RESET_PASSWORD ? View.VISIBLE : View.GONE);
        mAccountView.mPasswordLayout.setVisibility(state == State.RESET_PASSWORD ? View.GONE : View.VISIBLE);
        int title = state == State.CREATE_ACCOUNT ? R.string.ob_create_account_title : state == State.LOGIN ? R.string.ob_login_title : R.string.ob_reset_password_title;
        ((NavigationBarView) findViewById(R.id.navigationbar)).setText(getString(title));
    }

    private void bindAccountView(View screen) {
        mAccountView.mEditText_mailAddress.setText(getPrefs().getString("mail", ""));
        mAccountView.mCreateAccount1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mAccountView.mPrivacyPolicyAndTermsAndConditionsCheckBox.isChecked()) {
                    Toast.makeText(ProviderSettingsActivity.this, R.string.ob_accept_terms, Toast.LENGTH_LONG).show();
                    return;
                }
                sendAccountRequest(AccountRequest.CREATE);
            }
        });
        mAccountView.mLogin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAccountRequest(AccountRequest.LOGIN);
            }
        });
        mAccountView.mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAccountRequest(AccountRequest.RESET_PASSWORD);
            }
        });
        screen.findViewById(R.id.switch_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.LOGIN);
            }
        });
        screen.findViewById(R.id.switch_to_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.CREATE_ACCOUNT);
            }
        });
        screen.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(State.RESET_PASSWORD);
            }
        });
    }

    /**
     * Create and log in store the account with the server's answer, the device's
     * {deviceUuid, mixpanelId}; a reset only reports that the mail was sent.
     */
    private void sendAccountRequest(final String verb) {
        final String mail = mAccountView.mEditText_mailAddress.getText().toString().trim();
        final String password = mAccountView.mEditText_password.getText().toString();
        final String server = mAccountView.mEditText_server.getText().toString().trim();
        final boolean reset = AccountRequest.RESET_PASSWORD.equals(verb);

        new AccountRequest(server, verb, mail, reset ? null : password, reset ? null : DarcyUtils.getAndroidId(this), new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker worker, String message, int code) {
                String result = worker.getResult();
                if (code != 200 || result == null) {
                    Toast.makeText(ProviderSettingsActivity.this, result != null && !result.isEmpty() ? result : getString(R.string.ob_account_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                if (reset) {
                    Toast.makeText(ProviderSettingsActivity.this, R.string.ob_reset_password_sent, Toast.LENGTH_LONG).show();
                    setState(State.LOGIN);
                    return;
                }
                AccountCommon.storeZynappAccount(ProviderSettingsActivity.this, AccountRequest.CREATE.equals(verb), server, mail, result, "email", false);
                if (mMode == Mode.FULL_FREE_ONBOARDING)
                    setState(State.PROVIDERS_IMAGES);
                else
                    finish();
            }

            @Override
            public void onIOException(IOException e) {
                Toast.makeText(ProviderSettingsActivity.this, R.string.ob_account_failed, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    private void showProviders(State state) {
        View screen = inflate(R.layout.providers);
        showScreen(screen);
        mAdapter = new ProviderAdapter();
        NavigationBarView navigationBar = screen.findViewById(R.id.providers_navigationbar);
        switch (state) {
            case PROVIDERS_IMAGES:
                mAdapter.populateForOnboardingScreen1Images(getPage(R.id.ob_page_images), this);
                navigationBar.setPageNumber("1/3");
                navigationBar.setText(getString(R.string.ob_photos_title));
                break;
            case PROVIDERS_MUSIC:
                mAdapter.populateForOnboardingScreen2Music(getPage(R.id.ob_page_music), this);
                navigationBar.setPageNumber("2/3");
                navigationBar.setText(getString(R.string.ob_music_title));
                break;
            case PROVIDERS_LOCATIONS:
                mAdapter.populateForOnboardingScreen3Locations(getPage(R.id.ob_page_locations), this);
                navigationBar.setPageNumber("3/3");
                navigationBar.setText(getString(R.string.ob_locations_title));
                break;
            default:
                mAdapter.populateForAppView(this, mMode == Mode.FULL_FREE_ONBOARDING);
                navigationBar.setText(getString(R.string.ob_apps_title));
                break;
        }
        final ExpandableListView list = screen.findViewById(R.id.passive_provider_list);
        list.setAdapter(mAdapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return mAdapter.getGroup(groupPosition).onChildClick(parent, v, groupPosition, childPosition, id, mAdapter, ProviderSettingsActivity.this);
            }
        });
    }

    /**
     * The explaining page of an onboarding provider screen, taken out of layout/onboarding_pages.
     */
    private View[] getPage(int id) {
        ViewGroup pages = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.onboarding_pages, null);
        View page = pages.findViewById(id);
        pages.removeView(page);
        return new View[]{page};
    }

    public void onContinuePressed() {
        switch (mState) {
            case PROVIDERS_IMAGES:
                setState(State.PROVIDERS_MUSIC);
                break;
            case PROVIDERS_MUSIC:
                setState(State.PROVIDERS_LOCATIONS);
                break;
            default:
                setState(State.LOADING);
                break;
        }
    }

    private void showLoading() {
        LoadingView loadingView = new LoadingView(this, null);
        showScreen(loadingView);
        mLoadingView = loadingView;
        mLoadingView.mLoadingPagerView.pagerStart();
    }

    /**
     * Onboarding ends when the loading screen is full or its tour is skipped: the account's
     * "onboarding" mark is cleared, so the main screen stops reopening it.
     */
    @Override
    protected void watchdog() {
        super.watchdog();
        if (mState == State.LOADING && mLoadingView != null && !isFinishing()
                && (mLoadingView.getFraction() >= 1.0f || mLoadingView.mLoadingPagerView.getVisibility() != View.VISIBLE)) {
            AccountCommon.setUserData(this, "onboarding", null);
            finish();
        }
    }

    /**
     * The account page: the account's mail, the PIN switch (on asks for a new PIN, off removes it)
     * and log out, which detaches this device like the PIN screen's log out.
     */
    private void showAccountLogout() {
        View screen = inflate(R.layout.account_logout);
        showScreen(screen);
        ((TextView) screen.findViewById(R.id.account_mail)).setText(AccountCommon.getUserData(this, "mail"));
        final SwitchCompat pinSwitch = screen.findViewById(R.id.pin_switch);
        pinSwitch.setChecked(Boolean.parseBoolean(AccountCommon.getUserData(this, "pinEnabled")));
        PinScreen.pollPinEnabled(this, pinSwitch);
        pinSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinSwitch.isChecked()) {
                    PinScreen.mToggle = true;
                    setState(State.CHANGE_PIN);
                } else {
                    PinScreen.disablePin(ProviderSettingsActivity.this);
                }
            }
        });
        screen.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DetachDeviceRequest(accountDetachedListener, accountDetachFailed).addToQueue();
            }
        });
    }

    /**
     * Shows the PIN screen; unlocking returns to the mode and state shown before.
     */
    private void lock() {
        Mode returnMode = mMode;
        State returnState = mState;
        mMode = Mode.PIN_LOCKED;
        mState = State.PIN_LOCKED;
        showScreen(inflate(R.layout.pin_screen));
        new PinScreen().setupUnlockScreen(this, returnMode, returnState == null ? State.PIN_LOCKED : returnState);
    }

    /**
     * Adds a cloud account of the given provider type under the user name typed in the dialog:
     * .../addprovider/<session>/<type id>/<user name>.
     */
    public void addAccount(final String abbreviation, String displayName, final int type) {
        final EditText userName = new EditText(this);
        userName.setHint(R.string.ob_add_account_hint);
        new AlertDialog.Builder(this)
                .setTitle(displayName)
                .setView(userName)
                .setPositiveButton(R.string.ob_add_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PendingPresleyStringRequest(new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (mAdapter != null)
                                    mAdapter.updatePassiveProviderAccounts();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(ProviderSettingsActivity.this, R.string.ob_add_account_failed, Toast.LENGTH_LONG).show();
                            }
                        }, new String[]{String.valueOf(type), userName.getText().toString().trim()}) {
                            @Override
                            public String getUri(String session) {
                                return Uri.parse(getDarcyUrl()).buildUpon().appendPath("addprovider").appendPath(session)
                                        .appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).build().toString();
                            }
                        }.addToQueue();
                    }
                })
                .setNegativeButton(R.string.cancel_dialog, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEFAULT_SMS && mAdapter != null)
            mAdapter.restoreSms(isDefaultSmsApp(this));
    }

    /**
     * Closes an open overlay first (video, terms, partners), then steps back through the screens.
     * The first screen of onboarding and the PIN lock only send the app to the background.
     */
    @Override
    public void onBackPressed() {
        if (mOnboardingView != null) {
            if (mOnboardingView.mVideoPlayer.close())
                return;
            if (mOnboardingView.mVideoFrameLayout.getVisibility() == View.VISIBLE) {
                mOnboardingView.hideVideo();
                return;
            }
        }
        if (mAccountView != null) {
            if (closeOverlay(mAccountView.mPrivacyPolicyAndTermsAndConditionsView, mAccountView.mPrivacyPolicyAndTermsAndConditionsCheckBox)
                    || closeOverlay(mAccountView.mPartnersView, mAccountView.mPartnersCheckBox))
                return;
        }
        if (mState != null) {
            switch (mState) {
                case CREATE_ACCOUNT:
                    setState(mMode == Mode.FULL_FREE_ONBOARDING ? State.WELCOME : State.LOGIN);
                    return;
                case LOGIN:
                    if (mMode == Mode.FULL_FREE_ONBOARDING) {
                        setState(State.CREATE_ACCOUNT);
                        return;
                    }
                    break;
                case RESET_PASSWORD:
                    setState(State.LOGIN);
                    return;
                case PROVIDERS_MUSIC:
                    setState(State.PROVIDERS_IMAGES);
                    return;
                case PROVIDERS_LOCATIONS:
                    setState(State.PROVIDERS_MUSIC);
                    return;
                case CHANGE_PIN:
                    setState(State.ACCOUNT_LOGOUT);
                    return;
                case APPS:
                case ACCOUNT_LOGOUT:
                    super.onBackPressed();
                    return;
                default:
                    break;
            }
        }
        moveTaskToBack(true);
    }

    /**
     * A terms overlay closes with the navigation bar shown again, and its accept or decline sets
     * the matching check box.
     */
    private boolean closeOverlay(TermsAndConditions overlay, TACCheckBox checkBox) {
        if (overlay == null || overlay.getVisibility() != View.VISIBLE)
            return false;
        overlay.setVisibility(View.GONE);
        findViewById(R.id.navigationbar).setVisibility(View.VISIBLE);
        if (overlay.getAgreement() != TermsAndConditions.State.UNDECIDED)
            checkBox.setChecked(overlay.getAgreement() == TermsAndConditions.State.AGREE);
        return true;
    }

    /**
     * Detaches this device from the account on the server: .../detachdevice/<session>/<android id>.
     */
    public static class DetachDeviceRequest extends PendingPresleyStringRequest {
        public DetachDeviceRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(listener, errorListener, new String[]{DarcyUtils.getAndroidId(ZynappActivity.getInstance())});
        }

        @Override
        public String getUri(String session) {
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("detachdevice").appendPath(session).appendPath(presleyArguments[0]).build().toString();
        }
    }

    /**
     * Once detached, the account is removed from the phone and the lock screen closes; the main
     * screen then asks for a log in.
     */
    public static Response.Listener<String> accountDetachedListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Account account = AccountCommon.getAccount();
            if (account != null)
                AccountCommon.removeAccount(ZynappActivity.getInstance(), account, null, null, false);
            if (mCurrent != null)
                mCurrent.finish();
        }
    };

    public static Response.ErrorListener accountDetachFailed = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(ZynappActivity.getInstance(), R.string.ob_detach_failed, Toast.LENGTH_LONG).show();
        }
    };
}
