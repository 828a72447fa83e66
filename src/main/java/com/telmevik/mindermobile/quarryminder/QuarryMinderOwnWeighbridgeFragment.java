package com.telmevik.mindermobile.quarryminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;

import java.io.File;

/**
 * Own-quarry weighbridge dialog: the driver signs for the load before leaving the quarry. It is
 * the driver signature dialog with its own title and its own result,
 * OWNWEIGHBRIDGEFRAGMENTSAVED with the signature file path. Cancelling sends nothing.
 */
public class QuarryMinderOwnWeighbridgeFragment extends QuarryMinderDriverSignatureFragment {

    static QuarryMinderOwnWeighbridgeFragment newInstance() {
        QuarryMinderOwnWeighbridgeFragment f = new QuarryMinderOwnWeighbridgeFragment();
        // Kept across configuration changes, as the driver signature dialog is. The dialog needs
        // no job, so the arguments carry none.
        f.setRetainInstance(true);
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
    }

    @Override
    public void setStyleAndTitle() {
        super.setStyleAndTitle();
        if (getDialog() != null) {
            getDialog().setTitle(R.string.QuarryMinderLeaveQuarryDialogTitle);
        }
    }

    /**
     * Builds the driver signature view, then gives its save button this dialog's result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final LinearLayout sig_container = v.findViewById(R.id.signature_container);
        final Signature signature = v.findViewById(R.id.signature);
        final TextView sig_error = v.findViewById(R.id.signature_error);
        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fSignature = signature.GetSignatureFile(sig_container);
                if ((fSignature != null) && (fSignature.getAbsolutePath().length() > 0)) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("OWNWEIGHBRIDGEFRAGMENTSAVED");
                    intentBroadcast.putExtra("actualSignatureFilePath", fSignature.getAbsolutePath());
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
}
