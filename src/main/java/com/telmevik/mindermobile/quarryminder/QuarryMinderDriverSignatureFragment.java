/*
 * Shows a dialog where the driver draws a signature and reports the result to the rest of the app
 * through local broadcasts, not a return value. Saving sends DRIVERSIGNATUREFRAGMENTSAVED with the
 * signature file path and then dismisses. Cancelling, from the button, the back key or a
 * CLOSEDIALOGS broadcast, runs onCancel, which sends DRIVERSIGNATUREFRAGMENTCANCELLED. The
 * CLOSEDIALOGS receiver is created and registered in onResume and unregistered in onPause, so it
 * is only active while the dialog is in the foreground.
 */
package com.telmevik.mindermobile.quarryminder;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;

import java.io.File;

/**
 * Driver signature recording dialog
 */
public class QuarryMinderDriverSignatureFragment extends DialogFragment {

    private QuarryMinderDeliveryData mDelivery;

    /**
     * Create a new instance of the dialog
     *
     * @param delivery Delivery being processed
     * @return QuarryMinderDriverSignatureFragment instance
     */
    static QuarryMinderDriverSignatureFragment newInstance(QuarryMinderDeliveryData delivery) {
        QuarryMinderDriverSignatureFragment f = new QuarryMinderDriverSignatureFragment();
        // Retains the fragment across configuration changes; onDestroyView relies on this flag.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("delivery", delivery);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delivery comes from the Bundle set in newInstance, so the fragment must be created
        // through that method.
        mDelivery = getArguments().getParcelable("delivery");
        // getDialog() is still null at this point, so only the style is applied; the title and
        // layout are set on later calls.
        setStyleAndTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created in the matching onResume; each resume builds a new
        // receiver, so this pairing stops registrations from piling up.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }

    /**
     * Runs for every cancel path, including the cancel button and CLOSEDIALOGS, but not after
     * dismiss(), so a successful save never also reports a cancel.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Notify listeners that the signature was cancelled
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("DRIVERSIGNATUREFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intentBroadcast);
    }

    /**
     * Apply the dialog style and title
     */
    public void setStyleAndTitle() {
        // On small devices the title bar is dropped and the window below is stretched to fill the
        // screen. This method runs from onCreate, onCreateView and onResume because the dialog
        // only exists after the view stage.
        setStyle(((MainActivity) getActivity()).isSmallDevice() ? androidx.fragment.app.DialogFragment.STYLE_NO_TITLE : androidx.fragment.app.DialogFragment.STYLE_NORMAL, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle(R.string.QuarryMinderDriverSignatureDialogTitle);
            if (getDialog().getWindow() != null) {
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
            // Stops a stray tap outside the dialog from cancelling it and firing the cancel
            // broadcast.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_quarryminder_driver_get_signature, container, false);
        setStyleAndTitle();

        final LinearLayout sig_container = v.findViewById(R.id.signature_container);
        final Signature signature = v.findViewById(R.id.signature);
        final TextView sig_error = v.findViewById(R.id.signature_error);
        final TextView dialog_msg = v.findViewById(R.id.name_signature);
        // Shows the driver's name from the activity's controller beside the signature pad.
        dialog_msg.setText(((MainActivity) getActivity()).getQMController().getDriverName());
        final Button btnReset = v.findViewById(R.id.clear_signature_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });
        v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel instead of dismiss, so that onCancel sends the cancelled broadcast.
                getDialog().cancel();
            }
        });
        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fSignature = signature.GetSignatureFile(sig_container);
                // A null file or an empty path counts as no signature, and the dialog stays open
                // with an error message.
                if ((fSignature != null) && (fSignature.getAbsolutePath().length() > 0)) {
                    //User has drawn his signature
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("DRIVERSIGNATUREFRAGMENTSAVED");
                    intentBroadcast.putExtra("driverSignatureFilePath", fSignature.getAbsolutePath());
                    // Sent before dismiss() so listeners get the path while the fragment is still
                    // attached to its activity.
                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intentBroadcast);
                    dismiss();
                } else {
                    sig_error.setVisibility(View.VISIBLE);
                    sig_error.setText(R.string.invalidSignature);
                }
            }
        });
        return v;
    }

    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog's teardown
        // during view destruction from being sent on as a dismissal.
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
                        // Cancels rather than dismisses, so an external close request also
                        // produces the cancelled broadcast through onCancel.
                        getDialog().cancel();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }
}
