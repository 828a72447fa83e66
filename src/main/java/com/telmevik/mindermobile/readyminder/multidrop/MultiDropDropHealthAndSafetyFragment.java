/*
 * Shows a dialog where a signatory name is typed and a signature drawn for health and safety, and
 * reports the outcome to the host through local broadcasts rather than a callback. Save checks
 * both inputs, dismisses, and broadcasts the name and the signature file path. View dismisses and
 * broadcasts a request to show the terms. onDismiss broadcasts a dismissed action whenever an
 * activity is still attached, so listeners can receive it after save or view as well. The host
 * activity must be a MainActivity, because several methods cast to it.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.DialogInterface;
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
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;

public class MultiDropDropHealthAndSafetyFragment extends DialogFragment {

    String mDefaultSignatureName;
    MultiDropData mMultiDropData;
    MultiDropDropData mDropData;


    /**
     * The bundle supplies the parcelables and the optional default name that onCreate reads.
     * Retaining the instance keeps the fragment across configuration changes.
     */
    static MultiDropDropHealthAndSafetyFragment newInstance(Bundle bundle)
    {
        MultiDropDropHealthAndSafetyFragment fragment = new MultiDropDropHealthAndSafetyFragment();
        fragment.setRetainInstance(true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        this.mMultiDropData = args.getParcelable("multiDropData");
        this.mDropData = args.getParcelable("dropData");
        this.mDefaultSignatureName = args.getString("defaultSignatureName");
        // Called here before any dialog exists, so only setStyle has an effect; later calls from
        // onCreateView and onResume apply the title and layout once getDialog returns a dialog.
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        int style = STYLE_NORMAL;
        // On small devices the title bar is dropped and the window is stretched to fill the
        // screen.
        if (((MainActivity) getActivity()).isSmallDevice())
        {
            style = STYLE_NO_TITLE;
        }

        setStyle(style, getTheme());

        if (getDialog() != null)
        {
            getDialog().setTitle(R.string.healthAndSafetyDialogTitle);
            if (getDialog().getWindow() != null && ((MainActivity) getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_readyminder_healthandsafety, container, false);

        setStyleAndTitle();

        final LinearLayout sigContainer = view.findViewById(R.id.signature_container);
        final Signature signature = view.findViewById(R.id.signature);
        final EditText nameSignature = view.findViewById(R.id.name_signature);
        final TextView sigError = view.findViewById(R.id.signature_error);
        // Prefills the name field only when a default was passed in.
        if (this.mDefaultSignatureName != null) nameSignature.setText(this.mDefaultSignatureName);

        Button clearSignatureButton = view.findViewById(R.id.clear_signature_button);
        clearSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });

        Button cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiDropDropHealthAndSafetyFragment.this.dismiss();
            }
        });

        Button viewButton = view.findViewById(R.id.button_view);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiDropDropHealthAndSafetyFragment.this.dismiss();

                Intent intent = new Intent();
                intent.setAction("MULTIDROPHANDSFRAGMENTVIEWTERMSCLICKED");
                LocalBroadcastManager.getInstance(MultiDropDropHealthAndSafetyFragment.this.getActivity().getBaseContext()).sendBroadcast(intent);
            }
        });

        Button saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String signatoryName = nameSignature.getText().toString();
                // Names of two characters or fewer are rejected: "Al" fails and "Ann" passes. The
                // error is shown on the field and focus moves to it, while the dialog stays open.
                if (signatoryName.length() <= 2) {
                    nameSignature.setError(getString(R.string.invalidSignatoryName));
                    nameSignature.requestFocus();
                    return;
                }
                File file = signature.GetSignatureFile(sigContainer);
                // A null file or an empty path counts as no signature; the error text is shown and
                // the dialog stays open.
                if (file == null || file.getAbsolutePath().isEmpty()) {
                    sigError.setText(R.string.invalidSignature);
                    return;
                }

                // Dismisses first, then sends the saved action with the name and the absolute file
                // path as extras.
                MultiDropDropHealthAndSafetyFragment.this.dismiss();

                Intent intent = new Intent();
                intent.setAction("MULTIDROPHANDSFRAGMENTSAVED");
                intent.putExtra("nameSignatureHealthAndSafety", signatoryName);
                intent.putExtra("signatureHealthAndSafetyFilePath", file.getAbsolutePath());
                LocalBroadcastManager.getInstance(MultiDropDropHealthAndSafetyFragment.this.getActivity().getBaseContext()).sendBroadcast(intent);
            }
        });


        if (((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(nameSignature);
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Once detached there is no context for the broadcast manager, so nothing is sent.
        if (getActivity() == null)
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("MULTIDROPHANDSFRAGMENTDISMISSED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {

        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
