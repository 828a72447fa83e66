/*
 * Collects the ticket reference from an external weighbridge and, when the delivery has weights,
 * the gross and tare weights, and checks them before reporting back. A valid entry is sent as an
 * EXTERNALWEIGHBRIDGEFRAGMENTSAVED local broadcast carrying the reference and both weights, and
 * the dialog then dismisses itself. The fields start from the delivery passed in through
 * newInstance. A CLOSEDIALOGS receiver is registered in onResume and removed in onPause, as in the
 * other delivery dialogs.
 */
package com.telmevik.mindermobile.quarryminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

/**
 * External weighbridge ticket and weights entry dialog
 */
public class QuarryMinderExternalWeighbridgeFragment extends DialogFragment {

    private QuarryMinderDeliveryData mDelivery;

    /**
     * Create a new instance of the dialog
     *
     * @param delivery Delivery being processed
     * @return QuarryMinderExternalWeighbridgeFragment instance
     */
    static QuarryMinderExternalWeighbridgeFragment newInstance(QuarryMinderDeliveryData delivery) {
        QuarryMinderExternalWeighbridgeFragment f = new QuarryMinderExternalWeighbridgeFragment();
        // Retained across configuration changes; onDestroyView checks this flag.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("delivery", delivery);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come only from newInstance, which places the delivery under the "delivery"
        // key.
        mDelivery = getArguments().getParcelable("delivery");
        setStyleAndTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }

    /**
     * Apply the dialog style and title
     */
    public void setStyleAndTitle() {
        // Small devices get no title bar and a full-screen window. The method is called again once
        // the dialog exists, because getDialog() is null during onCreate.
        setStyle(((MainActivity) getActivity()).isSmallDevice() ? androidx.fragment.app.DialogFragment.STYLE_NO_TITLE : androidx.fragment.app.DialogFragment.STYLE_NORMAL, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle(R.string.QuarryMinderLeaveQuarryDialogTitle);
            if (getDialog().getWindow() != null) {
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
            // Stops a tap outside the dialog from discarding what has been typed.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_quarryminder_externalquarry, container, false);
        setStyleAndTitle();

        // cancel button handler
        v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses dismiss, not cancel, and sends no broadcast, so listeners are not told the
                // entry was abandoned.
                dismiss();
            }
        });

        final EditText uiExternalTicketRef = v.findViewById(R.id.external_ticket_ref);
        final EditText uiGrossWeight = v.findViewById(R.id.gross_weight);
        final EditText uiTareWeight = v.findViewById(R.id.tare_weight);

        uiExternalTicketRef.setText(mDelivery.ExternalTicketReference);
        // A stored weight of 0 is shown as an empty field so the driver must type a value rather
        // than accept zero.
        uiGrossWeight.setText(mDelivery.GrossWeight == 0 ? "" : Integer.toString(mDelivery.GrossWeight));
        uiTareWeight.setText(mDelivery.TareWeight == 0 ? "" : Integer.toString(mDelivery.TareWeight));

        View weightSection = v.findViewById(R.id.weight_section);
        // Deliveries from an external quarry with no weighbridge hide the weight inputs and skip
        // the weight checks below.
        final boolean areWeightsApplicable = !mDelivery.isExternalQuarryWithNoWeighbridge();
        weightSection.setVisibility(areWeightsApplicable ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String externalTicketRef = uiExternalTicketRef.getText().toString();
                // The reference is always required, whether or not weights apply.
                if (externalTicketRef.isEmpty()) {
                    uiExternalTicketRef.setError(getString(R.string.QuarryMinderInvalidExternalTicketReference));
                } else {
                    // Stay 0 when weights do not apply, so listeners receive 0 for both weights in
                    // that case.
                    int grossWeight = 0;
                    int tareWeight = 0;
                    if (areWeightsApplicable) {
                        String strGrossWeight = uiGrossWeight.getText().toString();
                        String strTareWeight = uiTareWeight.getText().toString();
                        if (strGrossWeight.isEmpty()) {
                            uiGrossWeight.setError(getString(R.string.QuarryMinderInvalidGrossWeightText));
                            return;
                        }
                        if (strTareWeight.isEmpty()) {
                            uiTareWeight.setError(getString(R.string.QuarryMinderInvalidTareWeight));
                            return;
                        }
                        grossWeight = Integer.parseInt(strGrossWeight);
                        tareWeight = Integer.parseInt(strTareWeight);
                        // The gross weight must be greater than the tare weight. For example,
                        // gross 12000 with tare 12000 is rejected here.
                        if (grossWeight <= tareWeight) {
                            uiGrossWeight.setError(getString(R.string.QuarryMinderInvalidGrossWeightToTareWeight));
                            return;
                        }
                        // Upper limits on gross and net weight
                        if (grossWeight > 50000) {
                            uiGrossWeight.setError(getString(R.string.quarryMinderGrossWeightTooHigh));
                            return;
                        }
                        if (grossWeight - tareWeight > 40000) {
                            uiGrossWeight.setError(getString(R.string.quarryMinderGrossWeightToTareWeightTooHigh));
                            return;
                        }
                    }
                    // Only reached after every check passes; each failure marks its field and
                    // returns, leaving the dialog open.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("EXTERNALWEIGHBRIDGEFRAGMENTSAVED");
                    intentBroadcast.putExtra("externalTicketRef", externalTicketRef);
                    intentBroadcast.putExtra("tareWeight", tareWeight);
                    intentBroadcast.putExtra("grossWeight", grossWeight);
                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intentBroadcast);
                    dismiss();
                }
            }
        });

        // Applied to all three inputs on small devices only, even when the weight section is
        // hidden.
        if (((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiExternalTicketRef);
            Utils.setSmallDeviceFocusHint(uiGrossWeight);
            Utils.setSmallDeviceFocusHint(uiTareWeight);
        }

        return v;
    }

    public void onDestroyView() {
        // With the instance retained, clearing the dismiss message keeps the dialog's teardown
        // while its view is destroyed from being sent on as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Register interest in local broadcast intents
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String localAction = intent.getAction();
                assert localAction != null;
                switch (localAction) {
                    case "CLOSEDIALOGS":
                        // Cancels the dialog. No onCancel is overridden here, so nothing is
                        // broadcast back.
                        getDialog().cancel();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }
}
