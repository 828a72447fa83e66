/*
 * Collects proof-of-delivery details for one drop in a dialog and reports them by local broadcast
 * rather than by calling into its host. The load and drop arrive parcelled in the arguments.
 * onCreateView fills read-only fields from the drop, pre-fills the signatory name and wires the
 * buttons. Save checks the name, then the signature file, then reads the cone reading before
 * broadcasting and dismissing. Every cancel path goes through onCancel instead.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Proof-of-delivery signature for a POD drop: shows what was delivered and collects the cone
 * reading, the signatory's name and signature, whether the driver signed and whether the load was
 * rejected. Results leave as CUSTOMERSIGNATUREFRAGMENTSAVED or CUSTOMERSIGNATUREFRAGMENTCANCELLED.
 */
public class MultiDropCustomerSignatureFragment extends DialogFragment {

    /**
     * Used only to build the quantity description line.
     */
    private MultiDropData mMultiDropData;
    /**
     * Supplies the address, ticket, times, terms and default name shown; this dialog never writes
     * back to it.
     */
    private MultiDropDropData mDropData;

    static MultiDropCustomerSignatureFragment newInstance(MultiDropData multiDropData, MultiDropDropData dropData) {
        MultiDropCustomerSignatureFragment fragment = new MultiDropCustomerSignatureFragment();
        // Retained across configuration changes; onDestroyView depends on this.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putParcelable("multiDropData", multiDropData);
        args.putParcelable("dropData", dropData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are unpacked before any view is built; newInstance always supplies both
        // keys.
        mMultiDropData = getArguments().getParcelable("multiDropData");
        mDropData = getArguments().getParcelable("dropData");
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by now, so the title and full-screen window apply; in onCreate only
        // the style takes effect.
        setStyleAndTitle();
    }

    /**
     * Back, an outside tap and the Cancel button end here. Save dismisses instead, so it does not.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Intent intent = new Intent();
        intent.setAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        // Delivered only to receivers registered with LocalBroadcastManager for this action in
        // this process, so the action string must match theirs.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    public void setStyleAndTitle() {
        boolean isSmallDevice = ((MainActivity) getActivity()).isSmallDevice();
        // Small devices get no title bar and a screen-filling window.
        setStyle(isSmallDevice ? STYLE_NO_TITLE : STYLE_NORMAL, getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(R.string.QuarryMinderDropOffSignatureDialogTitle);
            if (getDialog().getWindow() != null && isSmallDevice) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multidrop_customer_signature, container, false);
        setStyleAndTitle();

        final LinearLayout sigContainer = view.findViewById(R.id.signature_container);
        // The app's signature pad view; its container, not the pad, is what GetSignatureFile
        // receives on save.
        final Signature signature = view.findViewById(R.id.signature);
        final TextView uiSignatureError = view.findViewById(R.id.signature_error);
        final EditText uiConeReading = view.findViewById(R.id.cone_reading);
        final CheckBox uiDriverSigned = view.findViewById(R.id.driver_signed);
        final CheckBox uiRejectedLoad = view.findViewById(R.id.rejected_load);

        ((TextView) view.findViewById(R.id.site_address)).setText(mDropData.getSiteAddress(true, true));
        ((TextView) view.findViewById(R.id.quantity_description)).setText(mMultiDropData.getQuantityDescription(mDropData));
        ((TextView) view.findViewById(R.id.ticket_reference)).setText(mDropData.TicketNum);
        ((TextView) view.findViewById(R.id.time_arrived)).setText(Utils.getFormattedTime(mDropData.TimeArrivedOnSite));
        ((TextView) view.findViewById(R.id.time_left)).setText(Utils.getFormattedTime(mDropData.TimeLeftSite));

        // Whole minutes on site; the drop fragment stamps TimeLeftSite before opening this dialog.
        // A notify limit of 0 turns the warning off.
        long onSiteMins = (mDropData.TimeLeftSite.getTime() - mDropData.TimeArrivedOnSite.getTime()) / 1000 / 60;
        // Example: arrived 10:00:00 and left 10:47:59 gives 47 minutes after integer division.
        // With a limit of 45 the warning stays visible; with 60, or a limit of 0, it is hidden. A
        // stay equal to the limit also hides it.
        if (mDropData.OnSiteNotifyMinutes == 0 || onSiteMins <= mDropData.OnSiteNotifyMinutes) {
            view.findViewById(R.id.excess_wait_warning).setVisibility(View.GONE);
        }

        TextView uiTerms = view.findViewById(R.id.terms_and_conditions);
        if (Utils.stringHasValue(mDropData.CustomerTermsAndConditions))
            uiTerms.setText(mDropData.CustomerTermsAndConditions);
        else
            uiTerms.setVisibility(View.GONE);

        // An earlier signatory name is offered first, then the site contact when default names are on.
        final EditText uiName = view.findViewById(R.id.name_signature);
        uiName.setText(mDropData.NameSignatureDelivery);
        // A stored name wins even when default names are on; the site contact fills the box only
        // when the stored name has no value.
        if (!Utils.stringHasValue(mDropData.NameSignatureDelivery)
                && ((MainActivity) getActivity()).getMultiDropController().getDefaultSignatureNames()) {
            uiName.setText(mDropData.SiteContact);
        }

        // Ticking rejected load asks for confirmation; No unticks it again.
        uiRejectedLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // Unticking does nothing here, so when the confirmation dialog unticks the box
                    // in code, it does not reopen itself.
                    showRejectLoadConfirmationDialog(uiRejectedLoad);
                }
            }
        });

        Button uiClearSignature = view.findViewById(R.id.clear_signature_button);
        uiClearSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes only the drawn strokes; the name, cone reading and checkboxes are kept.
                signature.clear();
            }
        });

        Button uiCancel = view.findViewById(R.id.button_cancel);
        uiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs onCancel, which sends the cancelled broadcast.
                getDialog().cancel();
            }
        });

        Button uiSave = view.findViewById(R.id.button_save);
        uiSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order name, signature, cone reading; the first failure returns
                // with nothing broadcast and the dialog still open.
                String signatoryName = uiName.getText().toString();
                // Names of two characters or fewer are rejected.
                if (signatoryName.length() <= 2) {
                    uiName.setError(getString(R.string.invalidSignatoryName));
                    uiName.requestFocus();
                    return;
                }

                // A null file or an empty path counts as no signature and shows the error line
                // under the pad.
                File signatureFile = signature.GetSignatureFile(sigContainer);
                if (signatureFile == null || signatureFile.getAbsolutePath().isEmpty()) {
                    uiSignatureError.setVisibility(View.VISIBLE);
                    uiSignatureError.setText(R.string.invalidSignature);
                    return;
                }

                // An empty cone reading is sent as 0.
                int coneReading = 0;
                String s = uiConeReading.getText().toString();
                // Text "125" becomes 125; only a non-empty field is parsed.
                if (s.length() > 0)
                    coneReading = Integer.parseInt(s);

                // These extra keys must match what the receiver of this action reads.
                Intent intent = new Intent();
                intent.setAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
                intent.putExtra("signatoryName", signatoryName);
                intent.putExtra("actualSignatureFilePath", signatureFile.getAbsolutePath());
                intent.putExtra("coneReading", coneReading);
                intent.putExtra("driverSigned", uiDriverSigned.isChecked());
                intent.putExtra("rejectedLoad", uiRejectedLoad.isChecked());
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);

                // dismiss rather than cancel, so no cancellation broadcast follows the save.
                dismiss();
            }
        });

        if (((MainActivity) getActivity()).isSmallDevice()) {
            // Only the two typed fields, cone reading and name, get the small-device focus hint.
            Utils.setSmallDeviceFocusHint(uiConeReading);
            Utils.setSmallDeviceFocusHint(uiName);
        }

        return view;
    }

    /**
     * Yes has no listener, so it only closes the question and leaves the box ticked. No calls
     * cancel, and back also cancels; both reach the cancel listener, which unticks the box.
     */
    private void showRejectLoadConfirmationDialog(final CheckBox uiRejectedLoad) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(R.string.confirmationQuestionRejectLoad);
        builder.setIcon(R.drawable.question_mark_24);
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                uiRejectedLoad.setChecked(false);
            }
        });
        // Shown over the signature dialog; the box stays ticked while the question is open.
        builder.show();
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog open when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
