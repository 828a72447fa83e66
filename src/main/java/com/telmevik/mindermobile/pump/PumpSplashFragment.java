package com.telmevik.mindermobile.pump;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.R;

/**
 * Waiting screen that PumpController shows while it has no delivery to show.
 */
public class PumpSplashFragment extends Fragment {

    public PumpSplashFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pump_splash, container, false);
    }
}
