/*
 * Shows the product tab for load-cell or volumetric drops: ordered and delivered quantities plus
 * the mix details of the product in the drop's first bin. Data arrives as a Bundle through
 * populateData, or from saved state in onCreateView. refreshData resolves it in steps: first drop
 * bin, then the multi-drop bin with that id, then the product with that bin's product id. Rows
 * whose value is "0", or has no value, are hidden. The local "FONTSIZECHANGE" receiver is
 * registered only while the fragment is resumed and passes each offset to setFontSizeChange.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.HashMap;

public class MultiDropDropVolumetricTab2Fragment extends Fragment {

    //region Variables

    private TableRow uiRowGrade;
    /**
     * Row views are kept apart from their text views so that a whole row, label included, can be
     * hidden.
     */
    private TableRow uiRowSlump;
    private TableRow uiRowCustCC;
    private TableRow uiRowDesignChemical;
    private TableRow uiRowAdmix1;
    private TableRow uiRowAdmix2;
    private TableRow uiRowAdmix3;
    private TableRow uiRowAdmix4;

    private TextView uiQtyOrdered;
    /**
     * This row is shown only when the drop bin has an actual quantity.
     */
    private TableRow uiQtyDeliveredRow;
    private TextView uiQtyDelivered;
    private TextView uiGrade;
    private TextView uiAggregateSize;
    private TextView uiCementType;
    private TextView uiMixType;
    private TextView uiSlumpClass;
    private TextView uiSlump;
    private TextView uiMcc;
    private TextView uiCustCementContent;
    private TextView uiMaxWcr;
    private TextView uiDesignChemical;
    private TextView uiAdmix1;
    private TextView uiAdmix2;
    private TextView uiAdmix3;
    private TextView uiAdmix4;

    private Bundle mBundle;
    //endregion

    //region Private BroadcastReceiver localBroadcastReceiver;
    private BroadcastReceiver localBroadcastReceiver;
    // endregion

    // region HashMap<String, Float> defaultFieldTextSizes
    HashMap<String, Float> defaultFieldTextSizes;
    // endregion

    //region Static newInstance()
    static MultiDropDropVolumetricTab2Fragment newInstance() {
        return new MultiDropDropVolumetricTab2Fragment();
    }
    //endregion

    //region public void onSaveInstanceState(@NonNull Bundle outState)

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The key "bundle" must match the one read back in onCreateView.
        outState.putParcelable("bundle", mBundle);
        outState.putSerializable("defaultFieldTextSizes", defaultFieldTextSizes);
        super.onSaveInstanceState(outState);
    }

    //endregion

    //region public void populateData(Bundle bundle)
    public void populateData(Bundle bundle) {
        // The Bundle is stored before refreshing; if the views are not yet bound, the refresh
        // returns and onCreateView shows the data later.
        mBundle = bundle;
        refreshData();
    }

    //endregion

    //region public lifecycle and create overrides

    //region public void onPause()
    @Override public void onPause() {
        super.onPause();
        // Unregistering here pairs with registerReceiver in onResume; each resume creates a new
        // receiver object.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }
    //endregion

    //region public void onResume()

    @Override public void onResume() {
        super.onResume();
        registerReceiver();
    }

    //endregion

    //region public View onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_readyminder_multidrop_drop_volumetric_tab_2, container, false);

        uiRowGrade = (TableRow) view.findViewById(R.id.row_grade);
        uiRowSlump = (TableRow) view.findViewById(R.id.row_slump);
        uiRowCustCC = (TableRow) view.findViewById(R.id.row_custcc);
        uiRowDesignChemical = (TableRow) view.findViewById(R.id.row_designChemical);
        uiRowAdmix1 = (TableRow) view.findViewById(R.id.row_admix1);
        uiRowAdmix2 = (TableRow) view.findViewById(R.id.row_admix2);
        uiRowAdmix3 = (TableRow) view.findViewById(R.id.row_admix3);
        uiRowAdmix4 = (TableRow) view.findViewById(R.id.row_admix4);

        uiQtyOrdered = (TextView) view.findViewById(R.id.qty_ordered);
        uiQtyDeliveredRow = (TableRow) view.findViewById(R.id.qty_delivered_row);
        uiQtyDelivered = (TextView) view.findViewById(R.id.qty_delivered);
        uiGrade = (TextView) view.findViewById(R.id.grade);
        uiAggregateSize = (TextView) view.findViewById(R.id.aggregate_size);
        uiCementType = (TextView) view.findViewById(R.id.cement_type);
        uiMixType = (TextView) view.findViewById(R.id.mix_type);
        uiSlumpClass = (TextView) view.findViewById(R.id.slump_class);
        uiSlump = (TextView) view.findViewById(R.id.slump);
        uiMcc = (TextView) view.findViewById(R.id.mcc);
        uiCustCementContent = (TextView) view.findViewById(R.id.cust_cement_content);
        uiMaxWcr = (TextView) view.findViewById(R.id.max_wcr);
        uiDesignChemical = (TextView) view.findViewById(R.id.design_chemical);
        uiAdmix1 = (TextView) view.findViewById(R.id.admix1);
        uiAdmix2 = (TextView) view.findViewById(R.id.admix2);
        uiAdmix3 = (TextView) view.findViewById(R.id.admix3);
        uiAdmix4 = (TextView) view.findViewById(R.id.admix4);

        // On recreation the data Bundle and the saved baseline size map are both restored.
        if(savedInstanceState != null) {
            mBundle = (Bundle) savedInstanceState.getParcelable("bundle");
            defaultFieldTextSizes = (HashMap<String, Float>) savedInstanceState.getSerializable("defaultFieldTextSizes");
        }
        refreshData();
        return view;
    }

    //endregion

    //endregion

    //region refresh data

    public void refreshData() {

        MultiDropData multiDropData;
        MultiDropDropData dropData;
        // uiRowGrade shows whether onCreateView has bound the views; calls made before that return
        // without doing anything.
        if (uiRowGrade == null) return;

        multiDropData = mBundle.getParcelable("multiDropData");
        dropData = mBundle.getParcelable("dropData");
        // Without drop data the method returns, and the views keep whatever they showed before.
        if (dropData == null) {
            return;
        }

        MultiDropDropBinListData bins = dropData.DropBins;
        // Only the first drop bin is used, so the list must hold at least one entry.
        MultiDropDropBinData dropBinData = bins.get(0);

        // Drop bins refer to multi-drop bins by BinId, and those bins refer to products by
        // ProductId. If no bin matches, the views keep what they showed before.
        MultiDropBinData binData = multiDropData.Bins.getItemWithId(dropBinData.BinId);
        if (binData == null) return;
        MultiDropProductData productData = multiDropData.Products.getItemWithId(binData.ProductId);

        uiQtyOrdered.setText(String.valueOf(dropBinData.RequestedQty));
        // -1 marks "no actual quantity". RequestedQty 8 with ActualQty -1 shows ordered 8 and
        // hides the delivered row, while ActualQty 6 shows the row with "6".
        if (dropBinData.ActualQty != -1) {
            uiQtyDeliveredRow.setVisibility(TableRow.VISIBLE);
            uiQtyDelivered.setText(String.valueOf(dropBinData.ActualQty));
        } else {
            uiQtyDeliveredRow.setVisibility(TableRow.GONE);
        }

        uiGrade.setText(productData.Grade);
        uiAggregateSize.setText(productData.AggregateSize);
        uiCementType.setText(productData.CementType);
        uiMixType.setText(productData.MixType);
        uiSlumpClass.setText(productData.SlumpClass);
        // The slump row and the CustCementContent row are hidden only when the value is exactly
        // the string "0"; "0.0" or an empty string leaves the row visible. The text is set either
        // way.
        uiRowSlump.setVisibility(productData.Slump.equals("0")  ? View.GONE : View.VISIBLE);
        uiSlump.setText(productData.Slump);
        uiMcc.setText(productData.MCC);
        uiRowCustCC.setVisibility(productData.CustCementContent.equals("0") ? View.GONE : View.VISIBLE);
        uiCustCementContent.setText(productData.CustCementContent);
        uiMaxWcr.setText(productData.MaxWCR);
        // The design chemical and admixture rows use Utils.stringHasValue instead, so each row
        // shows only when that helper accepts its value; the text is still set, even on hidden
        // rows.
        uiRowDesignChemical.setVisibility(Utils.stringHasValue(productData.DesignChemical) ? View.VISIBLE : View.GONE);
        uiDesignChemical.setText(productData.DesignChemical);
        uiRowAdmix1.setVisibility(Utils.stringHasValue(productData.Admix1) ? View.VISIBLE : View.GONE);
        uiAdmix1.setText(productData.Admix1);
        uiRowAdmix2.setVisibility(Utils.stringHasValue(productData.Admix2) ? View.VISIBLE : View.GONE);
        uiAdmix2.setText(productData.Admix2);
        uiRowAdmix3.setVisibility(Utils.stringHasValue(productData.Admix3) ? View.VISIBLE : View.GONE);
        uiAdmix3.setText(productData.Admix3);
        uiRowAdmix4.setVisibility(Utils.stringHasValue(productData.Admix4) ? View.VISIBLE : View.GONE);
        uiAdmix4.setText(productData.Admix4);
    }

    private void registerReceiver() {

        // Filter to receive broadcast messages.
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is in the filter, so the switch below receives no other.
        intentFilter.addAction("FONTSIZECHANGE");

        // Create and link to local broadcast reciever.
        localBroadcastReceiver =
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(
                            Context context, Intent intent) {

                        String strAction = intent.getAction();

                        switch (strAction) {

                            case "FONTSIZECHANGE":
                                // If the extra is missing, an offset of 0 is passed.
                                float changeBy = intent.getFloatExtra("changeBy", 0f);
                                setFontSizeChange(changeBy);
                                break;
                        }
                    }
                };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver,
                intentFilter);
    }

    //region public void setFontSizeChange(float changeBy)
    public void setFontSizeChange(float changeBy) {

    }
    //endregion


    //endregion

}
