/*
 * Drives the edit form for a ztag of type "other" and serves as the base class for the residence
 * and vehicle forms. onCreate parses the "ztag" argument and, inside it, the "arguments" JSON
 * text. onCreateView fills the name and phrases, then calls the subclass hook bindArguments. On
 * save, saveZtag gathers the phrases, lets putArguments add the subclass fields, and sends a
 * createztag or editztag request. When that succeeds, the back stack is popped.
 */
package com.syvotia.android.client.ui.ztags;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form of a ztag of type "other": its name and phrases. Residence and vehicle ztags add their own
 * fields to it. Given a ztag as JSON it edits that ztag, without one it creates a new ztag.
 */
public class OtherTypeZtagFragment extends Fragment {
    /**
     * Null when a new ztag is being created; it is the parsed ztag when one is being edited.
     */
    JSONObject mZtag;
    /**
     * The ztag's "arguments" field, parsed from its JSON text; an empty object for a new ztag or
     * when parsing fails.
     */
    JSONObject mArguments;
    EditText mName;
    EditText mPhrases;
    Spinner mCountry;
    /**
     * Spinner positions map to these codes by index, so the spinner's labels must be built in this
     * same order.
     */
    String[] mCountryCodes = Locale.getISOCountries();

    public static Fragment newInstance(String ztagJson) {
        return withZtag(new OtherTypeZtagFragment(), ztagJson);
    }

    /**
     * The ztag JSON goes into the arguments bundle, so it survives the fragment being recreated;
     * null marks a new ztag.
     */
    static Fragment withZtag(Fragment fragment, String ztagJson) {
        Bundle args = new Bundle();
        args.putString("ztag", ztagJson);
        fragment.setArguments(args);
        return fragment;
    }

    protected String getStreamType() {
        // Shown in the title, and sent as the type when a new ztag is created.
        return "other";
    }

    /**
     * Shows the fields of this type, filled from mArguments.
     */
    protected void bindArguments(View rootView) {
    }

    /**
     * Puts the fields of this type into the arguments sent to the server.
     */
    protected void putArguments(JSONObject arguments) throws JSONException {
    }

    /**
     * Country name in the device language, e.g. "SE" gives "Sweden". Needs no attached activity.
     */
    public String getCountryName(String code) {
        if (code == null)
            return "";
        // A Locale with an empty language and only a region gives the country name in the default
        // locale.
        return new Locale("", code).getDisplayCountry();
    }

    protected void bindCountry(View rootView) {
        mCountry = rootView.findViewById(R.id.country);
        mCountry.setVisibility(View.VISIBLE);
        String[] names = new String[mCountryCodes.length];
        for (int i = 0; i < mCountryCodes.length; i++)
            names[i] = getCountryName(mCountryCodes[i]);
        mCountry.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        String code = DarcyUtils.optString(mArguments, "countryCode");
        // Preselects the saved country, or the device's country for a new ztag; if the code is not
        // in the list, the spinner keeps its first entry.
        int index = Arrays.asList(mCountryCodes).indexOf(code != null ? code : Locale.getDefault().getCountry());
        if (index >= 0)
            mCountry.setSelection(index);
    }

    protected String getCountryCode() {
        // Valid only after bindCountry has set mCountry up.
        return mCountryCodes[mCountry.getSelectedItemPosition()];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before parsing, so a missing or unparsable ztag still leaves an empty object for the
        // readers below.
        mArguments = new JSONObject();
        String ztagJson = getArguments().getString("ztag");
        try {
            if (ztagJson != null) {
                mZtag = new JSONObject(ztagJson);
                // The arguments are stored as JSON text inside the ztag and need a second parse.
                // If only this parse fails, mZtag stays set and mArguments stays empty.
                mArguments = new JSONObject(DarcyUtils.optString(mZtag, "arguments"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ztag_edit, container, false);
        TextView title = rootView.findViewById(R.id.title);
        title.setTypeface(ZynappStyle.FontRegular());
        // For example, an edited vehicle ztag is titled "Edit ztag: vehicle".
        title.setText((mZtag == null ? "New ztag: " : "Edit ztag: ") + getStreamType());
        mName = rootView.findViewById(R.id.ztag_name);
        mPhrases = rootView.findViewById(R.id.ztag_phrases);
        if (mZtag != null)
            mName.setText(DarcyUtils.optString(mZtag, "name"));
        JSONArray phrases = mArguments.optJSONArray("phrases");
        if (phrases != null) {
            String[] texts = new String[phrases.length()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = phrases.optString(i);
            // Phrases are shown comma-separated, so ["home","house"] appears as "home, house",
            // which is the form saveZtag splits again.
            mPhrases.setText(TextUtils.join(", ", texts));
        }
        // Runs after the shared fields are bound, so subclasses see mArguments and the inflated
        // layout.
        bindArguments(rootView);
        rootView.findViewById(R.id.save_ztag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveZtag();
            }
        });
        return rootView;
    }

    /**
     * Phrases are typed comma separated. A new ztag is sent with its type, an edited one with its
     * id; both carry the name and the arguments as JSON text.
     */
    void saveZtag() {
        JSONObject arguments = new JSONObject();
        try {
            JSONArray phrases = new JSONArray();
            // Each piece is trimmed and blank pieces are dropped, so "home, ,house," gives
            // ["home","house"].
            for (String phrase : mPhrases.getText().toString().split(",")) {
                if (!phrase.trim().isEmpty())
                    phrases.put(phrase.trim());
            }
            arguments.put("phrases", phrases);
            // If a subclass throws here, the method returns before any request is built.
            putArguments(arguments);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Fixed before the request is built, so the verb and the reply's back-stack handling
        // agree.
        final boolean isNew = mZtag == null;
        new SaveZtagRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment has left its activity; in that case
                // nothing is shown.
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), "ztag saved", Toast.LENGTH_SHORT).show();
                // A new ztag goes back to the list, past the create screen; an edit goes back to
                // the detail, which reloads on resume.
                if (isNew)
                    getActivity().getSupportFragmentManager().popBackStack("ztagIntro", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                else
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Could not save the ztag", Toast.LENGTH_SHORT).show();
            }
        }, new String[]{isNew ? "createztag" : "editztag",
                isNew ? getStreamType() : DarcyUtils.optString(mZtag, "id"),
                mName.getText().toString(), arguments.toString()}).addToQueue();
    }

    /**
     * presleyArguments holds the verb, then the type (createztag) or the id (editztag), the name
     * and the arguments JSON. It builds .../createztag/<token>/<type>/<name>/<arguments> or
     * .../editztag/<token>/<id>/<name>/<arguments>.
     */
    static class SaveZtagRequest extends PendingPresleyStringRequest {
        public SaveZtagRequest(final Response.Listener<String> listener, final Response.ErrorListener errorListener, String[] presleyArguments) {
            super(listener, errorListener, presleyArguments);
        }

        @Override
        public String getUri(String accessToken) {
            // appendPath encodes each segment, so a name or arguments text containing a slash
            // stays within one segment.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath(presleyArguments[0]).appendPath(accessToken)
                    .appendPath(presleyArguments[1]).appendPath(presleyArguments[2]).appendPath(presleyArguments[3]).build().toString();
        }
    }
}
