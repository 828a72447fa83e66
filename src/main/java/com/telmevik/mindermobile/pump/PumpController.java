/*
 * Drives the pump delivery screens: it keeps an in-memory delivery list, picks the fragment the
 * main activity shows, and reacts to core messages such as stop, resume, cancel and redirect. A
 * background task fetches deliveries from a REST service and merges them field by field into a
 * local database, and the list is then rebuilt from that database. Outside demo mode a handler
 * repeats the fetch every 300000 ms; demo mode loads built-in sample deliveries instead. Delivery
 * and settings writes run in background tasks that share one retry counter. setMainActivity must
 * be called before start, and onPause and onResume stop and restart polling.
 */
package com.telmevik.mindermobile.pump;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.CoreDeliveryRequest;
import com.telmevik.mindermobile.core.CoreFunctionsHandler;
import com.telmevik.mindermobile.core.CoreMobileMessage;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.RestWebServiceHandler;
import com.telmevik.mindermobile.core.RestWebServiceResult;
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.pump.PumpDeliveryData.CashCustomerTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

/**
 * Implements CoreFunctionsHandler, so core messages and ETA updates arrive here, and Parcelable,
 * so its state can be saved and rebuilt. The field order in writeToParcel and in the Parcel
 * constructor must stay identical.
 */
public class PumpController implements CoreFunctionsHandler, Parcelable {

    /**
     * Root address handed to RestWebServiceHandler when the delivery list is fetched.
     */
    private String baseServiceUrl;
    /**
     * Loaded from the database in start, or restored from a Parcel. setFontSizeChange reads and
     * changes it, so it must be set before that method is called.
     */
    PumpSettingsData settings;
    /**
     * Retry counter shared by delivery writes and settings writes. Any successful write resets it
     * to 0, and a failure once it has reached 3 shows the failure dialog instead of retrying.
     */
    private int dbWriteRetries = 0;
    private MainActivity mainActivity;
    private PumpFragment deliveryFragment;
    private PumpDeliveryListFragment deliveryListFragment;
    private PumpSplashFragment splashFragment;
    /**
     * Non-null while a fetch is running. refreshDeliveryList starts a new fetch only when this is
     * null, and the task clears it in its finally block.
     */
    private CheckForDeliveryListServiceTask deliveryListServiceTask;
    private DeliveryCheckRunnable deliveryCheckRunnable;
    /**
     * Non-null while polling is active. pollForDeliveries uses it to avoid starting twice, and
     * onPause sets it back to null.
     */
    private Handler deliveryPollHandler;

    /**
     * The list the screens show. It changes through addOrUpdateDelivery, removeFromDeliveryList,
     * the demo loader and the Parcel constructor.
     */
    private PumpDeliveryListData deliveryListData = new PumpDeliveryListData();
    boolean demoMode = false;
    /**
     * The day whose deliveries the list screen shows. It starts as now and moves with day
     * navigation, and a sync snaps it to a day that has deliveries.
     */
    Date deliveryDate = null;
    /**
     * Distinct delivery days, filled from the database after a sync or by the demo loader. Day
     * navigation walks this set.
     */
    HashSet<Date> deliveryDates = null;
    /**
     * Resource and type of the confirmation dialog on screen, kept so onResume can show it again;
     * the dialog's OK button resets both.
     */
    private int mConfirmationMessageResourceShown = 0;
    private ConfirmationMessageType mConfirmationMessageTypeShown = ConfirmationMessageType.NONE;
    private AlertDialog mConfirmationDialog = null;


    /**
     * Only stores the service URL; the activity is attached later through setMainActivity.
     */
    public PumpController (String baseServiceUrl) {
        this.baseServiceUrl = baseServiceUrl;
    }
    public void setMainActivity(Activity activity) {
        // The cast throws a ClassCastException unless the activity is a MainActivity.
        this.mainActivity = (MainActivity)activity;
    }
    PumpDeliveryListData getDeliveryList() {
        return deliveryListData;
    }
    /**
     * Shows the splash or the list first, then loads settings and starts polling. Polling posts
     * its first check at once, so the list can change right after it is shown.
     */
    public void start() {
        this.deliveryListFragment = new PumpDeliveryListFragment();
        // Any demo mode other than NONE switches to sample data, and delivery writes then skip the
        // database.
        demoMode = this.mainActivity.demoMode != MainActivity.DemoMode.NONE;
        deliveryDate = new Date();
        showSplashOrDeliveryList();
        loadSettingsFromDb();
        pollForDeliveries();
    }
    /**
     * With no deliveries, a new splash fragment replaces the panel and the status line says the
     * list is awaited; otherwise the status line is cleared and the list is shown.
     */
    public void showSplashOrDeliveryList() {
        if (hasDeliveries()) {
            mainActivity.setFeedbackCurrentStatus("");
            showDeliveryList();
        } else {
            mainActivity.setFeedbackCurrentStatus(mainActivity.getString(R.string.WaitingForDeliveryListText));
            splashFragment = new PumpSplashFragment();
            mainActivity.replaceFragmentPanel(splashFragment);
        }
    }
    void showDeliveryList() {
        // A fragment created here has not seen the current list yet, so it is synced before it is
        // shown.
        if (deliveryListFragment == null) {
            deliveryListFragment = new PumpDeliveryListFragment();
            syncDeliveryListFragment();
        }
        mainActivity.replaceFragmentPanel(deliveryListFragment);
    }
    void deliverySelected(PumpDeliveryData delivery) {
        // Each selection builds a new fragment that holds this controller and the chosen delivery.
        deliveryFragment = new PumpFragment();
        deliveryFragment.setController(this);
        deliveryFragment.setDelivery(delivery);
        mainActivity.replaceFragmentPanel(deliveryFragment);
    }
    /**
     * The flag is set on the given object at once, and the database write runs in the background.
     * If the open delivery screen shows the same id, its own object is updated too, which keeps it
     * in step when it holds a separate instance.
     */
    private void setDeliveryPaused(PumpDeliveryData delivery, boolean paused) {
        delivery.IsPaused = paused;
        writeDeliveryToDatabase(delivery);
        if (deliveryFragment != null && deliveryFragment.getDelivery().DeliveryId == delivery.DeliveryId)
        {
            deliveryFragment.getDelivery().IsPaused = paused;
        }
    }

    /**
     * The status is set before the write so the stored record carries it. Navigation is refreshed
     * afterwards because the target coordinates depend on the status of the displayed delivery.
     */
    void setDeliveryStatus(PumpDeliveryData deliveryData, PumpDeliveryData.DeliveryStatus status) {

        deliveryData.setDeliveryStatus(status);
        writeDeliveryToDatabase(deliveryData);
        updateTomTomNavigation();

    }
    /**
     * Runs on the calling thread, unlike settings writes, which go through a background task.
     */
    void loadSettingsFromDb() {
        PumpDatabaseHelper helper = PumpDatabaseHelper.getInstance(getBaseContext());
        settings = helper.getSettingsData();
    }
    /**
     * Both coordinates stay 0.0 unless the user is inside a delivery whose status is OnRouteSite;
     * in that case the site position is sent. Every other status also sends 0.0.
     */
    void updateTomTomNavigation() {

        double longitude = 0.0;
        double latitude = 0.0;
        // This check is the only guard before deliveryFragment is used, so that field must be set
        // whenever the activity reports a delivery in progress.
        if (mainActivity.isUserInAPumpDelivery()) {
            PumpDeliveryData delivery = deliveryFragment.getDelivery();
            switch (delivery.getDeliveryStatus()) {
                case OnRouteSite:
                    longitude = delivery.SiteLongitude;
                    latitude = delivery.SiteLatitude;
                    break;
            }
        }
        mainActivity.truckOnRoute(latitude, longitude);
    }
    void showToast(String message) {
        mainActivity.showToast(message);
    }
    /**
     * Checks run in order and the first failure wins. Another delivery in progress gives
     * ANOTHERJOBINPROGRESS, a viewed day later than today gives FUTUREJOB, and a TicketId of 0
     * gives NOTICKET. Success is true only when no code was set. The future check uses the viewed
     * day deliveryDate, not the delivery's own date.
     */
    Result CanAcceptDelivery(PumpDeliveryData delivery) {

        String sLastError = "";
        PumpDeliveryData dataInProg = getDeliveryInProgress(false);
        if (dataInProg != null)
        {
            sLastError = "ANOTHERJOBINPROGRESS"; //another job is already in progress
        }
        if (sLastError.equals(""))
        {
            if (Utils.IsDateAfter(deliveryDate, new Date()))
            {
                sLastError = "FUTUREJOB"; //cant accept future job
            }
            else if (delivery.TicketId == 0)
            {

                sLastError = "NOTICKET"; //delivery must have a ticket
            }
        }
        Result res = new Result();
        res.ErrorMessage = sLastError;
        res.Success = sLastError.isEmpty();
        return res;
    }
    /**
     * The start time is stamped before the status change, so the same write stores both.
     */
    void acceptDelivery(PumpDeliveryData deliveryData) {
        deliveryData.TimeStartJob = new Date();
        setDeliveryStatus(deliveryData, PumpDeliveryData.DeliveryStatus.OnRouteSite);
    }
    /**
     * Goes through setDeliveryStatus, so the change is written to the database and navigation is
     * refreshed.
     */
    void completeDelivery(PumpDeliveryData deliveryData) {
        setDeliveryStatus(deliveryData, PumpDeliveryData.DeliveryStatus.Completed);
    }
    private Context getBaseContext() {
        return mainActivity.getBaseContext();
    }
    /**
     * Does nothing while no list fragment exists yet.
     */
    private void syncDeliveryListFragment() {
        if (this.deliveryListFragment != null) {
            deliveryListFragment.syncList();
        }
    }
    /**
     * Scans every known day once. It keeps the latest day before the viewed one and the earliest
     * day after it, and skips days equal to the viewed day. For example, with days on the 1st, 2nd
     * and 4th and the 2nd viewed, backwards picks the 1st and forwards picks the 4th.
     */
    private void navigateDeliveryDayForwardsOrBackwards(boolean moveForwards) {
        Date bestDate = null;
        Date selectedDate = null;

        for (Date dDate : deliveryDates) {
            if (!Utils.areDatesEqual(dDate, deliveryDate)) {
                if (Utils.IsDateBefore(dDate, deliveryDate)) {
                    if (bestDate == null || Utils.IsDateAfter(dDate, bestDate)) {
                        bestDate = dDate;
                    }
                } else {
                    if (selectedDate == null || Utils.IsDateBefore(dDate, selectedDate)) {
                        selectedDate = dDate;
                    }
                }
            }
        }
        if (moveForwards) {
            deliveryDate = selectedDate;
        } else {
            deliveryDate = bestDate;
        }
        syncDeliveryListFragment();
    }
    /**
     * Jumps back to today even when today has no deliveries.
     */
    void gotoTodayDeliveryList() {
        deliveryDate = new Date();
        syncDeliveryListFragment();
    }
    void gotoPrevDayDeliveryList() {
        navigateDeliveryDayForwardsOrBackwards(false);
    }
    void gotoNextDayDeliveryList() {
        navigateDeliveryDayForwardsOrBackwards(true);
    }
    /**
     * Returns at once if polling is already running. A new Handler binds to the calling thread's
     * looper, so this must run on a thread that has one, such as the main thread. The first check
     * is posted without delay.
     */
    void pollForDeliveries() {
        if (deliveryPollHandler != null)
            return;
        deliveryPollHandler = new Handler();
        deliveryCheckRunnable = new DeliveryCheckRunnable();
        deliveryPollHandler.post(deliveryCheckRunnable);
    }
    /**
     * A non-silent refresh, so a change on the viewed day can raise the list-changed dialog.
     */
    void refreshDeliveryList() {
        refreshDeliveryList(false);
    }
    /**
     * Demo mode only re-syncs the fragment from the sample list. Otherwise a fetch starts only if
     * none is running, so calls made while one is in flight are dropped, together with their
     * silentMode value.
     */
    void refreshDeliveryList(boolean silentMode) {
        if (demoMode) {
            syncDeliveryListFragment();
        } else {
            if (deliveryListServiceTask == null) {
                deliveryListServiceTask = new CheckForDeliveryListServiceTask();
                deliveryListServiceTask.setSilentMode(silentMode);
                deliveryListServiceTask.execute();
            }
        }
    }

    private PumpDeliveryData getDeliveryInProgress(boolean sync) {
        return getDeliveryInProgress(deliveryListData, sync);
    }
    /**
     * Returns the first delivery whose isInProgress is true. It returns null for a null list or
     * when no delivery is in progress.
     */
    private PumpDeliveryData getDeliveryInProgress(PumpDeliveryListData deliveryList, boolean sync) {

        if (deliveryList == null) return null;
        PumpDeliveryData dataInProg = null;
        int iLength = deliveryList.size();
        for (int i = 0; i < iLength; i++) {
            PumpDeliveryData thisData = deliveryList.get(i);
            if (thisData.isInProgress()) {
                dataInProg = thisData;
                break;
            }
        }
        return dataInProg;

    }
    /**
     * Counts a delivery only if its DeliveryDate falls on today's date and it is neither in
     * progress nor Completed. The loop stops at the first match.
     */
    private boolean hasIncompleteDeliveriesToday() {
        boolean  hasIncompleteDeliveriesToday = false;
        int iLength = deliveryListData.size();
        for (int i = 0; i < iLength; i++) {
            PumpDeliveryData thisData = deliveryListData.get(i);
            if (Utils.areDatesEqual(thisData.DeliveryDate, new Date()))
                if (!thisData.isInProgress() &&
                        thisData.getDeliveryStatus() != PumpDeliveryData.DeliveryStatus.Completed) {
                    hasIncompleteDeliveriesToday = true;
                    break;
                }
        }
        return  hasIncompleteDeliveriesToday;
    }
    /**
     * Finds the first entry with the id before removing it, so the list is not changed during the
     * search. A missing id leaves the list as it was.
     */
    private void removeFromDeliveryList(int deliveryId) {
        PumpDeliveryData deliveryToRemove = null;
        for (int i = 0; i < deliveryListData.size(); i++) {
            if (deliveryListData.get(i).DeliveryId == deliveryId) {
                deliveryToRemove = deliveryListData.get(i);
                break;
            }
        }
        if (deliveryToRemove != null) {
            deliveryListData.remove(deliveryToRemove);
        }
    }
    /**
     * Matches by DeliveryId. A match is replaced when it is a different object and left alone when
     * it is the same one. True is returned only when the delivery is appended as new.
     */
    private boolean addOrUpdateDelivery(PumpDeliveryData deliveryData) {
        boolean isAdded = true;
        for (int i = 0; i < deliveryListData.size(); i++) {
            if (deliveryListData.get(i).DeliveryId == deliveryData.DeliveryId) {
                if (deliveryListData.get(i) != deliveryData) {
                    deliveryListData.set(i, deliveryData);
                }
                isAdded = false;
                break;
            }
        }
        if (isAdded) {
            deliveryListData.add(deliveryData);
        }
        return isAdded;
    }
    private boolean hasDeliveries() {
        return (deliveryListData.size() > 0);
    }
    String getVehicleReg() {
        return mainActivity.getVehicleReg();
    }
    public String getDriverName() {
        return mainActivity.getDriverName();
    }
    private String getProductName() {
        return mainActivity.getProductName();
    }
    protected boolean defaultSignatureNames() { return mainActivity.defaultSignatureNames; }
    /**
     * Stamps the record with the current vehicle, driver and product from the activity. isActive
     * is passed through unchanged: the refresh task passes null, and the write task passes the
     * negated cancelled flag.
     */
    private boolean InsertOrUpdateDeliveryDBRecord(PumpDatabaseHelper dbHelper, PumpDeliveryData deliveryData, Boolean isActive) {
        String sVehicleReg = getVehicleReg();
        String sDriverName = getDriverName();
        String productName = getProductName();
        return dbHelper.insertOrUpdateDeliveryRecord(sVehicleReg, sDriverName, productName, deliveryData, isActive);
    }

    /**
     * Stops the repeating poll and cancels any running fetch with interruption. Both references
     * are cleared so onResume can start polling again.
     */
    public void onPause() {

        if (deliveryPollHandler != null) {
            deliveryPollHandler.removeCallbacks(deliveryCheckRunnable);
            deliveryPollHandler = null;
        }
        if (deliveryListServiceTask != null) {
            deliveryListServiceTask.cancel(true);
            deliveryListServiceTask = null;
        }
        // The dialog on screen is closed, and onResume shows the remembered message again.
        if (mConfirmationDialog != null) mConfirmationDialog.dismiss();

    }
    /**
     * Restarts polling, which also fetches at once, then shows again any confirmation the user had
     * not yet dismissed.
     */
    public void onResume() {

        pollForDeliveries();
        showConfirmationMessage(mConfirmationMessageResourceShown, mConfirmationMessageTypeShown);

    }
    /**
     * A NONE type shows nothing. The dialog reference and the remembered resource and type are
     * stored only after show returns, so a failure inside the try keeps the previous values.
     */
    private void showConfirmationMessage(int resourceId, ConfirmationMessageType confirmationMessageType) {

        if (confirmationMessageType == ConfirmationMessageType.NONE) return;

        try {
            mConfirmationDialog = getOkDialog(resourceId, confirmationMessageType).show();
            mConfirmationMessageResourceShown = resourceId;
            mConfirmationMessageTypeShown = confirmationMessageType;

        } catch (Exception ex) {
            //probably failed to create dialog because activity is closing down.
        }

    }

    void printReceipt(ReceiptPrintout deliveryReceiptPrintout) {

        mainActivity.printReceipt(deliveryReceiptPrintout);

    }

    public void setDeliveryListFragment(PumpDeliveryListFragment deliveryListFragment) {
        this.deliveryListFragment = deliveryListFragment;
    }
    public void setDeliveryFragment(PumpFragment deliveryFragment) {
        this.deliveryFragment = deliveryFragment;
    }
    /**
     * Nothing is handled while there is no activity or a core message dialog is already open; the
     * returned Result then keeps its defaults. A dummy message is bound to the delivery in
     * progress and given fixed text for Cancel and ChangeDetails. With no delivery in progress, a
     * toast is shown and the message is dropped.
     */
    @Override
    public Result handleMessage(CoreMobileMessage message) {

        Result result = new Result();
        if (this.mainActivity == null || this.mainActivity.isCoreMobileMessageShown())
            return result;

        CoreMobileMessage.MessageType messageType = message.getMessageType();
        // The dummy's DeliveryId is overwritten with the in-progress delivery, and its text is
        // replaced for the two types named below.
        if (message.IsDummyMessage) {

            PumpDeliveryData deliveryToControl = getDeliveryInProgress(true);
            if (deliveryToControl != null) {

                message.DeliveryId = deliveryToControl.DeliveryId;
                if (messageType == CoreMobileMessage.MessageType.Cancel) {

                    message.MessageText = "The job has been cancelled.";
                    message.MessageText += " Please proceed with another delivery.";

                } else if (messageType == CoreMobileMessage.MessageType.ChangeDetails) {

                    message.MessageText = "The delivery has been re-directed. Please proceed to new destination.";
                }

            } else {

                mainActivity.showToast("A delivery must be in progress");
                return result;

            }
        }

        // Stop and Resume need the delivery to be in the list and fail with an error message
        // otherwise. The other types accept a null delivery.
        PumpDeliveryData delivery = getDeliveryList().getDeliveryById(message.DeliveryId);
        if ((messageType == CoreMobileMessage.MessageType.Stop || messageType == CoreMobileMessage.MessageType.Resume) &&
                delivery == null) {
            result.Success = false;
            result.ErrorMessage = "Delivery is not in the delivery list";
            return result;
        }
        switch (messageType) {

            case Stop:
                pauseDelivery(delivery, false);
                break;

            // Only Redirect is passed as fromMessage. A Cancel therefore always returns to the
            // splash or list screen, while a Redirect leaves the screen only when the cancelled
            // delivery is the one shown. Both then refresh silently, so no list-changed dialog
            // follows.
            case Cancel:
            case Redirect:
                mainActivity.cancelTrip();
                if (delivery != null) {
                    cancelDelivery(delivery, messageType == CoreMobileMessage.MessageType.Redirect);
                }
                refreshDeliveryList(true);
                break;

            // Brings the app to the foreground and refreshes with the list-changed alert enabled.
            case DeliveriesChanged:
                mainActivity.bringMinderMobileToForeground();
                refreshDeliveryList();
                break;

            case ChangeDetails:
                handleChangeDetailsMessageReceipt(delivery);
                break;

            case Resume:
                resumeDelivery(delivery);
                break;
        }

        // A message with visible text is shown in a dialog; a message with blank or no text is
        // marked as acknowledged straight away.
        if (message.MessageText != null && !message.MessageText.trim().isEmpty()) {
            String sTitle = this.getBaseContext().getString(R.string.dialogTitleMessageDeliveryNotice);
            mainActivity.showMessageDialog(message, sTitle);
        } else
            mainActivity.markMessageAsAcknowledged(message);

        return result;
    }
    /**
     * Cancels the current trip and fetches the list again, so the changed details arrive through
     * the normal sync.
     */
    private void handleChangeDetailsMessageReceipt(PumpDeliveryData delivery) {
        mainActivity.cancelTrip();
        refreshDeliveryList();
    }
    /**
     * The pause dialog appears only when fromMessage is true, and the Stop handler passes false.
     * If the paused delivery is on screen, the list replaces it.
     */
    void pauseDelivery(PumpDeliveryData delivery, boolean fromMessage) {
        setDeliveryPaused(delivery, true);
        mainActivity.cancelTrip();
        if (fromMessage)
            showConfirmationMessage(R.string.DeliveryPaused, ConfirmationMessageType.DELIVERY_PAUSED);

        showDeliveryListIfDeliveryDisplayed(delivery);
        syncDeliveryListFragment();
    }
    /**
     * Only clears the pause flag and re-syncs the list; the screen and the trip stay as they are.
     */
    private void resumeDelivery(PumpDeliveryData delivery) {
        setDeliveryPaused(delivery, false);
        syncDeliveryListFragment();
    }
    /**
     * ETA updates cause no action in this controller.
     */
    @Override
    public void handleEtaUpdate(long etaInMilliseconds, int distanceRemaining) {

    }
    /**
     * Sends a CLOSEDIALOGS broadcast through LocalBroadcastManager, which reaches only receivers
     * registered in this app process.
     */
    private void CloseDialogs() {
        Intent intent = new Intent();
        intent.setAction("CLOSEDIALOGS");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }
    /**
     * Dialogs are closed first. The delivery is then marked Completed and cancelled, written with
     * isActive false, and removed from the in-memory list. The write task will not add it back
     * because IsCancelled is set.
     */
    private void cancelDelivery(PumpDeliveryData delivery, boolean fromMessage) {

        CloseDialogs();
        delivery.setDeliveryStatus(PumpDeliveryData.DeliveryStatus.Completed);
        delivery.IsCancelled = true;
        writeDeliveryToDatabase(delivery);
        removeFromDeliveryList(delivery.DeliveryId);
        syncDeliveryListFragment();
        // IsCancelled was just set to true, so the branch depends only on fromMessage.
        if (delivery.IsCancelled && !fromMessage) {
            showSplashOrDeliveryList();
        } else if (fromMessage) {
            if (isDeliveryDisplayed(delivery)) {
                showDeliveryList();
            }
        }
    }
    /**
     * Returns false whenever the activity reports no delivery in progress; otherwise it compares
     * the id of the shown delivery.
     */
    private boolean isDeliveryDisplayed(PumpDeliveryData delivery) {
        if (!mainActivity.isUserInAPumpDelivery())
            return false;
        PumpDeliveryData displayedDelivery = deliveryFragment.getDelivery();
        return (displayedDelivery != null && displayedDelivery.DeliveryId == delivery.DeliveryId);
    }
    private boolean showDeliveryListIfDeliveryDisplayed(PumpDeliveryData delivery) {
        boolean isDisplayed = isDeliveryDisplayed(delivery);
        if (isDisplayed)
            showDeliveryList();
        return isDisplayed;
    }
    /**
     * Rebuilds deliveryDates and joins the sample days in order: five deliveries today, two
     * tomorrow and two in three days. Each helper adds its own day to deliveryDates, so the set
     * holds three dates afterwards.
     */
    private PumpDeliveryListData getMockDeliveryList() {

        // This terms text is attached only to the tomorrow and three-day samples; today's samples
        // carry an empty string.
        String terms = "Terms and conditions - " +
                "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore " +
                "et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut " +
                "aliquip ex ea commodo consequat\n" + "\nSed ut perspiciatis unde omnis iste natus error sit voluptatem " +
                "accusantium doloremque laudantium, totam rem aperiam, eaque ipsa quae ab illo inventore veritatis et quasi " +
                "architecto beatae vitae dicta sunt explicabo";

        deliveryDates = new HashSet<>();
        PumpDeliveryListData list = new PumpDeliveryListData();
        PumpDeliveryListData deliveries = getMockDeliveriesToday(terms);
        for (PumpDeliveryData delivery : deliveries) {
            list.add(delivery);
        }
        deliveries = getMockDeliveriesTomorrow(terms);
        for (PumpDeliveryData delivery : deliveries) {
            list.add(delivery);
        }
        deliveries = getMockDeliveriesThreeDaysTime(terms);
        for (PumpDeliveryData delivery : deliveries) {
            list.add(delivery);
        }
        return list;

    }
    /**
     * All of today's samples share delTime, the current moment. setTime works on a copy, so each
     * delivery gets its own hour and minute without changing delTime.
     */
    private PumpDeliveryListData getMockDeliveriesToday(String terms) {

        PumpDeliveryListData list = new PumpDeliveryListData();
        Calendar delTime = Calendar.getInstance();
        deliveryDates.add(delTime.getTime());

        PumpDeliveryData d = new PumpDeliveryData();
        d.DeliveryId = 101;
        d.DeliveryDate = setTime(delTime, 9, 30);
        d.DeliveryNumber = 1;
        d.TicketId = 123456;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.2;
        d.CustomerName = "Alpha Groundworks Company";
        d.SiteAddress = "1 Example Street\n" + "Sampletown\n" + "Exampleshire";
        d.SitePostcode = "ZZ1 1AA";
        d.SiteContactName = "Alex";
        d.SiteContactNumber = "01632 960001";
        d.SiteNotes = "";
        // Each coordinate is built by appending digits to the id, giving every sample its own
        // value. For example, 101 followed by 01111 parses to 10101111.0.
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "01111");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "02222");
        d.CustomerTermsAndConditions = "";
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashCustomerTypeId = CashCustomerTypes.None.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        // The argument sets how many extra items the sample gets; here it is one.
        d.AdditionalItems = createMockAdditionalItems(1);
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 102;
        d.DeliveryDate = setTime(delTime, 11, 0);
        d.DeliveryNumber = 2;
        d.TicketId = 232313;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 4.5;
        d.CustomerName = "Alpha Groundworks Company";
        d.SiteAddress = "1 Example Street\n" + "Sampletown\n" + "Exampleshire";
        d.SitePostcode = "ZZ1 1AA";
        d.SiteContactName = "Alex";
        d.SiteContactNumber = "01632 960001";
        d.SiteNotes = "";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "01111");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "02222");
        d.CustomerTermsAndConditions = "";
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashCustomerTypeId = CashCustomerTypes.None.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        d.AdditionalItems = createMockAdditionalItems(2);
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 103;
        d.DeliveryDate = setTime(delTime, 13, 25);
        d.DeliveryNumber = 3;
        d.TicketId = 342424;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.5;
        d.CustomerName = "Alpha Groundworks Company";
        d.SiteAddress = "1 Example Street\n" + "Sampletown\n" + "Exampleshire";
        d.SitePostcode = "ZZ1 1AA";
        d.SiteContactName = "Alex";
        d.SiteContactNumber = "01632 960001";
        d.SiteNotes = "May have to use side gate";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "01111");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "02222");
        d.CustomerTermsAndConditions = "";
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashCustomerTypeId = CashCustomerTypes.None.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        d.AdditionalItems = createMockAdditionalItems(3);
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 104;
        d.DeliveryDate = setTime(delTime, 15, 0);
        d.DeliveryNumber = 4;
        d.TicketId = 424143;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.5;
        d.CustomerName = "Alpha Groundworks Company";
        d.SiteAddress = "1 Example Street\n" + "Sampletown\n" + "Exampleshire";
        d.SitePostcode = "ZZ1 1AA";
        d.SiteContactName = "Alex";
        d.SiteContactNumber = "01632 960001";
        d.SiteNotes = "May have to use side gate";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "01111");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "02222");
        d.CustomerTermsAndConditions = "";
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashCustomerTypeId = CashCustomerTypes.None.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        d.AdditionalItems = createMockAdditionalItems(1);
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 105;
        d.DeliveryDate = setTime(delTime, 17, 0);
        d.DeliveryNumber = 5;
        d.TicketId = 525252;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.5;
        d.CustomerName = "Beta Civil Engineering Company";
        d.SiteAddress = "2 Sample Road,\n" + "Exampleton,\n" + "Sampleshire";
        d.SitePostcode = "ZZ2 2BB";
        d.SiteContactName = "Sam";
        d.SiteContactNumber = "01632 960002";
        d.SiteNotes = "If no-one around please call me";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "03333");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "04444");
        d.CustomerTermsAndConditions = "";
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashPriceGross = 55.50;
        // Unlike the earlier samples today, this one is a cash delivery with a gross price set.
        d.CashCustomerTypeId = CashCustomerTypes.CashDelivery.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        d.AdditionalItems = createMockAdditionalItems(0);
        list.add(d);

        return list;

    }
    /**
     * The day is moved forward one calendar day from now. Later setTime calls keep this day and
     * change only the time.
     */
    private PumpDeliveryListData getMockDeliveriesTomorrow(String terms) {

        PumpDeliveryListData list = new PumpDeliveryListData();
        Calendar delTime = Calendar.getInstance();
        delTime.setTime(new Date());
        delTime.add(Calendar.DAY_OF_MONTH, 1);
        deliveryDates.add(delTime.getTime());

        PumpDeliveryData d = new PumpDeliveryData();
        d.DeliveryId = 201;
        d.DeliveryDate = setTime(delTime, 7, 0);
        d.DeliveryNumber = 1;
        d.TicketId = 133133;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.5;
        d.CustomerName = "Beta Civil Engineering Company";
        d.SiteAddress = "2 Sample Road,\n" + "Exampleton,\n" + "Sampleshire";
        d.SitePostcode = "ZZ2 2BB";
        d.SiteContactName = "Sam";
        d.SiteContactNumber = "01632 960002";
        d.SiteNotes = "If no-one around please call me";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "03333");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "04444");
        d.CustomerTermsAndConditions = terms;
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashPriceGross = 55.50;
        d.CashCustomerTypeId = CashCustomerTypes.CashDelivery.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 202;
        d.DeliveryDate = setTime(delTime, 11, 15);
        d.DeliveryNumber = 2;
        d.TicketId = 231331;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 1;
        d.CustomerName = "Gamma Projects Company";
        d.SiteAddress = "";
        d.SitePostcode = "ZZ3 3CC";
        d.SiteContactName = "Chris";
        d.SiteContactNumber = "01632 960003";
        d.SiteNotes = "If no-one around please call me";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "03333");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "04444");
        d.CustomerTermsAndConditions = terms;
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashPriceGross = 55.50;
        d.CashCustomerTypeId = CashCustomerTypes.CashDelivery.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        list.add(d);

        return list;

    }
    /**
     * The day is moved three calendar days ahead of now, and both samples take their times on that
     * day.
     */
    private PumpDeliveryListData getMockDeliveriesThreeDaysTime(String terms) {

        PumpDeliveryListData list = new PumpDeliveryListData();
        Calendar delTime = Calendar.getInstance();
        delTime.setTime(new Date());
        delTime.add(Calendar.DAY_OF_MONTH, 3);
        deliveryDates.add(delTime.getTime());

        PumpDeliveryData d = new PumpDeliveryData();
        d.DeliveryId = 301;
        d.DeliveryDate = setTime(delTime, 15, 0);
        d.DeliveryNumber = 1;
        d.TicketId = 133133;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 7.5;
        d.CustomerName = "Beta Civil Engineering Company";
        d.SiteAddress = "2 Sample Road,\n" + "Exampleton,\n" + "Sampleshire";
        d.SitePostcode = "ZZ2 2BB";
        d.SiteContactName = "Sam";
        d.SiteContactNumber = "01632 960002";
        d.SiteNotes = "If no-one around please call me";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "03333");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "04444");
        d.CustomerTermsAndConditions = terms;
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashPriceGross = 55.50;
        d.CashCustomerTypeId = CashCustomerTypes.CashDelivery.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        list.add(d);

        d = new PumpDeliveryData();
        d.DeliveryId = 302;
        d.DeliveryDate = setTime(delTime, 18, 0);
        d.DeliveryNumber = 2;
        d.TicketId = 231331;
        d.MixDescription = "Non Haz Muck <0.1% ACM";
        d.QuantityRequested = 1;
        d.CustomerName = "Gamma Projects Company";
        d.SiteAddress = "";
        d.SitePostcode = "ZZ3 3CC";
        d.SiteContactName = "Chris";
        d.SiteContactNumber = "01632 960003";
        d.SiteNotes = "If no-one around please call me";
        d.SiteLongitude = Double.valueOf(String.valueOf(d.DeliveryId) + "03333");
        d.SiteLatitude = Double.valueOf(String.valueOf(d.DeliveryId) + "04444");
        d.CustomerTermsAndConditions = terms;
        d.SiteSignatureName = "ROBIN";
        d.SiteSignature = null;
        d.CashPriceGross = 55.50;
        d.CashCustomerTypeId = CashCustomerTypes.CashDelivery.getValue();
        d.FreeWaitTime = 20;
        d.SiteOpeningTime = getMockSiteOpeningTime(d);
        d.SafetyCheckList = createMockCheckListData();
        list.add(d);

        return list;

    }
    /**
     * Builds 20 items in a fixed order: nine operator items, some marked as headings or
     * subheadings, then eleven customer items at normal level. Ids follow insertion order, from 1
     * to 20.
     */
    private PumpSafetyCheckListData createMockCheckListData() {

        PumpSafetyCheckListData checkList = new PumpSafetyCheckListData();
        addMockOperatorCheckListItem(checkList, "Identify person in control of operation");
        addMockOperatorCheckListItem(checkList, "Produce documentation", PumpSafetyCheckListDataItem.Levels.Heading);
        addMockOperatorCheckListItem(checkList, "CPCS card", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockOperatorCheckListItem(checkList, "Machine data", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockOperatorCheckListItem(checkList, "Risk assessment", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockOperatorCheckListItem(checkList, "Terms and conditions", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockOperatorCheckListItem(checkList, "Banksman provided", PumpSafetyCheckListDataItem.Levels.Heading);
        addMockOperatorCheckListItem(checkList, "Reversing", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockOperatorCheckListItem(checkList, "Hopper", PumpSafetyCheckListDataItem.Levels.SubHeading);
        addMockCustomerCheckListItem(checkList, "Personal Protective Equipment to be used");
        addMockCustomerCheckListItem(checkList, "Are the ground conditions suitable?");
        addMockCustomerCheckListItem(checkList, "Is there a clear and protected route for the pipeline? (The customer is responsible to protect all damageable surfaces over which the pipeline is laid.)");
        addMockCustomerCheckListItem(checkList, "Pipeline across the pavement. Customer to prevent pedestrian access.");
        addMockCustomerCheckListItem(checkList, "Customer advised of issues re final cleaning operation.");
        addMockCustomerCheckListItem(checkList, "Wash out box provided? (In all circumstances customer is responsible for waste disposal)");
        addMockCustomerCheckListItem(checkList, "Customer advised he is responsible for final washing down of the area and road.");
        addMockCustomerCheckListItem(checkList, "Reversing hazards check completed?");
        addMockCustomerCheckListItem(checkList, "Traffic control required? (Customer is responsible to provide this)");
        addMockCustomerCheckListItem(checkList, "Steel fibre concrete");
        addMockCustomerCheckListItem(checkList, "3 inch kit / extra pipeline");
        return checkList;

    }
    /**
     * Returns the first n of four fixed items. 0 gives an empty list, 2 gives the first two, and
     * any value of 4 or more gives all four.
     */
    private ArrayList<String> createMockAdditionalItems(int number) {

        ArrayList<String> items = new ArrayList<>();
        if (number >= 1)
            items.add("Cement for grouting");
        if (number >= 2)
            items.add("Washout bag");
        if (number >= 3)
            items.add("Pipeline hire");
        if (number >= 4)
            items.add("Linesman");
        return items;

    }
    /**
     * These overloads only fill in the check type, and use Normal as the level when none is given.
     */
    private void addMockOperatorCheckListItem(PumpSafetyCheckListData checkList, String description) {
        addMockCheckListItem(PumpSafetyCheckListDataItem.CheckTypes.Operator, checkList, description, PumpSafetyCheckListDataItem.Levels.Normal);
    }
    private void addMockOperatorCheckListItem(PumpSafetyCheckListData checkList, String description, PumpSafetyCheckListDataItem.Levels level) {
        addMockCheckListItem(PumpSafetyCheckListDataItem.CheckTypes.Operator, checkList, description, level);
    }
    private void addMockCustomerCheckListItem(PumpSafetyCheckListData checkList, String description) {
        addMockCheckListItem(PumpSafetyCheckListDataItem.CheckTypes.Customer, checkList, description, PumpSafetyCheckListDataItem.Levels.Normal);
    }
    /**
     * The id is one more than the list size before the add, so ids run 1, 2, 3 in insertion order
     * as long as items are only appended.
     */
    private void addMockCheckListItem(PumpSafetyCheckListDataItem.CheckTypes checkType,
                                      PumpSafetyCheckListData checkList,
                                      String description,
                                      PumpSafetyCheckListDataItem.Levels level ) {
        int iCurrentPosition = checkList.size();
        PumpSafetyCheckListDataItem item = new PumpSafetyCheckListDataItem();
        item.CheckId = iCurrentPosition + 1;
        item.setCheckType(checkType);
        item.setLevel(level);
        item.Description = description;
        checkList.add(item);
    }
    /**
     * Returns midnight at the start of the delivery's day. Hours, minutes and seconds are zeroed,
     * and milliseconds are kept from the delivery date.
     */
    private Date getMockSiteOpeningTime(PumpDeliveryData delivery) {
        Calendar c = Calendar.getInstance();
        c.setTime(delivery.DeliveryDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }
    /**
     * Rebuilds a controller through the Parcel constructor. The restored object has no activity or
     * fragments, so setMainActivity is needed before use.
     */
    public static final Parcelable.Creator<PumpController> CREATOR
            = new Parcelable.Creator<PumpController>() {
        public PumpController createFromParcel(Parcel in) {
            return new PumpController(in);
        }

        public PumpController[] newArray(int size) {
            return new PumpController[size];
        }
    };
    /**
     * Works on a copy, so the caller's Calendar is not changed. The date comes from c, the hour
     * and minute from the arguments, and seconds are set to 0; milliseconds are kept from c.
     */
    private Date setTime(Calendar c, int hour, int minute) {
        Calendar c2 = Calendar.getInstance();
        c2.setTime(c.getTime());
        c2.set(Calendar.HOUR_OF_DAY, hour);
        c2.set(Calendar.MINUTE, minute);
        c2.set(Calendar.SECOND, 0);
        return c2.getTime();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes in a fixed order that the Parcel constructor reads back; a null deliveryDate is
     * written as 0. The list goes through writeList, the day set and the message type as
     * Serializable, and settings as a Parcelable.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(baseServiceUrl);
        out.writeList(deliveryListData);
        out.writeInt(demoMode ? 1 : 0);
        out.writeLong(deliveryDate == null ? 0 : deliveryDate.getTime());
        out.writeSerializable(deliveryDates);
        out.writeInt(mConfirmationMessageResourceShown);
        out.writeSerializable(mConfirmationMessageTypeShown);
        out.writeParcelable(this.settings, 0);
    }
    /**
     * Reads fields in the exact order writeToParcel wrote them. A stored 0 means no date was
     * saved, and the day then becomes now rather than null. readList appends into the empty list
     * created by the field initializer.
     */
    public PumpController(Parcel in) {
        baseServiceUrl = in.readString();
        in.readList(deliveryListData, PumpDeliveryListData.class.getClassLoader());
        demoMode = in.readInt() == 1;
        deliveryDate = new Date();
        long lTime = in.readLong();
        if (lTime != 0) {
            deliveryDate.setTime(lTime);
        }
        deliveryDates = (HashSet)in.readSerializable();
        mConfirmationMessageResourceShown = in.readInt();
        mConfirmationMessageTypeShown = (ConfirmationMessageType) in.readSerializable();
        this.settings = in.readParcelable(PumpSettingsData.class.getClassLoader());
    }
    /**
     * In normal mode each run starts a refresh and posts itself again 300000 ms (five minutes)
     * later while polling is active; once onPause clears the handler, the chain stops. In demo
     * mode it does not post itself again, so it runs once per pollForDeliveries call.
     */
    private class DeliveryCheckRunnable implements Runnable {

        @Override
        public void run() {

            if (demoMode) {
                // Samples are loaded only while no delivery is open and the list is empty, so
                // existing demo data is not replaced.
                if (!mainActivity.isUserInAPumpDelivery()) {
                    if (deliveryListData == null || deliveryListData.isEmpty()) {
                        deliveryListData = getMockDeliveryList();
                        showSplashOrDeliveryList();
                    }
                }
                // The open delivery screen is given the list's object with the same id and told to
                // redraw its instruction.
                if (deliveryFragment != null) {
                    PumpDeliveryData currDelivery = deliveryFragment.getDelivery();
                    PumpDeliveryData newDelivery = deliveryListData.getDeliveryById(currDelivery.DeliveryId);
                    deliveryFragment.setDelivery(newDelivery);
                    deliveryFragment.handleDeliveryInstruction(false);
                }
            } else {

                refreshDeliveryList();
                if (deliveryPollHandler != null) {
                    deliveryPollHandler.postDelayed(this, 300000);
                }
            }

        }

    }
    /**
     * Fetches the list on a background thread and merges it into the database. Then, on the main
     * thread, it syncs the in-memory list and the screens. Only one runs at a time, and
     * onPostExecute always clears deliveryListServiceTask.
     */
    private class CheckForDeliveryListServiceTask extends AsyncTask<String, Void, RestWebServiceResult> {

        PumpDeliveryListSyncData deliveriesAddedRemoved;
        boolean _silentMode = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset for each run; onPostExecute later replaces it with the sync result.
            deliveriesAddedRemoved = new PumpDeliveryListSyncData();
        }
        public void setSilentMode(boolean silentMode) {
            _silentMode = silentMode;
        }
        @Override
        protected RestWebServiceResult doInBackground(String... params) {

            RestWebServiceResult results;
            try {

                // The request carries vehicle, driver and product and is posted to the
                // GetDeliveries endpoint. The reply is parsed as a PumpDeliveryListData.
                CoreDeliveryRequest deliveryRequest = new CoreDeliveryRequest(getVehicleReg(), getDriverName(), getProductName(), false);
                RestWebServiceHandler service = new RestWebServiceHandler(baseServiceUrl);
                results = service.makeRestServiceCall("/api/Pump/GetDeliveries", RestWebServiceHandler.RequestMethod.POST, deliveryRequest, PumpDeliveryListData.class);

            } catch(Exception ex) {

                results = new RestWebServiceResult();
                String sErMsg = ex.getMessage();
                if (sErMsg != null)
                {
                    results.ErrorMessage = ex.getMessage();
                    results.ResultSuccessful = false;
                    if (sErMsg.equalsIgnoreCase("IGNORERESULT")) return results;
                }
            }
            PumpDatabaseHelper dbHelper = PumpDatabaseHelper.getInstance(getBaseContext());
            // The merge runs only on a successful result. Any other outcome leaves the database
            // untouched and goes straight to onPostExecute.
            if (results.ResultSuccessful) {
                // A null payload is treated as an empty list, so below it leads to the deletion of
                // every record not pending a server write.
                PumpDeliveryListData retValCheckList = (PumpDeliveryListData)results.ReturnObject;
                if (retValCheckList == null)
                    retValCheckList = new PumpDeliveryListData();
                //at this stage, updating the database from server incoming changes...
                //first delete all non-pending data in database
                PumpDeliveryListData allDeliveries = dbHelper.getAllDeliveryRecords(getVehicleReg(), getProductName());
                // A record is deleted only when PendingWriteToServer is 0 and the server no longer
                // lists its id. Records with pending writes stay even if the server dropped them.
                for (PumpDeliveryData delivery: allDeliveries) {
                    if (delivery.PendingWriteToServer == 0) {
                        PumpDeliveryData serverData = retValCheckList.getDeliveryById(delivery.DeliveryId);
                        if (serverData == null) {
                            dbHelper.deleteDeliveryRecord(delivery.DeliveryId);
                        }
                    }
                }
                // Reloaded so the merge below compares against the records left after the
                // deletions.
                allDeliveries = dbHelper.getAllDeliveryRecords(getVehicleReg(), getProductName());
                PumpDeliveryData dataInProg = getDeliveryInProgress(allDeliveries, false);

                //reset the status of all server deliveries that are not completed
                for (PumpDeliveryData deliveryData : retValCheckList) {
                    // Because of this reset, a server status other than Completed never reaches an
                    // existing record, which keeps its device status; a new record starts as
                    // Pending.
                    if (deliveryData.getDeliveryStatus() != PumpDeliveryData.DeliveryStatus.Completed) {
                        deliveryData.setDeliveryStatus(PumpDeliveryData.DeliveryStatus.Pending);
                    }
                }
                // Ids not yet on the device are inserted as they arrived. For existing ids, each
                // field is compared and then overwritten with the server value, and bDifference
                // records whether anything changed, so the record is written only when needed.
                for (PumpDeliveryData serverDelivery : retValCheckList) {
                    PumpDeliveryData deliveryToUpdate = allDeliveries.getDeliveryById(serverDelivery.DeliveryId);
                    if (deliveryToUpdate == null) {
                        InsertOrUpdateDeliveryDBRecord(dbHelper, serverDelivery, null);
                    } else {
                        // The overwrite happens whatever the comparison gives, so the object
                        // always ends up with server values. String fields compare without regard
                        // to case, so a change of case alone does not trigger a write.
                        boolean bDifference = !deliveryToUpdate.DeliveryDate.equals(serverDelivery.DeliveryDate);
                        deliveryToUpdate.DeliveryDate = serverDelivery.DeliveryDate;

                        if (deliveryToUpdate.DeliveryNumber != serverDelivery.DeliveryNumber) bDifference = true;
                        deliveryToUpdate.DeliveryNumber = serverDelivery.DeliveryNumber;

                        if (!deliveryToUpdate.CustomerName.equalsIgnoreCase(serverDelivery.CustomerName)) bDifference = true;
                        deliveryToUpdate.CustomerName = serverDelivery.CustomerName;

                        if (!deliveryToUpdate.SiteName.equalsIgnoreCase(serverDelivery.SiteName)) bDifference = true;
                        deliveryToUpdate.SiteName = serverDelivery.SiteName;

                        if (!deliveryToUpdate.SiteAddress.equalsIgnoreCase(serverDelivery.SiteAddress)) bDifference = true;
                        deliveryToUpdate.SiteAddress = serverDelivery.SiteAddress;

                        if (!deliveryToUpdate.SitePostcode.equalsIgnoreCase(serverDelivery.SitePostcode)) bDifference = true;
                        deliveryToUpdate.SitePostcode = serverDelivery.SitePostcode;

                        if (deliveryToUpdate.SiteLongitude != serverDelivery.SiteLongitude) bDifference = true;
                        deliveryToUpdate.SiteLongitude = serverDelivery.SiteLongitude;

                        if (deliveryToUpdate.SiteLatitude != serverDelivery.SiteLatitude) bDifference = true;
                        deliveryToUpdate.SiteLatitude = serverDelivery.SiteLatitude;

                        if (!deliveryToUpdate.MixDescription.equalsIgnoreCase(serverDelivery.MixDescription)) bDifference = true;
                        deliveryToUpdate.MixDescription = serverDelivery.MixDescription;

                        if (deliveryToUpdate.TicketId != serverDelivery.TicketId) bDifference = true;
                        deliveryToUpdate.TicketId = serverDelivery.TicketId;

                        if (deliveryToUpdate.QuantityRequested != serverDelivery.QuantityRequested) bDifference = true;
                        deliveryToUpdate.QuantityRequested = serverDelivery.QuantityRequested;

                        if (!deliveryToUpdate.SiteContactName.equalsIgnoreCase(serverDelivery.SiteContactName)) bDifference = true;
                        deliveryToUpdate.SiteContactName = serverDelivery.SiteContactName;

                        if (!deliveryToUpdate.SiteContactNumber.equalsIgnoreCase(serverDelivery.SiteContactNumber)) bDifference = true;
                        deliveryToUpdate.SiteContactNumber = serverDelivery.SiteContactNumber;

                        if (!deliveryToUpdate.SiteNotes.equalsIgnoreCase(serverDelivery.SiteNotes)) bDifference = true;
                        deliveryToUpdate.SiteNotes = serverDelivery.SiteNotes;

                        if (deliveryToUpdate.CashCustomerTypeId != serverDelivery.CashCustomerTypeId) bDifference = true;
                        deliveryToUpdate.CashCustomerTypeId = serverDelivery.CashCustomerTypeId;

                        if (deliveryToUpdate.CashPriceGross != serverDelivery.CashPriceGross) bDifference = true;
                        deliveryToUpdate.CashPriceGross = serverDelivery.CashPriceGross;

                        if (deliveryToUpdate.CashPriceNet != serverDelivery.CashPriceNet) bDifference = true;
                        deliveryToUpdate.CashPriceNet = serverDelivery.CashPriceNet;

                        if (deliveryToUpdate.FreeWaitTime != serverDelivery.FreeWaitTime) bDifference = true;
                        deliveryToUpdate.FreeWaitTime = serverDelivery.FreeWaitTime;

                        // Two null opening times count as equal, and exactly one null counts as a
                        // change. Two dates are compared with compareTo.
                        if ((deliveryToUpdate.SiteOpeningTime == null && serverDelivery.SiteOpeningTime != null) ||
                            (deliveryToUpdate.SiteOpeningTime != null && serverDelivery.SiteOpeningTime == null) ||
                            (deliveryToUpdate.SiteOpeningTime != null && serverDelivery.SiteOpeningTime != null &&
                             deliveryToUpdate.SiteOpeningTime.compareTo(serverDelivery.SiteOpeningTime) != 0))
                            bDifference = true;
                        deliveryToUpdate.SiteOpeningTime = serverDelivery.SiteOpeningTime;

                        // Both check lists are made non-null so the loops below can walk them.
                        if (serverDelivery.SafetyCheckList == null)
                            serverDelivery.SafetyCheckList = new PumpSafetyCheckListData();

                        if (deliveryToUpdate.SafetyCheckList == null)
                            deliveryToUpdate.SafetyCheckList = new PumpSafetyCheckListData();

                        // Only a Completed server status is applied to an existing record, and it
                        // counts as a change when the device had another status.
                        if (serverDelivery.getDeliveryStatus() == PumpDeliveryData.DeliveryStatus.Completed &&
                            deliveryToUpdate.getDeliveryStatus() != serverDelivery.getDeliveryStatus()){
                            deliveryToUpdate.setDeliveryStatus(serverDelivery.getDeliveryStatus());
                            bDifference = true;
                        }

                        //check for changes to a check list data item that would require an update to the db
                        for (int i = 0; i < serverDelivery.SafetyCheckList.size(); i++) {
                            PumpSafetyCheckListDataItem newItem = serverDelivery.SafetyCheckList.get(i);
                            if (newItem.CheckId != 0) {
                                boolean bFound = false;
                                for (int j = 0; j < deliveryToUpdate.SafetyCheckList.size(); j++) {
                                    PumpSafetyCheckListDataItem existingItem = deliveryToUpdate.SafetyCheckList.get(j);
                                    if (existingItem.CheckId == newItem.CheckId) {
                                        bFound = true;
                                        newItem.Yes = existingItem.Yes;
                                        if (existingItem.Level != newItem.Level) bDifference = true;
                                        if (existingItem.CheckType != newItem.CheckType) bDifference = true;
                                        if (!existingItem.Description.equalsIgnoreCase(newItem.Description)) {
                                            bDifference = true;
                                        }
                                        break;
                                    }
                                }
                                if (!bFound) bDifference = true;
                            }
                        }
                        // This reverse pass runs only if nothing has changed yet. It marks a
                        // difference when a device item with a non-zero id is missing from the
                        // server list.
                        if (!bDifference) {
                            for (int i = 0; i < deliveryToUpdate.SafetyCheckList.size(); i++) {
                                PumpSafetyCheckListDataItem oldItem = deliveryToUpdate.SafetyCheckList.get(i);
                                if (oldItem.CheckId != 0) {
                                    boolean bFound = false;
                                    for (int j = 0; j < serverDelivery.SafetyCheckList.size(); j++) {
                                        PumpSafetyCheckListDataItem newItem = serverDelivery.SafetyCheckList.get(j);
                                        if (oldItem.CheckId == newItem.CheckId) {
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    if (!bFound) {
                                        bDifference = true;
                                        break;
                                    }
                                }

                            }
                        }
                        // The server list, now carrying the device's answers, replaces the device
                        // list.
                        deliveryToUpdate.SafetyCheckList = serverDelivery.SafetyCheckList;

                        //check for changes to an additional item that would require an update to the db
                        if (serverDelivery.AdditionalItems == null) serverDelivery.AdditionalItems = new ArrayList<>();
                        // The lists are compared as comma-joined strings, so order matters: [A, B]
                        // and [B, A] give A,B and B,A and count as a change. The device list is
                        // replaced only when they differ.
                        String sServerItemsList = Utils.stringJoin(serverDelivery.AdditionalItems, ",");
                        if (deliveryToUpdate.AdditionalItems == null) deliveryToUpdate.AdditionalItems = new ArrayList<>();
                        String sDeviceItemsList = Utils.stringJoin(deliveryToUpdate.AdditionalItems, ",");
                        if (!Objects.equals(sServerItemsList, sDeviceItemsList)) {
                            bDifference = true;
                            deliveryToUpdate.AdditionalItems = serverDelivery.AdditionalItems;
                        }

                        //if we havent updated the server with the delivery signature,
                        //allow the server to update the external ticket reference field.
                        if (deliveryToUpdate.PendingWriteToServer <= 1 &&
                                Utils.stringHasValue(serverDelivery.ExternalTicketReference)) {
                            // Only a value that Utils.stringHasValue accepts is taken. An equal
                            // value is still assigned but does not count as a change.
                            if (!Objects.equals(deliveryToUpdate.ExternalTicketReference, serverDelivery.ExternalTicketReference))
                                bDifference = true;
                            deliveryToUpdate.ExternalTicketReference = serverDelivery.ExternalTicketReference;
                        }

                        // Records with no detected change are not rewritten.
                        if (bDifference) {
                            InsertOrUpdateDeliveryDBRecord(dbHelper, deliveryToUpdate, null);
                        }

                    }
                }

            }
            return results;


        }
        /**
         * Runs on the main thread. The network status follows CallSuccessful; a 403 status code
         * logs the user out and returns, and the finally block still clears the task.
         */
        @Override
        protected void onPostExecute(RestWebServiceResult results) {
            super.onPostExecute(results);
            try {

                // A failed or null result still goes on to the list sync below, so the screens are
                // rebuilt from what the database already holds.
                if (results == null || !results.CallSuccessful) {
                    mainActivity.setNetworkError();
                } else {
                    mainActivity.setNetworkOk();
                    if (results.StatusCode.equals("403")) {
                        mainActivity.logOut();
                        return;
                    }

                }
                // In silent mode the sync still runs, but no list-changed dialog is shown.
                deliveriesAddedRemoved = syncDeliveryListWithDeviceDeliveries();
                if (!_silentMode) {
                    alertIfDeliveriesAddedRemovedCurrentDate(deliveriesAddedRemoved);
                }
                syncDeliveryListFragment();
                // Outside a delivery, the panel is refreshed to the splash or the list. Inside
                // one, navigation is refreshed, except in normal mode when the open delivery is
                // gone from the database; the user is then taken back to the splash or list.
                if (!mainActivity.isUserInAPumpDelivery()) {

                    showSplashOrDeliveryList();

                } else {

                    boolean updateNav;
                    if (demoMode){
                        updateNav = true;
                    } else {
                        updateNav = false;
                        // The database, not the in-memory list, decides whether the open delivery
                        // still exists; a null current delivery counts as gone.
                        PumpDatabaseHelper db = PumpDatabaseHelper.getInstance(getBaseContext());
                        if (deliveryFragment != null) {
                            PumpDeliveryData currDelivery = deliveryFragment.getDelivery();
                            PumpDeliveryListData allDeliveries = db.getAllDeliveryRecords(getVehicleReg(), getProductName());
                            boolean stillThere = false;
                            if (currDelivery != null) {
                                for (PumpDeliveryData d : allDeliveries) {
                                    if (d.DeliveryId == currDelivery.DeliveryId) {
                                        stillThere = true;
                                        break;
                                    }
                                }
                            }
                            if (!stillThere) {
                                //delivery is no longer active!
                                showSplashOrDeliveryList();
                            } else {
                                updateNav = true;
                            }
                        } else {
                            updateNav = true;
                        }
                    }

                    if (updateNav) {
                        updateTomTomNavigation();
                    }
                }

            }
            finally {
                // Cleared in finally, so a later refresh can start even after the 403 return or an
                // exception.
                deliveryListServiceTask = null;
            }

        }

    }
    /**
     * A change of 0 resets the stored offset to 0, and any other value is added to it, so 2 then
     * -1 gives 1. The new total is saved in the background and broadcast as changeBy in a
     * FONTSIZECHANGE intent. Settings must already be loaded.
     */
    public void setFontSizeChange(int change) {

        if (change == 0) {
            settings.fontSizeChange = 0;
        } else {
            settings.fontSizeChange += (float)change;
        }
        writeSettingsToDb(settings);
        Intent intent = new Intent();
        intent.setAction("FONTSIZECHANGE");
        intent.putExtra("changeBy", settings.fontSizeChange);
        LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);

    }
    public void writeSettingsToDb(PumpSettingsData settings) {
        new WriteSettingsToDatabaseServiceTask().execute(settings);
    }
    /**
     * Returns at once; success, retry or failure is handled in the task's onPostExecute.
     */
    public void writeDeliveryToDatabase(PumpDeliveryData deliveryData) {
        new WriteDeliveryToDatabaseServiceTask().execute(deliveryData);
    }
    /**
     * In demo mode the database is skipped and the write reports success, so the in-memory list is
     * still updated.
     */
    private class WriteDeliveryToDatabaseServiceTask extends AsyncTask<PumpDeliveryData, Void, Bundle> {

        @Override
        protected Bundle doInBackground(PumpDeliveryData... params) {
            PumpDeliveryData deliveryToUpdate = params[0];
            boolean bSuccess = true;
            if (!demoMode) {
                PumpDatabaseHelper dbHelper = PumpDatabaseHelper.getInstance(getBaseContext());
                // isActive is true unless the delivery is cancelled, which is how cancelDelivery
                // marks the stored record inactive.
                bSuccess = InsertOrUpdateDeliveryDBRecord(dbHelper, deliveryToUpdate, !deliveryToUpdate.IsCancelled);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", bSuccess);
            bundle.putParcelable("delivery", deliveryToUpdate);
            return bundle;

        }
        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            Boolean bSuccess = bundle.getBoolean("success");
            PumpDeliveryData deliveryToUpdate = bundle.getParcelable("delivery");
            if (!bSuccess || deliveryToUpdate == null) {
                // With the shared counter at 0, a failing write is tried up to three more times as
                // the counter goes to 1, 2 and 3. A fourth failure shows the failure dialog.
                if (dbWriteRetries < 3) {
                    dbWriteRetries++;
                    writeDeliveryToDatabase(deliveryToUpdate);
                } else {
                    mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
                }
            } else {
                dbWriteRetries = 0;
                // The in-memory list is updated only after the database write succeeds. Until then
                // the list can still show the old state. Cancelled deliveries stay out of the list.
                if (!deliveryToUpdate.IsCancelled) {
                    addOrUpdateDelivery(deliveryToUpdate);
                }
            }

        }

    }
    /**
     * Uses the same retry scheme and the same counter as the delivery task. A success only resets
     * the counter and changes no other state.
     */
    private class WriteSettingsToDatabaseServiceTask extends AsyncTask<PumpSettingsData, Void, Bundle> {

        @Override
        protected Bundle doInBackground(PumpSettingsData... params) {
            PumpSettingsData settingsToUpdate = params[0];
            PumpDatabaseHelper dbHelper = PumpDatabaseHelper.getInstance(getBaseContext());
            boolean bSuccess = dbHelper.insertOrUpdateSettingsRecord(settingsToUpdate);

            Bundle bundle = new Bundle();
            bundle.putBoolean("success", bSuccess);
            bundle.putParcelable("settings", settingsToUpdate);
            return bundle;

        }
        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            Boolean bSuccess = bundle.getBoolean("success");
            PumpSettingsData settingsToUpdate = bundle.getParcelable("settings");
            if (!bSuccess || settingsToUpdate == null) {
                if (dbWriteRetries < 3) {
                    dbWriteRetries++;
                    writeSettingsToDb(settingsToUpdate);
                } else {
                    mainActivity.showOkDialogCatastrophicFailure(R.string.settingsDbWriteFailure);
                }
            } else {
                dbWriteRetries = 0;
            }

        }

    }
    /**
     * Stays quiet on the first fill, when the list was empty before. Otherwise the dialog appears
     * only if an added or removed delivery that is not paused falls on the viewed day; changes on
     * other days, or to paused deliveries, are not announced.
     */
    private void alertIfDeliveriesAddedRemovedCurrentDate(PumpDeliveryListSyncData deliveriesAddedRemoved) {

        if (deliveriesAddedRemoved.wasDeliveryListEmptyBefore) return;

        boolean bShow = false;
        for (PumpDeliveryData d : deliveriesAddedRemoved.added) {
            if (!d.IsPaused && Utils.areDatesEqual(d.DeliveryDate, deliveryDate)) {
                bShow = true;
                break;
            }
        }
        if (!bShow) {
            for (PumpDeliveryData d : deliveriesAddedRemoved.removed) {
                if (!d.IsPaused && Utils.areDatesEqual(d.DeliveryDate, deliveryDate)) {
                    bShow = true;
                    break;
                }
            }
        }
        if (bShow) {
            showConfirmationMessage(R.string.DeliveryListChanged, ConfirmationMessageType.DELIVERYLIST_CHANGED);
        }
    }
    /**
     * Returns null in demo mode. Otherwise it reloads the known days from the database, and if the
     * viewed day has none it moves to the earliest day: with days on the 3rd and 5th and the 4th
     * viewed, the view moves to the 3rd and deliveryDateChanged becomes true. With no days at all,
     * the view falls back to now and the flag stays false.
     */
    private PumpDeliveryListSyncData syncDeliveryListWithDeviceDeliveries() {

        if (demoMode) return null;
        PumpDeliveryListSyncData deliveriesAddedRemoved = new PumpDeliveryListSyncData();
        if (deliveryListData == null) return deliveriesAddedRemoved;
        PumpDatabaseHelper dbHelper = PumpDatabaseHelper.getInstance(getBaseContext());
        deliveryDates = dbHelper.getDistinctDeliveryDates(getVehicleReg(), getProductName());
        boolean isDeliveryDate = false;
        Date earliestDeliveryDate = null;
        for (Date date: deliveryDates) {
            if (earliestDeliveryDate == null || Utils.IsDateBefore(date, earliestDeliveryDate)) {
                earliestDeliveryDate = date;
            }
            if (Utils.areDatesEqual(date, deliveryDate))
                isDeliveryDate = true;
        }
        boolean bNeedsPopulatingList = false;
        if (!isDeliveryDate)
        {
            deliveryDate = earliestDeliveryDate;
            if (deliveryDates.size() != 0) bNeedsPopulatingList = true;
        }
        if (deliveryDate == null) {
            deliveryDate = new Date();
        }

        // The records fetched here become the new in-memory list through the sync below.
        PumpDeliveryListData deliveryChecklist = dbHelper.getDeliveryRecords(getVehicleReg(), getProductName(), new Date(), null);
        PumpDeliveryListSyncData checkListSyncData = syncDeliveryListWithDeliveries(deliveryChecklist);
        checkListSyncData.deliveryDateChanged = bNeedsPopulatingList;
        // An open delivery screen is handed the fresh record with the same id and redrawn.
        if (mainActivity.isUserInAPumpDelivery() && deliveryFragment != null) {
            PumpDeliveryData currDelivery = deliveryFragment.getDelivery();
            for (PumpDeliveryData d : deliveryChecklist) {
                if (d.DeliveryId == currDelivery.DeliveryId) {
                    deliveryFragment.setDelivery(d);
                    deliveryFragment.handleDeliveryInstruction(false);
                }

            }
        }

        return checkListSyncData;
    }
    /**
     * Removals are gathered first and applied after the loop, so deliveryListData is not changed
     * while the for-each walks it. Then every record is added or updated by id, and only new ids
     * go into added. wasDeliveryListEmptyBefore is measured before any change.
     */
    private PumpDeliveryListSyncData syncDeliveryListWithDeliveries(PumpDeliveryListData deliveryList) {

        PumpDeliveryListSyncData deliveriesAddedRemoved = new PumpDeliveryListSyncData();
        deliveriesAddedRemoved.wasDeliveryListEmptyBefore = deliveryListData.size() == 0;
        ArrayList<PumpDeliveryData> removals = new ArrayList<>();
        for (PumpDeliveryData delivery : deliveryListData) {
            PumpDeliveryData newItem = deliveryList.getDeliveryById(delivery.DeliveryId);
            if (newItem == null) {
                deliveriesAddedRemoved.removed.add(delivery);
                removals.add(delivery);
            }
        }
        for (PumpDeliveryData delivery : removals) {
            removeFromDeliveryList(delivery.DeliveryId);
        }
        for (PumpDeliveryData newItem : deliveryList) {
            boolean bWasAdded = addOrUpdateDelivery(newItem);
            if (bWasAdded) {
                deliveriesAddedRemoved.added.add(newItem);
            }
        }

        return deliveriesAddedRemoved;

    }
    /**
     * Builds a dialog that cannot be cancelled, so only OK closes it. OK also forgets the
     * remembered message, so onResume will not show it again. Returns null when the activity is
     * destroyed.
     */
    private AlertDialog.Builder getOkDialog(int resourceId, ConfirmationMessageType confirmationMessageType) {
        if (mainActivity.isDestroyed())
            return null;
        final AlertDialog.Builder okDialog = new AlertDialog.Builder(mainActivity);
        okDialog.setTitle(R.string.okTitle);
        okDialog.setMessage(resourceId);
        okDialog.setIcon(R.drawable.information_24);
        okDialog.setCancelable(false);
        okDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mConfirmationMessageResourceShown = 0;
                        mConfirmationMessageTypeShown = ConfirmationMessageType.NONE;
                        dialog.cancel();
                    }
                });
        return okDialog;
    }
    /**
     * NONE means no dialog is pending for onResume to show.
     */
    private enum ConfirmationMessageType {
        NONE, DELIVERYLIST_CHANGED, DELIVERY_PAUSED
    }

}
