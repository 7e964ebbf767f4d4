package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.AutocompletionRequest;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tokenized search field. Tokens are JSONObjects whose "displayValue" is shown to the user;
 * suggestions for the text being typed are fetched from the server.
 */

public class SearchTokenAutoCompleteTextView extends TokenCompleteTextView<JSONObject>{

    public SearchTokenAutoCompleteTextView(Context context) {
        super(context);
        setup();
    }

    public SearchTokenAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SearchTokenAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /*
    We do not allow duplicates
    Suggestions start after 3 letters
     */
    private void setup() {
        allowDuplicates(false);
        setThreshold(3);

    }
    @Override
    protected View getViewForObject(JSONObject object) {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent, so any layout params on the root of tokenized_textview are
        // not applied.
        TextView view = (TextView) l.inflate(R.layout.tokenized_textview, null);

        view.setText(DarcyUtils.optString(object, "displayValue"));

        return view;
    }

    /*
    Turns plain typed text into a token
     */
    @Override
    protected JSONObject defaultObject(String completionText) {
        try {
            // putOpt skips a null value, so a null completionText gives a token with no
            // "displayValue".
            return new JSONObject().putOpt("displayValue",completionText);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called as the user types; requests suggestions for the current token from the server
     * and refills the adapter with the response.
     */
    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        // Only the span being typed, from start to end, is sent as the query, not the text of
        // earlier tokens.
        CharSequence token = text.subSequence(start,end);
        AutocompletionRequest request = new AutocompletionRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ((ArrayAdapter) (getAdapter())).clear();
                for(int i = 0; i < response.length(); i++) {
                    ((ArrayAdapter)(getAdapter())).add(response.optJSONObject(i));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, token.toString());

        request.addToQueue();

        // Local filtering runs at once over what the adapter already holds; the server list
        // replaces it when the response comes.
        super.performFiltering(text, start,end,keyCode);
    }

    /*
    Manage the list of shown objects as they get filtered with each keystroke
    And for cosmetic purposes format them as they pop up in the list
     */
    public void setupSearchTokenAutoCompleteView(final SearchListener callback) {

        setAdapter(new FilteredArrayAdapter<JSONObject>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<JSONObject>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = new SearchTokenView(getContext());
                }
                JSONObject value = getItem(position);

                ((SearchTokenView) view).setSearchToken(value, false, false);

                return view;
            }

            @Override
            protected boolean keepObject(JSONObject obj, String mask) {
                // The prefix match is case-sensitive: with mask "Ann", "Anna" is kept and "anna"
                // is not.
                return DarcyUtils.optString(obj,"displayValue").startsWith(mask);
            }
        });


        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action reports every current token, and returning true consumes the
                // action.
                callback.onSearchFinished(getObjects());
                return true;
            }
        });
        setTokenListener(new TokenListener<JSONObject>() {
            @Override
            public void onTokenAdded(JSONObject token) {
                // Adding a token starts the search at once, as if Done had been pressed, which
                // reaches the editor action listener above.
                onEditorAction(EditorInfo.IME_ACTION_DONE);
            }

            @Override
            public void onTokenRemoved(JSONObject token) {

            }
        });
    }

    /**
     * SearchToken is the representation of the "objectified" string entered by the user
     */
    public class SearchToken {
        public final String displayName;
        public final String value;

        public SearchToken(String displayName, String value) {
            this.displayName = displayName;
            this.value = value;
        }
    }

}
