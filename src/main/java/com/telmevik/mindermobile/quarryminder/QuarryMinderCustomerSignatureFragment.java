/*
 * A dialog that collects a customer's name and signature, or an acknowledgement that the ticket
 * will be handwritten, for a single quarry delivery, alongside its product, quantity, times,
 * ticket reference and terms. newInstance packs the delivery into the arguments, onCreate reads it
 * back and restores two flags, and onCreateView fills the controls and wires the buttons. Outcomes
 * leave as local broadcasts: a saved action with the signatory details as extras, or a cancelled
 * action. A rejected-load checkbox opens a yes/no confirmation whose pending state survives pause
 * and resume, and setRejectedLoadMode switches which sections are shown. While resumed, a receiver
 * listens for a close-all-dialogs action.
 */
package com.telmevik.mindermobile.quarryminder;

import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class QuarryMinderCustomerSignatureFragment extends DialogFragment {

    /**
     * The yes/no confirmation currently on screen, or null; its own buttons, onPause and the
     * close-dialogs receiver each clear or close it.
     */
    private AlertDialog lastDialogDisplayed;

    /**
     * Read from the arguments in onCreate; every later method dereferences it without a null
     * check.
     */
    private QuarryMinderDeliveryData mDelivery;

    // These may need to persist across lifecycle events....
    private boolean mShowRejectLoadConfirmation = false;
    /**
     * True once the user has confirmed the rejection; onCreateView reapplies it to the fresh view
     * through setRejectedLoadMode.
     */
    private boolean mRejectedLoadMode = false;

    /**
     * Display strings built in onCreateView; empty strings mean the matching rows are hidden.
     */
    private String productDesc = "";
    private String productDeliveredDesc = "";
    private String productPickedUpDesc = "";
    private String timeArrivedStr = "";
    private String timeLeftStr = "";
    /**
     * Also read by setRejectedLoadMode, which runs in onCreateView before this is filled in that
     * call, so a first build sees the empty default there; the later visibility lines in
     * onCreateView set the quantity rows again.
     */
    private String quantityStr = "";

    /**
     * A new receiver is created on each onResume and unregistered in onPause, so registration
     * follows the resume/pause pairing.
     */
    private BroadcastReceiver localBroadcastReceiver;

    //-------------------------------------------------------------------------------------
    static QuarryMinderCustomerSignatureFragment newInstance(QuarryMinderDeliveryData delivery)
    {
        QuarryMinderCustomerSignatureFragment f = new QuarryMinderCustomerSignatureFragment();

        // Keeps this instance and its fields across configuration changes; onDestroyView checks
        // this flag.
        f.setRetainInstance(true);

        // Supply the delivery as an argument.
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putParcelable("delivery", delivery);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        // Both flags go into the saved state so a recreated fragment can reshow the confirmation
        // or the rejected-load layout.
        saveInstanceState.putBoolean("showRejectLoadConfirmation", mShowRejectLoadConfirmation);
        saveInstanceState.putBoolean("rejectedLoadMode", mRejectedLoadMode);

        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires arguments set by newInstance; otherwise getArguments() is null and this throws.
        mDelivery = (QuarryMinderDeliveryData)getArguments().getParcelable("delivery");

        if (savedInstanceState != null) {           // Restoring saved state.
            mShowRejectLoadConfirmation = savedInstanceState.getBoolean("showRejectLoadConfirmation");
            mRejectedLoadMode = savedInstanceState.getBoolean("rejectedLoadMode");
        }

        // While getDialog() is still null, only the style part of setStyleAndTitle takes effect;
        // the title is applied on later calls.
        setStyleAndTitle();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Close any open confirmation; onResume shows it again while mShowRejectLoadConfirmation is set.
        if (lastDialogDisplayed != null) {
            // Dismiss, not cancel, so the cancel listener does not clear
            // mShowRejectLoadConfirmation or untick the checkbox, letting onResume show the dialog
            // again.
            lastDialogDisplayed.dismiss();
            lastDialogDisplayed = null;
        }

        // Unregister for broadcast events.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

         // Paired with the unregister in onPause, so the close-dialogs action only reaches a
         // resumed fragment.
         registerReceiver();

        setStyleAndTitle();

        // Covers both a confirmation closed by onPause and one restored from saved state;
        // getView() serves as the root for the dialog's callbacks.
        if (mShowRejectLoadConfirmation)
            showRejectLoadConfirmationDialog(getView());
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Broadcast message that the signature was cancelled.
        Intent intent = new Intent();
        // Sent whenever the dialog is cancelled, including by the Cancel button and by the
        // close-dialogs receiver.
        intent.setAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    //-------------------------------------------------------------------------
    // These methods can only be called AFTER the fragment has been created!
    //-------------------------------------------------------------------------
    public void setStyleAndTitle() {
        // Small devices get a dialog without a title bar.
        setStyle(((MainActivity)getActivity()).isSmallDevice()? STYLE_NO_TITLE: STYLE_NORMAL, getTheme());

        // Daywork takes priority, then delivery runs, then pickup versus drop-off; for example, a
        // non-daywork job outside a run with status OnSitePickup gets the pickup title.
        int titleId = mDelivery.isDaywork()?R.string.QuarryMinderDayworkSignatureDialogTitle : (mDelivery.isInADeliveryRun()?R.string.QuarryMinderSignatureConfirmationTitle : ((mDelivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup)? R.string.QuarryMinderPickupSignatureDialogTitle :R.string.QuarryMinderDropOffSignatureDialogTitle));
        if (getDialog() != null) {
            getDialog().setTitle(titleId);
            // On small devices the dialog window is stretched to fill the screen.
            if (((MainActivity)getActivity()).isSmallDevice() && (getDialog().getWindow() != null))
                getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            getDialog().setCanceledOnTouchOutside(false);       // Don't exit on mouse click.
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =  inflater.inflate(R.layout.dialog_quarryminder_customer_get_signature, container, false);

        setStyleAndTitle();

        // Find and initialise controls.
        final Signature signature = (Signature) rootView.findViewById(R.id.signature);
        final LinearLayout signatureContainer = (LinearLayout) rootView.findViewById(R.id.signature_container);
        TextView productDetails = (TextView)rootView.findViewById(R.id.product_description);
        TextView signatureError = (TextView)rootView.findViewById(R.id.signature_error);
        TextView checkedLoadLabel = (TextView)rootView.findViewById(R.id.checked_load_label);
        final CheckBox checkedLoadCheckbox = (CheckBox)rootView.findViewById(R.id.checked_load);
        // The checked-load row is hidden for anything but muckaway, but its state is still set
        // from the delivery and sent on save.
        if (!mDelivery.isMuckaway()) {
            checkedLoadLabel.setVisibility(View.GONE);
            checkedLoadCheckbox.setVisibility(View.GONE);
        }
        checkedLoadCheckbox.setChecked(mDelivery.CheckedLoad);

        // Applies the saved or default rejected-load layout before the rest of the view is filled.
        setRejectedLoadMode(rootView, mRejectedLoadMode);

        // Set label for product or daywork item.
        String changedProduct = null;
        QuarryMinderChangeProductData productChanged = null;
        // A product change counts only when ChangedToProductId is non-zero and differs from
        // ProductId; the looked-up item is dereferenced at once, so it must exist in
        // AvailChangeProducts.
        if ((mDelivery.ChangedToProductId != 0) && (mDelivery.ChangedToProductId != mDelivery.ProductId)) {
            productChanged = mDelivery.AvailChangeProducts.getItemWithId(mDelivery.ChangedToProductId);
            changedProduct = productChanged.Description;
        }
        if (productChanged != null) {
            productDesc = changedProduct;
            // A changed product is shown in red, and the checked-load box is locked.
            productDetails.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            checkedLoadCheckbox.setEnabled(false);
        } else
            productDesc = mDelivery.Product;

        // Set delivered / picked-up  quantities and date/times.
        long elapsedMins = 0;
        // Daywork skips quantities and times, so those strings stay empty, their rows are hidden,
        // and elapsedMins stays 0, which keeps the excess-wait warning hidden.
        if (!mDelivery.isDaywork()) {
            if (mDelivery.isInADeliveryRun()) {
                // In a delivery run, the drop-off and pickup totals come from the run's product
                // list; the pickup text is given the changed product's name.
                productDeliveredDesc = mDelivery.Products.getQuantityDescription(ProductData.JobDirections.Dropoff);
                productPickedUpDesc = mDelivery.Products.getQuantityDescription(ProductData.JobDirections.Pickup, changedProduct);
            } else {
                // First deal with a specific quantity if it exists.
                quantityStr = (mDelivery.isDelivery() && !mDelivery.isQuantityByLoad())? mDelivery.getWeighbridgeNettWeight() : mDelivery.getQuantityStr();
                // For jobs outside a run, the product row shows this quantity text in place of the
                // product name.
                productDesc = quantityStr;
            }


            // Set up the start/end times for display.
            Date timeArrived, timeLeft;
            // A haulage job at pickup uses the quarry arrival and departure times; all other jobs
            // use the site times. Both dates are dereferenced below.
            if ((mDelivery.isHaulage() && (mDelivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup))) {
                timeArrived = mDelivery.TimeArrivedQuarry;
                timeLeft = mDelivery.TimeLeftQuarry;
            }
            else {
                timeArrived = mDelivery.TimeArrivedOnSite;
                timeLeft = mDelivery.TimeLeftSite;
            }
            // If we have an opening time, use it in preference if it is more recent.
            if (mDelivery.SiteOpeningTime != null) {
                // Builds the arrival day with the hour and minute of SiteOpeningTime, read in GMT
                // but set in the default zone. For example, an arrival at 07:40 and an opening
                // time of 08:00 GMT give 08:00 on the arrival date.
                Calendar siteOpeningTimeCal = Calendar.getInstance();
                siteOpeningTimeCal.setTime(timeArrived);
                Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                utcCalendar.setTime(mDelivery.SiteOpeningTime);
                siteOpeningTimeCal.set(Calendar.HOUR_OF_DAY, utcCalendar.get(Calendar.HOUR_OF_DAY));
                siteOpeningTimeCal.set(Calendar.MINUTE, utcCalendar.get(Calendar.MINUTE));
                siteOpeningTimeCal.set(Calendar.SECOND, 0);
                Date siteOpeningTime = siteOpeningTimeCal.getTime();
                // The opening time only ever moves the start later, never earlier.
                if (siteOpeningTime.getTime() > timeArrived.getTime())
                    timeArrived = siteOpeningTime;
            }
            // For example, 08:00 to 08:47 gives 2820 s and then 47 minutes; integer division drops
            // partial minutes, and the result is negative if the departure time is before the
            // start.
            long diffSecs = (timeLeft.getTime() - timeArrived.getTime())/1000;     // In secs
            elapsedMins = diffSecs/60;
            timeArrivedStr = Utils.getFormattedTime(timeArrived).toString();
            timeLeftStr = Utils.getFormattedTime(timeLeft).toString();
        }

        // Populate the controls with data.
        TableRow productDescriptionRow = (TableRow) rootView.findViewById(R.id.product_description_row);
        // Same view as the earlier lookup.
        productDetails = (TextView) rootView.findViewById(R.id.product_description);
        TableRow productDeliveredRow = (TableRow) rootView.findViewById(R.id.product_delivered_row);
        TextView productDelivered = (TextView) rootView.findViewById(R.id.product_delivered);
        TableRow productPickedUpRow = (TableRow) rootView.findViewById(R.id.product_pickedup_row);
        TextView productPickedUp = (TextView) rootView.findViewById(R.id.product_pickedup);
        TextView quantityLabel = (TextView) rootView.findViewById(R.id.quantity_label);
        TextView quantityDesc = (TextView) rootView.findViewById(R.id.quantity_description);
        TextView ticketReference = (TextView) rootView.findViewById(R.id.ticket_reference);
        TextView timeArrivedDesc = (TextView) rootView.findViewById(R.id.time_arrived_label);
        TextView timeArrivedValue = (TextView) rootView.findViewById(R.id.time_arrived);
        TextView timeLeftDesc = (TextView) rootView.findViewById(R.id.time_left_label);
        TextView timeLeftValue = (TextView) rootView.findViewById(R.id.time_left);

        CheckBox uiHandwriteTicketAcknowledge = (CheckBox) rootView.findViewById(R.id.handwrite_ticket_acknowledge);

        productDetails.setText(productDesc);
        // The product row is also hidden for skip jobs.
        productDescriptionRow.setVisibility(Utils.stringHasValue(productDesc) && !mDelivery.isSkipJob()? View.VISIBLE : View.GONE);
        productDelivered.setText(productDeliveredDesc);
        productDeliveredRow.setVisibility(Utils.stringHasValue(productDeliveredDesc)? View.VISIBLE : View.GONE);
        productPickedUp.setText(productPickedUpDesc);
        productPickedUpRow.setVisibility(Utils.stringHasValue(productPickedUpDesc)? View.VISIBLE : View.GONE);
        int changedIdx = ContextCompat.getColor(getContext(), android.R.color.holo_red_dark);
        // The pickup row is highlighted only when a changed product name was found.
        if (Utils.stringHasValue(changedProduct)) {
            productPickedUp.setTextColor(changedIdx);
        }

        quantityDesc.setText(quantityStr);
        quantityLabel.setVisibility(Utils.stringHasValue(quantityStr)? View.VISIBLE : View.GONE);
        quantityDesc.setVisibility(Utils.stringHasValue(quantityStr)? View.VISIBLE : View.GONE);

        timeArrivedValue.setText(timeArrivedStr);
        timeArrivedDesc.setVisibility(Utils.stringHasValue(timeArrivedStr)? View.VISIBLE : View.GONE);
        timeArrivedValue.setVisibility(Utils.stringHasValue(timeArrivedStr)? View.VISIBLE : View.GONE);

        timeLeftValue.setText(timeLeftStr);
        timeLeftDesc.setVisibility(Utils.stringHasValue(timeLeftStr)? View.VISIBLE : View.GONE);
        timeLeftValue.setVisibility(Utils.stringHasValue(timeLeftStr)? View.VISIBLE : View.GONE);

        ticketReference.setText(mDelivery.GetTicketDisplay());

        // Set up the rejected-load checkbox.
        final TextView rejectedLoadLabel = (TextView)rootView.findViewById(R.id.rejected_load_label);
        final CheckBox rejectedLoadCheckbox = (CheckBox)rootView.findViewById(R.id.rejected_load);
        // Ticking opens the confirmation, and the box stays ticked until Yes or cancel; unticking
        // leaves rejected-load mode at once.
        rejectedLoadCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // Stops a second confirmation when the mode is already on or a confirmation is
                    // already pending.
                    if (!mRejectedLoadMode && !mShowRejectLoadConfirmation)
                        showRejectLoadConfirmationDialog(rootView);
                }
                else
                    setRejectedLoadMode(rootView, false);
            }
        });

        // These job types cannot reject a load, so the box stays unticked and "rejectedLoad" is
        // sent as false.
        if (mDelivery.isHaulage() || mDelivery.isDaywork()) {               // Rejected load isn't offered for HAULAGE or DAYWORK
            rejectedLoadLabel.setVisibility(View.GONE);
            rejectedLoadCheckbox.setVisibility(View.GONE);
        }

        // Only show the excess-wait warning when the free wait time has been exceeded.
        if ((mDelivery.FreeWaitTime == 0) || (elapsedMins <= mDelivery.FreeWaitTime)) {
            TextView excessWaitWarning = (TextView) rootView.findViewById(R.id.excess_wait_warning);
            excessWaitWarning.setVisibility(View.GONE);
        }

        // Only display terms and conditions if they exist.
        TextView termsAndConditions = (TextView)rootView.findViewById(R.id.terms_and_conditions);
        // Terms that are blank after trimming are hidden.
        if ((mDelivery.CustomerTermsAndConditions != null) && !mDelivery.CustomerTermsAndConditions.trim().isEmpty())
            termsAndConditions.setText(mDelivery.CustomerTermsAndConditions);
        else
            termsAndConditions.setVisibility(View.GONE);

        // Initialise the "name-signature" text box
        final EditText uiName = (EditText) rootView.findViewById(R.id.name_signature);
        // When the controller enables default names, the pickup contact is used for OnSitePickup
        // and the drop-off contact otherwise.
        if (((MainActivity)getActivity()).getQMController().defaultSignatureNames()) {    // If this is set, default the name we get from our data.
            uiName.setText((mDelivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup)? mDelivery.PickupContactName : mDelivery.DropoffContactName);
        }

        // Fixed when the view is built; no ticket means the signatory acknowledges handwriting
        // instructions instead of signing.
        final boolean handwriteTicket = !mDelivery.HasTicket();

        final Button clearButton = (Button) rootView.findViewById(R.id.clear_signature_button);
        clearButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signature.clear();
            }
        }));

        // Cancel.
        Button cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling runs onCancel, which sends the cancelled broadcast.
                getDialog().cancel();
            }
        }));

        // Save.
        Button saveButton = (Button) rootView.findViewById(R.id.button_save);
        saveButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean ok = true;

                String nameSignature = uiName.getText().toString();
                // Fetched before validation; it may be null when nothing usable was drawn.
                File signatureFile = signature.GetSignatureFile(signatureContainer);

                // When handwriting the ticket, need a checkbox ACK below the list of instructions.
                // Otherwise normal signing is required.
                boolean handwriteTicketForSignatory = (handwriteTicket && !rejectedLoadCheckbox.isChecked());
                if (handwriteTicketForSignatory) {
                    // Manual ticket: the instructions must be acknowledged.
                    boolean uiHandwriteTicketInstructionsAccepted = uiHandwriteTicketAcknowledge.isChecked();
                    if (!uiHandwriteTicketInstructionsAccepted) {
                        String errorMsg = "Please confirm you have read the above message.";
                        uiHandwriteTicketAcknowledge.setError(errorMsg);
                        ok = false;
                    }
                }
                else {
                    // Not handwriting the ticket: need a signatory name and a signature.
                    int minLen = 2;
                    // A length of 2 or less fails, so "Al" is rejected and "Ann" passes.
                    if (nameSignature.length() <= minLen) {
                        uiName.setError(getString(R.string.invalidSignatoryName));
                        uiName.requestFocus();
                        ok = false;
                    } else {
                        // Got a signatory, so check that the signature is present
                        if ((signatureFile == null) || (signatureFile.getAbsolutePath().length() <= 0)) {
                            signatureError.setVisibility(View.VISIBLE);
                            signatureError.setText(R.string.invalidSignature);
                            ok = false;
                        }
                    }
                }

                if (ok) {
                    Intent intent = new Intent();
                    intent.setAction("CUSTOMERSIGNATUREFRAGMENTSAVED");

                    intent.putExtra("signatoryName", nameSignature);
                    // The path is null when no signature file was produced, as on the
                    // handwritten-ticket path.
                    intent.putExtra("actualSignatureFilePath", (signatureFile == null)? null : signatureFile.getAbsolutePath());
                    intent.putExtra("manualTicket", handwriteTicketForSignatory);
                    intent.putExtra("checkedLoad", checkedLoadCheckbox.isChecked());
                    intent.putExtra("rejectedLoad", rejectedLoadCheckbox.isChecked());

                    LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);

                    // Dismissing does not trigger onCancel, so a successful save sends only the
                    // saved broadcast.
                    QuarryMinderCustomerSignatureFragment.this.dismiss();
                }
            }
        }));

        // On small devices, apply the small-device focus hint.
        if (((MainActivity)getActivity()).isSmallDevice())
            Utils.setSmallDeviceFocusHint(uiName);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed while the view is torn down for recreation.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    //----------------------------------------------------------------------------------------------------------------
    // region Helpers
    //----------------------------------------------------------------------------------------------------------------
    private void showRejectLoadConfirmationDialog(final View rootView) {
        // The builder already has a No button that cancels, which routes No through the cancel
        // listener below.
        AlertDialog.Builder builder = getYesNoDialog(R.string.confirmationQuestionRejectLoad);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes clears the pending flag and switches the view into rejected-load mode.
                mShowRejectLoadConfirmation = false;
                setRejectedLoadMode(rootView, true);
                lastDialogDisplayed = null;
            }
        });
        // Runs for No and for back-press; unticking the box also calls setRejectedLoadMode(false)
        // through the checkbox listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CheckBox rejectedCb = (CheckBox)rootView.findViewById(R.id.rejected_load);
                rejectedCb.setChecked(false);
                mShowRejectLoadConfirmation = false;
                lastDialogDisplayed = null;
            }
        });
        // Set before showing, so a pause before the user answers leads onResume to show the dialog
        // again.
        mShowRejectLoadConfirmation = true;
        lastDialogDisplayed = builder.show();
    }

    /**
     * Recomputes the visibility of every ticket-dependent section from HasTicket() and the given
     * mode; it can be called repeatedly on the same view.
     */
    private void setRejectedLoadMode(View rootView, boolean rejectedLoad) {
        mRejectedLoadMode = rejectedLoad;

        LinearLayout termsAndConditions = (LinearLayout)rootView.findViewById(R.id.terms_and_conditions_section);
        // Rejected-load mode is treated like having a ticket: terms, reference, quantity and
        // signature are shown.
        boolean hasTicket = mDelivery.HasTicket() || mRejectedLoadMode;             // If there is a ticket, or we are in rejected load mode
        TextView quantityLabel = (TextView) rootView.findViewById(R.id.quantity_label);
        TextView quantityDesc = (TextView) rootView.findViewById(R.id.quantity_description);
        TextView ticketReferenceLabel = (TextView) rootView.findViewById(R.id.ticket_reference_label);
        TextView ticketReference = (TextView) rootView.findViewById(R.id.ticket_reference);
        LinearLayout termsAndConditionsSection = (LinearLayout) rootView.findViewById(R.id.terms_and_conditions_section);
        LinearLayout signatureSection = (LinearLayout) rootView.findViewById(R.id.signature_section);
        LinearLayout uiHandwriteTicketSection = (LinearLayout) rootView.findViewById(R.id.handwrite_ticket_section);
        int hasTicketOrNotRejectedVisibility       = (hasTicket)?View.VISIBLE:View.GONE;
        // Since hasTicket already includes the mode, the handwriting section shows exactly when
        // there is no ticket and the load is not rejected.
        int notHasTicketAndNotRejectedVisibility   = (!hasTicket && !mRejectedLoadMode)?View.VISIBLE:View.GONE;

        // Show the terms & conditions only if HasTicket() OR if we are in "Rejected Load" mode.
        termsAndConditions.setVisibility(hasTicketOrNotRejectedVisibility);                                                     // Hide the terms if there is no ticket and we are not in "rejected load" mode.
        ticketReferenceLabel.setVisibility(hasTicketOrNotRejectedVisibility);
        ticketReference.setVisibility(hasTicketOrNotRejectedVisibility);

        quantityLabel.setVisibility(hasTicketOrNotRejectedVisibility);
        quantityDesc.setVisibility(hasTicketOrNotRejectedVisibility);

        termsAndConditionsSection.setVisibility(hasTicketOrNotRejectedVisibility);
        signatureSection.setVisibility(hasTicketOrNotRejectedVisibility);

        uiHandwriteTicketSection.setVisibility(notHasTicketAndNotRejectedVisibility);

        // If no "quantity" is present on the job, hide the quantity section.
        if (!Utils.stringHasValue(quantityStr)) {
            quantityLabel.setVisibility(View.GONE);
            quantityDesc.setVisibility(View.GONE);
        }

        // Fill in the appropriate section
        TextView termsAndConditionsDesc = (TextView)rootView.findViewById(R.id.terms_and_conditions);
        // Inside the terms section, either the normal terms text or the rejected-load text is
        // shown, never both.
        termsAndConditionsDesc.setVisibility(rejectedLoad? View.GONE : View.VISIBLE);
        TextView rejectedLoadDesc = (TextView)rootView.findViewById(R.id.rejected_load_text);
        rejectedLoadDesc.setVisibility(rejectedLoad? View.VISIBLE : View.GONE);
    }

    /**
     * No cancels the dialog rather than just closing it, so any OnCancelListener the caller adds
     * also runs for No.
     */
    private AlertDialog.Builder getYesNoDialog(int messageResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(messageResourceId);
        builder.setIcon(R.drawable.question_mark_24);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder;
    }
    //-------------------------------------------------------------------------------------

    // Register for "dialogs closed" broadcast event.
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only this action passes the filter, so the switch below sees nothing else.
        filter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch(action) {
                    case "CLOSEDIALOGS":            // Dismiss any open dialog that we may have.
                        if (lastDialogDisplayed != null) {
                            // Any error from closing the confirmation is swallowed so the main
                            // dialog is still cancelled.
                            try {
                                lastDialogDisplayed.cancel();
                            }
                            catch (Exception e) {
                            }
                        }
                        // Cancelling the main dialog runs onCancel, so a cancelled broadcast is
                        // also sent.
                        getDialog().cancel();
                        break;
                }
            }
        };
        // Registered on the activity's base context, the same one onPause unregisters from.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }
    //-------------------------------------------------------------------------------------

    // endregion
}
