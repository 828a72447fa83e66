/*
 * Collects a driver's signature for a pump delivery in a dialog and reports the result to the rest
 * of the app through local broadcasts, not callbacks. newInstance packs the delivery into the
 * arguments, onCreate reads it back, and onCreateView wires the clear, cancel and save buttons to
 * the signature view. Save broadcasts the signature file path and dismisses the dialog, while
 * every cancel path ends in onCancel, which broadcasts a cancelled action. A receiver for
 * CLOSEDIALOGS is registered in onResume and unregistered in onPause, so it listens only while the
 * dialog is resumed.
 */
package com.telmevik.mindermobile.pump;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;

import java.io.File;

public class PumpDriverSignatureFragment extends DialogFragment {
    private PumpDeliveryData mDelivery;
    /**
     * A new receiver is created on each onResume, and this field keeps the current one so onPause
     * can unregister the same instance.
     */
    private BroadcastReceiver localBroadcastReceiver;

    static PumpDriverSignatureFragment newInstance(PumpDeliveryData delivery) {
        PumpDriverSignatureFragment driverSigDlg = new PumpDriverSignatureFragment();
        // Keeps the fragment instance across configuration changes; onDestroyView relies on this
        // flag to stop the dialog from being dismissed during that teardown.
        driverSigDlg.setRetainInstance(true);
        //Attach the delivery object
        Bundle args = new Bundle();
        args.putParcelable("delivery", delivery);
        driverSigDlg.setArguments(args);
        return driverSigDlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are only set by newInstance, so creating the fragment any other way leaves
        // getArguments() null and this line throws.
        mDelivery = getArguments().getParcelable("delivery");

        // setStyle only takes effect before the dialog is built, and onCreate runs before that, so
        // here only the style applies because getDialog() is still null.
        setStyleAndTitle();
    }

    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        registerReceiver();
        // Set the style for tablet or phone
        setStyleAndTitle();
    }

    @Override
    public void onCancel(DialogInterface dialog){
        // User cancelled
        Intent intent = new Intent();
        intent.setAction("DRIVERSIGNATUREFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Called from onCreate, onCreateView and onResume; the style part matters only on the first
     * call, and later calls apply the title and phone full-screen layout once a dialog exists. The
     * cast requires the host activity to be MainActivity.
     */
    public void setStyleAndTitle(){
        // Set the style for tablet or phone
        setStyle(((MainActivity)getActivity()).isSmallDevice() ? STYLE_NO_TITLE: STYLE_NORMAL, getTheme());
        // Set the title bar according to style
        if (getDialog() != null){
            getDialog().setTitle(R.string.QuarryMinderDriverSignatureDialogTitle);
            if (getDialog().getWindow() != null) {
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    // Fill the whole screen on phones
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    // Nothing to do.  Using the default WRAP, WRAP
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        final View view = inflater.inflate(R.layout.dialog_quarryminder_driver_get_signature, container, false);

        setStyleAndTitle();

        final LinearLayout sigContainer = (LinearLayout) view.findViewById(R.id.signature_container);
        final Signature signature = (Signature) view.findViewById(R.id.signature);
        final TextView sigError = (TextView) view.findViewById(R.id.signature_error);
        final TextView nameSig = (TextView)view.findViewById(R.id.name_signature);
        // Shows the current driver's name from the app controller next to the signature area.
        nameSig.setText(((MainActivity)getActivity()).getQMController().getDriverName());

        Button clearSig = (Button) view.findViewById(R.id.clear_signature_button);
        clearSig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User cancelled
                getDialog().cancel();
            }
        });
        Button btnSave = (Button) view.findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file or an empty absolute path is treated as no valid signature, which
                // shows the error text instead of closing.
                File sigFile = signature.GetSignatureFile(sigContainer);
                if (sigFile != null && sigFile.getAbsolutePath().length() > 0){
                    // Valid signature file
                    Intent intent = new Intent();
                    intent.setAction("DRIVERSIGNATUREFRAGMENTSAVED");
                    intent.putExtra("driverSignatureFilePath",sigFile.getAbsolutePath());
                    // The path is broadcast before dismiss; dismissing does not go through
                    // onCancel, so listeners see only the saved action, never a cancel as well.
                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
                    PumpDriverSignatureFragment.this.dismiss();
                }else{
                    // Problem with the signature file
                    sigError.setVisibility(View.VISIBLE);
                    sigError.setText(R.string.invalidSignature);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when its view is destroyed
        if((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSEDIALOGS");

        localBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                switch (action) {
                    case "CLOSEDIALOGS":
                        // Cancelling rather than dismissing routes through onCancel, so a forced
                        // close still sends the cancelled broadcast to the host.
                        getDialog().cancel();
                        break;
                }
            }
        };

        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // process reach it.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }
}
