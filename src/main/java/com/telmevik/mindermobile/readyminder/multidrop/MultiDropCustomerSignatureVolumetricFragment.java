/*
 * Shows a dialog in which the driver records a multi-drop delivery (quantity delivered, water
 * added, slip number) and then takes the customer's name and signature. newInstance packs the
 * schedule and drop into the arguments, onCreate unpacks them, and onCreateView fills the view
 * from the drop's first bin and wires up the buttons. Ticking the details-completed box runs
 * setDetailsCompleted, which checks the entries, locks them and reveals the signature section;
 * clearing the signature undoes that. Results leave only by local broadcast:
 * CUSTOMERSIGNATUREFRAGMENTSAVED with the entered values on save, and
 * CUSTOMERSIGNATUREFRAGMENTCANCELLED on cancel.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DecimalInputFilter;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;
import java.util.Date;

public class MultiDropCustomerSignatureVolumetricFragment extends DialogFragment
{

    /**
     * Built anew by registerReceiver on each resume and unregistered in onPause, so this field
     * must hold the instance that was last registered.
     */
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Both drop fields are unpacked from the arguments in onCreate, and onCreateView reads both,
     * so they must be set before the view is built.
     */
    private MultiDropData mMultiDropData;
    private MultiDropDropData mDropData;
    /**
     * The views from here down are fields rather than locals because setDetailsCompleted and the
     * listeners read and lock them after onCreateView has returned.
     */
    EditText uiQtyDelivered;
    EditText uiWaterAddedLitres;
    EditText uiSlipNumber;
    CheckBox uiWaterAuthorised;
    CheckBox uiDetailsCompleted;
    /**
     * Made visible only when setDetailsCompleted(true) succeeds, so a signature can be given only
     * once the delivery details are locked.
     */
    LinearLayout uiSignatureSection;

    public MultiDropCustomerSignatureVolumetricFragment()
    {
    }

    /**
     * Passes both data objects as parcelables in the arguments bundle so the framework can
     * recreate the fragment with them; setRetainInstance keeps this instance across configuration
     * changes.
     */
    static MultiDropCustomerSignatureVolumetricFragment newInstance(MultiDropData multiDropData, MultiDropDropData dropData)
    {
        MultiDropCustomerSignatureVolumetricFragment fragment = new MultiDropCustomerSignatureVolumetricFragment();
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putParcelable("multiDropData", multiDropData);
        args.putParcelable("dropData", dropData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mMultiDropData = getArguments().getParcelable("multiDropData");
        mDropData = getArguments().getParcelable("dropData");
        setStyleAndTitle();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with registerReceiver in onResume, so the receiver is registered only while the
        // dialog is in the foreground.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Runs whenever the dialog is cancelled, including from the cancel button, so listeners
        // learn that no signature was saved.
        Intent i = new Intent();
        i.setAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
    }

    /**
     * Called from onCreate, onCreateView and onResume. setStyle affects only a dialog not yet
     * created, so the early calls decide the style; once getDialog() is non-null, the later calls
     * set the title and, on small devices, stretch the window to fill the screen.
     */
    public void setStyleAndTitle()
    {
        int style;
        boolean isSmallDevice = ((MainActivity) getActivity()).isSmallDevice();

        style = isSmallDevice ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL;
        setStyle(style, getTheme());

        if (getDialog() != null)
        {
            getDialog().setTitle(R.string.QuarryMinderDropOffSignatureDialogTitle);

            if (getDialog().getWindow() != null)
            {
                if (isSmallDevice)
                    getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.dialog_readyminder_multidrop_customer_signature_volumetric, container, false);
        // Assumes the drop has at least one bin and shows and edits only the first one; its
        // product is found through the bin's ProductId.
        MultiDropDropBinData dropBinData = mDropData.DropBins.get(0);
        MultiDropBinData binData = mMultiDropData.Bins.getItemWithId(dropBinData.BinId);
        MultiDropProductData productData = mMultiDropData.Products.getItemWithId(binData.ProductId);

        setStyleAndTitle();

        final LinearLayout sigContainer = (LinearLayout) view.findViewById(R.id.signature_container);
        final Signature signature = (Signature) view.findViewById(R.id.signature);
        TextView uiProductDescription;
        TextView uiQuantityOrdered;
        TextView uiQuantityDelivered;
        TextView uiQuantityDeliveredM3;
        TextView uiTicketReference;
        TextView uiTimeArrived;
        TextView uiTimeUnloaded;
        TextView uiTerms;

        final EditText uiName;
        Button uiCancel;
        Button uiClearSignature;
        Button uiSave;
        TextView uiSignatureError;

        uiProductDescription = (TextView) view.findViewById(R.id.product_description);
        uiQuantityOrdered = (TextView) view.findViewById(R.id.qty_ordered);
        uiQuantityDelivered = (TextView) view.findViewById(R.id.qty_delivered_label);
        uiQuantityDeliveredM3 = (TextView) view.findViewById(R.id.qty_delivered_label_m3);
        uiQtyDelivered = (EditText) view.findViewById(R.id.qty_delivered);
        uiQtyDelivered.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1, true)});
        uiWaterAddedLitres = (EditText) view.findViewById(R.id.water_added);
        uiWaterAddedLitres.setFilters(new InputFilter[]{new DecimalInputFilter(5, 1, true)});
        uiSlipNumber = (EditText) view.findViewById(R.id.slip_number);
        uiWaterAuthorised = (CheckBox) view.findViewById(R.id.water_authorised);
        uiTicketReference = (TextView) view.findViewById(R.id.ticket_reference);
        uiTimeArrived = (TextView) view.findViewById(R.id.time_arrived);
        uiTimeUnloaded = (TextView) view.findViewById(R.id.time_unloaded);
        uiSignatureError = (TextView) view.findViewById(R.id.signature_error);

        uiProductDescription.setText(productData.ProductDescription);
        uiQuantityOrdered.setText(String.valueOf(dropBinData.RequestedQty));
        uiDetailsCompleted = (CheckBox) view.findViewById(R.id.details_completed);
        uiSignatureSection = (LinearLayout) view.findViewById(R.id.signature_section) ;

        // An ActualQty of -1 is the not-yet-recorded value set by the MultiDropDropBinData
        // constructor, so the field stays blank until a quantity exists.
        if (dropBinData.ActualQty != -1)
            uiQtyDelivered.setText(String.valueOf(dropBinData.ActualQty));

        uiWaterAddedLitres.setText("");
        uiQtyDelivered.requestFocus();

        Date timeOnSiteStart = mDropData.TimeArrivedOnSite;
        Date timeOnSiteEnd = mDropData.TimeLeftSite;
        // Whole minutes on site, truncated: arriving at 10:00:00 and leaving at 10:47:59 gives
        // 2879 s, which is 47 minutes.
        long onSiteMins = (timeOnSiteEnd.getTime() - timeOnSiteStart.getTime()) / 1000 / 60;

        // The excess-wait warning stays visible only when a notify limit is set and exceeded. With
        // a limit of 30, a 47-minute stay keeps it shown; a limit of 0, or a stay of 30 minutes or
        // less, hides it.
        if (mDropData.OnSiteNotifyMinutes == 0 || onSiteMins <= mDropData.OnSiteNotifyMinutes)
        {
            TextView uiExcessWaitWarning;
            uiExcessWaitWarning = (TextView) view.findViewById(R.id.excess_wait_warning);
            uiExcessWaitWarning.setVisibility(View.GONE);
        }

        // Load-cell drops hide the quantity-delivered label, field and m3 label.
        if (mMultiDropData.getMultiDropType() == MultiDropData.MultiDropType.LoadCell)
        {
            uiQuantityDelivered.setVisibility(View.GONE);
            uiQtyDelivered.setVisibility(View.GONE);
            uiQuantityDeliveredM3.setVisibility(View.GONE);
        }

        uiTerms = (TextView) view.findViewById(R.id.terms_and_conditions);
        // The terms block is shown only when the drop carries terms text.
        if (Utils.stringHasValue(mDropData.CustomerTermsAndConditions))
            uiTerms.setText(mDropData.CustomerTermsAndConditions);
        else
            uiTerms.setVisibility(View.GONE);

        uiTicketReference.setText(mDropData.TicketNum);
        uiTimeArrived.setText(Utils.getFormattedTime(mDropData.TimeArrivedOnSite));
        // Shows the end of unloading here, while the wait calculation above uses the time the
        // vehicle left site.
        uiTimeUnloaded.setText(Utils.getFormattedTime(mDropData.TimeEndUnload));

        uiName = (EditText) view.findViewById(R.id.name_signature);
        uiName.setText(mDropData.NameSignatureDelivery);

        uiClearSignature = (Button) view.findViewById(R.id.clear_signature_button);
        uiClearSignature.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the signature also unlocks the details and hides the signature section
                // again, so any edit to them makes the driver confirm again before signing.
                signature.clear();
                setDetailsCompleted(false);
            }
        });
        uiCancel = (Button) view.findViewById(R.id.button_cancel);
        uiCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses cancel() rather than dismiss() so that onCancel fires and the cancellation
                // broadcast goes out.
                getDialog().cancel();
            }
        });

        uiDetailsCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // Unticking needs no checks; this covers the untick below and the one inside
                // setDetailsCompleted(false).
                if (!checked)
                    return;

                // Untick again if the entered details are not valid
                if (!setDetailsCompleted(true))
                    uiDetailsCompleted.setChecked(false);
            }
        });

            uiSave = (Button) view.findViewById(R.id.button_save);
            uiSave.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The tick box is hidden once the details are completed, so this check blocks
                    // a save only while the details are still editable and unticked.
                    if (uiDetailsCompleted.getVisibility() == View.VISIBLE)
                    {
                        if (!uiDetailsCompleted.isChecked())
                        {
                            ((MainActivity) getActivity()).showToast("Please tick that the details have been completed");
                            return;
                        }
                    }

                    String signatoryName;
                    double qtyDelivered = 0;
                    double waterAddedLitres = 0;
                    String slipNumber;
                    boolean waterAddedAuthorised;
                    File savedSignatureFile;

                    signatoryName = uiName.getText().toString();
                    // A null signature file, or one with an empty path, is treated below as no
                    // signature.
                    savedSignatureFile = signature.GetSignatureFile(sigContainer);

                    // Names of two characters or fewer are rejected: "Al" fails and "Ann" passes.
                    if (signatoryName.length() <= 2)
                    {
                        uiName.setError(getString(R.string.invalidSignatoryName));
                        uiName.requestFocus();
                        return;
                    }

                    if (savedSignatureFile == null || savedSignatureFile.getAbsolutePath().isEmpty())
                    {
                        uiSignatureError.setVisibility(View.VISIBLE);
                        uiSignatureError.setText(R.string.invalidSignature);
                        return;
                    }

                    // An empty field sends 0. Once the details box was accepted, these fields had
                    // already parsed and were disabled.
                    String s = uiQtyDelivered.getText().toString();
                    if (s.length() > 0)
                        qtyDelivered = Double.parseDouble(s);

                    s = uiWaterAddedLitres.getText().toString();
                    if (s.length() > 0)
                        waterAddedLitres = Double.parseDouble(s);

                    waterAddedAuthorised = uiWaterAuthorised.isChecked();

                    slipNumber = uiSlipNumber.getText().toString();

                    // The host reads the result from these extras, so the action string and key
                    // names must match its receiver.
                    Intent i = new Intent();
                    i.setAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
                    i.putExtra("qtyDelivered", qtyDelivered);
                    i.putExtra("waterAddedLitres", waterAddedLitres);
                    i.putExtra("waterAddedAuthorised", waterAddedAuthorised);
                    i.putExtra("slipNumber", slipNumber);
                    i.putExtra("signatoryName", signatoryName);
                    i.putExtra("actualSignatureFilePath", savedSignatureFile.getAbsolutePath());
                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);

                    // Uses dismiss() rather than cancel(), so onCancel does not also broadcast a
                    // cancellation.
                    dismiss();
                }
            });

        if (((MainActivity) getActivity()).isSmallDevice())
        {
            Utils.setSmallDeviceFocusHint(uiQtyDelivered);
            Utils.setSmallDeviceFocusHint(uiWaterAddedLitres);
            Utils.setSmallDeviceFocusHint(uiSlipNumber);
            Utils.setSmallDeviceFocusHint(uiName);
        }

        return view;
    }

    /**
     * Locks the delivery details (checked true) or unlocks them (false). With true it checks
     * first: quantity delivered must be non-empty and parse as a double, and water added may be
     * empty but otherwise must parse. Any failure sets an error on that field, focuses it and
     * returns false with every view left as it was. Otherwise the fields are enabled or disabled,
     * the tick box and the signature section swap visibility, and it returns true.
     */
    private boolean setDetailsCompleted(boolean checked)
    {
        if (checked)
        {
            // Validate the quantity delivered before anything else
            String s = uiQtyDelivered.getText().toString();
            if (s.length() == 0)
            {
                uiQtyDelivered.setError("Please enter the quantity delivered");
                uiQtyDelivered.requestFocus();
                return false;
            }
            else
            {
                try
                {
                    Double.parseDouble(s);
                } catch (Exception e)
                {
                    uiQtyDelivered.setError("The quantity delivered must be a number");
                    uiQtyDelivered.requestFocus();
                    return false;
                }
            }

            // Validate the water added if entered
            s = uiWaterAddedLitres.getText().toString();
            if (s.length() > 0)
            {
                try
                {
                    Double.parseDouble(s);
                } catch (Exception e)
                {
                    uiWaterAddedLitres.setError(getString(R.string.invalidWaterAdded));
                    uiWaterAddedLitres.requestFocus();
                    return false;
                }
            }
        }

        // Disable the detail fields once details are completed
        boolean enabled = !checked;

        uiQtyDelivered.setEnabled(enabled);
        uiWaterAddedLitres.setEnabled(enabled);
        uiWaterAuthorised.setEnabled(enabled);
        uiSlipNumber.setEnabled(enabled);
        uiDetailsCompleted.setVisibility(checked ? View.GONE : View.VISIBLE);
        uiSignatureSection.setVisibility(checked ? View.VISIBLE : View.GONE);

        // Unticking here re-enters the checkbox listener, which returns at once because the new
        // state is unchecked.
        if (!checked)
            uiDetailsCompleted.setChecked(false);

        return true;
    }

    /**
     * Builds a fresh receiver on each call and stores it in the field, so onPause unregisters the
     * same object.
     */
    private void registerReceiver()
    {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("FONTSIZECHANGE");

        localBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context localContext, Intent intent)
            {
                String s = intent.getAction();
                switch (s)
                {
                    case "FONTSIZECHANGE":
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, theFilter);
    }

    @Override
    public void onDestroyView()
    {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
