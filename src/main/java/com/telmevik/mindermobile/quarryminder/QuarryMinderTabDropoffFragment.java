/*
 * Shows the dropoff details of one delivery: name, contract number, address, requested time, cash
 * price, contact and notes. The delivery comes from a Bundle under the key "delivery". Data
 * arrives through populateData, which the pager adapter calls, and refreshData draws it once the
 * views exist; onCreateView draws again, so data handed over before the view was built still
 * appears. Text sizes are each field's recorded default plus a pixel offset, taken from the
 * controller settings at creation and later from local FONTSIZECHANGE broadcasts, which are
 * received only between onResume and onPause.
 */
package com.telmevik.mindermobile.quarryminder;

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

public class QuarryMinderTabDropoffFragment extends Fragment {

    TextView uiName;
    TextView uiNameLabel;
    TableRow uiContractNumberRow;
    TextView uiContractNumberLabel;
    TextView uiContractNumber;
    TableRow uiRequestedTimeRow;
    TextView uiRequestedTime;
    TextView uiAddress;
    TextView uiAddressLabel;
    TextView uiCashPrice;
    TextView uiCashPriceLabel;
    TableRow uiCashPriceRow;
    TextView uiContactName;
    TextView uiContactNameLabel;
    TableRow uiContactRow;
    TextView uiNotes;
    TextView uiNotesLabel;
    /**
     * The Bundle last passed to populateData or restored from saved state. refreshData reads the
     * delivery from it, so it must be set before refreshData runs with views present.
     */
    private Bundle mBundle;
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Each field's text size in pixels as first inflated, keyed by the field's name. Offsets are
     * always added to these values, not to the current size, so repeated changes don't pile up.
     * For example, a default of 42px with a change of 6 gives 48, and a later change of 0 returns
     * it to 42.
     */
    HashMap<String, Float> defaultFieldTextSizes;

    static QuarryMinderTabDropoffFragment newInstance() {
        QuarryMinderTabDropoffFragment f = new QuarryMinderTabDropoffFragment();

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves both the delivery bundle and the default sizes, so a recreated fragment still has
        // its data and the same base sizes to add offsets to.
        outState.putParcelable("Bundle", mBundle);
        outState.putSerializable("defaultFieldTextSizes", defaultFieldTextSizes);
        super.onSaveInstanceState(outState);
    }

    public void populateData(Bundle bundle) {
        // Stored first so that, if the view isn't built yet, onCreateView can still draw it later;
        // refreshData returns early while uiName is null.
        mBundle = bundle;
        refreshData();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume, so a receiver is registered only while the
        // fragment is resumed. Clearing the field drops the reference to the receiver that was
        // just unregistered.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
        localBroadcastReceiver = null;
    }
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quarryminder_tab_dropoff, container, false);
        uiNameLabel = v.findViewById(R.id.Name_Label);
        uiName = v.findViewById(R.id.Name);
        uiContractNumberRow = v.findViewById(R.id.ContractNumberRow);
        uiContractNumberLabel = v.findViewById(R.id.ContractNumber_Label);
        uiContractNumber = v.findViewById(R.id.ContractNumber);
        uiAddressLabel = v.findViewById(R.id.Address_Label);
        uiAddress = v.findViewById(R.id.Address);
        uiRequestedTimeRow = v.findViewById(R.id.RequestedTimeRow);
        uiRequestedTime = v.findViewById(R.id.RequestedTime);
        uiCashPriceRow = v.findViewById(R.id.CashPriceRow);
        uiCashPriceLabel = v.findViewById(R.id.CashPrice_Label);
        uiCashPrice = v.findViewById(R.id.CashPrice);
        uiContactRow = v.findViewById(R.id.ContactRow);
        uiContactNameLabel = v.findViewById(R.id.ContactName_Label);
        uiContactName = v.findViewById(R.id.ContactName);
        uiNotesLabel = v.findViewById(R.id.Notes_Label);
        uiNotes = v.findViewById(R.id.Notes);

        // With saved state, the bundle and default size map come back from onSaveInstanceState.
        // Otherwise the sizes are read from the freshly inflated views before any offset is
        // applied, so they hold the layout's own sizes.
        if(savedInstanceState != null) {
            mBundle = savedInstanceState.getParcelable("Bundle");
            defaultFieldTextSizes = (HashMap<String, Float>) savedInstanceState.getSerializable("defaultFieldTextSizes");
        } else {
            defaultFieldTextSizes = new HashMap<>();
            defaultFieldTextSizes.put("uiNameLabel", uiNameLabel.getTextSize());
            defaultFieldTextSizes.put("uiName", uiName.getTextSize());
            defaultFieldTextSizes.put("uiContractNumberLabel", uiContractNumberLabel.getTextSize());
            defaultFieldTextSizes.put("uiContractNumber", uiContractNumber.getTextSize());
            defaultFieldTextSizes.put("uiAddressLabel", uiAddressLabel.getTextSize());
            defaultFieldTextSizes.put("uiAddress", uiAddress.getTextSize());
            defaultFieldTextSizes.put("uiCashPriceLabel", uiCashPriceLabel.getTextSize());
            defaultFieldTextSizes.put("uiCashPrice", uiCashPrice.getTextSize());
            defaultFieldTextSizes.put("uiContactNameLabel", uiContactNameLabel.getTextSize());
            defaultFieldTextSizes.put("uiContactName", uiContactName.getTextSize());
            defaultFieldTextSizes.put("uiNotesLabel", uiNotesLabel.getTextSize());
            defaultFieldTextSizes.put("uiNotes", uiNotes.getTextSize());
        }
        // Runs after the views are found, so a bundle set through populateData before the view
        // existed is drawn now.
        refreshData();
        // Applies the stored offset from the activity's controller. Any exception, for example a
        // ClassCastException if the host isn't a MainActivity, is logged under the tag ERROR and
        // the layout sizes stay.
        try {
            setFontSizeChange(((MainActivity) getActivity()).getQMController().settings.fontSizeChange);
        } catch (Exception ex) {
            Log.e("ERROR", String.valueOf(ex.getMessage()));
        }
        return v;
    }
    /**
     * Builds a new receiver on each call from onResume. The changeBy extra is the pixel offset, 0
     * if absent, and it replaces any earlier offset rather than adding to it.
     */
    private void registerReceiver() {
        IntentFilter mStatusIntentFilter = new IntentFilter();
        mStatusIntentFilter.addAction("FONTSIZECHANGE"); // types are: FONTSIZECHANGE

        this.localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                switch(intentAction) {
                    case "FONTSIZECHANGE":
                        float fontSizeChange = intent.getFloatExtra("changeBy", 0);
                        setFontSizeChange(fontSizeChange);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext())
                .registerReceiver(this.localBroadcastReceiver, mStatusIntentFilter);
    }
    /**
     * Returns early until onCreateView has found the views. If the bundle holds no delivery, an
     * empty QuarryMinderDeliveryData is shown instead.
     */
    private void refreshData() {
        if(uiName == null)
            return;
        QuarryMinderDeliveryData delivery;
        delivery = mBundle.getParcelable("delivery");
        if(delivery == null)
            delivery = new QuarryMinderDeliveryData();
        uiName.setText(delivery.DropoffName);
        // The cash price row is shown only for CashDelivery customers, but the price text below is
        // set either way.
        if((delivery.getCashCustomerType() == QuarryMinderDeliveryData.CashCustomerTypes.CashDelivery)) {
            uiCashPriceRow.setVisibility(View.VISIBLE);
        } else {
            uiCashPriceRow.setVisibility(View.GONE);
        }
        // A delivery that has no ticket yet shows a waiting message instead of a price. Otherwise
        // the gross price is formatted to two decimals in the default locale, e.g. 125.5 becomes
        // "125.50".
        if(delivery.isDelivery() && !delivery.HasTicket()) {
            uiCashPrice.setText("Awaiting ticket details");
        } else
        {
            uiCashPrice.setText(String.format("%.2f", delivery.CashPriceGross));
        }
        // The contract number row appears only for Muckaway jobs whose contract number has
        // non-blank text; the text itself is set regardless.
        uiContractNumberRow.setVisibility((delivery.DeliveryType== QuarryMinderDeliveryData.DeliveryTypes.Muckaway && delivery.ContractNumber!=null && !delivery.ContractNumber.trim().isEmpty()) ? View.VISIBLE : View.GONE);
        uiContractNumber.setText(delivery.ContractNumber);

        uiAddress.setText(delivery.getDropoffFullAddress());
        // The requested time is shown only for the Delivery type and only when
        // Utils.stringHasValue accepts it; otherwise the row is hidden and its text left as it
        // was.
        boolean showRequestedTime = (Utils.stringHasValue(delivery.RequestedTime) && delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.Delivery);
        uiRequestedTimeRow.setVisibility(showRequestedTime ? View.VISIBLE : View.GONE);
        if(showRequestedTime)
            uiRequestedTime.setText(delivery.RequestedTime);
        // A non-blank number is wrapped in brackets after the name, e.g. name "Gate" and number
        // "0123" give "Gate (0123)". A blank number is appended unchanged.
        String contactNumber = delivery.DropoffContactNumber.trim().isEmpty()? delivery.DropoffContactNumber : " ("+delivery.DropoffContactNumber+")";
        String fullContact = delivery.DropoffContactName + contactNumber;
        uiContactName.setText(fullContact);
        // The contact row hides when the combined name and number text has no value according to
        // Utils.stringHasValue.
        uiContactRow.setVisibility(Utils.stringHasValue(fullContact) ? View.VISIBLE : View.GONE);

        uiNotes.setText(delivery.DropoffNotes);
    }
    /**
     * Sets each listed field to its recorded default size plus fontSizeDiff, in pixels, so 0
     * restores the defaults and a negative value shrinks text. It needs onCreateView to have run
     * first, since the views and defaultFieldTextSizes are null before then.
     */
    public void setFontSizeChange(float fontSizeDiff)
    {
        uiNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiNameLabel") + fontSizeDiff));
        uiName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiName") + fontSizeDiff));
        uiContractNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContractNumberLabel") + fontSizeDiff));
        uiContractNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContractNumber") + fontSizeDiff));
        uiContactNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContactNameLabel") + fontSizeDiff));
        uiContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContactName") + fontSizeDiff));

        uiAddressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiAddressLabel") + fontSizeDiff));
        uiAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiAddress") + fontSizeDiff));
        uiCashPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiCashPriceLabel") + fontSizeDiff));
        uiCashPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiCashPrice") + fontSizeDiff));
        uiContactNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContactNameLabel") + fontSizeDiff));
        uiContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiContactName") + fontSizeDiff));
        uiNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiNotesLabel") + fontSizeDiff));
        uiNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (defaultFieldTextSizes.get("uiNotes") + fontSizeDiff));
    }

}
