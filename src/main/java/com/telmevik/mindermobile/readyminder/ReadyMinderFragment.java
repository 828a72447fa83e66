/*
 * Runs a ready-mix delivery screen around one shared field, mDelivery, which is null while no
 * ticket is shown. onResume registers a local broadcast receiver and arms a repeating check. Each
 * check runs CheckForDeliveryTask off the main thread and passes its answer to deliveryReceived,
 * which shows, refreshes or clears the ticket, or hands a multi-drop run to the activity. The two
 * buttons read their own labels to pick a yes/no confirmation, and an accepted one stamps a time
 * and goes through setStatus, which queues the change, redraws and resets navigation. Signature
 * and notes dialogs answer through the receiver, office messages arrive through handleMessage, and
 * onPause unregisters the receiver and stops the polling.
 */
package com.telmevik.mindermobile.readyminder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.CoreDeliveryRequest;
import com.telmevik.mindermobile.core.CoreFunctionsHandler;
import com.telmevik.mindermobile.core.CoreMobileMessage;
import com.telmevik.mindermobile.core.DriverNotesFragment;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.RestWebServiceHandler;
import com.telmevik.mindermobile.core.RestWebServiceResult;
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropBinData;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropData;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDropBinData;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDropData;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropProductData;

import java.util.Date;

/**
 * The ReadyMinder screen. It polls CheckForDelivery for the truck's current ticket, hands a
 * multi-drop run over to MainActivity, and walks a single ticket through its statuses with the
 * signature dialogs. Each change is queued with ReadyMinderDatabaseHelper, and the data service
 * uploads the queue.
 */
public class ReadyMinderFragment extends Fragment implements CoreFunctionsHandler {

    /**
     * One tag for every dialog fragment shown from this screen, so closeDialogs can find whichever
     * one is open with a single lookup.
     */
    private static final String DIALOG_TAG = "readyMinderDialog";
    // One minute, whether waiting for a ticket or on one. Messages ask for a poll at once.
    private static final long POLL_INTERVAL = 60000;

    /**
     * Vehicle, driver and product are sent with every delivery check and every queued update;
     * vehicle and driver are also printed on the delivery note.
     */
    private String vehicle;
    /**
     * Used here only to pick the demo answer: a value that maps to a multi-drop type gives a
     * multi-drop run.
     */
    private int vehicleTypeInt;
    private String driver;
    private String product;
    /**
     * Printing is offered only when this maps to a printer type other than PrinterTypes.NONE.
     */
    private int printerType;
    /**
     * When on, the site steps gain a health and safety signature before unloading; the terms text
     * below is what the terms dialog shows.
     */
    private boolean useHealthAndSafety;
    private String healthAndSafetyTerms;
    private boolean defaultSignatureNames;
    /**
     * Root address that "/api/ReadyMinder/CheckForDelivery" is appended to.
     */
    private String baseServiceUrl;
    /**
     * Milliseconds before the first check after each resume; the repeating interval after that is
     * POLL_INTERVAL.
     */
    private int initialDeliveryCheckDelay;
    /**
     * When on, checks answer with made-up data and writes skip the database.
     */
    private boolean demoMode;

    /**
     * Most handlers below dereference this without a null check, so they rely on a ticket being on
     * screen when they run.
     */
    private ReadyMinderDeliveryData mDelivery;
    /**
     * Null until CheckForDelivery has answered with a ticket; while null, the header image is
     * requested.
     */
    private String mDeliveryNoteHeaderImage;

    /**
     * Given every new or refreshed ticket so the tab pages show the same object as this screen.
     */
    private ReadyMinderTabPagerAdapter mPagerAdapter;
    private TabLayout uiTabs;
    private ViewPager uiTabsPager;
    private View uiWaitingForDelivery;
    private View uiDeliverySection;
    private TextView uiCurrentTicket;
    private TextView uiDeliveryStatus;
    private TextView uiTimeLeftPlant;
    private TextView uiTimeArrivedOnSite;
    private TextView uiTimeBeginUnload;
    private TextView uiTimeEndUnload;
    private TextView uiTimeLeftSite;
    private Button uiDeliveryButtonNext;
    private Button uiDeliveryButtonFunction;

    /**
     * Non-null means a check is scheduled; pollForDelivery uses it as its guard and onPause sets
     * it back to null.
     */
    private Handler mPollHandler;
    /**
     * The one runnable reposts itself, so removing it from the handler stops the whole chain.
     */
    private DeliveryCheckRunnable mDeliveryCheckRunnable;
    /**
     * Non-null while a check is in flight; refreshDelivery starts no second one until
     * onPostExecute clears it.
     */
    private CheckForDeliveryTask mTask;
    /**
     * Shared by all write tasks, not per write: it counts consecutive failures and returns to 0 on
     * any success.
     */
    private int dbWriteRetries = 0;
    /**
     * A new receiver is built on each resume and the same instance is unregistered on the
     * following pause.
     */
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Records which confirmation dialog is open so that it is shown again after recreation.
     */
    private enum ConfirmationDialogType { NONE, LEFT_PLANT, ARRIVE_AT_SITE, BEGIN_UNLOAD, END_UNLOAD, REJECT, LEFT_SITE, ARRIVED_PLANT, HANDS_TERMS }
    /**
     * Saved with the instance state, so a confirmation open during rotation is shown again by
     * onCreateView.
     */
    private ConfirmationDialogType mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
    /**
     * The AlertDialog now on screen, kept so closeDialogs can cancel it.
     */
    private AlertDialog lastDialogDisplayed = null;

    /**
     * Label and time of the last tap let isClickRefused drop a second tap on the same label.
     */
    private String mLastClickButtonText = "";
    private long mLastClickTime = 0;

    public ReadyMinderFragment() {
    }

    /**
     * The ticket on screen, or null while waiting for one.
     */
    public Integer getDeliveryId() {
        // ScheduleId is boxed into the Integer, so callers can tell no ticket (null) from a
        // ticket.
        return mDelivery == null ? null : mDelivery.ScheduleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are those MainActivity.loadAppProductModule puts in the bundle.
        Bundle args = getArguments();
        // Missing int or boolean keys read as 0 or false, and missing strings as null.
        vehicle = args.getString("vehicle");
        vehicleTypeInt = args.getInt("vehicleTypeInt");
        driver = args.getString("driver");
        product = args.getString("product");
        printerType = args.getInt("printerType");
        useHealthAndSafety = args.getBoolean("useHealthAndSafety");
        healthAndSafetyTerms = args.getString("healthAndSafetyTerms");
        defaultSignatureNames = args.getBoolean("defaultSignatureNames");
        baseServiceUrl = args.getString("baseServiceUrl");
        initialDeliveryCheckDelay = args.getInt("initialDeliveryCheckDelay");
        // Any demo mode other than NONE counts as demo here.
        demoMode = ((MainActivity) getActivity()).demoMode != MainActivity.DemoMode.NONE;

        // Only a recreated fragment restores the ticket, the header image and the open
        // confirmation; a fresh one starts with no ticket.
        if (savedInstanceState != null) {
            mDelivery = savedInstanceState.getParcelable("delivery");
            mDeliveryNoteHeaderImage = savedInstanceState.getString("deliveryNoteHeaderImage");
            // Null if the key is missing, which is why onCreateView checks for null as well as
            // NONE.
            mConfirmationDialogTypeShown = (ConfirmationDialogType) savedInstanceState.getSerializable("confirmationDialogTypeShown");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_readyminder, container, false);

        uiWaitingForDelivery = view.findViewById(R.id.waiting_for_delivery);
        uiDeliverySection = view.findViewById(R.id.delivery_section);
        uiCurrentTicket = (TextView) view.findViewById(R.id.current_ticket);
        uiDeliveryStatus = (TextView) view.findViewById(R.id.delivery_status);
        uiTimeLeftPlant = (TextView) view.findViewById(R.id.time_left_plant);
        uiTimeArrivedOnSite = (TextView) view.findViewById(R.id.time_arrived_on_site);
        uiTimeBeginUnload = (TextView) view.findViewById(R.id.time_begin_unload);
        uiTimeEndUnload = (TextView) view.findViewById(R.id.time_end_unload);
        uiTimeLeftSite = (TextView) view.findViewById(R.id.time_left_site);
        uiDeliveryButtonNext = (Button) view.findViewById(R.id.button_next);
        uiDeliveryButtonFunction = (Button) view.findViewById(R.id.button_function);

        // The tab pages are children of this fragment, so they go when it is replaced.
        uiTabs = (TabLayout) view.findViewById(R.id.tabs);
        uiTabsPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The adapter is built on each view creation and given the ticket restored in onCreate, so
        // the tabs show it straight after recreation.
        mPagerAdapter = new ReadyMinderTabPagerAdapter(getChildFragmentManager(), getContext());
        mPagerAdapter.setDelivery(mDelivery);
        uiTabsPager.setAdapter(mPagerAdapter);
        uiTabs.setupWithViewPager(uiTabsPager);
        uiTabs.setTabMode(TabLayout.MODE_FIXED);
        uiTabs.setTabGravity(TabLayout.GRAVITY_FILL);

        // Both listeners call handlers that decide what to do from the button's current label,
        // which setActionButtons sets.
        uiDeliveryButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonNextClicked();
            }
        });
        uiDeliveryButtonFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonFunctionClicked();
            }
        });

        // The ticket section or the waiting view is chosen before any confirmation is reopened
        // over it.
        refreshDisplay();

        // Reopens the confirmation that was showing when the state was saved.
        if (mConfirmationDialogTypeShown != null && mConfirmationDialogTypeShown != ConfirmationDialogType.NONE) {
            showConfirmationDialog(mConfirmationDialogTypeShown);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts are received only while the screen
        // is resumed.
        registerReceiver();
        // The first check waits initialDeliveryCheckDelay ms; if a check is already scheduled the
        // call does nothing.
        pollForDelivery(initialDeliveryCheckDelay);
        // Navigation is set again from the ticket's status, since the activity may have been
        // elsewhere while paused.
        updateNavigation();
        ((MainActivity) getActivity()).refreshMenuOptionsVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops here, so it does not go on after a multi-drop run replaces this screen.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
        // Removing the runnable and nulling the handler also stops a run in progress from
        // rescheduling, because DeliveryCheckRunnable posts again only while the handler is
        // non-null.
        if (mPollHandler != null) {
            mPollHandler.removeCallbacks(mDeliveryCheckRunnable);
            mPollHandler = null;
        }
        // A cancelled task does not reach onPostExecute, so mTask is cleared here instead.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three keys are the ones onCreate reads back.
        outState.putParcelable("delivery", mDelivery);
        outState.putString("deliveryNoteHeaderImage", mDeliveryNoteHeaderImage);
        outState.putSerializable("confirmationDialogTypeShown", mConfirmationDialogTypeShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each action below carries the values one dialog collected; the receiver copies them onto
     * mDelivery, queues the change and redraws.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // These action names and extras are those the dialogs and the activity send.
        filter.addAction("READYMINDERHANDSFRAGMENTSAVED");
        filter.addAction("READYMINDERHANDSFRAGMENTVIEWTERMSCLICKED");
        filter.addAction("READYMINDERDELIVERYFRAGMENTSAVED");
        filter.addAction("READYMINDERREJECTFRAGMENTSAVED");
        filter.addAction("DRIVERNOTESSELECTED");
        filter.addAction("DRIVERNOTESFRAGMENTSAVED");

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "READYMINDERHANDSFRAGMENTSAVED":
                        // The health and safety dialog returns a name and a signature file path;
                        // once the name has a value the next button moves on to Begin Unload.
                        mDelivery.NameSignatureHealthAndSafety = intent.getStringExtra("nameSignatureHealthAndSafety");
                        mDelivery.SignatureHealthAndSafety = intent.getStringExtra("signatureHealthAndSafetyFilePath");
                        writeDeliveryUpdate();
                        refreshDisplay();
                        break;
                    case "READYMINDERHANDSFRAGMENTVIEWTERMSCLICKED":
                        ((MainActivity) getActivity()).hideKeyboard();
                        showConfirmationDialog(ConfirmationDialogType.HANDS_TERMS);
                        break;
                    case "READYMINDERDELIVERYFRAGMENTSAVED":
                        // Numbers the dialog did not send default to 0 and the authorised flag to
                        // false.
                        mDelivery.ReturnedConcreteCum = intent.getDoubleExtra("returnedConcreteCum", 0);
                        mDelivery.WaterAddedLitres = intent.getDoubleExtra("waterAddedLitres", 0);
                        mDelivery.WaterAddedAuthorised = intent.getBooleanExtra("waterAddedAuthorised", false);
                        mDelivery.NameSignatureDelivery = intent.getStringExtra("nameSignatureDelivery");
                        mDelivery.SignatureDelivery = intent.getStringExtra("signatureDeliveryFilePath");
                        // The site signature is stamped with the current location when one can be
                        // read; otherwise the earlier values are kept.
                        setSiteSignatureLocation();
                        writeDeliveryUpdate();
                        refreshDisplay();
                        break;
                    case "READYMINDERREJECTFRAGMENTSAVED":
                        mDelivery.NameSignatureRejected = intent.getStringExtra("nameSignatureRejected");
                        mDelivery.SignatureRejected = intent.getStringExtra("signatureRejectedFilePath");
                        mDelivery.ReturnedConcreteCum = intent.getDoubleExtra("returnedConcreteCum", 0);
                        // Setting this time makes the OnSite case of setActionButtons offer only
                        // Left Site.
                        mDelivery.TimeRejectedByClient = new Date();
                        setSiteSignatureLocation();
                        writeDeliveryUpdate();
                        refreshDisplay();
                        break;
                    case "DRIVERNOTESSELECTED":
                        // The notes dialog opens only with a ticket on screen, because it is
                        // filled from that ticket's notes.
                        if (mDelivery != null) {
                            showDialogDriverNotes();
                        }
                        break;
                    case "DRIVERNOTESFRAGMENTSAVED":
                        // No redraw follows, because none of the fields refreshDisplay shows
                        // change here.
                        mDelivery.DriverNotes = intent.getStringExtra("Notes");
                        mDelivery.DriverNotesPhoto = intent.getStringExtra("PhotoFilePath");
                        writeDeliveryUpdate();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }

    // ***********************************
    // Polling for the current ticket
    // ***********************************

    private void pollForDelivery(int initialDelay) {
        // Repeat calls are ignored while a handler exists. onPause clears it.
        if (mPollHandler != null) {
            return;
        }
        // The handler is created on the thread that calls onResume, so the checks start from that
        // thread.
        mPollHandler = new Handler();
        mDeliveryCheckRunnable = new DeliveryCheckRunnable();
        // Only the first run waits initialDelay; each run then posts itself again after
        // POLL_INTERVAL.
        mPollHandler.postDelayed(mDeliveryCheckRunnable, initialDelay);
    }

    private void refreshDelivery() {
        // A request made while a check is running is dropped.
        if (mTask == null) {
            // One task per check: an AsyncTask can be executed only once, so a new one is built
            // each time.
            mTask = new CheckForDeliveryTask();
            mTask.execute();
        }
    }

    private class DeliveryCheckRunnable implements Runnable {
        @Override
        public void run() {
            // The check starts first, then the next run is posted only if onPause has not cleared
            // the handler.
            refreshDelivery();
            if (mPollHandler != null) {
                mPollHandler.postDelayed(this, POLL_INTERVAL);
            }
        }
    }

    private class CheckForDeliveryTask extends AsyncTask<Void, Void, RestWebServiceResult> {
        /**
         * The activity is captured when the task is built, so the callbacks below do not look it
         * up again later.
         */
        private final MainActivity mainActivity = (MainActivity) getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Syncing feedback is turned on here and off in onPostExecute.
            mainActivity.setFeedbackSyncing(true);
        }

        @Override
        protected RestWebServiceResult doInBackground(Void... voids) {
            RestWebServiceResult result;
            // The demo answer returns before the completed-ticket check below, so ticket 1001
            // comes back on the next check after it is completed.
            if (demoMode) {
                result = new RestWebServiceResult();
                result.CallSuccessful = true;
                result.ResultSuccessful = true;
                result.ReturnObject = createDemoDelivery();
                return result;
            }

            // The last argument is true only while no header image answer has been kept; after the
            // first ticket it is always false.
            CoreDeliveryRequest params = new CoreDeliveryRequest(vehicle, driver, product, mDeliveryNoteHeaderImage == null);
            RestWebServiceHandler restHandler = new RestWebServiceHandler(baseServiceUrl);
            // The answer body is turned into a ReadyMinderDeliveryData, or ReturnObject is null
            // when there is none.
            result = restHandler.makeRestServiceCall("/api/ReadyMinder/CheckForDelivery", RestWebServiceHandler.RequestMethod.POST, params, ReadyMinderDeliveryData.class);

            // A ticket this device has completed stays hidden until its completion record expires.
            ReadyMinderDeliveryData delivery = (ReadyMinderDeliveryData) result.ReturnObject;
            // A zero or negative schedule id skips the database lookup; such an answer is treated
            // as no ticket in deliveryReceived anyway.
            if (delivery != null && delivery.ScheduleId > 0
                    && ReadyMinderDatabaseHelper.getInstance(mainActivity).isDeliveryCompleted(delivery.ScheduleId)) {
                result.ReturnObject = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(RestWebServiceResult result) {
            super.onPostExecute(result);
            // Cleared first so the next timer run or message can start another check.
            mTask = null;
            mainActivity.setFeedbackSyncing(false);
            // A call that never completed only flags the network error; the ticket on screen is
            // left as it is.
            if (!result.CallSuccessful) {
                mainActivity.setNetworkError();
                return;
            }
            mainActivity.setNetworkOk();
            // A 403 status logs the driver out and ends the handling here.
            if (result.StatusCode.equals("403")) {
                mainActivity.logOut();
                return;
            }
            // A call that completed but reports failure leaves the screen unchanged.
            if (result.ResultSuccessful) {
                deliveryReceived((ReadyMinderDeliveryData) result.ReturnObject);
            }
        }
    }

    /**
     * A multi-drop run goes to MainActivity. An answer without a schedule id means there is no
     * ticket. The ticket already on screen keeps the progress recorded on this device.
     */
    private void deliveryReceived(ReadyMinderDeliveryData delivery) {
        // A multi-drop run takes precedence even if the answer also holds a schedule id; this
        // screen is not updated.
        if (delivery != null && delivery.MultiDrop != null) {
            ((MainActivity) getActivity()).startRmMultiDropController(delivery.MultiDrop);
            return;
        }
        // A null answer or schedule id 0 clears a shown ticket; with nothing shown there is
        // nothing to do.
        if (delivery == null || delivery.ScheduleId == 0) {
            if (mDelivery != null) {
                clearDelivery();
            }
            return;
        }

        // The header image is asked for until a ticket comes; a ticket without one stops the asking.
        if (delivery.DeliveryNoteHeaderImage != null) {
            // Example: a first answer with image A keeps A; a later answer with null still gets A
            // copied on below. With no image ever sent, the value becomes "" and
            // CheckForDeliveryTask stops asking.
            mDeliveryNoteHeaderImage = delivery.DeliveryNoteHeaderImage;
        } else if (mDeliveryNoteHeaderImage == null) {
            mDeliveryNoteHeaderImage = "";
        }
        delivery.DeliveryNoteHeaderImage = mDeliveryNoteHeaderImage;
        // Gson fills StatusId only, so Status is set from it.
        delivery.SetStatus(delivery.StatusId);

        // The same ticket again keeps this device's progress and refreshes in place, with no tab
        // change and no call to bring the app forward; a different ticket replaces it through
        // setDelivery.
        if (mDelivery != null && mDelivery.ScheduleId == delivery.ScheduleId) {
            keepLocalProgress(mDelivery, delivery);
            mDelivery = delivery;
            mPagerAdapter.setDelivery(mDelivery);
            refreshDisplay();
            updateNavigation();
        } else {
            setDelivery(delivery);
        }
    }

    /**
     * Copies everything the driver records on this device from the shown ticket onto the server's
     * fresh copy, so a check does not overwrite local status, times, signatures, location, notes
     * or quantities with the server's values. The status is taken from the old StatusId, and the
     * other fields come from the server.
     */
    private void keepLocalProgress(ReadyMinderDeliveryData from, ReadyMinderDeliveryData to) {
        to.SetStatus(from.StatusId);
        to.IsPaused = from.IsPaused;
        to.Redirected = from.Redirected;
        to.TimeLeftPlant = from.TimeLeftPlant;
        to.TimeArrivedOnSite = from.TimeArrivedOnSite;
        to.TimeBeginUnload = from.TimeBeginUnload;
        to.TimeEndUnload = from.TimeEndUnload;
        to.TimeLeftSite = from.TimeLeftSite;
        to.TimeRejectedByClient = from.TimeRejectedByClient;
        to.NameSignatureHealthAndSafety = from.NameSignatureHealthAndSafety;
        to.NameSignatureDelivery = from.NameSignatureDelivery;
        to.NameSignatureRejected = from.NameSignatureRejected;
        to.SignatureHealthAndSafety = from.SignatureHealthAndSafety;
        to.SignatureDelivery = from.SignatureDelivery;
        to.SignatureRejected = from.SignatureRejected;
        to.SiteSignatureLatitude = from.SiteSignatureLatitude;
        to.SiteSignatureLongitude = from.SiteSignatureLongitude;
        to.ReturnedConcreteCum = from.ReturnedConcreteCum;
        to.WaterAddedLitres = from.WaterAddedLitres;
        to.WaterAddedAuthorised = from.WaterAddedAuthorised;
        to.DriverNotes = from.DriverNotes;
        to.DriverNotesPhoto = from.DriverNotesPhoto;
        to.DriverNotesPhotoChecksumSentToServer = from.DriverNotesPhotoChecksumSentToServer;
    }

    /**
     * A new ticket opens on the first tab and brings the app to the foreground so the driver sees
     * it.
     */
    private void setDelivery(ReadyMinderDeliveryData delivery) {
        mDelivery = delivery;
        mPagerAdapter.setDelivery(mDelivery);
        TabLayout.Tab tab = uiTabs.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
        refreshDisplay();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.bringMinderMobileToForeground();
        mainActivity.refreshMenuOptionsVisibility();
        updateNavigation();
    }

    /**
     * Empties the tabs and shows the waiting view, then tells the activity the truck has arrived
     * and updates its menu.
     */
    private void clearDelivery() {
        mDelivery = null;
        mPagerAdapter.clearDelivery();
        mPagerAdapter.notifyDataSetChanged();
        refreshDisplay();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.truckArrived();
        mainActivity.refreshMenuOptionsVisibility();
    }

    /**
     * Heads for the site while on route, and back to the next load's plant (or the plant) on
     * return. Otherwise there is no destination.
     */
    private void updateNavigation() {
        // With no ticket, or any status other than OnRoute and OnReturn, (0, 0) is passed to
        // truckOnRoute.
        double latitude = 0;
        double longitude = 0;
        if (mDelivery != null && mDelivery.GetStatus() == ReadyMinderDeliveryData.DeliveryStatus.OnRoute) {
            latitude = mDelivery.SiteLatitude;
            longitude = mDelivery.SiteLongitude;
        } else if (mDelivery != null && mDelivery.GetStatus() == ReadyMinderDeliveryData.DeliveryStatus.OnReturn) {
            // Example: on return with NextLoadFrom set, the coordinates are NextLoadFromLatitude
            // and NextLoadFromLongitude; with it empty, the plant's.
            boolean nextLoadFrom = Utils.stringHasValue(mDelivery.NextLoadFrom);
            latitude = nextLoadFrom ? mDelivery.NextLoadFromLatitude : mDelivery.PlantLatitude;
            longitude = nextLoadFrom ? mDelivery.NextLoadFromLongitude : mDelivery.PlantLongitude;
        }
        ((MainActivity) getActivity()).truckOnRoute(latitude, longitude);
    }

    // ***********************************
    // Display and status steps
    // ***********************************

    private void refreshDisplay() {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Exactly one of the waiting view and the ticket section is visible.
        uiWaitingForDelivery.setVisibility(mDelivery == null ? View.VISIBLE : View.GONE);
        uiDeliverySection.setVisibility(mDelivery == null ? View.GONE : View.VISIBLE);
        if (mDelivery == null) {
            // The next-load text in the activity is cleared whenever there is no ticket.
            mainActivity.setNextLoadFromText(null, null);
            return;
        }

        uiCurrentTicket.setText(mDelivery.TicketNum);
        uiDeliveryStatus.setText(mDelivery.getDeliveryStatusText());
        uiTimeLeftPlant.setText(Utils.getFormattedTime(mDelivery.TimeLeftPlant));
        uiTimeArrivedOnSite.setText(Utils.getFormattedTime(mDelivery.TimeArrivedOnSite));
        uiTimeBeginUnload.setText(Utils.getFormattedTime(mDelivery.TimeBeginUnload));
        uiTimeEndUnload.setText(Utils.getFormattedTime(mDelivery.TimeEndUnload));
        uiTimeLeftSite.setText(Utils.getFormattedTime(mDelivery.TimeLeftSite));
        // The label is shown only when NextLoadFrom has a value; otherwise both label and value go
        // to the activity as null.
        mainActivity.setNextLoadFromText(Utils.stringHasValue(mDelivery.NextLoadFrom) ? getString(R.string.rmNextLoadFromLabel) : null, mDelivery.NextLoadFrom);
        setActionButtons();
    }

    /**
     * Left plant, arrive at site, (health and safety), begin unload, end unload, delivery
     * signature, left site, arrived at plant. Reject replaces the unloading steps on site.
     */
    private void setActionButtons() {
        // A label left empty hides its button, so any status not listed in the switch shows no
        // step button at all.
        String nextButtonLabel = "";
        String functionButtonLabel = "";

        switch (mDelivery.GetStatus()) {
            case Pending:
            case Loading:
                nextButtonLabel = getString(R.string.rmButtonLeftPlant);
                break;
            case OnRoute:
                functionButtonLabel = getString(R.string.ArriveAtSiteButtonLabel);
                break;
            case OnSite:
                // After a rejection the only next step on site is Left Site, and the function
                // button stays free for printing.
                if (mDelivery.TimeRejectedByClient != null) {
                    nextButtonLabel = getString(R.string.rmButtonLeftSite);
                    break;
                }
                functionButtonLabel = getString(R.string.buttonFunctionRejectDelivery);
                // With health and safety on, the next button's Get Signature opens the health and
                // safety form until it is signed.
                if (useHealthAndSafety && !Utils.stringHasValue(mDelivery.NameSignatureHealthAndSafety)) {
                    // Example with health and safety on: unsigned, Get Signature; signed with no
                    // begin time, Begin Unload; begun, End Unload.
                    nextButtonLabel = getString(R.string.buttonNextGetSignature);
                } else if (mDelivery.TimeBeginUnload == null) {
                    nextButtonLabel = getString(R.string.buttonNextBeginUnload);
                } else {
                    nextButtonLabel = getString(R.string.buttonNextEndUnload);
                }
                break;
            case OnSiteUnloaded:
                // Once unloaded, the function button offers Get Signature (opening the delivery
                // dialog) until a delivery signature file exists, then the next button offers Left
                // Site.
                if (Utils.stringHasValue(mDelivery.SignatureDelivery)) {
                    nextButtonLabel = getString(R.string.rmButtonLeftSite);
                } else {
                    functionButtonLabel = getString(R.string.buttonNextGetSignature);
                }
                break;
            case OnReturn:
                nextButtonLabel = getString(R.string.rmButtonArrivedAtPlant);
                break;
        }

        // A signed delivery note can be printed until the truck is back at the plant.
        if (functionButtonLabel.isEmpty() && Utils.stringHasValue(mDelivery.SignatureDelivery)
                && MainActivity.PrinterTypes.getFromValue(printerType) != MainActivity.PrinterTypes.NONE) {
            functionButtonLabel = getString(R.string.buttonFunctionPrintDeliveryNote);
        }

        uiDeliveryButtonNext.setText(nextButtonLabel);
        uiDeliveryButtonNext.setVisibility(nextButtonLabel.isEmpty() ? View.GONE : View.VISIBLE);
        uiDeliveryButtonFunction.setText(functionButtonLabel);
        uiDeliveryButtonFunction.setVisibility(functionButtonLabel.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A second tap on a button with the same label within 2 s is ignored, and nothing is done
     * while the office has paused the delivery.
     */
    private boolean isClickRefused(String label) {
        // Example: Begin Unload tapped at 10.0 s and again at 11.5 s is dropped; a tap at 12.1 s,
        // or on another label, goes through.
        if (mLastClickButtonText.equals(label) && SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return true;
        }
        // The tap is recorded before the pause check, so a refused tap on a paused ticket also
        // blocks a repeat within 2 s.
        mLastClickButtonText = label;
        mLastClickTime = SystemClock.elapsedRealtime();

        if (mDelivery.IsPaused) {
            ((MainActivity) getActivity()).showToast("Cannot perform action as job is paused.");
            return true;
        }
        return false;
    }

    private void deliveryButtonNextClicked() {
        // The action is chosen by comparing the shown label with the same string resources
        // setActionButtons used.
        String label = uiDeliveryButtonNext.getText().toString().trim();
        if (isClickRefused(label)) {
            return;
        }

        if (label.equals(getString(R.string.rmButtonLeftPlant))) {
            showConfirmationDialog(ConfirmationDialogType.LEFT_PLANT);
        } else if (label.equals(getString(R.string.buttonNextGetSignature))) {
            // On the next button Get Signature means the health and safety form; on the function
            // button the same label opens the delivery signature dialog.
            showDialogHealthAndSafety();
        } else if (label.equals(getString(R.string.buttonNextBeginUnload))) {
            showConfirmationDialog(ConfirmationDialogType.BEGIN_UNLOAD);
        } else if (label.equals(getString(R.string.buttonNextEndUnload))) {
            showConfirmationDialog(ConfirmationDialogType.END_UNLOAD);
        } else if (label.equals(getString(R.string.rmButtonLeftSite))) {
            showConfirmationDialog(ConfirmationDialogType.LEFT_SITE);
        } else if (label.equals(getString(R.string.rmButtonArrivedAtPlant))) {
            showConfirmationDialog(ConfirmationDialogType.ARRIVED_PLANT);
        }
    }

    private void deliveryButtonFunctionClicked() {
        String label = uiDeliveryButtonFunction.getText().toString().trim();
        if (isClickRefused(label)) {
            return;
        }

        // A label that matches none of these does nothing.
        if (label.equals(getString(R.string.buttonNextArriveAtSite))) {
            showConfirmationDialog(ConfirmationDialogType.ARRIVE_AT_SITE);
        } else if (label.equals(getString(R.string.buttonFunctionRejectDelivery))) {
            showConfirmationDialog(ConfirmationDialogType.REJECT);
        } else if (label.equals(getString(R.string.buttonNextGetSignature))) {
            showDialogDelivery();
        } else if (label.equals(getString(R.string.buttonFunctionPrintDeliveryNote))) {
            printDeliveryReceipt();
        }
    }

    private void showConfirmationDialog(final ConfirmationDialogType type) {
        // The terms view is tracked as a confirmation type so it too is restored, but it is its
        // own dialog with no yes/no.
        if (type == ConfirmationDialogType.HANDS_TERMS) {
            showDialogHealthAndSafetyTerms();
            return;
        }

        int question;
        switch (type) {
            case LEFT_PLANT:
                question = R.string.rmConfirmationQuestionLeftPlant;
                break;
            case ARRIVE_AT_SITE:
                question = R.string.confirmationQuestionArriveSite;
                break;
            case BEGIN_UNLOAD:
                question = R.string.confirmationQuestionBeginUnload;
                break;
            case END_UNLOAD:
                question = R.string.confirmationQuestionEndUnload;
                break;
            case REJECT:
                question = R.string.confirmationQuestionRejectLoad;
                break;
            case LEFT_SITE:
                question = R.string.rmConfirmationQuestionLeftSite;
                break;
            // ARRIVED_PLANT is the one remaining type that reaches here.
            default:
                question = R.string.rmConfirmationQuestionArrivedAtPlant;
                break;
        }

        AlertDialog.Builder builder = getYesNoDialog(question);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both yes and cancel reset the tracking, so a closed dialog is not reshown after
                // recreation.
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
                lastDialogDisplayed = null;
                confirmationAccepted(type);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
                lastDialogDisplayed = null;
            }
        });
        // Set before show() so that a state save while the dialog is open restores it.
        mConfirmationDialogTypeShown = type;
        lastDialogDisplayed = builder.show();
    }

    private void confirmationAccepted(ConfirmationDialogType type) {
        // One timestamp per accepted step, taken when the driver says yes.
        Date now = new Date();
        switch (type) {
            case LEFT_PLANT:
                mDelivery.TimeLeftPlant = now;
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.OnRoute);
                break;
            case ARRIVE_AT_SITE:
                mDelivery.TimeArrivedOnSite = now;
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.OnSite);
                break;
            case BEGIN_UNLOAD:
                mDelivery.TimeBeginUnload = now;
                // The status stays OnSite; the change that matters is TimeBeginUnload, which turns
                // the next button into End Unload.
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.OnSite);
                break;
            case END_UNLOAD:
                mDelivery.TimeEndUnload = now;
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.OnSiteUnloaded);
                break;
            case REJECT:
                // Reject only opens the reject dialog; the rejection time is set when that
                // dialog's result arrives.
                showDialogReject();
                break;
            case LEFT_SITE:
                mDelivery.TimeLeftSite = now;
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.OnReturn);
                break;
            case ARRIVED_PLANT:
                // The stamp completes the ticket: the write also records it as completed, which
                // keeps it off this screen.
                mDelivery.TimeArrivedPlant = now;
                // The AtPlant status is queued before clearDelivery empties the screen.
                setStatus(ReadyMinderDeliveryData.DeliveryStatus.AtPlant);
                clearDelivery();
                break;
        }
    }

    /**
     * Every status change is queued, shown and reflected in navigation in this order.
     */
    private void setStatus(ReadyMinderDeliveryData.DeliveryStatus status) {
        mDelivery.SetStatus(status);
        writeDeliveryUpdate();
        refreshDisplay();
        updateNavigation();
    }

    private AlertDialog.Builder getYesNoDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(message);
        builder.setIcon(R.drawable.question_mark_24);
        // cancel() rather than dismiss(), so No runs the caller's cancel listener.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder;
    }

    // ***********************************
    // Dialogs
    // ***********************************

    /**
     * The signatory name offered is the one already given, else the site contact, and only when
     * default signature names are on.
     */
    private Bundle getDialogArgs(String existingName) {
        // Example with defaults on: no name yet and site contact Alex gives Alex; a name already
        // signed is offered again instead. With defaults off the name is null.
        String defaultSignatureName = null;
        if (defaultSignatureNames) {
            defaultSignatureName = Utils.stringHasValue(existingName) ? existingName : mDelivery.SiteContact;
        }
        Bundle args = new Bundle();
        // Each signature dialog gets the ticket itself plus the name to prefill.
        args.putParcelable("delivery", mDelivery);
        args.putString("defaultSignatureName", defaultSignatureName);
        return args;
    }

    private void showDialogHealthAndSafety() {
        // The health and safety, delivery and reject dialogs are all fragments shown under
        // DIALOG_TAG, and each reports back through a broadcast the receiver handles.
        ReadyMinderHealthAndSafetyFragment dialog = ReadyMinderHealthAndSafetyFragment.newInstance(getDialogArgs(mDelivery.NameSignatureHealthAndSafety));
        dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    private void showDialogHealthAndSafetyTerms() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.healthAndSafetyDialogTitle);
        // The terms text comes from the fragment's arguments, and the dialog cannot be dismissed
        // except by its button.
        builder.setMessage(healthAndSafetyTerms);
        builder.setIcon(R.drawable.information_24);
        builder.setCancelable(false);
        // Closing the terms goes back to the health and safety form.
        builder.setPositiveButton(R.string.healthAndSafetyTermsClose, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
                lastDialogDisplayed = null;
                // Reopens the health and safety form with the name already signed, if any.
                showDialogHealthAndSafety();
            }
        });
        mConfirmationDialogTypeShown = ConfirmationDialogType.HANDS_TERMS;
        lastDialogDisplayed = builder.show();
    }

    private void showDialogDelivery() {
        ReadyMinderDeliveryFragment dialog = ReadyMinderDeliveryFragment.newInstance(getDialogArgs(mDelivery.NameSignatureDelivery));
        dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    private void showDialogReject() {
        ReadyMinderRejectFragment dialog = ReadyMinderRejectFragment.newInstance(getDialogArgs(mDelivery.NameSignatureRejected));
        dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    private void showDialogDriverNotes() {
        DriverNotesFragment dialog = DriverNotesFragment.newInstance(mDelivery.DriverNotes, mDelivery.DriverNotesPhoto);
        dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Closes whatever confirmation or dialog is open, so none is left acting on a cancelled
     * ticket.
     */
    private void closeDialogs() {
        // cancel() also runs the dialog's cancel listener where one is set.
        if (lastDialogDisplayed != null) {
            lastDialogDisplayed.cancel();
            lastDialogDisplayed = null;
        }
        mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
        // Any dialog fragment shown under DIALOG_TAG is dismissed as well.
        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    private void setSiteSignatureLocation() {
        Location location = getLocation();
        // Without a location the previous signature coordinates stay on the ticket.
        if (location != null) {
            mDelivery.SiteSignatureLatitude = location.getLatitude();
            mDelivery.SiteSignatureLongitude = location.getLongitude();
        }
    }

    /**
     * Returns null when no location is available; a toast says why.
     */
    private Location getLocation() {
        Location location = null;
        try {
            // Both a null result and a thrown exception end with null returned and a toast.
            location = Utils.getCurrentLocation(getContext());
            if (location == null) {
                ((MainActivity) getActivity()).showToast("Could not retrieve current location");
            }
        } catch (Exception ex) {
            ((MainActivity) getActivity()).showToast("Error retrieving location - " + ex.getMessage());
        }
        return location;
    }

    // ***********************************
    // Saving progress for upload
    // ***********************************

    private void writeDeliveryUpdate() {
        // Queues the ticket as it stands; the database work runs off the main thread.
        new WriteDeliveryUpdateTask().execute(mDelivery);
    }

    private class WriteDeliveryUpdateTask extends AsyncTask<ReadyMinderDeliveryData, Void, Boolean> {
        private final MainActivity mainActivity = (MainActivity) getActivity();
        private ReadyMinderDeliveryData delivery;

        @Override
        protected Boolean doInBackground(ReadyMinderDeliveryData... deliveries) {
            // Kept on the task so a retry writes the same ticket object again.
            delivery = deliveries[0];
            // Demo tickets are never queued for upload.
            if (demoMode) {
                return true;
            }
            // The database write's result decides whether to refresh, retry or fail.
            return ReadyMinderDatabaseHelper.getInstance(mainActivity).insertOrUpdateDeliveryUpdateRecord(delivery, vehicle, driver, product);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            // Example: a write fails, then succeeds on its first retry; the counter is back to 0
            // and a background refresh is triggered.
            if (isSuccessful) {
                dbWriteRetries = 0;
                mainActivity.triggerBackgroundDataRefresh();
            } else if (dbWriteRetries < 3) {
                // Up to three retries, then the failure dialog.
                dbWriteRetries++;
                // Four attempts in all: the first plus three retries, each a new task.
                new WriteDeliveryUpdateTask().execute(delivery);
            } else {
                // After three failed retries the counter stays at 3, so each later failure, even
                // for another write, goes straight to this dialog until a write succeeds.
                mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
            }
        }
    }

    // ***********************************
    // Office messages
    // ***********************************

    @Override
    public Result handleMessage(CoreMobileMessage message) {
        // Returning early leaves the result as constructed, and the message is not acknowledged.
        Result result = new Result();
        MainActivity mainActivity = (MainActivity) getActivity();
        // While another message is shown, or with no activity, the message waits.
        if (mainActivity == null || mainActivity.isCoreMobileMessageShown()) {
            return result;
        }

        CoreMobileMessage.MessageType messageType = message.getMessageType();
        // A dummy message from the menu is aimed at the ticket on screen.
        if (message.IsDummyMessage) {
            if (mDelivery == null) {
                mainActivity.showToast("A delivery must be in progress");
                return result;
            }
            // A dummy message takes the shown ticket's id, so the check below always treats it as
            // the current ticket.
            message.DeliveryId = mDelivery.ScheduleId;
            if (messageType == CoreMobileMessage.MessageType.Cancel) {
                message.MessageText = "The delivery has been cancelled.";
            } else if (messageType == CoreMobileMessage.MessageType.ChangeDetails) {
                message.MessageText = "The delivery details have changed.";
            }
        }

        // Stop, Resume, Cancel and Redirect need the ticket on screen; ChangeDetails and
        // DeliveriesChanged pass through even with no ticket, since they only start a check.
        boolean isCurrentDelivery = mDelivery != null && mDelivery.ScheduleId == message.DeliveryId;
        if (!isCurrentDelivery && (messageType == CoreMobileMessage.MessageType.Stop || messageType == CoreMobileMessage.MessageType.Resume
                || messageType == CoreMobileMessage.MessageType.Cancel || messageType == CoreMobileMessage.MessageType.Redirect)) {
            result.Success = false;
            result.ErrorMessage = "Delivery is not the current delivery";
            return result;
        }

        switch (messageType) {
            case Stop:
                // Pausing is queued and the trip cancelled; isClickRefused then blocks every step
                // until a Resume.
                mDelivery.IsPaused = true;
                writeDeliveryUpdate();
                mainActivity.cancelTrip();
                break;
            case Resume:
                mDelivery.IsPaused = false;
                writeDeliveryUpdate();
                updateNavigation();
                break;
            case Cancel:
                // The write records the cancelled ticket as completed.
                mDelivery.Cancelled = true;
                writeDeliveryUpdate();
                // Dialogs close before the ticket is cleared, so no signature dialog is left for a
                // ticket that is gone.
                closeDialogs();
                clearDelivery();
                break;
            case Redirect:
                // The flag is not written here; keepLocalProgress carries it onto the ticket the
                // new check brings, and later writes queue it.
                mDelivery.Redirected = true;
                mainActivity.cancelTrip();
                refreshDelivery();
                break;
            case ChangeDetails:
                // The trip is cancelled and a fresh check started; updateNavigation runs again
                // only if a different ticket arrives.
                mainActivity.cancelTrip();
                refreshDelivery();
                break;
            case DeliveriesChanged:
                refreshDelivery();
                break;
        }

        // Messages with text are acknowledged through the dialog, others at once.
        if (message.MessageText != null && !message.MessageText.trim().isEmpty()) {
            mainActivity.showMessageDialog(message, getString(R.string.dialogTitleMessageDeliveryNotice));
        } else {
            mainActivity.markMessageAsAcknowledged(message);
        }
        return result;
    }

    /**
     * Part of CoreFunctionsHandler along with handleMessage.
     */
    @Override
    public void handleEtaUpdate(long secondsToEta, int remainingTravelTime) {
        // ETA updates are not used here
    }

    // ***********************************
    // Delivery note
    // ***********************************

    private void printDeliveryReceipt() {
        // Offered only once SignatureDelivery has a value, so the signature image near the end
        // always has a file path; items print in the order they are added.
        ReceiptPrintout printout = new ReceiptPrintout(2);

        // The header image kept from CheckForDelivery goes first when there is one; "" from a
        // ticket sent without one prints nothing.
        if (Utils.stringHasValue(mDelivery.DeliveryNoteHeaderImage)) {
            printout.addImage(mDelivery.DeliveryNoteHeaderImage);
            printout.addBlankLine();
        }

        printout.addText(ReceiptPrintout.ItemType.Title, getString(R.string.printOutTitle), ReceiptPrintout.HorizontalAlignment.Centre);
        printout.addBlankLine();
        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutTaxInvoice));
        printout.addBlankLine();

        printout.addLabelledText(getString(R.string.printOutTicketNoLabel), mDelivery.TicketNum);
        printout.addLabelledText(getString(R.string.printOutTicketDateLabel), Utils.getFormattedDate(mDelivery.TicketDate).toString());
        printout.addLabelledText(getString(R.string.printOutVehicleLabel), vehicle);
        printout.addLabelledText(getString(R.string.printOutDriverLabel), driver);

        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutCustomerNameLabel));
        printout.addText(ReceiptPrintout.ItemType.Content, mDelivery.CustomerAccountName);
        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutSiteAddressLabel));
        // Each line of the site address with postcode becomes its own content line, splitting on
        // either \n or \r\n.
        for (String addressLine : mDelivery.getSiteAddressIncludingPostcode().split("\\r?\\n")) {
            printout.addText(ReceiptPrintout.ItemType.Content, addressLine);
        }
        printout.addLabelledText(getString(R.string.printOutContactLabel), mDelivery.SiteContact);
        printout.addLabelledText(getString(R.string.printOutTelNoLabel), mDelivery.SiteTelNum);
        printout.addLabelledText(getString(R.string.printOutAccountLabel), mDelivery.CustomerAccountCode);
        printout.addBlankLine();

        printout.addLabelledText(getString(R.string.printOutGradeLabel), mDelivery.Grade);
        printout.addLabelledText(getString(R.string.printOutAggregateSizeLabel), mDelivery.AggregateSize);
        printout.addLabelledText(getString(R.string.printOutCementTypeLabel), mDelivery.CementType);
        printout.addLabelledText(getString(R.string.printOutSlumpClassLabel), mDelivery.SlumpClass);
        printout.addLabelledText(getString(R.string.printOutSlumpLabel), mDelivery.Slump);
        printout.addLabelledText(getString(R.string.printOutMccLabel), mDelivery.MCC);
        // A customer cement content of "0" is left off.
        if (!"0".equals(mDelivery.CustCementContent)) {
            printout.addLabelledText(getString(R.string.printOutCustomerCementContentLabel), mDelivery.CustCementContent);
        }
        printout.addLabelledText(getString(R.string.printOutMaxWcrLabel), mDelivery.MaxWCR);
        // The admix lines are left out when empty.
        if (Utils.stringHasValue(mDelivery.Admix1)) {
            printout.addLabelledText(getString(R.string.printOutAdmix1Label), mDelivery.Admix1);
        }
        if (Utils.stringHasValue(mDelivery.Admix2)) {
            printout.addLabelledText(getString(R.string.printOutAdmix2Label), mDelivery.Admix2);
        }

        // String.valueOf on a double prints 0 as "0.0" and 2.5 as "2.5".
        printout.addLabelledText(getString(R.string.printOutWaterAddedLitresLabel), String.valueOf(mDelivery.WaterAddedLitres));
        printout.addLabelledText(getString(R.string.printOutWaterAddedAuthorisedLabel), mDelivery.WaterAddedAuthorised ? "Yes" : "No");

        printout.addLabelledText(getString(R.string.printOutQtyOrderedLabel), mDelivery.QtyOrdered);
        printout.addLabelledText(getString(R.string.rmPrintOutQtyThisLoadLabel), mDelivery.QtyThisLoad);
        // Returned concrete comes from the delivery or reject dialog and prints as a double too.
        printout.addLabelledText(getString(R.string.rmPrintOutReturnedLabel), String.valueOf(mDelivery.ReturnedConcreteCum));

        printout.addLabelledText(getString(R.string.printOutOurOrderNoLabel), mDelivery.OurOrderNum);
        printout.addLabelledText(getString(R.string.printOutCustomerOrderNoLabel), mDelivery.CustomerOrderNum);
        printout.addLabelledText(getString(R.string.printOutOutletDescriptioLabel), mDelivery.OutletDescription);
        printout.addBlankLine();

        // Payment lines are printed only for a payment method other than "Account".
        if (Utils.stringHasValue(mDelivery.PaymentMethod) && !mDelivery.PaymentMethod.equalsIgnoreCase("Account")) {
            // Example: the demo ticket's "Account" method leaves these lines out; "Cash", in any
            // case, would print method and amount.
            printout.addLabelledText(getString(R.string.printOutPayMethodLabel), mDelivery.PaymentMethod);
            printout.addLabelledText(getString(R.string.printOutAmountReceivedLabel), mDelivery.AmountReceived);
            printout.addBlankLine();
        }

        // The site times print with date and time, unlike the time-only fields on screen.
        printout.addLabelledText(getString(R.string.printOutTimeArrivedSiteLabel), Utils.getFormattedDateAndTime(mDelivery.TimeArrivedOnSite));
        printout.addLabelledText(getString(R.string.printOutTimeBeginUnloadLabel), Utils.getFormattedDateAndTime(mDelivery.TimeBeginUnload));
        printout.addLabelledText(getString(R.string.printOutTimeEndUnloadLabel), Utils.getFormattedDateAndTime(mDelivery.TimeEndUnload));
        printout.addBlankLine();

        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutCustomerDeliverySigTitle));
        printout.addLabelledText(getString(R.string.printOutCustomerDeliverySignedByLabel), mDelivery.NameSignatureDelivery);
        // The image is read from the delivery signature file path the delivery dialog returned.
        printout.addImage(mDelivery.SignatureDelivery);
        printout.addBlankLine();

        // The footer line names the print time and the driver, for example the current date and
        // time followed by the driver's name.
        String printedBy = String.format("%s %s %s %s",
                getString(R.string.printOutPrintedOn), Utils.getFormattedDateAndTime(new Date()),
                getString(R.string.printOutPrintedBy), driver);
        printout.addText(ReceiptPrintout.ItemType.Footer, printedBy, ReceiptPrintout.HorizontalAlignment.Centre);
        printout.addText(ReceiptPrintout.ItemType.Footer, getString(R.string.printOutFooter), ReceiptPrintout.HorizontalAlignment.Centre);

        ((MainActivity) getActivity()).printReceipt(printout);
    }

    // ***********************************
    // Demo (RM123, MOR123, VOL123)
    // ***********************************

    /**
     * The demo answer for the truck type: POD, volumetric and load-cell trucks get a multi-drop
     * run (their vehicle type values match the multi-drop types), any other truck one ticket.
     */
    private ReadyMinderDeliveryData createDemoDelivery() {
        ReadyMinderDeliveryData d = new ReadyMinderDeliveryData();
        // getFromValue yields null for a truck type with no multi-drop match, which gives the
        // single ticket below.
        MultiDropData.MultiDropType multiDropType = MultiDropData.MultiDropType.getFromValue(vehicleTypeInt);
        if (multiDropType != null) {
            d.MultiDrop = createDemoMultiDrop(multiDropType);
            return d;
        }

        d.ItemType = 1;
        // A positive schedule id, so deliveryReceived shows it rather than treating it as no
        // ticket.
        d.ScheduleId = 1001;
        d.TicketNum = "1001";
        d.TicketDate = new Date();
        // Starting at Loading, the first button offered is Left Plant.
        d.SetStatus(ReadyMinderDeliveryData.DeliveryStatus.Loading);
        d.CustomerAccountCode = "ALPHA01";
        d.CustomerAccountName = "Alpha Groundworks Company";
        // Two lines split by \n, so the printed note shows each on its own line.
        d.SiteAddress = "1 Example Street\nSampletown";
        d.SitePostcode = "ZZ1 1AA";
        d.SiteContact = "Alex";
        d.SiteTelNum = "01632 960001";
        // The site coordinates become the navigation target once the driver leaves the plant.
        d.SiteLatitude = 51.501;
        d.SiteLongitude = -0.142;
        d.PlantLatitude = 51.478;
        d.PlantLongitude = -0.210;
        d.Product = "C32/40 20mm";
        d.Grade = "C32/40";
        d.QtyThisLoad = "6";
        d.QtyCumulative = "6";
        d.QtyOrdered = "18";
        d.AggregateSize = "20mm";
        d.CementType = "CEM I";
        d.MixType = "Designed";
        d.SlumpClass = "S3";
        d.Slump = "100";
        d.MCC = "320";
        // "0" keeps the customer cement content line off the printed note.
        d.CustCementContent = "0";
        d.MaxWCR = "0.55";
        d.OurOrderNum = "5001";
        d.CustomerOrderNum = "PO-1001";
        d.OutletDescription = "Main plant";
        // "Account" keeps the payment lines off the printed note.
        d.PaymentMethod = "Account";
        d.DropNotes = "Use the side gate";
        return d;
    }

    private MultiDropData createDemoMultiDrop(MultiDropData.MultiDropType multiDropType) {
        MultiDropData multiDrop = new MultiDropData();
        // The run is looked up again by the day's date, so that is its ScheduleId.
        multiDrop.ScheduleId = Integer.parseInt(Utils.getSqlFormattedDate(Utils.stripTimeOffDate(new Date())));
        multiDrop.setMultiDropType(multiDropType);
        multiDrop.PlantLatitude = 51.478;
        multiDrop.PlantLongitude = -0.210;

        MultiDropProductData productData = new MultiDropProductData();
        productData.ProductId = 1;
        // POD trucks carry mortar, the others concrete; every other property is the same for both.
        productData.ProductDescription = multiDropType == MultiDropData.MultiDropType.POD ? "Mortar M4" : "C25/30 Concrete";
        productData.Grade = multiDropType == MultiDropData.MultiDropType.POD ? "M4" : "C25/30";
        productData.AggregateSize = "10mm";
        productData.CementType = "CEM I";
        productData.MixType = "Designed";
        productData.SlumpClass = "S3";
        productData.Slump = "100";
        productData.MCC = "300";
        productData.CustCementContent = "0";
        productData.MaxWCR = "0.6";
        multiDrop.Products.add(productData);

        // A POD truck carries two pods, the others one bin.
        int binCount = multiDropType == MultiDropData.MultiDropType.POD ? 2 : 1;
        // Bin ids run from 1 to binCount, so drops can refer to them by id.
        for (int binId = 1; binId <= binCount; binId++) {
            MultiDropBinData bin = new MultiDropBinData();
            bin.BinId = binId;
            bin.BinNumber = String.valueOf(binId);
            bin.ProductId = productData.ProductId;
            // Example: a POD truck has two pods of 1.5 each; any other multi-drop truck one bin of
            // 8.
            bin.Quantity = multiDropType == MultiDropData.MultiDropType.POD ? 1.5 : 8;
            multiDrop.Bins.add(bin);
        }

        // Every demo run has two drops with ids and sequence 1 and 2, on ticket numbers 2001 and
        // 2002.
        for (int dropId = 1; dropId <= 2; dropId++) {
            MultiDropDropData drop = new MultiDropDropData();
            drop.ScheduleId = multiDrop.ScheduleId;
            drop.DropId = dropId;
            drop.DropSequence = dropId;
            drop.TicketNum = String.valueOf(2000 + dropId);
            drop.TicketDate = new Date();
            drop.CustomerAccountCode = "ALPHA01";
            drop.CustomerAccountName = "Alpha Groundworks Company";
            drop.SiteAddress = dropId + " Example Street\nSampletown";
            drop.SitePostcode = "ZZ1 1AA";
            drop.SiteContact = "Alex";
            drop.SiteTelNum = "01632 960001";
            // Drop 1 sits at latitude 51.511 and drop 2 at 51.521, each north of the single-ticket
            // site.
            drop.SiteLatitude = 51.501 + dropId / 100.0;
            drop.SiteLongitude = -0.142;
            // Order references 5001 and 5002, with customer orders PO-2001 and PO-2002.
            drop.OurOrderReference = String.valueOf(5000 + dropId);
            drop.CustomerOrderNum = "PO-" + (2000 + dropId);
            drop.OutletDescription = "Main plant";
            drop.PaymentMethod = "Account";
            // Only POD drops ask for tubs, two each.
            drop.TubsRequested = multiDropType == MultiDropData.MultiDropType.POD ? 2 : 0;

            MultiDropDropBinData dropBin = new MultiDropDropBinData();
            // On a POD truck drop n draws from pod n; otherwise both drops draw from bin 1.
            dropBin.BinId = multiDropType == MultiDropData.MultiDropType.POD ? dropId : 1;
            dropBin.BinNumber = String.valueOf(dropBin.BinId);
            // Example: each POD drop asks for 1.5, emptying its pod; on other trucks the two drops
            // ask for 4 each, together the 8 in bin 1.
            dropBin.RequestedQty = multiDropType == MultiDropData.MultiDropType.POD ? 1.5 : 4;
            drop.DropBins.add(dropBin);
            multiDrop.Drops.add(drop);
        }
        return multiDrop;
    }
}
