/*
 * Dialog for rejecting a volumetric drop. It collects a signatory name and a drawn signature, and
 * on a valid save it broadcasts "VOLUMETRICREJECTFRAGMENTSAVED" with the name and the signature
 * file's path. The multi-drop and drop data come from its arguments in onCreate. Style and title
 * are applied again in onCreate, onCreateView and onResume, with a full-screen window on small
 * devices. Every dismissal sends "READYMINDERREJECTFRAGMENTDISMISSED", whether or not a save
 * happened.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class MultiDropDropVolumetricRejectFragment extends DialogFragment {

    MultiDropData mMultiDropData;
    MultiDropDropData mDropData;

    static MultiDropDropVolumetricRejectFragment newInstance(Bundle bundle) {
        MultiDropDropVolumetricRejectFragment f = new MultiDropDropVolumetricRejectFragment();
        // The instance is retained across configuration changes, and onDestroyView depends on
        // this.
        f.setRetainInstance(true);
        f.setArguments(bundle);
        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // newInstance must supply arguments with these keys.
        mMultiDropData = bundle.getParcelable("multiDropData");
        mDropData = bundle.getParcelable("dropData");
        setStyleAndTitle();
    }

    @Override public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        // setStyle only takes effect before the dialog is created, so the call from onCreate is
        // the one that counts. Later calls set the title and window size on the dialog that
        // already exists.
        setStyle(((MainActivity) getActivity()).isSmallDevice() ? STYLE_NO_TITLE : STYLE_NORMAL, getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(R.string.rejectDialogTitle);
            if (getDialog().getWindow() != null) {
                // Only small devices get a window that fills the screen; on other devices the
                // dialog keeps its default size.
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
            }
        }

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.dialog_readyminder_multidrop_volumetric_reject, container, false);

        setStyleAndTitle();


        final LinearLayout sigContainer = (LinearLayout) view.findViewById(R.id.signature_container);

        final Signature signature = (Signature) view.findViewById(R.id.signature);
        final EditText nameSignature = (EditText) view.findViewById(R.id.name_signature);
        final TextView sigError = (TextView) view.findViewById(R.id.signature_error);

        ((Button) view.findViewById(R.id.clear_signature_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signature.clear();
            }
        });

        // Cancel button handling
        ((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Save button handling
        ((Button) view.findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String signatureName = nameSignature.getText().toString();
                // Names of two characters or fewer are rejected: "Al" fails and "Ann" passes. The
                // name is checked before the signature, so its error appears first.
                if (signatureName.length() <= 2) {
                    nameSignature.setError(getString(R.string.invalidSignatoryName));
                    nameSignature.requestFocus();
                } else {
                    File signatureFile = signature.GetSignatureFile(sigContainer);
                    // A null or zero-length file counts as no signature, and the dialog stays open
                    // for another try.
                    if ((signatureFile == null) || (signatureFile.length() <= 0)) {
                        sigError.setText(R.string.invalidSignature);
                    } else {

                        MultiDropDropVolumetricRejectFragment.this.dismiss();

                        // broadcast the result
                        Intent intentMsg = new Intent();
                        intentMsg.setAction("VOLUMETRICREJECTFRAGMENTSAVED");
                        intentMsg.putExtra("nameSignatureRejected", signatureName);
                        intentMsg.putExtra("signatureRejectedFilePath", signatureFile.getAbsolutePath());

                        LocalBroadcastManager.getInstance(MultiDropDropVolumetricRejectFragment.this.getActivity().getBaseContext()).sendBroadcast(intentMsg);
                    }
                }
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
        // The activity can already be gone when a dismissal happens during teardown; in that case
        // no broadcast is sent.
        if (getActivity() == null) return;
        Intent intentMsg = new Intent();
        intentMsg.setAction("READYMINDERREJECTFRAGMENTDISMISSED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intentMsg);

    }

    @Override
    public void onDestroyView() {
        // With a retained instance the dialog is destroyed when the configuration changes.
        // Clearing its dismiss message stops that teardown from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


}
