/*
 * Shows a dialog in which a rejection of the load is signed. The signatory types a name, draws a
 * signature and, for some item types, sees the volume being returned. Arguments arrive through
 * newInstance, onCreate reads the delivery and an optional default name, and onCreateView fills
 * the returned-volume row and wires the buttons. Save broadcasts the name, the signature file path
 * and the returned volume, and onDismiss broadcasts a dismissed action. MainActivity must be the
 * host, because the style code casts to it.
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

public class ReadyMinderRejectFragment extends DialogFragment {
    ReadyMinderDeliveryData mDelivery;
    String mDefaultSignatureName;

    /**
     * Retains the instance so the fragment and its arguments survive configuration changes.
     * "delivery" must hold a ReadyMinderDeliveryData whose QtyThisLoad is a numeric string,
     * because save parses it.
     */
    static ReadyMinderRejectFragment newInstance(Bundle args) {
        ReadyMinderRejectFragment dialog = new ReadyMinderRejectFragment();
        dialog.setRetainInstance(true);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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
     * On small devices the dialog is full-screen and untitled, and elsewhere it is titled.
     * setStyle only matters before the dialog is built, so the repeated calls mostly reapply the
     * title and layout.
     */
    public void setStyleAndTitle() {
        setStyle((((MainActivity) getActivity()).isSmallDevice()) ?
                        (DialogFragment.STYLE_NO_TITLE) : (DialogFragment.STYLE_NORMAL),
                getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(R.string.rejectDialogTitle);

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
        View v = inflater.inflate(R.layout.dialog_readyminder_reject, container, false);

        setStyleAndTitle();

        final LinearLayout sigContainer = (LinearLayout) v.findViewById(R.id.signature_container);
        final Signature signature = (Signature) v.findViewById(R.id.signature);
        final EditText nameSignature = (EditText) v.findViewById(R.id.name_signature);
        final TextView sigError = (TextView) v.findViewById(R.id.signature_error);

        if (mDefaultSignatureName != null) {
            nameSignature.setText(mDefaultSignatureName);
        }

        LinearLayout inputReturnedVolumeRow = (LinearLayout) v.findViewById(R.id.input_returned_volume);
        TextView returnedVolumeView = (TextView) v.findViewById(R.id.returned_volume);

        // Item type 1 shows the row, with QtyThisLoad as the returned volume. Type 6 hides the row
        // and sets the text to 0. Any other value leaves the row as the layout defines it.
        switch (mDelivery.ItemType) {
            case 1:
                inputReturnedVolumeRow.setVisibility(View.VISIBLE);
                returnedVolumeView.setText(mDelivery.QtyThisLoad);
                break;
            case 6:
                inputReturnedVolumeRow.setVisibility(View.GONE);
                returnedVolumeView.setText("0");
                break;
        }

        final Button buttonClearSig = (Button) v.findViewById(R.id.clear_signature_button);
        buttonClearSig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });

        // Watch for button clicks.
        Button button = (Button)v.findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Watch for button clicks.
        button = (Button)v.findViewById(R.id.button_save);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // This is parsed before any validation, so a QtyThisLoad that is not a number
                // throws NumberFormatException on the tap, before the name or signature is
                // checked. The value sent comes from QtyThisLoad, not from the text shown, so
                // "7.5" is sent as 7.5 whatever the item type.
                double firstReturned = Double.parseDouble(mDelivery.QtyThisLoad);

                String signatoryName = nameSignature.getText().toString();
                // Names of two characters or fewer are rejected. For example, "Jo" fails and "Joe"
                // passes.
                if (signatoryName.length() <= 2) {
                    //Display error message
                    nameSignature.setError(getString(R.string.invalidSignatoryName));
                    nameSignature.requestFocus();
                    return;
                }

                File signatureFile = signature.GetSignatureFile(sigContainer);
                // A null file or an empty path means nothing usable was drawn. The dialog stays
                // open with the error shown.
                if (signatureFile == null || signatureFile.getAbsolutePath().isEmpty()) {
                    // Display error message
                    sigError.setText(R.string.invalidSignature);
                    return;
                }

                // Both checks have passed here. The extras carry the name, the absolute signature
                // path and the returned volume as a double.
                dismiss();

                Intent intent = new Intent();
                intent.setAction("READYMINDERREJECTFRAGMENTSAVED");
                intent.putExtra("nameSignatureRejected", signatoryName);
                intent.putExtra("signatureRejectedFilePath", signatureFile.getAbsolutePath());
                intent.putExtra("returnedConcreteCum", firstReturned);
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
        // nothing is sent. Otherwise cancel and save both close the dialog, so listeners receive
        // this action alongside any saved action.
        if (getActivity() == null) return;

        Intent intent = new Intent();
        intent.setAction("READYMINDERREJECTFRAGMENTDISMISSED");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
        bm.sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is torn down on a
        // configuration change, so this dismissed broadcast does not fire.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
