/*
 * Shows either an intro panel or the user's list of ztags, chosen by the "isIntro" shared
 * preference each time the view is created; when the preference is absent, it defaults to false
 * and the list is shown. Tapping the first-ztag button stores false, and both create buttons open
 * ZtagsCreateFragment on the back stack. On every resume, up to mLimit ztags starting at offset 0
 * are requested, and the returned array goes to the adapter.
 */
package com.syvotia.android.client.ui.ztags;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

import org.json.JSONArray;

public class ZtagsIntroFragment extends Fragment {
    RelativeLayout mIntroScreen;
    RelativeLayout mZtagsScreen;
    ImageView mCreateZtag;
    RecyclerView mZtagList;
    ZtagsAdapter mAdapter;
    SharedPreferences prefs;
    /**
     * Sent as the limit in the URL path, so the list request ends in ".../getztags/<token>/0/100".
     */
    protected int mLimit = 100;
    protected Response.ErrorListener errorListener;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The default preferences come from the application context, which requires the fragment
        // to be attached to an activity in onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ztags_intro, container, false);
        TextView title = rootView.findViewById(R.id.title);
        title.setTypeface(ZynappStyle.FontRegular());
        mIntroScreen = rootView.findViewById(R.id.ztag_intro_screen);
        TextView ztagsIntroduction = rootView.findViewById(R.id.ztags_introduction);
        ztagsIntroduction.setTypeface(ZynappStyle.FontRegular());
        ImageView createFirstZtag = rootView.findViewById(R.id.create_first_ztag);
        createFirstZtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing false means the next view creation opens on the list instead of the
                // intro.
                prefs.edit().putBoolean("isIntro",false).apply();
                callCreateFragment();
            }
        });
        mZtagsScreen = rootView.findViewById(R.id.ztags_screen);
        mCreateZtag = rootView.findViewById(R.id.create_ztag);
        mCreateZtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCreateFragment();
            }
        });
        TextView myZtagsTitle = rootView.findViewById(R.id.my_ztags);
        myZtagsTitle.setTypeface(ZynappStyle.FontRegular());
        mZtagList = rootView.findViewById(R.id.ztags_list);
        mAdapter = new ZtagsAdapter(getActivity());
        mZtagList.setAdapter(mAdapter);
        mZtagList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Runs after every view has been bound, because toggleViews changes the visibility of
        // three of them.
        toggleViews(prefs.getBoolean("isIntro",false));
        return rootView;
    }

    public void callCreateFragment(){
        // The transaction is tagged "ztag_create" and recorded under the back-stack name
        // "ztagIntro", so going back returns here and onResume reloads the list.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,new ZtagsCreateFragment(),"ztag_create").addToBackStack("ztagIntro").commit();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadData();
    }

    private void loadData() {
        new GetZtagsRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The adapter gets the whole response each time; because the error listener does
                // nothing, a failed request leaves the previous list in place.
                mAdapter.setJSONArray(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, 0, mLimit).addToQueue();
    }

    /**
     * Offset and limit travel as string arguments and are appended to the path in that order after
     * the access token.
     */
    public class GetZtagsRequest extends PendingJsonArrayRequest {
        public GetZtagsRequest(final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener, int offset, int limit) {
            super(listener, errorListener, new String[]{String.valueOf(offset), String.valueOf(limit)});
            Log.d("DIDI","PreviewRequest Filter  mOffset "+ offset + " mLimit " + limit);
        }

        @Override
        public String getUri(String accessToken) {
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getztags").appendPath(accessToken).appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).build().toString();
        }
    }
    /**
     * In intro mode the list panel is removed and the create button is made invisible, which keeps
     * its layout space; otherwise the intro is removed and both are shown.
     */
    private void toggleViews(boolean isIntro){
        mIntroScreen.setVisibility(isIntro ? View.VISIBLE:View.GONE);
        mZtagsScreen.setVisibility(isIntro ? View.GONE:View.VISIBLE);
        mCreateZtag.setVisibility(isIntro ? View.INVISIBLE: View.VISIBLE);
    }
}
