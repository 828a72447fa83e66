/*
 * Shows the second tab of a multi-drop delivery: the drop's pod numbers, the product quantity
 * description and the drop notes, all read from a Bundle holding "multiDropData" and "dropData".
 * The Bundle arrives through populateData or is restored from saved state in onCreateView. Both
 * paths end in refreshData, which does nothing until the views exist. The text size each view had
 * when first inflated is kept in defaultFieldTextSizes. While the fragment is resumed, a local
 * "FONTSIZECHANGE" broadcast resizes every field to that size plus the broadcast offset, so
 * repeated changes never add up.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.R;

import java.util.HashMap;

public class MultiDropDropTab2Fragment extends Fragment {

    // region Variables
    private Bundle mBundle;

    /**
     * Label and value views are bound in onCreateView and stay null until then; refreshData checks
     * uiProductDescription to detect this.
     */
    TextView uiPodNumbersLabel;
    TextView uiPodNumbers;
    TextView uiProductDescriptionLabel;
    TextView uiProductDescription;
    TextView uiNotesLabel;
    TextView uiNotes;

    //endregion

    //region Private BroadcastReceiver localBroadcastReceiver;
    private BroadcastReceiver localBroadcastReceiver;
    // endregion

    // region HashMap<String, Float> defaultFieldTextSizes
    HashMap<String, Float> defaultFieldTextSizes;
    // endregion

    //region static MultiDropDropTab2Fragment newInstance()
    static MultiDropDropTab2Fragment newInstance() {
        return new MultiDropDropTab2Fragment();
    }
    //endregion

    //region public void onSaveInstanceState(Bundle outState)

    @Override
    public void onSaveInstanceState(Bundle outState) {
         // Saves the data Bundle and the baseline text sizes, so a recreated fragment can fill its
         // fields again and apply font offsets to the original sizes.
         outState.putParcelable("Bundle", mBundle);
         outState.putSerializable("defaultFieldTextSizes", defaultFieldTextSizes);
         super.onSaveInstanceState(outState);
    }

    //endregion

    //region public void populateData(Bundle bundle)
    public void populateData(Bundle bundle) {
        // The Bundle is stored before refreshing, so if the views are not yet inflated the refresh
        // returns at once and onCreateView shows the data later.
        mBundle = bundle;
        refreshData();
    }
    //endregion

    //region Lifecycle and Create Onverrides

    //region public void onPause()
    @Override public void onPause() {
        super.onPause();
        // Unregistering here pairs with registerReceiver in onResume, so font broadcasts reach
        // this fragment only while it is resumed; each resume creates a new receiver object.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }
    //endregion

    //region public void onResume()

    @Override public void onResume() {
        super.onResume();
        registerReceiver();
    }

    //endregion

    //region public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_readyminder_multidrop_drop_tab_2, container, false);

        uiPodNumbersLabel = (TextView) view.findViewById(R.id.PodNumbers_Label);
        uiPodNumbers = (TextView) view.findViewById(R.id.PodNumbers);

        uiProductDescriptionLabel = (TextView) view.findViewById(R.id.ProductDescription_Label);
        uiProductDescription = (TextView) view.findViewById(R.id.ProductDescription);

        uiNotesLabel = (TextView) view.findViewById(R.id.Notes_Label);
        uiNotes = (TextView) view.findViewById(R.id.Notes);


        // On recreation the data Bundle and the baseline sizes are both restored from saved state.
        // Otherwise the baselines are read from the newly inflated layout, keyed by field name.
        if (savedInstanceState != null) {
            mBundle = (Bundle) savedInstanceState.getParcelable("Bundle");
            defaultFieldTextSizes = (HashMap<String, Float>) savedInstanceState.getSerializable("defaultFieldTextSizes");
        } else {
            // These keys must match the ones setFontSizeChange reads, and getTextSize gives
            // pixels, which matches the COMPLEX_UNIT_PX used there.
            defaultFieldTextSizes = new HashMap<>();
            defaultFieldTextSizes.put("uiPodNumbersLabel", uiPodNumbersLabel.getTextSize());
            defaultFieldTextSizes.put("uiPodNumbers", uiPodNumbers.getTextSize());
            defaultFieldTextSizes.put("uiProductDescriptionLabel", uiProductDescriptionLabel.getTextSize());
            defaultFieldTextSizes.put("uiProductDescription", uiProductDescription.getTextSize());
            defaultFieldTextSizes.put("uiNotesLabel", uiNotesLabel.getTextSize());
            defaultFieldTextSizes.put("uiNotes", uiNotes.getTextSize());
        }
        refreshData();
        return view;
    }
    //endregion

    //endregion

    //region Refresh
    public void refreshData() {
        // The views are null before onCreateView, so a populateData call made before inflation
        // only stores the Bundle.
        if (uiProductDescription == null) return;

        MultiDropData multiDropData = mBundle.getParcelable("multiDropData");
        MultiDropDropData dropData = mBundle.getParcelable("dropData");
        // Missing parcelables are replaced by empty objects, so the description call and the bin
        // loop below still run.
        if (multiDropData == null) {
            multiDropData = new MultiDropData();
        }
        if (dropData == null) {
            dropData = new MultiDropDropData();
        }
        String productDescription = multiDropData.getQuantityDescription(dropData);
        // toSet is the separator: empty before the first appended bin and "/" after it. Bins 3, 5
        // and 7 with non-zero requested quantities give "3/5/7". Bins with RequestedQty 0 are
        // skipped, and if none qualify the text is empty.
        String toSet = "";
        StringBuilder podNumbersString = new StringBuilder();
        for (MultiDropDropBinData bin:dropData.DropBins) {
            if (bin.RequestedQty != 0) {
                podNumbersString.append(toSet).append(bin.BinNumber);
                toSet = "/";

            }
        }
        uiPodNumbers.setText(podNumbersString.toString());

        uiProductDescription.setText(productDescription);
        uiNotes.setText(dropData.DropNotes);
    }
    //endregion

    //region Fontsize
    private void registerReceiver() {

        // Filter to receive broadcast messages.
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is in the filter, so the switch below receives no other.
        intentFilter.addAction("FONTSIZECHANGE");

        // Create and link to local broadcast reciever.
        localBroadcastReceiver =
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(
                            Context context, Intent intent) {

                        String strAction = intent.getAction();

                        switch (strAction) {

                            case "FONTSIZECHANGE":
                                // If the extra is missing the offset is 0, which sets each field
                                // back to its baseline size.
                                float changeBy = intent.getFloatExtra("changeBy", 0f);
                                setFontSizeChange(changeBy);
                                break;
                        }
                    }
                };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver,
                intentFilter);
    }

    //region public void setFontSizeChange(float changeBy)
    public void setFontSizeChange(float changeBy) {
        // Each size is the baseline plus changeBy in pixels, not the current size plus changeBy.
        // An offset of 4 on a 40px baseline gives 44px however many broadcasts came before.
        uiPodNumbersLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiPodNumbersLabel") + changeBy);
        uiPodNumbers.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiPodNumbers") + changeBy);
        uiProductDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDescriptionLabel") + changeBy);
        uiProductDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDescription") + changeBy);
        uiNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotesLabel") + changeBy);
        uiNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotes") + changeBy);

    }
    //endregion

    //endregion
}
