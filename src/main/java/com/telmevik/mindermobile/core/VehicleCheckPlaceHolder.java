package com.telmevik.mindermobile.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.R;

/**
 * Fills the fragment panel with a waiting view while a vehicle checklist loads. It is opaque and
 * takes every touch, as it may be added on top of a product screen.
 */
public class VehicleCheckPlaceHolder extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.core_vehiclecheck_placeholder, container, false);
    }
}
