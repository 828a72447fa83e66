/*
 * A dialog for entering how much was delivered from each bin of one multi-drop drop, plus a tub
 * count. onCreate builds the working list: one row per bin in the multi-drop, taken from the
 * drop's existing bin entries or created blank, and sorted by bin id. The list survives recreation
 * through setRetainInstance and onSaveInstanceState. Each row writes its edited quantity back to
 * its list item when the field loses focus. Save checks the entered quantities against each bin's
 * remaining quantity, asks for confirmation if any is exceeded, then broadcasts the list and tub
 * count. Cancelling broadcasts a separate action instead.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DecimalInputFilter;
import com.telmevik.mindermobile.core.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class MultiDropEnterQtyDeliveredFragment extends DialogFragment {

    /**
     * Working list of drop bins. Its backing list is what onSaveInstanceState stores and what
     * save() broadcasts.
     */
    private ListAdapter mAdapter;

    private MultiDropDropData mDropData;
    private MultiDropData mMultiDropData;
    /**
     * Set by the save handler just before save() reads it. It is 0 when the tub field is blank or
     * not a whole number.
     */
    private int mTubQty;

    public MultiDropEnterQtyDeliveredFragment() {
    }

    /**
     * Both Parcelables travel in the arguments bundle and are read back in onCreate. The retained
     * instance keeps fields such as mAdapter across configuration changes.
     */
    static MultiDropEnterQtyDeliveredFragment newInstance(MultiDropData multiDropData, MultiDropDropData dropData) {
        MultiDropEnterQtyDeliveredFragment f = new MultiDropEnterQtyDeliveredFragment();
        f.setRetainInstance(true);

        Bundle b = new Bundle();
        b.putParcelable("multiDropData", multiDropData);
        b.putParcelable("dropData", dropData);

        f.setArguments(b);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the edited rows so a recreated fragment restores them instead of rebuilding from
        // the drop data.
        outState.putParcelableArrayList("adapterListData", mAdapter.getList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMultiDropData = getArguments().getParcelable("multiDropData");
        mDropData = getArguments().getParcelable("dropData");
        setStyleAndTitle();

        if (savedInstanceState != null) {
            ArrayList<MultiDropDropBinData> adapterListData = savedInstanceState.getParcelableArrayList("adapterListData");
            mAdapter = new ListAdapter(getContext(),
                    R.layout.fragment_readyminder_enter_qty_delivered_row,
                    adapterListData);
        }
        else {
            // One row per bin of the multi-drop, in Bins order. A bin already present in the drop
            // contributes getCopy() of its entry rather than the entry itself.
            MultiDropDropBinListData adapterListData = new MultiDropDropBinListData();

            for (MultiDropBinData binData : mMultiDropData.Bins) {
                MultiDropDropBinData dropBin = mDropData.DropBins.getItemWithId(binData.BinId);
                if (dropBin != null) {
                    adapterListData.add(dropBin.getCopy());
                }
                else {
                    // A bin with no drop entry gets a new blank entry carrying only its id and
                    // number.
                    dropBin = new MultiDropDropBinData();
                    dropBin.BinId = binData.BinId;
                    dropBin.BinNumber = binData.BinNumber;

                    adapterListData.add(dropBin);
                }
            }

            mAdapter = new ListAdapter(getContext(),
                    R.layout.fragment_readyminder_enter_qty_delivered_row,
                    adapterListData);
        }

        // Orders rows by ascending BinId. For example, ids 7, 3, 5 become 3, 5, 7.
        mAdapter.sort(new Comparator<MultiDropDropBinData>() {
            @Override
            public int compare(MultiDropDropBinData entry1,
                               MultiDropDropBinData entry2) {
                return entry1.BinId - entry2.BinId;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again here because the dialog and its window exist by now, so the title and
        // full-screen layout can take effect.
        setStyleAndTitle();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tells listeners that the user backed out without saving.
        Intent intent = new Intent();
        intent.setAction("ENTERQTYDELIVEREDFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Small devices get no title bar and a full-screen window. The title and layout only apply
     * once getDialog() is non-null, so the calls from onCreate only set the style.
     */
    public void setStyleAndTitle() {
        setStyle(((MainActivity)getActivity()).isSmallDevice() ?
                        DialogFragment.STYLE_NO_TITLE :
                        DialogFragment.STYLE_NORMAL,
                getTheme());

        if (getDialog() != null) {
            getDialog().setTitle("Enter Qty Delivered");

            if (getDialog().getWindow() != null &&
                    ((MainActivity)getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_readyminder_multidrop_enter_qty_delivered, container, false);

        setStyleAndTitle();
        // Stops a stray touch outside the dialog from dismissing it and losing entries.
        getDialog().setCanceledOnTouchOutside(false);

        Button cancelButton = rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel() rather than dismiss() so DialogFragment.onCancel runs and the
                // cancel broadcast is sent.
                getDialog().cancel();
            }
        });

        final ListView productBinList = rootView.findViewById(R.id.product_bin_list);
        productBinList.setAdapter(mAdapter);

        final EditText uiTubQty = rootView.findViewById(R.id.tub_quantity);
        uiTubQty.setSelectAllOnFocus(true);
        // Only a positive stored tub count is prefilled. A count of 0 leaves the field empty.
        if (mDropData.TubsDelivered > 0) {
            uiTubQty.setText(String.valueOf(mDropData.TubsDelivered));
        }

        TextView binLabel = rootView.findViewById(R.id.bin_label);
        if (mMultiDropData.getMultiDropType() == MultiDropData.MultiDropType.POD) {
            binLabel.setText("Pod");
        }

        Button saveButton = rootView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Remaining quantity per bin id, used as the upper bound for each row's entry.
                HashMap<Integer, Double> binIdRemainingQuantities = mMultiDropData.getBinIdRemainingQuantities(mDropData.DropId);

                String message = "";
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    MultiDropDropBinData data = mAdapter.getItem(i);
                    // getChildAt counts from the first visible row. For example, with first
                    // visible position 2, item 5 is child 3. Rows scrolled off screen give null,
                    // and the stored ActualQty (or RequestedQty while ActualQty is negative) is
                    // used instead.
                    View childView = productBinList.getChildAt(i - productBinList.getFirstVisiblePosition());
                    double actualWeight = 0;
                    // Text that does not parse leaves actualWeight at 0, so that row skips the
                    // check below.
                    try {
                        actualWeight = childView == null ? (data.ActualQty >= 0 ? data.ActualQty : data.RequestedQty) :
                                Double.valueOf(((EditText) childView.findViewById(R.id.actual_weight)).getText().toString());
                    } catch (Exception e) {
                        // Just catch the exception
                    }

                    if (actualWeight != 0) {
                        Utils.roundToDp(actualWeight, 2);
                        // The remaining quantity is rounded to two decimals before comparing.
                        double remainingQty = Utils.roundToDp(binIdRemainingQuantities.get(data.BinId), 2);

                        // For example, 3.5 entered against 3.25 remaining adds the line "3.5 m3
                        // from bin N exceeds bin contents (3.25 m3)". Later lines are prefixed
                        // with a newline.
                        if (actualWeight > remainingQty) {
                            DecimalFormat decimalFormat = new DecimalFormat("0.##");
                            String actualWeightStr = decimalFormat.format(actualWeight);
                            String remainingQtyStr = decimalFormat.format(remainingQty);
                            String newRow = (Utils.stringHasValue(message) ? "\n" : "") +
                                    actualWeightStr + " m3 from bin " + data.BinNumber + " exceeds bin contents (" +
                                    remainingQtyStr + " m3)";

                            message += newRow;
                        }
                    }
                }

                try {
                    mTubQty = Integer.parseInt(uiTubQty.getText().toString());
                } catch (Exception e) {
                    mTubQty = 0;
                }

                // Any exceeded bin needs a Yes to save. No cancels only the confirmation, leaving
                // this dialog open for correction.
                if (Utils.stringHasValue(message)) {
                    AlertDialog.Builder builder = getYesNoDialog(message + "\n\nDo you wish to continue?");
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                            MultiDropEnterQtyDeliveredFragment.this.dismiss();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            return;
                        }
                    });

                    builder.show();
                }
                else {
                    save();
                    MultiDropEnterQtyDeliveredFragment.this.dismiss();
                }
            }
        });

        if (((MainActivity)getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiTubQty);
        }

        return rootView;
    }

    /**
     * Sends the adapter's list, whose values were committed by each row's focus listener, together
     * with the tub count parsed by the save handler.
     */
    private void save() {
        Intent intent = new Intent();
        intent.setAction("ACTUALQUANTITYFRAGMENTSAVED");
        intent.putExtra("actualDropBinData", mAdapter.getList());
        intent.putExtra("tubQty", mTubQty);
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Builds a confirmation dialog whose No button just cancels it. The caller adds the Yes
     * action.
     */
    private AlertDialog.Builder getYesNoDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.confirmationTitle);
        builder.setMessage(message);
        builder.setIcon(R.drawable.question_mark_24);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return builder;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Keeps its own reference to the backing list so getList() returns the same objects the rows
     * edit.
     */
    public class ListAdapter extends ArrayAdapter<MultiDropDropBinData> {

        private ArrayList<MultiDropDropBinData> mListData = null;

        ListAdapter(Context context, int rowViewResourceId, ArrayList<MultiDropDropBinData> listData) {
            super(context, rowViewResourceId, listData);
            mListData = listData;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_readyminder_enter_qty_delivered_row, parent, false);
            }

            final MultiDropDropBinData dataItem = getItem(position);
            if (dataItem != null) {
                EditText actualWeight = convertView.findViewById(R.id.actual_weight);
                TextView productDescription = convertView.findViewById(R.id.product_description);
                TextView binNumber = convertView.findViewById(R.id.bin_number);
                TextView unitLabel = convertView.findViewById(R.id.unit_label);

                // Taken from the EditText so enabled rows get back the normal colour after a
                // recycled view was greyed out.
                int currentTextColor = actualWeight.getTextColors().getDefaultColor();
                int lightTextColor = Color.parseColor("#B8B8B8");

                // A negative ActualQty means nothing has been entered yet, so the requested
                // quantity is shown. A value of 0 is shown as an empty field.
                double qtyToSetOnUI;
                if (dataItem.ActualQty >= 0)
                    qtyToSetOnUI = dataItem.ActualQty;
                else
                    qtyToSetOnUI = dataItem.RequestedQty;

                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                String actualQuantityStr = decimalFormat.format(qtyToSetOnUI);
                actualWeight.setText(qtyToSetOnUI == 0 ? "" : actualQuantityStr);

                actualWeight.setFilters(new InputFilter[]{new DecimalInputFilter(6, 2, true)});

                actualWeight.setSelectAllOnFocus(true);
                binNumber.setText(dataItem.BinNumber);

                // Looks up this row's product and the product of the drop's first bin entry.
                MultiDropBinData binData = mMultiDropData.Bins.getItemWithId(dataItem.BinId);
                String productDescriptionStr = mMultiDropData.Products.getItemWithId(binData.ProductId).ProductDescription;
                MultiDropBinData firstBinData = mMultiDropData.Bins.getItemWithId(mDropData.DropBins.get(0).BinId);

                // Only bins holding the same product as the first drop bin can take a quantity.
                // Others have their input hidden and their text greyed. Both branches set every
                // property because row views are reused.
                boolean enableQty = binData.ProductId == firstBinData.ProductId;
                int visibility = enableQty ? View.VISIBLE : View.INVISIBLE;
                int color = enableQty ? currentTextColor : lightTextColor;

                actualWeight.setVisibility(visibility);
                unitLabel.setVisibility(visibility);
                productDescription.setTextColor(color);
                binNumber.setTextColor(color);

                productDescription.setText(productDescriptionStr);

                // Registered on every bind, capturing this row's position. On focus loss it stores
                // the text passed through Utils.roundToDp with 2, or 0 if the text does not parse.
                actualWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String text = ((EditText) v).getText().toString();
                            MultiDropDropBinData data = mListData.get(position);
                            try {
                                data.ActualQty = Utils.roundToDp(Double.parseDouble(text), 2);
                            } catch (Exception e) {
                                data.ActualQty = 0;
                            }
                        }
                    }
                });

                // Replaces the -1 marker with the requested quantity after display, so an
                // untouched row is saved with its requested amount.
                if (dataItem.ActualQty == -1) {
                    dataItem.ActualQty = dataItem.RequestedQty;
                }

                if (((MainActivity)getActivity()).isSmallDevice()) {
                    Utils.setSmallDeviceFocusHint(actualWeight);
                }
            }

            return convertView;
        }

        public ArrayList<MultiDropDropBinData> getList() {
            return mListData;
        }
    }
}
