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
import com.syvotia.android.client.ui.feed.MultiTagHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag editor for the one dent of a feed row: its tags (a tap deletes one after asking), an
 * autocomplete tag field and the common tags. Changes show in the feed row as well.
 */
public class EditTagFragment extends Fragment implements SearchListener {
    protected SearchTokenAutoCompleteTextView tagName;
    protected FlowLayout mostCommonTagView;
    private DentHolder mHolder;
    private DentHolder mEditHolder;
    private List<DentEntry> mEntries;

    public EditTagFragment() {
    }

    public static Fragment newInstance(DentHolder holder) {
        EditTagFragment fragment = new EditTagFragment();
        fragment.mHolder = holder;
        return fragment;
    }

    @Override
    public void onExecuteSearch(Collection<JSONObject> searchTokens) {
    }

    @Override
    public void onSearchFinished(Collection<JSONObject> searchTokens) {
        if (searchTokens == null || searchTokens.size() == 0) {
            String text = tagName.getText().toString();
            if (!text.equals("")) addTag("tag", text, text);
        } else {
            for (JSONObject token : searchTokens) {
                String displayValue = DarcyUtils.optString(token, "displayValue");
                String name = DarcyUtils.optString(token, "name");
                String value = DarcyUtils.optString(token, "value");
                addTag(name == null ? "tag" : name, value == null ? displayValue : value, displayValue);
            }
        }
        InputMethodManager imm = (InputMethodManager) (PQFActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multi_tag, container, false);

        ViewStub stub = (ViewStub) rootView.findViewById(R.id.preview_layout_stub);
        stub.setLayoutResource(R.layout.holder_multi_tagging);
        mEditHolder = new MultiTagHolder((ViewGroup) stub.inflate());
        mEditHolder.mTagEditListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        };
        mEditHolder.mTagDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(v);
            }
        };
        mEntries = Collections.singletonList(mHolder.getDentEntry());
        mEditHolder.setupTags(mEntries);
        mEditHolder.hashtag.setBackgroundResource(R.drawable.tag_manual_tags_edit_state_icon);
        mEditHolder.hashtag.setOnClickListener(null);
        mEditHolder.mapView.setOnClickListener(null);

        tagName = (SearchTokenAutoCompleteTextView) rootView.findViewById(R.id.edit_tag);
        tagName.setupSearchTokenAutoCompleteView(this);
        mostCommonTagView = (FlowLayout) rootView.findViewById(R.id.commonTagView);
        rootView.findViewById(R.id.expand_common_tags).setVisibility(View.GONE);
        rootView.findViewById(R.id.commontag_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.commontag_layout).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue_20_alpha));

        new GetCommonTagsRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray tags) {
                for (int i = 0; i < tags.length(); i++) {
                    View tagText = SearchTokenView.create(tags.optJSONObject(i), true, false);
                    tagText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject token = (JSONObject) v.getTag();
                            addTag(DarcyUtils.optString(token, "name"), DarcyUtils.optString(token, "value"), DarcyUtils.optString(token, "displayValue"));
                        }
                    });
                    mostCommonTagView.addView(tagText);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Volley Session error: ", String.valueOf(error.networkResponse == null ? -1 : error.networkResponse.statusCode));
            }
        }, null).addToQueue();

        return rootView;
    }

    /**
     * The dent and its subdents, as the filter the tag requests take.
     */
    private String getFilter() {
        return mHolder.getDentEntry().getInDentIdFilter()[0].toString();
    }

    public void showDialog(View v) {
        final String name = DarcyUtils.optString((JSONObject) v.getTag(), "name");
        final String value = DarcyUtils.optString((JSONObject) v.getTag(), "value");

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_tag_message)
                .setPositiveButton(R.string.delete_tag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSearchToken(name, value);
                    }
                }).setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void deleteSearchToken(final String name, final String value) {
        new DeleteTagRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("ok")) return;
                mEditHolder.removeTag(name, value);
                mHolder.setupTags(mEntries);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, new String[] { getFilter(), name, value }).addToQueue();
    }

    private void addTag(String name_in, String value_in, String displayValue) {
        mHolder.getDentEntry().addTag(name_in, value_in, displayValue);
        mEditHolder.setupTags(mEntries);
        mHolder.setupTags(mEntries);
        // Tokens named "tagUuid" are sent as a plain "tag" whose value is the display value.
        String name = name_in.equals("tagUuid") ? "tag" : name_in;
        String value = name_in.equals("tagUuid") ? displayValue : value_in;
        new AddTagToMultipleDentRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("edittag", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("edittag", "error");
            }
        }, new String[] { getFilter(), "-1", name, value }).addToQueue();
        tagName.getText().clear();
    }
}
