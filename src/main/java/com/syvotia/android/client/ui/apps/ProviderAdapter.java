/*
 * Backs an expandable list of provider rows for the settings and onboarding screens. Each group is
 * a Provider object whose constructor appends it to mProviders, so construction order is display
 * order and a group's position equals its list index. The populate methods build one screen's
 * groups: fixed local (active) providers are added at once, and remote (passive) providers are
 * added when a provider-type request answers, followed by notifyDataSetChanged and
 * updatePassiveProviderAccounts. That second request rebuilds each passive group's account
 * children, found by type id through mPassiveProvidersMap, with an "Add new account" entry kept
 * last. Active rows toggle sync preferences, request permissions and register or remove the source
 * on the server, while restore rows run a Restorer on a background task and pulse their button.
 */
package com.syvotia.android.client.ui.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.providerauthenticators.LocalProviderCredentials;
import com.syvotia.android.client.sync.DarcySyncAdapter;
import com.syvotia.android.client.ui.BadgePermission;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PermissionDetector;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.onboarding.OnboardingPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderAdapter extends BaseExpandableListAdapter {

    /**
     * Group view types returned by getGroupType. The list recycles group views only between groups
     * of the same type, so each Provider subclass keeps to one layout per value.
     */
    private static final int GROUP_TYPE_HEADER  = 0;
    private static final int GROUP_TYPE_PASSIVE = 1;
    private static final int GROUP_TYPE_ACTIVE  = 2;
    private static final int GROUP_TYPE_INFO    = 3;
    private static final int GROUP_TYPE_PAGER   = 4;
    private static final int GROUP_TYPE_CONTINUE= 5;
    private static final int GROUP_TYPE_TEXT    = 6;

    /**
     * Returned by getGroupTypeCount. It must stay larger than every GROUP_TYPE value above (0 to
     * 6), or the list is handed a type outside its range.
     */
    private static final int GROUP_TYPE_COUNT   = 7;

    /**
     * Base of every group. Subclasses supply a view type and a view, and the defaults give no
     * children and ignore child clicks, which holds for the header, info, pager and continue
     * groups.
     */
    public abstract class Provider {
        /**
         * Creating a provider is what adds a group. When the list is already showing, the caller
         * must then call notifyDataSetChanged, as the request callbacks do.
         */
        Provider() {
            mProviders.add(this);
        }
        abstract int getGroupType();
        abstract View getView(int groupPosition, boolean isExpanded, View view, ViewGroup parent);
        int getChildrenCount() {
            return 0;
        }
        CollapsibleChild getChild(int childPosition) {
            return null;
        }
        /**
         * The adapter and calling activity are passed in so a subclass can reach its children and
         * start flows; returning false leaves the click unconsumed.
         */
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id, ProviderAdapter adapter, ProviderSettingsActivity caller) {return false;}
        /**
         * Set by ActiveProvider and PassiveProvider when the group is locked behind premium. Their
         * views then dim the row, show a star and hide the switch or edit control.
         */
        boolean mShowPremiumStar;
    }

    private List<Provider> mProviders = new ArrayList<>();

    /**
     * Reads the static mode on ProviderSettingsActivity at each call, so the answer follows that
     * activity's current mode rather than a value fixed when the adapter was built.
     */
    public boolean isOnboarding() {
        return ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING;
    }

    /**
     * Onboarding screen 1: pager, the image provider, then passive providers filtered by
     * abbreviation once the type request answers. Unlike screens 2 and 3, it returns false and
     * puts its continue button in the list as a row instead of showing the floating button.
     */
    boolean populateForOnboardingScreen1Images(View[] pages, final ProviderSettingsActivity activity) {

        new PagerProvider(pages);

        new ActiveProvider(R.string.image_provider, R.drawable.app_view_images_icon_android108x108, "image", UUID_ANDROID_PHOTOS, false);

        GetAllProviderTypesRequest getPassive = new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jObj = (JSONObject) response.opt(i);
                            // Entries for which DarcyUtils.optString yields null for
                            // credentialType, displayName or imageType are skipped, so partly
                            // described types never become rows.
                            if (DarcyUtils.optString(jObj,"credentialType") == null || DarcyUtils.optString(jObj,"displayName") == null || DarcyUtils.optString(jObj,"imageType") == null)
                                continue;
                            String providerType = DarcyUtils.optString(jObj,"abbreviation");
                            boolean isSharedType = false;
                            // Only the six listed abbreviations become rows on this screen; any
                            // other type in the response is dropped.
                            switch (providerType) {
                                case "DROPBOX":
                                    isSharedType = true;
                                    break;
                                case "MSDRIVE":
                                    isSharedType = true;
                                    break;
                                case "GDRIVE":
                                    isSharedType = true;
                                    break;
                                case "GPHOTO":
                                    isSharedType = true;
                                    break;
                                case "INSTAPHO":
                                    isSharedType = true;
                                    break;
                                case "FBPHOTO":
                                    isSharedType = true;
                                    break;
                            }
                            if (isSharedType) {
                                new PassiveProvider(jObj);
                            }
                        }

                        // Added after the passive rows so that the continue button is the last
                        // group.
                        new ContinueButtonProvider(activity);

                        // The rows were added from a network callback, so the list must be told.
                        // Accounts are then fetched to fill the new groups' children.
                        notifyDataSetChanged();
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The continue row is still added on failure, so the screen can be left
                        // even with no passive providers.
                        new ContinueButtonProvider(activity);

                        notifyDataSetChanged();
                        Log.d("DIDI", error.toString());
                    }
                }
        );
        getPassive.addToQueue();

        return false;
    }

    /**
     * Onboarding screen 2: pager and, once the request answers, only the passive provider with the
     * single listed abbreviation. Continuing uses the floating button, and it returns true.
     */
    boolean populateForOnboardingScreen2Music(View[] pages, final ProviderSettingsActivity activity) {
        new PagerProvider(pages);

        GetAllProviderTypesRequest getPassive = new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jObj = (JSONObject) response.opt(i);
                            if (DarcyUtils.optString(jObj,"credentialType") == null || DarcyUtils.optString(jObj,"displayName") == null || DarcyUtils.optString(jObj,"imageType") == null)
                                continue;
                            String providerType = DarcyUtils.optString(jObj,"abbreviation");
                            boolean isSharedType = false;
                            // Only this one abbreviation passes; everything else in the response
                            // is skipped.
                            switch (providerType) {
                                case "SPOTIFY":
                                    isSharedType = true;
                                    break;
                            }
                            if (isSharedType) {
                                new PassiveProvider(jObj);
                            }
                        }

                        notifyDataSetChanged();
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyDataSetChanged();
                        Log.d("DIDI", error.toString());
                    }
                }
        );
        getPassive.addToQueue();

        // The floating button stands in for a continue row and is shown at once rather than after
        // the request.
        activity.findViewById(R.id.floating_continue_button).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.floating_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onContinuePressed();
            }
        });
        // Bottom padding of 100 dp, converted to pixels, keeps the last rows from sitting under
        // the floating button.
        activity.findViewById(R.id.passive_provider_list).setPadding(0,0,0,(int)ImageUtils.pxFromDp(100.0f));
        return true;
    }

    /**
     * Onboarding screen 3 makes no network request: pager plus the location provider, with the
     * floating continue button.
     */
    boolean populateForOnboardingScreen3Locations(View[] pages, final ProviderSettingsActivity activity) {
        new PagerProvider(pages);
        new ActiveProvider(R.string.location_provider, R.drawable.app_view_locations_icon_android108x108, "location", UUID_ANDROID_LOCATIONS, false);

        activity.findViewById(R.id.floating_continue_button).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.floating_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onContinuePressed();
            }
        });
        activity.findViewById(R.id.passive_provider_list).setPadding(0,0,0,(int)ImageUtils.pxFromDp(100.0f));
        return true;
    }

    /**
     * Id of each built-in Android data source. An ActiveProvider sends its id when registering
     * local credentials and when asking the server to remove the source.
     */
    public static final String UUID_ANDROID_CALLS         = "1a5ef3cc-ef77-5808-8144-51be84b81898";
    public static final String UUID_ANDROID_CONTACTS      = "b3e7597f-7fe0-51e5-8ac7-554c6e26de44";
    public static final String UUID_ANDROID_CALENDAR      = "72d11551-797c-5d89-8e59-cb3d57fed4e8";
    public static final String UUID_ANDROID_PHOTOS        = "9c41c06f-4cc0-5267-a7c1-ff8a73791212";
    public static final String UUID_ANDROID_SMS           = "276cee01-5a9f-5d90-9956-1ba721a406e2";
    public static final String UUID_ANDROID_LOCATIONS     = "5ef01e5f-4079-58ce-a704-81b4765a1e39";

    public void populateForAppView(final ProviderSettingsActivity activity, final boolean isOnboarding) {
        // Group order: info (onboarding only), active header, six active providers, passive
        // header, then the passive providers and, during onboarding, the continue button once the
        // request answers or fails.
        if(isOnboarding) new InfoProvider();
        new HeaderProvider();
        new ActiveProvider(R.string.image_provider, R.drawable.app_view_images_icon_android108x108, "image", UUID_ANDROID_PHOTOS, false);
        // Contacts, call log, SMS and calendar carry the premium star for non-premium users;
        // images and locations never do.
        new ActiveProvider(R.string.contacts_provider, R.drawable.app_view_contacts_icon_android108x108, "contacts", UUID_ANDROID_CONTACTS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.call_log_provider, R.drawable.app_view_call_icon_android108x108, "application/x.call-log", UUID_ANDROID_CALLS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.sms_provider, R.drawable.app_view_sms_icon_android108x108, "application/x.sms", UUID_ANDROID_SMS, !PQFActivity.getPremium());
        new ActiveProvider(R.string.calendar_provider, R.drawable.app_view_events_icon_android108x108, "application/calendar+json", UUID_ANDROID_CALENDAR, !PQFActivity.getPremium());
        new ActiveProvider(R.string.location_provider, R.drawable.app_view_locations_icon_android108x108, "location", UUID_ANDROID_LOCATIONS, false);

        // The spinner flag is set before the first bind. Both callbacks clear it before
        // notifyDataSetChanged, so the rebind hides it.
        final HeaderProvider passiveHeader = new HeaderProvider();
        passiveHeader.showSpinner();
        GetAllProviderTypesRequest getPassive = new GetAllProviderTypesRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jObj = (JSONObject) response.opt(i);
                            if (DarcyUtils.optString(jObj,"credentialType") == null || DarcyUtils.optString(jObj,"displayName") == null || DarcyUtils.optString(jObj,"imageType") == null)
                                continue;
                            // Here every fully described type becomes a row, with no abbreviation
                            // filter.
                            new PassiveProvider(jObj);
                        }

                        passiveHeader.hideSpinner();

                        if (isOnboarding && activity != null)
                            new ContinueButtonProvider(activity);

                        notifyDataSetChanged();
                        updatePassiveProviderAccounts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        passiveHeader.hideSpinner();
                        // As on screen 1, the continue button is also added on error so that
                        // onboarding can still continue.
                        if (isOnboarding && activity != null)
                            new ContinueButtonProvider(activity);
                        notifyDataSetChanged();
                        Log.d("DIDI", error.toString());
                    }
                }
        );
        getPassive.addToQueue();
    }

    /**
     * Group row with a continue button that hands control back to the activity.
     */
    class ContinueButtonProvider extends Provider {

        @Override
        int getGroupType() {
            return GROUP_TYPE_CONTINUE;
        }

        ProviderSettingsActivity mActivity;

        ContinueButtonProvider(ProviderSettingsActivity activity) {
            mActivity = activity;
        }

        @Override
        View getView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is returned untouched and keeps the click listener it was bound with
            // when first inflated.
            if(convertView != null) {
                return convertView;
            }
            LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
            convertView = inflater.inflate(R.layout.onboardingcontinue, null);
            convertView.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.onContinuePressed();
                }
            });
            return convertView;
        }
    }

    /**
     * Group holding the onboarding pager. The pages are set only on the first inflate.
     */
    class PagerProvider extends Provider {

        @Override
        int getGroupType() {
            return GROUP_TYPE_PAGER;
        }

        View[] mPages;

        PagerProvider(View[] pages) {
            mPages = pages;
        }

        @Override
        View getView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView != null) {
                return convertView;
            }
            LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
            convertView = inflater.inflate(R.layout.onboardingpager, null);
            ((OnboardingPager) convertView.findViewById(R.id.pager)).setPages(mPages);
            return convertView;
        }
    }

    /**
     * Static information row, added first in the app view during onboarding.
     */
    class InfoProvider extends Provider {

        @Override
        int getGroupType() {
            return GROUP_TYPE_INFO;
        }

        @Override
        View getView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView != null) {
                return convertView;
            }
            LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
            convertView = inflater.inflate(R.layout.provider_info, null);
            return convertView;
        }
    }

    /**
     * Section header whose only state is whether its spinner shows.
     */
    class HeaderProvider extends Provider {

        @Override
        int getGroupType() {
            return GROUP_TYPE_HEADER;
        }

        boolean mShowSpinner;

        void showSpinner() {
            mShowSpinner = true;
        }

        void hideSpinner() {
            mShowSpinner = false;
        }

        @Override
        View getView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Unlike the pager and info rows, this view is rebound on every call, because the
            // spinner flag changes after the first bind.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
                convertView = inflater.inflate(R.layout.provider_category_header, null);
            }

            View spinner = convertView.findViewById(R.id.spinner);
            // INVISIBLE rather than GONE keeps the spinner's space, so the header does not change
            // height when loading ends.
            spinner.setVisibility(mShowSpinner ? View.VISIBLE : View.INVISIBLE);


            return convertView;
        }
    }


    @Override
    public int getGroupCount() {
        return mProviders.size();
    }

    @Override
    public Provider getGroup(int groupPosition) {
        return mProviders.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the position, so it names a group only while mProviders keeps its order.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Views come from the provider at that position; the adapter itself holds no row layout
        // logic.
        Provider provider = getGroup(groupPosition);
        return provider.getView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupTypeCount() {
        return GROUP_TYPE_COUNT;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Recycling relies on this value: a convertView handed to a provider comes from a group
        // that reported the same type.
        return getGroup(groupPosition).getGroupType();
    }

    /**
     * Number of accounts parsed from the last account response. It is reset to zero when a new
     * request starts.
     */
    int mPassiveAccountCount;

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildrenCount();
    }

    @Override
    public CollapsibleChild getChild(int groupPosition, int childPosition) {
        // The position is passed through; ActiveProvider ignores it and returns its single setting
        // row.
        return getGroup(groupPosition).getChild(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // An id of -1 marks both the add entry of a passive group and the setting rows of active
        // groups.
        return getGroup(groupPosition).getChild(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getGroup(groupPosition).getChild(childPosition).getView(convertView, isLastChild);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only passive children (accounts and the add entry) are selectable; the setting rows
        // under active providers handle their own switches and buttons.
        return getGroupType(groupPosition) == GROUP_TYPE_PASSIVE;
    }

   /**
    * Group for a built-in Android data source. Its switch turns syncing on or off, asks for
    * missing runtime permissions and registers the source on the server. It listens to
    * PermissionDetector while a request it started is pending.
    */
   class ActiveProvider extends Provider implements PermissionDetector.PermissionListener {
        String getProviderName(){
            // Name used for the analytics calls and for LocalProviderCredentials: the prefix plus
            // the localized display name.
            return "android " + ProviderSettingsActivity.getInstance().getResources().getString(mProviderNameResId);
        }


       @Override
       public void onRequestPermissionsGranted(final int requestCode, final String[] permissions, final int[] grantResults) {

           // On a grant, the preference is turned on, the list redrawn and a sync started, then
           // the outcome is recorded.
           Context ctx = ZynappActivity.getInstance();
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
           prefs.edit().putBoolean(mSyncAdapterPreference, true).apply();
           notifyDataSetChanged();
           ZynappActivity.getInstance().doSync();
           Mixpanel.trackProvider(ctx, getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "completed");

           // As soon as permissions have been granted we want to stop listening to updates:
           PermissionDetector.getInstance(ctx).removeListener(this);
       }

       @Override
       public void onRequestPermissionsDenied(final int requestCode, final String[] permissions, final int[] grantResults) {

           // On a denial, the preference is turned back off, so the switch reads off on the next
           // bind.
           final Context ctx = ZynappActivity.getInstance();
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
           prefs.edit().putBoolean(mSyncAdapterPreference, false).apply();
           notifyDataSetChanged();
           ZynappActivity.getInstance().doSync();
           Mixpanel.trackProvider(ctx, getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "aborted");


           // Once the request has been answered we stop listening to updates:
           PermissionDetector.getInstance(ctx).removeListener(this);
       }

       @Override
       public void onRequestPermissionsPermanentlyDenied(final int requestCode, final String[] permissions, final int[] grantResults) {

           // A permanent denial turns the preference on, as a grant does, and records "denied".
           final Context ctx = ZynappActivity.getInstance();
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
           prefs.edit().putBoolean(mSyncAdapterPreference, true).apply();
           notifyDataSetChanged();
           ZynappActivity.getInstance().doSync();
           Mixpanel.trackProvider(ctx, getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "denied");

           // Once the request has been answered we stop listening to updates:
           PermissionDetector.getInstance(ctx).removeListener(this);
       }

       @Override
       public List<String> getPermissions() {
           return Arrays.asList(mPermissions);
       }

       /**
        * True only when every listed permission is granted; an empty permission array counts as
        * granted.
        */
       boolean hasPermissions() {
           boolean res = true;
           for (String permission : mPermissions) {
               if (ContextCompat.checkSelfPermission(ZynappActivity.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
                   res = false;
               }
           }

           return res;
       }

       int mProviderNameResId;
       int mProviderIconResId;
        /**
         * The one child row for this source, or null for sources without one. In that case
         * getChildrenCount must return 0.
         */
        CollapsibleChild childSetting;
        /**
         * Preference key of this source. It is also the key into
         * DarcySyncAdapter.providerPermissions and the tag placed on the switch.
         */
        String mSyncAdapterPreference;
        String mUuid;
        String[] mPermissions;


        ActiveProvider(int displayNameResId, int iconResId, String syncAdapterPref, String uuid, boolean premiumStar) {
            mUuid = uuid;
            mShowPremiumStar = premiumStar;
            mProviderNameResId = displayNameResId;
            mProviderIconResId = iconResId;
            mSyncAdapterPreference = syncAdapterPref;
            // Looked up by the preference key, so the key passed in must be one that map holds.
            mPermissions = DarcySyncAdapter.providerPermissions.get(mSyncAdapterPreference);
            Resources res = ProviderSettingsActivity.getInstance().getResources();
            // Chooses the child row. For example, "image" gets a mobile-data upload switch with no
            // hint while on, and a warning hint and icon while off. "location" gets a
            // foreground-service switch whose hint always shows and which has no warning.
            switch (mSyncAdapterPreference) {
                case "image":
                    childSetting = new ProviderChildSetting(-1, "mobiledata", res.getString(R.string.mobile_network_upload), null, res.getString(R.string.mobile_network_upload_hint), true);
                    break;
                case "location":
                    childSetting = new ProviderChildSetting(-1, "location_foregroundservice", res.getString(R.string.location_foreground_service), res.getString(R.string.location_foreground_service_hint), null, false);
                    break;
                case "application/x.call-log":
                case "application/x.sms":
                    // Call log and SMS get a restore row only when the build enables restore.
                    if (BuildConfig.RESTORE_ENABLED)
                        childSetting = new RestorableProviderChild(ZynappActivity.getInstance(), mSyncAdapterPreference);
                    break;

            }
        }


        @Override
        int getGroupType() {
            return GROUP_TYPE_ACTIVE;
        }

        @Override
        int getChildrenCount() {
            // Must agree with the constructor: 1 exactly where childSetting was set, otherwise 0.
            switch (mSyncAdapterPreference) {
                case "image": return 1;
                case "location":
                    return 1;
                case "application/x.call-log":
                case "application/x.sms":
                    return BuildConfig.RESTORE_ENABLED ? 1 : 0;
                default: return 0;
            }
        }

        @Override
        CollapsibleChild getChild(int childPosition) {
            return childSetting;
        }


        @Override
        View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
                convertView = inflater.inflate(R.layout.provider_active_list_row, null);
            }

            // The parent is the list itself, which is needed to expand or collapse this group.
            final ExpandableListView elv = (ExpandableListView)parent;
                TextView name =  convertView.findViewById(R.id.display_name);
                name.setText(mProviderNameResId);
                convertView.findViewById(R.id.icon).setBackgroundResource(mProviderIconResId);

                BadgePermission permBadge = convertView.findViewById(R.id.perm_badge);
                permBadge.init(mSyncAdapterPreference, mPermissions);

                try {
                    // The divider is hidden before a header. For example, in the app view the
                    // location row is followed by the passive header, so its divider goes. For the
                    // last group, get throws and the catch hides the divider too.
                    Provider nextProvider = mProviders.get(mProviders.indexOf(this) + 1);
                    convertView.findViewById(R.id.active_provider_divider).setVisibility(nextProvider.getGroupType() == ProviderAdapter.GROUP_TYPE_HEADER ? View.GONE : View.VISIBLE);
                } catch(Exception e) {
                    convertView.findViewById(R.id.active_provider_divider).setVisibility(View.GONE);
                }

                final View view = convertView;

                // The switch state comes from the stored preference on each bind, so it survives
                // recycling.
                boolean check = ZynappActivity.getPrefs().getBoolean(mSyncAdapterPreference, false);
                // Keeps expansion in step with the stored state, so the child row shows only while
                // the source is on.
                setGroupExpansion(elv, this, check);

                final SwitchCompat toggle = convertView.findViewById(R.id.check_box);
                toggle.setTag(mSyncAdapterPreference);
                // Removing the listener first stops setChecked on a recycled view from firing the
                // previous row's listener and rewriting that row's preference.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(check);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // A premium-locked source opens the purchase screen and finishes the
                        // current activity; nothing is stored.
                        if (mShowPremiumStar) {
                            PremiumActivity.startActivity(compoundButton.getContext());
                            ((Activity) compoundButton.getContext()).finish();
                            return;
                        }

                        // The key comes from the switch's tag, which is set to this provider's
                        // preference key above.
                        ZynappActivity.getPrefs().edit().putBoolean((String) compoundButton.getTag(), b).apply();

                        setGroupExpansion(elv, ActiveProvider.this, b);

                        if (b) {
                            // Enabling always registers the source's credentials with its uuid,
                            // before any permission check.
                            LocalProviderCredentials credentials = new LocalProviderCredentials((ProviderSettingsActivity) ProviderSettingsActivity.getInstance(), getProviderName(), getProviderName(), 17, mUuid);
                            credentials.send(ProviderSettingsActivity.getInstance());

                            Context ctx = view.getContext();
                            Mixpanel.trackProvider(ctx, getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "initiated");

                            if (!hasPermissions()) Mixpanel.trackProvider(view.getContext(), getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "alertbox");


                            // With permissions missing, the final state waits for the permission
                            // callbacks, which write the preference and start the sync. Otherwise
                            // it all happens here.
                            if(!hasPermissions()){
                                PermissionDetector.getInstance(toggle.getContext()).addListener(toggle.getContext().getResources().getString(mProviderNameResId), ActiveProvider.this);
                                PermissionDetector.getInstance(toggle.getContext()).requestPermissions(ZynappActivity.getInstance(), mPermissions, 0);
                            } else {

                                // Also written to the default shared preferences, the store the
                                // permission callbacks write, before the sync starts.
                                PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance()).edit().putBoolean((String) compoundButton.getTag(), b).apply();
                                ZynappActivity.getInstance().doSync();

                                Mixpanel.trackProvider(view.getContext(), getProviderName(), (ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps"), null, "completed");
                            }
                        } else {
                            // Disabling asks the server to remove this source for this device. The
                            // reply is ignored, and the preference is turned off at once.
                            RemoveProviderByType removeProviderRequest = new RemoveProviderByType(new Response.Listener<String>() {
                                @Override public void onResponse(String response) {
                                }
                            }, new Response.ErrorListener() {
                                @Override public void onErrorResponse(VolleyError error) {
                                }
                            }, mUuid, DarcyUtils.getAndroidId(ProviderSettingsActivity.getInstance()));
                            removeProviderRequest.addToQueue();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance());
                            prefs.edit().putBoolean((String) compoundButton.getTag(), b).apply();
                        }
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap anywhere on the row flips the switch and goes through the listener
                        // above.
                        toggle.setChecked(!toggle.isChecked());
                    }
                });

                // Locked rows are dimmed to half alpha, with the star shown and the switch hidden.
                // A tap on the row still flips the hidden switch and so reaches the premium
                // branch.
                convertView.findViewById(R.id.icon).setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
                convertView.findViewById(R.id.premium_star).setVisibility(mShowPremiumStar ? View.VISIBLE : View.GONE);

                toggle.setVisibility(mShowPremiumStar ? View.GONE : View.VISIBLE);

                name.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);

                return convertView;

        }

        /**
         * Expands the group when checked and collapses it otherwise, but only where the child
         * applies: image and location rows during onboarding only, call log and SMS rows outside
         * onboarding only. The group position is found by list index, which equals the position
         * here.
         */
        private void setGroupExpansion(final ExpandableListView elv, ActiveProvider ap, boolean isChecked) {
            switch (ap.mSyncAdapterPreference) {
                case "image":
                case "location":
                    if (ProviderAdapter.this.isOnboarding()) {
                        if (isChecked)
                            elv.expandGroup(mProviders.indexOf(ap));
                        else {
                            elv.collapseGroup(mProviders.indexOf(ap));
                        }
                    }
                    break;

                case "application/x.call-log":
                case "application/x.sms":
                    if (!ProviderAdapter.this.isOnboarding()) {
                        if (isChecked)
                            elv.expandGroup(mProviders.indexOf(ap));
                        else {
                            elv.collapseGroup(mProviders.indexOf(ap));
                        }
                    }
                    break;
            }
        }

        /**
         * Shows the given view (alpha 1) only when the switch is on and at least one permission is
         * missing; otherwise the view is made fully transparent.
         */
        private void handlePermBadge(View view, SwitchCompat b) {
            boolean hasPermissions = true;
            for (String permission : mPermissions) {
                hasPermissions &= ContextCompat.checkSelfPermission(ZynappActivity.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
            }
            Log.d("Permissions", "handleBadge: provider = " + mSyncAdapterPreference + " ; hasPermissions = " + hasPermissions + " ; isChecked = " + b.isChecked());
            if (b.isChecked() && !hasPermissions) {
                Log.e("Permissions", "Provider enabled but lacks permission");
                view.setAlpha(1.0f);
            } else if (!b.isChecked() || hasPermissions) {
                view.setAlpha(0.0f);
            }
        }
    }

    /**
     * Child row with a switch bound to a boolean preference, plus a title, a hint and a warning
     * icon.
     */
    public class ProviderChildSetting implements CollapsibleChild {
        protected ProviderChildSetting(long id, String pref, String title, String hint, String disabledHint, boolean disabledWarn) {
            mId = id;
            mPref = pref;
            mTitle = title;
            mHint = hint;
            mDisabledHint = disabledHint;
            mDisabledWarn = disabledWarn;
        }

        /**
         * Keeps the field defaults: preference "mobiledata", no texts, warning on.
         */
        private ProviderChildSetting(long id) {
            mId = id;
        }

        long mId;
        String mPref = "mobiledata";
        String mTitle = null;
        String mHint = null;
        String mDisabledHint = null;
        boolean mDisabledWarn = true;

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public View getView(View convertView, boolean isLastChild) {
            // A recycled view is reused only if its id shows it is this layout; any other child
            // view is replaced.
            if(convertView == null || convertView.getId() != R.id.provider_childpref_row) {
                LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
                convertView = inflater.inflate(R.layout.provider_childpref_row, null);
            }

            final View icon = convertView.findViewById(R.id.childpref_exclamation_icon);
            TextView title = convertView.findViewById(R.id.childpref_title);
            final TextView hint = convertView.findViewById(R.id.childpref_hint);
            final SwitchCompat check = convertView.findViewById(R.id.childpref_check_box);
            // This layout is shared with the restore row, so the restore button is hidden here.
            convertView.findViewById(R.id.childpref_restore).setVisibility(View.GONE);

            boolean checked = ZynappActivity.getPrefs().getBoolean(mPref, false);

            if(mTitle != null)
                title.setText(mTitle);
            if(mHint != null)
                hint.setText(mHint);
            // Order matters: while off, the disabled hint replaces the normal hint set just above.
            if(!checked && mDisabledHint != null)
                hint.setText(mDisabledHint);



            // The warning icon shows only for settings that warn and are off. The hint stays
            // visible when there is a normal hint or the setting is off; the image child, which
            // has no normal hint, shows its hint only while off.
            icon.setVisibility((mDisabledWarn && !checked) ? View.VISIBLE : View.GONE);
            hint.setVisibility((mHint != null || !checked) ? View.VISIBLE : View.GONE);
            check.setOnCheckedChangeListener(null);
            check.setChecked(checked);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each change is tracked, except turning the setting off during onboarding.
                    if(!ProviderAdapter.this.isOnboarding() || b)
                        Mixpanel.trackAccountMobileUpload(icon.getContext(), b, ProviderAdapter.this.isOnboarding() ? "onboarding" : "apps");

                    SharedPreferences prefs = ZynappActivity.getPrefs();
                    prefs.edit().putBoolean(mPref, b).apply();
                    icon.setVisibility((mDisabledWarn && !b) ? View.VISIBLE : View.GONE);
                    // As when the row is bound: off shows the disabled hint if there is one.
                    hint.setText(!b && mDisabledHint != null ? mDisabledHint : mHint);
                    // The same rule as at bind time: the hint is hidden only when there is no
                    // normal hint and the switch is on.
                    hint.setVisibility((mHint == null && b) ? View.GONE : View.VISIBLE);
                }
            });
            return convertView;
        }
    }

    /**
     * Child row offering a restore for call logs or SMS. Its button is disabled and pulses while
     * the restorer runs.
     */
    public class RestorableProviderChild implements CollapsibleChild {
        private Restorer restorer;
        private Timer timer;

        public RestorableProviderChild(Activity activity, String pref) {
            switch(pref) {
                case "application/x.sms":
                    // The SMS restorer is also kept in the adapter's smsRestorer, so restoreSms
                    // can reach it after the default-SMS-app change.
                    smsRestorer = restorer = SmsRestorer.getInstance(activity);
                    break;
                case "application/x.call-log":
                    restorer = CallLogRestorer.getInstance(activity);
                    break;
            }
        }

        @Override
        public long getId() {
            return -1;
        }

        @Override
        public View getView(View convertView, boolean isLastChild) {
            // Always inflates a fresh row and ignores convertView, so each bind gets its own view
            // for the listeners below.
            LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
            convertView = inflater.inflate(R.layout.provider_childpref_row, null);

            convertView.findViewById(R.id.childpref_exclamation_icon).setVisibility(View.GONE);

            TextView title = convertView.findViewById(R.id.childpref_title);
            title.setText("Restore from backup");

            TextView hint = convertView.findViewById(R.id.childpref_hint);
            hint.setVisibility(View.GONE);

            SwitchCompat check = convertView.findViewById(R.id.childpref_check_box);
            check.setVisibility(View.GONE);

            final View button = convertView.findViewById(R.id.childpref_restore);
            // A restore already in progress keeps the button disabled and faint after a rebind.
            button.setEnabled(!restorer.isRestoring());
            button.setAlpha(restorer.isRestoring() ? 0.1f : 1.0f);

            // The current default SMS app is captured at bind time so that it can be offered back
            // after a restore.
            final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(ProviderSettingsActivity.getInstance());
            // Runs when a restore finishes. If this app is now the default SMS app, it offers the
            // captured app back, then re-enables the button and stops the pulse timer.
            restorer.setOnRestore(new Runnable() {
                @Override
                public void run() {
                    if (ProviderSettingsActivity.isDefaultSmsApp(ZynappActivity.getInstance())) {
                        Intent changeIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        changeIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
                        ProviderSettingsActivity.getInstance().startActivity(changeIntent);
                    }
                    button.setAlpha(1.0f);
                    button.setEnabled(true);
                    timer.cancel();
                }
            });

            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    button.setAlpha(0.1f);
                    timer = new Timer();
                    // Pulses the button's alpha while the restore runs
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Ten steps per second, cycling through 0 to 9. For example, t = 0
                            // gives alpha 0.15 and t = 9 gives 0.60, then it drops back.
                            final long t = (System.currentTimeMillis() / 100L) % 10;
                            // The timer's thread hands each step to the main thread, which drops
                            // a step that comes after the restore has enabled the button again.
                            button.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isEnabled())
                                        button.setAlpha(0.15f + (t * 0.05f));
                                }
                            });
                        }
                    };
                    // Starts at once and repeats every 100 ms until the restore callback cancels
                    // it.
                    timer.scheduleAtFixedRate(task, 0, 100L);
                    // Disabled before the restore starts, which is also what lets the posted alpha
                    // steps take effect.
                    button.setEnabled(false);

                    // Writing SMS on KitKat and later needs this app to be the default SMS app. If
                    // it is not, the change-default screen is opened with REQUEST_DEFAULT_SMS, and
                    // the restore does not start here.
                    if(restorer == smsRestorer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if(!ProviderSettingsActivity.isDefaultSmsApp(ZynappActivity.getInstance())) {
                            Intent changeIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            changeIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ZynappActivity.getInstance().getPackageName());
                            ProviderSettingsActivity.getInstance().startActivityForResult(changeIntent, ProviderSettingsActivity.REQUEST_DEFAULT_SMS);
                        } else {
                            new RestoreTask(restorer).execute("");
                        }
                    } else {
                        // Call logs, and SMS on earlier platform versions, restore directly on a
                        // background task.
                        new RestoreTask(restorer).execute("");
                    }
                }
            });

            return convertView;
        }
    }


    /**
     * Group for a server-defined provider type. Its children are the user's accounts plus an add
     * entry, filled by updatePassiveProviderAccounts.
     */
    public class PassiveProvider extends Provider {

        @Override
        int getGroupType() {
            return GROUP_TYPE_PASSIVE;
        }

        public String mName;
        String mDisplayName, mImageURL, mImageDigest;
        /**
         * Provider type id from the JSON "id" field; accounts are matched to it by their
         * providerType.
         */
        int mType;

        /**
         * Set when any account of this type came back failed; it shows the fail icon on the group
         * row.
         */
        boolean mFailed;

        private ArrayList<ProviderAccount> mAccounts = new ArrayList<>();

        @Override
        int getChildrenCount() {
            // Locked types show no account children.
            return mShowPremiumStar ? 0 : mAccounts.size();
        }

        @Override
        ProviderAccount getChild(int childPosition) {
            return  mAccounts.get(childPosition);
        }

        PassiveProvider(JSONObject jObj) {
            // Missing text fields fall back to empty strings, and a missing id falls back to 0.
            mDisplayName = jObj.optString("displayName","");
            mName = jObj.optString("abbreviation","");
            mImageDigest = jObj.optString("imageDigest","");
            mImageURL = jObj.optString("imageURL","");
            mType = jObj.optInt("id", 0);
            // Locked when the user is not premium and the server marks the type as not enabled; a
            // missing flag counts as enabled.
            mShowPremiumStar = !PQFActivity.getPremium() && !jObj.optBoolean("enabled", true);

            // Accounts later find this group through the map by type id.
            mPassiveProvidersMap.put(mType, this);
        }

        @Override
        View getView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // After an update the add entry is always present, so more than one child means at
            // least one real account.
            boolean hasAccounts = mAccounts.size() > 1;


            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
                convertView = inflater.inflate(R.layout.provider_type_passive_row, null);
            }

            convertView.findViewById(R.id.fail_icon).setVisibility(mFailed ? View.VISIBLE : View.GONE);

            final View icon = convertView.findViewById(R.id.icon);
            TextView name =  convertView.findViewById(R.id.display_name);
            TextView account =  convertView.findViewById(R.id.user_name);

            View edit = convertView.findViewById(R.id.edit_providers);

            // A plus icon for a collapsed group with no accounts, a fold-down arrow otherwise.
            edit.setBackgroundResource( hasAccounts || isExpanded ? R.drawable.category_filter_folddown_select_big_90 : R.drawable.app_view_connect_plus_ikon);

            final PassiveProvider passiveProvider = this;
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Climbs three parents from the edit button to reach the list, so this depends
                    // on the row layout's nesting depth.
                    ExpandableListView elv = (ExpandableListView)view.getParent().getParent().getParent();
                    if(elv.isGroupExpanded(mProviders.indexOf(passiveProvider)))
                        elv.collapseGroup(mProviders.indexOf(passiveProvider));
                    else
                        elv.expandGroup(mProviders.indexOf(passiveProvider));
                }
            });


            icon.setTag(mImageDigest);
                // Clears the previous image so that a recycled row does not show another
                // provider's icon while the bitmap is fetched.
                icon.setBackgroundResource(0);
            OS.i().getBitmap(mImageDigest, mImageURL, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean isCached) {
                    // A cached bitmap is applied directly; otherwise the list is redrawn so the
                    // next bind asks again.
                    if (isCached) {
                        icon.setBackground(new BitmapDrawable(icon.getContext().getResources(), response));
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }, null , OS.BitmapType.RawBitmap, true);



            name.setText(mDisplayName);
            // Each account's toString gives its user name and the add entry gives an empty string,
            // joined one per line.
            account.setText(hasAccounts ? TextUtils.join("\n", mAccounts.toArray()) : "");

            // Half alpha when expanded with no real accounts. The arrow turns to 90 degrees when
            // expanded and 180 when collapsed.
            edit.setAlpha( hasAccounts || !isExpanded ? 1.0f : 0.5f);
            edit.setRotation( isExpanded ? 90.0f : 180.0f);



            convertView.findViewById(R.id.premium_star).setVisibility(mShowPremiumStar ? View.VISIBLE : View.GONE);
            icon.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
            name.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
            account.setAlpha(mShowPremiumStar ? 0.5f : 1.0f);
            edit.setVisibility(mShowPremiumStar ? View.GONE : View.VISIBLE);



            return convertView;
        }

        @Override
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id, ProviderAdapter adapter, ProviderSettingsActivity caller) {
            // Id -1 is the add entry and starts adding an account of this type; any other child
            // asks to disconnect that account.
            if(adapter.getChildId(groupPosition, childPosition) == -1) {
                PassiveProvider p = (PassiveProvider) adapter.getGroup(groupPosition);
                caller.addAccount(p.mName, p.mDisplayName, p.mType);
            } else {
                ((ProviderAccount) adapter.getChild(groupPosition, childPosition)).delete(caller);
            }

            return false;
        }

    }

    /**
     * Child row of any group: an id for getChildId and its own view.
     */
    interface CollapsibleChild {
        long getId();
        View getView(View convertView, boolean isLastChild);
    }

    /**
     * One account row under a passive provider, or, with id -1, the add entry.
     */
    public class ProviderAccount implements CollapsibleChild {
        final long mId;
        final int mType;
        final String mUserName;
        boolean mFailed;

        /**
         * Constructing an account attaches it to the front of its provider's list. The add entry
         * is created first after each clear, so real accounts end up ahead of it and the add entry
         * stays last. An unknown type is only logged.
         */
        private ProviderAccount(int type, long id, String userName, boolean failed) {
            mId = id;
            mType = type;
            mUserName = userName;
            mFailed = failed;
            if (mPassiveProvidersMap.get(type) != null) {
                mPassiveProvidersMap.get(type).mAccounts.add(0, this);
            } else {
                Log.d("ProviderAdapter", "Passive provider of type '" + type + "' is null!");
            }
        }

        @Override
        public String toString() {
            // Empty for the add entry, so it adds no name to the group row's account text.
            return mId == -1 ? "" : mUserName;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public View getView(View convertView, boolean isLastChild) {


            if(convertView == null || convertView.getId() != R.id.provider_row) {
                LayoutInflater inflater = LayoutInflater.from(ZynappActivity.getInstance());
                convertView = inflater.inflate(R.layout.provider_row, null);
            }

            convertView.findViewById(R.id.fail_icon).setVisibility(mFailed ? View.VISIBLE : View.INVISIBLE);

            View icon = convertView.findViewById(R.id.icon);
            TextView userName = convertView.findViewById(R.id.user_name);
            userName.setText(mUserName);
            // The last child is the add entry, so it gets the add icon and every other row gets
            // the delete icon.
            icon.setBackgroundResource(isLastChild ? R.drawable.app_view_add_new_appaccount : R.drawable.app_view_delete_appaccount);
            return convertView;
        }

        /**
         * Asks for confirmation, then sends a removal request for this account id and refreshes
         * all accounts on success.
         */
        public void delete(final Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Needs this account's provider in the map for its display name.
            String text = context.getResources().getString(R.string.disconnect_passive_provider_message1) + " " + mUserName + " " + context.getResources().getString(R.string.disconnect_passive_provider_message2) + " " + mPassiveProvidersMap.get(mType).mDisplayName;
            builder.setMessage(text);
            builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PendingPresleyStringRequest handle = new PendingPresleyStringRequest(new Response.Listener<String>() {
                        @Override public void onResponse(String response) {
                            updatePassiveProviderAccounts();
                            Toast.makeText(ZynappActivity.getInstance(), "ProviderAccount disconnected", Toast.LENGTH_SHORT).show();

                        }
                    }, new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {
                            Toast.makeText(ZynappActivity.getInstance(), "Could not disconnect account", Toast.LENGTH_LONG).show();
                        }
                    }, new String[]{String.valueOf(mId)}) {

                        @Override
                        public String getUri(String session) {
                            // Builds the getDarcyUrl base plus /removeprovider/<session>/<id>;
                            // account 42, for example, ends in /removeprovider/<session>/42.
                            return Uri.parse(getDarcyUrl()).buildUpon()
                                    .appendPath("removeprovider")
                                    .appendPath(session)
                                    .appendPath(presleyArguments[0])
                                    .build().toString();


                        }
                    };
                    handle.addToQueue();
                }

            }).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Passive providers keyed by type id, filled by PassiveProvider's constructor and read when
     * accounts are attached.
     */
    private HashMap<Integer, PassiveProvider> mPassiveProvidersMap = new HashMap<>();

    /**
     * Fetches all of the user's accounts and rebuilds every passive group's children from the
     * response.
     */
    void updatePassiveProviderAccounts() {
        // Reset at the start of the call, so it reads 0 until the response has been parsed.
        mPassiveAccountCount = 0;
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {


                // Each passive group is emptied and given a fresh add entry before any account is
                // attached.
                for(Provider provider : mProviders) {
                    if(provider.getGroupType() == GROUP_TYPE_PASSIVE) {
                        ((PassiveProvider) provider).mAccounts.clear();
                        new ProviderAccount(((PassiveProvider) provider).mType, -1, "Add new account", false);
                    }
                }

                // Fail flags are rebuilt from this response alone.
                for(PassiveProvider p : mPassiveProvidersMap.values())
                    p.mFailed = false;
                for (int x = 0; x < response.length(); x++) {
                    try {
                        JSONObject jObj;
                        jObj = (JSONObject) response.opt(x);

                        boolean isExpired = jObj.optBoolean("failed");
                        // The user name is the second colon-separated part of displayName;
                        // "x:alice" gives "alice". A name with no colon, or the ":" default, has
                        // no second part, so the IndexOutOfBounds catch below skips that account
                        // before it is created or counted.
                        new ProviderAccount(jObj.getInt("providerType"), jObj.getLong("id"), jObj.optString("displayName",":").split(":")[1], isExpired);
                        mPassiveAccountCount++;
                        // A failed account marks every passive group of that type as failed.
                        if (isExpired) {

                            int providerType = jObj.getInt("providerType");

                            for (PassiveProvider p : mPassiveProvidersMap.values()) {
                                if (p.mType != providerType)
                                    continue;
                                p.mFailed = true;
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
                // Resets PassiveProviderError's poll time once a fresh account list is in.
                PassiveProviderError.mTimeLastPolled = 0;


                notifyDataSetChanged();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, the existing children stay in place and a toast shows the message.
                error.printStackTrace();
                Toast.makeText(ZynappActivity.getInstance(), "Network error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        };
        new GetProvidersRequest(listener, errorListener).addToQueue();
    }

    /**
     * Runs one restore on a background thread.
     */
    private static class RestoreTask extends AsyncTask<String, String, String> {
        private Restorer restorer;

        public RestoreTask(Restorer restorer) {
            this.restorer = restorer;
        }

        @Override
        protected String doInBackground(String... values) {
            restorer.restore();
            return null;
        }
    }

    /**
     * Set only when an SMS restore row is built; null until then.
     */
    private Restorer smsRestorer;

    /**
     * Continues an SMS restore after the default-app change. If this app became the default, it
     * restores; otherwise it calls fireOnRestore instead. It does nothing if no SMS restore row
     * was built.
     */
    public void restoreSms(boolean isDefaultApp) {
        if(smsRestorer != null) {
            if(isDefaultApp)
                new RestoreTask(smsRestorer).execute("");
            else
                smsRestorer.fireOnRestore();
        }

    }
}
