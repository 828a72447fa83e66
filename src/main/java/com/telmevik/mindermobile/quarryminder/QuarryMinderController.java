package com.telmevik.mindermobile.quarryminder;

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
import androidx.fragment.app.Fragment;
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
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryData.DeliveryStatus;
import com.telmevik.mindermobile.quarryminder.deliveryruns.DeliveryRunData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.DeliveryRunListData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductListData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.SkipIdentifierData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.SkipIdentifierListData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Drives the quarry screens: it keeps the job list and the delivery runs, polls the server for
 * jobs and for weighbridge tickets, merges the server's data into the device database and handles
 * core messages. It is Parcelable so that its lists and selection survive activity recreation.
 */
public class QuarryMinderController implements CoreFunctionsHandler, Parcelable {

    private static final int DELIVERY_POLL_INTERVAL = 300000;
    private static final int TICKET_POLL_INTERVAL = 30000;

    private String baseServiceUrl;
    QuarryMinderSettingsData settings;
    private int dbWriteRetries = 0;
    private MainActivity mainActivity;
    private QuarryMinderFragment deliveryFragment;
    private IDeliveryListFragment deliveryListFragment;
    private CheckForDeliveryListServiceTask deliveryListServiceTask;
    private DeliveryCheckRunnable deliveryCheckRunnable;
    private Handler deliveryPollHandler;
    private GetTicketAndWeightsServiceTask ticketServiceTask;
    private TicketCheckRunnable ticketCheckRunnable;
    private Handler ticketPollHandler;
    private int ticketPollDeliveryId = 0;

    private QuarryMinderDeliveryListData deliveryListData = new QuarryMinderDeliveryListData();
    private DeliveryRunListData deliveryRunListData = new DeliveryRunListData();
    private SkipIdentifierListData allSkipIdentifiers = new SkipIdentifierListData();
    boolean demoMode = false;
    /**
     * The day shown by the job list, and the day of the run shown by the run list.
     */
    public Date deliveryDate = null;
    public HashSet<Date> deliveryDates = new HashSet<>();
    /**
     * Run number of the run shown by the run list. Skip jobs make up run 0 of their day.
     */
    public int deliveryRunNumber = 0;
    private int mConfirmationMessageResourceShown = 0;
    private ConfirmationMessageType mConfirmationMessageTypeShown = ConfirmationMessageType.NONE;
    private AlertDialog mConfirmationDialog = null;


    public QuarryMinderController(String baseServiceUrl) {
        this.baseServiceUrl = baseServiceUrl;
    }
    public void setMainActivity(Activity activity) {
        this.mainActivity = (MainActivity)activity;
    }
    public QuarryMinderDeliveryListData getDeliveryList() {
        return deliveryListData;
    }
    /**
     * mainActivity must be set first. Run statuses saved on the device are loaded before the first
     * list is built, so a run left on its way back to base is still shown that way.
     */
    public void start() {
        demoMode = this.mainActivity.demoMode != MainActivity.DemoMode.NONE;
        deliveryDate = new Date();
        loadSettingsFromDb();
        deliveryRunListData = QuarryMinderDatabaseHelper.getInstance(getBaseContext()).getAllDeliveryRunRecords(getVehicleReg());
        showSplashOrDeliveryList();
        pollForDeliveries();
    }
    /**
     * The module has no splash screen: with no jobs the empty job list is shown, with its refresh
     * button, and the status line says that the list is awaited.
     */
    public void showSplashOrDeliveryList() {
        if (hasDeliveries()) {
            mainActivity.setFeedbackCurrentStatus("");
        } else {
            mainActivity.setFeedbackCurrentStatus(mainActivity.getString(R.string.WaitingForDeliveryListText));
        }
        showDeliveryList();
    }
    /**
     * Shows the list last used when the vehicle has both kinds of job, otherwise the one kind it
     * has: the run list for runs and skip jobs, the day list for everything else.
     */
    public void showDeliveryList() {
        boolean runList = deliveryListFragment instanceof QuarryMinderDeliveryRunListFragment;
        if (!hasAggregateDeliveries() || !hasDeliveryRunDeliveries()) {
            runList = hasDeliveryRunDeliveries();
        }
        showListFragment(runList);
    }
    public void showDeliveryRunList() {
        showListFragment(true);
    }
    public void showAggregatesDeliveryList() {
        showListFragment(false);
    }
    private void showListFragment(boolean runList) {
        // An existing fragment of the wanted kind is shown as it stands. A new run list starts at
        // the current run, or at the first run when none is current.
        buildDeliveryRunList();
        if (deliveryListFragment == null || (deliveryListFragment instanceof QuarryMinderDeliveryRunListFragment) != runList) {
            if (runList) {
                deliveryListFragment = new QuarryMinderDeliveryRunListFragment();
                DeliveryRunData run = getCurrentDeliveryRun();
                selectDeliveryRun(run == null && !deliveryRunListData.isEmpty() ? deliveryRunListData.get(0) : run);
            } else {
                deliveryListFragment = new QuarryMinderDeliveryListFragment();
            }
        }
        syncDeliveryListFragment();
        mainActivity.replaceFragmentPanel((Fragment) deliveryListFragment);
    }
    public void deliverySelected(QuarryMinderDeliveryData delivery) {
        deliveryFragment = new QuarryMinderFragment();
        deliveryFragment.setController(this);
        deliveryFragment.setDelivery(delivery);
        mainActivity.replaceFragmentPanel(deliveryFragment);
    }
    private void setDeliveryPaused(QuarryMinderDeliveryData delivery, boolean paused) {
        delivery.IsPaused = paused;
        writeDeliveryToDatabase(delivery);
        // The open job screen can hold a different object for the same job, so the flag is
        // mirrored onto it as well.
        if (deliveryFragment != null && deliveryFragment.getDelivery().DeliveryId == delivery.DeliveryId) {
            deliveryFragment.getDelivery().IsPaused = paused;
        }
    }
    public void setDeliveryStatus(QuarryMinderDeliveryData deliveryData, DeliveryStatus status) {
        deliveryData.setDeliveryStatus(status);
        writeDeliveryToDatabase(deliveryData);
        updateTomTomNavigation();
    }
    private void loadSettingsFromDb() {
        QuarryMinderDatabaseHelper helper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
        settings = helper.getSettingsData();
    }
    /**
     * Sends the open job's next destination to navigation, or 0,0 for none. A job's first tab
     * names its first stop: the pickup, except for run jobs that are not skip jobs, which go
     * straight to their drop-off. A returned load goes back to the pickup: the quarry for a
     * delivery, the site for a muckaway.
     */
    public void updateTomTomNavigation() {
        double longitude = 0.0;
        double latitude = 0.0;
        if (mainActivity.isUserInAQuarryMinderDelivery()) {
            QuarryMinderDeliveryData delivery = deliveryFragment.getDelivery();
            boolean toPickup = false;
            boolean toDropoff = false;
            switch (delivery.getDeliveryStatus()) {
                case OnRoutePickup:
                    toDropoff = delivery.isInADeliveryRun() && !delivery.isSkipJob();
                    toPickup = !toDropoff;
                    break;
                case OnRouteDropoff:
                    toDropoff = true;
                    break;
                case OnRouteReturn:
                    toPickup = true;
                    break;
            }
            if (toPickup) {
                longitude = delivery.PickupLongitude;
                latitude = delivery.PickupLatitude;
            } else if (toDropoff) {
                longitude = delivery.DropoffLongitude;
                latitude = delivery.DropoffLatitude;
            }
        }
        mainActivity.truckOnRoute(latitude, longitude);
    }
    public void showToast(String message) {
        mainActivity.showToast(message);
    }
    /**
     * Checks run in order and the first failure wins; its code is returned as ErrorMessage. A job
     * dated after today may be started only when it is an aggregate job from our own quarry and
     * today's jobs are done. A run job must belong to the current run, and a run that is not a
     * skip round needs its tickets before it starts.
     */
    public Result CanAcceptDelivery(QuarryMinderDeliveryData delivery) {
        String sLastError = "";
        if (getDeliveryInProgress(false) != null) {
            sLastError = "ANOTHERJOBINPROGRESS";
        } else if (Utils.IsDateAfter(delivery.DeliveryDate, new Date())) {
            if (delivery.isSkipJob()) {
                sLastError = "FUTURESKIPJOB";
            } else if (delivery.isInADeliveryRun()) {
                sLastError = "FUTUREDELIVERYRUN";
            } else if (delivery.isMuckaway()) {
                sLastError = "FUTUREMUCKAWAY";
            } else if (!delivery.OwnQuarry) {
                sLastError = "FUTUREEXTERNALQUARRY";
            } else if (hasIncompleteDeliveriesToday()) {
                sLastError = "INCOMPLETEDELIVERIESTODAY";
            }
        } else if (delivery.isInADeliveryRun()) {
            if (deliveryRunListData.getDeliveryRun(delivery.DeliveryDate, delivery.RunNumber) != getCurrentDeliveryRun()) {
                sLastError = "NOTCURRENTDELIVERYRUN";
            } else if (!delivery.isSkipJob() && !delivery.AllTicketed()) {
                sLastError = "NOTICKET";
            }
        }
        Result res = new Result();
        res.ErrorMessage = sLastError;
        res.Success = sLastError.isEmpty();
        return res;
    }
    /**
     * A returned load sets off back to where it came from. Accepting a run job makes its run the
     * active one.
     */
    public void acceptDelivery(QuarryMinderDeliveryData deliveryData) {
        if (deliveryData.isInADeliveryRun()) {
            DeliveryRunData run = deliveryRunListData.getDeliveryRun(deliveryData.DeliveryDate, deliveryData.RunNumber);
            run.setDeliveryRunStatus(DeliveryRunData.DeliveryRunStatus.Active);
            writeDeliveryRunToDatabase(run);
        }
        setDeliveryStatus(deliveryData, deliveryData.ReturnedLoad ? DeliveryStatus.OnRouteReturn : DeliveryStatus.OnRoutePickup);
    }
    public void completeDelivery(QuarryMinderDeliveryData deliveryData) {
        setDeliveryStatus(deliveryData, DeliveryStatus.Completed);
    }
    private Context getBaseContext() {
        return mainActivity.getBaseContext();
    }
    /**
     * The run list is rebuilt first, because both list screens read it.
     */
    private void syncDeliveryListFragment() {
        buildDeliveryRunList();
        if (this.deliveryListFragment != null) {
            deliveryListFragment.syncList();
        }
    }
    /**
     * Forwards picks the earliest day after the selected one; backwards picks the latest day
     * before it. If no such day exists, deliveryDate becomes null; the list buttons offer only
     * days that exist.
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
        deliveryDate = moveForwards ? selectedDate : bestDate;
        syncDeliveryListFragment();
    }
    public void gotoTodayDeliveryList() {
        deliveryDate = new Date();
        syncDeliveryListFragment();
    }
    public void gotoPrevDayDeliveryList() {
        navigateDeliveryDayForwardsOrBackwards(false);
    }
    public void gotoNextDayDeliveryList() {
        navigateDeliveryDayForwardsOrBackwards(true);
    }
    private void pollForDeliveries() {
        // A non-null handler means polling is already running.
        if (deliveryPollHandler != null)
            return;
        deliveryPollHandler = new Handler();
        deliveryCheckRunnable = new DeliveryCheckRunnable();
        deliveryPollHandler.post(deliveryCheckRunnable);
    }
    public void refreshDeliveryList() {
        refreshDeliveryList(false);
    }
    private void refreshDeliveryList(boolean silentMode) {
        if (demoMode) {
            syncDeliveryListFragment();
        } else {
            // Only one refresh task runs at a time. A request made while one is in flight is
            // dropped.
            if (deliveryListServiceTask == null) {
                deliveryListServiceTask = new CheckForDeliveryListServiceTask();
                deliveryListServiceTask.setSilentMode(silentMode);
                deliveryListServiceTask.execute();
            }
        }
    }
    public boolean hasDeliveryRunDeliveries() {
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (!d.IsCancelled && d.isInADeliveryRun()) return true;
        }
        return false;
    }
    public boolean hasAggregateDeliveries() {
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (!d.IsCancelled && !d.isInADeliveryRun()) return true;
        }
        return false;
    }
    /**
     * The first job in the list that is under way, or null. sync is not used.
     */
    public QuarryMinderDeliveryData getDeliveryInProgress(boolean sync) {
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (d.isInProgress()) {
                return d;
            }
        }
        return null;
    }
    private boolean hasIncompleteDeliveriesToday() {
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (Utils.areDatesEqual(d.DeliveryDate, new Date()) && !d.isInProgress() &&
                    d.getDeliveryStatus() != DeliveryStatus.Completed) {
                return true;
            }
        }
        return false;
    }
    private void removeFromDeliveryList(int deliveryId) {
        QuarryMinderDeliveryData deliveryToRemove = deliveryListData.getDeliveryById(deliveryId);
        if (deliveryToRemove != null) {
            deliveryListData.remove(deliveryToRemove);
        }
    }
    /**
     * Matches by DeliveryId and replaces the entry in place. Returns true only when the delivery
     * was appended as new.
     */
    private boolean addOrUpdateDelivery(QuarryMinderDeliveryData deliveryData) {
        for (int i = 0; i < deliveryListData.size(); i++) {
            if (deliveryListData.get(i).DeliveryId == deliveryData.DeliveryId) {
                deliveryListData.set(i, deliveryData);
                return false;
            }
        }
        deliveryListData.add(deliveryData);
        return true;
    }
    private boolean hasDeliveries() {
        return (deliveryListData.size() > 0);
    }
    public SkipIdentifierListData getAllSkipIdentifiers() {
        return allSkipIdentifiers;
    }
    public String getVehicleReg() {
        return mainActivity.getVehicleReg();
    }
    public String getDriverName() {
        return mainActivity.getDriverName();
    }
    private String getProductName() {
        return mainActivity.getProductName();
    }
    public boolean defaultSignatureNames() { return mainActivity.defaultSignatureNames; }
    private boolean InsertOrUpdateDeliveryDBRecord(QuarryMinderDatabaseHelper dbHelper, QuarryMinderDeliveryData deliveryData, Boolean pendingWriteToServer) {
        return dbHelper.insertOrUpdateDeliveryRecord(getVehicleReg(), getDriverName(), getProductName(), deliveryData, pendingWriteToServer);
    }

    //region Delivery runs

    public DeliveryRunListData getDeliveryRunList() {
        return deliveryRunListData;
    }
    public DeliveryRunData getDisplayedDeliveryRun() {
        return deliveryRunListData.getDeliveryRun(deliveryDate, deliveryRunNumber);
    }
    /**
     * The run under way (Active or on route to base), otherwise the first of today's runs that is
     * not completed, otherwise null.
     */
    public DeliveryRunData getCurrentDeliveryRun() {
        DeliveryRunData run = deliveryRunListData.getActiveDeliveryRun();
        if (run == null) {
            for (DeliveryRunData r : deliveryRunListData) {
                if (Utils.areDatesEqual(r.DeliveryDate, new Date()) && r.getDeliveryRunStatus() != DeliveryRunData.DeliveryRunStatus.Completed) {
                    return r;
                }
            }
        }
        return run;
    }
    public DeliveryRunData getActiveDeliveryRun() {
        return deliveryRunListData.getActiveDeliveryRun();
    }
    public QuarryMinderDeliveryListData getDeliveriesInDeliveryRun(DeliveryRunData run) {
        return getDeliveriesInDeliveryRun(run, false);
    }
    public QuarryMinderDeliveryListData getDeliveryRunDeliveriesOutstanding(DeliveryRunData run) {
        return getDeliveriesInDeliveryRun(run, true);
    }
    /**
     * A null run, which the end-of-run dialog can pass after recreation, gives an empty list.
     */
    private QuarryMinderDeliveryListData getDeliveriesInDeliveryRun(DeliveryRunData run, boolean outstandingOnly) {
        QuarryMinderDeliveryListData list = new QuarryMinderDeliveryListData();
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (run != null && d.isInADeliveryRun() && d.RunNumber == run.RunNumber && Utils.areDatesEqual(d.DeliveryDate, run.DeliveryDate)
                    && !(outstandingOnly && (d.IsCancelled || d.getDeliveryStatus() == DeliveryStatus.Completed))) {
                list.add(d);
            }
        }
        return list;
    }
    public void gotoCurrentDeliveryRun() {
        gotoDeliveryRun(getCurrentDeliveryRun());
    }
    public void gotoPrevDeliveryRun() {
        gotoDeliveryRun(-1);
    }
    public void gotoNextDeliveryRun() {
        gotoDeliveryRun(1);
    }
    private void gotoDeliveryRun(int step) {
        int index = deliveryRunListData.indexOf(getDisplayedDeliveryRun()) + step;
        if (index >= 0 && index < deliveryRunListData.size()) {
            gotoDeliveryRun(deliveryRunListData.get(index));
        }
    }
    private void gotoDeliveryRun(DeliveryRunData run) {
        selectDeliveryRun(run);
        syncDeliveryListFragment();
    }
    private void selectDeliveryRun(DeliveryRunData run) {
        if (run != null) {
            deliveryDate = run.DeliveryDate;
            deliveryRunNumber = run.RunNumber;
        }
    }
    /**
     * One run per day and run number among the run and skip jobs, ordered by day then number.
     * Runs already known keep their objects, and so their status; the screens compare runs by
     * identity.
     */
    private void buildDeliveryRunList() {
        // With no jobs loaded yet, the run statuses read from the device are kept for later.
        if (deliveryListData.isEmpty()) return;
        DeliveryRunListData runs = new DeliveryRunListData();
        for (QuarryMinderDeliveryData d : deliveryListData) {
            if (d.isInADeliveryRun() && runs.getDeliveryRun(d.DeliveryDate, d.RunNumber) == null) {
                DeliveryRunData run = deliveryRunListData.getDeliveryRun(d.DeliveryDate, d.RunNumber);
                if (run == null) {
                    run = new DeliveryRunData();
                    // The stored key includes the date's milliseconds, so runs always carry the
                    // bare day.
                    run.DeliveryDate = Utils.stripTimeOffDate(d.DeliveryDate);
                    run.RunNumber = d.RunNumber;
                }
                runs.add(run);
            }
        }
        Collections.sort(runs, new Comparator<DeliveryRunData>() {
            @Override
            public int compare(DeliveryRunData r1, DeliveryRunData r2) {
                int byDate = Utils.compareDates(r1.DeliveryDate, r2.DeliveryDate);
                return byDate != 0 ? byDate : Integer.compare(r1.RunNumber, r2.RunNumber);
            }
        });
        deliveryRunListData = runs;
    }
    /**
     * Jobs of the run still outstanding are cancelled. The caller has already set the run
     * Completed.
     */
    public void completeDeliveryRun(DeliveryRunData run) {
        for (QuarryMinderDeliveryData d : getDeliveryRunDeliveriesOutstanding(run)) {
            d.IsCancelled = true;
            d.setDeliveryStatus(DeliveryStatus.Completed);
            writeDeliveryToDatabase(d);
        }
        writeDeliveryRunToDatabase(run);
        CloseDialogs();
        syncDeliveryListFragment();
    }
    public void writeDeliveryRunToDatabase(DeliveryRunData run) {
        new WriteDeliveryRunToDatabaseServiceTask().execute(run);
    }

    //endregion

    //region Ticket and weights

    /**
     * At most one poller runs. It asks the server every 30 seconds until the job has its ticket
     * (and a gross weight, unless the quarry has no weighbridge) or leaves the drop-off states.
     * In demo mode there is no server to ask.
     */
    public void pollForTicketAndWeightDetails(QuarryMinderDeliveryData delivery) {
        if (demoMode || (ticketPollHandler != null && ticketPollDeliveryId == delivery.DeliveryId))
            return;
        stopTicketPolling();
        ticketPollDeliveryId = delivery.DeliveryId;
        ticketPollHandler = new Handler();
        ticketCheckRunnable = new TicketCheckRunnable();
        ticketPollHandler.post(ticketCheckRunnable);
    }
    private void stopTicketPolling() {
        if (ticketPollHandler != null) {
            ticketPollHandler.removeCallbacks(ticketCheckRunnable);
            ticketPollHandler = null;
        }
        if (ticketServiceTask != null) {
            ticketServiceTask.cancel(true);
            ticketServiceTask = null;
        }
    }
    /**
     * The open job screen holds its own object for the job it shows, and that is the one updated.
     */
    private QuarryMinderDeliveryData getTicketPollDelivery() {
        if (mainActivity.isUserInAQuarryMinderDelivery() && deliveryFragment.getDelivery().DeliveryId == ticketPollDeliveryId) {
            return deliveryFragment.getDelivery();
        }
        return deliveryListData.getDeliveryById(ticketPollDeliveryId);
    }
    private boolean isTicketAndWeightComplete(QuarryMinderDeliveryData delivery) {
        return delivery.HasTicket() && (delivery.GrossWeight != 0 || delivery.isExternalQuarryWithNoWeighbridge());
    }
    private class TicketCheckRunnable implements Runnable {

        @Override
        public void run() {
            QuarryMinderDeliveryData delivery = getTicketPollDelivery();
            if (delivery == null || isTicketAndWeightComplete(delivery) ||
                    (delivery.getDeliveryStatus() != DeliveryStatus.OnRouteDropoff && delivery.getDeliveryStatus() != DeliveryStatus.OnSiteDropoff)) {
                stopTicketPolling();
                return;
            }
            if (ticketServiceTask == null) {
                ticketServiceTask = new GetTicketAndWeightsServiceTask();
                ticketServiceTask.execute(new QuarryMinderTicketAndWeightRequestData(getVehicleReg(), getDriverName(), getProductName(), delivery));
            }
            ticketPollHandler.postDelayed(this, TICKET_POLL_INTERVAL);
        }

    }
    /**
     * The server answers the request with the ticket and weights filled in, or still 0 while the
     * weighbridge has none.
     */
    private class GetTicketAndWeightsServiceTask extends AsyncTask<QuarryMinderTicketAndWeightRequestData, Void, RestWebServiceResult> {

        @Override
        protected RestWebServiceResult doInBackground(QuarryMinderTicketAndWeightRequestData... params) {
            RestWebServiceHandler service = new RestWebServiceHandler(baseServiceUrl);
            return service.makeRestServiceCall("/api/QuarryMinder/GetTicketAndWeights", RestWebServiceHandler.RequestMethod.POST, params[0], QuarryMinderTicketAndWeightRequestData.class);
        }
        @Override
        protected void onPostExecute(RestWebServiceResult results) {
            super.onPostExecute(results);
            ticketServiceTask = null;
            if (!results.ResultSuccessful) return;
            QuarryMinderTicketAndWeightRequestData reply = (QuarryMinderTicketAndWeightRequestData) results.ReturnObject;
            QuarryMinderDeliveryData delivery = getTicketPollDelivery();
            if (delivery == null || reply.TicketId == 0 || (reply.GrossWeight == 0 && !delivery.isExternalQuarryWithNoWeighbridge()))
                return;
            delivery.TicketId = reply.TicketId;
            delivery.TareWeight = reply.TareWeight;
            delivery.GrossWeight = reply.GrossWeight;
            writeDeliveryToDatabase(delivery);
            Intent intent = new Intent();
            intent.setAction("TICKETANDWEIGHTDETAILSRECEIVED");
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

    }

    //endregion

    public void onPause() {
        if (deliveryPollHandler != null) {
            deliveryPollHandler.removeCallbacks(deliveryCheckRunnable);
            // A null handler is what tells pollForDeliveries that polling has stopped.
            deliveryPollHandler = null;
        }
        if (deliveryListServiceTask != null) {
            // A cancelled AsyncTask never reaches onPostExecute, so the field is cleared here to
            // let onResume start a fresh refresh.
            deliveryListServiceTask.cancel(true);
            deliveryListServiceTask = null;
        }
        // The open job screen asks for the ticket poll again when it resumes.
        stopTicketPolling();
        // The dialog on screen is closed, and onResume shows the remembered message again.
        if (mConfirmationDialog != null) mConfirmationDialog.dismiss();
    }
    public void onResume() {
        pollForDeliveries();
        showConfirmationMessage(mConfirmationMessageResourceShown, mConfirmationMessageTypeShown);
    }
    /**
     * The message is remembered only after show() succeeds, so a dialog interrupted by a pause is
     * shown again on resume.
     */
    private void showConfirmationMessage(int resourceId, ConfirmationMessageType confirmationMessageType) {
        if (confirmationMessageType == ConfirmationMessageType.NONE) return;
        try {
            mConfirmationDialog = getOkDialog(resourceId).show();
            mConfirmationMessageResourceShown = resourceId;
            mConfirmationMessageTypeShown = confirmationMessageType;
        } catch (Exception ex) {
            //probably failed to create dialog because activity is closing down.
        }
    }
    public void printReceipt(ReceiptPrintout receiptPrintout) {
        mainActivity.printReceipt(receiptPrintout);
    }
    public void setDeliveryListFragment(IDeliveryListFragment deliveryListFragment) {
        this.deliveryListFragment = deliveryListFragment;
    }
    public void setDeliveryFragment(QuarryMinderFragment deliveryFragment) {
        this.deliveryFragment = deliveryFragment;
    }
    @Override
    public Result handleMessage(CoreMobileMessage message) {
        Result result = new Result();
        // With no activity, or while another core message is on screen, the message is neither
        // processed nor acknowledged.
        if (this.mainActivity == null || this.mainActivity.isCoreMobileMessageShown())
            return result;

        CoreMobileMessage.MessageType messageType = message.getMessageType();
        // A dummy message is attached to the job in progress and given default text.
        if (message.IsDummyMessage) {
            QuarryMinderDeliveryData deliveryToControl = getDeliveryInProgress(true);
            if (deliveryToControl != null) {
                message.DeliveryId = deliveryToControl.DeliveryId;
                if (messageType == CoreMobileMessage.MessageType.Cancel) {
                    message.MessageText = "The job has been cancelled. Please proceed with another job.";
                } else if (messageType == CoreMobileMessage.MessageType.ChangeDetails) {
                    message.MessageText = "The job has been re-directed. Please proceed to new destination.";
                }
            } else {
                mainActivity.showToast("A job must be in progress");
                return result;
            }
        }

        QuarryMinderDeliveryData delivery = getDeliveryList().getDeliveryById(message.DeliveryId);
        // Stop and Resume need the job to be in the list. Cancel and Redirect still cancel the
        // trip and refresh when it is not.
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
            case Cancel:
            case Redirect:
                mainActivity.cancelTrip();
                if (delivery != null) {
                    cancelDelivery(delivery, messageType == CoreMobileMessage.MessageType.Redirect);
                }
                refreshDeliveryList(true);
                break;
            case DeliveriesChanged:
                mainActivity.bringMinderMobileToForeground();
                refreshDeliveryList();
                break;
            case ChangeDetails:
                mainActivity.cancelTrip();
                refreshDeliveryList();
                break;
            case Resume:
                resumeDelivery(delivery);
                break;
        }

        // Messages with text are acknowledged through the dialog, others at once.
        if (message.MessageText != null && !message.MessageText.trim().isEmpty()) {
            String sTitle = this.getBaseContext().getString(R.string.dialogTitleMessageDeliveryNotice);
            mainActivity.showMessageDialog(message, sTitle);
        } else
            mainActivity.markMessageAsAcknowledged(message);

        return result;
    }
    public void pauseDelivery(QuarryMinderDeliveryData delivery, boolean fromMessage) {
        setDeliveryPaused(delivery, true);
        mainActivity.cancelTrip();
        if (fromMessage)
            showConfirmationMessage(R.string.DeliveryPaused, ConfirmationMessageType.DELIVERY_PAUSED);
        // If the user is viewing the paused job, they are returned to the list.
        showDeliveryListIfDeliveryDisplayed(delivery);
        syncDeliveryListFragment();
    }
    private void resumeDelivery(QuarryMinderDeliveryData delivery) {
        setDeliveryPaused(delivery, false);
        syncDeliveryListFragment();
    }
    @Override
    public void handleEtaUpdate(long etaInMilliseconds, int distanceRemaining) {

    }
    private void CloseDialogs() {
        Intent intent = new Intent();
        intent.setAction("CLOSEDIALOGS");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }
    /**
     * Cancelled jobs are stored as Completed with IsCancelled set. They stay in the list, which
     * hides them from the day list and marks them in the run list.
     */
    private void cancelDelivery(QuarryMinderDeliveryData delivery, boolean fromMessage) {
        // Open dialogs are closed first so that none is left acting on the cancelled job.
        CloseDialogs();
        delivery.setDeliveryStatus(DeliveryStatus.Completed);
        delivery.IsCancelled = true;
        writeDeliveryToDatabase(delivery);
        syncDeliveryListFragment();
        if (!fromMessage) {
            showSplashOrDeliveryList();
        } else {
            showDeliveryListIfDeliveryDisplayed(delivery);
        }
    }
    private boolean isDeliveryDisplayed(QuarryMinderDeliveryData delivery) {
        if (!mainActivity.isUserInAQuarryMinderDelivery())
            return false;
        QuarryMinderDeliveryData displayedDelivery = deliveryFragment.getDelivery();
        return (displayedDelivery != null && displayedDelivery.DeliveryId == delivery.DeliveryId);
    }
    private void showDeliveryListIfDeliveryDisplayed(QuarryMinderDeliveryData delivery) {
        if (isDeliveryDisplayed(delivery))
            showDeliveryList();
    }
    public static final Parcelable.Creator<QuarryMinderController> CREATOR
            = new Parcelable.Creator<QuarryMinderController>() {
        public QuarryMinderController createFromParcel(Parcel in) {
            return new QuarryMinderController(in);
        }

        public QuarryMinderController[] newArray(int size) {
            return new QuarryMinderController[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in QuarryMinderController(Parcel) must match this write order. The
        // activity, fragments, handlers and tasks are not parcelled, so setMainActivity must be
        // called again after restoring.
        out.writeString(baseServiceUrl);
        out.writeList(deliveryListData);
        out.writeList(deliveryRunListData);
        out.writeList(allSkipIdentifiers);
        out.writeInt(demoMode ? 1 : 0);
        // A null date is written as 0 and read back as the current date.
        out.writeLong(deliveryDate == null ? 0 : deliveryDate.getTime());
        out.writeSerializable(deliveryDates);
        out.writeInt(deliveryRunNumber);
        out.writeInt(mConfirmationMessageResourceShown);
        out.writeSerializable(mConfirmationMessageTypeShown);
        out.writeParcelable(this.settings, 0);
    }
    public QuarryMinderController(Parcel in) {
        baseServiceUrl = in.readString();
        in.readList(deliveryListData, QuarryMinderDeliveryData.class.getClassLoader());
        in.readList(deliveryRunListData, DeliveryRunData.class.getClassLoader());
        in.readList(allSkipIdentifiers, SkipIdentifierData.class.getClassLoader());
        demoMode = in.readInt() == 1;
        deliveryDate = new Date();
        long lTime = in.readLong();
        if (lTime != 0) {
            deliveryDate.setTime(lTime);
        }
        deliveryDates = (HashSet<Date>) in.readSerializable();
        deliveryRunNumber = in.readInt();
        mConfirmationMessageResourceShown = in.readInt();
        mConfirmationMessageTypeShown = (ConfirmationMessageType) in.readSerializable();
        this.settings = in.readParcelable(QuarryMinderSettingsData.class.getClassLoader());
    }
    private class DeliveryCheckRunnable implements Runnable {

        @Override
        public void run() {
            if (demoMode) {
                // Mock jobs are loaded only when the list is empty and no job is open, so demo
                // progress made during a session is kept. In demo mode the runnable runs once per
                // post.
                if (!mainActivity.isUserInAQuarryMinderDelivery() && deliveryListData.isEmpty()) {
                    deliveryListData = getMockDeliveryList();
                    showSplashOrDeliveryList();
                }
                if (deliveryFragment != null) {
                    deliveryFragment.setDelivery(deliveryListData.getDeliveryById(deliveryFragment.getDelivery().DeliveryId));
                    deliveryFragment.handleDeliveryInstruction(false);
                }
            } else {
                refreshDeliveryList();
                if (deliveryPollHandler != null) {
                    deliveryPollHandler.postDelayed(this, DELIVERY_POLL_INTERVAL);
                }
            }
        }

    }
    /**
     * Fetches the vehicle's jobs, merges them into the database in the background, then rebuilds
     * the list from the database on the UI thread.
     */
    private class CheckForDeliveryListServiceTask extends AsyncTask<String, Void, RestWebServiceResult> {

        boolean _silentMode = false;
        SkipIdentifierListData skipIdentifiers;

        public void setSilentMode(boolean silentMode) {
            _silentMode = silentMode;
        }
        @Override
        protected RestWebServiceResult doInBackground(String... params) {
            // Images are asked for, because each job carries the delivery note header it prints.
            CoreDeliveryRequest deliveryRequest = new CoreDeliveryRequest(getVehicleReg(), getDriverName(), getProductName(), true);
            RestWebServiceHandler service = new RestWebServiceHandler(baseServiceUrl);
            RestWebServiceResult results = service.makeRestServiceCall("/api/QuarryMinder/GetDeliveries", RestWebServiceHandler.RequestMethod.POST, deliveryRequest, QuarryMinderDeliveryListData.class);
            // The database is changed only when the call succeeded.
            if (results.ResultSuccessful) {
                QuarryMinderDatabaseHelper dbHelper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
                QuarryMinderDeliveryListData serverDeliveries = (QuarryMinderDeliveryListData) results.ReturnObject;
                // Records still waiting to be written to the server are kept even when the server
                // no longer lists them.
                QuarryMinderDeliveryListData allDeliveries = dbHelper.getAllDeliveryRecords(getVehicleReg(), getProductName());
                for (QuarryMinderDeliveryData delivery : allDeliveries) {
                    if (delivery.PendingWriteToServer == 0 && serverDeliveries.getDeliveryById(delivery.DeliveryId) == null) {
                        dbHelper.deleteDeliveryRecord(delivery.DeliveryId);
                    }
                }
                // Only records the server does not list were deleted, so the list read above still
                // serves the lookups by the server's ids below.
                skipIdentifiers = new SkipIdentifierListData();
                for (QuarryMinderDeliveryData serverDelivery : serverDeliveries) {
                    // The job type arrives as DeliveryTypeId; the enum keeps its default until it
                    // is rebuilt here.
                    serverDelivery.DeliveryType = QuarryMinderDeliveryData.DeliveryTypes.getFromValue(serverDelivery.DeliveryTypeId);
                    // The vehicle's skip identifiers come with each job and are not stored.
                    if (serverDelivery.AllSkipIdentifiers != null) {
                        skipIdentifiers = serverDelivery.AllSkipIdentifiers;
                    }
                    if (serverDelivery.getDeliveryStatus() != DeliveryStatus.Completed) {
                        serverDelivery.setDeliveryStatus(DeliveryStatus.Pending);
                    }
                    QuarryMinderDeliveryData deliveryToUpdate = allDeliveries.getDeliveryById(serverDelivery.DeliveryId);
                    if (deliveryToUpdate == null) {
                        InsertOrUpdateDeliveryDBRecord(dbHelper, serverDelivery, null);
                    } else if (mergeServerDelivery(deliveryToUpdate, serverDelivery)) {
                        // Unchanged records are not rewritten, so their RowVersion still matches
                        // any upload in flight.
                        InsertOrUpdateDeliveryDBRecord(dbHelper, deliveryToUpdate, null);
                    }
                }
            }
            return results;
        }
        @Override
        protected void onPostExecute(RestWebServiceResult results) {
            super.onPostExecute(results);
            try {
                // A network failure still rebuilds the list from the device database below.
                if (!results.CallSuccessful) {
                    mainActivity.setNetworkError();
                } else {
                    mainActivity.setNetworkOk();
                    if (results.StatusCode.equals("403")) {
                        mainActivity.logOut();
                        return;
                    }
                }
                if (results.ResultSuccessful) {
                    allSkipIdentifiers = skipIdentifiers;
                }
                QuarryMinderDeliveryListSyncData deliveriesAddedRemoved = syncDeliveryListWithDeviceDeliveries();
                if (!_silentMode) {
                    alertIfDeliveriesAddedRemovedCurrentDate(deliveriesAddedRemoved);
                }
                syncDeliveryListFragment();
                if (!mainActivity.isUserInAQuarryMinderDelivery() ||
                        deliveryListData.getDeliveryById(deliveryFragment.getDelivery().DeliveryId) == null) {
                    // The open job vanished from the database during the sync, so the user is
                    // moved to the list rather than left on it.
                    showSplashOrDeliveryList();
                } else {
                    updateTomTomNavigation();
                }
            }
            finally {
                // Clearing the reference lets refreshDeliveryList start the next task.
                deliveryListServiceTask = null;
            }
        }

    }
    /**
     * Copies the server's fields for the job onto the device record and returns true when any of
     * them changed. The device's own progress is kept: status (unless the server completed the
     * job), times, signatures, changed material, notes and quantities entered. Ticket reference
     * and weights entered on the device are replaced only once they have reached the server.
     */
    private boolean mergeServerDelivery(QuarryMinderDeliveryData deliveryToUpdate, QuarryMinderDeliveryData serverDelivery) {
        boolean bDifference = false;
        if (!Objects.equals(deliveryToUpdate.TruckType, serverDelivery.TruckType)) bDifference = true;
        deliveryToUpdate.TruckType = serverDelivery.TruckType;
        if (!Objects.equals(deliveryToUpdate.TruckVolume, serverDelivery.TruckVolume)) bDifference = true;
        deliveryToUpdate.TruckVolume = serverDelivery.TruckVolume;

        if (deliveryToUpdate.TicketId != serverDelivery.TicketId) bDifference = true;
        deliveryToUpdate.TicketId = serverDelivery.TicketId;
        if (!Objects.equals(deliveryToUpdate.DeliveryDate, serverDelivery.DeliveryDate)) bDifference = true;
        deliveryToUpdate.DeliveryDate = serverDelivery.DeliveryDate;
        if (deliveryToUpdate.DeliveryNumber != serverDelivery.DeliveryNumber) bDifference = true;
        deliveryToUpdate.DeliveryNumber = serverDelivery.DeliveryNumber;

        if (deliveryToUpdate.OwnQuarry != serverDelivery.OwnQuarry) bDifference = true;
        deliveryToUpdate.OwnQuarry = serverDelivery.OwnQuarry;
        if (deliveryToUpdate.HasWeighbridge != serverDelivery.HasWeighbridge) bDifference = true;
        deliveryToUpdate.HasWeighbridge = serverDelivery.HasWeighbridge;

        if (deliveryToUpdate.ProductId != serverDelivery.ProductId) bDifference = true;
        deliveryToUpdate.ProductId = serverDelivery.ProductId;
        if (!Objects.equals(deliveryToUpdate.Product, serverDelivery.Product)) bDifference = true;
        deliveryToUpdate.Product = serverDelivery.Product;
        if (!Objects.equals(deliveryToUpdate.ProductEWCCode, serverDelivery.ProductEWCCode)) bDifference = true;
        deliveryToUpdate.ProductEWCCode = serverDelivery.ProductEWCCode;
        if (deliveryToUpdate.DeliveryType != serverDelivery.DeliveryType) bDifference = true;
        deliveryToUpdate.DeliveryType = serverDelivery.DeliveryType;
        deliveryToUpdate.DeliveryTypeId = serverDelivery.DeliveryTypeId;
        if (deliveryToUpdate.Quantity != serverDelivery.Quantity) bDifference = true;
        deliveryToUpdate.Quantity = serverDelivery.Quantity;
        if (!Objects.equals(deliveryToUpdate.QuantityType, serverDelivery.QuantityType)) bDifference = true;
        deliveryToUpdate.QuantityType = serverDelivery.QuantityType;
        if (!Objects.equals(deliveryToUpdate.ContractNumber, serverDelivery.ContractNumber)) bDifference = true;
        deliveryToUpdate.ContractNumber = serverDelivery.ContractNumber;

        if (!Objects.equals(deliveryToUpdate.PickupName, serverDelivery.PickupName)) bDifference = true;
        deliveryToUpdate.PickupName = serverDelivery.PickupName;
        if (!Objects.equals(deliveryToUpdate.PickupAddress, serverDelivery.PickupAddress)) bDifference = true;
        deliveryToUpdate.PickupAddress = serverDelivery.PickupAddress;
        if (!Objects.equals(deliveryToUpdate.PickupPostcode, serverDelivery.PickupPostcode)) bDifference = true;
        deliveryToUpdate.PickupPostcode = serverDelivery.PickupPostcode;
        if (deliveryToUpdate.PickupLongitude != serverDelivery.PickupLongitude) bDifference = true;
        deliveryToUpdate.PickupLongitude = serverDelivery.PickupLongitude;
        if (deliveryToUpdate.PickupLatitude != serverDelivery.PickupLatitude) bDifference = true;
        deliveryToUpdate.PickupLatitude = serverDelivery.PickupLatitude;
        if (!Objects.equals(deliveryToUpdate.PickupContactName, serverDelivery.PickupContactName)) bDifference = true;
        deliveryToUpdate.PickupContactName = serverDelivery.PickupContactName;
        if (!Objects.equals(deliveryToUpdate.PickupContactNumber, serverDelivery.PickupContactNumber)) bDifference = true;
        deliveryToUpdate.PickupContactNumber = serverDelivery.PickupContactNumber;
        if (!Objects.equals(deliveryToUpdate.PickupNotes, serverDelivery.PickupNotes)) bDifference = true;
        deliveryToUpdate.PickupNotes = serverDelivery.PickupNotes;

        if (!Objects.equals(deliveryToUpdate.DropoffName, serverDelivery.DropoffName)) bDifference = true;
        deliveryToUpdate.DropoffName = serverDelivery.DropoffName;
        if (!Objects.equals(deliveryToUpdate.DropoffAddress, serverDelivery.DropoffAddress)) bDifference = true;
        deliveryToUpdate.DropoffAddress = serverDelivery.DropoffAddress;
        if (!Objects.equals(deliveryToUpdate.DropoffPostcode, serverDelivery.DropoffPostcode)) bDifference = true;
        deliveryToUpdate.DropoffPostcode = serverDelivery.DropoffPostcode;
        if (deliveryToUpdate.DropoffLongitude != serverDelivery.DropoffLongitude) bDifference = true;
        deliveryToUpdate.DropoffLongitude = serverDelivery.DropoffLongitude;
        if (deliveryToUpdate.DropoffLatitude != serverDelivery.DropoffLatitude) bDifference = true;
        deliveryToUpdate.DropoffLatitude = serverDelivery.DropoffLatitude;
        if (!Objects.equals(deliveryToUpdate.DropoffContactName, serverDelivery.DropoffContactName)) bDifference = true;
        deliveryToUpdate.DropoffContactName = serverDelivery.DropoffContactName;
        if (!Objects.equals(deliveryToUpdate.DropoffContactNumber, serverDelivery.DropoffContactNumber)) bDifference = true;
        deliveryToUpdate.DropoffContactNumber = serverDelivery.DropoffContactNumber;
        if (!Objects.equals(deliveryToUpdate.DropoffNotes, serverDelivery.DropoffNotes)) bDifference = true;
        deliveryToUpdate.DropoffNotes = serverDelivery.DropoffNotes;

        if (!Objects.equals(deliveryToUpdate.SitePermitNumber, serverDelivery.SitePermitNumber)) bDifference = true;
        deliveryToUpdate.SitePermitNumber = serverDelivery.SitePermitNumber;
        if (!Objects.equals(deliveryToUpdate.WTSRef, serverDelivery.WTSRef)) bDifference = true;
        deliveryToUpdate.WTSRef = serverDelivery.WTSRef;
        if (!Objects.equals(deliveryToUpdate.OrigDropOffName, serverDelivery.OrigDropOffName)) bDifference = true;
        deliveryToUpdate.OrigDropOffName = serverDelivery.OrigDropOffName;
        if (!Objects.equals(deliveryToUpdate.OrigDropOffAddress, serverDelivery.OrigDropOffAddress)) bDifference = true;
        deliveryToUpdate.OrigDropOffAddress = serverDelivery.OrigDropOffAddress;
        if (!Objects.equals(deliveryToUpdate.OrigDropOffPostCode, serverDelivery.OrigDropOffPostCode)) bDifference = true;
        deliveryToUpdate.OrigDropOffPostCode = serverDelivery.OrigDropOffPostCode;

        if (!Objects.equals(deliveryToUpdate.CustomerTermsAndConditions, serverDelivery.CustomerTermsAndConditions)) bDifference = true;
        deliveryToUpdate.CustomerTermsAndConditions = serverDelivery.CustomerTermsAndConditions;
        if (!Objects.equals(deliveryToUpdate.CustomerName, serverDelivery.CustomerName)) bDifference = true;
        deliveryToUpdate.CustomerName = serverDelivery.CustomerName;
        if (!Objects.equals(deliveryToUpdate.CustomerRef, serverDelivery.CustomerRef)) bDifference = true;
        deliveryToUpdate.CustomerRef = serverDelivery.CustomerRef;
        if (!Objects.equals(deliveryToUpdate.Haulier, serverDelivery.Haulier)) bDifference = true;
        deliveryToUpdate.Haulier = serverDelivery.Haulier;
        if (!Objects.equals(deliveryToUpdate.WCNumber, serverDelivery.WCNumber)) bDifference = true;
        deliveryToUpdate.WCNumber = serverDelivery.WCNumber;
        if (!Objects.equals(deliveryToUpdate.CustomerSICCode, serverDelivery.CustomerSICCode)) bDifference = true;
        deliveryToUpdate.CustomerSICCode = serverDelivery.CustomerSICCode;

        if (deliveryToUpdate.CashPriceNet != serverDelivery.CashPriceNet) bDifference = true;
        deliveryToUpdate.CashPriceNet = serverDelivery.CashPriceNet;
        if (deliveryToUpdate.CashPriceGross != serverDelivery.CashPriceGross) bDifference = true;
        deliveryToUpdate.CashPriceGross = serverDelivery.CashPriceGross;
        if (!Objects.equals(deliveryToUpdate.DeliveryNoteHeaderImage, serverDelivery.DeliveryNoteHeaderImage)) bDifference = true;
        deliveryToUpdate.DeliveryNoteHeaderImage = serverDelivery.DeliveryNoteHeaderImage;
        if (!Objects.equals(deliveryToUpdate.TicketFooterText, serverDelivery.TicketFooterText)) bDifference = true;
        deliveryToUpdate.TicketFooterText = serverDelivery.TicketFooterText;
        if (!Objects.equals(deliveryToUpdate.LandfillReference, serverDelivery.LandfillReference)) bDifference = true;
        deliveryToUpdate.LandfillReference = serverDelivery.LandfillReference;
        if (deliveryToUpdate.CashCustomerTypeId != serverDelivery.CashCustomerTypeId) bDifference = true;
        deliveryToUpdate.CashCustomerTypeId = serverDelivery.CashCustomerTypeId;

        if (deliveryToUpdate.ReturnedLoad != serverDelivery.ReturnedLoad) bDifference = true;
        deliveryToUpdate.ReturnedLoad = serverDelivery.ReturnedLoad;
        if (!Objects.equals(deliveryToUpdate.CustomerTermsAndConditionsReturnedLoad, serverDelivery.CustomerTermsAndConditionsReturnedLoad)) bDifference = true;
        deliveryToUpdate.CustomerTermsAndConditionsReturnedLoad = serverDelivery.CustomerTermsAndConditionsReturnedLoad;

        if (deliveryToUpdate.FreeWaitTime != serverDelivery.FreeWaitTime) bDifference = true;
        deliveryToUpdate.FreeWaitTime = serverDelivery.FreeWaitTime;
        if (!Objects.equals(deliveryToUpdate.SiteOpeningTime, serverDelivery.SiteOpeningTime)) bDifference = true;
        deliveryToUpdate.SiteOpeningTime = serverDelivery.SiteOpeningTime;
        if (!Objects.equals(deliveryToUpdate.RequestedTime, serverDelivery.RequestedTime)) bDifference = true;
        deliveryToUpdate.RequestedTime = serverDelivery.RequestedTime;

        if (deliveryToUpdate.RunNumber != serverDelivery.RunNumber) bDifference = true;
        deliveryToUpdate.RunNumber = serverDelivery.RunNumber;
        if (deliveryToUpdate.SkipJobTypeId != serverDelivery.SkipJobTypeId) bDifference = true;
        deliveryToUpdate.SkipJobTypeId = serverDelivery.SkipJobTypeId;

        // Completed is the only server status that changes an existing record, so a job under way
        // is not knocked back to Pending by a refresh.
        if (serverDelivery.getDeliveryStatus() == DeliveryStatus.Completed && deliveryToUpdate.getDeliveryStatus() != DeliveryStatus.Completed) {
            deliveryToUpdate.setDeliveryStatus(DeliveryStatus.Completed);
            bDifference = true;
        }

        if (deliveryToUpdate.PendingWriteToServer <= 1) {
            if (Utils.stringHasValue(serverDelivery.ExternalTicketReference) && !serverDelivery.ExternalTicketReference.equals(deliveryToUpdate.ExternalTicketReference)) {
                deliveryToUpdate.ExternalTicketReference = serverDelivery.ExternalTicketReference;
                bDifference = true;
            }
            if (serverDelivery.GrossWeight != 0 && (deliveryToUpdate.GrossWeight != serverDelivery.GrossWeight || deliveryToUpdate.TareWeight != serverDelivery.TareWeight)) {
                deliveryToUpdate.GrossWeight = serverDelivery.GrossWeight;
                deliveryToUpdate.TareWeight = serverDelivery.TareWeight;
                bDifference = true;
            }
        }

        if (!deliveryToUpdate.AvailChangeProducts.toString().equals(serverDelivery.AvailChangeProducts.toString())) {
            deliveryToUpdate.AvailChangeProducts = serverDelivery.AvailChangeProducts;
            bDifference = true;
        }

        // The server's product rows replace the device's, carrying over the quantities and
        // identifiers already entered (-1 means none entered yet).
        for (ProductData serverProduct : serverDelivery.Products) {
            ProductData deviceProduct = deliveryToUpdate.Products.getItemWithId(serverProduct.ProductId, serverProduct.SubDeliveryId, serverProduct.getJobDirection());
            if (deviceProduct != null && deviceProduct.ActualQty != -1) {
                serverProduct.ActualQty = deviceProduct.ActualQty;
                serverProduct.Identifier = deviceProduct.Identifier;
            }
        }

        if (!getProductsText(deliveryToUpdate.Products).equals(getProductsText(serverDelivery.Products))) {
            deliveryToUpdate.Products = serverDelivery.Products;
            bDifference = true;
        }
        return bDifference;
    }
    private String getProductsText(ProductListData products) {
        StringBuilder s = new StringBuilder();
        for (ProductData p : products) {
            s.append(p.ProductId).append('|').append(Utils.emptyIfNull(p.ProductDesc)).append('|').append(Utils.emptyIfNull(p.QuantityType))
                    .append('|').append(p.RequestedQty).append('|').append(p.ActualQty).append('|').append(p.JobDirectionId)
                    .append('|').append(p.SubDeliveryId).append('|').append(p.TicketId).append('|').append(Utils.emptyIfNull(p.Identifier))
                    .append('|').append(Utils.emptyIfNull(p.ValidIdentifiers)).append('|').append(p.SkipTypeType).append('|').append(p.SkipTypeId).append('\n');
        }
        return s.toString();
    }
    public void setFontSizeChange(int change) {
        // 0 resets the size; any other value is added to the running total, which the broadcast
        // carries.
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
    private void writeSettingsToDb(QuarryMinderSettingsData settings) {
        new WriteSettingsToDatabaseServiceTask().execute(settings);
    }
    /**
     * The write runs asynchronously. Every write queues the job for upload by the data service,
     * cancelled and rejected jobs included.
     */
    public void writeDeliveryToDatabase(QuarryMinderDeliveryData deliveryData) {
        new WriteDeliveryToDatabaseServiceTask().execute(deliveryData);
    }
    private class WriteDeliveryToDatabaseServiceTask extends AsyncTask<QuarryMinderDeliveryData, Void, Bundle> {

        @Override
        protected Bundle doInBackground(QuarryMinderDeliveryData... params) {
            QuarryMinderDeliveryData deliveryToUpdate = params[0];
            boolean bSuccess = true;
            // In demo mode nothing is written, but the in-memory list is still updated.
            if (!demoMode) {
                QuarryMinderDatabaseHelper dbHelper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
                bSuccess = InsertOrUpdateDeliveryDBRecord(dbHelper, deliveryToUpdate, true);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", bSuccess);
            bundle.putParcelable("delivery", deliveryToUpdate);
            return bundle;
        }
        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            boolean bSuccess = bundle.getBoolean("success");
            QuarryMinderDeliveryData deliveryToUpdate = bundle.getParcelable("delivery");
            if (!bSuccess) {
                // dbWriteRetries is shared by all the write tasks, and any success resets it.
                if (dbWriteRetries < 3) {
                    dbWriteRetries++;
                    writeDeliveryToDatabase(deliveryToUpdate);
                } else {
                    mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
                }
            } else {
                dbWriteRetries = 0;
                addOrUpdateDelivery(deliveryToUpdate);
                mainActivity.triggerBackgroundDataRefresh();
            }
        }

    }
    private class WriteDeliveryRunToDatabaseServiceTask extends AsyncTask<DeliveryRunData, Void, Bundle> {

        @Override
        protected Bundle doInBackground(DeliveryRunData... params) {
            DeliveryRunData runToUpdate = params[0];
            boolean bSuccess = true;
            if (!demoMode) {
                QuarryMinderDatabaseHelper dbHelper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
                bSuccess = dbHelper.insertOrUpdateDeliveryRunRecord(getVehicleReg(), runToUpdate);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", bSuccess);
            bundle.putParcelable("run", runToUpdate);
            return bundle;
        }
        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            if (!bundle.getBoolean("success")) {
                if (dbWriteRetries < 3) {
                    dbWriteRetries++;
                    writeDeliveryRunToDatabase((DeliveryRunData) bundle.getParcelable("run"));
                } else {
                    mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
                }
            } else {
                dbWriteRetries = 0;
            }
        }

    }
    private class WriteSettingsToDatabaseServiceTask extends AsyncTask<QuarryMinderSettingsData, Void, Bundle> {

        @Override
        protected Bundle doInBackground(QuarryMinderSettingsData... params) {
            QuarryMinderSettingsData settingsToUpdate = params[0];
            QuarryMinderDatabaseHelper dbHelper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
            boolean bSuccess = dbHelper.insertOrUpdateSettingsRecord(settingsToUpdate);

            Bundle bundle = new Bundle();
            bundle.putBoolean("success", bSuccess);
            bundle.putParcelable("settings", settingsToUpdate);
            return bundle;
        }
        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            if (!bundle.getBoolean("success")) {
                if (dbWriteRetries < 3) {
                    dbWriteRetries++;
                    writeSettingsToDb((QuarryMinderSettingsData) bundle.getParcelable("settings"));
                } else {
                    mainActivity.showOkDialogCatastrophicFailure(R.string.settingsDbWriteFailure);
                }
            } else {
                dbWriteRetries = 0;
            }
        }

    }
    private void alertIfDeliveriesAddedRemovedCurrentDate(QuarryMinderDeliveryListSyncData deliveriesAddedRemoved) {
        // Only unpaused jobs on the day shown can raise the alert, and not on the first load.
        if (deliveriesAddedRemoved.wasDeliveryListEmptyBefore) return;

        boolean bShow = false;
        ArrayList<QuarryMinderDeliveryData> changed = new ArrayList<>(deliveriesAddedRemoved.added);
        changed.addAll(deliveriesAddedRemoved.removed);
        for (QuarryMinderDeliveryData d : changed) {
            if (!d.IsPaused && Utils.areDatesEqual(d.DeliveryDate, deliveryDate)) {
                bShow = true;
                break;
            }
        }
        if (bShow) {
            showConfirmationMessage(R.string.DeliveryListChanged, ConfirmationMessageType.DELIVERYLIST_CHANGED);
        }
    }
    /**
     * Rebuilds the in-memory list from the database (today onwards) and hands the fresh copy of
     * the open job to its screen. If the day shown has no jobs, the earliest day that has some is
     * shown instead.
     */
    private QuarryMinderDeliveryListSyncData syncDeliveryListWithDeviceDeliveries() {
        QuarryMinderDatabaseHelper dbHelper = QuarryMinderDatabaseHelper.getInstance(getBaseContext());
        deliveryDates = dbHelper.getDistinctDeliveryDates(getVehicleReg(), getProductName());
        boolean isDeliveryDate = false;
        Date earliestDeliveryDate = null;
        for (Date date : deliveryDates) {
            if (earliestDeliveryDate == null || Utils.IsDateBefore(date, earliestDeliveryDate)) {
                earliestDeliveryDate = date;
            }
            if (Utils.areDatesEqual(date, deliveryDate))
                isDeliveryDate = true;
        }
        if (!isDeliveryDate) {
            deliveryDate = earliestDeliveryDate;
        }
        if (deliveryDate == null) {
            deliveryDate = new Date();
        }

        QuarryMinderDeliveryListData deliveryList = dbHelper.getDeliveryRecords(getVehicleReg(), getProductName(), new Date(), null);
        QuarryMinderDeliveryListSyncData syncData = syncDeliveryListWithDeliveries(deliveryList);
        if (mainActivity.isUserInAQuarryMinderDelivery()) {
            QuarryMinderDeliveryData currDelivery = deliveryList.getDeliveryById(deliveryFragment.getDelivery().DeliveryId);
            if (currDelivery != null) {
                deliveryFragment.setDelivery(currDelivery);
                deliveryFragment.handleDeliveryInstruction(false);
            }
        }
        return syncData;
    }
    private QuarryMinderDeliveryListSyncData syncDeliveryListWithDeliveries(QuarryMinderDeliveryListData deliveryList) {
        QuarryMinderDeliveryListSyncData deliveriesAddedRemoved = new QuarryMinderDeliveryListSyncData();
        deliveriesAddedRemoved.wasDeliveryListEmptyBefore = deliveryListData.size() == 0;
        // Removals are collected first, because removing while iterating would throw.
        for (QuarryMinderDeliveryData delivery : deliveryListData) {
            if (deliveryList.getDeliveryById(delivery.DeliveryId) == null) {
                deliveriesAddedRemoved.removed.add(delivery);
            }
        }
        for (QuarryMinderDeliveryData delivery : deliveriesAddedRemoved.removed) {
            removeFromDeliveryList(delivery.DeliveryId);
        }
        for (QuarryMinderDeliveryData newItem : deliveryList) {
            // The database has no cancelled flag, so it is carried over from the list.
            QuarryMinderDeliveryData oldItem = deliveryListData.getDeliveryById(newItem.DeliveryId);
            newItem.IsCancelled = oldItem != null && oldItem.IsCancelled;
            if (addOrUpdateDelivery(newItem)) {
                deliveriesAddedRemoved.added.add(newItem);
            }
        }
        return deliveriesAddedRemoved;
    }
    private AlertDialog.Builder getOkDialog(int resourceId) {
        // Returns null once the activity is destroyed; the caller's catch absorbs it.
        if (mainActivity.isDestroyed())
            return null;
        final AlertDialog.Builder okDialog = new AlertDialog.Builder(mainActivity);
        okDialog.setTitle(R.string.okTitle);
        okDialog.setMessage(resourceId);
        okDialog.setIcon(R.drawable.information_24);
        // OK is the only way out, because it is what clears the remembered message.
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
    private enum ConfirmationMessageType {
        NONE, DELIVERYLIST_CHANGED, DELIVERY_PAUSED
    }

    //region Demo data

    /**
     * QM123 gets two deliveries (own and external quarry) and a muckaway today and a haulage and a
     * day work job tomorrow, BAG123 two runs of bagged deliveries today, SKIP123 a skip delivery,
     * collection and exchange today. A skip job's site is its pickup, as its screens show it.
     */
    private QuarryMinderDeliveryListData getMockDeliveryList() {
        deliveryDates = new HashSet<>();
        QuarryMinderDeliveryListData list = new QuarryMinderDeliveryListData();
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        QuarryMinderDeliveryData d;
        switch (mainActivity.demoMode) {
            case BAG:
                for (int i = 1; i <= 5; i++) {
                    d = getMockDelivery(200 + i, 0, today, 7 + i, i <= 3 ? i : i - 3, "Bulk bags", 0, "bag", false);
                    d.RunNumber = i <= 3 ? 1 : 2;
                    d.DropoffName = "Drop " + i;
                    d.DropoffAddress = i + " Example Street\nSampletown";
                    d.Products.add(getMockProduct(21, "Bulk bag - 20mm gravel", "bag", 2, ProductData.JobDirections.Dropoff, 600000 + i, 0, ""));
                    d.Products.add(getMockProduct(22, "Bulk bag - sharp sand", "bag", 1, ProductData.JobDirections.Dropoff, 600000 + i, 0, ""));
                    list.add(d);
                }
                break;
            case SKIP:
                // Type 1 is a skip (2 would be a bin).
                allSkipIdentifiers = new SkipIdentifierListData();
                for (int i = 1; i <= 6; i++) {
                    allSkipIdentifiers.add(new SkipIdentifierData(1, 1, "S10" + i));
                }
                for (int i = 1; i <= 3; i++) {
                    d = getMockDelivery(300 + i, 0, today, 7 + 2 * i, i, "8 yard skip", 1, "skip", true);
                    d.SkipJobTypeId = i;
                    if (i != 2) {
                        d.Products.add(getMockProduct(31, "8 yard skip - empty", "skip", 1, ProductData.JobDirections.Dropoff, 0, 1, "S101,S102,S103"));
                    }
                    if (i != 1) {
                        d.Products.add(getMockProduct(32, "8 yard skip - general waste", "skip", 1, ProductData.JobDirections.Pickup, 0, 1, "S104,S105,S106"));
                    }
                    list.add(d);
                }
                break;
            default:
                d = getMockDelivery(101, 0, today, 8, 1, "20mm Limestone", 20, "tonne", false);
                d.TicketId = 500101;
                d.TareWeight = 12500;
                d.GrossWeight = 32500;
                list.add(d);
                d = getMockDelivery(102, 0, today, 10, 2, "Type 1 Sub-base", 18, "tonne", false);
                d.OwnQuarry = false;
                d.PickupName = "Beta Quarry";
                list.add(d);
                d = getMockDelivery(103, 1, today, 13, 3, "Non Haz Muck", 16, "tonne", true);
                d.TicketId = 500103;
                d.ProductId = 11;
                d.ProductEWCCode = "17 05 04";
                d.WTSRef = "WTS-0103";
                d.SitePermitNumber = "EPR/AB1234";
                d.AvailChangeProducts.add(getMockChangeProduct(11, "Non Haz Muck", "17 05 04"));
                d.AvailChangeProducts.add(getMockChangeProduct(12, "Hardcore", "17 01 07"));
                list.add(d);
                d = getMockDelivery(104, 2, tomorrow, 9, 1, "Sharp Sand", 20, "tonne", false);
                d.PickupName = "Gamma Sand Pit";
                list.add(d);
                d = getMockDelivery(105, 3, tomorrow, 13, 2, "Day work - excavation", 0, "", true);
                list.add(d);
                break;
        }
        return list;
    }
    /**
     * With siteFirst the customer's site is the pickup and the quarry the drop-off, as for
     * muckaway, skip and day work; otherwise the load goes from the quarry to the site.
     */
    private QuarryMinderDeliveryData getMockDelivery(int id, int deliveryTypeId, Calendar day, int hour, int number,
                                                     String product, int quantity, String quantityType, boolean siteFirst) {
        QuarryMinderDeliveryData d = new QuarryMinderDeliveryData();
        d.DeliveryId = id;
        // The parcel carries DeliveryTypeId, so it is set along with the enum.
        d.DeliveryTypeId = deliveryTypeId;
        d.DeliveryType = QuarryMinderDeliveryData.DeliveryTypes.getFromValue(deliveryTypeId);
        d.DeliveryDate = setTime(day, hour);
        d.DeliveryNumber = number;
        d.RequestedTime = String.format(Locale.ENGLISH, "%02d:00", hour);
        d.Product = product;
        d.Quantity = quantity;
        d.QuantityType = quantityType;
        d.OwnQuarry = true;
        d.TruckType = "8 Wheel Tipper";
        d.Haulier = "Example Haulage Ltd";
        d.WCNumber = "CBDU12345";
        d.CustomerName = "Alpha Groundworks Company";
        d.FreeWaitTime = 20;
        String[] quarry = {"Example Quarry", "Quarry Lane\nSampletown", "ZZ9 9QQ"};
        String[] site = {"Alpha Groundworks site", "1 Example Street\nSampletown", "ZZ1 1AA"};
        String[] pickup = siteFirst ? site : quarry;
        String[] dropoff = siteFirst ? quarry : site;
        d.PickupName = pickup[0];
        d.PickupAddress = pickup[1];
        d.PickupPostcode = pickup[2];
        d.PickupLatitude = siteFirst ? 52.2 : 52.1;
        d.PickupLongitude = siteFirst ? -1.4 : -1.5;
        d.DropoffName = dropoff[0];
        d.DropoffAddress = dropoff[1];
        d.DropoffPostcode = dropoff[2];
        d.DropoffLatitude = siteFirst ? 52.1 : 52.2;
        d.DropoffLongitude = siteFirst ? -1.5 : -1.4;
        if (siteFirst) {
            d.PickupContactName = "Alex";
            d.PickupContactNumber = "01632 960001";
        } else {
            d.DropoffContactName = "Alex";
            d.DropoffContactNumber = "01632 960001";
        }
        deliveryDates.add(Utils.stripTimeOffDate(d.DeliveryDate));
        return d;
    }
    private ProductData getMockProduct(int productId, String description, String quantityType, int requestedQty,
                                       ProductData.JobDirections direction, int ticketId, int skipTypeId, String validIdentifiers) {
        ProductData p = new ProductData();
        p.ProductId = productId;
        p.ProductDesc = description;
        p.QuantityType = quantityType;
        p.RequestedQty = requestedQty;
        p.setJobDirection(direction);
        p.TicketId = ticketId;
        p.SkipTypeId = skipTypeId;
        p.SkipTypeType = skipTypeId == 0 ? 0 : 1;
        p.Identifier = "";
        p.setValidIdentifiers(validIdentifiers);
        return p;
    }
    private QuarryMinderChangeProductData getMockChangeProduct(int id, String description, String ewcCode) {
        QuarryMinderChangeProductData product = new QuarryMinderChangeProductData();
        product.Id = id;
        product.Description = description;
        product.EWCCode = ewcCode;
        return product;
    }
    private Date setTime(Calendar c, int hour) {
        // Works on a copy, so the caller's calendar keeps its time for the next job.
        Calendar c2 = Calendar.getInstance();
        c2.setTime(c.getTime());
        c2.set(Calendar.HOUR_OF_DAY, hour);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        return c2.getTime();
    }

    //endregion
}
