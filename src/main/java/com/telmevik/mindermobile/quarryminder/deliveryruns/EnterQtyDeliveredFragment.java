package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DecimalInputFilter;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.QuarryMinderController;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Dialog for entering actual quantities, and for skip jobs the skip identifiers, for the delivery
 * in progress. Products are split into drop-off and pick-up lists. Results leave only as local
 * broadcasts.
 */
public class EnterQtyDeliveredFragment extends DialogFragment {

    private ListAdapter mDeliveredListAdapter;
    private ListAdapter mPickedUpListAdapter;
    private QuarryMinderDeliveryData mDelivery;
    private QuarryMinderController qmController;
    private ArrayAdapter<String> mAllSkipIdentifiersAdapter;
    private boolean mUseSkipIdentifiers;

    public EnterQtyDeliveredFragment() {
    }

    /**
     * Create a new instance of EnterQtyDeliveredFragment.
     */
    public static EnterQtyDeliveredFragment newInstance() {
        EnterQtyDeliveredFragment f = new EnterQtyDeliveredFragment();

        // This will make the DialogFragment re-use the current dialog
        // when orientation changes.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read back in onCreate. The saved lists are the adapters'
        // live lists, so they include any edits made so far.
        super.onSaveInstanceState(savedInstanceState);
        // Save the current list data
        savedInstanceState.putParcelableArrayList("adapterDeliveredListData", mDeliveredListAdapter.getList());
        savedInstanceState.putParcelableArrayList("adapterPickedUpListData", mPickedUpListAdapter.getList());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the QM controller for convenience. It helps when available from main activity
        qmController = ((MainActivity) getActivity()).getQMController();

        // Get the current job
        mDelivery = qmController.getDeliveryInProgress(false);
        // Identifier fields are used only for skip jobs, and only when the controller holds at
        // least one skip identifier. An empty identifier list hides them.
        mUseSkipIdentifiers = mDelivery.isSkipJob() && qmController.getAllSkipIdentifiers().size() > 0;
        if (mUseSkipIdentifiers) {
            mAllSkipIdentifiersAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_list_item_1, qmController.getAllSkipIdentifiers().getSkipIdentifiersOnly());
        }
        // If this is a small device, set the style
        setStyleAndTitle();

        // Restore from the saved instance state if there is one, otherwise start fresh
        if (savedInstanceState != null) {
            // Restore the list data from the saved instance state
            ArrayList<ProductData> restoredData = savedInstanceState.getParcelableArrayList("adapterDeliveredListData");

            // Restored lists replace fresh copies so edits made before the fragment was recreated
            // are kept.
            mDeliveredListAdapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_enter_qty_delivered_row, restoredData);

            restoredData = savedInstanceState.getParcelableArrayList("adapterPickedUpListData");

            mPickedUpListAdapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_enter_qty_delivered_row, restoredData);

        } else {
            // Deep clone the list of QM products to the Actual Delivered Products list
            ArrayList<ProductData> deliveredList = new ArrayList<>();
            ArrayList<ProductData> pickedUpList = new ArrayList<>();
            // Copies go into the adapters, so edits here never change the objects in
            // mDelivery.Products. Any direction other than Pickup, including an unknown id, lands
            // in the delivered list.
            for (ProductData prodData : mDelivery.Products) {
                ProductData tmp = prodData.getCopy();
                if (prodData.getJobDirection() == ProductData.JobDirections.Pickup)
                    pickedUpList.add(tmp);
                else
                    deliveredList.add(tmp);
            }

            mDeliveredListAdapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_enter_qty_delivered_row, deliveredList);
            mPickedUpListAdapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_enter_qty_delivered_row, pickedUpList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling sends only this action. No product data is attached.
        Intent intent = new Intent();
        intent.setAction("ENTERQTYDELIVEREDFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    public void setStyleAndTitle() {
        // This is called from onCreate, onCreateView and onResume. The title and layout are
        // applied only once a dialog exists.
        int style = ((MainActivity) getActivity()).isSmallDevice() ? STYLE_NO_TITLE : STYLE_NORMAL;
        int theme = getTheme();

        setStyle(style, theme);

        if (getDialog() != null) {
            // Set the title of the dialog
            this.getDialog().setTitle("Enter Quantities");
            if (getDialog().getWindow() != null) {
                // Explicitly set the size of the dialog if small device.
                if (((MainActivity) getActivity()).isSmallDevice()) {
                    // On small devices the dialog fills the screen.
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_quarryminder_enter_qty_delivered, container, false);

        setStyleAndTitle();

        // Do not allow click outside dialog to dismiss it
        getDialog().setCanceledOnTouchOutside(false);

        // Setup the cancel button and click event
        final Button mButton = v.findViewById(R.id.button_cancel);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() is used rather than dismiss() so that onCancel runs and the cancel
                // broadcast is sent.
                getDialog().cancel();
            }
        });

        // Setup the list of Products that are to be delivered.
        ListView mList1 = v.findViewById(R.id.product_deliver_list);
        mList1.setAdapter(mDeliveredListAdapter);
        // Called after setAdapter, since the height is worked out from the adapter's items.
        Utils.setListViewHeightBasedOnItems(mList1);

        // Setup the list of Products that are to be picked up.
        ListView mList2 = v.findViewById(R.id.product_pickup_list);
        mList2.setAdapter(mPickedUpListAdapter);
        Utils.setListViewHeightBasedOnItems(mList2);

        if (mDelivery != null && mDelivery.isSkipJob()) {
            // For skip jobs, you won't need to see the quantity types
            v.findViewById(R.id.delivered_unit_label_title).setVisibility(View.GONE);
            v.findViewById(R.id.pickup_unit_label_title).setVisibility(View.GONE);
        }

        // If there are products to deliver and/or pickup, then display that section
        v.findViewById(R.id.delivered_quantity_section).setVisibility(mDeliveredListAdapter.getList().size() > 0 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.pickup_quantity_section).setVisibility(mPickedUpListAdapter.getList().size() > 0 ? View.VISIBLE : View.GONE);

        // Show or Hide the identifier autocomplete or spinner fields.
        // You will see them if using an offline skip list
        v.findViewById(R.id.delivered_identifier_columns).setVisibility(mUseSkipIdentifiers ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.pickup_identifier_columns).setVisibility(mUseSkipIdentifiers ? View.VISIBLE : View.GONE);

        // Setup the save button and click event
        Button mContinueButton = v.findViewById(R.id.button_save);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't close this popup if the validation fails
                if (save())
                    dismiss();
            }
        });

        return v;
    }

    /**
     * Returns the first error message found, or "" when every row passes. No quantity may be
     * negative. Skip jobs allow only 0 or 1. When identifiers are in use, every row with quantity
     * 1 needs a non-empty identifier. Rows with quantity 0 are not checked for an identifier.
     */
    private String getValidationErrors() {
        String errors = "";

        // Get the combined list of delivered and pickup items
        ArrayList<ProductData> items = new ArrayList<>();
        items.addAll(mDeliveredListAdapter.getList());
        items.addAll(mPickedUpListAdapter.getList());

        HashSet<String> identifiers = new HashSet<>();

        for (ProductData item : items) {
            if (item.ActualQty < 0) {
                errors = "Quantities cannot be negative";
                // Stops at the first error, so only one message is shown at a time.
                break;
            }
            if (mDelivery != null && mDelivery.isSkipJob()) {
                if (item.ActualQty > 1) {
                    errors = "Quantity can only be 1 or 0.";
                    break;
                } else if (item.ActualQty > 0 && mUseSkipIdentifiers) {
                    // For skip jobs make sure all skip identifiers correctly selected or typed
                    if (Utils.stringHasValue(item.Identifier)) {
                        // Duplicates are checked across the delivered and picked-up lists
                        // together, so the same identifier on a drop-off row and a pick-up row is
                        // rejected. The comparison is exact and case-sensitive.
                        if (identifiers.contains(item.Identifier)) {
                            errors = "The skip identifier '" + item.Identifier + "' has been entered more than once. Please correct.";
                            break;
                        } else {
                            identifiers.add(item.Identifier);
                        }
                    } else {
                        errors = "Please select the skip identifier";
                        break;
                    }
                }
            }
        }

        return errors;
    }

    private boolean save() {
        boolean success = false;

        String errorMsg = getValidationErrors();

        // An empty message means validation passed.
        if (!Utils.stringHasValue(errorMsg)) {
            // Broadcast the result back to the Main Activity
            Intent intent = new Intent();
            intent.setAction("ACTUALQUANTITYFRAGMENTSAVED");

            // Delivered rows come first, then picked-up rows. Each row keeps its JobDirectionId,
            // so the two can still be told apart.
            ArrayList<ProductData> items = new ArrayList<>();
            items.addAll(mDeliveredListAdapter.getList());
            items.addAll(mPickedUpListAdapter.getList());

            intent.putExtra("actualProductData", items);
            LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);

            // Indicate success
            success = true;
        } else {
            // Show the validation failure message to the user
            ((MainActivity) getActivity()).showToast(errorMsg);
        }

        return success;
    }

    /**
     * Called when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog being dismissed
        // when its view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * ArrayAdapter for showing the products and their quantities
     */
    public class ListAdapter extends ArrayAdapter<ProductData> {

        private ArrayList<ProductData> mListData = null;

        ListAdapter(Context context, int resource, ArrayList<ProductData> data) {
            super(context, resource, data);
            mListData = data;
        }

        @Override
        public View getView(final int rowPosition, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled row views are reused. A new row is inflated only when none is passed in.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.fragment_quarryminder_enter_qty_delivered_row, parent, false);
            }

            final ProductData rowData = getItem(rowPosition);

            if (rowData != null) {
                final EditText actualQuantity = v.findViewById(R.id.actual_quantity);
                TextView productDescription = v.findViewById(R.id.product_description);
                final TextView unitLabel = v.findViewById(R.id.unit_label);
                final AutoCompleteTextView uiProductIdentifierTextView = v.findViewById(R.id.product_identifier_textView);
                final Spinner uiProductIdentifierSpinner = v.findViewById(R.id.product_identifier_spinner);
                CheckBox notInListCheckBox = v.findViewById(R.id.notInListCheckBox);

                // Detach watchers left from an earlier bind of this recycled row before its text is set.
                if (actualQuantity.getTag() instanceof TextWatcher)
                    actualQuantity.removeTextChangedListener((TextWatcher) actualQuantity.getTag());
                if (uiProductIdentifierTextView.getTag() instanceof TextWatcher)
                    uiProductIdentifierTextView.removeTextChangedListener((TextWatcher) uiProductIdentifierTextView.getTag());

                View skipIdentifierColumns = v.findViewById(R.id.skip_identifier_columns);

                // Set the Quantity Type units label
                if (!Utils.stringHasValue(rowData.QuantityType) || rowData.QuantityType.equalsIgnoreCase("Skip"))
                    unitLabel.setVisibility(View.GONE);
                else
                    unitLabel.setVisibility(View.VISIBLE);

                // Default the quantity to the requested quantity if no actual quantity has been set yet
                double qty = rowData.ActualQty >= 0 ? rowData.ActualQty : rowData.RequestedQty;

                // Update the value
                DecimalFormat df = new DecimalFormat("0.##");
                actualQuantity.setText(df.format(qty));

                // setFilters replaces any filters left on a recycled row, so filters do not pile
                // up. Whole numbers only, as ActualQty is parsed and kept as an int.
                actualQuantity.setFilters(new InputFilter[]{new DecimalInputFilter(6, 0, true)});
                // Selecting all on focus means typing replaces the defaulted quantity instead of
                // appending to it.
                actualQuantity.setSelectAllOnFocus(true);

                productDescription.setText(rowData.ProductDesc);

                skipIdentifierColumns.setVisibility(mUseSkipIdentifiers ? View.VISIBLE : View.GONE);

                if (mUseSkipIdentifiers) {
                    // Put the existing identifier in the Auto Complete Text field
                    uiProductIdentifierTextView.setText(rowData.Identifier);

                    // Setup the Auto Complete Text View
                    uiProductIdentifierTextView.setAdapter(mAllSkipIdentifiersAdapter);

                    // create a validator
                    uiProductIdentifierTextView.setValidator(new Validator());

                    // Put the existing identifier in the Spinner if found, otherwise default to the <Select> item
                    // Create the list from the array
                    ArrayList<String> prodIdentifierList = new ArrayList<>(Arrays.asList(rowData.validIdentifiersArr));
                    // The placeholder sits at index 0. The spinner listener turns it back into "",
                    // so leaving it selected fails the identifier check.
                    prodIdentifierList.add(0, "<Select>");

                    // Create the adapter calling the default dropdown item
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(),
                            android.R.layout.simple_list_item_1, prodIdentifierList);

                    uiProductIdentifierSpinner.setAdapter(adapter);

                    // Returns -1 when the identifier is not among the row's valid identifiers.
                    int spinnerPosition = adapter.getPosition(rowData.Identifier);

                    // An identifier that is set but not in the list is shown in the free-text
                    // field with "not in list" checked. The spinner is left on the placeholder.
                    if (spinnerPosition < 0 && Utils.stringHasValue(rowData.Identifier)) {
                        // Select the <Select> item in the list
                        uiProductIdentifierSpinner.setSelection(0);

                        // Preset the auto complete value with the default identifier value
                        uiProductIdentifierTextView.setText(rowData.Identifier);

                        // Show the edittext not list and check the checkbox
                        uiProductIdentifierTextView.setVisibility(View.VISIBLE);
                        uiProductIdentifierSpinner.setVisibility(View.GONE);
                        ((CheckBox) v.findViewById(R.id.notInListCheckBox)).setChecked(true);
                    } else {
                        // With no identifier, or one found in the list, the spinner shows it, or
                        // the placeholder for -1, and the free-text field is emptied.
                        uiProductIdentifierSpinner.setSelection(spinnerPosition == -1 ? 0 : spinnerPosition);
                        uiProductIdentifierTextView.setText("");

                        // Show the list and no edittext and uncheck the checkbox
                        uiProductIdentifierTextView.setVisibility(View.GONE);
                        uiProductIdentifierSpinner.setVisibility(View.VISIBLE);
                        notInListCheckBox.setChecked(false);
                    }
                }

                TextWatcher quantityWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // not implemented
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // not implemented
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String strEntered = s.toString();
                        int entered = 0;
                        // The row is read through mListData at the position captured for this
                        // bind.
                        ProductData rowData = mListData.get(rowPosition);

                        try {
                            // Empty or unparseable text stores 0 in ActualQty.
                            entered = Integer.parseInt(strEntered);

                            // Products with skip identifiers can only have a quantity of 1
                            if (entered > 1 && rowData.validIdentifiersArr.length > 0) {
                                entered = 1;
                                actualQuantity.setText(df.format(entered));
                            }

                            rowData.ActualQty = entered;
                        } catch (Exception ex) {
                            entered = 0;
                            rowData.ActualQty = entered;
                        }
                    }
                };
                actualQuantity.addTextChangedListener(quantityWatcher);
                actualQuantity.setTag(quantityWatcher);

                TextWatcher identifierWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // not implemented
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // not implemented
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String strEntered = s.toString();
                        ProductData rowData = mListData.get(rowPosition);
                        // Every keystroke is stored. The free-text field and the spinner both
                        // write Identifier, and whichever changed last wins.
                        rowData.Identifier = strEntered;
                    }
                };
                uiProductIdentifierTextView.addTextChangedListener(identifierWatcher);
                uiProductIdentifierTextView.setTag(identifierWatcher);

                uiProductIdentifierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ProductData rowData = mListData.get(rowPosition);
                        String strFound = parent.getItemAtPosition(position).toString();
                        // The placeholder is stored as "" so validation treats it as no
                        // identifier.
                        rowData.Identifier = (Utils.areStringsEqual("<Select>", strFound) ? "" : strFound);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // no implementation
                    }
                });

                notInListCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The checkbox only swaps which field is visible. Identifier keeps
                        // whatever either field last wrote.
                        if (isChecked) {
                            uiProductIdentifierSpinner.setVisibility(View.GONE);
                            uiProductIdentifierTextView.setVisibility(View.VISIBLE);
                        } else {
                            uiProductIdentifierTextView.setVisibility(View.GONE);
                            uiProductIdentifierSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // An untouched row is saved with the requested quantity it displays, since -1 is
                // replaced here.
                if (rowData.ActualQty == -1) {
                    // Default the actual quantity to the requested quantity
                    rowData.ActualQty = rowData.RequestedQty;
                }

                if (((MainActivity) getActivity()).isSmallDevice()) {
                    Utils.setSmallDeviceFocusHint(actualQuantity);
                }
            }

            return v;
        }

        /**
         * Returns the adapter's live backing list, not a copy.
         */
        public ArrayList<ProductData> getList() {
            return mListData;
        }
    }

    class Validator implements AutoCompleteTextView.Validator {

        @Override
        public boolean isValid(CharSequence text) {
            text.toString();
            return true;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            return "";
        }
    }
}
