/*
 * Shows a dialog in which the signatory types a name and draws a health-and-safety signature. It
 * reports the outcome to the rest of the app by local broadcast rather than by callback.
 * newInstance supplies the arguments bundle, onCreate reads the delivery and an optional default
 * name from it, and onCreateView wires the clear, cancel, view-terms and save buttons. Save sends
 * the name and the signature file path, while onDismiss sends a dismissed action. The host
 * activity must be MainActivity, because the style and layout code casts to it.
 */
package com.telmevik.mindermobile.readyminder;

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

public class ReadyMinderHealthAndSafetyFragment extends DialogFragment {
    ReadyMinderDeliveryData mDelivery;
    String mDefaultSignatureName;

    /**
     * Retaining the instance keeps the fragment, and the arguments it was given, across
     * configuration changes. The bundle must hold a ReadyMinderDeliveryData parcelable under
     * "delivery" and may hold "defaultSignatureName".
     */
    static ReadyMinderHealthAndSafetyFragment newInstance(Bundle args) {
        ReadyMinderHealthAndSafetyFragment dialog = new ReadyMinderHealthAndSafetyFragment();
        dialog.setRetainInstance(true);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments come from newInstance, so a fragment created any other way has none to
        // read.
        Bundle bundle = getArguments();

        mDelivery = (ReadyMinderDeliveryData) bundle.getParcelable("delivery");
        mDefaultSignatureName = bundle.getString("defaultSignatureName");

        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        setStyleAndTitle();
    }

    /**
     * Called from onCreate, onCreateView and onResume. setStyle only affects a dialog that has not
     * yet been built, so the later calls mainly reapply the title and, on small devices, stretch
     * the window to fill the screen. Small devices get STYLE_NO_TITLE, so the title is shown only
     * on larger screens.
     */
    public void setStyleAndTitle(){
        setStyle((((MainActivity)getActivity()).isSmallDevice())  ?
                        (DialogFragment.STYLE_NO_TITLE) : (DialogFragment.STYLE_NORMAL),
                getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(R.string.healthAndSafetyDialogTitle);

            if (getDialog().getWindow() != null) {
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_readyminder_healthandsafety, container, false);

        setStyleAndTitle();

        final LinearLayout sigContainer = (LinearLayout) v.findViewById(R.id.signature_container);
        final Signature signature = (Signature) v.findViewById(R.id.signature);
        final EditText nameSignature = (EditText) v.findViewById(R.id.name_signature);
        final TextView sigError = (TextView) v.findViewById(R.id.signature_error);

        if (mDefaultSignatureName != null) {
            nameSignature.setText(mDefaultSignatureName);
        }

        final Button buttonClearSig = (Button) v.findViewById(R.id.clear_signature_button);
        buttonClearSig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });

        // Watch for button clicks.
        Button buttonCancel = (Button)v.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Watch for button clicks.
        Button buttonView = (Button)v.findViewById(R.id.button_view);
        buttonView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Viewing the terms closes this dialog. The host learns of the request only
                // through this broadcast action.
                dismiss();

                Intent intent = new Intent();
                intent.setAction("READYMINDERHANDSFRAGMENTVIEWTERMSCLICKED");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
                bm.sendBroadcast(intent);
            }
        });

        // Watch for button clicks.
        Button buttonSave = (Button)v.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                String signatoryName = nameSignature.getText().toString();
                // Names of two characters or fewer are rejected. For example, "Al" fails and "Ann"
                // passes, and whitespace counts, so three spaces pass.
                if (signatoryName.length() <= 2) {
                    //Display error message
                    nameSignature.setError(getString(R.string.invalidSignatoryName));
                    nameSignature.requestFocus();
                    return;
                }

                File signatureFile = signature.GetSignatureFile(sigContainer);
                // A null file or an empty path counts as no signature. The dialog stays open so
                // the signer can retry.
                if (signatureFile == null || signatureFile.getAbsolutePath().isEmpty()) {
                    // Display error message
                    sigError.setText(R.string.invalidSignature);
                    return;
                }

                // Both checks have passed here. The extras carry the typed name and the absolute
                // path of the signature file, not the image itself.
                dismiss();

                Intent intent = new Intent();
                intent.setAction("READYMINDERHANDSFRAGMENTSAVED");
                intent.putExtra("nameSignatureHealthAndSafety", signatoryName);
                intent.putExtra("signatureHealthAndSafetyFilePath", signatureFile.getAbsolutePath());

                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
                bm.sendBroadcast(intent);
            }
        });

        // Small device... scroll focus, clear hint
        if (((MainActivity)getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(nameSignature);
        }

        return v;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Once the fragment has detached, there is no context for LocalBroadcastManager, so
        // nothing is sent. Otherwise cancel, view terms and save all close the dialog, so
        // receivers get this action as well as any saved or view-terms action.
        if (getActivity() == null) return;

        Intent intent = new Intent();
        intent.setAction("READYMINDERHANDSFRAGMENTDISMISSED");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
        bm.sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is destroyed during a configuration change, so onDismiss does not broadcast.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
