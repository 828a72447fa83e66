/*
 * Shows a delivery's returned-load details (product, quantity, ticket reference, arrival and
 * leaving times, optional terms and an excess-wait warning) in a dialog, and collects either a
 * signatory name and drawn signature or a refused-to-sign tick. The delivery travels in the
 * fragment arguments set by newInstance and is read back in onCreate, which must run before
 * onCreateView builds the view from it. Results leave only as local broadcasts: a saved broadcast
 * carrying the name, signature file path and refusal flag, or a cancelled broadcast from onCancel.
 * While resumed, a receiver listens for CLOSEDIALOGS and cancels the dialog; it is registered in
 * onResume and unregistered in onPause.
 */
package com.telmevik.mindermobile.quarryminder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class QuarryMinderCustomerSignatureReturnedLoadFragment extends DialogFragment {
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Unpacked from the arguments in onCreate; every value shown in onCreateView is read from it.
     */
    private QuarryMinderDeliveryData mDelivery;

    /**
     * Marks the fragment retained and stores the delivery under the "delivery" key, the same key
     * onCreate reads. A fragment built without this factory has no arguments for onCreate to read.
     */
    static QuarryMinderCustomerSignatureReturnedLoadFragment newInstance(QuarryMinderDeliveryData delivery) {
        QuarryMinderCustomerSignatureReturnedLoadFragment f = new QuarryMinderCustomerSignatureReturnedLoadFragment();
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("delivery", delivery);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelivery = getArguments().getParcelable("delivery");
        setStyleAndTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver built by the latest onResume. Each resume creates a new receiver
        // object, so this pairing leaves at most one registered.
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
        bcm.unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Sent on every cancel path: back press, the Cancel button and a CLOSEDIALOGS broadcast
        // all cancel the dialog. A successful save uses dismiss and does not reach here, and
        // touching outside is turned off in setStyleAndTitle.
        Intent i = new Intent();
        i.setAction("CUSTOMERSIGNATURERETURNEDLOADFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
    }

    /**
     * Called from onCreate, onCreateView and onResume. While getDialog() is still null only the
     * style is set; later calls also apply the title, the full-screen size on small devices and
     * the rule that an outside touch does not cancel.
     */
    public void setStyleAndTitle()
    {
        setStyle(((MainActivity)getActivity()).isSmallDevice() ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle("Returned load");
            if (getDialog().getWindow() != null ) {
                if (((MainActivity) getActivity()).isSmallDevice())
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_quarryminder_customer_get_signature_returned_load, container, false);

        setStyleAndTitle();

        final TextView uiProduct = v.findViewById(R.id.product_description);
        final TextView uiSignatureError = v.findViewById(R.id.signature_error);
        final TextView uiQuantity = v.findViewById(R.id.quantity_description);
        final TextView uiTicketRef = v.findViewById(R.id.ticket_reference);

        final LinearLayout uiSignatureSection = v.findViewById(R.id.signature_section);
        final LinearLayout uiSignatureContainer = v.findViewById(R.id.signature_container);
        final Signature uiSignature = v.findViewById(R.id.signature);
        final CheckBox uiRefusedToSign = v.findViewById(R.id.refused_to_sign);

        TextView uiTimeArrived = v.findViewById(R.id.time_arrived);
        TextView uiTimeLeft = v.findViewById(R.id.time_left);


        // Shows the substitute product only when one is set and differs from the original. With
        // ProductId 12, a ChangedToProductId of 0 or 12 shows the original name, while 15 shows
        // product 15's description from AvailChangeProducts in red.
        if (mDelivery.ChangedToProductId != 0 && mDelivery.ChangedToProductId != mDelivery.ProductId) {
            uiProduct.setText(mDelivery.AvailChangeProducts.getItemWithId(mDelivery.ChangedToProductId).Description);
            uiProduct.setTextColor(ContextCompat.getColor(getContext(),android.R.color.holo_red_dark));
        }
        else uiProduct.setText(mDelivery.Product);

        // Ticking refusal hides the signature section and unticking shows it again; the save
        // handler separately discards the name and signature while it is ticked.
        uiRefusedToSign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked){
                    uiSignatureSection.setVisibility(View.GONE);
                }
                else{
                    uiSignatureSection.setVisibility(View.VISIBLE);
                }
            }

        });

        Date delivTimeArrived = mDelivery.TimeArrivedQuarry;
        Date delivTimeLeft = mDelivery.TimeLeftQuarry;

        // waiting time starts no earlier than the site opening time on the arrival day
        if (mDelivery.SiteOpeningTime != null)
        {
            // Builds the opening time on the arrival day: the date comes from the arrival time in
            // the device time zone, and the hour and minute come from SiteOpeningTime read as GMT
            // clock fields.
            Calendar siteDate = Calendar.getInstance();
            siteDate.setTime(delivTimeArrived);

            Calendar suTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            suTime.setTime(mDelivery.SiteOpeningTime);

            siteDate.set(Calendar.HOUR_OF_DAY, suTime.get(Calendar.HOUR_OF_DAY));
            siteDate.set(Calendar.MINUTE, suTime.get(Calendar.MINUTE));
            siteDate.set(Calendar.SECOND, 0);
            Date siteOpeningTime = siteDate.getTime();
            // Example: an arrival at 06:40 with opening-time GMT fields of 07:00 gives 07:00 that
            // day, which is later, so the arrival used below becomes 07:00; an arrival at 08:10 is
            // kept.
            if (siteOpeningTime.getTime() > delivTimeArrived.getTime())
                delivTimeArrived = siteOpeningTime;

        }
        Date delivTimeLeftQuarry = mDelivery.TimeLeftQuarry;
        // Minutes on site use the possibly adjusted arrival and truncate. Arrival 07:00 and
        // leaving 08:25:40 give 5140 seconds, which is 85 minutes.
        long s = (delivTimeLeftQuarry.getTime() - delivTimeArrived.getTime()) / 1000;
        long totalTimeOnSiteInMins = s / 60;
        // The excess-wait warning stays visible only when a free wait time is set and exceeded.
        // FreeWaitTime 60 with 85 minutes keeps it, while FreeWaitTime 0 or a 50-minute stay hides
        // it. Leaving before the adjusted arrival gives a negative value, which also hides it.
        if (mDelivery.FreeWaitTime != 0 && totalTimeOnSiteInMins > mDelivery.FreeWaitTime)
            {;}
        else
        {
            TextView wt = v.findViewById(R.id.excess_wait_warning);
            wt.setVisibility(View.GONE);
        }

        final TextView uiTermsAndConditions = v.findViewById(R.id.terms_and_conditions);
        if (Utils.stringHasValue(mDelivery.CustomerTermsAndConditionsReturnedLoad))
            uiTermsAndConditions.setText(mDelivery.CustomerTermsAndConditionsReturnedLoad);
        else uiTermsAndConditions.setVisibility(View.GONE);


        uiQuantity.setText(mDelivery.getQuantityStr());
        // The adjusted arrival is displayed, so the shown time matches the one used in the wait
        // check.
        String sTimeArrived = Utils.getFormattedTime(delivTimeArrived).toString();
        String sTimeLeft = Utils.getFormattedTime(delivTimeLeft).toString();

        uiTimeArrived.setText(sTimeArrived);
        uiTimeLeft.setText(sTimeLeft);

        uiTicketRef.setText(mDelivery.GetTicketDisplay());

        final EditText uiName = v.findViewById(R.id.name_signature);

        MainActivity ma = (MainActivity)getActivity();
        // Prefills the name from the delivery's site signature name only when the controller
        // setting enables it; the field stays editable.
        if (ma.getQMController().defaultSignatureNames())
            uiName.setText(mDelivery.SiteSignatureName);

        final LinearLayout sigContainer = uiSignatureContainer;
        final TextView sigError = uiSignatureError;

        Button clearSigButton = v.findViewById(R.id.clear_signature_button);

        clearSigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uiSignature.clear();
            }
        });

        Button cancelButton = v.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancels rather than dismisses, so onCancel sends the cancelled broadcast.
                getDialog().cancel();
            }
        });

        Button saveButton = v.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String signatoryName = uiName.getText().toString();
                // The signature file is fetched even when refusal is ticked. Only a non-null file
                // with a non-empty absolute path counts as a signature.
                File signatureFile = uiSignature.GetSignatureFile(sigContainer);
                String signatureFilePath = null;
                if (signatureFile != null && signatureFile.getAbsolutePath().length()>0)
                    signatureFilePath = signatureFile.getAbsolutePath();
                // Refusal skips both checks and sends a null name and a null path.
                if (uiRefusedToSign.isChecked())
                {
                    signatoryName = null;
                    signatureFilePath = null; //if they have ticked refused, ignore signature
                }
                else
                {
                    // Names of two characters or fewer are rejected, spaces included: "Al" fails
                    // and "Ann" passes. Each failed check returns early and leaves the dialog
                    // open.
                    if (signatoryName.length() <= 2) {
                        uiName.setError(getString(R.string.invalidSignatoryName));
                        uiName.requestFocus();
                        return;
                    }
                    // The name is checked first, so a short name together with a missing signature
                    // shows only the name error.
                    if (signatureFilePath == null) {
                        sigError.setVisibility(View.VISIBLE);
                        sigError.setText(R.string.invalidSignature);
                        return;
                    }
                }
                // Listeners receive refusedToSign as a boolean, and the name and path as strings
                // that are both null when refused.
                Intent i = new Intent();
                i.setAction("CUSTOMERSIGNATURERETURNEDLOADFRAGMENTSAVED");
                i.putExtra("refusedToSign", uiRefusedToSign.isChecked());
                i.putExtra("signatoryName", signatoryName);
                i.putExtra("actualSignatureFilePath", signatureFilePath);
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
                // dismiss does not call onCancel, so no cancelled broadcast follows a save.
                dismiss();
            }
        });
        if (((MainActivity)getActivity()).isSmallDevice())
        {
            Utils.setSmallDeviceFocusHint(uiName);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep a retained dialog from being dismissed when the view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Builds a fresh receiver that handles only CLOSEDIALOGS by cancelling the dialog, which in
     * turn sends the cancelled broadcast through onCancel. The field is overwritten so that
     * onPause unregisters this instance.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String ir = intent.getAction();
                switch (ir)
                {
                    case "CLOSEDIALOGS":
                        getDialog().cancel();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver,
                intentFilter);
    }



}
