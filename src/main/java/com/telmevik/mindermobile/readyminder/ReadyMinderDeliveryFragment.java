/*
 * Shows a dialog where the driver records returned concrete, water added, its authorisation, and
 * the recipient's name and signature for one delivery, passed in as a parcelled
 * ReadyMinderDeliveryData. newInstance stores the delivery and a default signatory name in the
 * arguments, and onCreate reads them back. Save checks the inputs in order and stops at the first
 * failure. If all pass, it dismisses the dialog and sends a local broadcast with the entered
 * values and the signature file path. Any dismissal also broadcasts a separate dismissed action,
 * so listeners receive that action after a save as well.
 */
package com.telmevik.mindermobile.readyminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DecimalInputFilter;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;

public class ReadyMinderDeliveryFragment  extends DialogFragment {

    /**
     * Instance retention keeps mDelivery across configuration changes. Callers must put the
     * delivery under "delivery" and may put a name under "defaultSignatureName".
     */
    static ReadyMinderDeliveryFragment newInstance(Bundle args) {
        ReadyMinderDeliveryFragment f = new ReadyMinderDeliveryFragment();
        f.setRetainInstance(true);
        f.setArguments(args);

        return f;
    }

    ReadyMinderDeliveryData mDelivery;
    String mDefaultSignatureName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the bundle set in newInstance; without a "delivery" entry mDelivery is null,
        // and onCreateView then fails when it reads the times.
        Bundle args = getArguments();
        mDelivery = args.getParcelable("delivery");
        mDefaultSignatureName = args.getString("defaultSignatureName");
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    /**
     * Called from onCreate, onCreateView and onResume. In onCreate no dialog exists yet, so only
     * the style is set. Later calls also set the title, and on small devices they stretch the
     * window to fill the screen.
     */
    public void setStyleAndTitle() {
        int style =  ((MainActivity)getActivity()).isSmallDevice() ?  DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL;
        setStyle(style, getTheme());
        if(getDialog() != null) {
            getDialog().setTitle(R.string.deliveryDialogTitle);

            if(getDialog().getWindow() != null) {
                // Set full screen for small devices
                if(((MainActivity) getActivity()).isSmallDevice()) {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_readyminder_delivery, container, false);
        setStyleAndTitle();

        final LinearLayout uiSigContainer = (LinearLayout) rootView.findViewById(R.id.signature_container);
        final Signature uiSignature = (Signature)rootView.findViewById(R.id.signature);
        final EditText uiNameSignature = (EditText)rootView.findViewById(R.id.name_signature);
        final TextView uiSigError = (TextView)rootView.findViewById(R.id.signature_error);

        if (mDefaultSignatureName != null) {
            uiNameSignature.setText(mDefaultSignatureName);
        }

        // The inputs start blank each time the view is built and are not prefilled from mDelivery.
        final EditText uiReturnedCuMInput = rootView.findViewById(R.id.returned_volume);
        uiReturnedCuMInput.setText("");
        uiReturnedCuMInput.setFilters(new InputFilter[] { new DecimalInputFilter(5, 1, true) });

        final EditText uiWaterAddedLitres = rootView.findViewById(R.id.water_added);
        uiWaterAddedLitres.setText("");
        uiWaterAddedLitres.setFilters(new InputFilter[] { new DecimalInputFilter(5, 1, true) });

        final CheckBox uiWaterAuthorised = rootView.findViewById(R.id.water_authorised);

        final TextView arrivedtext = (TextView)rootView.findViewById(R.id.time_arrived);
        final TextView endUnloadText = (TextView)rootView.findViewById(R.id.time_end_unload);
        final String formattedArrivedTime = Utils.getFormattedTime(mDelivery.TimeArrivedOnSite).toString();
        final String formattedEndUnloadTime = Utils.getFormattedTime(mDelivery.TimeEndUnload).toString();
        arrivedtext.setText(formattedArrivedTime);
        endUnloadText.setText(formattedEndUnloadTime);

        LinearLayout uiReturnedVolumeLayout = (LinearLayout)rootView.findViewById(R.id.delivery_input_returned_volume);
        LinearLayout uiWaterAddedLayout = (LinearLayout)rootView.findViewById(R.id.delivery_input_water_added);

        // Controls to hide for some delivery types
        switch(mDelivery.ItemType) {
            // Item types other than 1 and 6 leave both rows as the layout declares them.
            case 1:
                uiReturnedVolumeLayout.setVisibility(View.VISIBLE);
                uiWaterAddedLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                uiReturnedVolumeLayout.setVisibility(View.GONE);
                uiWaterAddedLayout.setVisibility(View.GONE);
        }

        Button uiClearButton = (Button)rootView.findViewById(R.id.clear_signature_button);
        uiClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiSignature.clear();
            }
        });

        Button uiSaveButton = (Button)rootView.findViewById(R.id.button_save);
        uiSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0 and skips the size check. Otherwise the value must
                // parse and must not exceed QtyThisLoad. For example, 2.5 against "6" passes, and
                // 7 against "6" shows the too-high error.
                double returnedConcreteCum = 0;
                String strReturnedConcreteCum = uiReturnedCuMInput.getText().toString();
                if(strReturnedConcreteCum.length() > 0) {
                    try {
                        returnedConcreteCum = Double.parseDouble(strReturnedConcreteCum);
                        final double concreteOrdered = Double.parseDouble(mDelivery.QtyThisLoad);
                        if (returnedConcreteCum > concreteOrdered) {
                            uiReturnedCuMInput.setError(getString(R.string.returneCuMTooHigh));
                            uiReturnedCuMInput.requestFocus();
                            return;
                        }
                    } catch (Exception e) {
                        uiReturnedCuMInput.setError(getString(R.string.invalidReturneCuM));
                        uiReturnedCuMInput.requestFocus();
                        return;
                    }
                }

                double waterAddedLitres = 0;
                String strWaterAddedLitres = uiWaterAddedLitres.getText().toString();
                if(strWaterAddedLitres.length() > 0) {
                    try {
                        waterAddedLitres = Double.parseDouble(strWaterAddedLitres);
                    } catch (Exception e) {
                        uiWaterAddedLitres.setError(getString(R.string.invalidWaterAdded));
                        uiWaterAddedLitres.requestFocus();
                        return;
                    }
                }

                boolean waterAuthorised = uiWaterAuthorised.isChecked();

                String nameSignatureDelivery = uiNameSignature.getText().toString();
                // A name needs at least three characters, so "Al" is rejected and "Ann" accepted.
                // Surrounding spaces count toward the length.
                if (nameSignatureDelivery.length() <= 2) {
                    uiNameSignature.setError(getString(R.string.invalidSignatoryName));
                    uiNameSignature.requestFocus();
                    return;
                }

                File picFile = null;
                // The signature is saved from its container view. A null or empty path shows the
                // signature error and keeps the dialog open, and unlike the field checks this
                // neither sets a field error nor moves focus.
                picFile = uiSignature.GetSignatureFile(uiSigContainer);
                if (picFile == null || picFile.getAbsolutePath().isEmpty()) {
                    uiSigError.setText(R.string.invalidSignature);
                    return;
                }

                // The dialog is dismissed before the broadcast is built, so onDismiss also sends
                // the dismissed action for this save. The saved extras travel in their own
                // broadcast and do not depend on the fragment staying open.
                dismiss();

                Intent intent = new Intent();
                intent.setAction("READYMINDERDELIVERYFRAGMENTSAVED");
                intent.putExtra("returnedConcreteCum", returnedConcreteCum);
                intent.putExtra("waterAddedLitres", waterAddedLitres);
                intent.putExtra("waterAddedAuthorised", waterAuthorised);
                intent.putExtra("nameSignatureDelivery", nameSignatureDelivery);
                intent.putExtra("signatureDeliveryFilePath", picFile.getAbsolutePath());

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
                localBroadcastManager.sendBroadcast(intent);
            }
        });

        Button uiCancelButton = (Button)rootView.findViewById(R.id.button_cancel);
        uiCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Applied only on small devices, where the dialog fills the screen.
        if(((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiReturnedCuMInput);
            Utils.setSmallDeviceFocusHint(uiWaterAddedLitres);
            Utils.setSmallDeviceFocusHint(uiNameSignature);
        }

        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {

        super.onDismiss(dialogInterface);

        // No activity means no context to get the broadcast manager from, so the dismissed action
        // is not sent.
        if (getActivity() == null ) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("READYMINDERDELIVERYFRAGMENTDISMISSED");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getBaseContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog would otherwise dismiss itself as its view is torn
        // down on a configuration change, closing the dialog and sending the dismissed broadcast
        // when the user did not close it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


}
