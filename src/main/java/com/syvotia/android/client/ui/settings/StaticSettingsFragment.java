/*
 * Defines a fixed list of three device-level preferences as JSON objects and renders them as
 * setting views. getPreferences reads each entry's current value from the shared preferences
 * returned by ZynappActivity.getPrefs(), wraps the entry in a Setting, builds its view with
 * createPrefView, wires badges for the mobile-data pair, and appends group headers and views to
 * preferenceParent. setPreferences saves pending changes through the activity and then rebuilds
 * every view, so it needs an attached activity.
 */
package com.syvotia.android.client.ui.settings;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.BadgePreference;
import com.syvotia.android.client.ui.ZynappActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static settings for syvoTia.
 */
public class StaticSettingsFragment extends SettingsFragment {

    /**
     * Entries are changed in place by getPreferences, which adds a "value" key and replaces a
     * resource-id displayName with its text, so those changes persist across rebuilds.
     */
    static ArrayList<JSONObject> STATIC_PREFERENCES;

    static {
        STATIC_PREFERENCES = new ArrayList<>();
        try {
            STATIC_PREFERENCES.add(new JSONObject()
                    .put("groupId", 0)
                    .put("groupName", "Device Settings")
                    .put("hidden", false)
                    .put("name", "mobiledata")
                    .put("displayName", "Mobile network upload")
                    .put("type", "boolean")
                    .put("default", false));
            // The displayName here is an int string-resource id rather than text; getPreferences
            // resolves it to a string on the first build.
            STATIC_PREFERENCES.add(new JSONObject()
                    .put("groupId", 0)
                    .put("groupName", "Device Settings")
                    .put("hidden", false)
                    .put("name", "mobiledata_warning")
                    .put("displayName", R.string.mobile_network_warning)
                    .put("type", "warning")
                    .put("default", false));
            STATIC_PREFERENCES.add(new JSONObject()
                    .put("groupId", 0)
                    .put("groupName", "Device Settings")
                    .put("hidden", false)
                    .put("name", "location_foregroundservice")
                    .put("displayName", "Use a foreground service for locations.")
                    .put("type", "boolean")
                    .put("default", false));
        } catch (JSONException e) {
            // If a put did throw, the entries added before it would stay in the list and the later
            // ones would be missing.
            Log.e("StaticSettingsFragment", "Somehow put() threw a JSONException: pref=" + STATIC_PREFERENCES + " e=" + e);
        }
    }

    /**
     * Equals the position of location_foregroundservice in the list; getPreferences gives each
     * visible view an id equal to its index, so that view gets id 2 only while no earlier entry is
     * hidden.
     */
    public static final int SETTINGS_INDEX_FOREGROUND = 2;

    protected void setPreferences() {
        saveChangesInPreferences(getActivity());
        getPreferences();
    }

    /**
     * Builds the preference views from STATIC_PREFERENCES.
     */
    protected void getPreferences() {
        mSettings = null;
        preferenceParent.removeAllViews();

        // Starts at -1 so the first visible entry, with groupId 0, emits a header. It advances by
        // one per header, so group ids must run 0, 1, 2 in list order for each group to get
        // exactly one header.
        int groupIdIterator = -1;
        int index = 0;
        for (JSONObject pref : STATIC_PREFERENCES) {
            Setting setting;
            String name = DarcyUtils.optString(pref, "name");
            String type = DarcyUtils.optString(pref, "type");
            String[] items = null;
            String[] alternates = null;

            // For the boolean and warning types the value is read with boolDefault; defaultStr is
            // used only for other types.
            boolean boolDefault = pref.optBoolean("default");
            String tmp = DarcyUtils.optString(pref, "default");
            String defaultStr = tmp;
            String value = null;
            // optInt yields 0 for a plain-text displayName, so only int ids are resolved. Once the
            // text is stored back, later rebuilds also get 0 and skip the lookup.
            int displayNameId = pref.optInt("displayName");
            if (displayNameId != 0) {
                tmp = getResources().getString(displayNameId);
                if (!tmp.isEmpty())
                    try { pref.put("displayName", tmp); } catch (JSONException wontHappen) { }
            }

            if (name != null) {
                switch (type) {
                    case "boolean":
                        /* fall through */
                    case "warning":
                        // Booleans are stored in the entry as the strings "true" or "false", the
                        // same form as string-typed values.
                        value = String.valueOf(ZynappActivity.getPrefs().getBoolean(name, boolDefault));
                        break;
                    default:
                        value = ZynappActivity.getPrefs().getString(name, defaultStr);
                        break;
                }
            }

            // value is still null when the entry has no name; Android's JSONObject.put with a null
            // value removes the key.
            try {
                pref.put("value", value);
            } catch (JSONException wontHappen) { throw new RuntimeException("Supposedly impossible JSONException:", wontHappen); }
            setting = new Setting(true, pref, items, alternates);

            ViewGroup v = createPrefView(setting);

            switch(name) {
                case "mobiledata":
                    // The badge on the mobile-data row is added only while the warning preference
                    // is still false, and it goes into that row's sidebar_icon frame.
                    if (!ZynappActivity.getPrefs().getBoolean("mobiledata_warning", false)) {
                        FrameLayout fl = v.findViewById(R.id.sidebar_icon);
                        BadgePreference bp = new BadgePreference(getActivity(), null);
                        bp.setMode(BadgePreference.PreferenceMode.NEED_ONE);
                        bp.init("mobiledata", new String[] { "mobiledata_warning", "mobiledata" });
                        bp.setBackgroundResource(R.drawable.account_note_small);
                        fl.addView(bp);
                    }
                    break;
                case "mobiledata_warning":
                    // Relies on createPrefView returning a BadgePreference for the "warning" type;
                    // any other view type would throw ClassCastException here.
                    BadgePreference bp = (BadgePreference) v;
                    bp.setMode(BadgePreference.PreferenceMode.NEED_ONE);
                    bp.init("mobiledata_warning", new String[] { "mobiledata_warning", "mobiledata" });
                    break;
            }

            // Hidden entries still get a view and badge wiring, but they are not added and do not
            // use up an index or a group header.
            if (setting.mHidden)
                continue;

            if (groupIdIterator != pref.optInt("groupId")) {
                ViewGroup groupName = createPrefGroupView(DarcyUtils.optString(pref, "groupName"));
                preferenceParent.addView(groupName);
                groupIdIterator++;
            }

            // Ids count only visible views, so with all three entries shown they are 0, 1 and 2.
            v.setId(index);
            index++;
            preferenceParent.addView(v);
        }
    }
}
