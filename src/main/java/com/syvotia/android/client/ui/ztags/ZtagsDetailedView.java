/*
 * Shows one ztag's details. Its id and two display counts come from the arguments bundle at
 * creation, and each onResume fetches the full provider-type list first, then the ztag's own info
 * inside that response. When both arrive, setZtagDetails fills the name and argument text, the
 * phrase chips, the image and the matching provider icons, and wires the edit and delete buttons.
 * The order matters because getProviderList reads mProviders, which the first response sets.
 * Editing replaces the container with a form for the ztag's type. Deleting asks in a dialog, sends
 * a request whose path can carry a tag-removal flag, and pops the back stack when it succeeds.
 */
package com.syvotia.android.client.ui.ztags;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.FlowLayoutSimple;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.apps.GetAllProviderTypesRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtagsDetailedView extends Fragment {
    Button mEditZtag;
    ImageView mZtagImage;
    TextView mFootprintCount;
    FlowLayoutSimple mPhrasesList;
    String mZtagId;
    TextView mZtagInfoText;
    FlowLayoutSimple mProviderList;
    TextView mProviderCountText;
    /**
     * Both counts are kept as the strings passed to newInstance and are only shown as text, never
     * parsed.
     */
    String mFootPrints;
    String  mProviderCount;
    Button mDeleteZtag;
    /**
     * Set from the provider-type response before the ztag info is requested; while it is null,
     * getProviderList adds no icons.
     */
    JSONArray mProviders;


    /**
     * Stores the three values under the keys that onCreate reads back, so the fragment should be
     * created through this method rather than the bare constructor.
     */
    public static ZtagsDetailedView newInstance(String ztagId, String providerCount, String footprints) {
        ZtagsDetailedView fragment = new ZtagsDetailedView();
        Bundle args = new Bundle();
        args.putString("ztag_id", ztagId);
        args.putString("providerCount",providerCount);
        args.putString("footprints",footprints);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a check, so a fragment built without a bundle fails here.
        mProviderCount = getArguments().getString("providerCount");
        mFootPrints = getArguments().getString("footprints");
        mZtagId = getArguments().getString("ztag_id");
    }

    /**
     * The ztag request is nested in the provider-type response so mProviders is filled before
     * setZtagDetails matches provider ids against it. Both error listeners do nothing, so on
     * failure the view keeps the text set in onCreateView.
     */
    public void getZtagInfo() {
        new GetAllProviderTypesRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mProviders = response;
                new ZtagInfoRequest(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject ztagInfo) {
                        // The response can come after the fragment has left its activity, and
                        // setZtagDetails needs the activity to inflate phrase views.
                        if (getActivity() != null)
                            setZtagDetails(ztagInfo);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, new String[]{mZtagId}).addToQueue();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }).addToQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ztag_detailed_view, container, false);
        ImageView editZtagImage = rootView.findViewById(R.id.edit_ztag_image);
        // The edit image in this layout is always hidden; editing goes through the mEditZtag
        // button.
        editZtagImage.setVisibility(View.GONE);
        mZtagInfoText = rootView.findViewById(R.id.ztags_info);
        mZtagInfoText.setTypeface(ZynappStyle.FontRegular());
        mPhrasesList = rootView.findViewById(R.id.phrases_list);
        mZtagImage = rootView.findViewById(R.id.ztag_image);
        mFootprintCount = rootView.findViewById(R.id.footprints_count);
        mFootprintCount.setTypeface(ZynappStyle.FontRegular());
        // The count strings are joined to fixed text, so a footprint count of "12" shows "12
        // footprints..." and a provider count of "3" shows "...from 3 providers".
        mFootprintCount.setText(mFootPrints + " footprints...");
        mProviderList = rootView.findViewById(R.id.providers_list);
        mProviderCountText = rootView.findViewById(R.id.provider_count);
        mProviderCountText.setTypeface(ZynappStyle.FontRegular());
        mProviderCountText.setText("...from "+ mProviderCount + " providers");
        mDeleteZtag = rootView.findViewById(R.id.delete_ztag);
        mEditZtag = rootView.findViewById(R.id.edit_ztag);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the details each time the fragment returns to the foreground,
        // for example after an edit screen is popped off the back stack.
        getZtagInfo();
    }

    public void setZtagDetails(final JSONObject ztagInfo) {
        try {
            // The "arguments" field holds JSON as a string, so it is parsed a second time. If that
            // string is not a JSON object, the catch below is reached and none of the later steps
            // run, so the buttons stay unwired.
            JSONObject arg = new JSONObject(DarcyUtils.optString(ztagInfo, "arguments"));
            // getZtagArgInfo's text starts with a newline, so the name sits on its own first line.
            mZtagInfoText.setText(DarcyUtils.optString(ztagInfo, "name") + getZtagArgInfo(arg, DarcyUtils.optString(ztagInfo, "streamType")));
            JSONArray phrases = arg.optJSONArray("phrases");
            // Clearing first keeps a reload on resume from adding a second copy of each phrase.
            mPhrasesList.removeAllViews();
            if(phrases != null && getActivity() != null) {
                for (int i = 0; i < phrases.length(); i++) {
                    mPhrasesList.addView(createPhrase(phrases.optString(i)));
                }
            }
            getZtagImage(ztagInfo, mZtagImage);
            getProviderList(mProviderList,ztagInfo);
            // The listeners are attached only after a successful load, so taps before the data
            // arrives do nothing.
            mDeleteZtag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteZtagDialog();
                }
            });

            mEditZtag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment editFragment = null;
                    // Each form receives the whole ztag JSON as a string, and the form class is
                    // picked by the same streamType values that getZtagImage and getZtagArgInfo
                    // use.
                    switch(DarcyUtils.optString(ztagInfo, "streamType")){
                        case "residence":
                            editFragment = ResidenceTypeZtagFragment.newInstance(ztagInfo.toString());
                            break;

                        case "vehicle":
                            editFragment = VehicleTypeZtagFragment.newInstance(ztagInfo.toString());
                            break;

                        case "other":
                            editFragment = OtherTypeZtagFragment.newInstance(ztagInfo.toString());
                            break;
                    }
                    // Adding to the back stack lets the back button return here, where onResume
                    // fetches the edited data again.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, editFragment).addToBackStack(null).commit();
                }
            });
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    protected void getZtagImage(JSONObject ztag, final ImageView imageView){
        // A ztag without an image digest gets a built-in illustration for its type. A ztag with a
        // digest has its bitmap fetched by digest and URL and shown cropped to a circle.
        if(DarcyUtils.optString(ztag,"imageDigest") == null) {
            int res = 0;
            switch (DarcyUtils.optString(ztag, "streamType")) {
                case "residence":
                    res = R.drawable.ztag_residence_ill;
                    break;

                case "vehicle":
                    res = R.drawable.ztag_vehicle_ill;
                    break;

                case "other":
                    res = R.drawable.ztag_other_ill;
                    break;
            }
            imageView.setImageResource(res);
        } else {
            OS.i().getBitmap(DarcyUtils.optString(ztag, "imageDigest"), DarcyUtils.optString(ztag, "imageURL"), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean isLoadedImmediately) {
                    // A null bitmap leaves whatever image the view already shows.
                    if (response == null) return;
                    Log.d("DIDI", String.format("got here %d %d", response.getWidth(), response.getHeight()));
                    imageView.setImageBitmap(ImageUtils.getCircularBitmap(response));
                }
            }, null, OS.BitmapType.RawBitmap, true);
        }
    }
    /**
     * Builds the text shown under the name. For a residence with thoroughfare "Main St", locality
     * "Springfield" and postal code "12345", it gives "\nMain St,Springfield\n12345," followed by
     * the country name for countryCode. A vehicle gives "\n", the country name, "-" and the
     * registration number. Any other type gives only "\n".
     */
    protected String getZtagArgInfo(JSONObject arguments, String type){
        String combinedString = "\n";
        switch(type){
            case "residence" :
                combinedString = combinedString+DarcyUtils.optString(arguments,"thoroughfare")+","+ DarcyUtils.optString(arguments,"locality")+"\n"+DarcyUtils.optString(arguments,"postalCode")+","+ new OtherTypeZtagFragment().getCountryName(DarcyUtils.optString(arguments,"countryCode"));
                break;

            case "vehicle" :
                combinedString = combinedString + new OtherTypeZtagFragment().getCountryName(DarcyUtils.optString(arguments,"countryCode"))+"-"+ DarcyUtils.optString(arguments,"registrationNumber");
                break;
        }
        return combinedString;
    }

    /**
     * The positive button deletes only the ztag (flag false), the negative button also removes its
     * tags from footprints (flag true), and the neutral button closes the dialog without a
     * request.
     */
    public void showDeleteZtagDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to delete this ztag, and do you also want to remove this tag from your footprints?")
                .setPositiveButton("Delete Ztag", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteZtag(false);
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Delete ztag and remove tags", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteZtag(true);
                    }
                })
                .show();
    }

    /**
     * Expects two arguments: the ztag id, then "true" or "false" for tag removal.
     */
    static class DeleteZtagRequest extends PendingPresleyStringRequest {
        public DeleteZtagRequest(final Response.Listener<String> listener, final Response.ErrorListener errorListener, String[] presleyArguments) {
            super(listener, errorListener, presleyArguments);
        }

        @Override
        public String getUri(String accessToken) {
            // Path order is base URL, "deleteztag", access token, ztag id, so deleting id "42"
            // without the flag ends in ".../deleteztag/<token>/42".
            Uri.Builder uri = Uri.parse(getDarcyUrl()).buildUpon().appendPath("deleteztag").appendPath(accessToken).appendPath(presleyArguments[0]);
            // the flag for removing the tags from footprints is only sent when set
            if(presleyArguments[1].equalsIgnoreCase("true")) uri.appendPath(presleyArguments[1]);
            return uri.build().toString();
        }
    }
    /**
     * String.valueOf turns the flag into "true" or "false", which getUri compares
     * case-insensitively. On success a toast is shown and the back stack is popped, returning to
     * the previous screen.
     */
    private void deleteZtag(boolean deleteTags) {
        new DeleteZtagRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment has left its activity.
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(),"ztag deleted",Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, new String[]{mZtagId,String.valueOf(deleteTags)}).addToQueue();
    }

    /**
     * The view is inflated without a parent and added by the caller. Its compound drawables are
     * cleared on all four sides, so only the phrase text shows. The activity must be attached,
     * which setZtagDetails checks before calling.
     */
    protected View createPhrase(String searchToken) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv = (TextView) inflater.inflate(R.layout.phrase_textview, null);
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        tv.setText(searchToken);
        return tv;
    }

    /**
     * For each id in the ztag's providerTypes, this searches mProviders for the object with the
     * same "id" and stops at the first match. It then fetches that provider's icon and appends an
     * ImageView when the bitmap arrives, so icons appear in arrival order. With providerTypes
     * [2,5] and provider ids 1 to 6, two icons are added; ids with no match add nothing.
     */
    public void getProviderList(final FlowLayoutSimple providerList, JSONObject ztagInfo){
        providerList.removeAllViews();
        if(mProviders != null){
            JSONArray connectedProviders = ztagInfo.optJSONArray("providerTypes");
            for(int i = 0 ;i < connectedProviders.length(); i++){
                for(int j = 0 ;j < mProviders.length(); j++){
                    JSONObject provider = (JSONObject)mProviders.opt(j);
                    if(provider.optInt("id") == connectedProviders.optInt(i)){
                        OS.i().getBitmap(DarcyUtils.optString(provider, "imageDigest"), DarcyUtils.optString(provider, "imageURL"), new Presley.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response, boolean isLoadedImmediately) {
                                if(response == null) return;
                                ImageView bmp = new ImageView(getActivity());
                                bmp.setImageBitmap(response);
                                providerList.addView(bmp);
                            }
                        }, null, OS.BitmapType.RawBitmap, true);
                        break;
                    }
                }
            }
        }
    }

}
