/*
 * Shows one delivery's job details and lets the text size of all those fields be adjusted
 * together. Data arrives through populateData as a Bundle whose "delivery" entry refreshData turns
 * into field text and row visibility. refreshData does nothing until onCreateView has looked up
 * the views, and onCreateView calls it again once they exist. Each text size is a layout default
 * in pixels plus an offset. The offset comes from the controller's saved settings when the view is
 * built, and from "FONTSIZECHANGE" local broadcasts while the fragment is resumed. The bundle and
 * the default sizes are kept in the saved instance state, so they survive recreation such as
 * rotation.
 */
package com.telmevik.mindermobile.pump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.HashMap;

/**
 * Displays Job data in tabbed interface
 */
public class PumpTabJobFragment extends Fragment {
    /** Data passed in via populateData */
    private Bundle mBundle;

    /** Broadcast receiver for local events such as being asked to increase text size */
    private BroadcastReceiver localBroadcastReceiver;

    /** Default for font sizes */
    HashMap<String, Float> defaultFieldTextSizes;

    /** Job details fields */
    TextView uiCustomerNameLabel;
    TextView uiCustomerName;
    TextView uiSiteAddressLabel;
    TextView uiSiteAddress;

    /**
     * Each optional field has a label row and a value row, and refreshData always shows or hides
     * the two together.
     */
    TableRow uiRowSiteContactLabel;
    TextView uiSiteContactLabel;
    TableRow uiRowSiteContact;
    TextView uiSiteContact;

    TableRow uiRowMixDescriptionLabel;
    TextView uiMixDescriptionLabel;
    TableRow uiRowMixDescription;
    TextView uiMixDescription;

    TableRow uiRowAdditionalItemsLabel;
    TextView uiAdditionalItemsLabel;
    TableRow uiRowAdditionalItems;
    TextView uiAdditionalItems;

    TableRow uiRowNotesLabel;
    TextView uiNotesLabel;
    TableRow uiRowNotes;
    TextView uiNotes;

    /**
     * Takes no arguments; data is supplied afterwards through populateData rather than through
     * fragment arguments.
     */
    static PumpTabJobFragment newInstance() {
        return new PumpTabJobFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save related variables that need to be persisted across changes of view orientation etc
        outState.putParcelable("Bundle", mBundle);
        // HashMap is Serializable, so the map can go into the Bundle as it is. onCreateView reads
        // it back under the same key instead of measuring the views again.
        outState.putSerializable("defaultFieldTextSizes", defaultFieldTextSizes);

        super.onSaveInstanceState(outState);
    }

    /** Set data to use to populate screen */
    public void populateData(Bundle bundle) {
        // This may run before onCreateView, while the views are still null. In that case
        // refreshData returns at once, and onCreateView fills the fields later from mBundle.
        mBundle = bundle;

        // Update fields
        refreshData();
    }

    @Override
    public void onPause() {
        // This pairs with registerReceiver in onResume, so font size broadcasts are acted on only
        // while the fragment is resumed.
        super.onPause();

        // Unregister that we are ready to receive broadcast messages
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        // Each resume creates and registers a new receiver object, which onPause then unregisters
        // through localBroadcastReceiver.
        super.onResume();

        // Register that we are ready to receive broadcast messages
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_pump_tab_job, container, false);

        // Find the various fields on screen and save for future use
        uiCustomerNameLabel = (TextView) view.findViewById(R.id.customer_name_label);
        // refreshData and setFontSizeChange use every view looked up here without a null check, so
        // each id must exist in fragment_pump_tab_job.
        uiCustomerName = (TextView) view.findViewById(R.id.customer_name);
        uiSiteAddressLabel = (TextView) view.findViewById(R.id.site_address_label);
        uiSiteAddress = (TextView) view.findViewById(R.id.site_address);
        uiRowSiteContactLabel = (TableRow) view.findViewById(R.id.row_site_contact_label);
        uiSiteContactLabel = (TextView) view.findViewById(R.id.site_contact_label);
        uiRowSiteContact = (TableRow) view.findViewById(R.id.row_site_contact);
        uiSiteContact = (TextView) view.findViewById(R.id.site_contact);
        uiRowMixDescriptionLabel = (TableRow) view.findViewById(R.id.row_mix_description_label);
        uiMixDescriptionLabel = (TextView) view.findViewById(R.id.mix_description_label);
        uiRowMixDescription = (TableRow) view.findViewById(R.id.row_mix_description);
        uiMixDescription = (TextView) view.findViewById(R.id.mix_description);
        uiRowAdditionalItemsLabel = (TableRow) view.findViewById(R.id.row_additional_items_label);
        uiAdditionalItemsLabel = (TextView) view.findViewById(R.id.additional_items_label);
        uiRowAdditionalItems = (TableRow) view.findViewById(R.id.row_additional_items);
        uiAdditionalItems = (TextView) view.findViewById(R.id.additional_items);
        uiRowNotesLabel = (TableRow) view.findViewById(R.id.row_notes_label);
        uiNotesLabel = (TextView) view.findViewById(R.id.notes_label);
        uiRowNotes = (TableRow) view.findViewById(R.id.row_notes);
        uiNotes = (TextView) view.findViewById(R.id.notes);

        // Retrieve any saved parameters
        if (savedInstanceState != null) {
            // On recreation, the stored bundle and default sizes replace whatever was set before.
            // This keeps the defaults as first measured instead of reading them from the layout
            // again.
            mBundle = savedInstanceState.getParcelable("Bundle");
            defaultFieldTextSizes = (HashMap<String, Float>) savedInstanceState.getSerializable("defaultFieldTextSizes");
        }
        else {
            // Save default font sizes
            defaultFieldTextSizes = new HashMap<>();
            // getTextSize returns pixels, which is why setFontSizeChange applies sizes with
            // COMPLEX_UNIT_PX. Each key here must match the key read in setFontSizeChange, because
            // a missing key gives a null Float that fails on unboxing there.
            defaultFieldTextSizes.put("uiCustomerNameLabel", uiCustomerNameLabel.getTextSize());
            defaultFieldTextSizes.put("uiCustomerName", uiCustomerName.getTextSize());
            defaultFieldTextSizes.put("uiSiteAddressLabel", uiSiteAddressLabel.getTextSize());
            defaultFieldTextSizes.put("uiSiteAddress", uiSiteAddress.getTextSize());
            defaultFieldTextSizes.put("uiSiteContactLabel", uiSiteContactLabel.getTextSize());
            defaultFieldTextSizes.put("uiSiteContact", uiSiteContact.getTextSize());
            defaultFieldTextSizes.put("uiMixDescriptionLabel", uiMixDescriptionLabel.getTextSize());
            defaultFieldTextSizes.put("uiMixDescription", uiMixDescription.getTextSize());
            defaultFieldTextSizes.put("uiAdditionalItemsLabel", uiAdditionalItemsLabel.getTextSize());
            defaultFieldTextSizes.put("uiAdditionalItems", uiAdditionalItems.getTextSize());
            defaultFieldTextSizes.put("uiNotesLabel", uiNotesLabel.getTextSize());
            defaultFieldTextSizes.put("uiNotes", uiNotes.getTextSize());
        }

        // Update screen with job details or wipe if no job details
        refreshData();

        // Set the user preference regarding font sizes
        try {
            // Any failure here is caught and logged, leaving the layout's own sizes in place.
            // Examples are the activity not being a MainActivity, or the controller or its
            // settings being null.
            MainActivity activity = (MainActivity) getActivity();
            PumpController controller = activity.getPumpController();
            PumpSettingsData settings = controller.settings;
            setFontSizeChange(settings.fontSizeChange);
        } catch (Exception e) {
            Log.e("ERROR", String.valueOf(e.getMessage()));
        }

        return view;
    }

    /** Register that we are ready to receive broadcast messages */
    private void registerReceiver() {
        // Configure message intents which we are prepared to receive
        IntentFilter intentFilterIntegration = new IntentFilter();
        // Only this one action is listened for, and the sender must put the offset in the
        // "changeBy" float extra.
        intentFilterIntegration.addAction("FONTSIZECHANGE");

        // Setup receiver of local broadcast intents
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch(action) {
                    case "FONTSIZECHANGE":
                        // Font size change has been requested from elsewhere
                        float fontSizeChange = intent.getFloatExtra("changeBy", 0.f);
                        // A missing "changeBy" extra reads as 0, which puts every field back to
                        // its default size.
                        setFontSizeChange(fontSizeChange);

                        break;
                }
            }
        };

        // Register the local broadcast receiver
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intentFilterIntegration);
    }

    /** Refresh data and field visibility */
    private void refreshData() {
        // uiCustomerName is only set in onCreateView, so null here means the views are not built
        // yet. The other views are set in the same pass.
        if (uiCustomerName == null) return;

        // mBundle is null until populateData is called. A missing bundle or delivery entry gives an
        // empty PumpDeliveryData, so the fields are overwritten rather than left with old values.
        PumpDeliveryData delivery = (mBundle != null) ? mBundle.getParcelable("delivery") : null;
        if (delivery == null) {
            delivery = new PumpDeliveryData();
        }

        // Populate data
        uiCustomerName.setText(delivery.CustomerName);
        // The same getters are called again below to decide which rows are shown, so a field's
        // text and its row's visibility come from the same values.
        uiSiteAddress.setText(delivery.getSiteFullAddress());
        uiSiteContact.setText(delivery.getSiteContactNameAndNumber());
        uiMixDescription.setText(delivery.getMixDescriptionIncQty());
        uiAdditionalItems.setText(delivery.getAdditionalItemsStr("\n"));
        uiNotes.setText(delivery.SiteNotes);

        // Perform logic to determine which fields to display
        boolean bSiteContact = (!Utils.isStringNullOrWhitespace(delivery.getSiteContactNameAndNumber()));
        // The customer name and site address rows are never hidden here. Each optional field's
        // label row and value row both become GONE when its text is null or only whitespace. For
        // example, notes of "   " hide both notes rows.
        boolean bMixDescription = (!Utils.isStringNullOrWhitespace(delivery.getMixDescriptionIncQty()));
        boolean bAdditionalItems = (!Utils.isStringNullOrWhitespace(delivery.getAdditionalItemsStr("\n")));
        boolean bNotes = (!Utils.isStringNullOrWhitespace(delivery.SiteNotes));

        // Control what is visible
        uiRowSiteContactLabel.setVisibility(bSiteContact ? View.VISIBLE : View.GONE);
        uiRowSiteContact.setVisibility(bSiteContact ? View.VISIBLE : View.GONE);
        uiRowMixDescriptionLabel.setVisibility(bMixDescription ? View.VISIBLE : View.GONE);
        uiRowMixDescription.setVisibility(bMixDescription ? View.VISIBLE : View.GONE);
        uiRowAdditionalItemsLabel.setVisibility(bAdditionalItems ? View.VISIBLE : View.GONE);
        uiRowAdditionalItems.setVisibility(bAdditionalItems ? View.VISIBLE : View.GONE);
        uiRowNotesLabel.setVisibility(bNotes ? View.VISIBLE : View.GONE);
        uiRowNotes.setVisibility(bNotes ? View.VISIBLE : View.GONE);
    }

    /** Set the font size change of all relevant fields */
    public void setFontSizeChange(float fontSizeChange) {

        // Adjust all relevant fields
        uiCustomerNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiCustomerNameLabel") + fontSizeChange);
        // Each size is the stored default plus the offset, not the current size plus the offset,
        // so repeated calls do not add up. With a default of 42px, an offset of 6 gives 48px on
        // every call, and -6 gives 36px. defaultFieldTextSizes must already be filled by
        // onCreateView, or these lookups fail.
        uiCustomerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiCustomerName") + fontSizeChange);
        uiSiteAddressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiSiteAddressLabel") + fontSizeChange);
        uiSiteAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiSiteAddress") + fontSizeChange);
        uiSiteContactLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiSiteContactLabel") + fontSizeChange);
        uiSiteContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiSiteContact") + fontSizeChange);
        uiMixDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiMixDescriptionLabel") + fontSizeChange);
        uiMixDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiMixDescription") + fontSizeChange);
        uiAdditionalItemsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAdditionalItemsLabel") + fontSizeChange);
        uiAdditionalItems.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAdditionalItems") + fontSizeChange);
        uiNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotesLabel") + fontSizeChange);
        uiNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotes") + fontSizeChange);
    }
}
