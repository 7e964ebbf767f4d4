/*
 * Loads the account settings from the backend as a JSON array and turns each entry into a Setting
 * and a row, adding a group header when the group id moves on. Entries named timezone, language,
 * startview, thumbnail and gender get fixed choice lists, code mappings or local storage, and
 * mobiledata is left out. Saving first writes the locally kept settings to shared preferences and
 * then sends every change. An "ok" reply reloads the list, and a failure flags the unsent settings
 * again.
 */
package com.syvotia.android.client.ui.settings;

import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.preferences.Preferences;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Fragment that shows the account settings

public class DynamicSettingsFragment extends SettingsFragment {
    protected void setPreferences() {
        // This must run before getChanges. It makes each saved value its own original, so only the
        // send flag it sets keeps that setting in the change array.
        saveChangesInPreferences(getActivity());
        final JSONArray changes = getChanges();
        new Preferences.SetAccountPreferencesRequest(changes, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null)
                    return;
                // Only an "ok" body counts as success. The reload rebuilds mSettings with fresh
                // originals, which leaves no pending changes. Other replies change nothing.
                if (response.equalsIgnoreCase("ok")) {
                    Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
                    getPreferences();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                // getChanges() has cleared the send flags: the settings that were not sent are
                // flagged again, so the next save sends them, and the user is told.
                for (Setting setting : mSettings)
                    for (int i = 0; i < changes.length(); i++)
                        if (changes.optJSONObject(i).optString("name").equals(setting.mName))
                            setting.mSendToBackend = true;
                Toast.makeText(getActivity(), "Could not save the settings", Toast.LENGTH_LONG).show();
            }
        }).addToQueue();
    }

    protected void getPreferences() {

        // Load failures are ignored, so the rows already shown stay as they are.
        final Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        new Preferences.GetAccountPreferencesRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray prefs) {
                if(getActivity() == null)
                    return;

                // Clearing the list lets the first new Setting start a fresh one. Removing the
                // views keeps a reload from showing rows twice.
                mSettings = null;
                preferenceParent.removeAllViews();
                // This counts the group headers shown so far. For example, group ids 0, 0, 1 add a
                // header before the first and third rows, taking the counter from -1 to 0 to 1.
                int groupIdIterator = -1;
                for(int i=0;i<prefs.length();i++){
                    boolean saveInPreferences = false;
                    String[] items = null;
                    String[] alt = null;
                    JSONObject pref = prefs.optJSONObject(i);
                    switch (DarcyUtils.optString(pref, "name")){
                        case "timezone":
                            // No codes are given, so the chosen timezone id itself is stored and
                            // sent.
                            items = TimeZone.getAvailableIDs();
                            break;
                        case "language":
                            // Names and codes pair by position, so a loaded "sv_SE" shows as
                            // "Swedish (Sweden)" and is sent back as "sv_SE".
                            items = new String[] {"English (United States)", "English (United Kingdom)", "Swedish (Sweden)"};
                            alt =   new String[] {"en_US", "en_GB","sv_SE"};
                            break;
                        case "startview":
                            items = new String[] {"topics",
                                                  "feed",
                                                  "people",
                                                  "places",
                                                  "timeline",
                                                  "tags"};
                            // Only startview and thumbnail are also written to shared preferences
                            // on save.
                            saveInPreferences = true;
                            break;
                        case "thumbnail":
                            saveInPreferences = true;
                            break;
                        case "gender":
                            items = new String[] {"Male", "Female", "Unspecified"};
                            alt =   new String[] {"M", "F","X"};
                            break;
                        // No Setting is built for this entry, so it never reaches mSettings or the
                        // change array.
                        case "mobiledata":
                            // not shown in this list
                            continue;
                        default:
                            break;
                    }

                    // The constructor adds the setting to mSettings before the hidden check, so
                    // hidden settings still take part in getChanges but get no row.
                    Setting setting = new Setting(saveInPreferences, pref, items, alt);
                    if(setting.mHidden)
                        continue;

                    if(groupIdIterator != pref.optInt("groupId")){
                        ViewGroup header = createPrefGroupView(DarcyUtils.optString(pref, "groupName"));
                        preferenceParent.addView(header);
                        groupIdIterator++;
                    }
                    ViewGroup prefRow = createPrefView(setting);
                    preferenceParent.addView(prefRow);

                }

            }
        }, onError).addToQueue();

    }
}
