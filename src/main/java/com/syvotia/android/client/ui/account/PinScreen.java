/*
 * Runs the six-digit PIN pad inside ProviderSettingsActivity, either as a two-step PIN change or
 * as an unlock check. Its static helpers keep the account's PIN flags in step with the server.
 * Digits from the PinDial arrive through setPin, and a full PIN makes onConfirm act on mState by
 * keeping the first entry, sending a PinChangeRequest or sending an AuthenticateRequest. The
 * callbacks on this object then hide the spinner and unlock, count a failure or move the activity
 * on. Lock state is shared between the static isLocked flag and the account user data keys
 * pinEnabled, pinLocked, pinFailures and lastActivity. One of the setup methods must run before
 * any digit is fed in, because init binds the views every later step uses.
 */
package com.syvotia.android.client.ui.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AuthenticateChallengeRequest;
import com.syvotia.android.client.AuthenticateRequest;
import com.syvotia.android.client.PinChangeRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class PinScreen implements AuthenticateRequest.AuthenticateCallback, PinChangeRequest.PinChangeCallback {
    /**
     * CHANGE_START collects the new PIN, CHANGE_REENTER collects its confirmation and UNLOCK
     * checks the entry with the server. UNDEFINED, the value before any setup call, makes
     * onConfirm and onFailure do nothing.
     */
    enum State {
        CHANGE_START,
        CHANGE_REENTER,
        UNLOCK,
        UNDEFINED
    }

    /**
     * Every constructor call overwrites this, so it points at the last PinScreen created.
     * setPinLocal uses it to unlock the live screen when the PIN is turned off from static code.
     */
    private static PinScreen mInstance = null;
    public static PinScreen getInstance() { return mInstance; }

    State mState = State.UNDEFINED;

    private static final int NUMBER_OF_DIGITS = 6;
    /**
     * In seconds, like the lastActivity timestamps it is compared with in asyncLockIfLockedOrIdle,
     * so 300 allows five idle minutes.
     */
    private static final int IDLE_TIME_ALLOWED = 5 * 60;
    /**
     * failUnlock compares the stored failure count after incrementing it, so with 5 the fifth
     * wrong PIN in a row brings up the forced logout dialog.
     */
    private static final int FAILURES_ALLOWED = 5;
    public static final int POLL_ENABLED_FREQUENCY = 15 * 60;

    /**
     * When true, onPinChangeResponse also records an analytics event for the PIN being set.
     */
    public static boolean mToggle = false;

    /**
     * Digits entered so far; setPin never stores more than NUMBER_OF_DIGITS of them.
     */
    private String mPin = "";
    /**
     * First entry of the new PIN, kept while in CHANGE_REENTER so the second entry can be compared
     * with it.
     */
    private String mNewPin = null;
    /**
     * Target for unlock after a correct PIN. Both return fields stay null unless setupUnlockScreen
     * ran, and then unlock just finishes the activity.
     */
    private ProviderSettingsActivity.State mReturnState;
    private ProviderSettingsActivity.Mode mReturnMode;

    private ProviderSettingsActivity mContext;
    private PinEllipses mEllipses;
    /**
     * Static so the static server callbacks can reach it; it holds the switch last passed to
     * pollPinEnabled, and setPinLocal mirrors the enabled flag into it.
     */
    private static SwitchCompat mCheckbox;

    /**
     * While true, asyncLockIfLockedOrIdle skips every check. unlock, the logout dialog's yes
     * action and lockIfEnabled change it.
     */
    public static boolean isLocked = false;
    /**
     * Last challenge request queued. pollPinEnabled starts no new poll while this one still
     * reports mIsRequesting.
     */
    private static AuthenticateChallengeRequest mRequest;

    /**
     * mCurrentText is the prompt now shown, tracked by setText so only one prompt is visible at a
     * time and showSpinner can hide it.
     */
    private TextView mCurrentText, mTryAgainText, mChangeText, mReenterText, mDidntMatchText, mSpinnerText;
    private LinearLayout mSpinner;
    private PinDial mDial;
    public PinScreen() {
        mInstance = this;
    }

    /**
     * Binds the views from the activity's layout and points the dial back at this screen, so key
     * presses reach setPin. Each setup method calls this first, so re-running a setup also rebinds
     * the views and hides all prompts.
     */
    public void init(ProviderSettingsActivity context) {
        mContext = context;
        mTryAgainText = (TextView)context.findViewById(R.id.pin_try_again);
        mChangeText = (TextView)context.findViewById(R.id.pin_create_new);
        mReenterText = (TextView)context.findViewById(R.id.pin_reenter_new);
        mDidntMatchText = (TextView)context.findViewById(R.id.pin_didnt_match);
        mSpinnerText = (TextView)context.findViewById(R.id.pin_spinner_text);

        mSpinner = (LinearLayout)context.findViewById(R.id.spinner);
        mEllipses = (PinEllipses)context.findViewById(R.id.pin_ellipses);
        mDial = (PinDial)context.findViewById(R.id.pin_dial);
        mDial.mPinScreen = this;

        hideAllTexts(context);
    }

    /**
     * Hides every prompt plus the forgot and cancel links; each setup method then shows only what
     * its flow needs.
     */
    public void hideAllTexts(Activity context) {
        context.findViewById(R.id.pin_try_again).setVisibility(View.GONE);
        context.findViewById(R.id.pin_forgot).setVisibility(View.GONE);
        mTryAgainText.setVisibility(View.GONE);
        mChangeText.setVisibility(View.GONE);
        mReenterText.setVisibility(View.GONE);
        mDidntMatchText.setVisibility(View.GONE);
        mSpinnerText.setVisibility(View.GONE);
        context.findViewById(R.id.pin_cancel).setVisibility(View.GONE);
    }

    /**
     * Starts the change flow at its first entry. onFailure also calls it to restart after a
     * mismatch, and the cancel link maps to the activity's back action.
     */
    public void setupChangePinScreen(final ProviderSettingsActivity context) {
        init(context);
        mState = State.CHANGE_START;

        setText(mChangeText);
        View cancel = context.findViewById(R.id.pin_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onBackPressed();
            }
        });
    }

    /**
     * The return mode and state are stored for unlock. The forgot link offers the logout dialog in
     * its cancellable form.
     */
    public void setupUnlockScreen(final ProviderSettingsActivity context, ProviderSettingsActivity.Mode returnToMode, ProviderSettingsActivity.State returnToState) {
        init(context);
        mReturnMode = returnToMode;
        mReturnState = returnToState;

        mState = State.UNLOCK;

        View forgot = context.findViewById(R.id.pin_forgot);
        forgot.setVisibility(View.VISIBLE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLogoutDialog(mContext, false).show();
            }
        });
    }

    /**
     * Swaps the dial and the current prompt for the spinner while a server request runs; passing
     * false swaps them back.
     */
    void showSpinner(boolean visible) {
        int viz = visible ? View.VISIBLE : View.GONE;
        int other = visible ? View.GONE : View.VISIBLE;
        mSpinnerText.setVisibility(viz);
        mSpinner.setVisibility(viz);
        mDial.setVisibility(other);
        if (mCurrentText != null) {
            mCurrentText.setVisibility(other);
        }
    }

    void setText(TextView view) {
        if (mCurrentText != null)
            mCurrentText.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        mCurrentText = view;
    }

    /**
     * In the forced form the dialog cannot be cancelled and its no button gets no listener, so the
     * yes action is the only way out. In the other form, no simply cancels the dialog.
     */
    private AlertDialog createLogoutDialog(Context context, boolean forced) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout;
        if (forced)
            layout = inflater.inflate(R.layout.pin_logout_forced, null);
        else
            layout = inflater.inflate(R.layout.pin_logout_forgot, null);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .create();

        if (forced) {
            dialog.setCancelable(false);
        }
        else {
            final TextView textCancel = (TextView) layout.findViewById(R.id.text_no);

            layout.findViewById(R.id.no_click).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dims the label while pressed and restores it on release or cancel. Returning
                    // false lets the click listener below still fire.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        textCancel.setAlpha(0.2f);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        textCancel.setAlpha(1.0f);
                    }
                    return false;
                }
            });
            layout.findViewById(R.id.no_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }


        final TextView textDetach = (TextView) layout.findViewById(R.id.text_yes);
        layout.findViewById(R.id.yes_click).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    textDetach.setAlpha(0.2f);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    textDetach.setAlpha(1.0f);
                }
                return false;
            }
        });
        layout.findViewById(R.id.yes_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the device detach, then clears the local lock flag, lock marker and
                // failure count. The account data is written only when an account exists.
                dialog.cancel();
                new ProviderSettingsActivity.DetachDeviceRequest(ProviderSettingsActivity.accountDetachedListener, ProviderSettingsActivity.accountDetachFailed).addToQueue();
                PinScreen.isLocked = false;
                if (AccountCommon.getAccount() != null) {
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinLocked", "false");
                    AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "0");
                }
            }
        });

        return dialog;
    }

    void animateEllipses() {
        // Sideways offsets in pixels: 0, -25, 50, -25, 25, 0 spread over 300 ms at a linear rate,
        // so the dots end back at rest.
        int amp = 25;
        float shakes[] = {0, -amp, amp * 2, -amp, amp, 0};
        ObjectAnimator vibrate = ObjectAnimator.ofFloat(mEllipses, "translationX", shakes);
        vibrate.setRepeatCount(0);
        vibrate.setDuration(300);
        vibrate.setInterpolator(new LinearInterpolator());
        vibrate.start();
    }

    /**
     * Input longer than six digits is ignored and the old mPin is kept, though the dot count is
     * still refreshed. Reaching six digits confirms at once: "12345" only shows five dots,
     * "123456" calls onConfirm. emptyPin passes "", so confirming cannot re-enter itself.
     */
    void setPin(String pin) {
        if (pin.length() <= NUMBER_OF_DIGITS)
            mPin = pin;
        mEllipses.setCount(mPin.length());
        if (mPin.length() >= NUMBER_OF_DIGITS)
            onConfirm();
    }

    String getPin() {
        return mPin;
    }

    private void emptyPin() {
        setPin("");
    }

    private void onConfirm() {
        // Every branch except UNDEFINED clears the entry afterwards, so the dial starts empty for
        // the next PIN. The requests have already received the entered string by then.
        switch (mState) {
            case CHANGE_START:
                mState = State.CHANGE_REENTER;
                mNewPin = mPin;
                setText(mReenterText);
                emptyPin();
                break;
            case CHANGE_REENTER:
                if (mNewPin == null || mNewPin.isEmpty())
                    Log.e("PinError", "CHANGE_REENTER: New pin is null or empty! value=" + mNewPin);
                // Matching entries go to the server. A mismatch restarts the change flow through
                // onFailure.
                if (mNewPin.equals(mPin))
                    changePin(mPin);
                else
                    onFailure();
                emptyPin();
                break;
            case UNLOCK:
                attemptUnlock(mPin);
                emptyPin();
                break;
            case UNDEFINED:
                break;
        }
    }

    /**
     * Only CHANGE_REENTER reacts here. It restarts at CHANGE_START, and the next first entry
     * overwrites mNewPin.
     */
    private void onFailure() {
        switch (mState) {
            case CHANGE_START:
                Log.e("PinError", "CHANGE_START: onFailure!");
                break;
            case CHANGE_REENTER:
                setupChangePinScreen(mContext);
                // Runs after the setup call, so the mismatch prompt replaces the create prompt
                // that setup just showed.
                setText(mDidntMatchText);
                animateEllipses();
                break;
            case UNLOCK:
                Log.e("PinError", "CHANGE_START: onFailure!");
                break;
            case UNDEFINED:
                break;
        }
    }

    /**
     * Clears the lock flag, the stored lock marker and the failure count, then returns to the
     * saved mode and state. If either was never saved, or either points back at the PIN-locked
     * screen, it finishes the activity instead, since returning there would only show the lock
     * again.
     */
    private void unlock() {
        isLocked = false;
        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinLocked", "false");
        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "0");

        if (mReturnMode != null && mReturnState != null) {
            if (mReturnMode == ProviderSettingsActivity.Mode.PIN_LOCKED || mReturnState == ProviderSettingsActivity.State.PIN_LOCKED) {
                mContext.finish();
            } else {
                ProviderSettingsActivity.setMode(mReturnMode);
                mContext.setState(mReturnState);
            }
        }
        else 
            mContext.finish();
    }

    /**
     * A missing count counts as 0. For example, a stored "4" becomes 5, which reaches
     * FAILURES_ALLOWED, so the forced dialog shows and "5" is written back.
     */
    private void failUnlock() {
        setText(mTryAgainText);
        animateEllipses();
        String numFailuresString = AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(mContext), "pinFailures");
        int numFailures = 0;
        if (numFailuresString != null) {
            numFailures = Integer.parseInt(numFailuresString);
        }
        numFailures++;
        if (numFailures >= FAILURES_ALLOWED) {
            createLogoutDialog(mContext,  true).show();
        }
        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(mContext), "pinFailures", "" + numFailures);
    }

    /**
     * Passes null as the PIN to a PinChangeRequest. Success applies the disabled state locally
     * through setPinLocal; failure is only logged and leaves local state as it was.
     */
    public static void disablePin(final Context context) {
        new PinChangeRequest(new PinChangeRequest.PinChangeCallback() {
            @Override
            public void onPinChangeResponse(PinChangeRequest request, String data) {
                setPinLocal(context, false);
            }

            @Override
            public void onPinChangeFailure(PinChangeRequest request, String error) {
                Log.e("PinError", "Failed to disable pin! failure=" + error);
            }
        }, null, context).execute();
    }

    /**
     * Enabling only records pinEnabled. Disabling also unlocks the live screen if it is locked,
     * then clears the lock marker and the failure count. The switch, if one is registered, is
     * updated in both cases.
     */
    private static void setPinLocal(Context context, boolean enable) {
        if (mCheckbox != null) {
            mCheckbox.setChecked(enable);
        }

        if (enable) {
            if (AccountCommon.getAccount() != null) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinEnabled", "true");
            }
        }
        else {
            if (isLocked) {
                PinScreen screen = PinScreen.getInstance();
                if (screen != null) {
                    screen.unlock();
                }
            }

            if (AccountCommon.getAccount() != null) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinEnabled", "false");
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinLocked", "false");
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinFailures", "0");
            }

        }
    }

    /**
     * Does nothing without an account or while a poll is in flight. A non-empty challenge response
     * counts as enabled and an empty or null one as disabled. The account is checked again in the
     * listener in case it was removed while the request ran.
     */
    public static void pollPinEnabled(final Context context, SwitchCompat checkbox) {
        mCheckbox = checkbox;

        if (AccountCommon.getAccount() != null) {
            if (mRequest == null || !mRequest.mIsRequesting) {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (AccountCommon.getAccount() != null) {
                            setPinLocal(context, (response != null && !response.isEmpty()));
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PinError", "Failed to poll pin status: error=" + error);
                    }
                };

                mRequest = new AuthenticateChallengeRequest(listener, errorListener).addToQueue();
            }
        }
    }

    /**
     * pinLocked is persisted because isLocked is static and starts false in a new process.
     * asyncLockIfLockedOrIdle reads the stored marker, so the lock holds across restarts.
     */
    public static void lockIfEnabled(Context context) {
        boolean pinEnabled = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinEnabled"));
        if (pinEnabled) {
            if (AccountCommon.getAccount() != null) {
                isLocked = true;
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "pinLocked", "true");
                ProviderSettingsActivity.startActivity(context, ProviderSettingsActivity.Mode.PIN_LOCKED);
            }
        }
    }

    /**
     * Locks when the PIN is enabled and either the stored marker is set or more than
     * IDLE_TIME_ALLOWED seconds passed since lastActivity. For example, lastActivity 1000 and now
     * 1400 gives a gap of 400, which is over 300, so it locks. A missing timestamp is seeded with
     * now, which gives a gap of 0, so a first call locks only on the marker.
     */
    public static void asyncLockIfLockedOrIdle(final Context context) {
        if (AccountCommon.getAccount() != null && !isLocked) {
            boolean pinEnabled = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinEnabled"));
            boolean pinLocked = Boolean.parseBoolean(AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "pinLocked"));
            final long currentTime = System.currentTimeMillis() / 1000L;
            String lastActivityString = AccountCommon.getAccountManager().getUserData(AccountCommon.getAccount(context), "lastActivity");
            if (lastActivityString == null) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + currentTime);
                lastActivityString = "" + currentTime;
            }
            long lastActivityTime = Long.parseLong(lastActivityString);
            long diff = currentTime - lastActivityTime;

            if (pinEnabled && (pinLocked || diff > IDLE_TIME_ALLOWED)) {
                AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + currentTime);

                if (AccountCommon.getAccount() != null) {
                    // Sets pinEnabled to true so that lockIfEnabled, which reads it, goes ahead,
                    // and updates the switch.
                    setPinLocal(context, true);

                    // lock immediately from the cached state, before the server answers
                    if (!PinScreen.isLocked)
                        lockIfEnabled(context);
                }

                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server's answer can undo the cached lock. An empty response disables
                        // the PIN, which also unlocks the live screen through setPinLocal.
                        setPinLocal(context, (response != null && !response.isEmpty()));
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // currentTime was captured when the check started, so the stored timestamp
                        // is the start of the check, not the time of the error.
                        AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(context), "lastActivity", "" + currentTime);
                        Log.e("PinError", "Failed to check pin status: error=" + error);
                    }
                };

                mRequest = new AuthenticateChallengeRequest(listener, errorListener).addToQueue();
            }
        }
    }

    /**
     * The spinner stays up until one of the PinChangeCallback methods below hides it.
     */
    private void changePin(String newPin) {
        new PinChangeRequest(this, newPin, mContext).execute();
        showSpinner(true);
    }

    private void attemptUnlock(String newPin) {
        new AuthenticateRequest(this, newPin).addToQueue();
        showSpinner(true);
    }

    /**
     * Records the PIN as enabled locally, then moves the activity to its ACCOUNT_LOGOUT state.
     */
    @Override
    public void onPinChangeResponse(PinChangeRequest request, String response) {
        showSpinner(false);
        setPinLocal(mContext, true);
        if (mToggle)
            Mixpanel.trackAccountPincode(mContext, true);
        mContext.setState(ProviderSettingsActivity.State.ACCOUNT_LOGOUT);
    }

    /**
     * mState stays at CHANGE_REENTER with mNewPin kept, so the next six digits are compared with
     * the same first entry.
     */
    @Override
    public void onPinChangeFailure(PinChangeRequest request, String error) {
        Log.e("PinError", "Failed to change pin: request=" + request + ", response=" + error);
        showSpinner(false);
    }

    /**
     * Only the exact body "true" counts as success; any other response is handled as a wrong PIN.
     */
    @Override
    public void onAuthenticateResponse(AuthenticateRequest request, String response) {
        showSpinner(false);
        boolean success = "true".equals(response);
        if (success) {
            unlock();
        } else {
            failUnlock();
        }
    }

    /**
     * A request error counts as a failed attempt too, so it also raises the stored failure count.
     */
    @Override
    public void onAuthenticateError(AuthenticateRequest request, VolleyError error) {
        Log.e("PinError", "Failed to authenticate pin: request=" + request + ", error=" + error);
        showSpinner(false);
        failUnlock();
    }
}
