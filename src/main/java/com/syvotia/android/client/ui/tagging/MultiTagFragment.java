/*
 * Lets the user tag all dents selected in a feed adapter at once, either by typing into an
 * auto-completing token field or by tapping one of the most common tags fetched from the server.
 * Both paths end in addTag. It first updates the selected entries locally, then refreshes the
 * preview holder, then sends the tag with the selection filter to the server. A tag shown in the
 * preview can be deleted after a confirmation dialog, and the preview changes only once the server
 * answers ok. The adapter must be set through newInstance before onCreateView runs, because
 * getEntries and getFilter read it from there on.
 */
package com.syvotia.android.client.ui.tagging;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.FlowLayout;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.SearchTokenAutoCompleteTextView;
import com.syvotia.android.client.ui.SearchTokenView;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedAdapter;
import com.syvotia.android.client.ui.feed.MultiTagHolder;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SearchListener of its own token field, so finishing a search in that field calls
 * onSearchFinished here.
 */
public class MultiTagFragment extends Fragment implements SearchListener {
    /**
     * Token input, set in setupSearchTokenLayout and cleared after each added tag.
     */
    protected SearchTokenAutoCompleteTextView tagName;
    protected FlowLayout mostCommonTagView;
    /**
     * Preview of the selection's tags, built in onCreateView; addTag and deleteSearchToken both
     * refresh it.
     */
    private DentHolder mEditHolder;
    /**
     * Source of the selection; package-visible and assigned by newInstance.
     */
    FeedAdapter mAdapter;

    /**
     * Nothing happens while a search runs; only the end of a search is handled.
     */
    @Override
    public void onExecuteSearch(Collection<JSONObject> searchTokens) {
    }

    /** The dents the tags go to: the adapter's selection. */
    protected Collection<DentEntry> getEntries() {
        return mAdapter.getSelected();
    }

    /** Those dents, as the filter the tag requests take. */
    protected String getFilter() {
        return mAdapter.getSelectedFilter().toString();
    }

    /**
     * Local half of adding a tag, done through the adapter's addTagToAllSelected; addTag sends the
     * server half.
     */
    protected void addTagToEntries(String name, String value, String displayValue) {
        mAdapter.addTagToAllSelected(name, value, displayValue);
    }

    /** Runs once the server has removed a tag. */
    protected void onTagRemoved() {
    }

    /**
     * Adds one clickable token view per array entry, so an empty array adds nothing. Tapping a
     * token reads name, value and displayValue back from the view's tag, cast to JSONObject, and
     * adds that tag to the selection.
     */
    protected void viewMostCommonTags(JSONArray tags, FlowLayout view) {
        for (int i = 0; i < tags.length(); i++) {
            JSONObject searchToken = tags.optJSONObject(i);
            final View tagText = SearchTokenView.create(searchToken, true, false);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String name = DarcyUtils.optString((JSONObject) v.getTag(), "name");
                    final String value = DarcyUtils.optString((JSONObject) v.getTag(), "value");
                    final String displayValue = DarcyUtils.optString((JSONObject) v.getTag(), "displayValue");
                    addTag(name, value, displayValue);
                }
            });
            view.addView(tagText);
        }
    }

    /**
     * Starts the request for the most common tags. Views are added only when the response arrives,
     * so the layout starts out empty.
     */
    protected void setupCommonTags(final FlowLayout view) {
        GetCommonTagsRequest commonTags = new GetCommonTagsRequest(
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray tags) {
                        viewMostCommonTags(tags, view);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure with no network response is logged as -1, otherwise its status code is
                // logged; nothing is shown to the user.
                int statusCode = -1;
                if (error.networkResponse == null) {
                    statusCode = -1;
                } else {
                    statusCode = error.networkResponse.statusCode;
                }
                Log.e("Volley Session error: ", String.valueOf(statusCode));
            }
        }, null);
        commonTags.addToQueue();
    }

    /**
     * Picks the token to add when a search ends with no tokens: the first token in the field if
     * there is one, else a plain tag built from the typed text. For example, typing beach gives
     * name tag, value beach and displayValue beach.
     */
    protected JSONObject getSearchTokenToAdd() {
        Collection<JSONObject> autocompletionSuggestion = tagName.getObjects();

        JSONObject tokenToAdd;
        if (autocompletionSuggestion.isEmpty()) {
            tokenToAdd = new JSONObject();
            try {
                tokenToAdd.put("name", "tag");
                tokenToAdd.put("value", tagName.getText().toString());
                tokenToAdd.put("displayValue", tagName.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            tokenToAdd = autocompletionSuggestion.toArray(new JSONObject[1])[0];
        }
        return tokenToAdd;
    }

    @Override
    public void onSearchFinished(Collection<JSONObject> searchTokens) {
        // With no tokens, the token from getSearchTokenToAdd is added only when its displayValue
        // is non-empty, so an empty field adds nothing.
        if (searchTokens == null || searchTokens.size() == 0) {

            JSONObject tokenToAdd = getSearchTokenToAdd();

            final String name = DarcyUtils.optString(tokenToAdd, "name");
            final String value = DarcyUtils.optString(tokenToAdd, "value");
            final String displayValue = DarcyUtils.optString(tokenToAdd, "displayValue");
            if (!displayValue.equals("")) {
                addTag(name, value, displayValue);
            }
        } else {
            try {
                // Each token is copied through its JSON text, so filling in missing keys never
                // alters the field's own objects. A token without a name becomes a tag, and one
                // without a value takes its displayValue.
                ArrayList<JSONObject> copyOfSearchTokens = new ArrayList<>();
                for (int i = 0; i < searchTokens.size(); i++) {
                    JSONObject jsonObj = new JSONObject(searchTokens.toArray()[i].toString());
                    if (!jsonObj.has("name")) {
                        jsonObj.put("name", "tag");
                    }
                    if (!jsonObj.has("value")) {
                        // get throws when displayValue is also missing. Every copy is built before
                        // the first addTag, so that exception is caught below and no token of the
                        // batch is added.
                        jsonObj.put("value", jsonObj.get("displayValue"));
                    }
                    copyOfSearchTokens.add(jsonObj);
                }

                // Tokens are added one by one, each with its own server request and holder
                // refresh.
                for (int i = 0; i < copyOfSearchTokens.size(); i++) {
                    // name of (tag in this case) search token
                    final String name = DarcyUtils.optString(copyOfSearchTokens.get(i), "name");
                    // value of that specific tag
                    final String value = DarcyUtils.optString(copyOfSearchTokens.get(i), "value");
                    // display name of that specific tag
                    final String displayValue = DarcyUtils.optString(copyOfSearchTokens.get(i), "displayValue");

                    addTag(name, value, displayValue);
                }
            } catch (Exception e) {
                Log.e("DIDI", "Exception", e);
            }
        }
        // Toggle keyboard manually
        InputMethodManager imm = (InputMethodManager) (PQFActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        // SHOW_FORCED with toggleSoftInput flips the keyboard rather than setting it, so the
        // result depends on its state before. This step runs on every path, including after a
        // caught exception.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public MultiTagFragment() {
        // Kept across a configuration change, so the fragment that comes back still has its
        // adapter (or holder).
        setRetainInstance(true);
    }

    /**
     * Use this instead of the bare constructor, because onCreateView reads the adapter straight
     * away.
     */
    public static MultiTagFragment newInstance(FeedAdapter adapter) {
        MultiTagFragment fragment = new MultiTagFragment();
        // The adapter is kept only in this field, not in the arguments bundle; the instance is
        // retained.
        fragment.mAdapter=adapter;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The preview area is a ViewStub, replaced by the multi-tagging holder layout and wrapped
        // in a MultiTagHolder.
        View rootView = inflater.inflate(R.layout.fragment_multi_tag, container, false);

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.preview_layout_stub);
        stub.setLayoutResource(R.layout.holder_multi_tagging);
        mEditHolder=new MultiTagHolder((ViewGroup)stub.inflate());

        // Editing a tag does nothing here; tapping delete on a tag opens the confirm dialog and
        // passes it the tapped view.
        mEditHolder.mTagEditListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        };
        mEditHolder.mTagDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) { showDialog(v); }
        };

        // show those selected tags the user has to tag the following filter
        mEditHolder.setupTags(getEntries());

        // The holder's hashtag and map views lose their click handlers, so the preview only shows
        // and deletes tags.
        mEditHolder.hashtag.setBackgroundResource(R.drawable.tag_manual_tags_edit_state_icon);
        mEditHolder.hashtag.setOnClickListener(null);
        mEditHolder.mapView.setOnClickListener(null);



        // The mode string ends up as the tag of the common-tags layout.
        setupSearchTokenLayout(rootView, "editTag");

        return rootView;
    }

    // create edit token and list of most common tags
    protected void setupSearchTokenLayout(View rootView, String mode) {
        // initialize the auto-completing search token text view
        tagName = (SearchTokenAutoCompleteTextView) rootView.findViewById(R.id.edit_tag);
        tagName.setupSearchTokenAutoCompleteView(this);


        mostCommonTagView = (FlowLayout) rootView.findViewById(R.id.commonTagView);
        mostCommonTagView.setTag(mode);
        // The common-tags list is shown expanded, and its expand control is hidden.
        rootView.findViewById(R.id.expand_common_tags).setVisibility(View.GONE);
        rootView.findViewById(R.id.commontag_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.commontag_layout).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue_20_alpha));

        setupCommonTags(mostCommonTagView);
    }

    /**
     * Reads name and value from the tapped view's JSONObject tag when the dialog is built.
     * Confirming deletes that tag on the server; cancelling only closes the dialog.
     */
    public void showDialog(View v) {
        final String name = DarcyUtils.optString((JSONObject) v.getTag(), "name");
        final String value = DarcyUtils.optString((JSONObject) v.getTag(), "value");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.delete_tag_message)
                .setPositiveButton(R.string.delete_tag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSearchToken(name, value);
                    }
                }).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Removes the tag on the server for the current selection filter. Only a response body of
     * exactly ok removes it from the preview and calls onTagRemoved. Any other body, or an error,
     * leaves the preview as it was.
     */
    private void deleteSearchToken(final String name, final String value) {
        DeleteTagRequest request = new DeleteTagRequest(
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("ok")) {
                            return;
                        }
                        mEditHolder.removeTag(name,value);
                        onTagRemoved();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        },new String[]{getFilter(),name,value});
        request.addToQueue();
    }

    /**
     * Updates the entries and the preview first, then sends the tag to the server. The preview
     * therefore shows the tag before the server answers, and a failed request is only logged; the
     * local change stays.
     */
    private void addTag(String name_in, String value_in, String displayValue) {
        addTagToEntries(name_in,value_in,displayValue);
        mEditHolder.setupTags(getEntries());
        String name,value;
        // A tagUuid token is sent as a plain tag named by its displayValue. For example, tagUuid,
        // x1, beach goes out as tag, beach, while the local update above keeps the original name
        // and value.
        if (name_in.equals("tagUuid")) name="tag";
        else name=name_in;
        if (name_in.equals("tagUuid")) value=displayValue;
        else value=value_in;
        String filter = getFilter();
        AddTagToMultipleDentRequest request = new AddTagToMultipleDentRequest(
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("multitag",response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("multitag","error");
            }
        },new String[]{filter,"-1",name,value});
        request.addToQueue();
        // Clears the field for the next tag; with several tokens in one batch this runs once per
        // token.
        tagName.getText().clear();
    }
}
