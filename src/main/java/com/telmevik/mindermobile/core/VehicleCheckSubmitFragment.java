/*
 * Collects an odometer reading and a driver signature to finish a vehicle check. Submit parses the
 * reading as an int and asks the Signature view for its file. Only when both succeed does it send
 * a local VEHICLECHECKSUBMITFRAGMENTSAVED broadcast with the reading and the file's absolute path,
 * and then dismiss. Cancel dismisses with nothing sent. setStyleAndTitle runs on create, view
 * creation and resume, giving small devices an untitled full-screen dialog and others a titled
 * one.
 */
package com.telmevik.mindermobile.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

import java.io.File;

public class VehicleCheckSubmitFragment extends DialogFragment {

    static VehicleCheckSubmitFragment newInstance() {
        VehicleCheckSubmitFragment f = new VehicleCheckSubmitFragment();
        f.setRetainInstance(true);
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyleAndTitle();
    }

    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        // In onCreate no dialog exists yet, so only the style applies. The title and full-screen
        // layout take effect once getDialog returns a dialog, which is why this is repeated from
        // onCreateView and onResume.
        setStyle(((MainActivity) getActivity()).isSmallDevice() ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle(R.string.nextDialogTitle);
            if (getDialog().getWindow() != null && ((MainActivity) getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =
                inflater.inflate(R.layout.dialog_vehicle_check_submit, container, false);

        this.setStyleAndTitle();

        final LinearLayout sigContainer = v.findViewById(R.id.signature_container);
        final Signature signature = v.findViewById(R.id.signature);
        Button clearSigButton = v.findViewById(R.id.clear_signature_button);
        clearSigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the drawn strokes; the reading and any error texts are left as they
                // are.
                signature.clear();
            }
        });

        final EditText odometerText = v.findViewById(R.id.odometer_reading);
        final TextView signatureError = v.findViewById(R.id.signature_error);

        Button cancelButton = v.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button submitButton = v.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String odometerReadingString = odometerText.getText().toString();
                int odometerReading;
                try {
                    // Empty text, decimals such as "12.5", and values above 2147483647 throw here;
                    // the error is shown on the field and the submit stops. A leading minus sign,
                    // as in "-5", still parses.
                    odometerReading = Integer.parseInt(odometerReadingString);
                } catch (Exception e) {
                    odometerText.setError(getString(R.string.invalidOdometerReading));
                    odometerText.requestFocus();
                    return;
                }
                File driverSignatureFile = signature.GetSignatureFile(sigContainer);
                // A null file or empty path counts as no usable signature. The typed reading is
                // then kept and only the signature error text is shown.
                if (driverSignatureFile != null && driverSignatureFile.getAbsolutePath().length() > 0) {
                    Intent intent = new Intent();
                    intent.setAction("VEHICLECHECKSUBMITFRAGMENTSAVED");
                    intent.putExtra("odometerReading", odometerReading);
                    intent.putExtra("driverSignatureFilePath", driverSignatureFile.getAbsolutePath());
                    // Listeners receive the int under odometerReading and the path string under
                    // driverSignatureFilePath; the dialog is dismissed only after sending.
                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
                    dismiss();
                } else {
                    signatureError.setText(R.string.invalidSignature);
                }
            }
        });

        if (((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(odometerText);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Since the fragment is retained, clearing the dismiss message keeps view teardown on
            // rotation from dismissing it.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
