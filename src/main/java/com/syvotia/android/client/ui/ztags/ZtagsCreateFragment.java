/*
 * Shows three buttons that open an empty residence, vehicle or other ztag form. Passing null to
 * newInstance puts each form in create mode.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

/**
 * Picks the kind of the new ztag and opens its form, empty, on top of this screen.
 */
public class ZtagsCreateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ztags_create, container, false);
        ((TextView) rootView.findViewById(R.id.title)).setTypeface(ZynappStyle.FontRegular());
        rootView.findViewById(R.id.create_residence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null ztag JSON makes the form create rather than edit.
                showForm(ResidenceTypeZtagFragment.newInstance(null));
            }
        });
        rootView.findViewById(R.id.create_vehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForm(VehicleTypeZtagFragment.newInstance(null));
            }
        });
        rootView.findViewById(R.id.create_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForm(OtherTypeZtagFragment.newInstance(null));
            }
        });
        return rootView;
    }

    private void showForm(Fragment form) {
        // Added to the back stack, so Back from the form returns here.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, form).addToBackStack(null).commit();
    }
}
