/*
 * Shows one pump delivery job as a tabbed screen with two action buttons, and moves the job
 * through its statuses (Pending, OnRouteSite, OnSite, Completed) as the driver presses them.
 * setActionButtons sets the button labels from the delivery status, and both click handlers branch
 * on the current label text, so the label is what links what is shown to what happens. The
 * safety-check, customer-signature and driver-notes dialog fragments report back by local
 * broadcast. The receiver registered in onResume writes those results into the shared delivery and
 * saves it through the controller. The controller and delivery must be set before the view is
 * created, or come back from saved state, because onCreateView builds the tabs, labels and times
 * from them.
 */
package com.telmevik.mindermobile.pump;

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
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;

import java.util.Calendar;
import java.util.Date;

public class PumpFragment extends Fragment {

    /**
     * Shared with the activity; it saves the delivery, changes status, shows toasts and drives
     * navigation. setController must be called before onCreateView, unless the fragment is being
     * recreated from saved state.
     */
    private PumpController pumpController;
    /**
     * The single delivery this screen edits. Every handler changes it in place and then hands it
     * to the controller to save, so no other copy is kept here.
     */
    private PumpDeliveryData delivery;

    private PumpTabPagerAdapter pagerAdapter;
    private CustomViewPager uiTabsPager;
    private TabLayout uiTabs;
    /**
     * Recreated on each onResume and unregistered in onPause, so broadcasts are only handled while
     * the fragment is resumed.
     */
    private BroadcastReceiver localBroadcastReceiver;

    private TextView uiDeliveryStatus;
    TextView uiTimeArrivedAtSiteValue;
    TextView uiTimeLeftSiteValue;

    TextView uiCurrentTicket;
    private Button uiDeliveryButtonNext;
    private Button uiDeliveryButtonFunction;

    /**
     * True while the arrive-at-site confirmation is open. It is saved with the instance state, so
     * the dialog is shown again after the fragment is recreated.
     */
    private boolean showArriveAtSiteDialog = false;
    /**
     * Only the arrive-at-site dialog is stored here. CLOSEDIALOGS and onDestroyView use it to
     * close that dialog from outside.
     */
    private AlertDialog lastDialogDisplayed = null;


    /**
     * Shared by both buttons: the last label pressed and when it was pressed, read by the
     * repeat-click check at the top of each click handler.
     */
    private String mLastClickButtonText = "";
    private long mLastClickTime = 0;

    public void setController(PumpController controller){
        this.pumpController=controller;
    }
    public void setDelivery(PumpDeliveryData data){
        this.delivery=data;
    }

    public PumpDeliveryData getDelivery(){
        return delivery;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the context used in registerReceiver, so the same LocalBroadcastManager
        // instance drops the receiver.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while the fragment was paused were not received, so the buttons are
        // rebuilt from the delivery's current status when it resumes.
        registerReceiver();
        setActionButtons();
        pumpController.updateTomTomNavigation();

        ((MainActivity) getActivity()).refreshMenuOptionsVisibility();
    }

    /**
     * Lists every action the dialogs and the activity send to this screen; an action not added to
     * the filter never reaches the switch below.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SAFETYCHECKSCOMPLETE");
        filter.addAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        filter.addAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
        filter.addAction("INCREASEFONTSIZE");
        filter.addAction("DECREASEFONTSIZE");
        filter.addAction("RESETFONTSIZE");
        filter.addAction("DRIVERNOTESSELECTED");
        filter.addAction("DRIVERNOTESFRAGMENTSAVED");
        filter.addAction("CLOSEDIALOGS");

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedAction;
                receivedAction = intent.getAction();

                switch (receivedAction) {
                    case "SAFETYCHECKSCOMPLETE":
                        // Coordinates are stored only when a fix is available; a null location
                        // leaves the earlier site signature coordinates as they were.
                        Location loc =getLocation();
                        PumpSafetyCheckListData checklist = intent.getParcelableExtra("safetyCheckList");
                        delivery.SafetyCheckList = checklist;
                        delivery.SiteSignatureName = intent.getStringExtra("customerSignatureName");
                        delivery.SiteSignature = intent.getStringExtra("customerSignatureFilePath");
                        delivery.DriverSignature = intent.getStringExtra("operatorSignatureFilePath");
                        if (loc!=null){
                            delivery.SiteSignatureLatitude = loc.getLatitude();
                            delivery.SiteSignatureLongitude = loc.getLongitude();
                        }

                        // Saving a non-blank SiteSignature makes setActionButtons switch the
                        // OnSite button from the safety check to finish pumping.
                        pumpController.writeDeliveryToDatabase(delivery);
                        setActionButtons();
                        break;

                    case "CUSTOMERSIGNATUREFRAGMENTCANCELLED":
                        // Undoes the left-site time that showDialogGetCustomerSignature stamped
                        // when it opened the dialog, which also makes the arrival time editable
                        // again in refreshTimeDisplay.
                        delivery.TimeLeftSite = null;
                        pumpController.writeDeliveryToDatabase(delivery);
                        refreshTimeDisplay();
                        break;

                    case "CUSTOMERSIGNATUREFRAGMENTSAVED":
                        Location loc2 = getLocation();

                        delivery.Site2SignatureName = intent.getStringExtra("signatoryName");
                        delivery.Site2Signature = intent.getStringExtra("actualSignatureFilePath");
                        if (loc2!=null) {
                            delivery.Site2SignatureLatitude = loc2.getLatitude();
                            delivery.Site2SignatureLongitude = loc2.getLongitude();
                        }
                        // If the sender gave no quantity, 0.0 is recorded.
                        delivery.QuantityPumped = intent.getDoubleExtra("actualQuantity", 0.00);
                        // Moving to Completed means setActionButtons shows only Back and hides the
                        // function button.
                        delivery.setDeliveryStatus(PumpDeliveryData.DeliveryStatus.Completed);
                        pumpController.writeDeliveryToDatabase(delivery);
                        refreshTimeDisplay();
                        refreshDeliveryStatusDisplay();
                        setActionButtons();
                        break;

                    case "DECREASEFONTSIZE":
                        // The step is handed to the controller as is: -2 and 2 shrink or grow the
                        // text, and 0 is passed for reset.
                        pumpController.setFontSizeChange(-2);
                        break;

                    case "INCREASEFONTSIZE":
                        pumpController.setFontSizeChange(2);
                        break;

                    case "RESETFONTSIZE":
                        pumpController.setFontSizeChange(0);
                        break;

                    case "DRIVERNOTESSELECTED":
                        if (delivery!=null){
                            // display driver notes for current delivery
                            showDialogDriverNotes();
                        }
                        break;

                    case "DRIVERNOTESFRAGMENTSAVED":
                        delivery.DriverNotes = intent.getStringExtra("Notes");
                        delivery.DriverNotesPhoto = intent.getStringExtra("PhotoFilePath");
                        pumpController.writeDeliveryToDatabase(delivery);
                        break;

                    case "CLOSEDIALOGS":
                        if (lastDialogDisplayed!=null){
                            try {
                                // Cancelling, unlike dismissing, runs the arrive dialog's cancel
                                // listener, which clears showArriveAtSiteDialog and
                                // lastDialogDisplayed.
                                lastDialogDisplayed.cancel();
                            }
                            catch (Exception ex){
                                // do nothing as dialog might not be open
                            }
                        }
                }
            }
        };

        // Uses the activity's base context, so onPause must unregister through the same context.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // On recreation the setters were not called, so the controller is taken from the activity
        // and told that this fragment is its delivery view again. The delivery and the open-dialog
        // flag come from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.setController(((MainActivity)getActivity()).getPumpController());
            pumpController.setDeliveryFragment(this);
            delivery = savedInstanceState.getParcelable("delivery");
            showArriveAtSiteDialog = savedInstanceState.getBoolean("showArriveAtSiteDialog");
        }

        View view = inflater.inflate(R.layout.fragment_pump, container, false);

        uiTabs = (TabLayout) view.findViewById(R.id.tabs);
        uiTabs.setVisibility(View.VISIBLE);
        uiTabsPager = (CustomViewPager) view.findViewById(R.id.view_pager);
        // The pager gets its adapter later, in handleDeliveryInstruction, and the tabs are filled
        // from it then.
        uiTabs.setupWithViewPager(uiTabsPager);

        uiTimeArrivedAtSiteValue = (TextView)view.findViewById(R.id.time_arrived_at_site);
        uiTimeLeftSiteValue = (TextView)view.findViewById(R.id.time_left_site);
        uiDeliveryStatus = (TextView) view.findViewById(R.id.delivery_status);
        uiDeliveryButtonNext = (Button) view.findViewById(R.id.button_next);
        uiDeliveryButtonFunction = (Button) view.findViewById(R.id.button_function);
        uiCurrentTicket = (TextView) view.findViewById(R.id.current_ticket);

        uiTabs.setTabMode(TabLayout.MODE_FIXED);
        uiTabs.setTabGravity(TabLayout.GRAVITY_FILL);

        uiDeliveryButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryButtonNextClicked();
            }
        });
        uiDeliveryButtonFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryButtonFunctionClicked();
            }
        });

        // Passing true always opens the first tab when the view is built. This call also fills the
        // ticket, times, status and buttons, so delivery must not be null here.
        handleDeliveryInstruction(true);

        if (showArriveAtSiteDialog){
            // Reopens the confirmation that was open when the previous view was destroyed.
            showArriveAtSiteDialog ();
        }
        return view;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the superclass call so that onCreateView can read both values back on
        // recreation.
        outState.putParcelable("delivery", delivery);
        outState.putBoolean("showArriveAtSiteDialog", showArriveAtSiteDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Dismissing does not run the cancel listener, so the restore flag is kept.
        if (lastDialogDisplayed != null) {
            lastDialogDisplayed.dismiss();
            lastDialogDisplayed = null;
        }
        super.onDestroyView();
    }

    /**
     * The function button handles Accept and arrive at site; other labels fall through with no
     * action.
     */
    private void deliveryButtonFunctionClicked() {

        // issue an error message if pump job is paused and user attempts action
        String functionButtonLabel = uiDeliveryButtonFunction.getText().toString().trim();
        long elapsed = SystemClock.elapsedRealtime();
        //noinspection StringEquality
        if (mLastClickButtonText==functionButtonLabel && (elapsed - mLastClickTime) < 2000){
            // do nothing - any subsequent calls will be ignored for 2 seconds
            return;
        }
        // Records this press for the repeat-click check on the next press of either button.
        mLastClickButtonText = functionButtonLabel;
        mLastClickTime = SystemClock.elapsedRealtime();

        // A paused job blocks every function action, unlike the next button, which still allows
        // Back.
        if (delivery.IsPaused){
            pumpController.showToast("Cannot perform action as job is paused.");
            return;
        }


        if (functionButtonLabel.equals(getString(R.string.AcceptButtonLabel))) {
            // check if safe to accept job
            Result checkCanAccept = pumpController.CanAcceptDelivery(delivery);
            if (!checkCanAccept.Success) {
                if (checkCanAccept.ErrorMessage.equals("FUTUREJOB")) {
                    pumpController.showToast("Future jobs cannot be started today");
                } else if (checkCanAccept.ErrorMessage.equals("ANOTHERJOBINPROGRESS")) {
                    pumpController.showToast(getString(R.string.CannotAcceptDeliveryText));
                } else if (checkCanAccept.ErrorMessage.equals("NOTICKET")){
                    pumpController.showToast("You cannot start the job as the office have not generated a ticket");
                }
                else{
                    pumpController.showToast("The job cannot be accepted");
                }
                return;
            }

            // acceptDelivery changes the delivery's status, so the status text and buttons are
            // read again from it afterwards.
            pumpController.acceptDelivery(delivery);
            refreshDeliveryStatusDisplay();
            setActionButtons();
        } else if (functionButtonLabel.equals(getString(R.string.buttonNextArriveAtSite))) {
            showArriveAtSiteDialog();
        }
    }
    
    /**
     * The label set by setActionButtons decides the action, so a new label must be added both
     * there and in this chain.
     */
    private void deliveryButtonNextClicked() {
        // issue an error message if pump job is paused and user attempts action
        // unless the user is going back to the delivery list
        String nextButtonLabel = uiDeliveryButtonNext.getText().toString().trim();
        long elapsed = SystemClock.elapsedRealtime();
        //noinspection StringEquality
        if (mLastClickButtonText==nextButtonLabel && (elapsed - mLastClickTime) < 2000){
            // do nothing - any subsequent calls will be ignored for 2 seconds
            return;
        }
        mLastClickButtonText = nextButtonLabel;
        mLastClickTime = SystemClock.elapsedRealtime();

        // Back is checked before the pause test, so a paused job can still return to the list.
        if (nextButtonLabel.equals(getString(R.string.BackButtonLabel))) {
            pumpController.showDeliveryList();

        }
        else if (delivery.IsPaused){
            pumpController.showToast("Cannot perform action as job is paused.");
            return;
        }
        else if (nextButtonLabel.equals(getString(R.string.DeselectButtonLabel))) {
            // Deselect clears the start time and returns the job to Pending, where the buttons
            // show Back and Accept again.
            delivery.TimeStartJob = null;
            pumpController.setDeliveryStatus(delivery, PumpDeliveryData.DeliveryStatus.Pending);
            refreshDeliveryStatusDisplay();
            setActionButtons();

        } else if (nextButtonLabel.equals(getString(R.string.buttonNextArriveAtSite))
                || nextButtonLabel.equals(getString(R.string.ArriveAtDropOffButtonLabel))
                || nextButtonLabel.equals(getString(R.string.ReturnedToSiteButtonLabel))
                ){
            showArriveAtSiteDialog();
        } else if (nextButtonLabel.equals(getString(R.string.buttonNextDeliveryComplete))) {
            // The job is completed before leaving the screen, and nothing here is refreshed
            // because the view is replaced.
            pumpController.completeDelivery(delivery);
            pumpController.showSplashOrDeliveryList();

        } else if (nextButtonLabel.equals(getString(R.string.buttonSafetyCheck))) {
            showDialogSafetyCheck();

        } else if (nextButtonLabel.equals(getString(R.string.buttonFinishPumping))) {
            showDialogGetCustomerSignature();
        }
    }

    private void postDummyDelayedCancelMessage(){
        // post delayed message to show change details activity
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ((MainActivity)PumpFragment.this.getActivity()).receiveDummyChangeDetailsMessage();
            }
        }, 5000);
    }

    /**
     * The text comes from the delivery itself, so call this after every status change.
     */
    private void refreshDeliveryStatusDisplay(){
        uiDeliveryStatus.setText(delivery.getDeliveryStatusText());
    }

    private void showArriveAtSiteDialog() {
        // Despite the variable name, this holds the dialog message; cash deliveries get their own
        // question.
        int dialogIconCashCustomer = R.string.confirmationQuestionArriveSite;
        if (delivery.getCashCustomerType() == PumpDeliveryData.CashCustomerTypes.CashDelivery) {
            dialogIconCashCustomer = R.string.confirmationQuestionArriveSiteCashDelivery;
        }
        AlertDialog.Builder dialog = getYesNoDialog(dialogIconCashCustomer);

        dialog.setPositiveButton(R.string.yes
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Arrival is stamped with the time of confirmation; the driver can correct
                        // it afterwards through editTimeArriveSite while no left-site time exists.
                        delivery.TimeArrivedOnSite = new Date();
                        refreshTimeDisplay();
                        pumpController.setDeliveryStatus(delivery, PumpDeliveryData.DeliveryStatus.OnSite);
                        refreshDeliveryStatusDisplay();
                        setActionButtons ();
                        showArriveAtSiteDialog = false;
                        lastDialogDisplayed = null;
                    }
                });

        // The No button in getYesNoDialog cancels the dialog, so both No and back-press end up
        // here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showArriveAtSiteDialog = false;
                lastDialogDisplayed = null;
            }
        });

        // Set before show so that a save made while the dialog is open records that it must be
        // reopened.
        showArriveAtSiteDialog = true;
        lastDialogDisplayed = dialog.show ();
    }

    /**
     * Maps each status to the button labels and visibility. Any status without a case here leaves
     * the buttons as they last were.
     */
    private void setActionButtons (){
        // handle buttons visibility
        switch (delivery.getDeliveryStatus()) {
            case Pending:
                // set Back as next button label and Accept as function button label
                uiDeliveryButtonNext.setText(getString(R.string.BackButtonLabel));
                uiDeliveryButtonFunction.setText(getString(R.string.AcceptButtonLabel));
                uiDeliveryButtonNext.setVisibility(View.VISIBLE);
                uiDeliveryButtonFunction.setVisibility(View.VISIBLE);
                break;

            case OnRouteSite:
                // set Deselect as next button label and arrive at site as function button label
                uiDeliveryButtonNext.setText(getString(R.string.DeselectButtonLabel));
                uiDeliveryButtonFunction.setText(R.string.ArriveAtSiteButtonLabel);
                uiDeliveryButtonNext.setVisibility(View.VISIBLE);
                uiDeliveryButtonFunction.setVisibility(View.VISIBLE);
                break;

            case OnSite:
                // The safety check fills SiteSignature, so until it is set the driver is sent to
                // the safety check; afterwards the same button leads to the customer signature.
                if (Utils.isStringNullOrWhitespace(delivery.SiteSignature)){
                    uiDeliveryButtonNext.setText(getString(R.string.buttonSafetyCheck));
                }
                else {
                    uiDeliveryButtonNext.setText(getString(R.string.buttonFinishPumping));
                }
                uiDeliveryButtonNext.setVisibility(View.VISIBLE);
                uiDeliveryButtonFunction.setVisibility(View.GONE);
                break;

            case Completed:
                uiDeliveryButtonNext.setText(getString(R.string.BackButtonLabel));
                uiDeliveryButtonNext.setVisibility(View.VISIBLE);
                uiDeliveryButtonFunction.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reached only through the arrival time view, which refreshTimeDisplay makes clickable only
     * when TimeArrivedOnSite is set, so the picker always starts from a real time.
     */
    private void editTimeArriveSite() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity()
                , new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // update time in old date for arrive at site and write out to database
                delivery.TimeArrivedOnSite = setTimeForDate(delivery.TimeArrivedOnSite, hourOfDay, minute);
                uiTimeArrivedAtSiteValue.setText(Utils.getFormattedTime(delivery.TimeArrivedOnSite));
                pumpController.writeDeliveryToDatabase(delivery);
            }
        }
                , getTimePart(delivery.TimeArrivedOnSite, "hour")
                , getTimePart(delivery.TimeArrivedOnSite, "minute")
                , true);
        dialog.show();
    }

    private void editTimeLeftSite(){
        TimePickerDialog dialog = new TimePickerDialog(getActivity()
                , new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // update time in old date for left site and write out to database
                delivery.TimeLeftSite = setTimeForDate(delivery.TimeLeftSite, hourOfDay, minute);
                uiTimeLeftSiteValue.setText(Utils.getFormattedTime(delivery.TimeLeftSite));
                pumpController.writeDeliveryToDatabase(delivery);
            }
        }
                , getTimePart(delivery.TimeLeftSite, "hour")
                , getTimePart(delivery.TimeLeftSite, "minute")
                , true);
        dialog.show();
    }

    /**
     * Keeps the day of date and replaces the time. For example 14:37:52.123 with hour 9 and minute
     * 5 gives 09:05:00.000 on the same day. date must not be null.
     */
    private Date setTimeForDate(Date date, int hourOfDay, int minute){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Reads the 24-hour hour or the minute from time using the default calendar; any other part
     * name returns 0.
     */
    private int getTimePart(Date time, String timePartName){
        // where "time" is a date and 'timePartName' can be 'hour' or 'minute'
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        switch (timePartName){
            case "hour":
                return calendar.get(Calendar.HOUR_OF_DAY);
            case "minute":
                return calendar.get(Calendar.MINUTE);
            default:
                return 0;
        }
    }
    /**
     * The No button cancels rather than dismisses, so the caller's cancel listener runs for No as
     * well as for back-press.
     */
    private AlertDialog.Builder getYesNoDialog(int message) {
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this.getContext());
        dialog.setTitle(R.string.confirmationTitle);
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.question_mark_24);

        dialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        return dialog;
    }

    private enum TimeElement {
        ArrivedAtSite,
        LeftSite
    }

    /**
     * Results come back through the SAFETYCHECKSCOMPLETE broadcast, not through a return value.
     */
    private void showDialogSafetyCheck() {
        PumpSafetyCheckFragment fragment = PumpSafetyCheckFragment.newInstance(delivery.SafetyCheckList, delivery.SiteSignatureName);

        fragment.show(getActivity().getSupportFragmentManager(), "safetycheckdialog");
    }


    private void showDialogGetCustomerSignature() {

        // Leaving site is stamped and saved as the signature dialog opens. A later
        // CUSTOMERSIGNATUREFRAGMENTSAVED completes the job, while
        // CUSTOMERSIGNATUREFRAGMENTCANCELLED clears this time again.
        PumpCustomerSignatureFragment fragment = PumpCustomerSignatureFragment.newInstance(delivery);

        delivery.TimeLeftSite = new Date();
        refreshTimeDisplay();
        pumpController.writeDeliveryToDatabase(delivery);

        fragment.show(getActivity().getSupportFragmentManager(), "qmdeliverydialog");
    }

    /**
     * Returns null when no fix is available or the lookup throws; in both cases a toast tells the
     * driver, and callers then skip the coordinates.
     */
    private Location getLocation() {
        Location loc = null;
        try {
            loc = Utils.getCurrentLocation(getContext());
            if (loc == null) {
                pumpController.showToast("Could not retrieve current location");
            }
        } catch (Exception ex) {
            pumpController.showToast("Error retrieving location - " + ex.getMessage());
        }

        return loc;
    }

    /**
     * Can be called again from outside to show a changed delivery. With showFirstTab false it
     * tries to keep the tab that was selected.
     */
    public void handleDeliveryInstruction(boolean showFirstTab) {
        // rebuild pager adapter for the current delivery
        int oldPosition;

        // The selected position is read before the adapter is replaced; it is -1 when there is no
        // tab view yet.
        if (uiTabs != null) {
            oldPosition = uiTabs.getSelectedTabPosition();
        } else {
            oldPosition = -1;
        }

        // Returns without changes while the fragment is not attached to an activity, so nothing
        // below runs then.
        if (getActivity() == null){
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm == null){
            return;
        }

        // A new adapter is built on every call so that the tab pages are made from the current
        // delivery.
        pagerAdapter = new com.telmevik.mindermobile.pump.PumpTabPagerAdapter(fm);
        pagerAdapter.setDelivery(delivery);
        uiTabsPager.setAdapter(pagerAdapter);

        refreshDeliveryStatusDisplay();

        if (showFirstTab) {
            TabLayout.Tab tab = uiTabs.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        } else if (oldPosition != -1) {
            // Assumes the new adapter has at least as many tabs as the old one; a smaller count
            // would make getTabAt return null here.
            uiTabs.getTabAt(oldPosition).select();
        }
        pagerAdapter.notifyDataSetChanged();

        uiCurrentTicket.setText( String.valueOf(delivery.TicketId));
        refreshTimeDisplay();
        setActionButtons();
        pumpController.updateTomTomNavigation();
    }

    /**
     * Missing times show as empty text, so a cleared left-site time also clears its label.
     */
    private void refreshTimeDisplay(){
        // refresh time elements
        String arrivedSite = "";
        String leftSite = "";
        if (delivery.TimeArrivedOnSite != null){
            arrivedSite = Utils.getFormattedTime(delivery.TimeArrivedOnSite).toString();
        }
        if (delivery.TimeLeftSite != null){
            leftSite = Utils.getFormattedTime(delivery.TimeLeftSite).toString();
        }
        uiTimeArrivedAtSiteValue.setText(arrivedSite);
        uiTimeLeftSiteValue.setText(leftSite);

        // arrival time can be edited (and is underlined) until the driver has left site
        if (delivery.TimeArrivedOnSite != null && delivery.TimeLeftSite==null) {
            uiTimeArrivedAtSiteValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editTimeArriveSite();
                }
            });
            // OR-ing in the underline flag and, below, AND-ing with its complement changes only
            // the underline and keeps the view's other paint flags.
            uiTimeArrivedAtSiteValue.setPaintFlags(uiTimeArrivedAtSiteValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else{
            // disable time update and remove text underline
            uiTimeArrivedAtSiteValue.setOnClickListener(null);
            uiTimeArrivedAtSiteValue.setPaintFlags(uiTimeArrivedAtSiteValue.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }



    /**
     * The notes and photo the driver saves come back through the DRIVERNOTESFRAGMENTSAVED
     * broadcast, which stores them on the delivery.
     */
    private void showDialogDriverNotes() {
        DriverNotesFragment fragment = DriverNotesFragment.newInstance(delivery.DriverNotes, delivery.DriverNotesPhoto);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

}
