/*
 * Extends the "other" ztag form with a registration number and its country. bindArguments fills
 * them from mArguments, and putArguments writes them back under the same keys.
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
 * Form of a vehicle ztag: name, phrases, registration number and its country.
 */
public class VehicleTypeZtagFragment extends OtherTypeZtagFragment {
    EditText mRegistrationNumber;

    public static Fragment newInstance(String ztagJson) {
        return withZtag(new VehicleTypeZtagFragment(), ztagJson);
    }

    @Override
    protected String getStreamType() {
        return "vehicle";
    }

    @Override
    protected void bindArguments(View rootView) {
        mRegistrationNumber = rootView.findViewById(R.id.registration_number);
        // The field is hidden in the shared layout until this form shows it.
        mRegistrationNumber.setVisibility(View.VISIBLE);
        mRegistrationNumber.setText(DarcyUtils.optString(mArguments, "registrationNumber"));
        bindCountry(rootView);
    }

    @Override
    protected void putArguments(JSONObject arguments) throws JSONException {
        arguments.put("registrationNumber", mRegistrationNumber.getText().toString());
        // The code is read from the spinner position set up by bindCountry.
        arguments.put("countryCode", getCountryCode());
    }
}
