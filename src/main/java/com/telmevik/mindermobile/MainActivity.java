package com.telmevik.mindermobile;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telmevik.mindermobile.core.BringToForegroundService;
import com.telmevik.mindermobile.core.CoreAuthRequestTruck;
import com.telmevik.mindermobile.core.CoreCheckList;
import com.telmevik.mindermobile.core.CoreCheckListDefinition;
import com.telmevik.mindermobile.core.CoreCheckListItem;
import com.telmevik.mindermobile.core.CoreFunctionsHandler;
import com.telmevik.mindermobile.core.CoreMobileMessage;
import com.telmevik.mindermobile.core.CoreMobileMessages;
import com.telmevik.mindermobile.core.CoreRegistrationData;
import com.telmevik.mindermobile.core.CoreRegistrationRequest;
import com.telmevik.mindermobile.core.CoreRegistrationResult;
import com.telmevik.mindermobile.core.CoreValidationRequest;
import com.telmevik.mindermobile.core.LogInFragment;
import com.telmevik.mindermobile.core.LogTableRowItem;
import com.telmevik.mindermobile.core.MinderMobileDataService;
import com.telmevik.mindermobile.core.MinderMobileDatabaseHelper;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.RegistrationFragment;
import com.telmevik.mindermobile.core.RestWebServiceHandler;
import com.telmevik.mindermobile.core.RestWebServiceResult;
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.core.VehicleCheckFragment;
import com.telmevik.mindermobile.core.VehicleCheckPlaceHolder;
import com.telmevik.mindermobile.pump.PumpController;
import com.telmevik.mindermobile.pump.PumpFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderController;
import com.telmevik.mindermobile.quarryminder.QuarryMinderFragment;
import com.telmevik.mindermobile.readyminder.ReadyMinderFragment;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropController;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropData;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDropFragment;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDropListFragment;
import com.tomtom.navapp.ErrorCallback;
import com.tomtom.navapp.MapInfo;
import com.tomtom.navapp.NavAppClient;
import com.tomtom.navapp.NavAppError;
import com.tomtom.navapp.Routeable;
import com.tomtom.navapp.Trip;
import com.tomtom.navapp.TripManager;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends AppCompatActivity {

    /**
     * Back-stack name under which menu-opened vehicle checks are pushed; onBackPressed and
     * vehicleChecksPassed pop the same literal "VehicleCheck", so the constant and those two
     * literals must stay equal or the pops will find nothing.
     */
    private final static String BACKSTACK_VEHICLECHECK = "VehicleCheck";

    /**
     * The int values are what is kept in vehicleTypeInt, in the saved bundle and in fragment
     * arguments, so they must stay stable; the enum order and the numbers happen to match but
     * lookup goes by the number.
     */
    public enum VehicleTypes {
        MixerOrAggregate(0), POD(1), Volumetric(2), LoadCellMixer(3), Pump(4), SkipTruck(5);

        private final int value;

        private int getValue() {
            return value;
        }

        VehicleTypes(int value) {
            this.value = value;
        }

        /**
         * Linear search over all constants by stored number; a number with no constant, for
         * example 7, returns null, so GetVehicleType can hand back null after a bad restore.
         */
        public static VehicleTypes getFromValue(int value) {
            for(VehicleTypes vt: VehicleTypes.values()) {
                if(vt.getValue() == value) return vt;
            }
            return null;
        }
    }

    /**
     * Stored as the int printerType; printReceipt switches on the enum looked up from that int, so
     * only 0, 1 and 2 map to a constant and any other stored number gives null from getFromValue.
     */
    public enum PrinterTypes {
        NONE(0), BROTHER(1), ZEBRA(2);

        private final int value;

        private int getValue() {
            return value;
        }

        PrinterTypes(int value) {
            this.value = value;
        }

        /**
         * Same linear lookup as VehicleTypes.getFromValue: returns the constant whose number
         * matches, otherwise null.
         */
        public static PrinterTypes getFromValue(int value) {
            for(PrinterTypes pt: PrinterTypes.values()) {
                if(pt.getValue() == value) return pt;
            }
            return null;
        }
    }

    /**
     * Set only by driverLogInSuccess from the vehicle registration (or restored from the bundle);
     * any value other than NONE makes the vehicle check use the in-memory mock checklist instead
     * of the web service and database, and lets truckOnRoute show the navigation button on devices
     * without a navigation app.
     */
    public enum DemoMode {
        NONE, QM, RM, PUMP, BAG, SKIP
    }

    /**
     * Public because other classes read it directly; starts at 0, which is MixerOrAggregate, until
     * log-in or restore sets it.
     */
    public int vehicleTypeInt;

    /**
     * Application context captured in onCreate so static callers can reach a Context;
     * getAppContext returns null until the first onCreate has run.
     */
    private static Context _context;
    public static Context getAppContext() {
        return MainActivity._context;
    }
    /**
     * When true and no driver details were restored, continueLoadProcess logs in with fixed
     * details instead of showing the log-in screen.
     */
    private boolean autologin = false;
    /**
     * Handed to the vehicle check fragment as the text "true" or "false", not as a boolean extra.
     */
    private boolean passMissingVehicleChecks = false;

    private String baseServiceUrl;                 // This application has web-services - the registration process retrieves the url.
    public DemoMode demoMode = DemoMode.NONE;      // This is NONE in production mode and a chosen Demo mode under specific demo conditions.
    public boolean defaultSignatureNames;          // If true, hint set to signature names otherwise set to blank
    public boolean demoUseNFCTags;                 // If true, vehicle check will include mock nfc tag scanning steps
    private String driverName;
    private String vehicleReg;
    private String adminPassword;
    public static final String emailPrintTo = "";  // When printing to file it is also possible to send it to email as an attachment - Use this property to set the email address. (ONLY USED FOR DEBUGGING POSSIBLE PRINTER ISSUES)
    /**
     * checkProductValid compares against this list with exact, case-sensitive matching, and the
     * switch in loadAppProductModule uses the same three names, so a product name must match both.
     */
    private String[] validProducts = new String[]{"ReadyMinder", "QuarryMinder", "Pumps"};   // Valid Product names
    /**
     * Set in onCreate only on non-navigation-device manufacturers, when a Google Maps navigation
     * intent resolves to an installed activity; decides whether planTrip launches Google Maps.
     */
    private boolean googleMapsDevice;
    public static final String bagsDemoDriverName = "Jack";
    public static final String bagsDemoVehicleReg = "BAG123";  // If user logs in with this registration and demo mode supported then will trigger bagsDemo mode
    private String healthAndSafetyTerms;
    public static final String pumpDemoDriverName = "Jack";
    public static final String pumpDemoVehicleReg = "PUMP123";  // If user logs in with this registration and demo mode supported then will trigger pumpDemo mode
    public static final String qmDemoDriverName = "Jack";
    public static final String qmDemoVehicleReg = "QM123";  // If user logs in with this registration and demo mode supported then will trigger qmDemo mode
    public static final String rmDemoDriverName = "Jack";
    public static final String rmDemoVehicleReg = "RM123";  // If user logs in with this registration and demo mode supported then will trigger rmDemo mode
    public static final String rmMortarDemoDriverName = "Jack";
    public static final String rmMortarDemoVehicleReg = "MOR123";  // If user logs in with this registration and demo mode supported then will trigger rmDemo mode for a mortar truck
    public static final String rmVolumetricDemoDriverName = "Jack";
    public static final String rmVolumetricDemoVehicleReg = "VOL123";  // If user logs in with this registration and demo mode supported then will trigger rmDemo mode for a volumetric truck
    public static final String skipsDemoDriverName = "Jack";
    public static final String skipsDemoVehicleReg = "SKIP123";  // If user logs in with this registration and demo mode supported then will trigger skipsDemo mode

    private FragmentManager fragmentManager;
    private ReadyMinderFragment readyMinderFragment;  //this is stored in the main activity so that data for last received message can be retrieved and passed to the controller.
    private MultiDropController rmMultiDropController; // this is a full-screen controller supporting 'multiple drop' loads (deliveries) on the ReadyMinder product
    private QuarryMinderController qmController; //this is a sort of intermediate layer between the screen (e.g. QuarryMinderFragment) and the main activity.. it isolates functionality relating to it's own product screen/s.
    private PumpController pumpController;

    /**
     * Each task field doubles as a busy flag: it is non-null from creation until the task's
     * onPostExecute (or onCancelled) sets it back to null, and onBackPressed, printReceipt and
     * refreshMessages read these flags to refuse or skip new work.
     */
    private GetConfigurationServiceTask configurationServiceTask;
    private GetCheckListDefinitionServiceTask getCheckListDefinitionServiceTask;
    private GetLatestSubmittedVehicleCheckServiceTask latestVehicleCheckServiceTask;
    private WriteVehicleChecklistToDatabaseServiceTask vehicleChecklistDbServiceTask;
    private GetMessagesServiceTask getMessagesServiceTask;
    private WriteMessagesToDatabaseServiceTask messageDbServiceTask;
    private ProcessMessageServiceTask messageProcessServiceTask;
    private UpdateMessageAcknowledgedToDatabaseServiceTask messageAcknowledgedDbServiceTask;
    private UpdateMessageRejectionDetailsToDatabaseServiceTask messageRejectedDbServiceTask;
    private WriteRegistrationToDatabaseServiceTask registrationDbServiceTask;
    private RegistrationServiceTask registrationServiceTask;
    private RemoveRegistrationInDatabaseServiceTask removeRegistationServiceTask;
    /**
     * Held as the common AsyncTask type so either the Brother or the Zebra task can occupy it;
     * non-null means a receipt is printing and further prints are refused.
     */
    private AsyncTask<Bitmap, Void, CustomPrintResult> printReceiptTask;

    /**
     * Checked one by one on API levels above 22 by GetMissingPermissions; any not yet granted are
     * requested together in checkPermissions, and the load process only continues when none are
     * missing.
     */
    private final String[] allPermissionNeeded = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NFC
    };

    /**
     * Null until log-in or restore; onCreate uses a non-null value to resume message polling, and
     * ProcessMessageServiceTask only hands messages on while it is set.
     */
    private String productName;

    private Toolbar mToolbar;
    private LinearLayout mSlidingPanel;

    private ProgressBar uiFeedbackSpinner;
    private TextView uiCurrentActionText;
    private TextView uiErrorText;
    private ImageView uiPrintIcon;
    private ImageView uiServiceIcon;
    private ImageView uiNetworkIcon;
    private Menu menu;
    private BroadcastReceiver receiver;
    private boolean receiverRegistered;
    private TableLayout uiLogTable;
    private LinearLayout uiNextLoadFromSection;
    private TextView uiNextLoadFromLabel;
    private TextView uiNextLoadFromText;
    private Button uiButtonNavigation;
    private Button uiButtonBinContents;
    private String vehicleNotes;
    private Handler messagePollingHandler;
    private GetMessagesRunnable getMessagesRunnable;
    /**
     * True between onResume and onPause; showMessageDialog uses a false value to bring the app to
     * the front before showing a message.
     */
    private boolean inForeground;
    /**
     * Retry counters, one per database or service operation: each failure below 3 increments and
     * retries, so an operation gets one first try plus three retries (counter 0→1→2→3) before the
     * fourth failure shows the catastrophic dialog; success resets the counter to 0.
     */
    private int dbRegistrationReadRetries;
    private int dbRegistrationWriteRetries;
    private int dbChecklistWriteRetries;
    private int dbMessageWriteRetries;
    private int dbMessageAcknowledgedRetries;
    private int dbMessageRejectedRetries;
    private int serviceRetries;
    private boolean useHealthAndSafety;
    private boolean useVehicleChecks;
    /**
     * Set by initMapsInterfaceControls only when both coordinates are non-zero, zeroed by
     * truckArrived, and on Google Maps devices overwritten with the current location by
     * cancelTrip.
     */
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * Both paths end in "/", so file names are appended directly, e.g. brotherCustomPaperFolder
     * plus "rj3050_76mm.bin".
     */
    private String brotherCustomPaperFolder;
    private String rootAppFileFolder;
    private int printerType;
    /**
     * Set true in onCreate and cleared by copyRawResource when any copy fails; the Brother print
     * task refuses to print while it is false.
     */
    private boolean brotherPaperFilesAvailable;
    public boolean printToFile = false; // Set this to true if you wish reports to be saved as PNG files for debugging - note if emailPrintTo is supplied, will also send by email.
    /**
     * True from onDestroy until the next onResume; showMessageDialog and replaceFragmentPanel do
     * nothing with the UI while it is set.
     */
    private boolean destroyed;
    /**
     * Pending general message: non-null from showMessageDialog until its OK button is pressed, and
     * saved in the bundle so onResume can show it again after recreation.
     */
    private CoreMobileMessage mCoreMobileMessageShown;
    private String mCoreMobileMessageShownTitle;
    /**
     * Not saved in the bundle, so after recreation it is false and onResume re-shows any pending
     * message; it stops onResume from stacking a second dialog on one already on screen.
     */
    private boolean mCoreMobileMessageOnScreen = false;
    /**
     * Demo-mode checklist, built on first use by getMockCheckList; submitVehicleChecks stores the
     * submitted list here, so "view last vehicle check" in demo mode shows what was last
     * submitted.
     */
    private CoreCheckList _mockCheckList = null;
    /**
     * Set once the stored registration has been read; saved in the bundle so a recreated activity
     * does not run the start-up sequence again.
     */
    private boolean configurationServiceTaskComplete;
    private CoreFunctionsHandler coreFunctionsHandler; // interface being implemented by the current fragment (qmController/RMFragment/RMMultiDropController)
    private String _baseActivityTitle = null; // base part of the activity title e.g. ReadyMinder
    private boolean isSyncing = false; // whether the data service is syncing with server
    private String currentActionText = "";// The last known status text e.g. Waiting for....
    /**
     * True after planTrip until a cancel or reset; planTrip cancels an earlier trip first when it
     * is set.
     */
    private boolean tripPlanned = false;

    // Indicates if device screen is below large size:
    private Boolean isSmallScreen = null;

    public QuarryMinderController getQMController() {
        return qmController;
    }

    public PumpController getPumpController() { return pumpController; }

    public MultiDropController getMultiDropController() { return rmMultiDropController; }

    /**
     * Returns null when vehicleTypeInt holds a number no VehicleTypes constant has.
     */
    public VehicleTypes GetVehicleType() {
        return VehicleTypes.getFromValue(vehicleTypeInt);
    }

    /**
     * Order matters: background work is stopped first, saved state is restored before any view is
     * bound, the restored icons and texts are then pushed into the new views, storage is checked
     * before folders are used, and the start-up sequence only runs when the registration read has
     * not completed yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MainActivity._context = getApplicationContext();
        Log.e("LIFECYCLE", "onCreate called!");
        // Cancels all WorkManager work for the app; onResume and continueLoadProcess start the
        // data service again once a service URL is known.
        stopBackgroundServiceIfRunning();

        // Reads back every key written in onSaveInstanceState; keys are plain strings, so a
        // renamed key on one side silently gives defaults on the other.
        if (savedInstanceState != null) {
            vehicleReg = savedInstanceState.getString("vehicleReg");
            vehicleTypeInt = savedInstanceState.getInt("vehicleTypeInt");
            driverName = savedInstanceState.getString("driverName");
            productName = savedInstanceState.getString("productName");
            vehicleNotes = savedInstanceState.getString("vehicleNotes");
            useVehicleChecks= savedInstanceState.getBoolean("useVehicleChecks");
            demoMode = (DemoMode)savedInstanceState.getSerializable("demoMode");
            adminPassword = savedInstanceState.getString("adminPassword");
            printerType = savedInstanceState.getInt("printerType");
            useHealthAndSafety= savedInstanceState.getBoolean("useHealthAndSafety");
            healthAndSafetyTerms = savedInstanceState.getString("healthAndSafetyTerms");
            defaultSignatureNames= savedInstanceState.getBoolean("defaultSignatureNames");
            demoUseNFCTags= savedInstanceState.getBoolean("demoUseNFCTags");
            baseServiceUrl= savedInstanceState.getString("baseServiceUrl");
            // Product controllers are parcelled into the bundle and come back without their
            // activity reference, so each restored controller is re-linked to this new instance
            // before anything calls into it.
            qmController = savedInstanceState.getParcelable("qmController");
            if(qmController  != null) qmController.setMainActivity(this);
            pumpController = savedInstanceState.getParcelable("pumpController");
            if(pumpController  != null) pumpController.setMainActivity(this);
            rmMultiDropController  = savedInstanceState.getParcelable("rmMultiDropController");
            if( rmMultiDropController != null) rmMultiDropController.setMainActivity(this);
            // Replaces the field-initialised empty list with the saved one; if the key is missing
            // it becomes null, which rebuildLogTable tolerates.
            logTableRows = (ArrayList<LogTableRowItem>) savedInstanceState.getSerializable("logTableRows");
            serviceIcon = savedInstanceState.getInt("serviceIcon");
            printIcon = savedInstanceState.getInt("printIcon");
            networkIcon = savedInstanceState.getInt("networkIcon");
            isSyncing = savedInstanceState.getBoolean("isSyncing");
            currentActionText =  savedInstanceState.getString("currentActionText");
            errorText =  savedInstanceState.getString("errorText");
            mCoreMobileMessageShown = (CoreMobileMessage) savedInstanceState.getSerializable("coreMobileMessageShown");
            mCoreMobileMessageShownTitle = savedInstanceState.getString("coreMobileMessageShownTitle");
            _mockCheckList = savedInstanceState.getParcelable("mockCheckList");
            configurationServiceTaskComplete = savedInstanceState.getBoolean("configurationServiceTaskComplete");
            _baseActivityTitle = savedInstanceState.getString("baseActivityTitle");
            tripPlanned = savedInstanceState.getBoolean("tripPlanned");
        }

        int orientation = this.getResources().getConfiguration().orientation;

        // Large or extra-large screens in landscape get the main layout; everything else, for
        // example a large tablet held in portrait, gets the small-device layout.
        if(!isSmallDevice() && orientation != Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_main);
        }
        else{
            setContentView(R.layout.activity_main_smalldevice);
        }

        // This allows the screen to stay on at all times.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The activity counts as background until onResume runs.
        inForeground = false;
        destroyed = false;
        fragmentManager = getSupportFragmentManager();

        // The log table must be found before rebuildLogTable, which draws the restored rows into
        // it.
        uiLogTable = findViewById(R.id.applogTable);
        rebuildLogTable();
        uiCurrentActionText= findViewById(R.id.currentActionText);
        uiCurrentActionText.setText(currentActionText);
        uiErrorText = findViewById(R.id.appErrorText);
        uiErrorText.setText(errorText);
        uiFeedbackSpinner = findViewById(R.id.feedbackSpinner);
        setFeedbackSyncing( isSyncing);
        uiNetworkIcon = findViewById(R.id.network_icon);
        // A stored icon id of 0 means no state change was ever recorded, so the layout's default
        // image is kept.
        if(networkIcon != 0)uiNetworkIcon .setImageResource(networkIcon);
        uiPrintIcon = findViewById(R.id.print_icon);
        if(printIcon != 0)uiPrintIcon.setImageResource(printIcon);
        uiServiceIcon = findViewById(R.id.service_icon);
        if(serviceIcon != 0) uiServiceIcon.setImageResource(serviceIcon);

        uiNextLoadFromSection = findViewById(R.id.nextLoadFromSection);
        uiNextLoadFromLabel = findViewById(R.id.nextLoadFromLabel);
        uiNextLoadFromText = findViewById(R.id.nextLoadFromText);

        uiButtonNavigation = findViewById(R.id.button_directions);
        // The directions button stays hidden until initMapsInterfaceControls shows it with a
        // usable destination.
        uiButtonNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planTrip();
            }
        });

        uiButtonBinContents = findViewById(R.id.button_bin_contents);
        // The activity only broadcasts the click through LocalBroadcastManager; whatever component
        // has registered for that action in this process reacts to it.
        uiButtonBinContents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("BINCONTENTSBUTTONCLICKED");
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }
        });

        // getExternalFilesDir returns null when shared storage is unavailable; the app then shows
        // a toast, finishes and returns so no later step runs.
        File appFileFolderFile = null;
        appFileFolderFile = getExternalFilesDir(null);

        // The app file folder should always be available; without it the app cannot continue.
        if(appFileFolderFile == null) {
            showToast("Mindermobile is unable to access device storage. Please try again");
            this.finish();
            return;
        }

        // The paper-file flag starts true and is cleared by copyRawResource on failure; the copy
        // only runs on a fresh start, so after recreation the flag stays true.
        rootAppFileFolder = appFileFolderFile.getAbsolutePath() + "/";
        brotherCustomPaperFolder = rootAppFileFolder + "BrotherCustomPaper/";
        brotherPaperFilesAvailable = true;

        dbRegistrationReadRetries = 0;
        dbRegistrationWriteRetries = 0;
        serviceRetries = 0;
        dbChecklistWriteRetries = 0;
        dbMessageWriteRetries = 0;
        dbMessageAcknowledgedRetries = 0;
        dbMessageRejectedRetries = 0;

        mToolbar = findViewById(R.id.toolbar);
        // The built-in title is switched off because setToolbarTitle writes into the layout's own
        // TitleText view whenever a toolbar exists.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
        }
        // Restores the product title saved in the bundle after recreation.
        if (_baseActivityTitle != null) setToolbarTitle(_baseActivityTitle, true);

        mSlidingPanel = (LinearLayout) findViewById(R.id.SlidingPanel);
        // Parks the panel off screen to the left by its configured width;
        // toolBarExpandButtonClicked treats a negative x as collapsed and showFrostedGlass slides
        // it in or out.
        if (mSlidingPanel != null) {
            // Move sliding panel off screen.
            int width = getResources().getDimensionPixelSize(R.dimen.slidingPanelWidth) * -1;
            mSlidingPanel.setX(width);
        }

        // Only a restored, logged-in session has a product name here, so polling resumes after 2
        // seconds; on a fresh start loadAppProductModule begins polling later.
        if(productName != null)pollForMessages(2000);


        // Devices whose manufacturer string does not name a dedicated navigation device are probed
        // for Google Maps by resolving a sample navigation intent; nothing is launched, and any
        // exception leaves Google Maps unused.
        if (!(Build.MANUFACTURER.toUpperCase().contains("TOMTOM") || Build.MANUFACTURER.toUpperCase().contains("WEBFLEET"))) {
            try {
                Uri gmmIntentUri = Uri.parse(
                        "google.navigation:q=Taronga+Zoo,+Sydney+Australia");
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    googleMapsDevice = true;
                }
            } catch (Exception e) {
                googleMapsDevice = false;
            }
        } else {
            try {
                // Creates the TomTom NavApp client with errorCallback, which nulls the client on
                // error; the listeners forward trip, plan and progress events to activeTripUpdate,
                // planTripResult, destinationReached and destinationEtaUpdate.
                navAppClient = NavAppClient.Factory.make(this, errorCallback);
                navAppClient.getUtils().getMapInfo(new MapInfo.Listener() {
                    @Override
                    public void onMapInfo(MapInfo mapInfo) {
                        Log.d("TESTING", "name: " + mapInfo.getMapInfo());
                    }
                });

                tripManager = navAppClient.getTripManager();
                tripListener = new Trip.Listener() {
                    @Override
                    public void onTripActive(Trip trip) {
                        activeTripUpdate(trip);
                    }
                };

                tripPlanListener = new Trip.PlanListener() {
                    @Override
                    public void onTripPlanResult(@NonNull Trip trip,
                                                 @NonNull Trip.PlanResult result) {
                        planTripResult(trip, result);
                    }

                };

                tripProgressListener = new Trip.ProgressListener() {
                    @Override
                    public void onTripArrival(@NonNull Trip trip) {
                        destinationReached(trip);
                    }

                    @Override
                    public void onTripProgress(@NonNull Trip trip,
                                               long destinationETA,
                                               int remainingTravelTimeSeconds) {
                        destinationEtaUpdate(trip, destinationETA, remainingTravelTimeSeconds);
                    }
                };

                tripManager.registerTripListener(tripListener);
                tripManager.registerTripProgressListener(tripProgressListener);
                tomTomDevice = true;
            } catch (RuntimeException e) {
                navAppClient = null;
                tomTomDevice = false;
            }
        }

        // Together with the layout choice above, a small device always ends up in landscape with
        // the small-device layout.
        if (isSmallDevice()) {
            // Force 'small device' to stay in LANDSCAPE
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Folder creation and paper-file copying only run on a fresh start; a recreated activity
        // keeps what is already on storage.
        if (savedInstanceState == null) {
            initFoldersAndLogs();
        }

        // A recreation that happens before the registration read finished throws away the
        // half-built log rows and starts the sequence again from the permission check.
        if (!configurationServiceTaskComplete){
            if(logTableRows != null)logTableRows.clear(); // This is used to clear the startup logs and start again.
            rebuildLogTable();
            startLoadProcess();
        }

    }

    /**
     * Masks the size bits out of screenLayout; LARGE and XLARGE count as large, while SMALL,
     * NORMAL and UNDEFINED do not.
     */
    private boolean screenIsLarge() {
        int screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Computes once and caches in isSmallScreen, so later configuration changes do not alter the
     * answer.
     */
    public boolean isSmallDevice(){

        if(isSmallScreen ==null){
            // Determine 'smallness' one time.
            isSmallScreen = !screenIsLarge();
        }

        return isSmallScreen;

    }

    public void showBinContentsButton(boolean value) {
        uiButtonBinContents.setVisibility(value?View.VISIBLE : View.GONE);
    }

    public void setBinContentsButton(String value) {
        uiButtonBinContents.setText(value);
    }

    /**
     * Pauses the finished multi-drop controller and reloads the product module; the 20000 ms delay
     * reaches the module only through the bundle, which only the ReadyMinder case hands to its
     * fragment, and that case also drops rmMultiDropController.
     */
    public void multiDropDeliveryCompleted() {
        getMultiDropController().onPause();
        loadAppProductModule(true, 20000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so refreshMenuOptionsVisibility can change item visibility later as the
        // screen changes.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        refreshMenuOptionsVisibility();

        return true;
    }

    /**
     * Recomputes every menu item's visibility from the current screen; it is called after fragment
     * changes such as showing or popping the vehicle check.
     */
    public void refreshMenuOptionsVisibility() {
        setMenuOptionVisible(R.id.actionDriverNotes, isUserInADelivery() ); // enable vehicle note editing for any delivery.

        boolean showFontSize =  isUserInAQuarryMinderDelivery() || isUserInAPumpDelivery();
        setMenuOptionVisible(R.id.actionIncreaseFontSize, showFontSize );
        setMenuOptionVisible(R.id.actionDecreaseFontSize, showFontSize );
        setMenuOptionVisible(R.id.actionResetFontSize, showFontSize );

        setMenuOptionVisible(R.id.actionReceiveCancel, false);// Dummy message options are always hidden
        setMenuOptionVisible(R.id.actionReceiveChangeDetails, false);// Dummy message options are always hidden

        // Vehicle check items appear only when checks are enabled, a ReadyMinder fragment or
        // multi-drop controller is active, and the checklist (or its placeholder) is not already
        // on screen.
        boolean showVehicleCheck = this.useVehicleChecks && (readyMinderFragment != null || rmMultiDropController  != null) && !isUserInTheVehicleCheckScreen();
        
        setMenuOptionVisible(R.id.actionNewVehicleCheck, showVehicleCheck );
        setMenuOptionVisible(R.id.actionViewLastVehicleCheck, showVehicleCheck );

    }
    /**
     * Before onCreateOptionsMenu has run, menu is null and the resulting exception is swallowed,
     * so early calls simply have no effect.
     */
    private void setMenuOptionVisible(int menuOption, boolean visible){
        try { menu.findItem(menuOption).setVisible(visible); }
        catch(Exception ex) {  }
    }

    @Override
    protected void onStart() {
        Log.e("LIFECYCLE", "onStart called");
        super.onStart();
    }


    /**
     * Registers the service receiver, re-links each surviving product controller and resumes it;
     * each assignment replaces coreFunctionsHandler, so the last match wins in the order
     * QuarryMinder, multi-drop, Pumps, then any ReadyMinderFragment the fragment manager holds.
     */
    @Override
    protected void onResume() {
        Log.e("LIFECYCLE","onResume called");
        // Register Receiver
        registerReceiver();
        destroyed = false;
        inForeground = true;
        super.onResume();
        if(qmController != null) {
            qmController.setMainActivity(this);
            coreFunctionsHandler = qmController;
            qmController.onResume();
        }
        if(rmMultiDropController != null) {
            rmMultiDropController.setMainActivity(this);
            coreFunctionsHandler = rmMultiDropController;
            rmMultiDropController.onResume();
        }
        if(pumpController != null) {
            pumpController.setMainActivity(this);
            coreFunctionsHandler = pumpController;
            pumpController.onResume();
        }
        // The ReadyMinder screen is not in the saved bundle: after recreation the fragment
        // manager holds it, so it is found there again.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof ReadyMinderFragment) {
                readyMinderFragment = (ReadyMinderFragment) f;
                coreFunctionsHandler = readyMinderFragment;
            }
        }

        // Shows again a message that was pending when the activity went away, unless its dialog is
        // still on screen.
        if(mCoreMobileMessageShown!= null && !mCoreMobileMessageOnScreen){
           showMessageDialog(mCoreMobileMessageShown , mCoreMobileMessageShownTitle);
        }

        // Does nothing until registration has supplied baseServiceUrl.
        startBackgroundDataService(false);

        // Clean cache folder as a just-in-case measure.
        Utils.deleteFilesRecursive(this.getCacheDir(), new Utils.DeleteFileOptions());
    }

    /**
     * Unregisters the receiver, pauses each controller and cancels any message being processed; a
     * cancelled task's onPostExecute does not run, so that message is not handled in this pass.
     */
    @Override
    protected void onPause() {
        Log.e("LIFECYCLE","onPause called");
        // Unregister Receiver
        unregisterReceiver();
        inForeground = false;
        super.onPause();
        if(qmController != null){

            qmController.onPause();
        }
        if(rmMultiDropController != null){
            rmMultiDropController.onPause();
        }
        if(pumpController != null){
            pumpController.onPause();
        }
        if(messageProcessServiceTask != null) messageProcessServiceTask.cancel(true); // This is just in case we are in mid-processing of a message.
    }

    @Override
    protected void onStop(){
        Log.e("LIFECYCLE","onStop called");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Marked destroyed before cleanup so callbacks arriving during teardown skip UI work.
        destroyed = true;
        Log.e("LIFECYCLE", "onDestroy called");
        this.cleanUpResources();
        super.onDestroy();
    }

    /**
     * Writes every field that onCreate restores; the title is stored with putSerializable and read
     * back with getString, which works because the value is a String.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        bundle.putString("vehicleReg", vehicleReg);
        bundle.putInt("vehicleTypeInt", vehicleTypeInt);
        bundle.putString("driverName", driverName);
        bundle.putString("productName", productName);
        bundle.putString("vehicleNotes", vehicleNotes);
        bundle.putBoolean("useVehicleChecks", useVehicleChecks);
        bundle.putSerializable("demoMode", demoMode);
        bundle.putString("adminPassword", adminPassword);
        bundle.putInt("printerType", printerType);
        bundle.putBoolean("useHealthAndSafety", useHealthAndSafety);
        bundle.putString("healthAndSafetyTerms", healthAndSafetyTerms);
        bundle.putBoolean("defaultSignatureNames", defaultSignatureNames);
        bundle.putBoolean("demoUseNFCTags", demoUseNFCTags );
        bundle.putString("baseServiceUrl",baseServiceUrl);
        bundle.putParcelable("qmController", qmController);
        bundle.putParcelable("pumpController", pumpController);
        bundle.putParcelable("rmMultiDropController",rmMultiDropController);
        bundle.putSerializable("logTableRows", logTableRows);
        bundle.putInt("serviceIcon", serviceIcon);
        bundle.putInt("printIcon", printIcon);
        bundle.putInt("networkIcon", networkIcon);
        bundle.putBoolean("isSyncing", isSyncing);
        bundle.putString("currentActionText",currentActionText);
        bundle.putString("errorText",errorText);
        bundle.putSerializable("coreMobileMessageShown",mCoreMobileMessageShown);
        bundle.putSerializable("coreMobileMessageShownTitle",mCoreMobileMessageShownTitle);
        bundle.putParcelable("mockCheckList", _mockCheckList);
        bundle.putBoolean("configurationServiceTaskComplete",configurationServiceTaskComplete);
        bundle.putString("baseActivityTitle", _baseActivityTitle);
        bundle.putBoolean("tripPlanned", tripPlanned);
        super.onSaveInstanceState(bundle);
    }
    /**
     * Measures a bundle by writing it into a fresh Parcel, marshalling it to bytes and taking the
     * length; the Parcel is recycled before the count is returned.
     */
    public int getBundleSizeInBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        return bytes.length;
    }
    /**
     * Order of checks: inside a product delivery, Back returns to that product's list; otherwise a
     * pushed vehicle check is popped; only at top level does the exit confirmation appear.
     */
    @Override
    public void onBackPressed() {
        // If user is in a QuarryMinder delivery, the back button should take them back to the delivery list
        if(isUserInAQuarryMinderDelivery()) {
            qmController.showSplashOrDeliveryList();
            return;
        }

        // If user is in a ReadyMinder multi-drop delivery, the back button should take them back to the drop list
        if(isUserInAReadyMinderMultiDropDrop()) {
            rmMultiDropController.showDropList();
            return;
        }

        // If user is in a Pump delivery
        if(isUserInAPumpDelivery()) {
            pumpController.showSplashOrDeliveryList();
            return;
        }

        // If this returns true then we have popped the vehicle check from the backstack. onBackPressed has completed.
        boolean popped = fragmentManager.popBackStackImmediate("VehicleCheck", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        refreshMenuOptionsVisibility();
        if(popped) {
            return;
        }

        // Back button for 'top-level' should prompt user with exit app dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(R.string.confirmExit);
        builder.setIcon(R.drawable.question_mark_24);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit is refused while any database write task field is non-null.
                        if (vehicleChecklistDbServiceTask != null
                                || messageDbServiceTask != null
                                || messageAcknowledgedDbServiceTask  != null
                                || messageRejectedDbServiceTask  != null
                                || registrationDbServiceTask != null
                                || removeRegistationServiceTask != null) {
                            // Some database writes are still in process, the application should not be allowed to exit until these finish, because if it exits mid-write, data will be lost.
                            showOkDialogActionRequired(R.string.backgroundBusy);
                            return;
                        }
                        // Exit is also refused while a receipt print task is outstanding.
                        if (printReceiptTask != null) {
                            // Receipt print task still busy - if app exits while this is in process we won't know if and when a receipt has printed.
                            showOkDialogActionRequired(R.string.receiptPrintBusy);
                            return;
                        }

                        // Cleanup runs before finish so polling, tasks and navigation stop before
                        // the activity goes.
                        cleanUpResources();
                        finish();
                        MainActivity.super.onBackPressed();
                    }
                });
        builder.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Cancels the network and read tasks, stops message polling and releases navigation; the
     * database write tasks are not touched here.
     */
    private void cleanUpResources(){
        // destroy running jobs and receiver prior to finish
        stopBackgroundServiceIfRunning();
        if(registrationServiceTask != null) {
            registrationServiceTask.cancel(true);
        }
        if(configurationServiceTask != null) {
            configurationServiceTask.cancel(true);
        }
        if(getCheckListDefinitionServiceTask != null) {
            getCheckListDefinitionServiceTask.cancel(true);
        }
        if(getMessagesServiceTask  != null) {
            getMessagesServiceTask.cancel(true);
        }
        // Removing the callback and nulling the handler both matter: GetMessagesRunnable only
        // re-posts itself while the handler is non-null, and pollForMessages only starts a new
        // loop when it is null.
        if(messagePollingHandler != null) {
            messagePollingHandler.removeCallbacks(getMessagesRunnable);
            messagePollingHandler = null;
        }
        if(messageProcessServiceTask  != null) {
            messageProcessServiceTask.cancel(true);
        }
        // Unregisters directly and drops the receiver reference.
        if(receiver != null) {
            try {unregisterReceiver(receiver);} catch (Exception ex) {}
            receiver = null;
        }
        // Closes the NavApp client and cancels any active trip only on TomTom devices.
        if (tomTomDevice) {
            if (navAppClient != null) navAppClient.close();
            if (trip != null) cancelTrip();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.actionReset:
                // Only one registration-removal task may run; a second request while one is
                // pending just repeats the pending toast.
                if (removeRegistationServiceTask == null) {
                    AlertDialog.Builder builder = getYesNoDialog(R.string.actionResetConfirm);
                    builder.setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeRegistationServiceTask = new RemoveRegistrationInDatabaseServiceTask();
                                    removeRegistationServiceTask.execute();
                                    showToast(getString(R.string.actionResetPending));
                                }
                            });

                    builder.show();
                } else {
                    showToast(getString(R.string.actionResetPending));
                }
                return true;
            case R.id.actionIncreaseFontSize:
                // Font-size and driver-notes choices are only broadcast locally; the visible
                // product screen acts on them.
                broadcastIntent("INCREASEFONTSIZE");
                return true;
            case R.id.actionDecreaseFontSize:
                broadcastIntent("DECREASEFONTSIZE");
                return true;
            case R.id.actionResetFontSize:
                broadcastIntent("RESETFONTSIZE");
                return true;
            case R.id.actionDriverNotes:
                broadcastIntent("DRIVERNOTESSELECTED");
                return true;
            // Dummy-message items exist in the menu but refreshMenuOptionsVisibility always hides
            // them.
            case R.id.actionReceiveCancel:
                receiveDummyCancelMessage();
                return true;
            case R.id.actionReceiveChangeDetails:
                receiveDummyChangeDetailsMessage();
                return true;
            case R.id.actionViewLastVehicleCheck:
                // false opens the last submitted check, true starts a new one; both are pushed on
                // the back stack so Back or a successful submit returns to the delivery screen.
                showVehicleCheckListFragment(BACKSTACK_VEHICLECHECK, false);
                return true;
            case R.id.actionNewVehicleCheck:
                showVehicleCheckListFragment(BACKSTACK_VEHICLECHECK, true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a local Cancel message aimed at the active product, checked in the order
     * QuarryMinder, ReadyMinder delivery, Pumps; when none is active no message is sent.
     * IsDummyMessage keeps a rejection from being written to the database.
     */
    public void receiveDummyCancelMessage(){
        CoreMobileMessage dummyMessage = null;
        if (qmController != null){
            dummyMessage = new CoreMobileMessage();
            dummyMessage.IsDummyMessage=true;
            dummyMessage.MessageTargetId=2; // ** QuarryMinder **
        }
        else if (isUserInAReadyMinderDelivery()){
            dummyMessage = new CoreMobileMessage();
            dummyMessage.IsDummyMessage=true;
            dummyMessage.MessageTargetId=1; // ** ReadyMinder **
        }
        else if (pumpController != null) {
            dummyMessage = new CoreMobileMessage();
            dummyMessage.IsDummyMessage=true;
            dummyMessage.MessageTargetId=3; // ** Pump **
        }

        if (dummyMessage != null){
            dummyMessage.MessageTypeId = CoreMobileMessage.MessageType.Cancel.getValue();
            handleMessage(dummyMessage);
        }

    }
    /**
     * Target starts as QuarryMinder (2) and switches to ReadyMinder (1) only inside a ReadyMinder
     * delivery; for example with product "Pumps" the target stays 2 and validateMessageTarget
     * rejects it as the wrong product.
     */
    public void receiveDummyChangeDetailsMessage(){
        CoreMobileMessage dummyMessage = new CoreMobileMessage();
        dummyMessage.IsDummyMessage=true;
        dummyMessage.MessageTargetId = 2; // ** QuarryMinder **

        if (isUserInAReadyMinderDelivery()) dummyMessage.MessageTargetId=1; // ** ReadyMinder **

        dummyMessage.MessageTypeId = CoreMobileMessage.MessageType.ChangeDetails.getValue();
        handleMessage(dummyMessage);

    }


    /**
     * Local broadcast, so only receivers registered with LocalBroadcastManager in this process see
     * it.
     */
    private void broadcastIntent(String intentName) {
        Intent intent = new Intent();
        intent.setAction(intentName);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }


    /**
     * The flag stops double unregistering; if unregistering throws, the flag stays true so a later
     * call tries again.
     */
    private void unregisterReceiver(){
        if(!receiverRegistered) return;
        try {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        } catch (Exception ex) {
            receiverRegistered = true;
        }
    }

    /**
     * Registers with the context (not LocalBroadcastManager) for the six data-service status
     * actions; each action maps onto one status icon or the syncing spinner.
     */
    private void registerReceiver(){
        if(receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("MINDERMOBILE_DATA_SERVICE_STARTED");
        filter.addAction("MINDERMOBILE_DATA_SERVICE_STOPPED");
        filter.addAction("MINDERMOBILE_DATA_SERVICE_SYNCING");
        filter.addAction("MINDERMOBILE_DATA_SERVICE_NOTSYNCING");
        filter.addAction("MINDERMOBILE_DATA_SERVICE_NETWORKOK");
        filter.addAction("MINDERMOBILE_DATA_SERVICE_NETWORKERROR");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                switch (intent.getAction())
                {
                    case "MINDERMOBILE_DATA_SERVICE_STARTED":
                        setServiceIconRunning();
                        break;
                    case "MINDERMOBILE_DATA_SERVICE_STOPPED":
                        setServiceIconStopped();
                        break;
                    case "MINDERMOBILE_DATA_SERVICE_SYNCING":
                        setFeedbackSyncing(true);
                        break;
                    case "MINDERMOBILE_DATA_SERVICE_NOTSYNCING":
                        setFeedbackSyncing(false);
                        break;
                    case "MINDERMOBILE_DATA_SERVICE_NETWORKOK":
                        setNetworkOk();
                        break;
                    case "MINDERMOBILE_DATA_SERVICE_NETWORKERROR":
                        setNetworkError();
                        break;
                }
            }
        };
        registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    /**
     * Enables or disables the panel and, through setViewAndChildrenEnabled, every descendant view,
     * so touches on the fragment below the sliding panel are blocked.
     */
    private static void setFrameLayoutAndChildrenEnabled(FrameLayout frameLayout, boolean enabled) {
        frameLayout.setEnabled(enabled);
        final int childCount = frameLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = frameLayout.getChildAt(i);
            setViewAndChildrenEnabled(child, enabled);
        }
    }

    /**
     * Recursive: each ViewGroup's children are visited depth-first and given the same enabled
     * state.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = viewGroup.getChildAt(i);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }

    /**
     * mkdir creates only the last folder level, which is enough because the root comes from
     * getExternalFilesDir; any failure becomes a toast and start-up goes on.
     */
    private void initFoldersAndLogs() {
        try
        {
            File appFileRoot = new File(rootAppFileFolder);
            if(!appFileRoot.exists()){
                if(!appFileRoot.mkdir()) throw new Exception("Could not create root application folder.");
            }

            copyBrotherPaperFiles();
        }
        catch(Exception ex)
        {
            showToast("Error initialising file storage (" + ex.getMessage() + ").");
        }

    }

    /**
     * Copies one raw resource into the paper folder in 4 KB chunks, skipping it when the file
     * already exists, so a file already on storage is not overwritten; any exception marks the
     * paper files unavailable.
     */
    private void copyRawResource(String destFileName, int rawResourceId){
        try{
            File paperFileFolder = new File(brotherCustomPaperFolder);
            if(!paperFileFolder.exists()){
                if(!paperFileFolder.mkdir()) throw new Exception("Could not create folder for Brother custom paper files.");
            }
            File paperFile=new File(brotherCustomPaperFolder+destFileName);
            if(!paperFile.exists()) {
                InputStream in = getResources().openRawResource(rawResourceId);
                OutputStream out = new FileOutputStream(paperFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        }
        catch(Exception ex) {
            brotherPaperFilesAvailable = false;
        }
    }

    /**
     * Two paper definition files, one per supported Brother model, named as the print task expects
     * them.
     */
    private void copyBrotherPaperFiles(){
        copyRawResource("rj3050_76mm.bin", R.raw.rj3050_76mm);
        copyRawResource("rj3150_76mm.bin", R.raw.rj3150_76mm);
    }

    /**
     * The version header carries the tag "BUILDVERSION", so calling this again after logOut
     * updates the same stored row instead of adding another.
     */
    private void startLoadProcess() {
        addTableLogHeaderRow(getString(R.string.appVersionUser), "BUILDVERSION");
        checkPermissions();
    }

    /**
     * On API levels above 22, missing permissions are requested and the sequence continues in
     * onRequestPermissionsResult; otherwise it goes straight to the registration read.
     */
    private void checkPermissions() {
        boolean permissionsRequied = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            // Retrieve all missing permissions
            List<String> missingPermissions = GetMissingPermissions();

            if (missingPermissions.size() > 0) {
                requestPermissions(missingPermissions.toArray(new String[]{}), 0);
                permissionsRequied = true;
            }
        }

        if (!permissionsRequied){
            checkRegistration();
        }
    }

    /**
     * Returns an empty list on API 22 and below, where permissions are granted at install.
     */
    private List<String> GetMissingPermissions() {
        List<String> missingPermissions = new ArrayList<String>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (int i = 0; i< allPermissionNeeded.length; i++) {
                String permission = allPermissionNeeded[i];
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }

    /**
     * An empty result array means the request was interrupted, so nothing continues; otherwise all
     * permissions are checked again rather than trusting the result array, and any still missing
     * ends in the exit dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(grantResults.length == 0){
            return;
        }
        boolean permissionNotGranted = GetMissingPermissions().size() < 1 ? false : true;


        if (permissionNotGranted) {
            showOkDialogPermissionsError();
        } else {
            checkRegistration();
        }
    }


    /**
     * Starts the database read of the stored registration; its result decides between
     * registrationNotRequired and registrationRequired.
     */
    private void checkRegistration(){
        setCurrentActionText(getString(R.string.checkingRegistration));
        configurationServiceTask = new GetConfigurationServiceTask();
        configurationServiceTask.execute();
    }

    /**
     * Stored credentials are reused for automatic re-registration; otherwise the registration
     * screen is shown and calls attemptRegistration itself.
     */
    private void registrationRequired(boolean canAutoReRegister, String username, String password) {
        setCurrentActionText(getString(R.string.registrationRequired));
        // If auto re-registration is allowed it is attempted, otherwise the registration screen is shown.
        if(canAutoReRegister)
            attemptRegistration(username, password);
        else
        {
            registrationFragment = new RegistrationFragment();
            fragmentManager.beginTransaction().replace(R.id.fragmentPanel, registrationFragment, "fragmentPanel").commitAllowingStateLoss();
        }
    }

    /**
     * With the registration screen showing, the error goes to it; after a failed automatic
     * re-registration there is no screen yet, so the screen is shown without the error.
     */
    private void registrationFailed(String error) {
        if(registrationFragment != null) {
            registrationFragment.registrationFailed(error);
        }
        else
        {
            registrationRequired(false, "","");
        }
    }

    /**
     * Both the stored-registration path and a new successful registration arrive here, so the
     * service URL is set before anything uses it.
     */
    private void registrationNotRequired(String baseServiceUrl){
        this.baseServiceUrl = baseServiceUrl; // Stored here so the rest of the operations can just refer to the value when it's needed.
        registrationCompleted();
    }

    private void registrationCompleted() {
        addTableLogInfoRow(getString(R.string.registrationOk),true);
        continueLoadProcess();
    }

    /**
     * Enqueues unique work named by mode with KEEP, so a request while work of that name already
     * exists is ignored; for example a one-off request enqueues the one-off worker and then calls
     * itself once with false to also enqueue the full service.
     */
    private void startBackgroundDataService(boolean isOneOff){
        // We can't call the data service until it has the baseServiceUrl from the registration
        if(!Utils.stringHasValue(baseServiceUrl)) return;

        Data data = new Data.Builder()
                .putString("baseServiceUrl", baseServiceUrl)
                .putBoolean("isOneOff", isOneOff) // It gets passed a flag for if it's 'one off' (do one thing and stop) or full service start
                .build();

        String TAG = ((isOneOff) ? "ONEOFFBACKGROUNDSERVICE" : "BACKGROUNDSERVICE");
        Log.i("MINDERMOBILE", (isOneOff) ? "STARTING ONEOFF BACKGROUND SERVICE" : "STARTING BACKGROUND SERVICE");

        OneTimeWorkRequest mywork = new OneTimeWorkRequest.Builder(MinderMobileDataService.class)
                .setInputData(data)
                .build();

        WorkManager.getInstance(getBaseContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP , mywork);

        if(isOneOff ) startBackgroundDataService(false); // if a one-off service has been requested we should also request that the full background service is started.
    }

    public void triggerBackgroundDataRefresh(){
        // Use this method to ask the BackgroundDataService to perform a one-off refresh
        startBackgroundDataService(true);
    }

    /**
     * Cancels every WorkManager job of the app, the one-off and the full service alike.
     */
    private void stopBackgroundServiceIfRunning(){
        WorkManager.getInstance(getApplicationContext()).cancelAllWork();
    }

    /**
     * The service starts as soon as the URL is known, before the driver logs in.
     */
    private void continueLoadProcess(){

        startBackgroundDataService(false);

        setCurrentActionText(getString(R.string.waitingDriverLogIn));
        // Restored driver details skip the log-in screen; only adminPassword is checked for null,
        // the other three must also be non-empty.
        if(vehicleReg != null && !vehicleReg .isEmpty() &&
                driverName != null && !driverName .isEmpty() &&
                productName != null && !productName.isEmpty() && adminPassword != null ) {
            // Driver details are already known (e.g. restored from saved state).
            driverLogInSuccess(driverName, vehicleReg, GetVehicleType(), productName, vehicleNotes, useVehicleChecks, adminPassword, printerType, useHealthAndSafety, healthAndSafetyTerms, defaultSignatureNames, demoUseNFCTags);
        } else if (autologin) {
            driverLogInSuccess("James","TESKIP", VehicleTypes.SkipTruck, "QuarryMinder", "",false, "12345678", PrinterTypes.BROTHER.getValue(), false, "", false, true);
        } else {
            // Driver Log In screen is presented and waits for activity driverLogInSuccess to be called.
            Bundle bundle = new Bundle();
            bundle.putString("baseServiceUrl", baseServiceUrl);

            LogInFragment logInFragment = new LogInFragment();
            logInFragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fragmentPanel, logInFragment, "fragmentPanel").commitAllowingStateLoss();
        }
    }

    /**
     * Passes the checklist and settings to a new VehicleCheckFragment; a back-stack name means a
     * menu-opened check added over the placeholder under the same name, while null means the
     * sign-in check that replaces the panel and is flagged as the initial check.
     */
    private void getVehicleChecklistDefinitionSuccessful(CoreCheckList checklist, String backstackName, boolean isNewCheckList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("checkList", checklist);
        bundle.putInt("vehicleTypeInt", vehicleTypeInt);
        bundle.putSerializable("demoMode",demoMode);
        bundle.putString("passMissingVehicleChecks", String.valueOf(passMissingVehicleChecks));
        bundle.putBoolean("isNewCheckList", isNewCheckList);
        bundle.putBoolean("isInitialVehicleCheck", backstackName == null);

        VehicleCheckFragment vehicleCheckFragment= new VehicleCheckFragment();
        vehicleCheckFragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (backstackName != null) {
            ft.add(R.id.fragmentPanel, vehicleCheckFragment, "fragmentPanel")
                    .addToBackStack(backstackName)
                    .commitAllowingStateLoss();
        } else {
            // If backstackname is null, the user is signing in and this is the initial vehicle check, so the fragment just replaces the current one.
            ft.replace(R.id.fragmentPanel, vehicleCheckFragment, "fragmentPanel")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Builds the error text: the service's ErrorMessage when present, otherwise the
     * communication-error text plus any status code and message, and always the restart and
     * support lines. For example an empty ErrorMessage with StatusCode "500" gives the error text,
     * then "\n - " plus the status-code label and ":500", then the restart advice.
     */
    private void getVehicleChecklistDefinitionFailed(RestWebServiceResult result) {
        // Show the failure details as error text.
        setCurrentActionText("");
        // The failure is logged with the vehicleChecksPassed text but a fail icon.
        addTableLogInfoRow(getString(R.string.vehicleChecksPassed),false);

        String catastrophicFailMessage = "";

        if(result.ErrorMessage.length()> 0){
            catastrophicFailMessage = result.ErrorMessage;
        } else
        {
            catastrophicFailMessage = getString(R.string.communicationError);
            if (result.StatusCode.length() > 0) {
                catastrophicFailMessage += "\n - " + getString(R.string.statusCode) + ":" + result.StatusCode;
            }
            if (result.StatusMessage.length() > 0) {
                catastrophicFailMessage += "\n - " + getString(R.string.statusMessage) + ":" + result.StatusMessage;
            }
        }
        catastrophicFailMessage += "\n\n" + getString(R.string.tryRestart);
        catastrophicFailMessage += "\n" + getString(R.string.problemPersistsContactSupport);

        setErrorText(catastrophicFailMessage);
    }

    /**
     * A menu-opened check sits on the back stack, so popping it returns to the running delivery
     * screen; only the initial check, which has nothing to pop, goes on to load the product
     * module.
     */
    private void vehicleChecksPassed() {
        setCurrentActionText("");

        // Pop the checklist fragments from the backstack, otherwise load the application product/module.
        boolean popped = fragmentManager.popBackStackImmediate("VehicleCheck", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        refreshMenuOptionsVisibility();
        if(popped) {
            return;
        }

        addTableLogInfoRow(getString(R.string.vehicleChecksPassed), true);
        loadAppProductModule(false);
    }

    /**
     * Overload for callers that need no initial delivery check delay.
     */
    private void loadAppProductModule(boolean isLoadAfterDeliveryCompletion) {
        loadAppProductModule(isLoadAfterDeliveryCompletion, 0);
    }

    /**
     * Each call creates a fresh controller or fragment for the stored product and makes it the
     * message handler; a product name outside the three cases loads nothing, though polling still
     * starts. QuarryMinder logs "loaded" every time, the other two only when not reloading after a
     * delivery.
     */
    private void loadAppProductModule(boolean isLoadAfterDeliveryCompletion, int initialDeliveryCheckDelay) {
        // Load the product module (QuarryMinder, Pumps or ReadyMinder)
        Bundle bundle = new Bundle();
        bundle.putString("vehicle", vehicleReg);
        bundle.putInt("vehicleTypeInt", vehicleTypeInt);
        bundle.putString("driver", driverName);
        bundle.putString("product", productName);
        bundle.putString("vehicleNotes", vehicleNotes);
        bundle.putInt("printerType", printerType);
        bundle.putBoolean("useHealthAndSafety",useHealthAndSafety );
        bundle.putString("healthAndSafetyTerms",healthAndSafetyTerms);
        bundle.putBoolean("defaultSignatureNames", defaultSignatureNames);
        bundle.putBoolean("demoUseNFCTags", demoUseNFCTags);
        bundle.putString("baseServiceUrl",baseServiceUrl);
        bundle.putInt("initialDeliveryCheckDelay",initialDeliveryCheckDelay);
        switch (productName) {
            case "QuarryMinder":
                addTableLogInfoRow(productName + " " + getString(R.string.loaded),true);
                setToolbarTitle(productName, true);
                qmController = new QuarryMinderController(baseServiceUrl);
                qmController.setMainActivity(this);
                coreFunctionsHandler = qmController;
                qmController.start();
                break;
            case "Pumps":
                if(!isLoadAfterDeliveryCompletion) addTableLogInfoRow(productName + " " + getString(R.string.loaded),true);
                setToolbarTitle(productName, true);
                pumpController = new PumpController(baseServiceUrl);
                pumpController.setMainActivity(this);
                coreFunctionsHandler = pumpController;
                pumpController.start();
                break;
            case "ReadyMinder":
                if(!isLoadAfterDeliveryCompletion) addTableLogInfoRow(productName + " " + getString(R.string.loaded),true);
                setToolbarTitle(productName, true);
                readyMinderFragment = new ReadyMinderFragment();
                readyMinderFragment.setArguments(bundle);
                coreFunctionsHandler = readyMinderFragment;
                rmMultiDropController  = null;
                fragmentManager.beginTransaction().replace(R.id.fragmentPanel, readyMinderFragment, "fragmentPanel").commitAllowingStateLoss();
                break;
        }
        // pollForMessages does nothing if polling already runs, so a loop started by onCreate
        // keeps its timing.
        pollForMessages(10000);
    }

    /**
     * The destination is only taken when some navigation path exists or demo mode is on.
     */
    public void truckOnRoute(double destLatitude, double destLongitude) {
        if ( googleMapsDevice || tomTomDevice || demoMode != DemoMode.NONE )
            initMapsInterfaceControls(destLatitude, destLongitude);
    }

    /**
     * Zeroing the destination before cancelTrip makes its reset hide the directions button.
     */
    public void truckArrived() {
        destinationLatitude = 0;
        destinationLongitude = 0;
        cancelTrip();
    }

    /**
     * Zero counts as no coordinate, so both values must be non-zero; for example latitude 51.5
     * with longitude 0.0 hides the button.
     */
    private void initMapsInterfaceControls(double destLatitude, double destLongitude) {
        if ((destLatitude > 0 || destLatitude < 0)
                &&
                (destLongitude > 0 || destLongitude < 0)
        ) {
            destinationLatitude = destLatitude;
            destinationLongitude = destLongitude;
            uiButtonNavigation.setVisibility(View.VISIBLE);
        }
        else
            uiButtonNavigation.setVisibility(View.GONE);
    }

    /**
     * Any earlier trip is cancelled first; TomTom plans through the trip manager and reports back
     * in planTripResult, Google Maps gets a navigation intent, and without either the coordinates
     * are shown as a toast.
     */
    private void planTrip() {
        if(tripPlanned) cancelTrip();
        if (tomTomDevice) {
            if (navAppClient != null) {
                Routeable destination = navAppClient.makeRouteable(destinationLatitude, destinationLongitude);
                tripManager.planTrip(destination, tripPlanListener);
            }
        } else if (googleMapsDevice) {
            Uri gmmIntentUri = Uri.parse(
                    "google.navigation:q=" + destinationLatitude + "," + destinationLongitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setPackage("com.google.android.apps.maps");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else
            showToast ("Longitude = " + destinationLongitude + " Latitude = " + destinationLatitude);
        tripPlanned = true;
    }

    /**
     * A plan that succeeded or was interrupted is kept and the TomTom app is launched; a trip that
     * was not found or was cancelled resets the button; any other result is shown as a toast with
     * underscores turned to spaces in lower case.
     */
    private void planTripResult(Trip trip, Trip.PlanResult planResult) {
        if (Trip.PlanResult.PLAN_OK.equals(planResult) ||
                Trip.PlanResult.TRIP_PLANNING_INTERRUPTED.equals(planResult)) {
            this.trip = trip;
            // Start the navigation app
            Intent intent = new Intent("com.tomtom.navapp.ACTION_LAUNCH_NAVAPP");
            startActivity(intent);
        } else if (Trip.PlanResult.TRIP_NOT_FOUND.equals(planResult) ||
                Trip.PlanResult.TRIP_CANCELLED.equals(planResult)) {
            resetMapsInterfaceControls();
        } else {
            showToast (getString(R.string.tomTomTripPlanFail) + "(" +
                    String.valueOf(planResult).replace('_',' ').toLowerCase() + ")" );
        }
    }

    private void activeTripUpdate(Trip trip) {
        this.trip = trip;
    }

    /**
     * Re-evaluates the button from the stored destination, so it stays visible until truckArrived
     * zeroes the coordinates.
     */
    private void resetMapsInterfaceControls() {
        this.trip = null;
        initMapsInterfaceControls(destinationLatitude, destinationLongitude);
        tripPlanned = false;
    }

    /**
     * TomTom trips are cancelled through the trip manager; for Google Maps, a planned trip is
     * replaced by navigation to the device's current location and then this app is brought back to
     * the front.
     */
    public void cancelTrip() {
        if ( (googleMapsDevice || tomTomDevice || (demoMode != DemoMode.NONE)) ) {
            if (tomTomDevice) {
                if (trip != null)
                    tripManager.cancelTrip(trip, tripPlanListener);
                tripPlanned = false;
            }
            else if (googleMapsDevice) {
                if(tripPlanned) {
                    Location location = Utils.getCurrentLocation(getBaseContext());
                    if (location != null) {
                        destinationLongitude = location.getLongitude();
                        destinationLatitude = location.getLatitude();
                        // tripPlanned is cleared before planTrip so planTrip does not call
                        // cancelTrip again and recurse.
                        tripPlanned = false;
                        planTrip();
                    }
                    // Put google maps back into background
                    bringMinderMobileToForeground();
                }
                tripPlanned = false;
            }
            resetMapsInterfaceControls();
        }
    }

    private void destinationReached(Trip trip) {
        bringMinderMobileToForeground();
    }

    /**
     * The ETA is treated as epoch seconds and turned into seconds from now; for example an ETA 600
     * seconds after now gives 600, passed on with the remaining travel time.
     */
    private void destinationEtaUpdate(Trip trip, long eta, int remainingTravelTime) {
        long now = new Date().getTime() / 1000;
        long seconds = eta - now;

        if (coreFunctionsHandler != null)
            coreFunctionsHandler.handleEtaUpdate(seconds, remainingTravelTime);
    }

    /**
     * Before API 26 a helper service brings the app forward; from API 26 the activity is started
     * with NEW_TASK and SINGLE_TOP, so a top instance gets onNewIntent instead of a new copy.
     */
    public void bringMinderMobileToForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent (getBaseContext(), BringToForegroundService.class));
        } else {
            Intent intent =  new Intent(getBaseContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Set only when the registration screen is shown; registrationFailed uses it to decide where
     * the error goes.
     */
    RegistrationFragment registrationFragment;

    /**
     * The two values become params[0] and params[1] of RegistrationServiceTask and are stored as
     * AccountRef and Password when registration succeeds.
     */
    public void attemptRegistration(String contactNumber, String accessCode){
        registrationServiceTask = new RegistrationServiceTask();
        registrationServiceTask.execute(contactNumber, accessCode);
    }


    /**
     * Skipped while destroyed; fragments that are not visible, such as ones left under a pushed
     * check, are removed in the same transaction as the replacement.
     */
    public void replaceFragmentPanel(Fragment destination) {
        if (!destroyed) {
            // Remove any non-visible fragments before replacing the panel.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> currentFragments = fragmentManager.getFragments();
            for (Fragment fragment : currentFragments) {
                if (!fragment.isVisible()){
                    transaction.remove(fragment);
                }
            }
            transaction.replace(R.id.fragmentPanel, destination, "fragmentPanel").commitAllowingStateLoss();
        }
    }

    public String getVehicleReg() {
        return vehicleReg;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Null when printerType is not 0, 1 or 2.
     */
    public PrinterTypes getPrinterType() {
        return PrinterTypes.getFromValue(printerType);
    }

    public boolean getUseHealthAndSafety(){
        return useHealthAndSafety;
    }

    public boolean getDefaultSignatureNames(){
        return defaultSignatureNames;
    }

    public String getHealthAndSafetyTerms(){
        return healthAndSafetyTerms;
    }

    /**
     * True if any product's delivery screen is the current fragment in the panel.
     */
    public boolean isUserInADelivery() {
        // if user is currently in a delivery of any product
        if (isUserInAQuarryMinderDelivery() || isUserInAReadyMinderDelivery() || isUserInAReadyMinderMultiDropDrop() || isUserInAPumpDelivery())  return true;

        return false;
    }

    /**
     * Both the visible fragment and a live controller are needed, so a leftover fragment after
     * logOut nulls the controller does not count.
     */
    public boolean isUserInAQuarryMinderDelivery() {
        // if user is currently in a QuarryMinder delivery
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);
        if (f instanceof QuarryMinderFragment && qmController != null)
            return true;
        else
            return false;
    }

    /**
     * A visible ReadyMinder fragment counts only once it reports a delivery id.
     */
    public boolean isUserInAReadyMinderDelivery() {
        // if user is currently in a ReadyMinder delivery
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);
        if (f instanceof ReadyMinderFragment && readyMinderFragment != null) {
            return readyMinderFragment.getDeliveryId() != null;
        }
        else
            return false;
    }

    public boolean isUserInAReadyMinderMultiDropDrop() {
        // if user is currently in a ReadyMinderMultiDrop drop
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);
        return (f instanceof MultiDropDropFragment && rmMultiDropController != null);
    }
    public boolean isUserInTheReadyMinderMultiDropDropList() {
        // if user is currently in the ReadyMinderMultiDrop drop list
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);
        return (f instanceof MultiDropDropListFragment && rmMultiDropController != null);
    }

    /**
     * The placeholder counts too, so the checklist counts as on screen while its definition is
     * still loading.
     */
    public boolean isUserInTheVehicleCheckScreen() {
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);
        if (f instanceof VehicleCheckFragment) {
            return true;
        }
        else {
            return (f instanceof VehicleCheckPlaceHolder);
        }
    }

    public boolean isUserInAPumpDelivery() {
        // if user is currently in a Pump delivery
        Fragment f = fragmentManager.findFragmentById(R.id.fragmentPanel);

        if (f instanceof PumpFragment  && pumpController != null)
            return true;
        else
            return false;
    }

    /**
     * Writes into the toolbar's TitleText view when a toolbar exists, else into the action bar;
     * isBase also records the text as the product title restored after recreation.
     */
    public void setToolbarTitle(String title, boolean isBase){
        if (mToolbar != null) {
            TextView titleText = findViewById(R.id.TitleText);
            titleText.setText(title);
        }else {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(title);
            }
        }
        if(isBase) _baseActivityTitle = title;
    }
    /**
     * With isBase the stored product title is returned; otherwise the text currently shown, or an
     * empty string when there is neither a toolbar nor an action bar.
     */
    public String getToolbarTitle(boolean isBase){
        String retVal = "";
        // isBase will return the base actionbar title e.g. 'ReadyMinder' or 'QuarryMinder'
        if(isBase && _baseActivityTitle != null) return _baseActivityTitle;

        if (mToolbar != null) {
            retVal = ((TextView) findViewById(R.id.TitleText)).getText().toString();
        }else {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                retVal = supportActionBar.getTitle().toString();
            }
        }
        return retVal;
    }


    /**
     * driverName, vehicle, productName and adminPassword are trimmed and so must be non-null;
     * vehicleNotes may be null and becomes an empty string.
     */
    public void driverLogInSuccess(String driverName, String vehicle, VehicleTypes vehicleType,
                                   String productName, String vehicleNotes, boolean useVehicleChecks,
                                   String adminPassword, int printerType, boolean useHealthAndSafety,
                                   String healthAndSafetyTerms, boolean defaultSignatureNames,
                                   boolean demoUseNFCTags)
    {
        // Keep all of these values handy.
        this.driverName = driverName.trim();
        this.vehicleReg = vehicle.trim();
        this.vehicleTypeInt = vehicleType.getValue();
        this.productName = productName.trim();
        this.vehicleNotes = vehicleNotes != null ? vehicleNotes.trim() : "";
        this.useVehicleChecks = useVehicleChecks;
        this.adminPassword = adminPassword.trim();
        this.printerType = printerType;
        this.useHealthAndSafety= useHealthAndSafety;
        this.healthAndSafetyTerms = healthAndSafetyTerms;
        this.defaultSignatureNames = defaultSignatureNames;
        this.demoUseNFCTags = demoUseNFCTags;

        // Spaces are removed and letters upper-cased before matching, so "qm 123" matches "QM123";
        // a registration matching no demo value leaves demoMode as it was.
        String compareValue = vehicle.replace(" ", "").toUpperCase();
        if(compareValue.equals(qmDemoVehicleReg)) {
            this.demoMode = DemoMode.QM;
        } else  if(compareValue.equals(bagsDemoVehicleReg)) {
            this.demoMode = DemoMode.BAG;
        } else if(compareValue.equals(skipsDemoVehicleReg)) {
            this.demoMode = DemoMode.SKIP;
        } else if(compareValue.equals(rmDemoVehicleReg) || compareValue.equals(rmMortarDemoVehicleReg) || compareValue.equals(rmVolumetricDemoVehicleReg) ) {
            this.demoMode = DemoMode.RM;
        } else if(compareValue.equals(pumpDemoVehicleReg)) {
            this.demoMode = DemoMode.PUMP;
        }

        setCurrentActionText("");
        addTableLogInfoRow(getString(R.string.driverLoggedIn),true);
        addTableLogInfoRow("   " + getString(R.string.driver) + "   : " + driverName,null);
        addTableLogInfoRow("   " + getString(R.string.vehicle) + " : " + vehicle,null);

        // Tags crash reports with the vehicle as user id plus the driver and product names.
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(vehicle);
        crashlytics.setCustomKey("DriverName",driverName);
        crashlytics.setCustomKey("ProductName",productName);

        // Non-blank notes are shown in blue between blank rows in the start-up log.
        if(!this.vehicleNotes.trim().isEmpty()) {
            addTableLogInfoRow("", null);
            addTableLogInfoRow("Vehicle Notes:", null, Color.BLUE, null);
            addTableLogInfoRow(this.vehicleNotes, null, Color.BLUE, null);
            addTableLogInfoRow("", null);
        }
        // An unsupported product stops here with an error text; a supported one goes to the
        // initial vehicle check or straight to the product module.
        if(checkProductValid(productName)) {
            addTableLogInfoRow(productName + " " + getString(R.string.supported),true);
            if(useVehicleChecks){
                setCurrentActionText(getString(R.string.waitingVehicleChecks));
                showVehicleCheckListFragment(null, true); // null backstack name: this is the initial vehicle check, which replaces the current fragment.
            }else{
                loadAppProductModule(false);
            }
        } else {
            addTableLogInfoRow(productName + " " + getString(R.string.notSupported),false);
            setErrorText(getString( R.string.applicationError));
        }
    }

    /**
     * The placeholder is put in the panel first, so the menu and isUserInTheVehicleCheckScreen see
     * a checklist screen while the definition loads; demo mode builds the mock list at once,
     * otherwise a new check fetches the definition and a view reads the latest saved check.
     */
    public void showVehicleCheckListFragment (String backstackName, boolean isNewCheckList) {
        FragmentTransaction ft;
        VehicleCheckPlaceHolder placeHolder = new VehicleCheckPlaceHolder();
        ft = fragmentManager.beginTransaction();
        if (backstackName != null) {
            // If a backstack name has been passed, we'll add the placeholder ontop of the current fragment and add it to the backstack.
            ft.add(R.id.fragmentPanel, placeHolder, "fragmentPanel")
                    .addToBackStack(backstackName)
                    .commitAllowingStateLoss();
        }
        else {
            // Otherwise the placeholder will be the sole fragment of the initial vehicle check.
            ft.replace(R.id.fragmentPanel, placeHolder, "fragmentPanel")
                    .commitAllowingStateLoss();
        }

        refreshMenuOptionsVisibility(); // Some menu options have to be hidden while showing a checklist.
        if (demoMode != DemoMode.NONE)
            getVehicleChecklistDefinitionSuccessful(getMockCheckList(isNewCheckList), backstackName, isNewCheckList);
        else {
            if (isNewCheckList) {
                getCheckListDefinitionServiceTask = new GetCheckListDefinitionServiceTask();
                getCheckListDefinitionServiceTask.execute(backstackName);
            } else {
                latestVehicleCheckServiceTask = new GetLatestSubmittedVehicleCheckServiceTask();
                latestVehicleCheckServiceTask.execute(backstackName);
            }
        }
    }

    /**
     * The check passes unless some item is both failed and critical; a failed non-critical item
     * still passes.
     */
    public void submitVehicleChecks(CoreCheckList checkList, boolean isRemedialAction) {
        boolean passedVehicleCheck = true;
        for(CoreCheckListItem item: checkList.Items)
        {
            if(!item.Pass && item.Critical){
                passedVehicleCheck = false;
            }
        }

        // Demo mode keeps the submitted list in memory; otherwise it is written to the database in
        // the background with retries.
        if (demoMode != DemoMode.NONE){
            _mockCheckList = checkList;
        }
        else{
            vehicleChecklistDbServiceTask = new WriteVehicleChecklistToDatabaseServiceTask();
            vehicleChecklistDbServiceTask.execute(checkList);
        }

        // A failed check during remedial action keeps the driver on the checklist; any other
        // outcome proceeds through vehicleChecksPassed, with the warning dialog added whenever the
        // check failed.
        if(!passedVehicleCheck && isRemedialAction)
        {
            // vehicle check failed... the defects must be corrected.
            setFeedbackCurrentStatus(getString(R.string.correctionVehicleDefects));
        }
        else {
            vehicleChecksPassed();
        }

        if(!passedVehicleCheck)
        {
            showOkDialogActionRequired(R.string.notReadyForDeliveries);
        }
    }

    public void printReceipt(ReceiptPrintout printout) {
        // Debug path: the receipt is saved as a PNG in the app's pictures folder, optionally
        // emailed, and not sent to a printer.
        if(printToFile || Utils.stringHasValue(emailPrintTo)) {
            // For debugging - save the receipt as a PNG file
            File f = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(),"ReceiptPrint.png");

            try {
                f.createNewFile();
                Bitmap bmp = printout.getBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] array = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(array);
                fos.flush();
                fos.close();
                showToast(f.getAbsolutePath());
                if(Utils.stringHasValue(emailPrintTo)) SendEmailWithAttachment(f);
            } catch (Exception e) {
                Log.e("", String.valueOf(e.getMessage()));
            }
            return;
        }

        // Printer type NONE creates no task, so nothing prints and no message appears; a second
        // print while one runs is refused with a toast.
        if (printReceiptTask == null){

            switch(getPrinterType()) {
                case BROTHER:
                    printReceiptTask = new PrintBrotherReceiptServiceTask();
                    break;
                case ZEBRA:
                    printReceiptTask = new PrintZebraReceiptServiceTask();
                    break;
            }
            if(printReceiptTask != null){

                Bitmap bitmap = printout.getBitmap(); //Please note, bitmap must not be recycled for at least as long as the print task is in progress (bitmap can be recycled after print task is complete)
                printReceiptTask.execute(bitmap);

            }

        }else{
            // A previous receipt print task has not completed yet.
            showToast(getString(R.string.receiptPrintBusy));
        }
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first; masking with 0xFF makes
     * negative bytes positive, e.g. byte -89 gives 167, written "A7"; null or empty input gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes==null) return "";
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Uses the application context, so toasts can be raised from task callbacks regardless of the
     * current window.
     */
    public void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the leading newline that setCurrentActionText adds.
     */
    public String getFeedbackCurrentStatus() {
        CharSequence text = uiCurrentActionText.getText();
        if (text == null) text = "";
        return text.toString().replaceFirst("\n","");
    }

    public void setFeedbackCurrentStatus(String actionText) {
        setCurrentActionText(actionText);
    }

    /**
     * Label and text are shown or hidden independently; the section shows when either has a value.
     */
    public void setNextLoadFromText(String label, String text) {
        boolean showLink = false;

        if (Utils.stringHasValue(label)) {
            uiNextLoadFromLabel.setText(label);
            uiNextLoadFromLabel.setVisibility(View.VISIBLE);
            showLink = true;
        }
        else {
            uiNextLoadFromLabel.setVisibility(View.GONE);
        }

        if (Utils.stringHasValue(text)) {
            uiNextLoadFromText.setText(text);
            uiNextLoadFromText.setVisibility(View.VISIBLE);
            showLink = true;
        }
        else {
            uiNextLoadFromText.setVisibility(View.GONE);
        }
        uiNextLoadFromSection.setVisibility(showLink ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored flag is saved in the bundle so the spinner returns after recreation; INVISIBLE
     * keeps its space in the layout.
     */
    public void setFeedbackSyncing(boolean status) {
        isSyncing= status;
        uiFeedbackSpinner.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * The drawable id is stored as well as shown so onCreate can restore the icon after
     * recreation.
     */
    public void setNetworkOk() {
        networkIcon = R.drawable.network_ok_32;
        uiNetworkIcon.setImageResource(R.drawable.network_ok_32);
    }

    public void setNetworkError() {
        networkIcon = R.drawable.network_error_32;
        uiNetworkIcon.setImageResource(R.drawable.network_error_32);
    }

    /**
     * Non-cancellable; its only button finishes the activity.
     */
    public void showOkDialogCatastrophicFailure(int messageId) {
        // Catastrophic failure is the kind of eventuality that means the whole mobile is now going to be blocked requiring a shutdown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitleCatastrophicFailure);
        builder.setMessage(getString(messageId) + getString(R.string.catastrohpicFailure));
        builder.setIcon(R.drawable.warning_24);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * After cleanup the process itself exits, so the next launch runs the permission check again.
     */
    public void showOkDialogPermissionsError() {
        // Missing permissions: the app cannot continue and exits once the user confirms.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions not granted");
        builder.setMessage("The app requires permissions which have not been granted. Please restart the app and agree to the permission prompts or alternatively grant permissions via device settings (  settings -> apps -> permissions )");
        builder.setIcon(R.drawable.information_24);
        builder.setCancelable(false);

        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        cleanUpResources();
                        System.exit(0);
                    }
                });
        builder.show();
    }


    /**
     * Rounds to nearest: for example 10 dp at density 2.625 is 26.25, plus 0.5 is 26.75, truncated
     * to 26 pixels.
     */
    public int dpToPixels(int dp) {
        float logicalDensity = getResources().getDisplayMetrics().density;
        return (int) (dp * logicalDensity + 0.5f);
    }

    /**
     * A panel with negative x is off screen, so a click then expands it; otherwise it collapses.
     */
    public void toolBarExpandButtonClicked(View v) {
        LinearLayout f = (LinearLayout) findViewById(R.id.SlidingPanel);
        boolean expand= (f.getX() < 0);
        showFrostedGlass(expand);
    }

    public void FrostedGlassClicked(View v) {
        showFrostedGlass(false);
    }

    /**
     * Clears driver identity and product controllers, removes the current fragment and starts
     * again from the permission check; the drawn log is cleared but the stored log rows are kept.
     */
    public void logOut() {
        showOkDialogActionRequired(R.string.validationFailAutoLogOut);
        uiLogTable.removeAllViews();
        vehicleReg = null;
        vehicleTypeInt = 0;
        driverName = null;
        productName = null;
        useVehicleChecks = false;
        adminPassword = null;
        printerType = 0;
        // The product controllers are not fragments: each stops polling and is dropped here.
        if (qmController != null) { qmController.onPause(); qmController = null; }
        if (pumpController != null) { pumpController.onPause(); pumpController = null; }
        if (rmMultiDropController != null) { rmMultiDropController.onPause(); rmMultiDropController = null; }
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.fragmentPanel)).commit();
        startLoadProcess();
    }

    /**
     * Does nothing when no view has focus.
     */
    public void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    // log items are saved so they can be re-presented automatically when the activity is re-created (e.g. after rotation)

    private ArrayList<LogTableRowItem> logTableRows= new ArrayList<>();
    /**
     * Drawable ids of the current status icons; 0 means not yet set.
     */
    private int serviceIcon = 0;
    private int printIcon= 0;
    private int networkIcon= 0;

    /**
     * A row with a tag already in the list is updated in place, e.g. a second "BUILDVERSION"
     * header replaces the first; a new row goes after the row tagged afterTag, or at the end when
     * no afterTag is given.
     */
    public void addLogTableRow(boolean isHeader, String text, Boolean success, int textColour, String tag, String afterTag, boolean rebuild) {
        LogTableRowItem item = null;

        if (Utils.stringHasValue(tag)) {
            for (LogTableRowItem r : logTableRows)
                if (Utils.areStringsEqual(r.tag, tag)) {
                    item = r;
                    break;
                }
        }
        if (item == null) {
            item = new LogTableRowItem();
            if (Utils.stringHasValue(afterTag) && logTableRows.size() > 0) {
                int insertAt = 0;
                for (int i = 0; i < logTableRows.size(); i++)
                    if (Utils.areStringsEqual(logTableRows.get(i).tag, afterTag)) {
                        insertAt = i + 1;
                        break;
                    }
                // Capping at size keeps the index valid for add; with 3 rows the highest
                // insert position is 3, which appends. An afterTag that matches nothing leaves
                // insertAt at 0, so the row goes first.
                insertAt = Math.min(insertAt, logTableRows.size());
                logTableRows.add(insertAt, item);
            } else
                logTableRows.add(item);
        }
        item.isHeader = isHeader;
        item.text = text;
        item.success = success;
        item.textColour = textColour;
        item.tag = tag;

        if (rebuild) rebuildLogTable();
    }

    /**
     * Matching rows are gathered first and removed afterwards, since removing while iterating the
     * list would throw.
     */
    public void removeLogTableRow(String tag) {
        ArrayList<LogTableRowItem> toRemove = new ArrayList<>();
        for (LogTableRowItem r : logTableRows)
            if (Utils.areStringsEqual(r.tag, tag))
                toRemove.add(r);
        for (LogTableRowItem r : toRemove)
            logTableRows.remove(r);
        rebuildLogTable();
    }

    /**
     * Redraws every stored row, passing false so the drawing methods do not add the rows to the
     * list again.
     */
    private void rebuildLogTable() {
        uiLogTable.removeAllViews();
        if (logTableRows == null) return;
        for (LogTableRowItem r : logTableRows) {
            if (r.isHeader)
                addTableLogHeaderRow(r.text, false, r.textColour, r.tag);
            else
                addTableLogInfoRow(r.text, r.success, false, r.textColour, r.tag);
        }
    }

    private void addTableLogHeaderRow(String name, String tag) {
        addTableLogHeaderRow(name, 0, tag);
    }
    private void addTableLogHeaderRow(String name, int color, String tag) {
        addTableLogHeaderRow(name, true, color, tag);
    }
    /**
     * With addToLogTableRows true, the row is stored first and then drawn; rebuildLogTable passes
     * false so only drawing happens.
     */
    private void addTableLogHeaderRow(String name, boolean addToLogTableRows, int color, String tag) {
        if (addToLogTableRows)
            addLogTableRow(true, name, false, 0, tag, null, false);

        TableRow logTableRow = new TableRow(this);
        logTableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        logTableRow.setPadding(0,0,0,6);

        TableRow.LayoutParams textViewLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TextView logItemTitleTextView = new TextView(this);
        logItemTitleTextView.setLayoutParams(textViewLayoutParams);
        logItemTitleTextView.setTypeface(null, Typeface.BOLD);
        if (color != 0)
            logItemTitleTextView.setTextColor(color);
        logItemTitleTextView.setText(name);

        logTableRow.addView(logItemTitleTextView);
        uiLogTable.addView(logTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

    }

    private void addTableLogInfoRow(String name, Boolean success){
        addTableLogInfoRow(name, success, true, 0, null);
    }

    private void addTableLogInfoRow(String name, Boolean success, int color, String tag){
        addTableLogInfoRow(name, success, true, color, tag);
    }

    /**
     * A null success draws no icon; true or false adds the success or fail image after the text.
     */
    private void addTableLogInfoRow(String name, Boolean success, boolean addToLogTableRows, int color, String tag){

        if (addToLogTableRows)
            addLogTableRow(false, name, success, color, tag, null, false);

        TableRow logTableRow = new TableRow(this);
        logTableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        logTableRow.setPadding(0,0,0, 3);

        TableRow.LayoutParams textViewLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TextView logItemTitleTextView = new TextView(this);
        logItemTitleTextView.setLayoutParams(textViewLayoutParams);
        if (color != 0)
            logItemTitleTextView.setTextColor(color);
        logItemTitleTextView.setText(name);

        logTableRow.addView(logItemTitleTextView);

        if (success != null) {
            TableRow.LayoutParams imageViewLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            ImageView image = new ImageView(this);
            image.setLayoutParams(imageViewLayoutParams);

            if(success)
                image.setImageResource(R.drawable.success);
            else
                image.setImageResource(R.drawable.fail);

            logTableRow.addView(image);
        }
        uiLogTable.addView(logTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Exact, case-sensitive match against validProducts.
     */
    private boolean checkProductValid(String inProductName){
        return  Arrays.asList(validProducts).contains(inProductName);
    }

    /**
     * A leading newline is added for spacing; the value is kept so it survives recreation.
     */
    private void setCurrentActionText(String currentActionText){
        this.currentActionText = "\n" + currentActionText;
        uiCurrentActionText.setText(this.currentActionText);
    }

    private void setErrorText(String errorText){
        this.errorText = errorText;
        uiErrorText.setText(errorText);
    }

    private String errorText = "";
    /**
     * Non-cancellable warning whose OK only closes it, so the caller carries on.
     */
    private void showOkDialogActionRequired(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitleActionRequired);
        builder.setMessage(messageId);
        builder.setIcon(R.drawable.warning_24);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void setPrintIconBusy() {
        printIcon = R.drawable.printer_32;
        uiPrintIcon.setImageResource(R.drawable.printer_32);
    }
    private void setPrintIconIdle() {
        printIcon = R.drawable.printer_gray_32;
        uiPrintIcon.setImageResource(R.drawable.printer_gray_32);
    }

    private void setServiceIconRunning() {
        serviceIcon = R.drawable.data_service_running_32;
        uiServiceIcon.setImageResource(R.drawable.data_service_running_32);
    }

    private void setServiceIconStopped() {
        serviceIcon = R.drawable.data_service_stopped_32;
        uiServiceIcon.setImageResource(R.drawable.data_service_stopped_32);
    }

    /**
     * Slides the panel to 0 to open or to minus its width to close; closing hides the overlay,
     * re-enables the fragment panel and broadcasts the collapse, while opening fades the overlay
     * in and disables the panel below.
     */
    private void showFrostedGlass(boolean animateFor)
    {

        float panelPos = (animateFor ? 0 : -1 * mSlidingPanel.getWidth());
        ObjectAnimator animation = ObjectAnimator.ofFloat(mSlidingPanel, "TranslationX", panelPos);
        animation.start();

        LinearLayout frostedGlass = (LinearLayout) findViewById(R.id.FrostedGlass);
        FrameLayout f = (FrameLayout) findViewById(R.id.fragmentPanel);

        if (panelPos < 0) {
            frostedGlass.setVisibility(View.GONE);
            setFrameLayoutAndChildrenEnabled(f, true);
            broadcastIntent("SLIDINGPANELCOLLAPSED");
        } else {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(frostedGlass, View.ALPHA, 0.0f, 1.0f);
            fadeIn.start();
            frostedGlass.setVisibility(View.VISIBLE);
            setFrameLayoutAndChildrenEnabled(f, false);
        }
    }

    // * * *
    // * * * REGISTRATION METHODS & TASKS
    // * * *

    private String registrationUrl = System.getProperty("mindermobile.registrationUrl", "https://registration.example");

    /**
     * On success the app restarts; on failure it reports and clears the busy field so the reset
     * can be tried again.
     */
    private class RemoveRegistrationInDatabaseServiceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return MinderMobileDatabaseHelper.getInstance(getApplicationContext()).deleteAllRegistrationRecords();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            removeRegistationServiceTask = null;
            if (result.booleanValue()) {
                restart();
            } else {
                showToast(getString(R.string.actionResetFailed));
            }
        }
    }
    /**
     * Returns null on success and the data on failure, so onPostExecute can re-queue the same
     * data.
     */
    private class WriteRegistrationToDatabaseServiceTask extends AsyncTask<CoreRegistrationData, Void, CoreRegistrationData> {

        @Override
        protected CoreRegistrationData doInBackground(CoreRegistrationData... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            CoreRegistrationData data = params[0];

            // If writing to the database is successful, we return null to indicate there is no need to retry
            boolean ok = db.insertRegistrationRecord(data);
            return ok ? null : data;
        }
        @Override
        protected void onPostExecute(CoreRegistrationData result) {
            super.onPostExecute(result);
            registrationDbServiceTask = null;
            if(result == null) {
                dbRegistrationWriteRetries = 0;
            } else {
                if(dbRegistrationWriteRetries < 3) {
                    // Try a couple more times before giving up.
                    dbRegistrationWriteRetries++;
                    registrationDbServiceTask = new WriteRegistrationToDatabaseServiceTask();
                    registrationDbServiceTask.execute(result);
                } else {
                    // The database cannot be trusted, so we fail.
                    showOkDialogCatastrophicFailure(R.string.registrationDbWriteFailure);
                }
            }
        }
    }

    /**
     * params[0] is the account reference and params[1] the password; on success they are copied
     * into the result so they can be stored for automatic re-registration, and any exception
     * becomes a result carrying only its message.
     */
    private class RegistrationServiceTask extends AsyncTask<String, Void, RestWebServiceResult>
    {

        @Override
        protected RestWebServiceResult doInBackground(String... params) {

            CoreRegistrationRequest createRegistrationRequest = new CoreRegistrationRequest(params[0], params[1]);
            RestWebServiceResult result = null;
            try {
                RestWebServiceHandler serviceHandler = new RestWebServiceHandler(registrationUrl);

                result = serviceHandler.makeRestServiceCall("/api/Registration/GetRegistrationConfiguration",
                        RestWebServiceHandler.RequestMethod.POST, createRegistrationRequest, CoreRegistrationResult.class);

                if(result.ReturnObject != null){
                    CoreRegistrationResult registrationResult = (CoreRegistrationResult) result.ReturnObject;
                    if (registrationResult.RegistrationSuccessful){
                        registrationResult.AccountRef= params[0];
                        registrationResult.Password = params[1];
                    }
                }
            } catch (Exception ex) {
                result = new RestWebServiceResult();
                result.ErrorMessage = ex.getMessage();// this means that a communication error has occurred
            }

            return result;
        }
        /**
         * The registration data is written in the background and start-up continues at once
         * through registrationNotRequired, without waiting for the write.
         */
        @Override
        protected void onPostExecute(RestWebServiceResult response) {

            super.onPostExecute(response);
            registrationServiceTask = null;
            if(response.CallSuccessful) { // we've made it to the service and got a response from it.

                setNetworkOk();
                if (response.ResultSuccessful) // the web-service found nothing wrong with the data.
                {
                    CoreRegistrationResult registrationResult = (CoreRegistrationResult) response.ReturnObject;
                    if(registrationResult.RegistrationSuccessful) {
                        // Registration was successful - save the registration data to the local database for the next start.
                        CoreRegistrationData regData = new CoreRegistrationData();
                        regData.RegistrationValid = true;
                        regData.BaseServiceUrl = registrationResult.ServiceUrl;
                        regData.CanAutoReRegister = registrationResult.CanAutoReRegister;
                        regData.AccountRef = registrationResult.AccountRef;
                        regData.Password = registrationResult.Password;
                        regData.ExpiresDateAndTime = registrationResult.ExpiresDateAndTime;

                        registrationDbServiceTask = new WriteRegistrationToDatabaseServiceTask();
                        registrationDbServiceTask.execute(regData);

                        registrationNotRequired(registrationResult.ServiceUrl);
                    }
                    else
                    {
                        // Registration failed, the validation request successfully returned a reason for the failure based upon the data sent.
                        registrationFailed(registrationResult.RegistrationMessage);
                    }
                }
                else
                {
                    String catastrophicFailMessage = getFormattedServiceError(response);
                        registrationFailed(catastrophicFailMessage);
                }
            }
            else
            { // something communication wise went wrong here.
                String catastrophicFailMessage = getFormattedServiceError( response);
                    registrationFailed( catastrophicFailMessage);
            }
        }
        @Override
        protected void onCancelled() {
            // App has been closed or restarted during the connection stage, this can and should be silently ignored.
            super.onCancelled();
            registrationServiceTask = null;
        }
    }

    /**
     * Reads the stored registration off the main thread; a null result is retried up to three
     * times, then the catastrophic dialog is shown.
     */
    private class GetConfigurationServiceTask extends AsyncTask<Void, Void, CoreRegistrationData> {

        @Override
        protected CoreRegistrationData doInBackground(Void... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            // A null result means the read failed and should be retried.
            return db.getRegistrationData();
        }
        @Override
        protected void onPostExecute(CoreRegistrationData result) {
            super.onPostExecute(result);
            configurationServiceTask = null;
            if(result != null) {
                dbRegistrationReadRetries = 0;
                configurationServiceTaskComplete = true;
                // A valid registration goes straight on with its stored URL; otherwise the stored
                // credentials and flag decide between automatic re-registration and the
                // registration screen.
                if(result.RegistrationValid) {registrationNotRequired(result.BaseServiceUrl);} else {registrationRequired(result.CanAutoReRegister, result.AccountRef, result.Password);}
            } else {
                if(dbRegistrationReadRetries < 3) {
                    // Try a couple more times before giving up.
                    dbRegistrationReadRetries++;
                    configurationServiceTask = new GetConfigurationServiceTask();
                    configurationServiceTask.execute();
                } else {
                    // The registration status cannot be read, so we fail.
                    showOkDialogCatastrophicFailure(R.string.registrationDbReadFailure);
                }
            }
        }
        /**
         * Cancellation from cleanUpResources is ignored.
         */
        @Override
        protected void onCancelled(CoreRegistrationData result) {
            // App has been closed or restarted during the async task, this can and should be silently ignored.
        }
    }
    /**
     * Status code and message are added only when both are present; for example "404" and "Not
     * Found" with no error message give "There was a problem:" followed by a newline and "404 -
     * Not Found".
     */
    private String getFormattedServiceError(RestWebServiceResult failedResult){
        // format some of the service call result properties into a string with newlines and prefix which can be used to provide user feedback.
        String catastrophicFailMessage = "There was a problem:";
        if (failedResult.StatusCode.length() > 0 && failedResult.StatusMessage.length() > 0) {
            catastrophicFailMessage = "There was a problem:" + "\n" + failedResult.StatusCode + " - " + failedResult.StatusMessage;
        }
        if (failedResult.ErrorMessage.length() > 0) {
            catastrophicFailMessage += "\n[ERROR] " + failedResult.ErrorMessage;
        }
        return catastrophicFailMessage;
    }

    /**
     * An alarm relaunches this activity 500 ms later and the process exits at once;
     * FLAG_CANCEL_CURRENT replaces any pending restart with the same id.
     */
    private void restart() {
        // Restart the application shortly after exiting.
        stopBackgroundServiceIfRunning();
        Intent mStartActivity = new Intent(this, this.getClass());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(0);
    }

    /**
     * Returns a builder with only the No button; the caller adds the Yes action.
     */
    private AlertDialog.Builder getYesNoDialog(int messageResource) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(messageResource);
        builder.setIcon(R.drawable.question_mark_24);

        builder.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder;
    }



    /**
     * Rejects messages for another product; type 1 is a general message shown in a dialog, but
     * only while no other is pending, and higher types go to the active product's handler. An
     * unsuccessful result stamps the rejection time and reason and, for real messages, writes them
     * to the database.
     */
    public Result handleMessage(CoreMobileMessage currentMessage) {
        Result result = new Result();
        if (!validateMessageTarget(currentMessage.MessageTargetId))
        {
            result.Success = false;
            result.ErrorMessage = getString(R.string.messageRejectedWrongProduct);
        }
        else if (currentMessage.MessageTypeId == 1) {

            if (mCoreMobileMessageShown == null) {
                showMessageDialog(currentMessage, getString(R.string.dialogTitleMessageGeneral) + " " + currentMessage.Username);
            }
        }
        else if (currentMessage.MessageTypeId > 1) {

            // Other message types are handled by the product the driver is currently involved in.
            result = coreFunctionsHandler.handleMessage(currentMessage);
        }

        if (!result.Success){
            currentMessage.DateTimeRejected = new Date();
            currentMessage.RejectedReason = result.ErrorMessage;
            if (!currentMessage.IsDummyMessage)
                handleRejectedMessage(currentMessage);
        }

        return result;
    }

    /**
     * Maps target ids to product names case-insensitively; ReadyMinder messages (1) are also
     * accepted by Pumps, and unknown ids are rejected. productName must be non-null, which
     * ProcessMessageServiceTask checks before calling handleMessage.
     */
    private boolean validateMessageTarget(int messageTargetId){
        boolean valid = false;
        switch(messageTargetId){
            case 1://ReadyMinder
                valid = productName.toLowerCase().equals("readyminder") || productName.toLowerCase().equals("pumps");
                break;
            case 2://QuarryMinder
                valid = productName.toLowerCase().equals("quarryminder");
                break;
            case 3://Pumps
                valid = productName.toLowerCase().equals("pumps");
                break;
            case 4://Skips
                valid = productName.toLowerCase().equals("skipminder");
                break;
        }
        return valid;
    }

    /**
     * The message is stored before the destroyed check, so one arriving during teardown is kept
     * and shown again by onResume; the OK button clears the pending state and starts the
     * acknowledgement write.
     */
    public void showMessageDialog(CoreMobileMessage mCoreMobileMessage, String title) {
        if (!inForeground) { // if we are not in the foreground we need to bring the app into the foreground.
            bringMinderMobileToForeground();
        }
        mCoreMobileMessageShown = mCoreMobileMessage;
        mCoreMobileMessageShownTitle = title;

        if( destroyed ) { return; } // Activity being destroyed so it cannot show the message.

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(mCoreMobileMessage.MessageText);
        builder.setIcon(R.drawable.information_24);
        builder.setCancelable(false);

        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCoreMobileMessageOnScreen = false;
                        mCoreMobileMessageShown = null;
                        mCoreMobileMessageShownTitle = "";
                        markMessageAsAcknowledged(mCoreMobileMessage);
                    }
                });
        builder.show();
        mCoreMobileMessageOnScreen = true;
    }

    public boolean isCoreMobileMessageShown() {
        return mCoreMobileMessageShown != null;
    }

    /**
     * The acknowledgement write's success starts processing of the next message.
     */
    public void markMessageAsAcknowledged(CoreMobileMessage mCoreMobileMessage){
        // Make note of the time it was acknowledged and change flag on db record
        mCoreMobileMessage.DateTimeAcknowledged = new Date();
        messageAcknowledgedDbServiceTask = new UpdateMessageAcknowledgedToDatabaseServiceTask();
        messageAcknowledgedDbServiceTask.execute(mCoreMobileMessage);
    }



    /**
     * Writes the acknowledgement time; success triggers ProcessMessageServiceTask, which keeps
     * messages handled one after another, and failure is retried up to three times.
     */
    private class UpdateMessageAcknowledgedToDatabaseServiceTask extends AsyncTask<CoreMobileMessage, Void, CoreMobileMessage> {

        @Override
        protected CoreMobileMessage doInBackground(CoreMobileMessage... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            CoreMobileMessage message = params[0];

            // If the database update is successful, we return null
            // which indicates that we don't require a retry.
            return db.updateMessageRecordTimeAcknowledged(message)? null : message;
        }
        @Override
        protected void onPostExecute(CoreMobileMessage result) {
            super.onPostExecute(result);
            messageAcknowledgedDbServiceTask= null;
            if(result == null) {
                dbMessageAcknowledgedRetries = 0;
                // query the database for the next message
                messageProcessServiceTask = new ProcessMessageServiceTask();
                messageProcessServiceTask.execute();
            } else {
                if(dbMessageAcknowledgedRetries < 3) {
                    // Try a couple more times before giving up.
                    dbMessageAcknowledgedRetries++;
                    messageAcknowledgedDbServiceTask = new UpdateMessageAcknowledgedToDatabaseServiceTask();
                    messageAcknowledgedDbServiceTask.execute(result);
                } else {
                    showOkDialogCatastrophicFailure(R.string.messageDbWriteFailure);
                }
            }
        }
    }
    /**
     * Reads the next unhandled message from the database; a null result ends the chain until new
     * messages are written.
     */
    private class ProcessMessageServiceTask extends AsyncTask<Void, Void, CoreMobileMessage> {

        @Override
        protected CoreMobileMessage doInBackground(Void... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            return db.getNextMessageToProcess();
        }
        @Override
        protected void onPostExecute(CoreMobileMessage currentMessage) {
            super.onPostExecute(currentMessage);
            messageProcessServiceTask= null;
            // Nothing happens when the database has no message left to process. With no driver
            // logged in (after a log-out) the message waits for the next log-in.
            if(currentMessage != null && productName != null) {
                handleMessage(currentMessage);
            }
        }
    }

    // Message Rejection (special case of acknowledgement)
    private void handleRejectedMessage(CoreMobileMessage currentMessage) {

        // Written in the background; on success the next message is processed.
        messageRejectedDbServiceTask = new UpdateMessageRejectionDetailsToDatabaseServiceTask();
        messageRejectedDbServiceTask.execute(currentMessage);
    }

    /**
     * Same shape as the acknowledgement task: retries up to three times, then shows the
     * catastrophic dialog.
     */
    private class UpdateMessageRejectionDetailsToDatabaseServiceTask extends AsyncTask<CoreMobileMessage, Void, CoreMobileMessage> {

        @Override
        protected CoreMobileMessage doInBackground(CoreMobileMessage... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            CoreMobileMessage message = params[0];

            // If the database update is successful, we return null
            // which indicates that we don't require a retry.
            return db.updateMessageRecordRejectionDetails(message)? null : message;
        }
        @Override
        protected void onPostExecute(CoreMobileMessage result) {
            super.onPostExecute(result);
            messageRejectedDbServiceTask= null;
            if(result == null) {
                dbMessageRejectedRetries = 0;
                messageProcessServiceTask = new ProcessMessageServiceTask();
                messageProcessServiceTask.execute();
            } else {
                if(dbMessageRejectedRetries < 3) {
                    dbMessageRejectedRetries++;
                    messageRejectedDbServiceTask = new UpdateMessageRejectionDetailsToDatabaseServiceTask();
                    messageRejectedDbServiceTask.execute(result);
                } else {
                    showOkDialogCatastrophicFailure(R.string.messageDbWriteFailure);
                }
            }
        }
    }


    /**
     * Writes messages in order and stops at the first failed insert, then returns the whole list,
     * so a retry writes again the ones already inserted; for example with three messages and a
     * failure on the second, all three are sent again.
     */
    private class WriteMessagesToDatabaseServiceTask extends AsyncTask<ArrayList<CoreMobileMessage>, Void, ArrayList<CoreMobileMessage>> {

        @Override
        protected ArrayList<CoreMobileMessage> doInBackground(ArrayList<CoreMobileMessage>... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            ArrayList<CoreMobileMessage> messages = params[0];

            // If writing to the database is successful, we return null
            // which indicates that we don't require a retry.
            boolean worked = true;

            for(CoreMobileMessage message: messages) {
                worked = db.insertMessageRecord(message);
                if(!worked) break;
            }
            return worked ? null : messages;
        }
        @Override
        protected void onPostExecute(ArrayList<CoreMobileMessage> result) {
            super.onPostExecute(result);
            messageDbServiceTask= null;
            // Success, even for an empty list, starts a read of the next message to process.
            if(result == null) {
                dbMessageWriteRetries = 0;

                // query the database for the next message
                messageProcessServiceTask = new ProcessMessageServiceTask();
                messageProcessServiceTask.execute();

            } else {
                if(dbMessageWriteRetries < 3) {
                    // Try a couple more times before giving up.
                    dbMessageWriteRetries++;
                    messageDbServiceTask = new WriteMessagesToDatabaseServiceTask();
                    messageDbServiceTask.execute(result);
                } else {
                    showOkDialogCatastrophicFailure(R.string.messageDbWriteFailure);
                }
            }
        }
    }

    /**
     * Loads the latest submitted check for this vehicle and product; when none exists,
     * onBackPressed pops the placeholder pushed for it and a toast explains.
     */
    private class GetLatestSubmittedVehicleCheckServiceTask extends AsyncTask<String, Void, CoreCheckList> {

        String _backStackName = null;
        @Override
        protected CoreCheckList doInBackground(String... params) {
            _backStackName = params[0];
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            return db.getLatestSubmittedVehicleCheckRecord(vehicleReg, productName);

        }
        @Override
        protected void onPostExecute(CoreCheckList checkList) {
            super.onPostExecute(checkList);
            latestVehicleCheckServiceTask = null;
            if(checkList == null){
                onBackPressed();
                showToast("No vehicle checks found");
                return;
            }
            getVehicleChecklistDefinitionSuccessful(checkList, _backStackName, false);
        }
    }

    /**
     * Returns null on success and the checklist on failure so the same list is retried up to three
     * times.
     */
    private class WriteVehicleChecklistToDatabaseServiceTask extends AsyncTask<CoreCheckList, Void, CoreCheckList> {

        @Override
        protected CoreCheckList doInBackground(CoreCheckList... params) {
            MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(getApplicationContext());
            CoreCheckList checklist = params[0];

            // If writing to the database is successful, we return null
            // which indicates that we don't require a retry.
            boolean ok = db.insertVehicleCheckRecord(checklist);
            return ok ? null : checklist;
        }
        @Override
        protected void onPostExecute(CoreCheckList result) {
            super.onPostExecute(result);
            vehicleChecklistDbServiceTask = null;
            if(result == null) {
                dbChecklistWriteRetries = 0;
            } else {
                if(dbChecklistWriteRetries < 3) {
                    // Try a couple more times before giving up.
                    dbChecklistWriteRetries++;
                    vehicleChecklistDbServiceTask = new WriteVehicleChecklistToDatabaseServiceTask();
                    vehicleChecklistDbServiceTask.execute(result);
                } else {
                    showOkDialogCatastrophicFailure(R.string.vehicleCheckDbWriteFailure);
                }
            }
        }
    }

    /**
     * Fetches the checklist definition for this vehicle, driver and product; the back-stack name
     * (null for the sign-in check) is carried through to decide how the result is shown.
     */
    private class GetCheckListDefinitionServiceTask extends AsyncTask<String, Void, RestWebServiceResult> {

        private String _backStackName = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setFeedbackSyncing(true);
        }

        @Override
        protected RestWebServiceResult doInBackground(String... params) {
            RestWebServiceResult result = null;
            _backStackName = params[0];
            try {
                CoreValidationRequest coreValidationRequest = new CoreValidationRequest(vehicleReg, driverName, productName);

                RestWebServiceHandler serviceHandler = new RestWebServiceHandler(baseServiceUrl);
                result = serviceHandler.makeRestServiceCall("/api/CheckList/GetCheckListDefinition",
                        RestWebServiceHandler.RequestMethod.POST, coreValidationRequest, CoreCheckListDefinition.class);

            } catch (Exception ex) {
                result = new RestWebServiceResult();
                result.ErrorMessage = ex.getMessage();// this means that a communication error has occurred
            }

            return result;
        }
        @Override
        protected void onPostExecute(RestWebServiceResult response) {
            super.onPostExecute(response);
            getCheckListDefinitionServiceTask = null;
            setFeedbackSyncing(false);
            if(response.CallSuccessful) { // we've made it to the service and got a response from it.

                serviceRetries = 0;
                setNetworkOk();
                if (response.ResultSuccessful) // the web-service found nothing wrong with the data.
                {
                    CoreCheckListDefinition checklistDefinition = (CoreCheckListDefinition) response.ReturnObject;
                    // The sign-in check is skipped when the service says completion is not
                    // required; menu-opened checks are always shown.
                    if (_backStackName == null && !checklistDefinition.CompletionRequired) {
                        vehicleChecksPassed(); // Initial vehicle check is not required.
                    } else {
                        CoreCheckList checkList = new CoreCheckList();
                        checkList.VehicleRegistration =vehicleReg;
                        checkList.DriverName = driverName;
                        checkList.ProductName = productName;
                        checkList.Items = checklistDefinition.CheckListItems;

                        if (checkList.Items != null) {
                            for (int i = 0; i < checkList.Items.size(); i++) {
                                CoreCheckListItem item = checkList.Items.get(i);
                                // Items that failed last time start out already marked as failed.
                                if (item.PreviouslyFailed) {
                                    item.Pass = false;
                                    item.PassSet = true;
                                }
                            }
                        }

                        getVehicleChecklistDefinitionSuccessful(checkList, _backStackName, true);
                    }
                }else{
                    // A 403 from the service logs the driver out; other unsuccessful results leave
                    // the placeholder in place.
                    if(response.StatusCode.equals("403")){
                        logOut();
                    }
                }
            }
            else // something communication wise went wrong here.
            {
                setNetworkError();
                // Communication failures retry up to three times, with the count shown in the
                // status text, e.g. "[2]" on the second retry; the fourth failure shows the error
                // text.
                if (serviceRetries < 3) {
                    // Tell the user the app is trying again.
                    serviceRetries++;
                    setCurrentActionText(getString(R.string.waitingVehicleChecks) + "\n[" + String.valueOf(serviceRetries) + "] " + getString(R.string.tryingAgain));
                    getCheckListDefinitionServiceTask = new GetCheckListDefinitionServiceTask();
                    getCheckListDefinitionServiceTask.execute(_backStackName);
                } else {
                    getVehicleChecklistDefinitionFailed(response);
                }
            }
        }
        @Override
        protected void onCancelled() {
            // App has been closed or restarted during the async task, this can and should be silently ignored.
            super.onCancelled();
            getCheckListDefinitionServiceTask = null;
        }
    }


    /**
     * Starts the polling loop only when none is running: the first fetch runs after initialDelay
     * and the runnable then re-posts itself every 90 seconds, so a later call with another delay
     * has no effect.
     */
    void pollForMessages(int initialDelay){
        if(messagePollingHandler==null) {
            messagePollingHandler=new Handler();
            getMessagesRunnable =new GetMessagesRunnable();
            messagePollingHandler.postDelayed(getMessagesRunnable,initialDelay);
        }
    }

    // ***
    // *** METHOD TO START READY MINDER MULTIDROP DELIVERY
    // ***

    public void startRmMultiDropController(MultiDropData diesaData){
        // Dropping the ReadyMinder fragment reference and making the new controller the handler
        // passes menus and messages to the multi-drop flow.
        readyMinderFragment = null;
        // Create and start new controller, passing off control to it for the duration of the load.
        rmMultiDropController  = new MultiDropController(baseServiceUrl, diesaData);
        rmMultiDropController.setMainActivity(this);
        coreFunctionsHandler = rmMultiDropController;
        rmMultiDropController.start();

    }

    /**
     * A poll is skipped while the previous fetch is still running.
     */
    void refreshMessages(){
        Log.i("MINDERMOBILE", "Refreshing messages");
        if(getMessagesServiceTask  == null) {
            getMessagesServiceTask= new GetMessagesServiceTask();
            getMessagesServiceTask.execute();
        }
    }

    /**
     * Fetches messages for this vehicle and driver; a successful result stamps each with the
     * receive time and writes them to the database, unless a write is already running, in which
     * case this batch is not written.
     */
    private class GetMessagesServiceTask extends AsyncTask<String, Void, RestWebServiceResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setFeedbackSyncing(true);
        }

        @Override
        protected RestWebServiceResult doInBackground(String... params) {
            RestWebServiceResult result;
            try {
                CoreAuthRequestTruck authRequest = new CoreAuthRequestTruck(vehicleReg, driverName);

                RestWebServiceHandler serviceHandler = new RestWebServiceHandler(baseServiceUrl);
                result = serviceHandler.makeRestServiceCall("/api/Message/GetMessages",
                        RestWebServiceHandler.RequestMethod.POST, authRequest, CoreMobileMessages.class);

            } catch (Exception ex) {
                result = new RestWebServiceResult();
                result.ErrorMessage = ex.getMessage();// this means that a communication error has occurred
            }

            return result;
        }
        @Override
        protected void onPostExecute(RestWebServiceResult response) {
            super.onPostExecute(response);
            setFeedbackSyncing(false);
            if(response.CallSuccessful) { // we've made it to the service and got a response from it.

                setNetworkOk();

                if (response.ResultSuccessful) // the web-service found nothing wrong with the data.
                {
                    CoreMobileMessages messages = (CoreMobileMessages) response.ReturnObject;
                    ArrayList<CoreMobileMessage> messageList = messages.Messages;
                    if (messageList.size() > 0) {
                        for (CoreMobileMessage msg : messageList) {
                            msg.DateTimeReceived = new Date();
                        }
                    }
                    // Save to database
                    if(messageDbServiceTask == null) {
                        messageDbServiceTask = new WriteMessagesToDatabaseServiceTask();
                        messageDbServiceTask.execute(messageList);
                    }
                }
            }
            else // something communication wise went wrong here.
            {
                setNetworkError();
            }
            // Cleared on both the success and failure paths, so the next poll can run.
            getMessagesServiceTask= null;
        }
    }

    // *** PRINTING METHODS
    private class PrintBrotherReceiptServiceTask extends AsyncTask<Bitmap, Void, CustomPrintResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setPrintIconBusy();
        }
        /**
         * Finds a bonded Bluetooth printer whose name starts with one of the two supported model
         * prefixes (a later match overrides an earlier one), sets the model, address and matching
         * custom paper file, and prints the bitmap; any failure becomes an error message in the
         * result.
         */
        @Override
        protected CustomPrintResult doInBackground(Bitmap... params) {
            Bitmap toPrint = params[0];
            Printer printer = new Printer();
            CustomPrintResult customResult = new MainActivity.CustomPrintResult();
            try
            {
                PrinterInfo printerInfo = printer.getPrinterInfo();
                printerInfo.rjDensity = 0;
                printerInfo.printMode = PrinterInfo.PrintMode.ORIGINAL;
                if (!brotherPaperFilesAvailable) throw new Exception("Custom paper definition files are not found.");
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter ==null) throw new Exception("Bluetooth adapter not found.");
                boolean paired = false;
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if(bondedDevices!=null)
                    for(BluetoothDevice b : bondedDevices) {
                        if(b == null) continue;
                        String name = b.getName();
                        if(name == null) continue;
                        if(name.startsWith("RJ-3050")) {
                            paired = true;
                            printerInfo.printerModel = PrinterInfo.Model.RJ_3050;
                            printerInfo.macAddress = b.getAddress();
                            printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
                            printerInfo.customPaper = brotherCustomPaperFolder + "rj3050_76mm.bin";
                        }
                        else if(name.startsWith("RJ-3150")) {
                            paired = true;
                            printerInfo.printerModel = PrinterInfo.Model.RJ_3150;
                            printerInfo.macAddress= b.getAddress();
                            printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
                            printerInfo.customPaper = brotherCustomPaperFolder + "rj3150_76mm.bin";
                        }


                    }

                if(paired==false) throw new Exception("A Brother RJ-3050 or RJ-3150 must be paired via Bluetooth to print a receipt.");
                printer.setPrinterInfo(printerInfo);
                printer.setBluetooth(bluetoothAdapter);

                customResult.BrotherPrintResult = printer.printImage(toPrint);
            }
            catch (Exception ex)
            {
                customResult.PrinterError = true;
                customResult.PrinterErrorMessage = ex.getMessage();
            }
            return  customResult;
        }
        /**
         * Reports an error message, or on success the completion text plus a battery note: -1
         * unknown, 0 or 1 fine, 2 low, 3 needs charging; any other level adds nothing, and a
         * printer error code is shown by its name.
         */
        @Override
        protected void onPostExecute(CustomPrintResult customResult) {
            super.onPostExecute(customResult);
            setPrintIconIdle();
            String statusText = "";
            if(customResult.PrinterError) {
                statusText=  customResult.PrinterErrorMessage;
            } else {
                PrinterStatus printerStatus = customResult.BrotherPrintResult;
                if(printerStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
                    statusText = getString(R.string.printerCompletedOK);


                    switch (printerStatus.batteryLevel) {
                        case -1:
                            statusText+=" " + getString(R.string.printerBatteryUnknown);
                            break;
                        case 0:
                        case 1:
                            statusText += " " + getString(R.string.printerBatteryOK);
                            break;
                        case 2:
                            statusText+=  " " + getString(R.string.printerBatteryLow);
                            break;
                        case 3:
                            statusText+=  " " + getString(R.string.printerBatteryNeedsCharge);
                            break;
                    }
                }
                else {
                    statusText=printerStatus.errorCode.toString();
                }
            }
            showToast(statusText);
            // Cleared last so a new print can start only after the result has been shown.
            printReceiptTask = null;
        }
    }

    private class PrintZebraReceiptServiceTask extends AsyncTask<Bitmap, Void, CustomPrintResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setPrintIconBusy();
        }
        /**
         * Runs Bluetooth discovery, prints on the first printer found from a separate thread, and
         * blocks on the latch until that thread finishes, discovery finds nothing, discovery fails
         * or discovery cannot start; the latch also makes the other threads' writes to the result
         * visible here.
         */
        @Override
        protected CustomPrintResult doInBackground(Bitmap... params) {
            final Bitmap toPrint = params[0];
            // Waits until the print thread or the discovery has finished.
            final CountDownLatch latch = new CountDownLatch(1);

            final MainActivity.CustomPrintResult customResult = new MainActivity.CustomPrintResult();
            // The result starts as a failure; only a completed print clears the flag.
            customResult.PrinterError=true;
            customResult.PrinterErrorMessage = "Printing error";
            try{

                BluetoothDiscoverer.findPrinters(MainActivity.this.getBaseContext(), new DiscoveryHandler() {
                    private boolean foundPrint = false;
                    public void foundPrinter(final DiscoveredPrinter printer) {

                        // Only the first printer discovered is used; later ones are ignored.
                        if (foundPrint) return;
                        foundPrint = true;

                        final Connection connection = new BluetoothConnection(printer.address);

                        new Thread(
                                new Runnable()
                                {
                                    public void run()
                                    {

                                        try {
                                            connection.open();
                                            ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(connection);
                                            // Switches the printer to ZPL, sends the PNG as hex in
                                            // a download command that stores it on the printer,
                                            // then prints it with a label length of the image
                                            // height plus 100 dots at offset 30,50; for example a
                                            // 1000-byte PNG becomes 2000 hex characters and a
                                            // 600-pixel-high image gives length 700.
                                            zebraPrinter.sendCommand("! U1 setvar \"device.languages\" \"ZPL\"");

                                            //Above sets ZPL

                                            final int printHeight = toPrint.getHeight() + 100;
                                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                            toPrint.compress(Bitmap.CompressFormat.PNG, 0, bos);//compress to PNG
                                            byte[] array = bos.toByteArray();
                                            String data = bytesToHex(array); // hex for sending to the printer

                                            final String downloadCommand = (
                                                    "^XA~DYE:LABEL.PNG,P,P," + ((Integer)array.length).toString() + ",," + data + "^XZ");

                                            final String printCommand = ("^XA^MNN^LL" + ((Integer)printHeight).toString() + "^FO30,50^IME:LABEL.PNG^FS^XZ");

                                            zebraPrinter.sendCommand(downloadCommand + printCommand);
                                            // Revert back to Line Print Mode
                                            zebraPrinter.sendCommand("! U1 setvar \"device.languages\" \"LINE_PRINT\"");
                                            customResult.PrinterError=false;

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            customResult.PrinterErrorMessage =e.getMessage();

                                        } finally {
                                            // Closing happens on another thread so the latch is
                                            // released without waiting for the close.
                                            if (connection != null && connection.isConnected())
                                            {
                                                new Thread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            connection.close();
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                }).start();

                                            }
                                            latch.countDown();
                                        }
                                    }
                                }
                        ).start();
                    }

                    public void discoveryFinished()
                    {
                        System.out.println("Discovery finished");
                        // After a printer was found the print thread counts the latch down, so
                        // here it is only released when nothing was found.
                        if(foundPrint == false) {
                            customResult.PrinterErrorMessage="Cannot find zebra printer - please make sure it is paired and switched on";
                            latch.countDown();
                        }
                    }

                    public void discoveryError(String message)
                    {
                        System.out.println("An error occurred during discovery : " + message);
                        customResult.PrinterErrorMessage="Zebra printer discovery error : " + message;
                        latch.countDown();
                    }
                });

            } catch (Exception e) {
                // Handle communications error here.
                customResult.PrinterErrorMessage =e.getMessage();
                latch.countDown();
            }

            try {
                latch.await();
            } catch (Exception e){

            }

            return customResult;
        }
        /**
         * Shows the stored error message or the success text, then frees the print slot.
         */
        @Override
        protected void onPostExecute(CustomPrintResult result) {
            super.onPostExecute(result);
            setPrintIconIdle();

            if(result.PrinterError)
                showToast(result.PrinterErrorMessage);
            else
                showToast( getString(R.string.printerCompletedOK));

            printReceiptTask = null;
        }
    }

    /**
     * Print outcome shared by both printer tasks; only the Brother task fills BrotherPrintResult.
     */
    class CustomPrintResult {
        boolean PrinterError;
        String  PrinterErrorMessage;
        PrinterStatus BrotherPrintResult;
    }

    private NavAppClient navAppClient;
    /**
     * True only after the TomTom client connected and its listeners were registered in onCreate.
     */
    private boolean tomTomDevice;
    private Trip trip;
    private TripManager tripManager;
    private Trip.Listener tripListener;
    private Trip.PlanListener tripPlanListener;
    private Trip.ProgressListener tripProgressListener;
    /**
     * A NavApp error drops the client, so planTrip stops planning TomTom trips.
     */
    private final ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(NavAppError error) {
            navAppClient = null;
        }
    };

    /**
     * Each run makes sure the data service is queued, fetches messages and re-posts itself while
     * the handler exists; cleanUpResources nulls the handler, which ends the loop.
     */
    private class GetMessagesRunnable implements Runnable  {
        @Override
        public void run(){
            // Make sure the data service is running, refresh messages and poll again later.
            startBackgroundDataService(false);

            refreshMessages();

            if (messagePollingHandler != null) {
                messagePollingHandler.postDelayed(this, 90000); // 90000ms = 1min 30sec
            }
        }
    }

    /**
     * Only called for configuration changes the activity declares it handles itself; it just shows
     * the new orientation as a toast.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        switch (newConfiguration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Toast.makeText(MainActivity.this, "landscape", Toast.LENGTH_SHORT).show();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Toast.makeText(MainActivity.this, "portrait", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds the demo checklist once: ten items with NFC tags enabled (three tag reads, six
     * checks, a completion tag), otherwise the six checks only; each later call returns getCopy of
     * the stored list.
     */
    private CoreCheckList getMockCheckList(boolean isNewCheckList) {
        if(_mockCheckList == null) {
            // The mock checklist is created once so it always gives the same results.
            _mockCheckList = new CoreCheckList();
            _mockCheckList.VehicleRegistration = vehicleReg;
            _mockCheckList.DriverName = driverName;
            _mockCheckList.ProductName = productName;

            if(demoUseNFCTags) {
                CoreCheckListItem checkListItemFrontTag = new CoreCheckListItem();
                checkListItemFrontTag.ItemID = 1;
                checkListItemFrontTag.ItemType = "NFCTAG";
                checkListItemFrontTag.Notes = "HELLO WORLD";
                checkListItemFrontTag.ItemName = "Read Front Tag";
                _mockCheckList.Items.add(checkListItemFrontTag);

                CoreCheckListItem checkListItemNearSideTag = new CoreCheckListItem();
                checkListItemNearSideTag.ItemID = 2;
                checkListItemNearSideTag.ItemType = "NFCTAG";
                // Each tag item is enabled only after the one before it, so the tags are read in
                // order.
                checkListItemNearSideTag.EnabledDependsOn = 1;
                checkListItemNearSideTag.Notes = "HELLO WORLD";
                checkListItemNearSideTag.ItemName = "Read Near-side Tag";
                _mockCheckList.Items.add(checkListItemNearSideTag);

                CoreCheckListItem checkListItemOffSideTag = new CoreCheckListItem();
                checkListItemOffSideTag.ItemID = 3;
                checkListItemOffSideTag.ItemType = "NFCTAG";
                checkListItemOffSideTag.EnabledDependsOn = 2;
                checkListItemOffSideTag.Notes = "HELLO WORLD";
                checkListItemOffSideTag.ItemName = "Read Off-side Tag";
                _mockCheckList.Items.add(checkListItemOffSideTag);
            }

            CoreCheckListItem checkListItemHeadlights = new CoreCheckListItem();
            checkListItemHeadlights.ItemID=4;
            checkListItemHeadlights.VisibilityDependsOn=3;
            checkListItemHeadlights.ItemName = "head lights";
            checkListItemHeadlights.Critical = true;
            _mockCheckList.Items.add(checkListItemHeadlights);

            CoreCheckListItem checkListItemLeftReverse = new CoreCheckListItem();
            checkListItemLeftReverse.ItemID=5;
            checkListItemLeftReverse.VisibilityDependsOn=3;
            checkListItemLeftReverse.ItemName = "Left indicator";
            checkListItemLeftReverse.Critical = true;
            _mockCheckList.Items.add(checkListItemLeftReverse);

            CoreCheckListItem checkListItemRightReverse = new CoreCheckListItem();
            checkListItemRightReverse.ItemID=6;
            checkListItemRightReverse.VisibilityDependsOn=3;
            checkListItemRightReverse.ItemName = "Right indicator";
            checkListItemRightReverse.Critical = true;
            _mockCheckList.Items.add(checkListItemRightReverse);

            CoreCheckListItem checkListItemTailLight = new CoreCheckListItem();
            checkListItemTailLight.ItemID=7;
            checkListItemTailLight.VisibilityDependsOn=3;
            checkListItemTailLight.ItemName = "Tail lights";
            checkListItemTailLight.Critical = true;
            _mockCheckList.Items.add(checkListItemTailLight);

            CoreCheckListItem checkListItemRearChuteSecure = new CoreCheckListItem();
            checkListItemRearChuteSecure.ItemID=8;
            checkListItemRearChuteSecure.VisibilityDependsOn=3;
            checkListItemRearChuteSecure.ItemName = "Rear chute secure";
            checkListItemRearChuteSecure.Critical = true;
            _mockCheckList.Items.add(checkListItemRearChuteSecure);

            CoreCheckListItem checkListItemSignage = new CoreCheckListItem();
            checkListItemSignage.ItemID=9;
            checkListItemSignage.VisibilityDependsOn=3;
            checkListItemSignage.ItemName = "Signs clean and secure";
            _mockCheckList.Items.add(checkListItemSignage);

            if(demoUseNFCTags) {
                CoreCheckListItem checkListItemCompletionTag = new CoreCheckListItem();
                checkListItemCompletionTag.ItemID=10;
                checkListItemCompletionTag.ItemType = "NFCTAG";
                checkListItemCompletionTag.EnabledDependsOn=3;
                checkListItemCompletionTag.Notes = "HELLO WORLD";
                checkListItemCompletionTag.ItemName = "Read Completion Tag";
                checkListItemCompletionTag.Critical = true;
                _mockCheckList.Items.add(checkListItemCompletionTag);
            }
        }

        CoreCheckList copy = _mockCheckList.getCopy();
        // A new check clears pass state, notes and images on the returned list, while viewing the
        // last check keeps the submitted answers.
        if(isNewCheckList) {
            for (CoreCheckListItem item : copy.Items) {
                item.Pass = false;
                item.PassSet = false;
                if (item.Notes == null) item.Notes = "";
                item.Image = null;
            }
        }
        return copy;
    }

    /**
     * Shares the receipt file through an email chooser; from API 23 the file is exposed through
     * the app's FileProvider authority (package name plus ".fileprovider"), and read permission is
     * granted on the intent.
     */
    public void SendEmailWithAttachment(File f) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Body");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context context = this.getApplicationContext();
        String package_name = context.getPackageName();

        Uri fileUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? FileProvider.getUriForFile(this, package_name + ".fileprovider", f)
                : Uri.fromFile(f));

        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("vnd.android.cursor.dir/email");

        startActivity(Intent.createChooser(intent , "Send mail..."));
    }

    /**
     * Adds a suffix to the product title without changing the stored product title; for example
     * product title "Pumps" and suffix " - 2" show "Pumps - 2".
     */
    public void appendToolbarTitle(String s) {
        setToolbarTitle(getToolbarTitle(true) + s, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it when bringMinderMobileToForeground reuses
        // this instance.
        setIntent(intent);
    }
}
