/*
 * Extends the "other" ztag form with an address made of street, locality, postal code and country.
 * It shows a hidden block of the layout and fills it from the base class's mArguments. On save,
 * putArguments writes the same keys back.
 */
package com.syvotia.android.client.ui.ztags;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form of a residence ztag: name, phrases and the address.
 */
public class ResidenceTypeZtagFragment extends OtherTypeZtagFragment {
    EditText mThoroughfare;
    EditText mLocality;
    EditText mPostalCode;

    public static Fragment newInstance(String ztagJson) {
        return withZtag(new ResidenceTypeZtagFragment(), ztagJson);
    }

    @Override
    protected String getStreamType() {
        return "residence";
    }

    @Override
    protected void bindArguments(View rootView) {
        // These fields are hidden in the shared layout until a residence form shows them.
        rootView.findViewById(R.id.residence_fields).setVisibility(View.VISIBLE);
        mThoroughfare = rootView.findViewById(R.id.thoroughfare);
        mLocality = rootView.findViewById(R.id.locality);
        mPostalCode = rootView.findViewById(R.id.postal_code);
        mThoroughfare.setText(DarcyUtils.optString(mArguments, "thoroughfare"));
        mLocality.setText(DarcyUtils.optString(mArguments, "locality"));
        mPostalCode.setText(DarcyUtils.optString(mArguments, "postalCode"));
        // The country spinner is shared with the vehicle form; the base class builds it and
        // preselects it.
        bindCountry(rootView);
    }

    @Override
    protected void putArguments(JSONObject arguments) throws JSONException {
        // These keys match the ones read in bindArguments, so an edited address round-trips.
        arguments.put("thoroughfare", mThoroughfare.getText().toString());
        arguments.put("locality", mLocality.getText().toString());
        arguments.put("postalCode", mPostalCode.getText().toString());
        arguments.put("countryCode", getCountryCode());
    }
}
