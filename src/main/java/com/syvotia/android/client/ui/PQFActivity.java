/*
 * Hosts the app's main screen: a navigation drawer, a bottom main menu, and one of several view
 * controllers shown in the main container, along with billing, account-tier checks and incoming
 * intents. Controllers are created lazily and cached in a static map keyed by ViewControllerType,
 * and the static mViewType names the one on screen. Moving into a view pushes a DrillDown snapshot
 * of the previous one onto mDrillDownStack. Back, the home button or a filtered-feed reset pop
 * that stack, and screenshot bitmaps slid by two animator sets hide each swap. onCreate starts
 * billing and the account checks and, unless mSplash is still set, runs doAfterSplash to wire the
 * views. watchdog, onResume and onPause then keep loading indicators, onboarding, location updates
 * and the foreground-notification receiver in step.
 */
package com.syvotia.android.client.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ReportEvent;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.Zynapp;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.filter.FilterHandler;
import com.syvotia.android.client.filter.Search;
import com.syvotia.android.client.foregroundprovider.Uploader;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.preferences.Preferences;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.premium.PurchaseAuthenticationHandler;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.premium.StorageSliderText;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.PassiveProviderError;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.deets.PeopleViewController;
import com.syvotia.android.client.ui.deets.TagViewController;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.ui.places.PlacesViewController2;
import com.syvotia.android.client.ui.search.SearchView;
import com.syvotia.android.client.ui.settings.DynamicSettingsActivity;
import com.syvotia.android.client.ui.tagging.GetCommonTagsRequest;
import com.syvotia.android.client.ui.timeline.TimelineV3ViewController;
import com.syvotia.android.client.ui.tooltips.ToolTipContainerView;
import com.syvotia.android.client.ui.topics.TopicsViewController;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewController;
import com.syvotia.android.client.upgrade.UpgradeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the billing client's listener, so new purchases and the purchase history queried in
 * billingInitialize both arrive at onPurchasesUpdated.
 */
public class PQFActivity extends ZynappActivity implements PurchasesUpdatedListener {

    /**
     * Found in setupNavigationDrawerUI; its visibility feeds the apps badge in the drawer menu.
     */
    private BadgePermission mPermBadge;
    /**
     * Passed to PassiveProviderError.pollForErrors on every watchdog call once the activity is
     * initialised.
     */
    private Badge mPassiveBadge;

    /**
     * Static so other classes can reach it; assigned in doAfterSplash and read by onBackPressed
     * and resetDrillDownAndShowFilteredFeed.
     */
    public static CategoryFilterView mCategoryFilterView;

    /**
     * Null until the first drill-down in switchViewController sets it once; resetTooltips
     * backdates it instead.
     */
    public static Long mFirstInteraction;

    /**
     * Clears every key in the shared preferences, including tooltip progress and the stored start
     * view, not only the keys that checkUserPrefs writes.
     */
    public static void removeUserPrefs() {
        mPrefs.edit().clear().apply();
    }

    /**
     * Fetches the account's preferences from the server and copies the known ones into local
     * shared preferences. email is stored as a string; ztags, music and thumbnail as booleans
     * defaulting to false; startview as a string defaulting to "topics". Other names are skipped,
     * and a failed request is ignored, so earlier values stay in place.
     */
    public void checkUserPrefs() {
        new Preferences.GetAccountPreferencesRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {// Parse JSONArray
                for (int ii = 0; ii < response.length(); ii++) {
                    JSONObject pref = response.optJSONObject(ii);

                    // Each entry has its own try, so an entry that throws is printed and the loop
                    // goes on with the next one.
                    try {
                        String name = DarcyUtils.optString(pref, "name");
                        switch (name) {
                            case "email":
                                ZynappActivity.mPrefs.edit()
                                        .putString(name,
                                                DarcyUtils.optString(pref, "value"))
                                        .apply();
                                break;

                            case "ztags":
                            case "music":
                            case "thumbnail":
                                ZynappActivity.mPrefs.edit()
                                        .putBoolean(name,
                                                pref.optBoolean("value", false))
                                        .apply();
                                break;

                            case "startview":
                                ZynappActivity.mPrefs.edit()
                                        .putString(DarcyUtils.optString(pref, "name"),
                                                pref.optString("value", "topics"))
                                        .apply();
                                break;

                            default:
                                break;
                        }  // Switch

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }  // For

            }  // onResponse
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }).addToQueue();
    }

    /**
     * watchdog maps LOADING_IN_FOREGROUND to the full feed loader and LOADING_IN_BACKGROUND to the
     * small toolbar spinner; LOADED hides both.
     */
    public enum LoadingState {
        LOADED, LOADING_IN_BACKGROUND, LOADING_IN_FOREGROUND;
    }

    /**
     * NONE is the state before any view has been shown; getViewController has no case for it and
     * caches null.
     */
    public enum ViewControllerType{
        NONE, TOPICS, FEED, PLACES, TIMELINE, PEOPLE, TAGS, WHEEL;
    }

    /**
     * Passed to a controller's show: DOWN for a drill-down, UP when returning from the stack,
     * SIDEWAYS for a plain replacement.
     */
    public enum DrillDownState{
        UP, DOWN, SIDEWAYS;
    }

    /**
     * NOTCHECKED until checkFreeOrPremium runs, NOACCOUNT without an account, and ERROR after a
     * failed or unparsable check; getPremium treats LEGACY the same as PREMIUM.
     */
    public enum FreePremiumState{
        NOTCHECKED, NOACCOUNT, LEGACY, FREE, PREMIUM, ERROR;
    }

    /**
     * Every new DrillDown starts with both its area and its time range filter in WAITING.
     */
    public enum RangeFilterState{
        WAITING, SET, USER;
    }

    /**
     * Built and connected in billingInitialize during onCreate; doPurchase, getProductDetails and
     * consumeFakeProduct all need that to have happened first.
     */
    public BillingClient mBillingClient;

    public TextView mTitle;
    protected View mSubmenuBackbutton;
    public View mHomeButton;
    public ViewGroup mSubMenuTabsContainer;
    public ViewGroup mSubMenuTabs;
    /**
     * The two screenshot views are kept at plus and minus the screen width and are moved across by
     * animSetLeft and animSetRight during transitions.
     */
    public ImageView mScreenShotLeft;
    public ImageView mScreenShotRight;
    public Toolbar mToolbar;
    public ViewGroup mToolbarContainer;
    protected NavigationView navigationView;
    public boolean isUserExpandedFilter;

    private View mToolbarSpinner;

    private View mBadges;
    private BadgePreference mMobileUploadBadge;

    public static View mRootView;

    public static DrawerLayout mDrawerLayout;
    public static ActionBarDrawerToggle toggle;

    public static boolean mPaused;

    /**
     * Width of the whole device display from system resources, read when the activity is
     * constructed; both the screenshot offsets and the animator travel use it.
     */
    private int mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    /**
     * Views to return to, oldest first. While it is non-empty the drawer is locked closed and the
     * toolbar shows a back arrow instead of the drawer indicator.
     */
    public ArrayList<DrillDown> mDrillDownStack = new ArrayList<>();

    public AnimatorSet animSetLeft;
    public AnimatorSet animSetRight;
    /**
     * True while a screenshot is being taken; switchViewController, back and the home button
     * ignore input until it is cleared.
     */
    boolean mInTransition;

    public Storage mStorage;

    /**
     * Measured in the global layout listener set up in doAfterSplash and handed to the current
     * controller as its padding.
     */
    public int mMainViewTopPadding;
    public int mMainViewBottomPadding;

    private View mPremiumContainer;

    /**
     * Static, like the controller map, so it survives activity recreation; it stays NONE until the
     * first switch.
     */
    private static ViewControllerType mViewType = ViewControllerType.NONE;
    /**
     * One-shot start view set when a shared image arrives; getStartView returns it once and then
     * clears it.
     */
    ViewControllerType mOverride;

    /**
     * Set at the very end of doAfterSplash; until then watchdog does nothing beyond the superclass
     * call.
     */
    private static boolean mInitialised;

    /**
     * True by default. While it is set, onCreate stops before doAfterSplash, and onResume, onPause
     * and onDestroy skip the map and controller work.
     */
    public static boolean mSplash = true;

    public static FreePremiumState mFreePremiumState = FreePremiumState.NOTCHECKED;

    /**
     * Set by checkFreeOrPremium when the server asks for an upgrade; watchdog launches
     * UpgradeActivity once and clears it.
     */
    static boolean mNeedUpgrade;

    /**
     * The most recently constructed instance, used by static and deferred code such as
     * checkFreeOrPremium and the shared-image upload.
     */
    private static PQFActivity mInstance;

    public ImageView mExplicitFilterButton;

    protected SearchTokenAutoCompleteTextView searchField;

    public ViewGroup mFilterButtonLayout;

    public static PQFActivity getInstance() {
        return mInstance;
    }

    public PQFActivity() {
        super();
        mInstance = this;
    }

    /**
     * Looks up mViewType in the cache, so it returns null whenever nothing is cached for that
     * type, for example before the first switch or for NONE.
     */
    public static PQFViewController getCurrentViewController(){
        return getAllViewControllers().get(mViewType);
    }

    private static HashMap<ViewControllerType, PQFViewController> mViewControllers;

    /**
     * Created on first use; the static map outlives any single activity instance, so controllers
     * are reused after recreation.
     */
    public static HashMap<ViewControllerType, PQFViewController> getAllViewControllers(){
        if (PQFActivity.mViewControllers == null) {
            PQFActivity.mViewControllers = new HashMap<>();
        }
        return PQFActivity.mViewControllers;
    }

    /**
     * Returns the cached controller for a type or builds and caches a new one. NONE has no case,
     * so null is stored under NONE and returned.
     */
    public static PQFViewController getViewController(ViewControllerType type){
        PQFViewController vc = getAllViewControllers().get(type);
        if (vc != null) {
            return vc;
        }

        switch (type) {

        case PEOPLE: vc = new PeopleViewController();
            break;

        case TAGS : vc = new TagViewController();
            break;

        case PLACES: vc = new PlacesViewController2();
            break;

        case FEED: vc = new FeedViewController();
            FeedViewController fvc = (FeedViewController) vc;
            // For a newly built feed, 100 ms later: if wouldScroll(-1000) is positive the fling is
            // stopped and the view is scrolled up through onViewScrolled(-1000); otherwise the
            // list jumps straight to position 0.
            ZynappActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int wouldScroll = fvc.wouldScroll(-1000);
                    if (wouldScroll > 0) {
                        fvc.mRecyclerView.stopScroll();
                        fvc.onViewScrolled(-1000);
                    } else {
                        fvc.mRecyclerView.scrollToPosition(0);
                    }
                }
            }, 100);
            break;

        case TOPICS: vc = new TopicsViewController();
            break;

        case WHEEL: vc = new WheelViewController();
            break;

        case TIMELINE: vc = new TimelineV3ViewController();
            break;

        default: break;

        }
        getAllViewControllers().put(type, vc);
        return vc;
    }

    /**
     * Shows the controller of the given type. When addPrevToStack is set and a view is showing,
     * this is a drill-down: the screen is captured, the old view's state is pushed and the new
     * view appears with DOWN. Otherwise the view is replaced SIDEWAYS and inherits the old view's
     * DrillDown. Calls are ignored while a transition is running.
     */
    public void switchViewController(ViewControllerType type, boolean addPrevToStack) {

        if (mInTransition) {
            return;
        }

        if (getCurrentViewController() != null) {
            // The outgoing view is scrolled up by 1000 before it is left, so it is back at its top
            // when returned to.
            getCurrentViewController().onViewScrolled(-1000);
        }

        PQFViewController oldView = getCurrentViewController();
        if (oldView != null && addPrevToStack) {
            if (PQFActivity.mFirstInteraction == null) {
                PQFActivity.mFirstInteraction = System.currentTimeMillis();
            }
            renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {

                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    mScreenShotLeft.setImageBitmap(snapshot);
                    mScreenShotRight.setImageBitmap(snapshot);
                    // animSetLeft slides the snapshot out to the left while the drawer layout
                    // moves in from the right.
                    animSetLeft.start();

                    DrillDown drillDown;
                    // The old view's own DrillDown object is reused when it has one, so its range
                    // filter states carry over while the other fields are overwritten.
                    if (oldView.mDrillDown == null) {
                        drillDown = new DrillDown();
                    } else {
                        drillDown = oldView.mDrillDown;
                    }
                    drillDown.mType = mViewType;
                    // getOldFilter is the filter saved before a caller pushed a new one (the
                    // category popin saves and then pushes), so going back restores the filter
                    // from before the drill-down.
                    drillDown.mFilter = PQFViewController.filterHandler.getOldFilter();
                    drillDown.mSubMenuOption = oldView.mSubMenuOptionSelected;
                    drillDown.mViewState = oldView.getState();
                    mDrillDownStack.add(drillDown);

                    // The drawer stays locked closed while the stack is non-empty; onBackPressed,
                    // the home button and resetDrillDownAndShowFilteredFeed unlock it once the
                    // stack is empty.
                    PQFActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    setViewType(type);
                    // The new view always gets a fresh DrillDown rather than the pushed one.
                    getViewController(type).show(R.id.main_view_container, DrillDownState.DOWN, new DrillDown());
                    Mixpanel.trackView(PQFActivity.this, getString(getViewController(type).getTitle()), getViewController(type).getSubmenuString());
                }
            });
        } else {
            setViewType(type);
            PQFViewController controller = getViewController(type);
            controller.show(R.id.main_view_container, DrillDownState.SIDEWAYS, oldView != null ? oldView.mDrillDown : new DrillDown());
            // On this sideways path the view is tracked only when an account exists; the
            // drill-down path above tracks every time.
            if (AccountCommon.getAccount(this) != null) {
                Mixpanel.trackView(PQFActivity.this, getString(controller.getTitle()), controller.getSubmenuString());
            }
        }
    }

    /**
     * Records the type and highlights the matching main menu item. TOPICS also clears its badge;
     * WHEEL has no menu item, so -1 leaves none selected; NONE leaves the menu as it is.
     */
    private void setViewType(ViewControllerType type) {
        mViewType = type;
        switch (mViewType) {

            case NONE: break;

            case TOPICS:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_topics);
                ((MainMenuLayout) findViewById(R.id.main_menu)).setBadgeAlpha(R.id.main_menu_topics, 0);
                break;

            case PLACES:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_places);
                break;

            case PEOPLE:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_people);
                break;

            case TIMELINE:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_timeline);
                break;

            case FEED:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_feed);
                break;

            case TAGS:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(R.id.main_menu_tags);
                break;

            case WHEEL:
                ((MainMenuLayout) findViewById(R.id.main_menu)).selectMenuItem(-1);
                break;
        }
    }

    /**
     * Marks the welcome, provider-connection and loading screens as seen in "tooltipprogress" and
     * backdates mFirstInteraction by 3*60*1000 = 180000 ms, three minutes. Returns false only if
     * building the JSON fails.
     */
    public static boolean resetTooltips() {
        try {
            JSONObject progressState = new JSONObject("{}");
            progressState.put("hasSeenWelcomeScreen", true);
            progressState.put("hasConnectedProviders", true);
            progressState.put("hasSeenLoadingScreen", true);
            mPrefs.edit().putString("tooltipprogress", progressState.toString()).apply();
            PQFActivity.mFirstInteraction = System.currentTimeMillis() - 3*60*1000;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void watchdog() {
        super.watchdog();

        if (!mInitialised) {
            return;
        }

        PassiveProviderError.pollForErrors(mPassiveBadge);

        // Clear a filter that lingers without any drilldown for too long.
        if (mDrillDownStack.size() == 0 && !PQFViewController.filterHandler.isEmpty()) {
            // The count is reset whenever the stack is non-empty or the filter is empty. Twenty
            // consecutive calls are tolerated, and the twenty-first clears every filter.
            mFilterExceptionCount++;
            if (mFilterExceptionCount > 20) {
                PQFViewController.filterHandler.removeAll();
            }
        } else {
            mFilterExceptionCount = 0;
        }

        LoadingState loading;
        // The controller's loading state only counts while no fragment is on the back stack;
        // otherwise both indicators are hidden.
        if (getCurrentViewController() != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            loading = getCurrentViewController().getLoading();
        } else {
            loading = LoadingState.LOADED;
        }

        if (findViewById(R.id.feed_loader) != null) {
            findViewById(R.id.feed_loader).setVisibility(loading == LoadingState.LOADING_IN_FOREGROUND ? View.VISIBLE : View.GONE);
        }

        if (mToolbarSpinner != null) {
            // INVISIBLE rather than GONE keeps the spinner's space in the toolbar, so the toolbar
            // layout does not shift.
            mToolbarSpinner.setVisibility(loading == LoadingState.LOADING_IN_BACKGROUND ? View.VISIBLE : View.INVISIBLE);
        }

        // Returns right after launching, so no onboarding checks run on the same call.
        if (mNeedUpgrade) {
            UpgradeActivity.startActivity(this);
            mNeedUpgrade = false;
            return;
        }

        boolean registered = false;
        if (AccountCommon.getAccount() != null) {
            registered = true;
        }

        String mail = null;
        // Pending onboarding data opens the full onboarding flow with the timeline behind it,
        // switched without a transition animation.
        if (AccountCommon.getUserData(this, "onboarding") != null) {
            ProviderSettingsActivity.startActivity(this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
            switchViewController(ViewControllerType.TIMELINE, false);
            overridePendingTransition(0, 0);
        }

        // Without an account, an empty "mail" preference counts as a first-time open and starts
        // onboarding; a stored mail opens the account screen instead.
        if (!registered) {
            mail = getPrefs().getString("mail", "");
            if (mail.equals("")) {
                ProviderSettingsActivity.startActivity(this, ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING);
                Mixpanel.trackOnboarding(this, "first time open");
                switchViewController(ViewControllerType.TIMELINE, false);
                overridePendingTransition(0, 0);
            } else {
                ProviderSettingsActivity.startActivity(this, ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY);
            }
        }
    }

    /**
     * Asks both the GPS and the network provider for updates at most every 60000 ms and 50 m. It
     * returns without asking when neither fine nor coarse location is granted, and the listener
     * only logs each fix.
     */
    void pollLocations() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Created once and kept in a field, so the removeUpdates in onPause removes the same
        // listener that was registered here.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("LocationSyncer", "poll location manager");
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}
            };
        }
        if (locationManager != null) {
            // Each provider has its own try, so a missing or failing provider does not stop the
            // request to the other.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        60000,
                        50,
                        locationListener);
            } catch (Exception e) { }

            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        60000,
                        50,
                        locationListener);
            } catch (Exception e) { }
        }
    }

    LocationListener locationListener;

    /**
     * For each data type whose preference is on, checks the permissions it needs; if any is
     * denied, a "providerfailure" event with the device token and a provider_type is sent. Missing
     * preferences count as off, and HashMap iteration leaves the order of events unspecified.
     */
    private void sendProviderError() {
        HashMap<String, String[]> permissionMap = new HashMap<>();
        permissionMap.put("image",
            new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
            }
        );

        permissionMap.put("contacts",
            new String[]{
                Manifest.permission.READ_CONTACTS,
            }
        );

        permissionMap.put("application/x.call-log",
                new String[]{
                        Manifest.permission.READ_CALL_LOG,
                }
        );

        permissionMap.put("application/x.sms",
            new String[]{
                Manifest.permission.READ_SMS,
            }
        );

        permissionMap.put("application/calendar+json",
            new String[]{
                Manifest.permission.READ_CALENDAR,
            }
        );

        // Location needs both permissions; either one being denied reports a failure.
        permissionMap.put("location",
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }
        );

        for (Map.Entry<String, String[]> e : permissionMap.entrySet()) {
            String pref = e.getKey();
            boolean enabled = getPrefs().getBoolean(pref, false);
            if (!enabled) continue;
            String[] perm = e.getValue();

            boolean fail = false;
            for (String permission : perm) {
                if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    fail = true;
                }
            }
            if (fail) {
                // Every key put in the map has a case below, so "unknown" is only the starting
                // value.
                String provider_type = "unknown";
                switch (pref) {
                case "image": provider_type = "photos"; break;
                case "contacts": provider_type = "contacts"; break;
                case "application/x.call-log": provider_type = "calls"; break;
                case "application/x.sms": provider_type = "sms"; break;
                case "application/calendar+json": provider_type = "calendars"; break;
                case "location": provider_type = "locations"; break;
                }
                try {
                    JSONObject data = new JSONObject();
                    data.put("originator_token", Message.getUniqueTokenForDevice(this));
                    data.put("provider_type", provider_type);
                    ReportEvent.send("providerfailure", data);
                } catch (JSONException je) { }
            }
        }
    }

    @Override
    protected void onPause() {
        Mixpanel.flush(PQFActivity.this);
        PQFActivity.mPaused = true;
        unregisterReceiver(mForegroundNotificationReceiver);
        // The updates pollLocations asked for; the next resume asks again.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // The splash path still calls super.onPause, because the framework requires it.
        if (mSplash) {
            super.onPause();
            return;
        }

        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects SpotifyRemoteSdk whenever the screen is no longer visible.
        super.onStop();
        SpotifyRemoteSdk.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        PQFActivity.mPaused = false;
        // Registered before the splash check, so pushes that arrive during splash are handled too;
        // each call must be matched by the unregister in onPause.
        registerReceiver(mForegroundNotificationReceiver, new IntentFilter("ZYNAPP_FOREGROUND_NOTIFICATION"));
        if (mSplash) {
            return;
        }

        mMapView.onResume();
        // An existing controller is only refreshed. With no type yet the stored start view is
        // used, and with a type but no cached controller that type is switched to again.
        if(getCurrentViewController() != null){
            getCurrentViewController().fetchData();
        }else if(mViewType == ViewControllerType.NONE){
            switchViewController(getStartView(mPrefs.getString("startview", "")), false);
        }else{
            switchViewController(mViewType, false);
        }
        pollLocations();

        Message.checkForMessages(PQFActivity.this);
        // Any full-text search overlay left open from before is closed on return.
        if (((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        }
        Message.showMessagesOrStorageDialog(PQFActivity.this);

        ReportEvent.send("visited", null);

        // Running this on each resume reports permissions that were revoked while the app was
        // away.
        sendProviderError();
    }

    /**
     * Repeats the refresh part of onResume without the superclass call, the receiver or location
     * updates, and also requests storage. It needs a current controller, since there is no null
     * check.
     */
    public void fake_onResume() {
        mPaused = false;
        if (mSplash) {
            return;
        }

        mMapView.onResume();
        getCurrentViewController().fetchData();
        Message.checkForMessages(this);
        ReportEvent.send("visited", null);
        requestStorageUI(null);
        Message.showMessagesOrStorageDialog(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The drawer toggle must follow configuration changes to keep its indicator correct.
        toggle.onConfigurationChanged(config);
    }

    /**
     * "music" is on for every tier except LEGACY, where the user's preference decides; for
     * example, FREE with the preference false returns true. Any other key returns its stored
     * boolean, false when absent.
     */
    public static boolean isEnabled(String preference) {
        switch (preference) {
            case "music":
                return mFreePremiumState == FreePremiumState.LEGACY
                        ? mPrefs.getBoolean(preference, false) : true;
        }
        return mPrefs.getBoolean(preference, false);
    }

    /**
     * Returns the one-shot override first. Otherwise the stored value is matched without regard to
     * case: "Feed" gives FEED, "contacts" gives PEOPLE, and an empty or unknown value gives
     * TOPICS.
     */
    private ViewControllerType getStartView(String prefValue) {        // Get start view from the stored preference value

        if(mOverride != null){
            ViewControllerType ret = mOverride;
            mOverride = null;
            return ret;
        }
        switch (prefValue.toUpperCase()) {
            case "TOPICS": return ViewControllerType.TOPICS;
            case "PEOPLE":
            case "CONTACTS": return ViewControllerType.PEOPLE;
            case "TAGS": return ViewControllerType.TAGS;
            case "PLACES": return ViewControllerType.PLACES;
            case "FEED": return ViewControllerType.FEED;
            case "TIMELINE": return ViewControllerType.TIMELINE;
            default: return ViewControllerType.TOPICS;
        }
    }

    /**
     * LEGACY accounts count as premium here, so they see no premium upsell switches in the drawer.
     */
    public static boolean getPremium() {
        return mFreePremiumState == FreePremiumState.PREMIUM ||
               mFreePremiumState == FreePremiumState.LEGACY;
    }

    /**
     * Consecutive watchdog calls with a filter set but an empty drill-down stack.
     */
    int mFilterExceptionCount = 0;

    private FlowLayout commonTagView;

    /**
     * Fetches storage, stores it in mStorage, passes it to the optional extra listener and redraws
     * the panel only if the drawer is open. Errors are ignored, so mStorage keeps its previous
     * value.
     */
    public void requestStorageUI(Response.Listener<Storage> extraListener) {
        Storage.getStorage(new Response.Listener<Storage>() {
            @Override
            public void onResponse(Storage storage) {
                mStorage = storage;

                if (extraListener != null) {
                    extraListener.onResponse(storage);
                }

                // When the drawer is closed the panel is drawn later, once onDrawerStateChanged
                // sees the drawer settle open.
                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    configureStorageUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * A null mStorage, or one with no limit (premium and legacy), hides the panel and the badge.
     * Zero storage left switches to the full-limit layout; otherwise the bar is split by layout
     * weights.
     */
    void configureStorageUI() {

        View view = findViewById(R.id.storage_container);
        if (view == null) {
            return;
        }

        if (mStorage == null || mStorage.getLimit() == 0) {
            findViewById(R.id.storage_container).setVisibility(View.GONE);
            findViewById(R.id.drawer_storage_badge).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.storage_container).setVisibility(View.VISIBLE);

        ViewGroup storageProgressContainer = ((ViewGroup) findViewById(R.id.storage_progress_container));
        // A new LayoutTransition animates the progress container as its children switch between
        // the full and partial layouts.
        LayoutTransition lt = new LayoutTransition();

        storageProgressContainer.setLayoutTransition(lt);

        if (mStorage.getLeft() == 0) {

            findViewById(R.id.drawer_storage_badge).setVisibility(View.VISIBLE);

            findViewById(R.id.storage_exclamation).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.storage_advise)).setText(String.format("You have reached your *%s* storage limit.", mStorage.getLimitString()));

            findViewById(R.id.storage_progress).setVisibility(View.GONE);
            findViewById(R.id.storage_progress_full).setVisibility(View.VISIBLE);
            // The removal line shows only when the storage has a date string to show.
            findViewById(R.id.storage_progress_removed).setVisibility(mStorage.getDateString() == null ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.storage_progress_removed)).setText(
                mStorage.getDateString() != null ? String.format("Content before this date is removed: *%s", mStorage.getDateString())
                                                 : "Content will be removed");
            findViewById(R.id.storage_progress_container_x).setVisibility(View.GONE);

        } else {
            findViewById(R.id.drawer_storage_badge).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.storage_used)).setText(mStorage.getUsedString());
            findViewById(R.id.storage_progress_container_x).setVisibility(View.VISIBLE);

            findViewById(R.id.storage_exclamation).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.storage_advise)).setText(String.format("On the free plan, only *%s* of your personal data is stored.", mStorage.getLimitString()));

            findViewById(R.id.storage_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.storage_progress_full).setVisibility(View.GONE);
            findViewById(R.id.storage_progress_removed).setVisibility(View.GONE);
            View left = findViewById(R.id.storage_progress_left);
            View right = findViewById(R.id.storage_progress_right);

            // Both bars have zero width and are sized by weight: with a used fraction of 0.25 and
            // a left fraction of 0.75, the left bar takes a quarter of the row. Both are 7 dp
            // high.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), mStorage.getUsedFraction());
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, (int) ImageUtils.pxFromDp(7), mStorage.getLeftFraction());

            left.setLayoutParams(leftParams);
            right.setLayoutParams(rightParams);

            ((StorageSliderText) findViewById(R.id.storage_used)).setFraction(mStorage.getUsedFraction());
        }
    }

    /**
     * Static, inflated once in doAfterSplash together with the map view inside it.
     */
    public static View mPlacesView;

    @Override
    public void onBackPressed() {

        if (PQFActivity.mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (findViewById(R.id.tooltip_container).getVisibility() == View.VISIBLE) {
            ((ToolTipContainerView)findViewById(R.id.tooltip_container)).hideToolTip();
        } else if (((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        } else if (mInTransition) {
        } else if (getCurrentViewController() instanceof PeopleViewController && findViewById(R.id.merge_contacts_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.merge_contacts_view).setVisibility(View.GONE);
        } else if (getCurrentViewController() != null && getCurrentViewController().mInSelectionMode) {
            getCurrentViewController().selectionMode();
        } else if (mSplash) {
            super.onBackPressed();
        } else if (PQFActivity.mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else if (mCategoryFilterView.getVisibility() == View.VISIBLE && mCategoryFilterView.getState() == CategoryFilterView.State.POPPED_OUT) {
            mCategoryFilterView.onBackPressed();
        } else {

            // Fragments on screen take back before the drill-down stack, through the default
            // handling.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                super.onBackPressed();
                return;
            }

            if (mDrillDownStack.size() == 0) {
                super.onBackPressed();
            } else {
                renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {

                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {

                        mScreenShotLeft.setImageBitmap(snapshot);
                        mScreenShotRight.setImageBitmap(snapshot);

                        // Pops the most recent entry and restores the view recorded in it.
                        DrillDown drillDown = mDrillDownStack.get(mDrillDownStack.size() - 1);
                        mDrillDownStack.remove(mDrillDownStack.size() - 1);

                        // Once the stack is empty the drawer is unlocked and the custom back arrow
                        // is removed.
                        if (mDrillDownStack.size() == 0) {
                            PQFActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            getSupportActionBar().setHomeAsUpIndicator(null);
                        }

                        setViewState(drillDown);

                        // The drawer indicator and badges return only at the top level.
                        setDrawerIndicatorEnabled(toggle, mDrillDownStack.size() == 0);
                        if (mDrillDownStack.size() == 0) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            toggle.syncState();
                        }
                    }
                });
            }
        }
    }

    ///
    // Present a filter result in the FeedView.
    // - Tear down any ongoing user activity such as drawers.
    // - Tear down the drilldown stack.
    ///

    void resetDrillDownAndShowFilteredFeed(Filter filter) {
        if (PQFActivity.mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            PQFActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (findViewById(R.id.tooltip_container).getVisibility() == View.VISIBLE) {
            ((ToolTipContainerView)findViewById(R.id.tooltip_container)).hideToolTip();
        }
        if (((ViewGroup) findViewById(R.id.search_container)).getChildCount() > 0) {
            ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        }
        if (getCurrentViewController() instanceof PeopleViewController && findViewById(R.id.merge_contacts_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.merge_contacts_view).setVisibility(View.GONE);
        }
        if (getCurrentViewController() != null && getCurrentViewController().mInSelectionMode) {
            getCurrentViewController().selectionMode();
        }
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.END)) {
            PQFActivity.mDrawerLayout.closeDrawer(Gravity.END);
        }
        if (mCategoryFilterView != null && mCategoryFilterView.getVisibility() == View.VISIBLE && mCategoryFilterView.getState() == CategoryFilterView.State.POPPED_OUT) {
            mCategoryFilterView.onBackPressed();
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            super.onBackPressed();
        }

        // Each pop runs setViewState, so every intermediate view and filter is restored in turn
        // down to the root.
        while (mDrillDownStack.size() > 0) {
            DrillDown drillDown = mDrillDownStack.get(mDrillDownStack.size() - 1);
            mDrillDownStack.remove(mDrillDownStack.size() - 1);

            if (mDrillDownStack.size() == 0) {
                PQFActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                getSupportActionBar().setHomeAsUpIndicator(null);
            }

            setViewState(drillDown);
            if (mDrillDownStack.size() == 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                setDrawerIndicatorEnabled(toggle, true);
                toggle.syncState();
            }
        }

        // The stack is empty by now, so the feed is switched in sideways, and the filter then goes
        // through onDrillDownClick as an ordinary drill-down.
        switchViewController(ViewControllerType.FEED, false);
        getCurrentViewController().onDrillDownClick(
                        new JSONObject[]{ filter.getJSONObject() } );
    }

    /**
     * What a view needs to be restored from the stack: its type, filter conjunct, selected submenu
     * option and controller-specific state.
     */
    public class DrillDown {
        protected ViewControllerType mType;
        protected FilterHandler.FilterConjunct mFilter;
        protected int mSubMenuOption;
        public Object mViewState;
        public RangeFilterState mAreaRangeFilterState = RangeFilterState.WAITING;
        public RangeFilterState mTimeRangeFilterState = RangeFilterState.WAITING;
    }

    /**
     * Restores in a fixed order: submenu option, shared filter, view state, view type, then show
     * with UP; animSetRight runs alongside. onSubMenuChanged fires only when the option actually
     * differs. The drawer UI is rebuilt last, so its indicator matches the new stack depth.
     */
    public void setViewState(DrillDown drillDown) {
        animSetRight.start();
        PQFViewController viewcontroller = getViewController(drillDown.mType);
        if (viewcontroller.mSubMenuOptionSelected != drillDown.mSubMenuOption) {
            viewcontroller.mSubMenuOptionSelected = drillDown.mSubMenuOption;
            viewcontroller.onSubMenuChanged();
        }
        PQFViewController.filterHandler.restore(drillDown.mFilter);
        viewcontroller.setState(drillDown.mViewState);
        setViewType(drillDown.mType);
        viewcontroller.show(R.id.main_view_container, DrillDownState.UP, drillDown);
        setupNavigationDrawerUI();
    }

    /**
     * Captures the view's drawing cache scaled down by factor and passes it to callback.
     * mInTransition is set for the duration, which blocks other transitions.
     */
    public void renderViewToBitmap(View view, int factor, GoogleMap.SnapshotReadyCallback callback) {
        mInTransition = true;
        view.setDrawingCacheEnabled(true);
        // With factor 2, a 1080x1920 capture becomes a 540x960 bitmap.
        Bitmap ui_bitmap = Bitmap.createScaledBitmap(view.getDrawingCache(),
                view.getDrawingCache().getWidth() / factor,
                view.getDrawingCache().getHeight() / factor,
                true);
        view.setDrawingCacheEnabled(false);

        // On PLACES the map's own snapshot arrives asynchronously, and the UI bitmap is laid over
        // it with ImageUtils.overlay. The flag is cleared before that callback runs.
        if (mViewType == ViewControllerType.PLACES) {
            ((PlacesViewController2)getAllViewControllers().get(mViewType)).getSnapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap map) {
                    mInTransition = false;
                    callback.onSnapshotReady(ImageUtils.overlay(map, ui_bitmap));
                }
            });
        } else {
            // For other views the callback runs synchronously, and the flag is cleared only after
            // it returns.
            callback.onSnapshotReady(ui_bitmap);
            mInTransition = false;
        }
    }

    /**
     * Badges and the hamburger indicator appear only at the top level.
     */
    protected void setDrawerIndicatorEnabled(ActionBarDrawerToggle toggle, boolean topLevel) {
        showBadges(topLevel);
        toggle.setDrawerIndicatorEnabled(topLevel);
    }

    /**
     * Requests storage and then builds the drawer UI. This method runs again from setViewState,
     * onOptionsItemSelected and doAfterSplash, so only the block guarded by the null check is done
     * once.
     */
    protected void setupNavigationDrawerUI() {

        requestStorageUI(null);

        // The drawer layout and toggle are static, so they are built and their listeners added
        // once; later calls and recreated activities reuse them.
        if (mDrawerLayout == null) {
            mDrawerLayout = ((DrawerLayout) findViewById(R.id.drawer_layout));

            toggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            );

            toggle.syncState();
            mDrawerLayout.addDrawerListener(toggle);

            mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // The scrim alpha grows with the slide: at offset 0.5, (int)(0.5*153) = 76,
                    // giving 76<<24 | 0xFFFFFF, white at about 30% opacity.
                    mDrawerLayout.setScrimColor(((int) (slideOffset * 153)) << 24 | 0xFFFFFF);

                    View v = findViewById(R.id.all_ui_layout);
                    if (v != null) {
                        // The content moves with the drawer: a 300 px drawer at offset 0.5 shifts
                        // it by 150 px.
                        findViewById(R.id.all_ui_layout).setTranslationX(drawerView.getWidth() * slideOffset);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    Mixpanel.trackView(PQFActivity.this, "sidemenu", null);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    mDrawerLayout.setScrimColor(0);

                    View v = findViewById(R.id.all_ui_layout);
                    if (v != null) {
                        v.setTranslationX(0);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    if (newState == DrawerLayout.STATE_DRAGGING && !mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        // Fetch storage info as soon as the drawer starts opening.
                        requestStorageUI(null);
                    }

                    // When the drawer comes to rest open, the panel is drawn with whatever storage
                    // has arrived.
                    if (newState == DrawerLayout.STATE_IDLE && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        configureStorageUI();
                    }
                }

            });
        }
        // The scrim is reset to transparent on every call; onDrawerSlide sets it again while the
        // drawer is dragged.
        mDrawerLayout.setScrimColor(0x00000000);

        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setItemIconTintList(null);

        // A new adapter is built and fills the menu container again on every call.
        drawerAdapter = new DrawerItemAdapter();
        LinearLayout content = (LinearLayout) findViewById(R.id.menu_items);
        drawerAdapter.fillLinearLayout(content);

        findViewById(R.id.premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumActivity.startActivity(PQFActivity.this);
                // The drawer closes 250 ms later, without animation, behind the premium screen
                // being opened.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                }, 250);
            }
        });

        mBadges = findViewById(R.id.drawer_badges);

        mMobileUploadBadge = (BadgePreference) findViewById(R.id.drawer_pref_badge);
        // NEED_ONE with the two mobile-data keys controls when this badge shows.
        mMobileUploadBadge.setMode(BadgePreference.PreferenceMode.NEED_ONE);
        mMobileUploadBadge.init("drawer", new String[]{ "mobiledata_warning", "mobiledata" });

        mPermBadge = (BadgePermission) findViewById(R.id.drawer_permission_badge);
        mPermBadge.init();

        mPassiveBadge = (Badge) findViewById(R.id.drawer_passive_badge);

        // At depth 0 the drawer indicator shows; otherwise the white back arrow replaces it.
        setDrawerIndicatorEnabled(PQFActivity.toggle, mDrillDownStack.size() == 0);
        if (mDrillDownStack.size() > 0) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
        }

        // Both premium upsell switches are hidden for PREMIUM and LEGACY.
        findViewById(R.id.premium_switch_1).setVisibility(PQFActivity.getPremium() ? View.GONE : View.VISIBLE);
        findViewById(R.id.premium_switch_2).setVisibility(PQFActivity.getPremium() ? View.GONE : View.VISIBLE);

        // The apps entry gets a badge if any of the three drawer badges is visible.
        drawerAdapter.mAppsBadge.setVisibility(
                mMobileUploadBadge.getVisibility() == View.VISIBLE ||
                        mPermBadge.getVisibility() == View.VISIBLE ||
                        mPassiveBadge.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE
        );
    }

    protected void showBadges(boolean base) {
        // Badges show only at the top level; below it the whole badge group is hidden.
        mMobileUploadBadge.hideOrHandle(base);
        mBadges.setVisibility(base ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the search token field and the common-tags layout, and requests the user's most common
     * tags to fill it.
     */
    protected void setupSearchTokenContextToolbar() {

        commonTagView = (FlowLayout)(this.findViewById(R.id.commonTagView));
        searchField = (SearchTokenAutoCompleteTextView) findViewById(R.id.search_token_field);

        GetCommonTagsRequest tagGet = new GetCommonTagsRequest(
            new com.android.volley.Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray tags) {
                    updateMostCommonTagsLayout(tags);
                }
            },
            new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // -1 is logged when the error carries no network response.
                    int statusCode = -1;
                    if (error.networkResponse != null) {
                        statusCode = error.networkResponse.statusCode;
                    }
                    Log.e("Volley Session error: ", String.valueOf(statusCode));
                }
            }, null);

        tagGet.addToQueue();

        TextView mostCommonTagsTitle = (TextView) findViewById(R.id.common_tags_header);
        mostCommonTagsTitle.setTextColor(getResources().getColor(R.color.zynapp_white));

        // Keep the visibility of commonTagView in sync with the checkbox.
        CheckBox expandCommonTagsCheckbox = (CheckBox) findViewById(R.id.expand_common_tags);
        expandCommonTagsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked){
                // Checked means collapsed: the tags are hidden while the box is ticked.
                commonTagView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the tag layout from scratch, one token view per array entry.
     */
    protected void updateMostCommonTagsLayout(JSONArray ary) {
        commonTagView.removeAllViews();

        for (int i = 0; i < ary.length(); ++i)  {
            SearchTokenView searchTokenView = new SearchTokenView(this);
            searchTokenView.setSearchToken(ary.optJSONObject(i), false, false);

            searchTokenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The token's JSON is read back from the clicked view's tag.
                    JSONObject searchTermObj = (JSONObject) (view.getTag());
                    PQFActivity.this.searchField.addObject(searchTermObj);
                    ArrayList<JSONObject> searchTerms = new ArrayList<>();
                    searchTerms.add(searchTermObj);
                    // The search runs with only the clicked token, even if the field already holds
                    // others.
                    getCurrentViewController().onExecuteSearch(searchTerms);
                }
            });

            commonTagView.addView(searchTokenView);
        }
    }

    /**
     * Replaces any open search overlay with a new full-size SearchView; back removes it through
     * onBackPressed.
     */
    void ftsSearch() {
        Mixpanel.trackView(this, "search", null);

        ((ViewGroup) findViewById(R.id.search_container)).removeAllViews();
        SearchView v = new SearchView(this, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.search_container)).addView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // search and selection_mode are handled and return here. Home goes back when there is a
        // stack or selection mode; otherwise home and any other item rebuild the drawer UI and go
        // to the toggle, which opens or closes the drawer.
        switch (item.getItemId()) {
            case R.id.search_item:
                ftsSearch();
                return true;

            case R.id.selection_mode:
                if (getCurrentViewController() != null) {
                    getCurrentViewController().selectionMode();
                }
                return true;

            case android.R.id.home:
                if (mDrillDownStack.size() > 0 || getCurrentViewController() != null && getCurrentViewController().mInSelectionMode) {
                    onBackPressed();
                    return true;
                }
        }
        setupNavigationDrawerUI();
        return toggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu comes from the current controller, so one must already exist.
        getCurrentViewController().onCreateOptionsMenu(mToolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Analytics are flushed only when the activity got past splash.
        if (mSplash) {
            super.onDestroy();
            return;
        }

        Mixpanel.flush(this);
        super.onDestroy();
    }

    DrawerItemAdapter drawerAdapter;

    /**
     * Static tier check. Without an account it sets NOACCOUNT at once; otherwise it calls the
     * sign-in endpoint and sets the tier from the reply.
     */
    public static void checkFreeOrPremium() {
        FreePremiumState prevState = mFreePremiumState;
        if (AccountCommon.getAccount() == null) {
            PQFActivity.mFreePremiumState = FreePremiumState.NOACCOUNT;
            return;
        }

        // The stored "user_id" is used, with the account's uuid as the fallback.
        String userId = ZynappActivity.getPrefs().getString(
            "user_id", AccountCommon.getUserData("uuid"));
        String endpoint = AccountCommon.getDarcyUrl() + "/signin/";

        SignInHandler loggedInHandler = new SignInHandler(endpoint, new AbstractSimpleHttpWorker.HttpCallback() {

            // After an IO failure the state is ERROR until the check, retried after 5000 ms, gets
            // a different result.
            @Override public void onIOException(IOException e) {

                // Retry the check later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PQFActivity.checkFreeOrPremium();
                    }
                }, 5000);

                PQFActivity.mFreePremiumState = FreePremiumState.ERROR;
            }

            @Override public void onResponse(AbstractSimpleHttpWorker httpWorker,
                    String result, int responseCode) {

                // Any status other than 200 leaves ERROR without reading the body.
                if (responseCode != 200) {
                    PQFActivity.mFreePremiumState = FreePremiumState.ERROR;
                    return;
                }

                try {   // Parse Json response
                    JSONArray darcyResponse = new JSONArray(httpWorker.getResult());

                    // Index 6 of the reply array carries the upgrade request that watchdog later
                    // acts on.
                    if (darcyResponse.optString(6).equals("upgrade-client")) {
                        mNeedUpgrade = true;
                    }

                    // Index 4 is the tier: "free" gives FREE, "premium" gives PREMIUM, and a
                    // missing or unknown value gives LEGACY.
                    String tier = darcyResponse.optString(4, "legacy");//legacy as default
                    switch (tier) {
                    case "free":
                        mFreePremiumState = FreePremiumState.FREE;
                        break;
                    case "premium":
                        mFreePremiumState = FreePremiumState.PREMIUM;
                        break;
                    case "legacy" :
                    default:
                        mFreePremiumState = FreePremiumState.LEGACY;
                        break;
                    }

                    // Only an upgrade from FREE to PREMIUM during this run opens the premium
                    // screen.
                    if (prevState == FreePremiumState.FREE && mFreePremiumState == FreePremiumState.PREMIUM) {
                        PremiumActivity.startActivity(PQFActivity.getInstance());
                    }
                } catch (Exception e) {
                    mFreePremiumState = FreePremiumState.ERROR;
                }
            }
        });

        loggedInHandler.execute(userId, Zynapp.getClientName(), "1.033.4p", Integer.toString(103304));
    }

    public static FreePremiumState getFreeOrPremiumState() {
        return mFreePremiumState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  // Always call the superclass method first

        // The keyboard is kept hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Activity was brought to front and not created,
            // Thus finishing this will get us to the last viewed activity
            finish();
            return;
        }

        billingInitialize();

        checkFreeOrPremium();

        checkUserPrefs();

        // The root view is static and reused. It is detached from any old parent first, because a
        // view can have only one parent when passed to setContentView.
        if (PQFActivity.mRootView == null) {
            PQFActivity.mRootView = getLayoutInflater().inflate(R.layout.navigation_drawer_activity, null);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        setContentView(PQFActivity.mRootView);
        // Intents are handled before the splash check, so one-shot values such as mOverride are
        // recorded even during splash.
        handleIntent(getIntent());
        if (mSplash) {
            return;
        }

        doAfterSplash(savedInstanceState);

    }

    /**
     * Consumes the Play test product "android.test.purchased" so it can be bought again; the
     * result is only logged.
     */
    void consumeFakeProduct() {

        String test = "inapp:" + getPackageName() + ":android.test.purchased";
        mBillingClient.consumeAsync(test,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        Log.d("PREMIUM", "hello");
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if ((purchases == null || purchases.size() == 0)
                && "subs:com.syvotia.android.client.production.premium.subscription".equals("inapp:android.test.purchased")) {
            consumeFakeProduct();
            return;
        }

        // A null list is ignored, and an empty one does nothing.
        if (purchases == null) return;

        for (Purchase purchase : purchases) {

            Log.d("PREMIUM", purchase.getPurchaseToken());
            // Each purchase's token and SKU are sent to PurchaseAuthenticationHandler to be
            // checked.
            PurchaseAuthenticationHandler handler = new PurchaseAuthenticationHandler(purchase.getPurchaseToken(), purchase.getSku());
            handler.execute();
        }
    }

    /**
     * Queries details for a single product of type INAPP.
     */
    void getProductDetails(String product) {

        List<String> products = new ArrayList<>();
        products.add(product);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(products).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode,
                                                     List<SkuDetails> skuDetailsList) {
                    }
                });
    }

    /**
     * product must be "type:sku": "subs:gold" gives type "subs" and SKU "gold". A string without a
     * colon throws on index 1.
     */
    public void doPurchase(String product) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(product.split(":")[1])
                .setType(product.split(":")[0])
                .build();
        mBillingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Builds the billing client with this activity as its listener and connects it. A disconnect
     * is only logged.
     */
    void billingInitialize() {

        mBillingClient = BillingClient.newBuilder(PQFActivity.this).setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // Once setup succeeds, past "inapp" purchases go through onPurchasesUpdated,
                    // so they are checked again on each create.
                    mBillingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                            onPurchasesUpdated(responseCode, purchasesList);
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PREMIUM", "there was a problem!");
            }
        });
    }

    /**
     * Wires every view once splash is over: map, padding listener, buttons, drawer, search,
     * category filter, main menu and transition animators. Only then is mInitialised set.
     */
    public void doAfterSplash(Bundle savedInstanceState) {

        // The places view and its map are inflated once and kept static; the map gets the saved
        // state on that first creation only.
        if (mPlacesView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPlacesView = inflater.inflate(R.layout.fragment_places, null, false);
            mMapView = (MapView) mPlacesView.findViewById(R.id.map);
            mMapView.onCreate(savedInstanceState);
        }

        try {
            // A cache trim failure is logged and does not stop setup.
            OS.trimCache(this);
        } catch (Exception e) {
            Log.e("DIDI", "Exception trying to clear cache" + e);
        }

        PQFActivity.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Recomputes the main view's padding on every layout pass once a
                        // controller is showing.
                        if (getCurrentViewController() == null) return;

                        ViewGroup allTopBars = (ViewGroup) findViewById(R.id.all_top_bars);
                        if (allTopBars == null) return;
                        // The top is the bars' height plus the tab row when it is visible: for
                        // example 56 + 48 = 104 px. The bottom is the main menu's height.
                        int top = allTopBars.getMeasuredHeight();
                        int subMenuBar = 0;
                        if (mSubMenuTabsContainer.getVisibility() == View.VISIBLE) {
                            subMenuBar = mSubMenuTabsContainer.getMeasuredHeight();
                        }
                        top += subMenuBar;

                        mMainViewTopPadding = top;

                        ViewGroup mainMenu = (ViewGroup) findViewById(R.id.main_menu);
                        if (mainMenu == null) return;

                        int bottom = mainMenu.getMeasuredHeight();
                        mMainViewBottomPadding = bottom;

                        // The controller is told the padding may have changed before it receives
                        // the new values.
                        getCurrentViewController().paddingMayHaveChanged();
                        getCurrentViewController().setPadding((ViewGroup) findViewById(R.id.main_view_container), mMainViewTopPadding, mMainViewBottomPadding);
                    }
                });

        mPremiumContainer = findViewById(R.id.premium_switch_2);
        mPremiumContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no storage left under a limit, the limit dialog is shown instead of the
                // premium screen.
                if (mStorage != null && mStorage.getLeft() == 0 && mStorage.getLimit() > 0) {
                    Storage.showDialog(PQFActivity.this);
                } else {
                    PremiumActivity.startActivity(PQFActivity.this);
                }
            }
        });

        mToolbarSpinner = findViewById(R.id.toolbar_spinner);

        mFilterButtonLayout = (ViewGroup) findViewById(R.id.filter_complete_layout);
        mExplicitFilterButton = (ImageView)findViewById(R.id.explicit_filter_button);

        mExplicitFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tap and long tap apply the current view's explicit filter; analytics name only
                // the places and timeline views.
                int title = getCurrentViewController().getTitle();
                getCurrentViewController().onDrillDownClick(getCurrentViewController().getExplicitFilter());
                switch (title) {
                    case R.string.title_places:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", false, "places");
                        break;

                    case R.string.title_timeline:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", false, "timeline");
                        break;

                    default:
                        break;
                }
            }
        });
        mExplicitFilterButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                int title = getCurrentViewController().getTitle();
                getCurrentViewController().onDrillDownLongClick(getCurrentViewController().getExplicitFilter(), getCurrentViewController());
                switch (title) {
                    case R.string.title_places:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", true, "places");
                        break;

                    case R.string.title_timeline:
                        Mixpanel.trackFilter(PQFActivity.this, "rangebutton", true, "timeline");
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mTitle = (TextView) findViewById(R.id.view_title);
        mSubMenuTabs = (ViewGroup)findViewById(R.id.submenu_tabs);
        // The listener sits on the button's parent, so the whole area around the back button takes
        // the tap.
        mSubmenuBackbutton = ((View)findViewById(R.id.submenu_backbutton).getParent());
        mSubmenuBackbutton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });
        mHomeButton = findViewById(R.id.home_button_container);
        mSubMenuTabsContainer = (ViewGroup)findViewById(R.id.submenu_tabs_container);
        mSubMenuTabs = (ViewGroup)findViewById(R.id.submenu_tabs);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarContainer = (ViewGroup)findViewById(R.id.toolbar_container);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setupNavigationDrawerUI();
        setupSearchTokenContextToolbar();

        mCategoryFilterView = ((CategoryFilterView) findViewById(R.id.category_filter));
        // Runs when the category filter is popped back in, and turns the selected buttons into an
        // "inCategories" filter.
        mCategoryFilterView.mAfterCategoryFilterPopin = new Runnable() {
            @Override
            public void run() {
                try {
                    // A set, so each category name appears once.
                    Set<String> categories = new HashSet<>();
                    for (CategoryFilterView.CategoryButton cat : mCategoryFilterView.mCategoryButtons) {
                        if (cat.isSelected()) {
                            categories.add(cat.mCategory.name());
                        }
                    }

                    JSONObject categoryFilter = new JSONObject();
                    categoryFilter.put("operation", "inCategories");
                    categoryFilter.put("categories", new JSONArray(categories));
                    // The current filter is saved before the push, so the drill-down records it as
                    // the filter to go back to.
                    PQFViewController.filterHandler.save();
                    // A drill-down into the same view type happens only when the push reports a
                    // change.
                    if (PQFViewController.filterHandler.pushCategories(categoryFilter)) {
                        switchViewController(getCurrentViewController().getType(), true);
                        Mixpanel.trackFilter(PQFActivity.this, "category-type", false, getString(getCurrentViewController().getTitle()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // The start view is used only when no controller is cached, since the static map survives
        // recreation.
        if(getCurrentViewController() == null){
            switchViewController(getStartView(mPrefs.getString("startview", "")), false);
        }

        // A tap on the current tab resets it: topics resets, timeline scrolls up or resets, and
        // feed scrolls to the top. Other tabs switch views.
        mMainMenuListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The wheel's filter is saved, so leaving the wheel can restore it from the stack.
                if(mViewType == ViewControllerType.WHEEL)
                    PQFViewController.filterHandler.save();

                switch (v.getId()) {
                    case R.id.main_menu_topics:
                        if(mViewType != ViewControllerType.TOPICS) {
                            // Only leaving the wheel pushes it onto the stack; moves between other
                            // tabs replace the view sideways.
                            switchViewController(ViewControllerType.TOPICS, mViewType == ViewControllerType.WHEEL);
                        } else {
                            getCurrentViewController().onResetView();
                        }
                        break;

                    case R.id.main_menu_places:
                        if(mViewType != ViewControllerType.PLACES) {
                            switchViewController(ViewControllerType.PLACES, mViewType == ViewControllerType.WHEEL);
                        }
                        break;

                    case R.id.main_menu_people:
                        if(mViewType != ViewControllerType.PEOPLE) {
                            switchViewController(ViewControllerType.PEOPLE, mViewType == ViewControllerType.WHEEL);
                        }
                        break;

                    case R.id.main_menu_timeline:
                        if(mViewType != ViewControllerType.TIMELINE) {
                            switchViewController(ViewControllerType.TIMELINE, mViewType == ViewControllerType.WHEEL);
                        } else {
                            // A re-tap on the timeline scrolls up when it can, and resets the view
                            // once it is already at the top.
                            int wouldScroll = getCurrentViewController().wouldScroll(-1000);
                            if (wouldScroll > 0) {
                                getCurrentViewController().onViewScrolled(-1000);
                            } else {
                                getCurrentViewController().onResetView();
                            }
                        }
                        break;

                    case R.id.main_menu_tags:
                        if(mViewType != ViewControllerType.TAGS) {
                            switchViewController(ViewControllerType.TAGS, mViewType == ViewControllerType.WHEEL);
                        }
                        break;

                    case R.id.main_menu_feed:
                        if(mViewType != ViewControllerType.FEED) {
                            switchViewController(ViewControllerType.FEED, mViewType == ViewControllerType.WHEEL);
                        } else {
                            int wouldScroll = getCurrentViewController().wouldScroll(-1000);
                            if (wouldScroll > 0) {
                                ((FeedViewController)getCurrentViewController()).mRecyclerView.stopScroll();
                                getCurrentViewController().onViewScrolled(-1000);
                            } else {
                                ((FeedViewController)getCurrentViewController()).mRecyclerView.scrollToPosition(0);
                            }
                        }
                        break;
                }
            }
        };

        findViewById(R.id.main_menu_topics).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_feed).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_places).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_timeline).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_people).setOnClickListener(mMainMenuListener);
        findViewById(R.id.main_menu_tags).setOnClickListener(mMainMenuListener);

        // Jumps straight back to the root view, restoring the oldest entry and dropping the rest
        // of the stack.
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mInTransition) {
                    return;
                }
                mInTransition = true;
                renderViewToBitmap(findViewById(R.id.drawer_layout), 2, new GoogleMap.SnapshotReadyCallback() {

                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        // An empty stack means there is nothing to return to, so the snapshot is
                        // discarded.
                        if (mDrillDownStack.size() == 0) {
                            return;
                        }
                        mScreenShotLeft.setImageBitmap(snapshot);
                        mScreenShotRight.setImageBitmap(snapshot);

                        // Index 0 is the root view, the first view that was left.
                        DrillDown drillDown = mDrillDownStack.get(0);
                        mDrillDownStack.clear();

                        PQFActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        getSupportActionBar().setHomeAsUpIndicator(null);
                        setViewState(drillDown);

                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        setDrawerIndicatorEnabled(toggle, true);
                        toggle.syncState();
                    }
                });
            }
        });

        mScreenShotLeft = (ImageView) findViewById(R.id.drilldown_screenshot_left);
        mScreenShotRight = (ImageView) findViewById(R.id.drilldown_screenshot_right);

        // The screenshots wait one screen width off each side until an animation moves them.
        mScreenShotLeft.setTranslationX(-mScreenWidth);
        mScreenShotRight.setTranslationX(mScreenWidth);

        // Back animation: the drawer layout slides in from the left while the right screenshot
        // leaves to the right, in 300 ms.
        animSetRight = new AnimatorSet();
        animSetRight.setDuration(300);
        animSetRight.playTogether(
                ObjectAnimator.ofFloat(PQFActivity.mDrawerLayout, "translationX", -mScreenWidth, 0),
                ObjectAnimator.ofFloat(mScreenShotRight, "translationX", 0, mScreenWidth));

        // Drill-down animation: the drawer layout slides in from the right while the left
        // screenshot leaves to the left.
        animSetLeft = new AnimatorSet();
        animSetLeft.setDuration(300);
        animSetLeft.playTogether(
                ObjectAnimator.ofFloat(PQFActivity.mDrawerLayout, "translationX", mScreenWidth, 0),
                ObjectAnimator.ofFloat(mScreenShotLeft, "translationX", 0, -mScreenWidth));

        Animator.AnimatorListener transitionListener = new Animator.AnimatorListener() {

            @Override public void onAnimationStart(Animator animation) {
            }

            // The bitmaps are released once either animation ends.
            @Override public void onAnimationEnd(Animator animation) {
                mScreenShotLeft.setImageBitmap(null);
                mScreenShotRight.setImageBitmap(null);
            }

            @Override public void onAnimationCancel(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {
            }
        };
        animSetLeft.addListener(transitionListener);
        animSetRight.addListener(transitionListener);

        // Only now does watchdog run its checks; tasks queued for a signed-in account run here.
        mInitialised = true;
        if (AccountCommon.getAccount() != null)
            AccountCommon.runStoredTasks();
    }

    /**
     * Handles search actions, shared images, notification taps and the location foreground service
     * action. onCreate, onNewIntent and the foreground receiver all route through here.
     */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        final String type = intent.getType();

        // The search check sits outside the chain below, so it runs whatever else the intent
        // carries; the feed is reset only after sign-in.
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            final Filter filter = Search.fromSearchTerms(Search.fromQueryString(query));

            AccountCommon.doAfterLoggedIn(new Runnable() {
                @Override
                public void run() {
                    resetDrillDownAndShowFilteredFeed(filter);
                }
            });
        }
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // A shared image makes the next start view the feed, and the upload waits for
                // sign-in.
                mOverride = ViewControllerType.FEED;
                AccountCommon.doAfterLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        Uploader.handleSendImage(PQFActivity.getInstance(), intent, type);
                    }
                });
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // Multiple images are uploaded at once, without waiting for sign-in.
                Uploader.handleSendMultipleImages(intent, type);
            }
        } else if ("notification".equals(action)) {
            Message message = new Message(intent);

            // Notification opens are tracked before the message type is handled.
            Mixpanel.trackNotification(PQFActivity.this, message, true, true);
            switch (message.getMessageType())
            {
            case storagelimit:
                // A storage limit message is marked read, added to the list, and makes the storage
                // dialog show.
                Message.setShowStorage(true);
                message.markAsRead();
                Message.add(message);
                break;

            case providerfailed:
                // A provider failure resets the passive provider error poll time to 0.
                PassiveProviderError.mTimeLastPolled = 0;
                break;

            default:
                break;
            }
        } else if ("location_foreground_service".equals(action)) {
            // Opens DynamicSettingsActivity with the extra "animate" set to 2.
            getInstance().startActivity(new Intent(this, DynamicSettingsActivity.class).putExtra("animate", 2));
        }
    }

    /**
     * A push while this screen is in front: NotificationService is answered, so it shows no system
     * notification, and the message is handled here as a tapped notification would be.
     */
    private final BroadcastReceiver mForegroundNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming extras are copied into the reply, which is limited to this package. The
            // intent is copied before setAction, so the received one is not changed.
            sendBroadcast(new Intent("ZYNAPP_FOREGROUND_NOTIFICATION_RECEIVED").setPackage(getPackageName()).putExtras(intent));
            Message.add(new Message(intent));
            handleIntent(new Intent(intent).setAction("notification"));
            Message.showMessagesOrStorageDialog(PQFActivity.this);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Static, created once in doAfterSplash; onResume and onPause forward lifecycle calls to it
     * outside splash.
     */
    private static MapView mMapView;

    /**
     * Shared by all six main menu buttons and assigned in doAfterSplash.
     */
    View.OnClickListener mMainMenuListener;
}
