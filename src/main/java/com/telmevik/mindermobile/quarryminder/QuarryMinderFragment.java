/*
 * Runs the screen for a single job record, turning the job's kind (delivery, haulage, muckaway,
 * skip, daywork or delivery run) and its status into captioned action buttons, two rows of timing
 * values and a ticket and weight panel. A button tap is dispatched by its visible caption to a
 * confirmation dialog, a dialog fragment or a controller call, and each status change goes through
 * the controller before setActionButtons redraws the captions for the new status. Dialog fragments
 * report back through local broadcasts, received only while the fragment is resumed, which fill in
 * signatures, weights, quantities and notes and then advance the status. The job object, the
 * controller and three pending-dialog flags are shared by all of these paths, and the same job
 * data also feeds the printed receipts.
 */
package com.telmevik.mindermobile.quarryminder;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.CustomViewPager;
import com.telmevik.mindermobile.core.DriverNotesFragment;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.EnterQtyDeliveredFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The controller and the job must be handed in through setController and setDelivery before the
 * view is created, because onCreateView, onResume and setActionButtons dereference both without
 * checks; after recreation onCreateView fetches them from the activity and the saved bundle
 * instead.
 */
public class QuarryMinderFragment extends Fragment {

    /**
     * Created anew by each registerReceiver call in onResume and unregistered in onPause, so
     * results broadcast while the fragment is paused are not delivered here.
     */
    private BroadcastReceiver localBroadcastReceiver;

    //region Private Variables
    private QuarryMinderTabPagerAdapter pagerAdapter;
    /**
     * May be reassigned to uiTabsDaywork in onCreateView, so leaveSite, leftQuarry and
     * handleDeliveryInstruction select tabs on whichever strip is actually visible.
     */
    private TabLayout uiTabs;
    private TabLayout uiTabsDaywork;
    private CustomViewPager uiTabsPager;
    /**
     * The two timing rows have no fixed meaning: setTimingLabelsAndValues relabels them per job
     * kind and getTimeElementUiTextView decides which value view holds which logical time.
     */
    TextView uiTimeArrivedAt1Label;
    TextView uiTimeLeft1Label;
    TextView uiTimeArrivedAt2Label;
    TextView uiTimeLeft2Label;
    TextView uiTimeArrivedAt1Value;
    TextView uiTimeLeft1Value;
    TextView uiTimeArrivedAt2Value;
    TextView uiTimeLeft2Value;
    TableRow uiTimeArrivedAt2Row;
    TableRow uiTimeLeft2Row;
    /**
     * The four buttons are laid out two per row; buttons 1 and 2 are filled only for a delivery
     * run on site, and a row is hidden when both of its captions are empty.
     */
    private TextView uiDeliveryStatus;
    private View uiDeliveryButtonRow1;
    private View uiDeliveryButtonRow2;
    private Button uiDeliveryButton1;
    private Button uiDeliveryButton2;
    private Button uiDeliveryButton3;
    private Button uiDeliveryButton4;

    /**
     * The ticket panel shows either the ticket text or the not-available label, and the three
     * weight rows are shown or hidden together by setCurrentTicketDisplay.
     */
    TextView uiCurrentTicketNotAvailable;
    TextView uiCurrentTicket;
    TableRow uiCurrentWeightGrossRow;
    TextView uiCurrentWeightGross;
    TableRow uiCurrentWeightTareRow;
    TextView uiCurrentWeightTare;
    TableRow uiCurrentWeightNettRow;
    TextView uiCurrentWeightNett;
    TableLayout uiTicketDetailsTable;
    TableRow uiTicketEditDetailsRow;

    /**
     * Receives every persistence, status, polling, toast and printing call made from this screen.
     */
    private QuarryMinderController qmController;
    /**
     * The one job this screen edits; receiver cases mutate it in place and then pass it to the
     * controller to write.
     */
    private QuarryMinderDeliveryData delivery;

    /**
     * Each flag is true while its confirmation dialog is showing and is saved in
     * onSaveInstanceState, so onCreateView can reopen the same dialog after the fragment is
     * recreated.
     */
    private boolean showArriveAtSiteDialog;
    private boolean showArriveAtQuarryDialog;
    private boolean showFinishDayWorkDialog;
    /**
     * Kept so the CLOSEDIALOGS and ACTUALQUANTITYFRAGMENTSAVED broadcasts can cancel whichever
     * confirmation is open; it is cleared again by that dialog's yes and cancel handlers.
     */
    private AlertDialog lastDialogDisplayed;

    /**
     * Caption and time of the last accepted tap, used by deliveryButtonClicked to drop repeated
     * taps on the same button.
     */
    private String mLastClickButtonText = "";
    private long mLastClickTime = 0;
    //endregion

    //region Getter/Setter
    public QuarryMinderFragment() {
        // All dialog flags start false so a freshly built fragment opens no dialog; onCreateView
        // overwrites them from saved state after recreation.
        showArriveAtSiteDialog = false;
        showArriveAtQuarryDialog = false;
        showFinishDayWorkDialog = false;
        lastDialogDisplayed = null;
    }
    /**
     * Needed before onResume, which calls the controller directly.
     */
    public void setController(QuarryMinderController qmController) { this.qmController = qmController; }
    public void setDelivery(QuarryMinderDeliveryData delivery) {this.delivery = delivery; }
    public QuarryMinderDeliveryData getDelivery() { return this.delivery; }
    //endregion

    //region Lifecycle Event Handlers
    @Override
    public void onPause() {
        // Paired with the registration in onResume; the same activity base context is used both
        // times so the same manager instance is addressed.
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        // Because broadcasts sent while paused are lost, the ticket panel and buttons are re-read
        // from the job on each resume before new results start arriving.
        super.onResume();
        setCurrentTicketDisplay(false);
        registerReceiver();
        setActionButtons();
        qmController.updateTomTomNavigation();
        ((MainActivity) getActivity()).refreshMenuOptionsVisibility();
    }

    /**
     * Builds the action filter and a fresh receiver and registers it; called from onResume, while
     * onPause removes the receiver held in the field.
     */
    private void registerReceiver()
    {
        // Register to receive messages from other fragments
        // for the actions listed below
         IntentFilter intentFilter = new IntentFilter();
        // Each action listed here needs a matching case in the switch below to have any effect,
        // and a case whose action is missing from this list never runs.
        intentFilter.addAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        intentFilter.addAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
        intentFilter.addAction("CUSTOMERSIGNATURERETURNEDLOADFRAGMENTCANCELLED");
        intentFilter.addAction("CUSTOMERSIGNATURERETURNEDLOADFRAGMENTSAVED");
        intentFilter.addAction("DRIVERSIGNATUREFRAGMENTCANCELLED");
        intentFilter.addAction("DRIVERSIGNATUREFRAGMENTSAVED");
        intentFilter.addAction("TICKETANDWEIGHTDETAILSRECEIVED");
        intentFilter.addAction("OWNWEIGHBRIDGEFRAGMENTSAVED");
        intentFilter.addAction("EXTERNALWEIGHBRIDGEFRAGMENTSAVED");
        intentFilter.addAction("CHANGEMATERIALFRAGMENTSAVED");
        intentFilter.addAction("INCREASEFONTSIZE");
        intentFilter.addAction("DECREASEFONTSIZE");
        intentFilter.addAction("RESETFONTSIZE");
        intentFilter.addAction("DRIVERNOTESSELECTED");
        intentFilter.addAction("DRIVERNOTESFRAGMENTSAVED");
        intentFilter.addAction("ACTUALQUANTITYFRAGMENTSAVED");
        intentFilter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                Location lastKnownLocation;
                String action = intent.getAction();
                switch (action)
                {
                    case "OWNWEIGHBRIDGEFRAGMENTSAVED":
                        // Delegates to the same public method other callers can use, which stores
                        // the path and stamps the left-quarry time.
                        String actualSignatureFilePath = intent.getStringExtra("actualSignatureFilePath");
                        ownWeighbridgeSignatureSaved(actualSignatureFilePath);
                        break;
                    case "EXTERNALWEIGHBRIDGEFRAGMENTSAVED":
                        // Read before the new reference overwrites it: an empty reference means
                        // this is the first entry, so leftQuarry stamps the time and advances the
                        // status; a non-empty one means the driver reopened the details from the
                        // ticket table to edit them. Example: with a reference of "" the job moves
                        // to OnRouteDropoff (or PendingCompletion for muckaway and skip jobs);
                        // with "T1" it is only saved and redrawn.
                        Boolean setLeftTime = delivery.ExternalTicketReference.isEmpty();
                        delivery.ExternalTicketReference = intent.getStringExtra("externalTicketRef");
                        // Missing extras fall back to 0, which leaves the weight rows hidden
                        // because they need a gross weight above zero.
                        delivery.TareWeight = intent.getIntExtra("tareWeight", 0);
                        delivery.GrossWeight = intent.getIntExtra("grossWeight", 0);
                        if (setLeftTime)
                        {
                            leftQuarry(true);
                        }
                        else {
                            qmController.writeDeliveryToDatabase(delivery);
                            // Forced redraw, because setCurrentTicketDisplay rewrites the weight
                            // text only when the rows change visibility, and an edit usually
                            // leaves them visible with stale numbers.
                            setCurrentTicketDisplay(true);
                        }
                        break;
                    case "CUSTOMERSIGNATUREFRAGMENTCANCELLED":
                        // Undoes the left time that showDialogGetCustomerSignature stamped just
                        // before opening the signature dialog, using the same haulage-at-pickup
                        // test to choose between the quarry and site slot, and removes the edit
                        // handler so the blank time can't be tapped.
                        if (delivery.isHaulage() &&  delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup) {
                            delivery.TimeLeftQuarry = null;
                            getTimeElementUiTextView(TimeElement.LeftQuarry).setText("");
                            removeClickHandler(TimeElement.LeftQuarry);
                        }
                        else {
                            delivery.TimeLeftSite = null;
                            getTimeElementUiTextView(TimeElement.LeftSite).setText("");
                            removeClickHandler(TimeElement.LeftSite);
                        }
                        qmController.writeDeliveryToDatabase(delivery);
                        break;
                    case "CUSTOMERSIGNATUREFRAGMENTSAVED":
                   // Haulage records two signatures: the pickup one goes into the Site fields and
                   // the drop-off one into the Site2 fields, chosen by the current status.
                   if (delivery.isHaulage())
                   {
                       if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup) {
                           delivery.SiteSignatureName = intent.getStringExtra("signatoryName");
                           delivery.SiteSignature = intent.getStringExtra("actualSignatureFilePath");
                           // A null location keeps any coordinates already on the job and skips
                           // writing new ones; getLocation has already shown a toast.
                           lastKnownLocation = getLocation();
                           if (lastKnownLocation != null) {
                               delivery.SiteSignatureLatitude = lastKnownLocation.getLatitude();
                               delivery.SiteSignatureLongitude = lastKnownLocation.getLongitude();
                           }
                           removeClickHandler(TimeElement.ArrivedAtQuarry);
                           removeClickHandler(TimeElement.LeftQuarry);
                           // False because the left time was already stamped when the signature
                           // dialog opened, so only the status is advanced.
                           leftQuarry(false);
                       }
                       else if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSiteDropoff){
                           delivery.Site2SignatureName = intent.getStringExtra("signatoryName");
                           delivery.Site2Signature = intent.getStringExtra("actualSignatureFilePath");
                           lastKnownLocation = getLocation();
                           if (lastKnownLocation != null) {
                               delivery.Site2SignatureLatitude = lastKnownLocation.getLatitude();
                               delivery.Site2SignatureLongitude = lastKnownLocation.getLongitude();
                           }
                           removeClickHandler(TimeElement.ArrivedAtSite);
                           removeClickHandler(TimeElement.LeftSite);
                           // Leaving the drop-off site moves the haulage job on through leaveSite,
                           // usually to PendingCompletion.
                           leaveSite();
                       }
                   }
                   else {
                       delivery.SiteSignatureName = intent.getStringExtra("signatoryName");
                       delivery.SiteSignature = intent.getStringExtra("actualSignatureFilePath");
                       // Missing extras count as false, so a signature dialog that doesn't send
                       // these flags leaves the job marked as signed normally and not rejected.
                       delivery.ManualTicket = intent.getBooleanExtra("manualTicket", false);
                       delivery.CheckedLoad = intent.getBooleanExtra("checkedLoad", false);
                       final boolean rejectedLoad = intent.getBooleanExtra("rejectedLoad", false);
                       lastKnownLocation = getLocation();
                       if (lastKnownLocation != null) {
                           delivery.SiteSignatureLatitude = lastKnownLocation.getLatitude();
                           delivery.SiteSignatureLongitude = lastKnownLocation.getLongitude();
                       }
                       removeClickHandler(TimeElement.ArrivedAtSite);
                       // Daywork stays on site after signing: the buttons change to finish and
                       // print, and the finish dialog later stamps the left time and completes the
                       // job.
                       if (delivery.isDaywork()) {
                           qmController.writeDeliveryToDatabase(delivery);
                           setActionButtons();
                       }
                       else {
                           removeClickHandler(TimeElement.LeftSite);
                           setTicketEditDetailsRowVisibility();
                           // A rejected load in a delivery run is cancelled and completed at once
                           // and the list is shown; outside a run the controller pauses the job
                           // instead.
                           if (rejectedLoad) {
                               delivery.TimeRejectedLoad = new Date();
                               if (delivery.isInADeliveryRun()) {
                                   delivery.IsCancelled = true;
                                   delivery.setDeliveryStatus(QuarryMinderDeliveryData.DeliveryStatus.Completed);
                                   qmController.writeDeliveryToDatabase(delivery);
                                   qmController.showDeliveryList();
                               }
                               else {
                                   qmController.pauseDelivery(delivery, true);
                               }
                           } else if (delivery.isMuckaway() && !delivery.isSkipJob()) {
                               qmController.writeDeliveryToDatabase(delivery);
                               setActionButtons();
                           } else {
                               leaveSite();
                           }
                       }
                   }
                        break;
                    // Nothing is reverted, so the job stays on site with the driver signature
                    // button still offered.
                    case "DRIVERSIGNATUREFRAGMENTCANCELLED":
                        break;
                    case "DRIVERSIGNATUREFRAGMENTSAVED":
                        delivery.DriverSignature = intent.getStringExtra("driverSignatureFilePath");
                       leaveSite();
                        break;
                    case "CUSTOMERSIGNATURERETURNEDLOADFRAGMENTSAVED":
                        // When the customer refused, the returned-load receipt prints a refusal
                        // line in place of the signatory name.
                        delivery.RefusedToSignReturnedLoad = intent.getBooleanExtra("refusedToSign", false);
                        delivery.Site2SignatureName = intent.getStringExtra("signatoryName");
                        delivery.Site2Signature = intent.getStringExtra("actualSignatureFilePath");
                        lastKnownLocation = getLocation();
                        if (lastKnownLocation != null)
                        {
                            delivery.Site2SignatureLatitude = lastKnownLocation.getLatitude();
                            delivery.Site2SignatureLongitude = lastKnownLocation.getLongitude();
                        }
                        // Both quarry times become read-only once the returned load is signed off.
                        removeClickHandler(TimeElement.ArrivedAtQuarry);
                        removeClickHandler(TimeElement.LeftQuarry);
                        leaveSite();
                        break;
                    case "CUSTOMERSIGNATURERETURNEDLOADFRAGMENTCANCELLED":
                        // Reverses showDialogGetCustomerSignatureReturnedLoad: the stamped left
                        // time is cleared and the arrival time, which that method made read-only,
                        // becomes editable again.
                        delivery.TimeLeftQuarry = null;
                        getTimeElementUiTextView(TimeElement.LeftQuarry).setText("");
                        removeClickHandler(TimeElement.LeftQuarry);
                        addClickHandler(TimeElement.ArrivedAtQuarry);
                        qmController.writeDeliveryToDatabase(delivery);
                        break;

                    case "TICKETANDWEIGHTDETAILSRECEIVED":
                        // Not forced, so the panel changes only if the ticket or weight rows
                        // switch between hidden and visible.
                        setCurrentTicketDisplay(false);
                        qmController.showToast("Ticket and weight details have been received from the quarry");
                        break;

                    case "CHANGEMATERIALFRAGMENTSAVED":
                        // Each extra falls back to the job's current value, so a missing id or
                        // flag leaves it unchanged.
                        delivery.ChangedToProductId = intent.getIntExtra("ChangedToProductId", delivery.ChangedToProductId);
                        delivery.CheckedLoad = intent.getBooleanExtra("CheckedLoad", delivery.CheckedLoad);
                        delivery.MaterialChangePhoto = intent.getStringExtra("PhotoFilePath");
                        qmController.writeDeliveryToDatabase(delivery);
                        break;

                    case "DRIVERNOTESSELECTED":
                        // Guards against the action arriving before a job has been set.
                        if (delivery != null)
                            showDialogDriverNotes();
                        break;

                    case "DRIVERNOTESFRAGMENTSAVED":
                        delivery.DriverNotes = intent.getStringExtra("Notes");
                        delivery.DriverNotesPhoto = intent.getStringExtra("PhotoFilePath");
                        qmController.writeDeliveryToDatabase(delivery);
                        break;

                    case "ACTUALQUANTITYFRAGMENTSAVED":
                        ArrayList<ProductData> actualProductData;
                        actualProductData = intent.getParcelableArrayListExtra("actualProductData");
                        // Every product is reset first so that products absent from the returned
                        // list end with quantity 0 and no identifier.
                        for (ProductData data : delivery.Products)
                        {
                            data.Identifier = "";
                            data.ActualQty = 0;
                        }
                        ProductData itemToUpdate;
                        for (ProductData data : actualProductData)
                        {
                            // Matched by product id, sub-delivery id and job direction; returned
                            // entries that match no product are skipped.
                            itemToUpdate = delivery.Products.getItemWithId(data.ProductId, data.SubDeliveryId, data.getJobDirection());
                            if (itemToUpdate == null) {continue;}
                            // Negative entries add nothing and repeated entries for the same
                            // product add up; an identifier is copied only from entries with a
                            // positive quantity, the last such entry winning. Example: (A, 3,
                            // "S1") then (A, -1, "X") gives A a quantity of 3 and the identifier
                            // "S1".
                            itemToUpdate.ActualQty += Math.max(data.ActualQty, 0);
                            if (data.ActualQty > 0)
                            {
                                itemToUpdate.Identifier = data.Identifier;
                            }
                        }
                        qmController.writeDeliveryToDatabase(delivery);
                        // The pager pages are rebuilt so tabs that show quantities pick up the new
                        // values.
                        uiTabsPager.getAdapter().notifyDataSetChanged();
                        // also close any open confirmation dialog
                        if (lastDialogDisplayed != null)
                        {
                            // Cancelling can throw if the dialog's window has already gone; the
                            // exception is swallowed because the dialog is closed in either case.
                            try {
                                lastDialogDisplayed.cancel();
                            }
                            catch (Exception ex)
                            {
                                // allow
                            }
                        }
                        break;
                    case "INCREASEFONTSIZE":
                        // Passes +2, -2 or 0 to the controller; reset uses 0.
                        qmController.setFontSizeChange(2);
                        break;
                    case "DECREASEFONTSIZE":
                        qmController.setFontSizeChange(-2);
                        break;
                    case "RESETFONTSIZE":
                        qmController.setFontSizeChange(0);
                        break;
                    case "CLOSEDIALOGS":
                        if (lastDialogDisplayed != null)
                        {
                            try {
                                lastDialogDisplayed.cancel();
                            }
                            catch (Exception ex)
                            {
                                // allow
                            }
                        }
                        break;

                }
            }
        };
        // Registered against the activity's base context, the same one onPause uses to unregister.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver,
                intentFilter);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment is built with the no-argument constructor, so nothing has called
        // the setters: the controller is taken from the activity, the fragment re-attaches itself
        // to it, and the job and dialog flags come from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.setController(((MainActivity) getActivity()).getQMController());
            this.qmController.setDeliveryFragment(this);

            this.delivery = savedInstanceState.getParcelable("delivery");
            this.showArriveAtSiteDialog = savedInstanceState.getBoolean("showArriveAtSiteDialog");
            this.showArriveAtQuarryDialog = savedInstanceState.getBoolean("showArriveAtQuarryDialog");
            this.showFinishDayWorkDialog = savedInstanceState.getBoolean("showFinishDayWorkDialog");
        }
        final View view = inflater.inflate(R.layout.fragment_quarryminder, container, false);
        uiTabs = view.findViewById(R.id.tabs);
        uiTabsDaywork = view.findViewById(R.id.tabs_daywork);
        // Daywork and delivery-run jobs use the second tab strip, and uiTabs is pointed at it so
        // every later tab call works on the visible strip.
        if (delivery.isDaywork() || delivery.isInADeliveryRun()) {
            uiTabs.setVisibility(View.GONE);
            uiTabsDaywork.setVisibility(View.VISIBLE);
            uiTabs = uiTabsDaywork;
        } else {
            uiTabsDaywork.setVisibility(View.GONE);
            uiTabs.setVisibility(View.VISIBLE);
        }
        uiTabsPager = view.findViewById(R.id.view_pager);
        // Links the chosen strip to the pager; the adapter itself is set later in
        // handleDeliveryInstruction.
        uiTabs.setupWithViewPager(uiTabsPager);
        uiTimeArrivedAt1Label = view.findViewById(R.id.time_arrived_at_1_label);
        uiTimeLeft1Label = view.findViewById(R.id.time_left_1_label);
        uiTimeArrivedAt2Label = view.findViewById(R.id.time_arrived_at_2_label);
        uiTimeLeft2Label = view.findViewById(R.id.time_left_2_label);
        uiTimeArrivedAt1Value = view.findViewById(R.id.time_arrived_at_1);
        uiTimeLeft1Value = view.findViewById(R.id.time_left_1);
        uiTimeArrivedAt2Value = view.findViewById(R.id.time_arrived_at_2);
        uiTimeLeft2Value = view.findViewById(R.id.time_left_2);
        uiTimeArrivedAt2Row = view.findViewById(R.id.time_arrived_at_2_row);
        uiTimeLeft2Row = view.findViewById(R.id.time_left_2_row);
        uiDeliveryStatus = view.findViewById(R.id.delivery_status);
        uiDeliveryButtonRow1 = view.findViewById(R.id.delivery_button_row_1);
        uiDeliveryButton1 = view.findViewById(R.id.delivery_button_1);
        uiDeliveryButton2 = view.findViewById(R.id.delivery_button_2);
        uiDeliveryButtonRow2 = view.findViewById(R.id.delivery_button_row_2);
        uiDeliveryButton3 = view.findViewById(R.id.delivery_button_3);
        uiDeliveryButton4 = view.findViewById(R.id.delivery_button_4);
        uiCurrentTicketNotAvailable = view.findViewById(R.id.current_ticket_not_available);
        uiCurrentTicket = view.findViewById(R.id.current_ticket);
        uiCurrentWeightGrossRow = view.findViewById(R.id.current_weight_gross_row);
        uiCurrentWeightGross = view.findViewById(R.id.current_weight_gross);
        uiCurrentWeightTareRow = view.findViewById(R.id.current_weight_tare_row);
        uiCurrentWeightTare = view.findViewById(R.id.current_weight_tare);
        uiCurrentWeightNettRow = view.findViewById(R.id.current_weight_nett_row);
        uiCurrentWeightNett = view.findViewById(R.id.current_weight_nett);
        uiTicketDetailsTable = view.findViewById(R.id.ticket_details_table);
        uiTicketEditDetailsRow = view.findViewById(R.id.ticket_edit_details_row);
        uiTabs.setTabMode(TabLayout.MODE_FIXED);
        uiTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs on daywork and delivery-run jobs are marked disabled and not clickable; code can
        // still select them.
        if (delivery.isDaywork() || delivery.isInADeliveryRun()) {
            uiTabs.setEnabled(false);
            uiTabs.setClickable(false);
        }

        // Each button passes its trimmed caption, which is the only thing deliveryButtonClicked
        // uses to choose an action.
        uiDeliveryButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonClicked(((Button) v).getText().toString().trim());
            }
        });
        uiDeliveryButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonClicked(((Button) v).getText().toString().trim());
            }
        });
        uiDeliveryButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonClicked(((Button) v).getText().toString().trim());
            }
        });
        uiDeliveryButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonClicked(((Button) v).getText().toString().trim());
            }
        });
        uiTicketDetailsTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same visibility that setTicketEditDetailsRowVisibility computes, so the
                // external weighbridge details can be reopened only while editing is allowed.
                if (uiTicketEditDetailsRow.getVisibility() == View.VISIBLE) {
                    showDialogGetExternalWeighbridgeDetails();
                }
            }
        });
        // Must run after all the findViewById calls above, because it fills the pager, status
        // text, timing rows and buttons.
        handleDeliveryInstruction(true);

        // At most one dialog is reopened, checked in the order site, quarry, finish.
        if (showArriveAtSiteDialog)
            showArriveAtSiteDialog();
        else if (showArriveAtQuarryDialog)
            showArriveAtQuarryDialog();
        else if (showFinishDayWorkDialog)
            showFinishDayWorkDialog();

        // Recomputed here as well as in setCurrentTicketDisplay, because the row's visibility
        // depends on signature state as well as on ticket data.
        setTicketEditDetailsRowVisibility();

        return view;
    }

    private void setTicketEditDetailsRowVisibility() {
        boolean showEditDetailsRow;

        // Editing is allowed only for an external quarry that already has a ticket reference, and
        // only while the job is unsigned or is muckaway. Example: an external delivery with
        // reference "T1" and no site signature shows the row; once it is signed the row is hidden,
        // but for muckaway it stays.
        showEditDetailsRow = (
            !delivery.OwnQuarry
            && Utils.stringHasValue(delivery.ExternalTicketReference)
            &&
            (delivery.SiteSignature == null
            || delivery.isMuckaway()));
        uiTicketEditDetailsRow.setVisibility(showEditDetailsRow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The job and the three flags are what onCreateView reads back; the controller is not
        // saved and is re-fetched from the activity.
        outState.putParcelable("delivery", delivery);
        outState.putBoolean("showArriveAtSiteDialog", showArriveAtSiteDialog);
        outState.putBoolean("showArriveAtQuarryDialog", showArriveAtQuarryDialog);
        outState.putBoolean("showFinishDayWorkDialog", showFinishDayWorkDialog);
        super.onSaveInstanceState(outState);
    }
    //endregion

    //region Private Methods

    private void deliveryButtonClicked(String buttonText)
    {
        // A repeat of the same caption within 2000 ms of elapsed realtime is ignored, and a
        // different caption is never blocked. Example: Accept handled at 10000 ms, Accept again at
        // 11500 is dropped, and Accept at 12100 is handled.
        if (mLastClickButtonText.equals(buttonText) && (SystemClock.elapsedRealtime() - mLastClickTime < 2000))
        {
            return;
        }

        // Recorded before the action runs, so even a tap that only produces a toast starts a new
        // two-second window.
        mLastClickButtonText = buttonText;
        mLastClickTime = SystemClock.elapsedRealtime();

        // Back is tested before the paused check so a paused job can still return to the list;
        // every later branch is blocked while paused.
        if (buttonText.equals(getString(R.string.BackButtonLabel)))
        {
            // display delivery list
            qmController.showDeliveryList();
        }
        else if (delivery.IsPaused)
        {
            qmController.showToast("Cannot perform action as job is paused.");
        }
        else if (buttonText.equals(getString(R.string.DeselectButtonLabel)))
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.Pending);
            refreshDeliveryStatusDisplay();
            setActionButtons();
        }
        else if (buttonText.equals(getString(R.string.AcceptButtonLabel)))
        {
            // The controller's error code is mapped to a driver-facing toast, and any unrecognised
            // code gets the generic message; the job is accepted only on success.
            Result canAcceptResult = qmController.CanAcceptDelivery(delivery);
            if (!canAcceptResult.Success)
            {
                if (canAcceptResult.ErrorMessage.equals("FUTURESKIPJOB"))
                {
                    qmController.showToast("Future jobs cannot be started today");
                }
                else if (canAcceptResult.ErrorMessage.equals("FUTUREMUCKAWAY"))
                {
                    qmController.showToast("Future muckaway jobs cannot be started today");
                }
                else if (canAcceptResult.ErrorMessage.equals("FUTUREEXTERNALQUARRY"))
                {
                    qmController.showToast("The job is from an external quarry and so cannot be started today");
                }
                else if (canAcceptResult.ErrorMessage.equals("ANOTHERJOBINPROGRESS"))
                {
                    qmController.showToast(getString(R.string.CannotAcceptDeliveryText));
                }
                else if (canAcceptResult.ErrorMessage.equals("INCOMPLETEDELIVERIESTODAY"))
                {
                    qmController.showToast("You cannot start a future job until today's jobs are complete");
                }
                else if (canAcceptResult.ErrorMessage.equals("FUTUREDELIVERYRUN"))
                {
                    qmController.showToast("Future delivery runs cannot be started today");
                }
                else if (canAcceptResult.ErrorMessage.equals("NOTCURRENTDELIVERYRUN"))
                {
                    qmController.showToast("Cannot start job as it is not in the current delivery run");
                }
                else if (canAcceptResult.ErrorMessage.equals("NOTICKET"))
                {
                    qmController.showToast("Cannot start job. A ticket must be generated by the weighbridge first");
                }
                else
                {
                    qmController.showToast("The job cannot be accepted");
                }
            }
            else
            {
                qmController.acceptDelivery(delivery);
                refreshDeliveryStatusDisplay();
                setActionButtons();
            }
        }
        else if (buttonText.equalsIgnoreCase(getString(R.string.buttonPrintCollectionTicket)))
        {
            printCollectionTicket(getContext());
        }
        else if (buttonText.equals(getString(R.string.ChangeMaterialButtonLabel)))
        {
            showDialogChangeMaterial();
        }
        else if (buttonText.equals(getString(R.string.buttonFunctionPrintDeliveryNote)))
        {
            // Without a weighbridge ticket no delivery note is printed and the driver is told to
            // write one by hand.
            if (!delivery.HasTicket())
            {
                qmController.showToast("Ticket details not received from weighbridge. Please manually hand-write the ticket.");
            }
            else {
                printDeliveryReceipt(getContext(), false);
            }
        }
        else if (buttonText.equals(getString(R.string.buttonNextArriveAtSite)) || buttonText.equals(getString(R.string.ArriveAtDropOffButtonLabel))
                || buttonText.equals(getString(R.string.ReturnedToSiteButtonLabel)))
        {
            showArriveAtSiteDialog();
        }
        else if (buttonText.equals(getString(R.string.buttonNextArriveAtQuarry)) || buttonText.equals(getString(R.string.ArriveAtPickupButtonLabel)))
        {
            showArriveAtQuarryDialog();
        }
        else if (buttonText.equals(getString(R.string.buttonFunctionPrintReturnLoadTicket)))
        {
            printDeliveryReceipt(getContext(), true);
        }
        else if (buttonText.equals(getString(R.string.ButtonLabelEnterQtyDelivered)) || buttonText.equals(getString(R.string.ButtonLabelEnterQty)) || buttonText.equals(getString(R.string.ButtonLabelEnterQtyPickup)))
        {
            showDialogEnterDeliveredQuantities();
        }
        else if (buttonText.equals(getString(R.string.ButtonLabelEnterDeliveryNotes)))
        {
            showDialogDriverNotes();
        }
        else if (buttonText.equals(getString(R.string.buttonNextArriveAtSite)) || buttonText.equals(getString(R.string.ArriveAtDropOffButtonLabel))
            || buttonText.equals(getString(R.string.ReturnedToSiteButtonLabel)))
        {
            showArriveAtSiteDialog();
        }
        else if (buttonText.equals(getString(R.string.buttonNextGetSignature)))
        {
            // At the return destination the returned-load signature dialog is used in place of the
            // normal customer signature.
            if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.AtReturnDestination)
            {
                showDialogGetCustomerSignatureReturnedLoad();
            }
            else
            {
                showDialogGetCustomerSignature();
            }
        }
        else if (buttonText.equals(getString(R.string.buttonNextDriverSignature)))
        {
            showDialogGetDriverSignature();
        }
        else if (buttonText.equals(getString(R.string.buttonNextArriveAtQuarry)) || buttonText.equals(getString(R.string.ArriveAtPickupButtonLabel)))
        {
            showArriveAtQuarryDialog();
        }
        else if (buttonText.equalsIgnoreCase(getString(R.string.OnWeighbridgeButtonLabel)) || buttonText.equalsIgnoreCase(getString(R.string.OnWeighbridgeNoWeighbridgeButtonLabel)))
        {
            // An own-quarry weighbridge takes a signature, while an external quarry needs the
            // ticket and weights typed in; both result broadcasts lead to leftQuarry.
            if (delivery.OwnQuarry == true)
            {
                showDialogGetOwnWeighbridgeSignature();
            }
            else {
                showDialogGetExternalWeighbridgeDetails();
            }
        }
        else if (buttonText.equals(getString(R.string.buttonNextJobComplete)))
        {
            // Job complete and delivery complete act the same; only the caption differs by job
            // kind.
            qmController.completeDelivery(delivery);
            qmController.showSplashOrDeliveryList();
        }
        else if (buttonText.equals(getString(R.string.buttonNextDeliveryComplete)))
        {
            qmController.completeDelivery(delivery);
            qmController.showSplashOrDeliveryList();
        }
        else if (buttonText.equals(getString(R.string.buttonNextFinishDaywork)))
        {
            showFinishDayWorkDialog();
        }
    }

    /**
     * Posts a call to the activity after a 5000 ms delay, on the looper of the thread that calls
     * it.
     */
    private void postDummyDelayedCancelMessage()
    {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((MainActivity)getActivity()).receiveDummyChangeDetailsMessage();
            }
        }, 5000); // 5 seconds delay
    }

    private void refreshDeliveryStatusDisplay() {
        uiDeliveryStatus.setText(delivery.getDeliveryStatusText());
    }
    /**
     * Chooses the confirmation text by job kind, and on yes records the arrival in the slot that
     * matches the trip.
     */
    private void showArriveAtSiteDialog()
    {
        int alertMsgId;

        if (delivery.isHaulage()) {
            alertMsgId = R.string.confirmationQuestionArriveDropOff;
        }
        else if (delivery.getCashCustomerType() == QuarryMinderDeliveryData.CashCustomerTypes.CashDelivery)
        {
            alertMsgId = R.string.confirmationQuestionArriveSiteCashDelivery;
        }
        else {
            alertMsgId = R.string.confirmationQuestionArriveSite;
        }

        AlertDialog.Builder builder = getYesNoDialog(alertMsgId);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On a return trip the arrival goes into the quarry slot and the status becomes
                // AtReturnDestination, where the signature button opens the returned-load dialog.
                if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnRouteReturn) {
                    delivery.TimeArrivedQuarry = new Date();
                    setTimeValue(TimeElement.ArrivedAtQuarry);
                    addClickHandler(TimeElement.ArrivedAtQuarry);
                    qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.AtReturnDestination);
                }
                else {
                    delivery.TimeArrivedOnSite = new Date();
                    setTimeValue(TimeElement.ArrivedAtSite);
                    addClickHandler(TimeElement.ArrivedAtSite);
                    // Muckaway, daywork and delivery-run jobs collect on site, so arrival starts
                    // on-site pickup; other jobs drop off on site. This is the same test used by
                    // setActionButtons and getTimeElementUiTextView.
                    boolean isSkipPickup = (delivery.isMuckaway() || delivery.isDaywork() || delivery.isInADeliveryRun());
                    if (isSkipPickup) {
                        qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup);
                    } else {
                        qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnSiteDropoff);
                    }
                }
                refreshDeliveryStatusDisplay();
                setActionButtons();

                // Cleared on yes here and on no or back in the cancel listener, since the no
                // button created by getYesNoDialog cancels the dialog.
                showArriveAtSiteDialog = false;
                lastDialogDisplayed = null;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showArriveAtSiteDialog = false;
                lastDialogDisplayed = null;
            }
        });
        // Set before show so that a state save while the dialog is open reopens it after
        // recreation.
        showArriveAtSiteDialog = true;
        lastDialogDisplayed = builder.show();
    }

    private void showArriveAtQuarryDialog()
    {
        int alertMsgId;

        if (delivery.isHaulage())
        {
            alertMsgId = R.string.confirmationQuestionArrivePickup;
        }
        else {
            alertMsgId = R.string.confirmationQuestionArriveQuarry;
        }
        AlertDialog.Builder builder = getYesNoDialog(alertMsgId);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The arrival time is stamped for every branch, but for a returned load it is
                // neither shown nor made editable here.
                delivery.TimeArrivedQuarry = new Date();
                // Skip jobs tip at the quarry (OnSiteDropoff), returned loads go to
                // AtReturnDestination, muckaway also tips there, and other jobs load there
                // (OnSitePickup).
                if (delivery.isSkipJob())
                {
                    qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnSiteDropoff);
                    getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText(Utils.getFormattedTime(delivery.TimeArrivedQuarry));
                    addClickHandler(TimeElement.ArrivedAtQuarry);
                }
                else if (delivery.ReturnedLoad)
                {
                    qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.AtReturnDestination);
                }
                else {
                    if (delivery.isMuckaway()) {
                        qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnSiteDropoff);
                    } else {
                        qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup);
                    }
                    getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText(Utils.getFormattedTime(delivery.TimeArrivedQuarry));
                    addClickHandler(TimeElement.ArrivedAtQuarry);
                }
                refreshDeliveryStatusDisplay();
                setActionButtons();

                showArriveAtQuarryDialog = false;
                lastDialogDisplayed = null;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showArriveAtQuarryDialog = false;
                lastDialogDisplayed = null;
            }
        });

        showArriveAtQuarryDialog = true;
        lastDialogDisplayed = builder.show();
    }

    private void showFinishDayWorkDialog() {
        AlertDialog.Builder builder = getYesNoDialog(R.string.confirmationQuestionFinishedDayWork);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Finishing daywork stamps the left-site time and completes the job in one step,
                // with no signature or left-time dialog.
                delivery.TimeLeftSite = new Date();
                setTimeValue(TimeElement.LeftSite);
                qmController.completeDelivery(delivery);
                refreshDeliveryStatusDisplay();
                setActionButtons();

                showFinishDayWorkDialog = false;
                lastDialogDisplayed = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showFinishDayWorkDialog = false;
                lastDialogDisplayed = null;
            }
        });

        showFinishDayWorkDialog = true;
        lastDialogDisplayed = builder.show();
    }

    /**
     * The logical times a job records; getTimeElementUiTextView decides which timing row shows
     * each one.
     */
    private enum TimeElement
    {
        ArrivedAtSite,
        LeftSite,
        ArrivedAtQuarry,
        LeftQuarry,
    }

    private void setTimeValue(TimeElement element)
    {
        switch (element)
        {
            case ArrivedAtSite:
                getTimeElementUiTextView(TimeElement.ArrivedAtSite).setText(Utils.getFormattedTime(this.delivery.TimeArrivedOnSite));
                break;
            case LeftSite:
                getTimeElementUiTextView(TimeElement.LeftSite).setText(Utils.getFormattedTime(this.delivery.TimeLeftSite));
                break;
            case ArrivedAtQuarry:
                getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText(Utils.getFormattedTime(this.delivery.TimeArrivedQuarry));
                break;
            case LeftQuarry:
                getTimeElementUiTextView(TimeElement.LeftQuarry).setText(Utils.getFormattedTime(this.delivery.TimeLeftQuarry));
                break;

        }
    }
    /**
     * External quarries without a weighbridge get a different caption, and deliveryButtonClicked
     * routes both captions to the same weighbridge handling.
     */
    private String getOnWeighbridgeButtonText()
    {
        return (delivery.isExternalQuarryWithNoWeighbridge() ? getString(R.string.OnWeighbridgeNoWeighbridgeButtonLabel) : getString(R.string.OnWeighbridgeButtonLabel));
    }
    private void setActionButtons()
    {
        // Jobs collected on site (muckaway, daywork, delivery run) follow a different sequence of
        // captions from deliveries and haulage for the same status.
        boolean isSkipPickup = (delivery.isMuckaway() || delivery.isDaywork() || delivery.isInADeliveryRun());
        // A caption left empty hides its button, so each status branch sets only the slots it
        // needs.
        String button1Text = "", button2Text = "", button3Text = "", button4Text = "";
        switch (delivery.getDeliveryStatus()) {
            case Pending:
                button3Text = getString(R.string.BackButtonLabel);
                button4Text = getString(R.string.AcceptButtonLabel);
                break;
            case OnRoutePickup:
                button3Text = getString(R.string.DeselectButtonLabel);
                if (isSkipPickup)
                {
                    button4Text = getString(R.string.ArriveAtSiteButtonLabel);
                }
                else if (delivery.isHaulage())
                {
                    button4Text = getString(R.string.ArriveAtPickupButtonLabel);
                }
                else {
                    button4Text = getString(R.string.ArriveAtQuarryButtonLabel);
                }
                break;
            case OnSitePickup:
                if (isSkipPickup)
                {
                    if (delivery.isInADeliveryRun())
                    {
                        final String enterQty;
                        // Exchange and pickup runs get change material in slot 3 and the matching
                        // enter-quantity caption in slot 1; other run types leave slot 3 empty and
                        // so hidden. Example: an exchange gives Enter qty, Delivery notes, Change
                        // material and Get signature.
                        if (delivery.getSkipJobType() == QuarryMinderDeliveryData.SkipJobTypes.Exchange)
                        {
                            enterQty = getString(R.string.ButtonLabelEnterQty);
                            button1Text = getString(R.string.ChangeMaterialButtonLabel);
                        }
                        else if (delivery.getSkipJobType() == QuarryMinderDeliveryData.SkipJobTypes.Pickup)
                        {
                            enterQty = getString(R.string.ButtonLabelEnterQtyPickup);
                            button1Text = getString(R.string.ChangeMaterialButtonLabel);
                        }
                        else
                        {
                            enterQty = getString(R.string.ButtonLabelEnterQtyDelivered);
                        }
                        button3Text = button1Text;
                        button1Text = enterQty;
                        button2Text = getString(R.string.ButtonLabelEnterDeliveryNotes);
                        button4Text = getString(R.string.buttonNextGetSignature);
                    }
                    else if (!Utils.stringHasValue(delivery.SiteSignature) && !delivery.ManualTicket)
                    {
                        button3Text = getString(R.string.buttonNextGetSignature);
                        // if there is more than one product to change to
                        // set button 4 to be 'change material'
                        if (delivery.AvailChangeProducts.size() > 1)
                        {
                            button4Text = getString(R.string.ChangeMaterialButtonLabel);
                        }
                    }
                    else if (delivery.isMuckaway())
                    {
                        button3Text = getString(R.string.buttonNextDriverSignature);
                    }
                    else {
                        button3Text = getString(R.string.buttonNextFinishDaywork);
                        button4Text = getString(R.string.buttonFunctionPrintDeliveryNote);
                    }
                }
                // haulage
                else if (delivery.isHaulage()) {
                    button3Text = getString(R.string.buttonNextGetSignature);
                }
                // delivery or muckaway
                else {
                    button3Text = getOnWeighbridgeButtonText();
                    if (delivery.isDelivery()) {
                        if (!delivery.OwnQuarry) {
                            button4Text = getString(R.string.buttonPrintCollectionTicket);
                        }
                    }
                }
                break;
            case OnRouteDropoff:
                if (delivery.isSkipJob())
                {
                    button3Text = getString(R.string.ArriveAtQuarryButtonLabel);

                }
                else if (delivery.isMuckaway())
                {
                    button3Text = getString(R.string.ArriveAtQuarryButtonLabel);
                    button4Text = getString(R.string.buttonFunctionPrintDeliveryNote);
                }
                else if (delivery.isHaulage())
                {
                    button3Text = getString(R.string.ArriveAtDropOffButtonLabel);
                    button4Text = getString(R.string.buttonFunctionPrintDeliveryNote);
                }
                else {
                    if (delivery.isDelivery())
                    {
                        // Each redraw in this status checks for, or polls for, the weighbridge
                        // ticket.
                        pollForTicketAndWeightDetails();
                    }
                    // A job dated in the future offers only Back while on route, so it can't be
                    // marked as arrived.
                    boolean deliveryInFuture = Utils.IsDateAfter(delivery.DeliveryDate, new Date());
                    if (deliveryInFuture)
                    {
                        button3Text = getString(R.string.BackButtonLabel);
                    }
                    else {
                        button3Text = getString(R.string.ArriveAtSiteButtonLabel);
                        if (!delivery.OwnQuarry) {
                            if (delivery.isDelivery()) {
                                button4Text = getString(R.string.buttonPrintCollectionTicket);
                            }
                        }
                    }
                }
                break;
            case OnSiteDropoff:
                if (delivery.isSkipJob())
                {
                    button3Text = getOnWeighbridgeButtonText();
                }
                else if (delivery.isMuckaway()) {
                    button3Text = getOnWeighbridgeButtonText();
                    button4Text = getString(R.string.buttonFunctionPrintDeliveryNote);
                }
                // delivery
                else {
                    if (delivery.isDelivery()) {
                        pollForTicketAndWeightDetails();
                    }
                    button3Text = getString(R.string.buttonNextGetSignature);
                }
                break;
            case PendingCompletion:
                if (delivery.isSkipJob())
                {
                    button3Text = getString(R.string.buttonNextJobComplete);
                }
                else {
                    button3Text = getString(R.string.buttonNextDeliveryComplete);
                }
                // The delivery note can be reprinted once a site signature exists, except for skip
                // jobs; a returned muckaway load prints its own ticket instead.
                button4Text = ((delivery.SiteSignature != null) && !delivery.isSkipJob() ? getString(R.string.buttonFunctionPrintDeliveryNote) :  "");
                if (delivery.isMuckaway() && delivery.ReturnedLoad)
                {
                    button4Text = getString(R.string.buttonFunctionPrintReturnLoadTicket);
                }
                break;
            case Completed:
                button3Text = getString(R.string.BackButtonLabel);
                button4Text = ((delivery.SiteSignature != null) && !delivery.isSkipJob() ? getString(R.string.buttonFunctionPrintDeliveryNote) :  "");
                if (delivery.isMuckaway() && delivery.ReturnedLoad)
                {
                    button4Text = getString(R.string.buttonFunctionPrintReturnLoadTicket);
                }
                break;
            case OnRouteReturn:
                if (delivery.isDelivery())
                {
                    button3Text = getString(R.string.ArriveAtQuarryButtonLabel);
                }
                else {
                    button3Text = getString(R.string.ReturnedToSiteButtonLabel);
                }
                break;
            case AtReturnDestination:
                if (delivery.isDelivery())
                {
                    button3Text = getString(R.string.buttonNextDeliveryComplete);
                }
                else {
                    button3Text = getString(R.string.buttonNextGetSignature);
                }
                break;
        }
        uiDeliveryButton1.setText(button1Text);
        uiDeliveryButton2.setText(button2Text);
        uiDeliveryButton3.setText(button3Text);
        uiDeliveryButton4.setText(button4Text);
        uiDeliveryButton1.setVisibility((Utils.stringHasValue(button1Text) ? View.VISIBLE : View.GONE));
        uiDeliveryButton2.setVisibility((Utils.stringHasValue(button2Text) ? View.VISIBLE : View.GONE));
        uiDeliveryButton3.setVisibility((Utils.stringHasValue(button3Text) ? View.VISIBLE : View.GONE));
        uiDeliveryButton4.setVisibility((Utils.stringHasValue(button4Text) ? View.VISIBLE : View.GONE));
        uiDeliveryButtonRow1.setVisibility(Utils.stringHasValue(button1Text) || Utils.stringHasValue(button2Text) ? View.VISIBLE : View.GONE);
        uiDeliveryButtonRow2.setVisibility(Utils.stringHasValue(button3Text) || Utils.stringHasValue(button4Text) ? View.VISIBLE : View.GONE);

        // Every button redraw also refreshes the ticket panel, so status changes that bring new
        // ticket data show it.
        setCurrentTicketDisplay(false);
    }

    private void pollForTicketAndWeightDetails() {
        // need to progress to weighbridge. Check if we have ticket display details
        if (delivery.HasTicket() && (delivery.GrossWeight != 0 || delivery.isExternalQuarryWithNoWeighbridge())) {
            setCurrentTicketDisplay(false);
        } else {
            // poll for ticket details
            qmController.pollForTicketAndWeightDetails(this.delivery);
        }
    }

    /**
     * Works by change detection: the ticket text is written only when the panel turns visible, and
     * the weight text only when the weight rows change visibility or forceDisplay is true.
     */
    private void setCurrentTicketDisplay(boolean forceDisplay)
    {
        String ticketDisplay = delivery.GetTicketDisplay("\n");
        int newShowTicketDisplay = (ticketDisplay != "" ? View.VISIBLE : View.GONE);
        int newShowNoTicketDisplay = (newShowTicketDisplay == View.GONE? View.VISIBLE : View.GONE);
        // Weights are shown only for a positive gross weight on jobs not measured by load.
        int newShowWeights = ((delivery.GrossWeight > 0 && !delivery.isQuantityByLoad()) ? View.VISIBLE : View.GONE);
        if (uiCurrentTicket.getVisibility() != newShowTicketDisplay)
        {
            if (newShowTicketDisplay == View.VISIBLE)
            {
                uiCurrentTicket.setText(delivery.GetTicketDisplay("\n"));
            }
            uiCurrentTicket.setVisibility(newShowTicketDisplay);
            uiCurrentTicketNotAvailable.setVisibility(newShowNoTicketDisplay);
        }

        if ((uiCurrentWeightGrossRow.getVisibility() != newShowWeights) || forceDisplay)
        {
            if (newShowWeights == View.VISIBLE)
            {
                // English grouping gives, for example, a gross of 20000 as "20,000 KG"; the nett
                // value comes from the job's own getter.
                String gross = NumberFormat.getNumberInstance(Locale.ENGLISH).format(delivery.GrossWeight);
                String tare = NumberFormat.getNumberInstance(Locale.ENGLISH).format(delivery.TareWeight);
                String nett = NumberFormat.getNumberInstance(Locale.ENGLISH).format(delivery.getNettWeight());

                gross += " KG";
                tare += " KG";
                nett += " KG";
                uiCurrentWeightGross.setText(gross);
                uiCurrentWeightTare.setText(tare);
                uiCurrentWeightNett.setText(nett);
            }
            uiCurrentWeightGrossRow.setVisibility(newShowWeights);
            uiCurrentWeightTareRow.setVisibility(newShowWeights);
            uiCurrentWeightNettRow.setVisibility(newShowWeights);
        }

        // The edit row depends on ticket data, so it is recomputed after every panel refresh.
        setTicketEditDetailsRowVisibility();
    }
    private void addClickHandler(TimeElement element)
    {
        // The view is looked up by logical time, so the handler lands on whichever row that job
        // kind uses.
        final TextView timeElementTextView = getTimeElementUiTextView(element);
        switch (element) {
            case ArrivedAtSite:
                timeElementTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTimeArriveSite();
                    }
                });
                break;
            case LeftSite:
                timeElementTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTimeLeftSite();
                    }
                });
                break;
            case ArrivedAtQuarry:
                timeElementTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTimeArriveQuarry();
                    }
                });
                break;
            case LeftQuarry:
                timeElementTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTimeLeftQuarry();
                    }
                });
                break;
        }
        // The underline marks the time as editable; removeClickHandler clears both the listener
        // and the underline.
        timeElementTextView.setPaintFlags(timeElementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void editTimeArriveSite()
    {
        // The picker opens on the stored hour and minute in 24-hour form; the chosen time keeps
        // the stored date and is saved immediately.
        int timeHour = getTimePart(this.delivery.TimeArrivedOnSite, "hour");
        int timeMinute = getTimePart(this.delivery.TimeArrivedOnSite, "minute");
        // is24Hour
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                delivery.TimeArrivedOnSite = setTimeForDate(delivery.TimeArrivedOnSite, selectedHour, selectedMinute);
                getTimeElementUiTextView(TimeElement.ArrivedAtSite).setText(Utils.getFormattedTime(delivery.TimeArrivedOnSite));
                qmController.writeDeliveryToDatabase(delivery);
            }
        }, timeHour, timeMinute, true);
        // Touching outside the picker doesn't dismiss it, so the time is only changed or cancelled
        // through its buttons.
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    private void editTimeLeftSite()
    {
        int timeHour = getTimePart(this.delivery.TimeLeftSite, "hour");
        int timeMinute = getTimePart(this.delivery.TimeLeftSite, "minute");
        // is24Hour
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                delivery.TimeLeftSite = setTimeForDate(delivery.TimeLeftSite, selectedHour, selectedMinute);
                getTimeElementUiTextView(TimeElement.LeftSite).setText(Utils.getFormattedTime(delivery.TimeLeftSite));
                qmController.writeDeliveryToDatabase(delivery);
            }
        }, timeHour, timeMinute, true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    private void editTimeArriveQuarry()
    {
        int timeHour = getTimePart(this.delivery.TimeArrivedQuarry, "hour");
        int timeMinute = getTimePart(this.delivery.TimeArrivedQuarry, "minute");
        // is24Hour
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                delivery.TimeArrivedQuarry = setTimeForDate(delivery.TimeArrivedQuarry, selectedHour, selectedMinute);
                getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText(Utils.getFormattedTime(delivery.TimeArrivedQuarry));
                qmController.writeDeliveryToDatabase(delivery);
            }
        }, timeHour, timeMinute, true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    private void editTimeLeftQuarry()
    {
        int timeHour = getTimePart(this.delivery.TimeLeftQuarry, "hour");
        int timeMinute = getTimePart(this.delivery.TimeLeftQuarry, "minute");
        // is24Hour
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                delivery.TimeLeftQuarry = setTimeForDate(delivery.TimeLeftQuarry, selectedHour, selectedMinute);
                getTimeElementUiTextView(TimeElement.LeftQuarry).setText(Utils.getFormattedTime(delivery.TimeLeftQuarry));
                qmController.writeDeliveryToDatabase(delivery);
            }
        }, timeHour, timeMinute, true);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    /**
     * Keeps the day of the given date and replaces the time of day, zeroing seconds and
     * milliseconds. Example: 14:37:52.300 set to 15 and 5 becomes 15:05:00.000 on the same day.
     */
    private Date setTimeForDate(Date dateToBeSet, int newHour, int newMinute)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateToBeSet);
        cal.set(Calendar.HOUR_OF_DAY, newHour);
        cal.set(Calendar.MINUTE, newMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
            // beginning of minute
        return cal.getTime();
    }
    /**
     * Accepts only "hour" (0 to 23) and "minute"; any other name returns 0.
     */
    private int getTimePart(Date dateToInspect, String partToRetrieve)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateToInspect);
        switch (partToRetrieve) {
            case "hour":
                return cal.get(Calendar.HOUR_OF_DAY);
            case "minute":
                return cal.get(Calendar.MINUTE);
            default:
                return 0;
        }
    }
    /**
     * The no button calls cancel, which fires the caller's cancel listener, so no and back both
     * clear the pending-dialog flag.
     */
    private AlertDialog.Builder getYesNoDialog(int messageId)
    {
        // method is used to provide standard yes/no dialog with display text picked up from resource file
        // build AlertDialog, set title and message
        // add 'no' button which cancels the dialog
        // return AlertDialog builder to calling procedure
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(messageId);
        builder.setIcon(R.drawable.question_mark_24);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder;
    }

    private void showDialogGetOwnWeighbridgeSignature()
    {
        QuarryMinderOwnWeighbridgeFragment weighbridgeFragment = QuarryMinderOwnWeighbridgeFragment.newInstance();
        weighbridgeFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }

    /**
     * Public so the weighbridge result can be applied directly as well as through the broadcast;
     * it stamps the left-quarry time and advances the status.
     */
    public void ownWeighbridgeSignatureSaved(String actualSignatureFilePath)
    {
        delivery.WeighbridgeSignature = actualSignatureFilePath;
        leftQuarry(true);
    }

    private void showDialogEnterDeliveredQuantities()
    {
        EnterQtyDeliveredFragment dialogFragment = EnterQtyDeliveredFragment.newInstance();
        dialogFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }
    /**
     * For delivery-run jobs the quantities are checked before a signature is allowed, and the
     * first failing rule is shown as a toast.
     */
    private void showDialogGetCustomerSignature()
    {
        // just perform a check to see that quantities have been entered, if appropriate. If not, show a message.
        if (delivery.isInADeliveryRun())
        {
            boolean checkSkipIdentifiers = false;
            // Skip identifiers are checked only on skip jobs and only when the controller holds
            // any identifiers.
            if (delivery.isSkipJob() && qmController.getAllSkipIdentifiers().size() > 0) {
                checkSkipIdentifiers = true;
            }
            ProductData data;
            String identifier;
            boolean skipIdentifierIsBlank = false;
            String duplicateIdentifier = "";
            boolean quantitiesOK = true;
            boolean actualDifferentFromRequested = false;
            HashSet<String> skipIdentifiers = new HashSet<>();

            for (int i = 0; i < delivery.Products.size(); i++) {
                data = delivery.Products.get(i);
                identifier = data.Identifier;

                // A quantity of -1 marks an entry not yet made and stops the scan at once; the
                // quantity save case resets every product to 0, so the marker is gone after any
                // save.
                if (data.ActualQty == -1) {
                    quantitiesOK = false;
                    break;
                }
                if (data.ActualQty != data.RequestedQty)
                    actualDifferentFromRequested = true;
                // Identifiers count only for products with a positive quantity; a blank one is
                // flagged, and a repeat is recorded as the duplicate. Example: two products both
                // with quantity 1 and identifier "S1" report "S1".
                if (data.ActualQty > 0 && checkSkipIdentifiers == true) {
                    if (!Utils.stringHasValue(identifier)) {
                        skipIdentifierIsBlank = true;
                    } else if (skipIdentifiers.contains(identifier)) {
                        duplicateIdentifier = identifier;
                    } else {
                        skipIdentifiers.add(identifier);
                    }
                }
            }
            String errorMessage = null;
            // Rules are checked in the order: missing quantities, blank identifier, duplicate
            // identifier, then a quantity that differs from the request without a driver note.
            if (!quantitiesOK)
            {
                errorMessage = "Please enter the quantities";
            }
            else if (skipIdentifierIsBlank)
            {
                errorMessage = "Please enter the skip identifiers in the 'enter quantities' screen";
            }
            else if (Utils.stringHasValue(duplicateIdentifier))
            {
                errorMessage = "The skip identifier '" + duplicateIdentifier + "' has been entered more than once. Please correct.";
            }
            else if (actualDifferentFromRequested && !Utils.stringHasValue(delivery.DriverNotes))
            {
                errorMessage = "Please enter a note to explain why quantities differ from that requested";
            }
            if (Utils.stringHasValue(errorMessage))
            {
                qmController.showToast(errorMessage);
                return;
            }
        }
        QuarryMinderCustomerSignatureFragment customerSignatureFragment = QuarryMinderCustomerSignatureFragment.newInstance(this.delivery);
        // The left time is stamped and saved before the signature dialog opens; the cancel case in
        // the receiver clears it again with the same haulage-at-pickup test.
        if (!delivery.isDaywork()) {
            if (delivery.isHaulage() && delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup) {
                delivery.TimeLeftQuarry = new Date();
                getTimeElementUiTextView(TimeElement.LeftQuarry).setText(Utils.getFormattedTime(delivery.TimeLeftQuarry));
                addClickHandler(TimeElement.LeftQuarry);
            } else {
                delivery.TimeLeftSite = new Date();
                getTimeElementUiTextView(TimeElement.LeftSite).setText(Utils.getFormattedTime(delivery.TimeLeftSite));
                addClickHandler(TimeElement.LeftSite);
            }
            qmController.writeDeliveryToDatabase(delivery);
        }
        customerSignatureFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }
    private void showDialogGetCustomerSignatureReturnedLoad() {
        // Stamps the left-quarry time and locks the arrival time before the returned-load
        // signature is taken; the cancel case in the receiver reverses both.
        QuarryMinderCustomerSignatureReturnedLoadFragment customerSignatureFragment = QuarryMinderCustomerSignatureReturnedLoadFragment.newInstance(this.delivery);
        delivery.TimeLeftQuarry = new Date();
        setTimeValue(TimeElement.LeftQuarry);
        removeClickHandler(TimeElement.ArrivedAtQuarry);
        qmController.writeDeliveryToDatabase(delivery);
        customerSignatureFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }

    private void showDialogGetDriverSignature() {
        QuarryMinderDriverSignatureFragment driverSigFragment = QuarryMinderDriverSignatureFragment.newInstance(this.delivery);
        driverSigFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }

    /**
     * Returns null when no fix is available or the lookup throws, showing a toast in either case,
     * so callers only write coordinates when a location came back.
     */
    private Location getLocation() {
        Location lastKnownLocation = null;
        try {
            lastKnownLocation = Utils.getCurrentLocation(getContext());
            if (lastKnownLocation == null) {
                qmController.showToast("Could not retrieve current location");
            }
        } catch (Exception ex) {
            qmController.showToast("Error retrieving location - " + ex.getMessage());
        }
        return lastKnownLocation;
    }

    private void showDialogChangeMaterial() {
        QuarryMinderChangeMaterialFragment dialogFragment = QuarryMinderChangeMaterialFragment.newInstance(this.delivery);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }
    private void leaveSite()
    {
        // Jobs with a skip pickup and non-returned muckaway head to drop-off, with muckaway
        // switched to the second tab; everything else waits for completion.
        if (delivery.hasSkipPickup())
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnRouteDropoff);
        }
        else if (delivery.isMuckaway()  && !delivery.ReturnedLoad)
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnRouteDropoff);
            TabLayout.Tab docketTab = uiTabs.getTabAt(1);
            if (docketTab != null) {
                docketTab.select();
            }
        }
        else
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.PendingCompletion);
        }
        refreshDeliveryStatusDisplay();
        setActionButtons();
    }

    private void removeClickHandler(TimeElement element)
    {
        TextView timeElementTextView = getTimeElementUiTextView(element);
        timeElementTextView.setOnClickListener(null);
        //  turn off underline
        timeElementTextView.setPaintFlags(timeElementTextView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    private void showDialogGetExternalWeighbridgeDetails()
    {
        QuarryMinderExternalWeighbridgeFragment externalWeighbridgeFragment = QuarryMinderExternalWeighbridgeFragment.newInstance(this.delivery);
        externalWeighbridgeFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }
    /**
     * True stamps the left time now and makes it editable; false is passed when the signature
     * dialog stamped it earlier.
     */
    private void leftQuarry(boolean checkActualQuantity)
    {
        if (checkActualQuantity) {
            delivery.TimeLeftQuarry = new Date();
            getTimeElementUiTextView(TimeElement.LeftQuarry).setText(Utils.getFormattedTime(delivery.TimeLeftQuarry));
            addClickHandler(TimeElement.LeftQuarry);
        }
        // remote muckaway or skip job
        if (delivery.isMuckaway() || delivery.isSkipJob())
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.PendingCompletion);
        }
        else
        {
            qmController.setDeliveryStatus(delivery, QuarryMinderDeliveryData.DeliveryStatus.OnRouteDropoff);
            TabLayout.Tab docketTab = uiTabs.getTabAt(1);
            if (docketTab != null) {
                docketTab.select();
            }
        }
        refreshDeliveryStatusDisplay();
        setActionButtons();
    }
    //endregion

    //region Public Methods
    public void handleDeliveryInstruction(boolean firstTabSelected)
    {
        // The selected tab is read before the new adapter is attached, so that passing false can
        // restore it; it is -1 when there is no tab strip yet.
        int currentTab = (this.uiTabs != null ? this.uiTabs.getSelectedTabPosition() : -1);
        // set up the pager adapter
        if (getActivity() == null)  { return; }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager == null) { return; }
        pagerAdapter = new QuarryMinderTabPagerAdapter(fragmentManager);
        pagerAdapter.setDelivery(delivery);
        uiTabsPager.setAdapter(pagerAdapter);
        this.refreshDeliveryStatusDisplay();
        // The activity's log row for the waste carrier number is added when the job has one and
        // removed otherwise, so it never shows a previous job's number.
        if (Utils.stringHasValue(delivery.WCNumber))
        {
            ((MainActivity)getActivity()).addLogTableRow(true, "W/C Reg: " + delivery.WCNumber, false, 0, "WASTECARRIERREG", "BUILDVERSION", true);
        }
        else {
            ((MainActivity)getActivity()).removeLogTableRow("WASTECARRIERREG");
        }

        if (firstTabSelected) {
            TabLayout.Tab docketTab = uiTabs.getTabAt(0);
            if (docketTab != null) {
                docketTab.select();
            }
        }
        else {
            if (currentTab != -1)
            {
                uiTabs.getTabAt(currentTab).select();
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // Timing rows and buttons are redrawn last, after the adapter and tab selection are in
        // place.
        this.setTimingLabelsAndValues();
        this.setActionButtons();
        this.qmController.updateTomTomNavigation();
    }

    private void setTimingLabelsAndValues()
    {
        String onSiteFromLabel = getString(R.string.ArrivedAtSiteFieldLabel);
        String onSiteToLabel = getString(R.string.LeftSiteFieldLabel);
        String onQuarryFromLabel = getString(R.string.ArrivedAtQuarryFieldLabel);
        String onQuarryToLabel = getString(R.string.LeftQuarryFieldLabel);
        String onPickupFromLabel = getString(R.string.ArrivedAtPickupFieldLabel);
        String onPickupToLabel = getString(R.string.LeftPickupFieldLabel);
        String onDropOffFromLabel = getString(R.string.ArrivedAtDropOffFieldLabel);
        String onDropOffToLabel = getString(R.string.LeftDropOffFieldLabel);
        String onReturnSiteFromLabel = getString(R.string.ReturnedToSiteFieldLabel);
        String onReturnSiteToLabel = getString(R.string.LeftReturnFieldLabel);

        // A delivery run uses row 1 for the site visit, and row 2 for the quarry only when a skip
        // pickup follows; otherwise row 2 is hidden.
        if (delivery.isInADeliveryRun()) {

            uiTimeArrivedAt1Label.setText(onSiteFromLabel);
            uiTimeLeft1Label.setText(onSiteToLabel);
            if (delivery.hasSkipPickup())
            {
                // left skip row visible
                uiTimeArrivedAt2Label.setText(onQuarryFromLabel);
                uiTimeLeft2Label.setText(onQuarryToLabel);

            }
            else
            {
                // just hide row 2
                uiTimeArrivedAt2Row.setVisibility(View.GONE);
                uiTimeLeft2Row.setVisibility(View.GONE);
            }
        }
        // muckaway
        else if (delivery.isMuckaway())
        {
            uiTimeArrivedAt1Label.setText(onSiteFromLabel);
            uiTimeLeft1Label.setText(onSiteToLabel);
            // Muckaway row 2 is the quarry until a return trip starts, after which the same slots
            // are labelled for the return to site.
            if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.OnRouteReturn
                    || delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.AtReturnDestination)
            {
                uiTimeArrivedAt2Label.setText(onReturnSiteFromLabel);
                uiTimeLeft2Label.setText(onReturnSiteToLabel);
            }
            else {
                uiTimeArrivedAt2Label.setText(onQuarryFromLabel);
                uiTimeLeft2Label.setText(onQuarryToLabel);
            }
        }
        // haulage
        else if (delivery.isHaulage())
        {
            uiTimeArrivedAt1Label.setText(onPickupFromLabel);
            uiTimeLeft1Label.setText(onPickupToLabel);
            uiTimeArrivedAt2Label.setText(onDropOffFromLabel);
            uiTimeLeft2Label.setText(onDropOffToLabel);
        }
        // daywork
        else if (delivery.isDaywork())
        {
            uiTimeArrivedAt1Label.setText(onSiteFromLabel);
            uiTimeLeft1Label.setText(getString(R.string.DayworkFinishedLabel));
            // just hide row 2
            uiTimeArrivedAt2Row.setVisibility(View.GONE);
            uiTimeLeft2Row.setVisibility(View.GONE);
        }
        // delivery or returned load
        else
        {
            uiTimeArrivedAt1Label.setText(onQuarryFromLabel);
            uiTimeLeft1Label.setText(onQuarryToLabel);
            uiTimeArrivedAt2Label.setText(onSiteFromLabel);
            uiTimeLeft2Label.setText(onSiteToLabel);
        }

        if (delivery.TimeArrivedOnSite != null)
        {
            getTimeElementUiTextView(TimeElement.ArrivedAtSite).setText(Utils.getFormattedTime(this.delivery.TimeArrivedOnSite));
            // Site arrival stays editable until the customer signs or the site is left.
            if (delivery.SiteSignature == null && delivery.TimeLeftSite== null) {
                addClickHandler(TimeElement.ArrivedAtSite);
            }
            else {
                removeClickHandler(TimeElement.ArrivedAtSite);
            }
        }
        if (delivery.TimeLeftSite != null)
        {
            getTimeElementUiTextView(TimeElement.LeftSite).setText(Utils.getFormattedTime(this.delivery.TimeLeftSite));
        }
        if (delivery.TimeArrivedQuarry!= null)
        {
            getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText(Utils.getFormattedTime(this.delivery.TimeArrivedQuarry));

            // Haulage pickup arrival stays editable until the pickup is left; other kinds stay
            // editable until the job is completed.
            if ((delivery.isHaulage() && (delivery.TimeLeftQuarry == null))
              ||
                (!delivery.isHaulage() && (delivery.getDeliveryStatus() != QuarryMinderDeliveryData.DeliveryStatus.Completed)))
            {
                addClickHandler(TimeElement.ArrivedAtQuarry);
            }
        }
        else {
            // An unset quarry time is blanked and locked so values from a previous redraw don't
            // linger.
            getTimeElementUiTextView(TimeElement.ArrivedAtQuarry).setText("");
            removeClickHandler(TimeElement.ArrivedAtQuarry);
        }
        if (delivery.TimeLeftQuarry != null)
        {
            getTimeElementUiTextView(TimeElement.LeftQuarry).setText(Utils.getFormattedTime(this.delivery.TimeLeftQuarry));
            if (!delivery.isHaulage() && (delivery.getDeliveryStatus() != QuarryMinderDeliveryData.DeliveryStatus.Completed))
            {
                addClickHandler(TimeElement.LeftQuarry);
            }
        }
        else {
            getTimeElementUiTextView(TimeElement.LeftQuarry).setText("");
            removeClickHandler(TimeElement.LeftQuarry);
        }
    }
    private TextView getTimeElementUiTextView(TimeElement element)
    {
        // Same collect-on-site test as setActionButtons: for those kinds the site times are in row
        // 1 and the quarry times in row 2, otherwise the reverse. Example: a delivery's
        // ArrivedAtSite is row 2, a muckaway's is row 1.
        boolean isSkipPickup = (delivery.isMuckaway() || delivery.isDaywork() || delivery.isInADeliveryRun());
        switch (element)
        {
            case ArrivedAtSite:
                return (isSkipPickup ? uiTimeArrivedAt1Value : uiTimeArrivedAt2Value);
            case LeftSite:
                return (isSkipPickup ? uiTimeLeft1Value : uiTimeLeft2Value);
            case ArrivedAtQuarry:
                return (isSkipPickup ? uiTimeArrivedAt2Value : uiTimeArrivedAt1Value);
            case LeftQuarry:
                return (isSkipPickup ? uiTimeLeft2Value : uiTimeLeft1Value);
        }
        return null;
    }

    void printCollectionTicket(Context context)
    {
        // Prints the header image when the job has one, then vehicle, driver, ticket, collection
        // point and material, stamped with the time of printing rather than a recorded job time.
        ReceiptPrintout receiptPrintout = new ReceiptPrintout(2);

        if (this.delivery.DeliveryNoteHeaderImage != null && !this.delivery.DeliveryNoteHeaderImage.isEmpty()) {
            receiptPrintout.addImage(this.delivery.DeliveryNoteHeaderImage);
            receiptPrintout.addBlankLine();
        }
        receiptPrintout.addLabelledText("Vehicle Reg", this.qmController.getVehicleReg());
        receiptPrintout.addLabelledText("Vehicle Type", this.delivery.TruckType);
        receiptPrintout.addLabelledText("Haulier", this.delivery.Haulier);
        receiptPrintout.addLabelledText("Driver Name", this.qmController.getDriverName());
        receiptPrintout.addBlankLine();
        receiptPrintout.addLabelledText("Date", Utils.getFormattedDate(this.delivery.DeliveryDate).toString());
        receiptPrintout.addLabelledText("Time", Utils.getFormattedTime(new Date()).toString());
        receiptPrintout.addLabelledText("Ticket number", this.delivery.GetTicketDisplay());
        receiptPrintout.addLabelledText("Collection Point", this.delivery.PickupName);
        receiptPrintout.addLabelledText("Material", this.delivery.Product);

        qmController.printReceipt(receiptPrintout);

    }

    void printDeliveryReceipt(Context context, boolean returnLoad)
    {
        // The receipt is built top to bottom: header image, returned-load banner, vehicle or
        // driver block, customer and address, material, weights or loads, times and signatures, a
        // haulage drop-off section, a muckaway waste-transfer section, footer and cash totals.
        ReceiptPrintout printout = new ReceiptPrintout(2);
        String vatOnDelivery;
        String customerOrderNumber;

        if (this.delivery.DeliveryNoteHeaderImage != null && !this.delivery.DeliveryNoteHeaderImage.isEmpty()) {
            printout.addImage(this.delivery.DeliveryNoteHeaderImage);
            printout.addBlankLine();
        }
        if (returnLoad)
        {
            printout.addText(ReceiptPrintout.ItemType.Label, "** RETURNED LOAD **",ReceiptPrintout.HorizontalAlignment.Centre);
            printout.addBlankLine();
        }

        // Deliveries list the vehicle details with a gap before the date; other kinds print a
        // driver block with the date in between.
        if (this.delivery.isDelivery())
        {
            printout.addLabelledText("Vehicle Reg",this.qmController.getVehicleReg());
            printout.addLabelledText("Truck Type",this.delivery.TruckType);
            printout.addLabelledText("Haulier",this.delivery.Haulier);
            printout.addLabelledText("Driver Name",this.qmController.getDriverName());
            printout.addBlankLine();
            printout.addLabelledText("Date", Utils.getFormattedDate(this.delivery.DeliveryDate).toString());
        }
        else
        {
            printout.addLabelledText("Driver Reg",this.qmController.getVehicleReg());
            printout.addLabelledText("Truck Type",this.delivery.TruckType);
            printout.addLabelledText("Driver Name",this.qmController.getDriverName());
            printout.addLabelledText("Date", Utils.getFormattedDate(this.delivery.DeliveryDate).toString());
            printout.addLabelledText("Haulier",this.delivery.Haulier);
        }

        printout.addLabelledText("Ticket number",this.delivery.GetTicketDisplay());
        printout.addLabelledText("W/C Number",this.delivery.WCNumber);
        printout.addBlankLine();
        printout.addText(ReceiptPrintout.ItemType.Label,"Customer name");
        printout.addText(ReceiptPrintout.ItemType.Content, this.delivery.CustomerName);
        printout.addLabelledText("Sic Code", this.delivery.CustomerSICCode);
        if (this.delivery.isHaulage()) {
            printout.addText(ReceiptPrintout.ItemType.Label, "Pickup address");
        }
        else {
            printout.addText(ReceiptPrintout.ItemType.Label, "Customer address");
        }
        String[] addressLines;
        String postcode;

        // Deliveries print the drop-off address and other kinds the pickup address, split on
        // either Windows or Unix line endings.
        if (this.delivery.isDelivery()) {
            addressLines = this.delivery.DropoffAddress.split("\\r?\\n");
            postcode = this.delivery.DropoffPostcode;
        } else {
            addressLines = this.delivery.PickupAddress.split("\\r?\\n");
            postcode = this.delivery.PickupPostcode;
        }
        for (String addressLine : addressLines) {
            printout.addText(ReceiptPrintout.ItemType.Content, addressLine);
        }
        printout.addLabelledText("Post code", postcode);

        if (this.delivery.isDelivery()) {
            printout.addText(ReceiptPrintout.ItemType.Label, "Site contact");
            printout.addText(ReceiptPrintout.ItemType.Content, this.delivery.DropoffContactName);
            printout.addLabelledText("Contact Number", this.delivery.DropoffContactNumber);
        }

        if (this.delivery.CustomerRef != null && !this.delivery.CustomerRef.trim().isEmpty()) {
            customerOrderNumber = this.delivery.CustomerRef.trim();
            printout.addLabelledText("Customer O/N", customerOrderNumber);
        }

        if (this.delivery.isDelivery())
        {
            printout.addLabelledText("Collection Point", this.delivery.PickupName);
        }
        printout.addText(ReceiptPrintout.ItemType.Label, "Material");
        String materialDescription = this.delivery.Product;
        String materialEWCCodeContent = this.delivery.ProductEWCCode;
        // The material line is chosen in steps: the job's single product, then the product list's
        // quantity summary (which drops the EWC code), then a changed-to product when it differs
        // from the original id.
        if (this.delivery.Products != null && this.delivery.Products.size() > 0)
        {
            materialDescription = this.delivery.Products.getQuantityDescription();
            materialEWCCodeContent = null;
        }
        if (this.delivery.ChangedToProductId != 0 && this.delivery.ChangedToProductId != this.delivery.ProductId)
        {
            QuarryMinderChangeProductData changedProduct = this.delivery.AvailChangeProducts.getItemWithId(this.delivery.ChangedToProductId);
            materialDescription = changedProduct.Description;
            materialEWCCodeContent = changedProduct.EWCCode;
        }
        
        printout.addText(ReceiptPrintout.ItemType.Content, materialDescription);
        if (materialEWCCodeContent != null && !materialEWCCodeContent.isEmpty())
        {
            printout.addLabelledText("EWC Code", materialEWCCodeContent);
        }
        if (this.delivery.isMuckaway() && Utils.stringHasValue(this.delivery.LandfillReference))
        {
            printout.addLabelledText("Landfill Reference",this.delivery.LandfillReference);
        }
        // Weights appear only for a non-zero gross weight, not measured by load and not in a
        // delivery run; nett is computed here, for example 26000 - 12000 = "14000 KG", without
        // grouping.
        if (this.delivery.GrossWeight != 0 && !this.delivery.isQuantityByLoad() && !this.delivery.isInADeliveryRun())
        {
            printout.addLabelledText("Tare", String.valueOf(this.delivery.TareWeight) + " KG");
            printout.addLabelledText("Gross", String.valueOf(this.delivery.GrossWeight) + " KG");
            printout.addLabelledText("Nett", String.valueOf(this.delivery.GrossWeight - this.delivery.TareWeight) + " KG");
        }
        if (this.delivery.isQuantityByLoad())
        {
            printout.addLabelledText("Loads", String.valueOf(this.delivery.Quantity));
        }
        if (this.delivery.isMuckaway())
        {
            printout.addLabelledText("Volume", String.valueOf(this.delivery.TruckVolume));
        }
        // Haulage prints pickup times and signatory, a returned load prints the quarry times and
        // return signatory, and anything else prints the site times, with daywork omitting the
        // left time.
        if (this.delivery.isHaulage())
        {
            printout.addLabelledText("Time on site pickup", Utils.getFormattedTime(this.delivery.TimeArrivedQuarry).toString());
            printout.addLabelledText("Time off site pickup", Utils.getFormattedTime(this.delivery.TimeLeftQuarry).toString());
            printout.addBlankLine();
            printout.addLabelledText("Pickup signed by", this.delivery.SiteSignatureName);
            printout.addLabelledText("Pickup signature","");
        }
        else if (returnLoad)
        {
            printout.addLabelledText("Time on site", Utils.getFormattedTime(this.delivery.TimeArrivedQuarry).toString());
            printout.addLabelledText("Time off site", Utils.getFormattedTime(this.delivery.TimeLeftQuarry).toString());
            printout.addBlankLine();
            if (this.delivery.RefusedToSignReturnedLoad)
            {
                printout.addLabelledText("Signature name","CUSTOMER REFUSED TO SIGN");
            }
            else {
                printout.addLabelledText("Signature name", this.delivery.Site2SignatureName);
                printout.addLabelledText("Signature", "");
            }
        }
        else
        {
            printout.addLabelledText("Time on site", Utils.getFormattedTime(this.delivery.TimeArrivedOnSite).toString());
            if (!this.delivery.isDaywork()) {
                printout.addLabelledText("Time off site", Utils.getFormattedTime(this.delivery.TimeLeftSite).toString());
            }
            printout.addBlankLine();
            printout.addLabelledText("Signature name", this.delivery.SiteSignatureName);
            printout.addLabelledText("Signature", "");
        }
        String smallImage;
        // The signature image follows the same choice: the second signature for a returned load,
        // otherwise the first.
        if (returnLoad) {
            smallImage = this.delivery.Site2Signature;
        }
        else {
            smallImage = this.delivery.SiteSignature;
        }
        if (Utils.stringHasValue(smallImage)) {
            printout.addImage(smallImage);
        }
        printout.addBlankLine();

        // Haulage adds the drop-off address, times, signatory and second signature image after the
        // pickup block.
        if (this.delivery.isHaulage())
        {
            printout.addText(ReceiptPrintout.ItemType.Label, "Dropoff address");
            String[] dropoffAddressLines = this.delivery.DropoffAddress.split("\\r?\\n");
            String dropoffPostcode = this.delivery.DropoffPostcode;
            for (String addressLine: dropoffAddressLines)
            {
                printout.addText(ReceiptPrintout.ItemType.Content, addressLine);
            }
            printout.addLabelledText("Post code",dropoffPostcode);
            printout.addLabelledText("Time on site dropoff", Utils.getFormattedTime(this.delivery.TimeArrivedOnSite).toString());
            printout.addLabelledText("Time off site dropoff", Utils.getFormattedTime(this.delivery.TimeLeftSite).toString());
            printout.addBlankLine();
            printout.addLabelledText("Dropoff signed by", this.delivery.Site2SignatureName);
            printout.addLabelledText("Dropoff signature","");
            if (Utils.stringHasValue(this.delivery.Site2Signature)) {
                printout.addImage(this.delivery.Site2Signature);
            }
            printout.addBlankLine();
        }

        if (this.delivery.isMuckaway())
        {
            printout.addText(ReceiptPrintout.ItemType.Content, "By signing I confirm that I have fulfilled my duty to apply the waste Hierarchy as required by regulation 12 of the waste (England and Wales) Regulations 2011", ReceiptPrintout.HorizontalAlignment.Centre);
            printout.addBlankLine();
            if (Utils.stringHasValue(this.delivery.DriverSignature)) {
                printout.addLabelledText("Driver signature", "");
                printout.addImage(this.delivery.DriverSignature);
                printout.addBlankLine();
            }

            printout.addText(ReceiptPrintout.ItemType.Label, "Waste Transfer Section", ReceiptPrintout.HorizontalAlignment.Centre);
            printout.addBlankLine();
            printout.addLabelledText("Date", Utils.getFormattedDate(this.delivery.DeliveryDate).toString());
            printout.addLabelledText("Time", Utils.getFormattedTime(this.delivery.TimeLeftSite).toString());
            // For a returned muckaway load the waste transfer section names the original drop-off
            // rather than the current destination.
            String wtsName = (this.delivery.ReturnedLoad ? this.delivery.OrigDropOffName : this.delivery.DropoffName);
            String wtsAddress = (this.delivery.ReturnedLoad ? this.delivery.OrigDropOffAddress : this.delivery.DropoffAddress);
            printout.addLabelledText("WTS Name",wtsName);
            printout.addText(ReceiptPrintout.ItemType.Label, "WTS address");
            for (String addressLine: wtsAddress.split("\\r?\\n"))
            {
                printout.addText(ReceiptPrintout.ItemType.Content, addressLine);
            }
            printout.addLabelledText("WTS Ref",this.delivery.WTSRef);
            printout.addLabelledText("Site Permit Number",this.delivery.SitePermitNumber);
            printout.addBlankLine();
        }
        // Print the Ticket Footer below the signatures
      if ((this.delivery.TicketFooterText != null) && (!this.delivery.TicketFooterText.isEmpty())) {
            for (String footerLine: this.delivery.TicketFooterText.split("\\r?\\n"))
            {
                printout.addText(ReceiptPrintout.ItemType.Content, footerLine, ReceiptPrintout.HorizontalAlignment.Centre);
            }
      }

        if (this.delivery.isDelivery() && this.delivery.IsCashCustomer())
        {
            // Formatted to two decimals in the default locale; VAT is gross minus net. Example:
            // net 100.00 and gross 120.00 print a VAT of "20.00" and a total of "120.00".
            String materialCost = String.format("%.2f", this.delivery.CashPriceNet);
            vatOnDelivery = String.format("%.2f", this.delivery.CashPriceGross - this.delivery.CashPriceNet);
            String totalCharge = String.format("%.2f", this.delivery.CashPriceGross);
            printout.addText(ReceiptPrintout.ItemType.Label, "Cash Customer");
            printout.addLabelledText("Goods Value", materialCost);
            printout.addLabelledText("VAT", vatOnDelivery);
            printout.addLabelledText("Total", totalCharge);
        }
        qmController.printReceipt(printout);
    }

    //endregion

    private void showDialogDriverNotes() {
        // Opens the notes editor preloaded with the job's current notes and photo; its save comes
        // back through the DRIVERNOTESFRAGMENTSAVED case.
        DriverNotesFragment dialogFragment = DriverNotesFragment.newInstance(delivery.DriverNotes, delivery.DriverNotesPhoto);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }
}
