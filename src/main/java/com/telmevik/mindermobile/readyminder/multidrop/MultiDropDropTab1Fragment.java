/*
 * Shows one drop's customer, address, contact, order reference and notes, read from a Bundle
 * holding 'multiDropData' and 'dropData' parcelables. populateData stores the bundle and redraws.
 * onCreateView binds the views, then either records each field's starting text size or restores
 * those sizes and the bundle from saved state. While the fragment is resumed, a local broadcast
 * receiver listens for 'FONTSIZECHANGE' and resizes each field to its recorded size plus the
 * broadcast amount. refreshData does nothing until the views are bound, so populateData may be
 * called before or after the view is created.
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
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.HashMap;

/**
 * Class to manage the display of delivery data in the tab fragment
 */
public class MultiDropDropTab1Fragment extends Fragment {

    /**
     * The last bundle passed to populateData or restored from saved state; refreshData reads it.
     */
    private Bundle mBundle;
    /**
     * A new receiver is created in each onResume; this field holds the instance that onPause must
     * unregister.
     */
    private BroadcastReceiver localBroadcastReceiver;



    TextView uiNameLabel;
    TextView uiName;
    TextView uiCustomerReferenceLabel;
    TextView uiCustomerReference;
    TextView uiContactNameLabel;
    TextView uiContactName;
    TextView uiAddressLabel;
    TextView uiAddress;
    TableRow uiNotesLabelRow;
    TextView uiNotesLabel;
    TableRow uiNotesRow;
    TextView uiNotes;

    /**
     * Starting text size in pixels for each field, keyed by the field's name; font changes are
     * applied relative to these and never to the current size.
     */
    HashMap<String, Float> defaultFieldTextSizes;

    static MultiDropDropTab1Fragment newInstance() {
        return new MultiDropDropTab1Fragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bundle and the recorded base sizes so a recreated fragment keeps the same data
        // and the same baseline for scaling.
        outState.putParcelable("Bundle", mBundle);
        outState.putSerializable("defaultFieldTextSizes", defaultFieldTextSizes);
        super.onSaveInstanceState(outState);
    }

    /**
     * Method called to set the delivery data bundle
     * @param bundle {@link Bundle} containing delivery data and other data needed for display
     */
    public void populateData (Bundle bundle){

        mBundle = bundle;
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registration in onResume, so font broadcasts reach the fragment only while it
        // is resumed; changes sent while paused are not applied.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

//-------------------------------------------------------------------
// Name: onCreateView()
// Description: Standard android framework override
//-------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_readyminder_multidrop_drop_tab_1, container, false);

        uiNameLabel = view.findViewById(R.id.Name_Label);
        uiName = view.findViewById(R.id.Name);
        uiAddressLabel = view.findViewById(R.id.Address_Label);
        uiAddress = view.findViewById(R.id.Address);
        uiContactNameLabel = view.findViewById(R.id.ContactName_Label);
        uiContactName = view.findViewById(R.id.ContactName);
        uiCustomerReferenceLabel = view.findViewById(R.id.CustomerReference_Label);
        uiCustomerReference = view.findViewById(R.id.CustomerReference);
        uiNotesLabelRow = view.findViewById(R.id.Notes_label_row);
        uiNotesLabel = view.findViewById(R.id.Notes_Label);
        uiNotesRow = view.findViewById(R.id.Notes_row);
        uiNotes = view.findViewById(R.id.Notes);

        // On recreation the base sizes come from saved state instead of being measured again from
        // the newly inflated views.
        if (savedInstanceState != null) {
            mBundle = (Bundle)savedInstanceState.getParcelable("Bundle");
            defaultFieldTextSizes = (HashMap) savedInstanceState.getSerializable("defaultFieldTextSizes");
        } else {
            defaultFieldTextSizes = new HashMap<>();
            // getTextSize returns pixels, which is why setFontSizeChange uses COMPLEX_UNIT_PX.
            defaultFieldTextSizes.put("uiNameLabel", uiNameLabel.getTextSize());
            defaultFieldTextSizes.put("uiName", uiName.getTextSize());
            defaultFieldTextSizes.put("uiCustomerReferenceLabel", uiCustomerReferenceLabel.getTextSize());
            defaultFieldTextSizes.put("uiCustomerReference", uiCustomerReference.getTextSize());
            defaultFieldTextSizes.put("uiContactNameLabel", uiContactNameLabel.getTextSize());
            defaultFieldTextSizes.put("uiContactName", uiContactName.getTextSize());
            defaultFieldTextSizes.put("uiAddressLabel", uiAddressLabel.getTextSize());
            defaultFieldTextSizes.put("uiAddress", uiAddress.getTextSize());
            defaultFieldTextSizes.put("uiNotesLabel", uiNotesLabel.getTextSize());
            defaultFieldTextSizes.put("uiNotes", uiNotes.getTextSize());

        }

        // Draws any bundle already supplied; a populateData call made before this point returned
        // early.
        refreshData();

        return view;
    }

    /**
     * Method to register receivers for font size change messages
     */
    private void registerReceiver(){

        // Create an IntentFilter instance.
        IntentFilter intentFilter = new IntentFilter();

        // Add font size change action.
        intentFilter.addAction("FONTSIZECHANGE");

        // Set broadcast receiver class instance.
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                switch (action){

                    case "FONTSIZECHANGE":
                        // A missing changeBy extra reads as 0, which puts every field back to its
                        // base size.
                        float change = intent.getFloatExtra("changeBy", 0);
                        setFontSizeChange(change);
                        break;
                }

            }
        };

        // Register the broadcast receiver with the intent filter object.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intentFilter);


    }
//-------------------------------------------------------------------
// Name: refreshData()
// Description: Called when data has been set in the bundle to set
// each data value on the UI
//-------------------------------------------------------------------
    private void refreshData() {

      // uiName is bound in onCreateView, so null here means no view exists yet and drawing waits
      // for onCreateView.
      if (uiName == null){
          return;
      }

      MultiDropData multiDropData = mBundle.getParcelable("multiDropData");
      MultiDropDropData multiDropDropData =  mBundle.getParcelable("dropData");

      // Missing parcelables are replaced with empty objects so the fields below are still set.
      if ( multiDropData == null) multiDropData = new MultiDropData();
      if ( multiDropDropData == null) multiDropDropData = new MultiDropDropData();

      uiName.setText(multiDropDropData.CustomerAccountName);
      uiAddress.setText(multiDropDropData.getSiteAddress(false,true));
      String contactName = Utils.emptyIfNull(multiDropDropData.SiteContact);
      String contactTel = multiDropDropData.SiteTelNum;
      // The phone number is appended only when it has non-blank text; for example, contact 'Site
      // office' with tel '555 0100' gives 'Site office (555 0100)'.
      if ( contactTel != null && !contactTel.trim().isEmpty()) {
          contactName += " ("+contactTel+")";
      }
      uiContactName.setText(contactName);
      uiCustomerReference.setText(multiDropDropData.CustomerOrderNum);

      // The notes rows are hidden unless the run is load-cell or volumetric; the notes text is set
      // in either case.
      if (!multiDropData.isLoadCellOrVolumetric()) {
          uiNotesLabelRow.setVisibility(View.GONE);
          uiNotesRow.setVisibility(View.GONE);
      }
      uiNotes.setText(multiDropDropData.DropNotes);
    }

    /**
     * Sets each field to its base size plus change, so changes do not add up: two broadcasts of 2
     * leave a field at base plus 2, not plus 4, and a change of -2 on a 30px base gives 28px.
     */
    public void setFontSizeChange(float change) {

            uiNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNameLabel") + change);
            uiName.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiName") + change);

            uiContactNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContactNameLabel") + change);
            uiContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContactName") + change);

            uiAddressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAddressLabel") + change);
            uiAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAddress") + change);

            uiCustomerReferenceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiCustomerReferenceLabel") + change);
            uiCustomerReference.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiCustomerReference") + change);

            uiNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotesLabel") + change);
            uiNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotes") + change);


    }

}
