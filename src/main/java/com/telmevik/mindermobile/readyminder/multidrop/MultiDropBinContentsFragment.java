/*
 * Builds a dialog listing the load's bins. The load arrives parcelled in the arguments.
 * onCreateView copies and sorts its bins, asks it once for each bin's remaining quantity, and
 * passes both to an inner ArrayAdapter; that adapter also reads product descriptions from the
 * load's product list. setStyleAndTitle runs at create, view creation and resume: the style must
 * be set before the dialog exists, but the title and window size can only be set once it does.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Read-only list of the load's bins (pods for POD runs): each bin's product, the quantity loaded
 * and the quantity still in it after every drop's recorded quantities.
 */
public class MultiDropBinContentsFragment extends DialogFragment {

    private MultiDropData mMultiDropData;

    /**
     * Retained so the same instance and its view survive a configuration change; onDestroyView
     * relies on getRetainInstance being true.
     */
    static MultiDropBinContentsFragment newInstance(MultiDropData multiDropData) {
        MultiDropBinContentsFragment fragment = new MultiDropBinContentsFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("multiDropData", multiDropData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unpacked before any view is built; newInstance always stores the load under this key.
        mMultiDropData = getArguments().getParcelable("multiDropData");
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by now, so the title and window size below take effect; in onCreate
        // getDialog is still null.
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        // Small devices get no title bar and a window stretched to the screen; other devices get a
        // normal titled dialog.
        boolean isSmallDevice = ((MainActivity) getActivity()).isSmallDevice();
        setStyle(isSmallDevice ? STYLE_NO_TITLE : STYLE_NORMAL, getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(mMultiDropData.getMultiDropType() == MultiDropData.MultiDropType.POD ?
                    R.string.rmPodContentsTitle : R.string.rmBinContentsTitle);
            if (getDialog().getWindow() != null && isSmallDevice) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multidrop_bin_contents, container, false);
        setStyleAndTitle();

        // Rows in ascending BinId order.
        ArrayList<MultiDropBinData> bins = new ArrayList<>(mMultiDropData.Bins);
        // Sorts a copy, so the load's own Bins order is left as it was. Subtraction orders
        // ascending: ids 7 and 3 give 4, so bin 3 comes first.
        Collections.sort(bins, new Comparator<MultiDropBinData>() {
            @Override
            public int compare(MultiDropBinData bin1, MultiDropBinData bin2) {
                return bin1.BinId - bin2.BinId;
            }
        });

        // Drop id 0 belongs to no drop, so every drop's recorded quantity is taken off.
        HashMap<Integer, Double> remaining = mMultiDropData.getBinIdRemainingQuantities(0);

        ListView uiBinList = view.findViewById(R.id.bin_list);
        // The adapter gets the sorted copy, and rows look up their remaining quantity by BinId,
        // not by position.
        uiBinList.setAdapter(new ListAdapter(getContext(), bins, remaining));

        Button buttonClose = view.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog open when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private class ListAdapter extends ArrayAdapter<MultiDropBinData> {

        /**
         * Remaining quantity keyed by BinId, computed once in onCreateView; rows only read it.
         */
        private HashMap<Integer, Double> mRemaining;

        ListAdapter(Context context, ArrayList<MultiDropBinData> bins, HashMap<Integer, Double> remaining) {
            super(context, R.layout.fragment_multidrop_bin_contents_row, bins);
            mRemaining = remaining;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the list offers no recycled one; a recycled row has all
            // four texts overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_multidrop_bin_contents_row, parent, false);
            }

            MultiDropBinData bin = getItem(position);
            // Up to two decimals with trailing zeros dropped: 10.0 shows as 10 and 3.456 as 3.46.
            // The product description comes from the load's Products by the bin's ProductId.
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            ((TextView) convertView.findViewById(R.id.bin_number)).setText(bin.BinNumber);
            ((TextView) convertView.findViewById(R.id.product_description)).setText(
                    mMultiDropData.Products.getItemWithId(bin.ProductId).ProductDescription);
            ((TextView) convertView.findViewById(R.id.quantity_loaded)).setText(decimalFormat.format(bin.Quantity));
            ((TextView) convertView.findViewById(R.id.quantity_remaining)).setText(decimalFormat.format(mRemaining.get(bin.BinId)));

            return convertView;
        }
    }
}
