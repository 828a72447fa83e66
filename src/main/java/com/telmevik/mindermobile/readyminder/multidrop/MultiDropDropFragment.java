/*
 * Shows one drop of a multi-drop job and takes the driver through its steps: start, arrive on
 * site, begin and end unload, signature and completion, plus quantities, notes and a photo for POD
 * jobs. setActionButtons relabels four action buttons from the drop's status and timestamps, and
 * the two click handlers branch on the tapped button's current text, so labels and branches must
 * match. Dialog fragments send their results back as local broadcasts, which the receiver
 * registered in onResume and removed in onPause writes into dropData before passing it to the
 * controller. setController and setDrop must be called before the view is first created; after
 * recreation both come back from MainActivity and the saved bundle.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DriverNotesFragment;
import com.telmevik.mindermobile.core.ImageUtils;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.Result;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.core.ViewPictureFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MultiDropDropFragment extends Fragment {
    /**
     * Receives every change made here (status changes, writes, rejections, pauses) and also
     * supplies toasts, settings and navigation; on recreation it is taken from MainActivity rather
     * than from setController.
     */
    private MultiDropController multiDropController;
    /**
     * The drop on screen, changed in place by button actions and broadcast results and handed back
     * to the controller after each change; it is parcelled into the saved instance state.
     */
    private MultiDropDropData dropData;
    /**
     * Replaced with a new adapter each time handleDropInstruction runs.
     */
    private MultiDropDropTabPagerAdapter pagerAdapter;
    private TabLayout uiTabs;
    private ViewPager uiTabsPager;
    private TextView uiDeliveryStatus;
    /**
     * Time views are left without a modifier; addClickHandler underlines them and makes them
     * tappable while the times may still be edited.
     */
    TextView uiTimeArrivedOnSite;
    TableRow uiTimeBeginUnloadRow;
    TextView uiTimeBeginUnload;
    TableRow uiTimeEndUnloadRow;
    TextView uiTimeEndUnload;
    TextView uiTimeLeftSite;
    /**
     * uiDeliveryButtonRow1 is shown only when one of the "1" buttons has a label and
     * uiDeliveryButtonRow2 only when one of the unsuffixed buttons does; see setActionButtons.
     */
    private View uiDeliveryButtonRow1;
    private View uiDeliveryButtonRow2;
    private Button uiDeliveryButtonNext;
    private Button uiDeliveryButtonNext1;
    private Button uiDeliveryButtonFunction;
    private Button uiDeliveryButtonFunction1;
    TextView uiCurrentTicketNotAvailable;
    TextView uiCurrentTicket;


    /**
     * Request code passed to startActivityForResult for the camera and checked in
     * onActivityResult.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Path of the photo file being captured; kept as an empty string rather than null when there
     * is none, and saved in instance state so it survives the fragment being recreated while the
     * camera is open.
     */
    private String mPhotoFilePath;
    private int sourceButtonId = 0;
    /**
     * Identifies the confirmation dialog currently open so that onCreateView can show it again
     * after recreation; NONE means no dialog is open.
     */
    public enum ConfirmationDialogType { NONE, ARRIVE_AT_SITE, REJECT_DELIVERY, BEGIN_UNLOAD, END_UNLOAD, HANDS_TERMS };
    /**
     * Each show method sets this when its dialog opens, and the confirm and cancel handlers set it
     * back to NONE.
     */
    private ConfirmationDialogType mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;

    /**
     * Together with mLastClickTime this ignores a second tap on a button with the same label
     * within 2000 ms, so a double tap cannot start an action twice.
     */
    private String mLastClickButtonText = "";
    private long mLastClickTime = 0;

    /**
     * Must be called before the view is created the first time, because onCreateView and onResume
     * use the controller at once.
     */
    public void setController(MultiDropController controller) {
        this.multiDropController = controller;
    }

    /**
     * Must be set before the view is created; the drop is not copied here, so changes made by this
     * fragment are made to the object passed in.
     */
    public void setDrop(MultiDropDropData dropData) {
        this.dropData = dropData;
    }

    public MultiDropDropData getDrop() { return this.dropData; }

    /**
     * Unregisters the receiver made by the last registerReceiver call, so dialog results are not
     * handled while the fragment is paused; the same base context is used for both calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * Redoes the ticket display and buttons each time the fragment comes back, since a dialog or
     * another screen may have changed the drop, then registers a fresh receiver and asks the
     * activity to refresh its menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCurrentTicketDisplay();
        registerReceiver();
        setActionButtons();
        multiDropController.updateTomTomNavigation();
        ((MainActivity)getActivity()).refreshMenuOptionsVisibility();
    }

    /**
     * Builds a new receiver on each call and overwrites the field, which is why onPause must
     * unregister the previous one first. The action strings must match those the dialog fragments
     * broadcast.
     */
    private void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VOLUMETRICREJECTFRAGMENTSAVED");
        intentFilter.addAction("ACTUALQUANTITYFRAGMENTSAVED");
        intentFilter.addAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        intentFilter.addAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
        intentFilter.addAction("INCREASEFONTSIZE");
        intentFilter.addAction("DECREASEFONTSIZE");
        intentFilter.addAction("RESETFONTSIZE");
        intentFilter.addAction("MULTIDROPHANDSFRAGMENTDISMISSED");
        intentFilter.addAction("MULTIDROPHANDSFRAGMENTVIEWTERMSCLICKED");
        intentFilter.addAction("MULTIDROPHANDSFRAGMENTSAVED");
        intentFilter.addAction("DRIVERNOTESSELECTED");
        intentFilter.addAction("DRIVERNOTESFRAGMENTSAVED");
        intentFilter.addAction("VIEWPICTUREFRAGMENTDELETECLICKED");
        intentFilter.addAction("VIEWPICTUREFRAGMENTREPLACECLICKED");

        // The three font size actions and the dismissed action are registered but do nothing here.
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "INCREASEFONTSIZE":
                        break;
                    case "DECREASEFONTSIZE":
                        break;
                    case "RESETFONTSIZE":
                        break;
                    case "MULTIDROPHANDSFRAGMENTDISMISSED":
                        break;
                    // The terms dialog's Close button reopens the health and safety dialog, so the
                    // driver returns to it after reading the terms.
                    case "MULTIDROPHANDSFRAGMENTVIEWTERMSCLICKED":
                        ((MainActivity)getActivity()).hideKeyboard();
                        showConfirmationDialog(ConfirmationDialogType.HANDS_TERMS);
                        break;
                    // Once the health and safety name has a value, setActionButtons moves a
                    // LoadCell drop on from Get Signature to Begin Unload when the health and
                    // safety setting is on.
                    case "MULTIDROPHANDSFRAGMENTSAVED":
                        dropData.NameSignatureHealthAndSafety = intent.getStringExtra("nameSignatureHealthAndSafety");
                        dropData.SignatureHealthAndSafety = intent.getStringExtra("signatureHealthAndSafetyFilePath");
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                        setActionButtons();
                        break;
                    case "DRIVERNOTESSELECTED":
                        // The dialog is shown only when a drop is set, since this action can
                        // arrive while no drop is loaded.
                        if (dropData != null) { showDialogDriverNotes(); }
                        break;
                    case "DRIVERNOTESFRAGMENTSAVED":
                        dropData.DriverNotes = intent.getStringExtra("Notes");
                        dropData.DriverNotesPhoto = intent.getStringExtra("PhotoFilePath");
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                        break;
                    // Replaces the drop's bin list with the one from the dialog; -1 marks a
                    // quantity never entered, and turning it into 0 means
                    // showDialogGetCustomerSignature no longer treats that bin as missing.
                    case "ACTUALQUANTITYFRAGMENTSAVED":
                        ArrayList<MultiDropDropBinData> actualDropBinData = intent.getParcelableArrayListExtra("actualDropBinData");
                        dropData.DropBins = new MultiDropDropBinListData();
                        for (MultiDropDropBinData b : actualDropBinData) {
                            // Ensure that any bins that were not delivered get the actual quantity set to zero.
                            if (b.ActualQty == -1) { b.ActualQty = 0; }
                            dropData.DropBins.add(b);
                        }
                        dropData.TubsDelivered = intent.getIntExtra("tubQty", 0);
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                        // Tells the pager to refresh so the tabs show the new quantities.
                        uiTabsPager.getAdapter().notifyDataSetChanged();
                        break;
                    case "VOLUMETRICREJECTFRAGMENTSAVED":
                        // getLocation shows a toast and returns null on failure, and the drop's
                        // existing coordinates are then left as they were.
                        Location location = getLocation();
                        dropData.NameSignatureRejected = intent.getStringExtra("nameSignatureRejected");
                        dropData.SignatureRejected = intent.getStringExtra("signatureRejectedFilePath");
                        if (location != null) {
                            dropData.SiteSignatureLatitude = location.getLatitude();
                            dropData.SiteSignatureLongitude = location.getLongitude();
                        }
                        multiDropController.rejectDrop(dropData);
                        break;
                    // The signature dialog is opened only after TimeLeftSite has been set and
                    // saved, so cancelling it clears that time again and the driver can reopen the
                    // dialog later.
                    case "CUSTOMERSIGNATUREFRAGMENTCANCELLED":
                        dropData.TimeLeftSite = null;
                        uiTimeLeftSite.setText("");
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                        break;
                    case "CUSTOMERSIGNATUREFRAGMENTSAVED":
                        Location loc = getLocation();
                        dropData.NameSignatureDelivery = intent.getStringExtra("signatoryName");
                        dropData.SignatureDelivery = intent.getStringExtra("actualSignatureFilePath");
                        dropData.ConeReading = intent.getIntExtra("coneReading", 0);
                        dropData.DriverSignedForDelivery = intent.getBooleanExtra("driverSigned", false);
                        if (loc != null) {
                            dropData.SiteSignatureLatitude = loc.getLatitude();
                            dropData.SiteSignatureLongitude = loc.getLongitude();
                        }
                        // Once the customer has signed, the recorded times can no longer be
                        // edited: their tap handlers and underline are removed.
                        removeClickHandler(uiTimeArrivedOnSite);
                        removeClickHandler(uiTimeBeginUnload);
                        removeClickHandler(uiTimeEndUnload);
                        dropData.WaterAddedLitres = intent.getDoubleExtra("waterAddedLitres", 0);
                        dropData.WaterAddedAuthorised = intent.getBooleanExtra("waterAddedAuthorised", false);
                        dropData.SlipNumber = intent.getStringExtra("slipNumber");
                        // For LoadCell or volumetric jobs the delivered quantity from the dialog
                        // goes into the first bin only, so the drop must have at least one bin.
                        if (multiDropData().isLoadCellOrVolumetric()) {
                            dropData.DropBins.get(0).ActualQty = intent.getDoubleExtra("qtyDelivered", 0);
                        }
                        boolean rejected = intent.getBooleanExtra("rejectedLoad", false);
                        // A rejected POD drop is rejected through the controller. Any other type
                        // records the client's rejection time and pauses the drop, and
                        // setActionButtons then offers only Back because TimeRejectedByClient is
                        // set.
                        if (rejected) {
                            if (multiDropData().getMultiDropType() == MultiDropData.MultiDropType.POD) {
                                multiDropController.rejectDrop(getDrop());
                            } else {
                                dropData.TimeRejectedByClient = new Date();
                                multiDropController.pauseDrop(dropData, true);
                            }
                        } else { leaveSite(); }
                        break;
                    case "VIEWPICTUREFRAGMENTDELETECLICKED":
                        // Clears the stored photo and refreshes the icons on the Take Photo
                        // button, which removes the tick.
                        dropData.DropPhoto = null;
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                        setTakePhotoButtonLabel(uiDeliveryButtonFunction1.getId());
                        break;
                    case "VIEWPICTUREFRAGMENTREPLACECLICKED":
                        // Starts a new capture; its result overwrites DropPhoto in
                        // onActivityResult.
                        takePhotoClicked();
                        break;
                }
            }
        };
        // Registered with the activity's base context, the same one onPause uses to unregister.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intentFilter);
    }
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * After recreation the controller is taken from MainActivity, the fragment registers itself
     * with it again, and the drop, pending dialog and photo path come from the bundle. On first
     * creation the photo path is seeded from the drop's stored photo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            setController(((MainActivity) getActivity()).getMultiDropController());
            sourceButtonId = savedInstanceState.getInt("sourceButtonId");
            multiDropController.setDropFragment(this);
            dropData = savedInstanceState.getParcelable("dropData");
            mConfirmationDialogTypeShown = (ConfirmationDialogType) savedInstanceState.getSerializable("confirmationDialogTypeShown");
            // Falls back to an empty string when the key is missing.
            mPhotoFilePath = savedInstanceState.getString("PhotoFilePath", "");
        } else {
            if (dropData != null) { mPhotoFilePath = dropData.DropPhoto; }
            // Normalises a missing photo to an empty string so later code never sees null here.
            if (mPhotoFilePath == null) { mPhotoFilePath = ""; }
        }

        View view = inflater.inflate(R.layout.fragment_readyminder_multidrop, container, false);

        uiTabs = (TabLayout) view.findViewById(R.id.tabs);

        // Set up the pager view before advising the TabLayout of it.
        uiTabsPager = (ViewPager) view.findViewById(R.id.view_pager);
        uiTabs.setupWithViewPager(uiTabsPager);

        uiDeliveryStatus = (TextView)view.findViewById(R.id.delivery_status);

        uiTimeArrivedOnSite = (TextView)view.findViewById(R.id.time_arrived_on_site);
        uiTimeBeginUnloadRow = (TableRow) view.findViewById(R.id.time_begin_unload_row);
        uiTimeBeginUnload = (TextView)view.findViewById(R.id.time_begin_unload);
        uiTimeEndUnloadRow = (TableRow) view.findViewById(R.id.time_end_unload_row);
        uiTimeEndUnload = (TextView)view.findViewById(R.id.time_end_unload);
        uiTimeLeftSite = (TextView)view.findViewById(R.id.time_left_site);
        uiDeliveryButtonRow1 = (View)view.findViewById(R.id.button_row_1);
        uiDeliveryButtonRow2 = (View)view.findViewById(R.id.button_row_2);
        uiDeliveryButtonNext1 = (Button)view.findViewById(R.id.button_next_1);
        uiDeliveryButtonFunction1 = (Button)view.findViewById(R.id.button_function_1);
        uiDeliveryButtonNext = (Button)view.findViewById(R.id.button_next);
        uiDeliveryButtonFunction = (Button)view.findViewById(R.id.button_function);
        uiCurrentTicketNotAvailable = (TextView)view.findViewById(R.id.current_ticket_not_available);
        uiCurrentTicket = (TextView)view.findViewById(R.id.current_ticket);

        // Set tabs to fill the entire layout.
        uiTabs.setTabMode(TabLayout.MODE_FIXED);
        uiTabs.setTabGravity(TabLayout.GRAVITY_FILL);

        // Hook up button presses on the action buttons
        uiDeliveryButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonNextClicked(uiDeliveryButtonNext);
            }
        });
        uiDeliveryButtonNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryButtonNextClicked(uiDeliveryButtonNext1);
            }
        });
        uiDeliveryButtonFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { deliveryButtonFunctionClicked(uiDeliveryButtonFunction);
            }
        });
        uiDeliveryButtonFunction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {deliveryButtonFunctionClicked(uiDeliveryButtonFunction1);
            }
        });

        // Builds the tab pager for this drop and selects the first tab; it also sets the status
        // text and time values.
        handleDropInstruction(true);
        setTimingVisibilityAndValues();

        setActionButtons();

        // The bin contents button is shown only for jobs that are not LoadCell or volumetric, and
        // POD jobs relabel it.
        multiDropController.showBinContentsButton(! multiDropData().isLoadCellOrVolumetric());
        if (multiDropData().getMultiDropType() == MultiDropData.MultiDropType.POD) {
            multiDropController.setBinContentsButton("Pod Contents");
        }

        // Shows again the confirmation dialog that was open when state was saved; the show method
        // sets mConfirmationDialogTypeShown again itself.
        if (mConfirmationDialogTypeShown != null && mConfirmationDialogTypeShown != ConfirmationDialogType.NONE) {
            showConfirmationDialog(mConfirmationDialogTypeShown);
        }
        return view;
    }

    /**
     * Maps a dialog type to its show method; each of those methods records its own type in
     * mConfirmationDialogTypeShown.
     */
    private void showConfirmationDialog(ConfirmationDialogType confirmationDialogType) {
        switch (confirmationDialogType) {
            case NONE:
                break;
            case ARRIVE_AT_SITE:
                showArriveAtSiteDialog();
                break;
            case REJECT_DELIVERY:
                showRejectDeliveryConfirmationDialog();
                break;
            case BEGIN_UNLOAD:
                showBeginUnloadDialog();
                break;
            case END_UNLOAD:
                showEndUnloadDialog();
                break;
            case HANDS_TERMS:
                showDialogHealthandSafetyTerms();
                break;
        }
    }

    /**
     * Saves the state onCreateView reads back when savedInstanceState is not null; the keys must
     * match there.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("sourceButtonId", sourceButtonId);
        bundle.putParcelable("dropData", dropData);
        bundle.putSerializable("confirmationDialogTypeShown", mConfirmationDialogTypeShown);
        bundle.putString("PhotoFilePath", mPhotoFilePath);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Handles the function buttons by comparing the trimmed label with string resources; a label
     * that matches no branch does nothing. While the drop is paused every function action is
     * refused with a toast.
     */
    private void deliveryButtonFunctionClicked(Button button) {
        String text = button.getText().toString().trim();

        // Example: Start tapped at 10,000 ms and again at 11,500 ms is ignored, since 1,500 is
        // under 2,000; a tap at 12,100 ms runs. A tap with a different label runs at once because
        // the text differs.
        if (mLastClickButtonText.equals(text) && SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return;
        }
        mLastClickButtonText = text;
        mLastClickTime = SystemClock.elapsedRealtime();

        if (dropData.IsPaused) { multiDropController.showToast("Cannot perform action as job is paused."); }
        else if (text.equals(getString(R.string.MultiDropStartButtonLabel))) {
            // Known error codes from CanStartDrop get their own toast, and any other code gets a
            // general message. The return leaves the status and buttons unchanged.
            Result result = multiDropController.CanStartDrop(dropData);
            if (! result.Success) {
                if (result.ErrorMessage.equals("ANOTHERJOBINPROGRESS")) {
                    multiDropController.showToast(getString(R.string.CannotAcceptDeliveryText));
                } else if (result.ErrorMessage.equals("JOBSEQUENCE")) {
                    multiDropController.showToast("Drops must be carried out in the order given");
                } else {
                    multiDropController.showToast("The job cannot be started");
                }
                return;
            }
            multiDropController.startDrop(dropData);
            refreshDropStatusDisplay();
            setActionButtons();
        } else if (text.equals(getString(R.string.buttonNextArriveAtSite))) {
            showArriveAtSiteDialog();
        } else if (text.equals(getString(R.string.ButtonLabelTakePhoto))) {
            // When a photo already exists it is shown in the viewer, whose delete and replace
            // buttons come back as broadcasts, instead of opening the camera.
            if (Utils.stringHasValue(dropData.DropPhoto)) {
                mPhotoFilePath = "";
                openImageDialog();
            } else { takePhotoClicked(); }
        } else if (text.equals(getString(R.string.buttonNextGetSignature))) {
            // On the function button Get Signature goes straight to the customer signature; on the
            // Next button the same label opens the health and safety dialog first.
            getCustomerSignature();
        } else if (text.equals(getString(R.string.buttonFunctionRejectDelivery))) {
            showConfirmationDialog(ConfirmationDialogType.REJECT_DELIVERY);
        } else if (text.equals(getString(R.string.buttonFunctionPrintDeliveryNote))) {
            printDeliveryReceipt();
        }
    }

    /**
     * Handles the Next buttons the same way as deliveryButtonFunctionClicked, but Back is checked
     * before the paused test so the driver can still leave a paused drop.
     */
    private void deliveryButtonNextClicked(Button button) {
        String text = button.getText().toString().trim();

        if (mLastClickButtonText.equals(text) && SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return;
        }
        mLastClickButtonText = text;
        mLastClickTime = SystemClock.elapsedRealtime();

        if (text.equals(getString(R.string.BackButtonLabel))) {
            multiDropController.showDropList();
        } else if (dropData.IsPaused) {
            multiDropController.showToast("Cannot perform action as job is paused.");
        } else if (text.equals(getString(R.string.DeselectButtonLabel))) {
            multiDropController.deselectDrop(dropData);
            refreshDropStatusDisplay();
            setActionButtons();
        } else if (text.equals(getString(R.string.buttonNextArriveAtSite))) {
            showConfirmationDialog(ConfirmationDialogType.ARRIVE_AT_SITE);
        } else if (text.equals(getString(R.string.buttonNextBeginUnload))) {
            showConfirmationDialog(ConfirmationDialogType.BEGIN_UNLOAD);
        } else if (text.equals(getString(R.string.buttonNextEndUnload))) {
            showConfirmationDialog(ConfirmationDialogType.END_UNLOAD);
        } else if (text.equals(getString(R.string.buttonNextGetSignature))) {
            // The health and safety dialog's result comes back as MULTIDROPHANDSFRAGMENTSAVED,
            // which stores the signature and recalculates the buttons.
            showDialogHealthAndSafety();
        } else if (text.equals(getString(R.string.buttonNextDropComplete))) {
            // The buttons are not recalculated because the screen goes straight back to the drop
            // list.
            multiDropController.completeDrop(dropData);
            multiDropController.showDropList();
        } else if (text.equals(getString(R.string.ButtonLabelEnterQtyDelivered))) {
            showDialogEnterDeliveredQuantities();
        } else if (text.equals(getString(R.string.ButtonLabelEnterDeliveryNotes))) {
            showDialogEnterDeliveryNotes();
        }
    }

    /**
     * Opens the health and safety signature dialog. When the controller's default names setting is
     * true, the name is prefilled from an earlier entry or else from the site contact; otherwise
     * no default is passed.
     */
    private void showDialogHealthAndSafety() {
        String defaultSignatureName = null;
        boolean useDefault = multiDropController.getDefaultSignatureNames();
        if (useDefault) {
            defaultSignatureName = dropData.NameSignatureHealthAndSafety;
            // If there is no existing name entered then default to the
            // contact name for the site.
            if (false == Utils.stringHasValue(defaultSignatureName)) {
                defaultSignatureName = dropData.SiteContact;
            }
        }

        Bundle args = new Bundle();
        args.putParcelable("multiDropData", multiDropData());
        args.putParcelable("dropData", dropData);
        args.putString("defaultSignatureName", defaultSignatureName);
        MultiDropDropHealthAndSafetyFragment dialog = MultiDropDropHealthAndSafetyFragment.newInstance(args);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * LoadCell and volumetric jobs use the volumetric signature dialog, which does not check the
     * delivered quantities first.
     */
    private void getCustomerSignature() {
        if (multiDropData().isLoadCellOrVolumetric()) {
            showDialogGetCustomerSignatureVolumetric();
        } else { showDialogGetCustomerSignature(); }
    }

    /**
     * Relies on the drop's own status text, so it must be called after any status change to stay
     * current.
     */
    private void refreshDropStatusDisplay() {
        // Set the status of the current drop.
        uiDeliveryStatus.setText(dropData.getDropStatusText());
    }

    /**
     * On Yes this records the arrival time, makes it editable, moves the drop to OnSite through
     * the controller and recalculates the buttons. The time is not written here directly; it
     * reaches the controller with setDropStatus.
     */
    private void showArriveAtSiteDialog() {
        // Generic Yes/No dialog processing
        AlertDialog.Builder getConfirmationDialog = getYesNoDialog(R.string.confirmationQuestionArriveSite);
        getConfirmationDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed they have arrived at site.
                dropData.TimeArrivedOnSite = new Date();
                uiTimeArrivedOnSite.setText(Utils.getFormattedTime(dropData.TimeArrivedOnSite));
                addClickHandler(TimeElement.ArriveOnSite);
                multiDropController.setDropStatus(dropData, MultiDropDropData.MultiDropDropStatus.OnSite);
                refreshDropStatusDisplay();
                setActionButtons();
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        // getYesNoDialog's No button calls cancel, so this listener runs for No as well as for
        // Back or a tap outside the dialog.
        getConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.show();
        // Recorded after show so onSaveInstanceState sees the open dialog; confirming or
        // cancelling sets it back to NONE.
        mConfirmationDialogTypeShown = ConfirmationDialogType.ARRIVE_AT_SITE;
    }

    /**
     * On Yes this records and saves the unload start time and makes it editable; setActionButtons
     * then turns the Next button into End Unload.
     */
    private void showBeginUnloadDialog() {
        // Generic Yes/No dialog processing
        AlertDialog.Builder getConfirmationDialog = getYesNoDialog(R.string.confirmationQuestionBeginUnload);
        getConfirmationDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed they want to begin unloading.
                dropData.TimeBeginUnload = new Date();
                multiDropController.writeMultiDropDropToDatabase(dropData);
                uiTimeBeginUnload.setText(Utils.getFormattedTime(dropData.TimeBeginUnload));
                addClickHandler(TimeElement.BeginUnload);
                setActionButtons();
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.show();
        mConfirmationDialogTypeShown = ConfirmationDialogType.BEGIN_UNLOAD;
    }

    /**
     * On Yes this records and saves the unload end time; setActionButtons then hides Next and puts
     * Get Signature on the function button.
     */
    private void showEndUnloadDialog() {
        // Generic Yes/No dialog processing
        AlertDialog.Builder getConfirmationDialog = getYesNoDialog(R.string.confirmationQuestionEndUnload);
        getConfirmationDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed they have finished unloading.
                dropData.TimeEndUnload = new Date();
                multiDropController.writeMultiDropDropToDatabase(dropData);
                uiTimeEndUnload.setText(Utils.getFormattedTime(dropData.TimeEndUnload));
                addClickHandler(TimeElement.EndUnload);
                setActionButtons();
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.show();
        mConfirmationDialogTypeShown = ConfirmationDialogType.END_UNLOAD;
    }

    /**
     * Confirming only opens the reject dialog; the rejection is carried out when that dialog
     * broadcasts VOLUMETRICREJECTFRAGMENTSAVED.
     */
    private void showRejectDeliveryConfirmationDialog() {
        // Generic Yes/No dialog processing
        AlertDialog.Builder getConfirmationDialog = getYesNoDialog(R.string.confirmationQuestionRejectLoad);
        getConfirmationDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
                showDialogRejectDelivery();
            }
        });
        getConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        getConfirmationDialog.show();
        mConfirmationDialogTypeShown = ConfirmationDialogType.REJECT_DELIVERY;
    }

    /**
     * The dialog cannot be dismissed by Back or by tapping outside, so Close is the only way out.
     * Close calls cancel, which runs the cancel listener and resets the type, and then reopens the
     * health and safety dialog.
     */
    private void showDialogHealthandSafetyTerms() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.healthAndSafetyDialogTitle);
        alertDialog.setMessage(multiDropController.getHealthAndSafetyTerms());
        alertDialog.setIcon(R.drawable.information_24);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.healthAndSafetyTermsClose, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showDialogHealthAndSafety();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });
        mConfirmationDialogTypeShown = ConfirmationDialogType.HANDS_TERMS;
        alertDialog.show();
    }

    /**
     * Writes the formatted time of the chosen element into its view; the time must not be null for
     * the chosen element.
     */
    private void setTimeValue(TimeElement elem) {
        switch (elem) {
            case ArriveOnSite:
                uiTimeArrivedOnSite.setText(Utils.getFormattedTime(dropData.TimeArrivedOnSite));
                break;
            case BeginUnload:
                uiTimeBeginUnload.setText(Utils.getFormattedTime(dropData.TimeBeginUnload));
                break;
            case EndUnload:
                uiTimeEndUnload.setText(Utils.getFormattedTime(dropData.TimeEndUnload));
                break;
            case LeftSite:
                uiTimeLeftSite.setText(Utils.getFormattedTime(dropData.TimeLeftSite));
                break;
        }
    }

    /**
     * Works out up to four labels from the drop's state, then shows each button that has a label
     * and hides the rest. An empty label means the button is hidden, and the click handlers depend
     * on these exact texts.
     */
    private void setActionButtons() {
        String nextButtonLabel1 = "";
        String nextButtonLabel = "";
        String functionButtonLabel1 = "";
        String functionButtonLabel = "";

        // A drop rejected by the client or cancelled shows only Back, whatever its status.
        if (dropData.TimeRejectedByClient != null || dropData.Cancelled) {
            nextButtonLabel = getString(R.string.BackButtonLabel);
        }
        else {
            switch (dropData.GetDropStatus()) {
                case Pending:
                    functionButtonLabel = getString(R.string.MultiDropStartButtonLabel);
                    nextButtonLabel = getString(R.string.BackButtonLabel);
                    break;
                case OnRoute:
                    functionButtonLabel = getString(R.string.ArriveAtSiteButtonLabel);
                    nextButtonLabel = getString(R.string.DeselectButtonLabel);
                    break;
                case OnSite:
                    // Reject is the default function label on site; the POD branch and the
                    // post-unload branch replace it.
                    functionButtonLabel = getString(R.string.buttonFunctionRejectDelivery);

                    // A POD drop on site gets four buttons (quantities, photo, notes and
                    // signature), and Reject is replaced here, so it is not offered.
                    if (multiDropData().getMultiDropType() == MultiDropData.MultiDropType.POD) {
                        nextButtonLabel1 = getString(R.string.ButtonLabelEnterQtyDelivered);
                        functionButtonLabel1 = getString(R.string.ButtonLabelTakePhoto);
                        nextButtonLabel = getString(R.string.ButtonLabelEnterDeliveryNotes);
                        functionButtonLabel = getString(R.string.buttonNextGetSignature);
                    }
                    else {
                        MultiDropData.MultiDropType multiDropType = multiDropData().getMultiDropType();
                        boolean useHealthAndSafety = multiDropController.getUseHealthAndSafety();
                        boolean healthAndSafetySigned = Utils.stringHasValue(dropData.NameSignatureHealthAndSafety);
                        // Example: a LoadCell drop with health and safety on and no name yet shows
                        // Get Signature on Next and Reject on the function button; once a name is
                        // stored it shows Begin Unload.
                        if ((multiDropType == MultiDropData.MultiDropType.LoadCell) && (useHealthAndSafety) && (!healthAndSafetySigned)) {
                            nextButtonLabel = getString(R.string.buttonNextGetSignature);
                        } else {
                            if (dropData.TimeBeginUnload == null) {
                                nextButtonLabel = getString(R.string.buttonNextBeginUnload);
                            } else if (dropData.TimeEndUnload == null) {
                                nextButtonLabel = getString(R.string.buttonNextEndUnload);
                            } else {
                                // After unloading ends, Reject gives way to Get Signature and the
                                // Next label stays empty, so the Next button is hidden.
                                functionButtonLabel = getString(R.string.buttonNextGetSignature);
                            }
                        }
                    }
                    break;
                // Printing is offered only for LoadCell or volumetric jobs and only when a printer
                // type other than NONE is set.
                case Completed:
                    nextButtonLabel = getString(R.string.BackButtonLabel);
                    if (multiDropData().isLoadCellOrVolumetric()) {
                        if (multiDropController.getPrinterType() != MainActivity.PrinterTypes.NONE) {
                            functionButtonLabel = getString(R.string.buttonFunctionPrintDeliveryNote);
                        }
                    }
                    break;
                default:
                    nextButtonLabel = getString(R.string.BackButtonLabel);
                    break;
            }
        }

        // Set up the buttons appearance using the label text.
        boolean button1Visible = false;
        // button1Visible follows the unsuffixed pair and decides uiDeliveryButtonRow2;
        // button2Visible follows the "1" pair and decides uiDeliveryButtonRow1.
        boolean button2Visible = false;

        if (Utils.stringHasValue(nextButtonLabel)) {
            uiDeliveryButtonNext.setText(nextButtonLabel);
            uiDeliveryButtonNext.setVisibility(View.VISIBLE);
            button1Visible = true;
        } else { uiDeliveryButtonNext.setVisibility(View.GONE); }

        if (Utils.stringHasValue(functionButtonLabel)) {
            uiDeliveryButtonFunction.setText(functionButtonLabel);
            uiDeliveryButtonFunction.setVisibility(View.VISIBLE);
            button1Visible = true;
        } else { uiDeliveryButtonFunction.setVisibility(View.GONE); }

        if (Utils.stringHasValue(nextButtonLabel1)) {
            uiDeliveryButtonNext1.setText(nextButtonLabel1);
            uiDeliveryButtonNext1.setVisibility(View.VISIBLE);
            button2Visible = true;
        } else { uiDeliveryButtonNext1.setVisibility(View.GONE); }

        if (Utils.stringHasValue(functionButtonLabel1)) {
            uiDeliveryButtonFunction1.setText(functionButtonLabel1);
            uiDeliveryButtonFunction1.setVisibility(View.VISIBLE);
            button2Visible = true;
        } else { uiDeliveryButtonFunction1.setVisibility(View.GONE); }

        if (button2Visible) {
            uiDeliveryButtonRow1.setVisibility(View.VISIBLE);
        } else { uiDeliveryButtonRow1.setVisibility(View.GONE); }

        if (button1Visible) {
            uiDeliveryButtonRow2.setVisibility(View.VISIBLE);
        } else { uiDeliveryButtonRow2.setVisibility(View.GONE); }

        // Updates the camera and tick icons on the "1" function button; setTakePhotoButtonLabel
        // clears them when that button no longer reads Take Photo.
        setTakePhotoButtonLabel(uiDeliveryButtonFunction1.getId());
        setCurrentTicketDisplay();
    }

    /**
     * The whole job the drop belongs to, read fresh from the controller on each call.
     */
    private MultiDropData multiDropData() { return multiDropController.getMultiDropData(); }

    /**
     * Builds the delivery note line by line in print order and hands it to MainActivity to print.
     * Product details come from the first bin's product, so the drop needs at least one bin with a
     * known bin and product.
     */
    private void printDeliveryReceipt() {

        ReceiptPrintout printout = new ReceiptPrintout(2);

        // The print out uses the product of the first bin on the drop.
        MultiDropDropBinData binData = dropData.DropBins.get(0);
        MultiDropBinData bin = multiDropData().Bins.getItemWithId(binData.BinId);
        MultiDropProductData product = multiDropData().Products.getItemWithId(bin.ProductId);

        // Get the header image and the delivery note details.

        if (Utils.stringHasValue(dropData.DeliveryNoteHeaderImage)) {
            printout.addImage(dropData.DeliveryNoteHeaderImage);
            printout.addBlankLine();
        }

        printout.addText(ReceiptPrintout.ItemType.Title, getString(R.string.printOutTitle), ReceiptPrintout.HorizontalAlignment.Centre);
        printout.addBlankLine();
        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutTaxInvoice));
        printout.addBlankLine();

        printout.addLabelledText(getString(R.string.printOutTicketNoLabel), dropData.TicketNum);
        printout.addLabelledText(getString(R.string.printOutTicketDateLabel), Utils.getFormattedDate(dropData.TicketDate).toString());
        printout.addLabelledText(getString(R.string.printOutVehicleLabel), multiDropController.getVehicleReg());
        printout.addLabelledText(getString(R.string.printOutDriverLabel), multiDropController.getDriverName());

        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutCustomerNameLabel));
        printout.addText(ReceiptPrintout.ItemType.Content, dropData.CustomerAccountName);
        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutSiteAddressLabel));
        // Each site address line goes on its own printout line; the split accepts LF or CRLF, so
        // "1 High St\r\nTown" gives two lines.
        for (String addressLine : dropData.getSiteAddress(false, true).split("\\r?\\n")) {
            printout.addText(ReceiptPrintout.ItemType.Content, addressLine);
        }
        printout.addLabelledText(getString(R.string.printOutContactLabel), dropData.SiteContact);
        printout.addLabelledText(getString(R.string.printOutTelNoLabel), dropData.SiteTelNum);
        printout.addLabelledText(getString(R.string.printOutAccountLabel), dropData.CustomerAccountCode);
        printout.addBlankLine();

        printout.addLabelledText(getString(R.string.printOutGradeLabel), product.Grade);
        printout.addLabelledText(getString(R.string.printOutAggregateSizeLabel), product.AggregateSize);
        printout.addLabelledText(getString(R.string.printOutCementTypeLabel), product.CementType);
        printout.addLabelledText(getString(R.string.printOutSlumpClassLabel), product.SlumpClass);
        printout.addLabelledText(getString(R.string.printOutSlumpLabel), product.Slump);
        printout.addLabelledText(getString(R.string.printOutMccLabel), product.MCC);
        // The customer cement content line is left out only when the value is exactly "0".
        if (! product.CustCementContent.equals("0")) {
            printout.addLabelledText(getString(R.string.printOutCustomerCementContentLabel), product.CustCementContent);
        }
        printout.addLabelledText(getString(R.string.printOutMaxWcrLabel), product.MaxWCR);
        if (Utils.stringHasValue(product.Admix1)) {
            printout.addLabelledText(getString(R.string.printOutAdmix1Label), product.Admix1);
        }
        if (Utils.stringHasValue(product.Admix2)) {
            printout.addLabelledText(getString(R.string.printOutAdmix2Label), product.Admix2);
        }

        // The litres are printed with String.valueOf, so 0 prints as "0.0".
        printout.addLabelledText(getString(R.string.printOutWaterAddedLitresLabel), String.valueOf(dropData.WaterAddedLitres));
        printout.addLabelledText(getString(R.string.printOutWaterAddedAuthorisedLabel), getYesNoFromBool(dropData.WaterAddedAuthorised));

        printout.addLabelledText(getString(R.string.printOutQtyOrderedLabel), String.valueOf(binData.RequestedQty));
        printout.addLabelledText("Qty Delivered", String.valueOf(binData.ActualQty));

        printout.addLabelledText(getString(R.string.printOutOurOrderNoLabel), dropData.OurOrderReference);
        printout.addLabelledText(getString(R.string.printOutCustomerOrderNoLabel), dropData.CustomerOrderNum);
        printout.addLabelledText(getString(R.string.printOutOutletDescriptioLabel), dropData.OutletDescription);
        printout.addBlankLine();

        // Payment method and amount are printed only for non-account payments, compared without
        // case, so "ACCOUNT" is also skipped.
        if (! dropData.PaymentMethod.equalsIgnoreCase("Account")) {
            printout.addLabelledText(getString(R.string.printOutPayMethodLabel), dropData.PaymentMethod);
            printout.addLabelledText(getString(R.string.printOutAmountReceivedLabel), dropData.AmountReceived);
            printout.addBlankLine();
        }

        printout.addLabelledText(getString(R.string.printOutTimeArrivedSiteLabel), Utils.getFormattedDateAndTime(dropData.TimeArrivedOnSite));
        printout.addLabelledText(getString(R.string.printOutTimeBeginUnloadLabel), Utils.getFormattedDateAndTime(dropData.TimeBeginUnload));
        printout.addLabelledText(getString(R.string.printOutTimeEndUnloadLabel),  Utils.getFormattedDateAndTime(dropData.TimeEndUnload));
        printout.addBlankLine();

        // Add in signature.
        printout.addText(ReceiptPrintout.ItemType.Label, getString(R.string.printOutCustomerDeliverySigTitle));
        printout.addLabelledText(getString(R.string.printOutCustomerDeliverySignedByLabel), dropData.NameSignatureDelivery);
        printout.addImage(dropData.SignatureDelivery);
        printout.addBlankLine();

        // Add in printed details
        String printedBy = String.format("%s %s %s %s",
                getString(R.string.printOutPrintedOn),  Utils.getFormattedDateAndTime(new Date()),
                getString(R.string.printOutPrintedBy), multiDropController.getDriverName());
        printout.addText(ReceiptPrintout.ItemType.Footer, printedBy, ReceiptPrintout.HorizontalAlignment.Centre);
        printout.addText(ReceiptPrintout.ItemType.Footer, getString(R.string.printOutFooter), ReceiptPrintout.HorizontalAlignment.Centre);

        ((MainActivity)getActivity()).printReceipt(printout);
    }

    /**
     * Shows either the ticket number or the not-available text, never both.
     */
    private void setCurrentTicketDisplay() {
        boolean ticketHasValue = Utils.stringHasValue(dropData.TicketNum);
        int ticketShow = ticketHasValue ? View.VISIBLE : View.GONE;

        if (ticketShow == View.VISIBLE) {
            uiCurrentTicket.setText(dropData.TicketNum);
        }
        uiCurrentTicket.setVisibility(ticketShow);
        uiCurrentTicketNotAvailable.setVisibility(ticketShow == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the date of the given time and replaces its hour and minute, using the default time
     * zone. Example: 14:05:37.250 with 9 and 30 gives 09:30:00.000 on the same day; seconds and
     * milliseconds are zeroed.
     */
    private Date setTimeForDate(Date date, int newHour, int newMinute) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, newHour);
        c.set(Calendar.MINUTE, newMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Returns the 24-hour hour for "hour" or the minute for "minute"; any other part gives 0.
     */
    private int getTimePart(Date date, String part) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int returnValue = 0;

        switch (part) {
            case "hour":
                returnValue = c.get(Calendar.HOUR_OF_DAY);
                break;
            case "minute":
                returnValue = c.get(Calendar.MINUTE);
                break;
        }
        return returnValue;
    }

    /**
     * Returns a builder with the title, question, icon and a No button that cancels the dialog.
     * Callers add Yes and a cancel listener, so No ends in their cancel listener.
     */
    private AlertDialog.Builder getYesNoDialog(int questionStringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(questionStringId);
        builder.setIcon(R.drawable.question_mark_24);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog. just close.
                dialog.cancel();
            }
        });
        return builder;
    }

    /**
     * The reject dialog receives both the job and the drop; its result comes back as
     * VOLUMETRICREJECTFRAGMENTSAVED.
     */
    private void showDialogRejectDelivery() {
        Bundle args = new Bundle();
        args.putParcelable("multiDropData", multiDropData());
        args.putParcelable("dropData", dropData);
        MultiDropDropVolumetricRejectFragment dialog = MultiDropDropVolumetricRejectFragment.newInstance(args);
        dialog.show(getActivity().getSupportFragmentManager(), "multiDropDropDialog");
    }

    /**
     * Before signing, every bin needs an entered quantity, and if any quantity differs from the
     * request the driver must have entered notes. Example: requested 10, delivered 8 and no notes
     * gives the note warning; a bin still at -1 gives the quantity prompt first.
     */
    private void showDialogGetCustomerSignature() {
        String warning = null;
        boolean accurateDeliveryQuantity = true;

        boolean qtyDeliveredEntered = true;
        for (MultiDropDropBinData dropBinData : dropData.DropBins) {
            if (dropBinData.ActualQty == -1) {
                qtyDeliveredEntered = false;
                break;
            } else if (dropBinData.ActualQty != dropBinData.RequestedQty) {
                accurateDeliveryQuantity = false;
            }
        }
        if (! qtyDeliveredEntered) {
            warning = "Please enter the quantity delivered";
        } else if ((! accurateDeliveryQuantity) && (! Utils.stringHasValue(dropData.DriverEnteredNotes))) {
            warning = "Please enter a note to explain why delivered quantities differ from that requested";
        }
        if (Utils.stringHasValue(warning)) {
            multiDropController.showToast(warning);
        }
        else {
            MultiDropCustomerSignatureFragment dialog = MultiDropCustomerSignatureFragment.newInstance(multiDropData(), dropData);
            // The leaving time is set and saved before the dialog opens; a cancel broadcast clears
            // it and a saved signature keeps it.
            dropData.TimeLeftSite = new Date();
            uiTimeLeftSite.setText(Utils.getFormattedTime(dropData.TimeLeftSite));
            multiDropController.writeMultiDropDropToDatabase(dropData);
            dialog.show(getActivity().getSupportFragmentManager(), "multiDropDropDialog");
        }
    }

    /**
     * Volumetric and LoadCell jobs skip the quantity checks but set and save the leaving time the
     * same way.
     */
    private void showDialogGetCustomerSignatureVolumetric() {
        MultiDropCustomerSignatureVolumetricFragment dialog = MultiDropCustomerSignatureVolumetricFragment.newInstance(multiDropData(), dropData);
        dropData.TimeLeftSite = new Date();
        uiTimeLeftSite.setText(Utils.getFormattedTime(dropData.TimeLeftSite));
        multiDropController.writeMultiDropDropToDatabase(dropData);
        dialog.show(getActivity().getSupportFragmentManager(), "multiDropDropDialog");
    }


    /**
     * The entered quantities come back as ACTUALQUANTITYFRAGMENTSAVED.
     */
    private void showDialogEnterDeliveredQuantities() {
        MultiDropEnterQtyDeliveredFragment dialog = MultiDropEnterQtyDeliveredFragment.newInstance(multiDropData(), dropData);
        dialog.show(getActivity().getSupportFragmentManager(), "multiDropDropDialog");
    }

    private void showDialogEnterDeliveryNotes() {
        MultiDropDropNotesFragment dialog = MultiDropDropNotesFragment.newInstance(dropData);
        dialog.show(getActivity().getSupportFragmentManager(), "multiDropDropDialog");
    }

    /**
     * Does nothing when no camera app can take the intent or the image file cannot be created; the
     * IOException is dropped and photoFile stays null. The path is stored before the camera starts
     * so onActivityResult can find the file.
     */
    private void takePhotoClicked() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImageUtils.CreateImageFile(getContext());
            } catch (IOException ex) {}

            if (photoFile != null) {
                mPhotoFilePath = photoFile.getAbsolutePath();

                Uri photoURI;
                // Use a FileProvider content URI from API 23 onwards, a file URI before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    photoURI = FileProvider.getUriForFile(getContext(), "com.telmevik.mindermobile.fileprovider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                takePictureIntent.putExtra("return-data", false);
                // The camera writes the full image to this file, so onActivityResult reads the
                // file and not the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Shows the stored drop photo; the viewer's delete and replace buttons come back as
     * broadcasts.
     */
    private void openImageDialog() {
        ViewPictureFragment dialog = ViewPictureFragment.newInstance(dropData.DropPhoto);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Handles only a successful camera result. An empty file is deleted and the path cleared;
     * otherwise the image is passed to ImageUtils.ReduceFileSize with limits of 50 KB and 1024 by
     * 768. Either way the path is stored on the drop, saved and shown in the viewer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            File imageFile = new File(mPhotoFilePath);
            if (imageFile.length() == 0) {
                // If no photo, delete the temp file
                imageFile.delete();
                mPhotoFilePath = "";
            }
            else {
                // Resize the picture before storing it.
                ImageUtils.BitmapOptions bitmapOptions = new ImageUtils.BitmapOptions();
                bitmapOptions.MaxFileSizeKB = 50;
                bitmapOptions.TargetWidth = 1024;
                bitmapOptions.TargetHeight = 768;
                ImageUtils.ReduceFileSize(mPhotoFilePath, bitmapOptions);
            }
            dropData.DropPhoto = mPhotoFilePath;
            multiDropController.writeMultiDropDropToDatabase(dropData);
            setTakePhotoButtonLabel(uiDeliveryButtonFunction1.getId());
            openImageDialog();
        }
    }

    /**
     * Maps the id to one of the four action buttons and returns when none matches. A Take Photo
     * button gets a camera icon on the left and, once a photo is stored, a tick on the right; any
     * other label has its icons cleared.
     */
    private void setTakePhotoButtonLabel(int id) {
        Button button = null;

        if (id == uiDeliveryButtonFunction.getId()) { button = uiDeliveryButtonFunction; }
        else if (id == uiDeliveryButtonFunction1.getId()) { button = uiDeliveryButtonFunction1; }
        else if (id == uiDeliveryButtonNext.getId()) { button = uiDeliveryButtonNext; }
        else if (id == uiDeliveryButtonNext1.getId()) { button = uiDeliveryButtonNext1; }

        if (button == null) { return; }

        if (!button.getText().toString().equals(getString(R.string.ButtonLabelTakePhoto))) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.camera), null,
                    Utils.stringHasValue(dropData.DropPhoto) ? ContextCompat.getDrawable(getActivity(), R.drawable.tick_32) : null, null);
        }
    }

    /**
     * Returns null when the location is unknown or fetching it throws, showing the driver a toast
     * saying which; callers then keep the drop's old coordinates.
     */
    private Location getLocation() {
        Location location = null;
        try {
            location = Utils.getCurrentLocation(getContext());
            if (location == null) { multiDropController.showToast("Could not retrieve current location"); }
        }
        catch(Exception ex) {
            multiDropController.showToast("Error retrieving location - " + ex.getMessage());
        }
        return location;
    }

    /**
     * Marks the drop Completed through the controller, then rebuilds the tabs and buttons so the
     * completed state shows.
     */
    private void leaveSite() {
        multiDropController.setDropStatus(dropData, MultiDropDropData.MultiDropDropStatus.Completed);
        refresh();
    }

    /**
     * Rebuilds the pager while keeping the selected tab, then recalculates the buttons.
     */
    public void refresh() {
        handleDropInstruction(false);
        setActionButtons();
    }

    private enum TimeElement { ArriveOnSite, BeginUnload, EndUnload, LeftSite }

    /**
     * Opens a 24-hour time picker preset to the element's current time; ArriveOnSite is the
     * fallback choice. Choosing a time keeps the original date, replaces hour and minute, updates
     * the view and saves the drop. The current time must not be null.
     */
    private void editTime(final TimeElement timeElem) {
        Date currentTime = timeElem == TimeElement.BeginUnload ? dropData.TimeBeginUnload
                : timeElem == TimeElement.EndUnload ? dropData.TimeEndUnload
                : timeElem == TimeElement.LeftSite ? dropData.TimeLeftSite : dropData.TimeArrivedOnSite;
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        switch (timeElem) {
                            case ArriveOnSite:
                                dropData.TimeArrivedOnSite = setTimeForDate(dropData.TimeArrivedOnSite, hourOfDay, minute);
                                uiTimeArrivedOnSite.setText(Utils.getFormattedTime(dropData.TimeArrivedOnSite));
                                break;
                            case BeginUnload:
                                dropData.TimeBeginUnload = setTimeForDate(dropData.TimeBeginUnload, hourOfDay, minute);
                                uiTimeBeginUnload.setText(Utils.getFormattedTime(dropData.TimeBeginUnload));
                                break;
                            case EndUnload:
                                dropData.TimeEndUnload = setTimeForDate(dropData.TimeEndUnload, hourOfDay, minute);
                                uiTimeEndUnload.setText(Utils.getFormattedTime(dropData.TimeEndUnload));
                                break;
                            case LeftSite:
                                dropData.TimeLeftSite = setTimeForDate(dropData.TimeLeftSite, hourOfDay, minute);
                                uiTimeLeftSite.setText(Utils.getFormattedTime(dropData.TimeLeftSite));
                                break;
                        }
                        multiDropController.writeMultiDropDropToDatabase(dropData);
                    }
                },
                getTimePart(currentTime, "hour"),
                getTimePart(currentTime, "minute"),
                true);
        dialog.show();
    }

    /**
     * Makes a time view open editTime when tapped and underlines it so the driver can see it is
     * editable.
     */
    private void addClickHandler(final TimeElement timeElem) {
        TextView uiView = null;

        switch (timeElem) {
            case ArriveOnSite:
                uiView = uiTimeArrivedOnSite;
                break;
            case BeginUnload:
                uiView = uiTimeBeginUnload;
                break;
            case EndUnload:
                uiView = uiTimeEndUnload;
                break;
            case LeftSite:
                uiView = uiTimeLeftSite;
                break;
        }

        uiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTime(timeElem);
            }
        });

        // ORing in the underline flag keeps any paint flags already set.
        uiView.setPaintFlags(uiView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Removes the tap handler and clears only the underline bit, leaving other paint flags as they
     * were.
     */
    private void removeClickHandler(TextView uiView) {
        uiView.setOnClickListener(null);
        uiView.setPaintFlags(uiView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * The selected tab is read before the adapter is replaced so it can be restored afterwards.
     * The method returns early if the fragment is no longer attached to an activity.
     */
    public void handleDropInstruction(boolean selectFirstTab) {
        int selectedTab = uiTabs != null ? uiTabs.getSelectedTabPosition() : -1;

        if (getActivity() == null) { return; }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm == null) { return; }

        pagerAdapter = new MultiDropDropTabPagerAdapter(fm);
        Bundle args = new Bundle();
        args.putParcelable("dropData", dropData);
        args.putParcelable("multiDropData", multiDropData());
        pagerAdapter.setData(args);
        uiTabsPager.setAdapter(pagerAdapter);

        refreshDropStatusDisplay();
        setTimingVisibilityAndValues();

        // Select the first tab, or restore the previously selected one.
        if (selectFirstTab) {
            // With selectFirstTab true the first tab is chosen; otherwise the earlier position is
            // restored, and nothing happens when uiTabs was null.
            TabLayout.Tab tab = uiTabs.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        } else if (selectedTab != -1) {
            uiTabs.getTabAt(selectedTab).select();
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * POD jobs hide the unload rows. The times stay editable until a delivery signature is stored
     * or the leaving time is set.
     */
    private void setTimingVisibilityAndValues() {
        if (multiDropData().getMultiDropType() == MultiDropData.MultiDropType.POD) {
            uiTimeBeginUnloadRow.setVisibility(View.GONE);
            uiTimeEndUnloadRow.setVisibility(View.GONE);
        }

        // If we have not yet processed the delivery then allow the driver to alter the times shown.
        boolean readOnly = dropData.SignatureDelivery != null;
        // Example: arrived 10:02 and unload begun 10:15, with no signature and no leaving time,
        // leaves both times underlined and tappable; opening the signature dialog sets
        // TimeLeftSite, which makes them read-only.
        readOnly |= (dropData.TimeLeftSite != null);

        if (dropData.TimeArrivedOnSite != null) {
            uiTimeArrivedOnSite.setText(Utils.getFormattedTime(dropData.TimeArrivedOnSite));
            if (! readOnly) { addClickHandler(TimeElement.ArriveOnSite); }
        }
        if (dropData.TimeBeginUnload != null) {
            uiTimeBeginUnload.setText(Utils.getFormattedTime(dropData.TimeBeginUnload));
            if (! readOnly) { addClickHandler(TimeElement.BeginUnload); }
        }
        if (dropData.TimeEndUnload != null) {
            uiTimeEndUnload.setText(Utils.getFormattedTime(dropData.TimeEndUnload));
            if (! readOnly) { addClickHandler(TimeElement.EndUnload); }
        }
        // The leaving time is only shown; no tap handler is added for it here.
        if (dropData.TimeLeftSite != null) { uiTimeLeftSite.setText(Utils.getFormattedTime(dropData.TimeLeftSite)); }
    }

    /**
     * Opens the driver notes dialog with the drop's existing notes and photo; its result comes
     * back as DRIVERNOTESFRAGMENTSAVED.
     */
    private void showDialogDriverNotes() {
        DriverNotesFragment dialog = DriverNotesFragment.newInstance(dropData.DriverNotes, dropData.DriverNotesPhoto);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Gives the Yes or No text printed for water added authorised on the delivery note.
     */
    private String getYesNoFromBool(boolean b) {
        return b ? "Yes" : "No";
    }
}
