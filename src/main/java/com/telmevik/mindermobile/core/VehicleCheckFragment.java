/*
 * Shows a vehicle checklist as a table of pass/fail rows, each with a note row, plus NFC tag rows,
 * and records the driver's results into a CoreCheckList model before handing it on for submission.
 * onCreateView restores saved state or reads the arguments, setUpInterface builds the rows and a
 * model-to-row index cache, and determineRowEnabledOrVisibility applies the dependency rules
 * between items. Pass, fail and tag results all go through setItemPassed, which updates the model,
 * colours the row and recomputes the rules. Dialog fragments report back through local broadcasts
 * that are only received between onResume and onPause, and camera results return through
 * onActivityResult with the item number as the request code.
 */
package com.telmevik.mindermobile.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Must be hosted by MainActivity, because onCreateView casts the activity to that type and later
 * calls its toolbar, toast and submission methods.
 */
public class VehicleCheckFragment extends Fragment {

    /**
     * Assigned in onCreateView from getActivity(); onDetach and the submit broadcast depend on it
     * being set.
     */
    MainActivity mainActivity;

    /**
     * Records which OK dialog is pending so that onResume can show it again after the fragment is
     * recreated; NONE means nothing to show.
     */
    public enum ConfirmationDialogType
    {
        NONE,
        VEHICLE_CHECK_VALIDATION
    }

    /**
     * When true, the submit button stays enabled with unchecked items, and submitting marks every
     * unchecked checklist item as passed.
     */
    private boolean passMissingVehicleChecks;

    private CoreCheckList theCheckList;
    /**
     * Entry i is the child index in uiItemsTable of item i's main row. A checklist item takes two
     * rows (item, then note) and a tag takes one, so the items [check, tag, check] give [0, 2, 3],
     * and a note row is always at its entry plus one.
     */
    private ArrayList<Integer> checkListItemTableRowIndex; // cache translates model item number to ui item number

    private TableLayout uiItemsTable;
    private Button uiSubmitButton;
    private ScrollView uiScrollView;
    /**
     * Kept up to date by the scroll listener, saved in the instance state and reapplied after the
     * view is rebuilt.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    private boolean _isNewCheckList;    // passed in on call (true => new check; false => view only)
    private boolean _isInitialVehicleCheck;  // passed in on call

    private int itemsToCheck;

    /**
     * A new receiver is created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver localBroadcastReceiver;

    /**
     * Set by getOkDialog and saved with the instance state, so a validation message survives
     * recreation.
     */
    private String mConfirmationMessageShown = "";
    private ConfirmationDialogType mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
    /**
     * Kept so that showConfirmationDialog can skip showing a second dialog while one is still
     * open.
     */
    private AlertDialog mConfirmationDialog;

    /**
     * Shared by the submit button and the tag buttons, so a click on either one blocks both for
     * two seconds.
     */
    private long mLastClickTime = 0;
    /**
     * Saved with the instance state because the activity can be recreated while the camera app
     * runs, and onActivityResult still needs the path.
     */
    private String mPhotoFilePath;   // when create an image file for receiving camera image, need to pass file name to the camera

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View theView = inflater.inflate(R.layout.fragment_vehiclecheck, container, false);

        // restore saved state, otherwise load from arguments
        CoreCheckList tempCheckList = null;
        if (savedInstanceState != null) {
            // The restored checklist carries the pass results, notes and image paths, so the
            // rebuilt rows show the progress made so far.
            theCheckList = savedInstanceState.getParcelable("theCheckList");
            scrollX = savedInstanceState.getInt("scrollX");
            scrollY = savedInstanceState.getInt("scrollY");
            passMissingVehicleChecks = savedInstanceState.getBoolean("passMissingVehicleChecks");
            _isNewCheckList = savedInstanceState.getBoolean("isNewCheckList");
            _isInitialVehicleCheck = savedInstanceState.getBoolean("isInitialVehicleCheck");
            itemsToCheck = savedInstanceState.getInt("itemsToCheck");
            mConfirmationMessageShown = savedInstanceState.getString("confirmationMessageShown");
            mConfirmationDialogTypeShown
                    = (ConfirmationDialogType)savedInstanceState.getSerializable("confirmationDialogTypeShown");
            // Falls back to an empty path when the key is missing from the bundle.
            mPhotoFilePath = savedInstanceState.getString("PhotoFilePath", "");
        } else {
            final Bundle pageArgs = getArguments();
            // The flag arrives as a string; Boolean.valueOf gives true only for "true" in any
            // letter case, and false for null or any other text.
            passMissingVehicleChecks = Boolean.valueOf(pageArgs.getString("passMissingVehicleChecks"));
            tempCheckList = pageArgs.getParcelable("checkList");
            _isNewCheckList = pageArgs.getBoolean("isNewCheckList");
            _isInitialVehicleCheck = pageArgs.getBoolean("isInitialVehicleCheck");
            mPhotoFilePath = "";
        }
        // Later calls rely on this cast; it fails if the host is not MainActivity.
        mainActivity = (MainActivity) getActivity();

        // main page objects
        uiSubmitButton = (Button) theView.findViewById(R.id.submit_button);
        uiItemsTable = (TableLayout) theView.findViewById(R.id.checklist_items);
        uiScrollView = theView.findViewById ( R.id.scroll_view );
        // The listener is on the view tree, so it fires on any scroll in the tree and simply
        // copies the scroll view's current position.
        uiScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int newScrollX = uiScrollView.getScrollX();
                int newScrollY = uiScrollView.getScrollY();
                scrollX = newScrollX;
                scrollY = newScrollY;
            }
        });

        // View-only checklists cannot be submitted, so the button is removed from the layout.
        if (!_isNewCheckList ) {
            uiSubmitButton.setVisibility(View.GONE);
        }
        uiSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Preventing multiple clicks, using threshold of 2 seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                submitButtonClicked();
            }
        });

        // assign checklist from parameters, if not assigned when saving instance state
        if (theCheckList == null) {
            theCheckList = tempCheckList;
        }

        // Rebuilt on every view creation because setUpInterface appends a fresh set of rows to a
        // new table.
        checkListItemTableRowIndex = new ArrayList<>();

        // ui dependent on items in checklist
        setUpInterface(inflater, container);

        // override interface with model values
        for (int i=0; i < theCheckList.Items.size(); i++) {

            CoreCheckListItem item = theCheckList.Items.get(i);

            if (item.PassSet) {
                int rowIndexPos = checkListItemTableRowIndex.get(i);
                TableRow row = (TableRow) uiItemsTable.getChildAt(rowIndexPos);
                int resourceID = item.Pass ? R.drawable.row_background_green :R.drawable.row_background_red;
                row.setBackgroundResource(resourceID);
            }
        }

        // Posted so that the scroll runs after layout; before layout the content has no height and
        // the position would be clamped.
        if (savedInstanceState != null) {
            uiScrollView.post(new Runnable() {
                public void run() {
                    uiScrollView.scrollTo(scrollX, scrollY);
                }
            });
        }
        // onDetach calls appendToolbarTitle with an empty string when the fragment leaves.
        mainActivity.appendToolbarTitle(" - Vehicle Checks");
        return theView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("theCheckList", theCheckList);
        savedInstanceState.putInt("scrollX", scrollX);
        savedInstanceState.putInt("scrollY", scrollY);
        savedInstanceState.putBoolean("passMissingVehicleChecks", passMissingVehicleChecks);
        savedInstanceState.putBoolean("isNewCheckList", _isNewCheckList);
        savedInstanceState.putBoolean("isInitialVehicleCheck", _isInitialVehicleCheck);
        savedInstanceState.putInt("itemsToCheck", itemsToCheck);
        savedInstanceState.putString("confirmationMessageShown", mConfirmationMessageShown);
        savedInstanceState.putSerializable("confirmationDialogTypeShown", mConfirmationDialogTypeShown);
        savedInstanceState.putString("PhotoFilePath", mPhotoFilePath);
    }

    @Override public void onDetach()
    {
        mainActivity.appendToolbarTitle ( "" );
        super.onDetach();
    }

    /**
     * Walks the items in order and adds their rows to uiItemsTable. itemCount holds the child
     * index the next row will get, and that index is recorded in the cache for checklist and tag
     * items.
     */
    private void setUpInterface(LayoutInflater inflater, final ViewGroup container) {
        int itemCount = 0;

        for (int i = 0; i < theCheckList.Items.size(); i++) {

            CoreCheckListItem item = theCheckList.Items.get(i);
            CoreCheckListItem.ItemTypes itemType = item.getItemType();

            if (itemType == CoreCheckListItem.ItemTypes.CHECKLISTITEM) {
                // Each row is found inside the inflated layout by id and then added to the shared
                // table.
                View fragItemView = inflater.inflate(R.layout.fragment_vehiclecheck_item, container, false);
                TableRow itemRow = (TableRow) fragItemView.findViewById(R.id.vehicle_check_row);
                TextView itemText = (TextView) fragItemView.findViewById(R.id.vehicle_check_text);
                Button itemPassButton = (Button) fragItemView.findViewById(R.id.vehicle_check_pass_button);
                Button itemFailButton = (Button) fragItemView.findViewById(R.id.vehicle_check_fail_button);

                // note is in a separate row
                View fragItemNoteView = inflater.inflate(R.layout.fragment_vehiclecheck_item_note, container, false);
                EditText itemNoteText = (EditText) fragItemNoteView.findViewById(R.id.vehicle_check_note_text);
                final TableRow itemNoteRow = (TableRow) fragItemNoteView.findViewById(R.id.vehicle_check_row_note);
                // A note row is shown only for an item that has been failed, so notes and photos
                // are only asked for on failures.
                itemNoteRow.setVisibility(item.PassSet && !item.Pass ? View.VISIBLE : View.GONE);
                // The camera button sits inside the note row, so it can only be reached for a
                // failed item.
                final ImageButton itemCameraButton = (ImageButton) itemNoteRow.findViewById(R.id.vehicle_check_camera_button);

                String itemTextString = item.ItemName;
                // Critical items are marked by appending " (C)" to their name.
                if (item.Critical) itemTextString = itemTextString + " (C)";
                itemText.setText(itemTextString);
                // note only enabled if a new checklist
                itemNoteText.setEnabled(_isNewCheckList);

                // A final copy of the loop index is captured by the listeners so each row reports
                // its own model position.
                final int index = i;
                // set the pass button
                itemPassButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p) {
                        passButtonClicked(index);
                    }
                });
                // set the fail button
                itemFailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        failButtonClicked(index);
                    }
                });
                // Unlike pass and fail, the camera button is not blocked in view-only mode,
                // because cameraButtonClicked still lets the user view an existing image.
                itemCameraButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View p1) {
                        cameraButtonClicked(index);
                    }
                });

                uiItemsTable.addView(itemRow, itemRow.getLayoutParams());
                uiItemsTable.addView(itemNoteRow, itemNoteRow.getLayoutParams());
                // Records the item row's index, then advances by two to skip its note row; the
                // first checklist item records 0 and the next row will be 2.
                checkListItemTableRowIndex.add(itemCount);
                itemCount++;
                itemCount++;
            }
            else if (itemType == CoreCheckListItem.ItemTypes.NFCTAG) {
                View fragItemView = inflater.inflate(R.layout.fragment_vehiclecheck_tag_item, container, false);
                TableRow itemRow = (TableRow) fragItemView.findViewById(R.id.vehicle_check_tag_row);
                Button itemTagButton = (Button) fragItemView.findViewById(R.id.vehicle_check_tag_button);

                itemTagButton.setText(item.ItemName);

                final int index = i;
                // Uses the same two-second guard as the submit button, so a second tap cannot open
                // a second tag dialog.
                itemTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p) {
                        // Preventing multiple clicks, using threshold of 2 seconds
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        tagButtonClicked(index);
                    }
                });

                uiItemsTable.addView(itemRow, itemRow.getLayoutParams());
                checkListItemTableRowIndex.add(itemCount);
                itemCount++;
            }
        }

        // Run once all rows exist, because the rules look rows up through the cache.
        determineRowEnabledOrVisibility();
    }

    /**
     * An item whose EnabledDependsOn or VisibilityDependsOn names another item's ItemID stays
     * disabled or hidden until that item has any result, pass or fail. A value of 0, or an ID not
     * found in the list, leaves the item enabled and visible. For example, an item with
     * VisibilityDependsOn 3 appears only once item 3 is passed or failed.
     */
    private void determineRowEnabledOrVisibility() {
        //determine which rows should be disabled or hidden
        HashMap<Integer, CoreCheckListItem> itemIndex = new HashMap<Integer, CoreCheckListItem>();
        boolean submitButtonState = true;

        for (int i = 0; i < theCheckList.Items.size(); i++) {
            CoreCheckListItem item = theCheckList.Items.get(i);
            // Maps ItemID to item; if two items share an ID, the later one is used.
            itemIndex.put(item.ItemID, item);
        }

        for (int i = 0; i < theCheckList.Items.size(); i++) {
            CoreCheckListItem item = theCheckList.Items.get(i);
            boolean enabled = true;
            boolean visible = true;
            if (item.EnabledDependsOn != 0 && itemIndex.containsKey(item.EnabledDependsOn)) {
                CoreCheckListItem refItem = itemIndex.get(item.EnabledDependsOn);
                enabled = refItem.PassSet;
            }
            if (item.VisibilityDependsOn != 0 && itemIndex.containsKey(item.VisibilityDependsOn)) {
                CoreCheckListItem refItem = itemIndex.get(item.VisibilityDependsOn);
                visible = refItem.PassSet;
            }
            int rowIndexPos = checkListItemTableRowIndex.get(i);
            View row = uiItemsTable.getChildAt(rowIndexPos);
            // Visibility and enabling are separate, so a row can be visible but disabled.
            row.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (item.getItemType() == CoreCheckListItem.ItemTypes.CHECKLISTITEM) {
                row.setEnabled(enabled);
                row.findViewById(R.id.vehicle_check_pass_button).setEnabled(enabled);
                row.findViewById(R.id.vehicle_check_fail_button).setEnabled(enabled);
                // adjust enabling and visibility on the note row
                View noteRow = uiItemsTable.getChildAt(rowIndexPos + 1);
                noteRow.setVisibility((visible && item.PassSet && !item.Pass) ? View.VISIBLE : View.GONE);
            }
            else if (item.getItemType() == CoreCheckListItem.ItemTypes.NFCTAG) {
                // Tag rows have no pass or fail buttons; only the tag button is enabled or
                // disabled.
                Button itemTagButton = (Button) row.findViewById(R.id.vehicle_check_tag_button);
                itemTagButton.setEnabled(enabled);
            }
        }
        if (uiSubmitButton != null) {
            // Only checklist items affect this; unscanned tags are caught when submit is pressed.
            submitButtonState = !hasUncheckedItems() || passMissingVehicleChecks;
            uiSubmitButton.setEnabled(submitButtonState);
        }
    }

    /**
     * A tag counts as scanned once PassSet is true, which setItemPassed sets after a matching
     * read.
     */
    private boolean hasUnscannedTags() {
        for (int i = 0; i < theCheckList.Items.size(); i++) {
            CoreCheckListItem item = theCheckList.Items.get(i);
            if (item.getItemType() == CoreCheckListItem.ItemTypes.NFCTAG && !item.PassSet) {
                return true;
            }
        }
        return false;
    }


    private boolean hasUncheckedItems() {
        for (int i = 0; i < theCheckList.Items.size(); i++) {
            CoreCheckListItem item = theCheckList.Items.get(i);
            if (item.getItemType() == CoreCheckListItem.ItemTypes.CHECKLISTITEM && !item.PassSet)
                return true;
        }
        return false;
    }

    /**
     * Reads the notes from the model, not from the EditTexts, so assignModelValues has to run
     * first, as submitButtonClicked does.
     */
    private boolean hasFailedItemsWithoutNotes() {
        for (int i = 0; i < theCheckList.Items.size(); i++) {
            CoreCheckListItem item = theCheckList.Items.get(i);
            if (item.getItemType() == CoreCheckListItem.ItemTypes.CHECKLISTITEM && item.PassSet
                && !item.Pass && Utils.isStringNullOrWhitespace(item.Notes))
                return true;
        }
        return false;
    }

    /**
     * Copies the text of each visible note row into its item and clears the notes of items whose
     * note row is hidden. With withValidation true it also drops the image path of those items;
     * onPause passes false so that an image is kept while the user is away, for example in the
     * camera app.
     */
    private void assignModelValues (boolean withValidation) {
        // override interface with model values
        for (int i=0; i < theCheckList.Items.size(); i++) {

            CoreCheckListItem item = theCheckList.Items.get(i);

            if (item.getItemType() == CoreCheckListItem.ItemTypes.CHECKLISTITEM) {
                int noteRowIndexPos = checkListItemTableRowIndex.get(i);
                TableRow row = (TableRow) uiItemsTable.getChildAt(noteRowIndexPos + 1 /* note row is after item row */);
                // getChildAt returns null past the end of the table, and hidden notes are not
                // kept.
                if (row != null && row.getVisibility() == View.VISIBLE) {
                    EditText itemNote = (EditText) row.findViewById(R.id.vehicle_check_note_text);
                    String itemNoteTextString = "";
                    if (itemNote != null && itemNote.getText() != null)
                        itemNoteTextString = itemNote.getText().toString();
                    item.Notes = itemNoteTextString;
                } else {
                    item.Notes = "";
                    if(withValidation) {
                        // if no note needed then clear any image
                        item.Image = null;
                    }
                }
            }
        }
    }

    /**
     * Notes are read first so validation sees the latest edits. Unscanned tags block everything
     * else; otherwise unchecked items may be auto-passed before the item and note checks run. With
     * no errors the submit dialog opens; otherwise the messages are joined with blank lines, so
     * two errors read "A\n\nB".
     */
    private void submitButtonClicked() {
        // bring in the notes again (could be in edit mode)
        assignModelValues(true);

        ArrayList<String> errorList = new ArrayList<>();
        if (hasUnscannedTags()) {
            errorList.add(getString(R.string.validationAllTagsScanned));
        }
        else {
            if (passMissingVehicleChecks) {
                // automatically pass any unchecked items
                for (int i = 0; i < theCheckList.Items.size(); i++) {
                    CoreCheckListItem item = theCheckList.Items.get(i);
                    if (item.getItemType() == CoreCheckListItem.ItemTypes.CHECKLISTITEM && !item.PassSet) {
                        // Each call recomputes the dependency rules, and the loop checks PassSet
                        // as it reaches each item, so items that depend on an earlier one are also
                        // passed when the loop gets to them.
                        passButtonClicked(i);
                    }
                }
            }
            // validation
            if (hasUncheckedItems()) {
                errorList.add(getString(R.string.validationAllItemsPassOrFail));
            }
            if (hasFailedItemsWithoutNotes()) {
                errorList.add(getString(R.string.validationFailItemsHaveNotes));
            }
        }

        if(errorList.isEmpty()){
            openVehicleCheckSubmitDialog();
        } else {
            String messageStr = "";
            for(int i = 0; i < errorList.size(); i++){
                if(i >= 1){ messageStr += "\n\n"; }
                messageStr += errorList.get(i);
            }
            showConfirmationDialog(messageStr, ConfirmationDialogType.VEHICLE_CHECK_VALIDATION );
        }
    }

    /**
     * The parameters have the same names as the fields; getOkDialog copies them into the fields.
     * Nothing is shown for NONE or while the previous dialog is still open.
     */
    private void showConfirmationDialog(String mConfirmationMessageShown, ConfirmationDialogType mConfirmationDialogTypeShownType
    ) {
        if (mConfirmationDialogTypeShownType == ConfirmationDialogType.NONE) return;
        if (mConfirmationDialog != null && mConfirmationDialog.isShowing()) return;

        AlertDialog.Builder theDialog = getOkDialog(mConfirmationMessageShown, mConfirmationDialogTypeShownType);
        mConfirmationDialog = theDialog.show();
    }


    /**
     * Only opens the tag-reading dialog; the result arrives later as a TAGREAD broadcast handled
     * in registerReceiver.
     */
    private void tagButtonClicked( int itemNo) {

        if (!_isNewCheckList ) return;
        hideKeyboard();

        CoreCheckListItem theItem = theCheckList.Items.get(itemNo);

        openVehicleCheckReadNFCTagDialog(theItem);
    }

    /**
     * Any item can be set again, which switches pass to fail or back; nothing here clears a
     * result. The recompute afterwards shows or hides the note row and any dependent rows.
     */
    private void setItemPassed(int itemNo, boolean passed) {
        CoreCheckListItem item = theCheckList.Items.get(itemNo);
        item.PassSet = true;
        item.Pass = passed;

        int rowIndexPos = checkListItemTableRowIndex.get(itemNo);
        TableRow row = (TableRow) uiItemsTable.getChildAt(rowIndexPos);
        int resourceID = passed ? R.drawable.row_background_green : R.drawable.row_background_red;
        row.setBackgroundResource(resourceID);

        determineRowEnabledOrVisibility();
    }

    /**
     * getCurrentFocus can return null when nothing has focus, which throws in either attempt; each
     * failure is absorbed so the other attempt still runs.
     */
    private void hideKeyboard(){
        // BACKWARDS COMPATIBILITY - Try and Catch different ways of hiding the keyboard

        //Hide soft keyboard if can be done in a conventional manner
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e){
            //Absorb the exception and continue trying to hide the keyboard
        }

        //Hide keyboard by clearing the focus
        try {
            getActivity().getCurrentFocus().clearFocus();
        }
        catch (Exception e) {
            //Absorb exception - we have tried everything!
        }
    }

    /**
     * In view-only mode results cannot change; the keyboard is hidden first so a note being typed
     * does not stay open.
     */
    private void passButtonClicked( int p) {
        if (!_isNewCheckList ) return;
        hideKeyboard();

        setItemPassed(p, true);
    }

    private void failButtonClicked( int p) {
        if (!_isNewCheckList ) return;
        hideKeyboard();

        setItemPassed(p, false);
    }

    /**
     * An item with an image opens the picture dialog, which lets the user view, replace or delete
     * it. Without one, a photo is taken only on a new checklist; otherwise a toast says there is
     * no image.
     */
    private void cameraButtonClicked(int p){
        hideKeyboard();

        // need to see if already a photo or a decision to take one
        boolean hasImage = theCheckList.Items.get(p).Image != null;
        if (hasImage) {
            openImageDialog(p);
        } else
        {
            if (_isNewCheckList )
                captureImage(p);
            else
                mainActivity.showToast("No Image");
        }
    }

    /**
     * Does nothing when no app handles the capture intent or the image file cannot be created. The
     * camera writes to the file given in EXTRA_OUTPUT, and the item index is used as the request
     * code so onActivityResult knows which item to update.
     */
    private void captureImage(int p) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            File photoFile = null;

            try {
                photoFile = ImageUtils.CreateImageFile(getContext());
            }
            catch (IOException e) {}

            if (photoFile != null) {
                mPhotoFilePath = photoFile.getAbsolutePath();
                // From API 23 on, the file is shared as a content URI through FileProvider, whose
                // authority has to match a provider declared for the app; older versions use a
                // plain file URI.
                Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(getContext(), "com.telmevik.mindermobile.fileprovider", photoFile) : Uri.fromFile(photoFile);
                takePictureIntent.putExtra("return-data",false);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                // the item number is used as the request code
                startActivityForResult(takePictureIntent, p);
            }
        }

    }

    /**
     * The picture dialog gets the item number and image path and sends its delete and replace
     * answers back as broadcasts that carry that number.
     */
    private void openImageDialog(int p) {
        DialogFragment theDialog = VehicleCheckPictureFragment.newInstance(p, theCheckList.Items.get(p).Image, _isNewCheckList);
        // uses the fragment manager get from the activity - so can be local to the activity
        theDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void openVehicleCheckReadNFCTagDialog(CoreCheckListItem item) {
        DialogFragment theDialog = VehicleCheckReadNFCTagFragment.newInstance(item);
        // uses the fragment manager get from the activity - so can be local to the activity
        theDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void openVehicleCheckSubmitDialog() {
        DialogFragment theDialog = VehicleCheckSubmitFragment.newInstance();
        // uses the fragment manager get from the activity - so can be local to the activity
        theDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Stores the message and type in the fields before the dialog is shown, so onSaveInstanceState
     * can keep them. The dialog cannot be cancelled, so only OK closes it, and OK resets the type
     * to NONE so onResume does not show it again.
     */
    private AlertDialog.Builder getOkDialog(String message, ConfirmationDialogType dialogType
    ) {
        mConfirmationMessageShown = message;
        mConfirmationDialogTypeShown = dialogType;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.okTitle);
        builder.setMessage(message);
        builder.setIcon(R.drawable.information_24);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di,int which) {
                di.cancel();
                mConfirmationDialogTypeShown = ConfirmationDialogType.NONE;
            }
        });

        mConfirmationDialogTypeShown = dialogType;
        return builder;
    }



    @Override
    public void onPause() {
        super.onPause();
        // save any changes to notes as user may have left the fragment,
        //  such as to take a photo
        assignModelValues(false);


        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // show any notes set
        for (int i=0; i < theCheckList.Items.size(); i++) {

            CoreCheckListItem item = theCheckList.Items.get(i);

            int noteRowIndexPos = checkListItemTableRowIndex.get(i);
            TableRow row = (TableRow) uiItemsTable.getChildAt(noteRowIndexPos + 1 /* note row is going to be after item row */);
            if (row != null) {
                EditText itemNote = (EditText) row.findViewById(R.id.vehicle_check_note_text);
                if (itemNote != null)
                    itemNote.setText(item.Notes);
            }
        }

        registerReceiver();

        showConfirmationDialog(mConfirmationMessageShown, mConfirmationDialogTypeShown
        );

    }

    /**
     * The action strings must match those sent by the vehicle check dialogs; the receiver is
     * removed again in onPause.
     */
    private void registerReceiver() {
        // register to receive from the vehicle check dialogs
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VEHICLECHECKSUBMITFRAGMENTSAVED");
        intentFilter.addAction("VEHICLECHECKNOTESAVED");
        intentFilter.addAction("VEHICLECHECKPICTUREFRAGMENTDELETECLICKED");
        intentFilter.addAction("VEHICLECHECKPICTUREFRAGMENTREPLACECLICKED");
        intentFilter.addAction("TAGREAD");

        localBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                switch (action) {
                    case "VEHICLECHECKSUBMITFRAGMENTSAVED": {

                        // The odometer falls back to 0 if the extra is missing; the submission
                        // time is taken now, and the checklist-level notes are cleared before the
                        // list goes to MainActivity.
                        theCheckList.OdometerReading = intent.getIntExtra("odometerReading", 0);
                        theCheckList.DriverSignature = intent.getStringExtra("driverSignatureFilePath");
                        theCheckList.DateAndTime = new Date();
                        theCheckList.Notes = "";

                        // submit the checklist
                        mainActivity.submitVehicleChecks(theCheckList, _isInitialVehicleCheck);
                        break;
                    }
                    case "VEHICLECHECKNOTESAVED":
                    {
                        // Falls back to item 0 if the extra is missing.
                        int i = intent.getIntExtra("itemNo", 0);
                        String notes = intent.getStringExtra("note");
                        theCheckList.Items.get(i).Notes = notes;

                        // Updating the field as well means a later assignModelValues copies the
                        // saved note back rather than the old text.
                        TableRow row = (TableRow) uiItemsTable.getChildAt(checkListItemTableRowIndex.get(i) + 1 /* note row is after item row */);
                        if (row != null) {
                            EditText itemNote = (EditText) row.findViewById(R.id.vehicle_check_note_text);
                            if (itemNote != null)
                                itemNote.setText(notes);
                        }
                        break;
                    }
                    case "VEHICLECHECKPICTUREFRAGMENTDELETECLICKED":
                    {
                        // remove the image
                        int itemNo = intent.getIntExtra("itemNo", 0);
                        // Only the path is removed from the model; the image file itself is not
                        // touched here.
                        theCheckList.Items.get(itemNo).Image = null;
                        break;
                    }
                    case "VEHICLECHECKPICTUREFRAGMENTREPLACECLICKED":
                    {
                        int itemNo = intent.getIntExtra("itemNo", 0);
                        // take another photo
                        captureImage(itemNo);
                        break;
                    }
                    case "TAGREAD":
                    {
                        // The item is a parcelled copy, so the matching item in the list is found
                        // by ItemID. Its Notes field holds the expected tag text, which is
                        // compared with the trimmed scanned text.
                        CoreCheckListItem item = intent.getParcelableExtra("CHECKLISTITEM");
                        if (item != null) {

                            String tagValueStored = item.Notes;
                            String tagValueScanned = intent.getStringExtra("PAYLOADTEXT");
                            if (tagValueScanned != null) tagValueScanned = tagValueScanned.trim();

                            if (!Utils.areStringsEqual(tagValueScanned, tagValueStored)) {
                                MainActivity mainActivity = (MainActivity)getActivity();
                                mainActivity.showToast("INVALID TAG");
                            }
                            else
                                // find item by ID not by index (as might be different)
                                for (int i = 0; i < theCheckList.Items.size(); i++) {
                                    if (theCheckList.Items.get(i).ItemID == item.ItemID) {
                                        // Only the first item with that ID is marked as scanned,
                                        // and TAGREADSUCCESSFULLY is then broadcast to other local
                                        // listeners.
                                        setItemPassed(i, true);
                                        Intent populateNFCTagIntent = new Intent("TAGREADSUCCESSFULLY");
                                        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(populateNFCTagIntent);
                                        break;
                                    }
                                }
                        }
                    }
                }
            }
        };
        // Register to receive message
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(
                localBroadcastReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // the request code is the checklist item number

            File theImageFile = new File(mPhotoFilePath);
            // delete if empty
            if (theImageFile.length() == 0) {
                theImageFile.delete();
                mPhotoFilePath = "";
                return;
            }
            else {
                // reduce the file size
                ImageUtils.BitmapOptions options = new ImageUtils.BitmapOptions();
                options.MaxFileSizeKB = 50;
                options.TargetWidth = 1024;
                options.TargetHeight = 768;

                ImageUtils.ReduceFileSize(mPhotoFilePath, options);
            }
            theCheckList.Items.get(requestCode).Image = mPhotoFilePath;
            openImageDialog(requestCode);
        }
    }

}
