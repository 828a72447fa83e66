/*
 * Shows a delivery's product details in a table whose rows are shown or hidden according to the
 * bundle's item type. Data arrives as a Bundle through populateData, often before the view exists.
 * refreshData does nothing until onCreateView has looked up the views, and onCreateView calls it
 * again, so either order of those two calls ends with the data shown. The bundle is also written
 * to saved instance state and read back when the view is rebuilt with nothing in memory. Item type
 * 1 shows the quantity section and mix rows, item type 6 hides everything but the pump row, and
 * any other type leaves the views untouched.
 */
package com.telmevik.mindermobile.readyminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

/**
 * A {@link Fragment} subclass.
 * Use the {@link ReadyMinderTabProductFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReadyMinderTabProductFragment extends Fragment
{
    /**
     * Whole table rows are toggled so that each label disappears together with its value.
     */
    private TableRow        uiRowPump;
    private TableRow        uiRowGrade;
    private TableRow        uiRowAggSize;
    private TableRow        uiRowCementType;
    private TableRow        uiRowMixType;
    private TableRow        uiRowSlumpClass;
    private TableRow        uiRowSlump;
    private TableRow        uiRowMcc;
    private TableRow        uiRowCustCC;
    private TableRow        uiRowMaxWcr;
    private TableRow        uiRowAmtBelowDesignWc;
    private TableRow        uiRowActualWcRatio;
    private TableRow        uiRowDesignChemical;
    private TableRow        uiRowAdmix1;
    private TableRow        uiRowAdmix2;
    private TableRow        uiRowAdmix3;
    private TableRow        uiRowAdmix4;
    /**
     * Holds the three quantity fields and is hidden for pump items.
     */
    private LinearLayout    uiQtySection;
    /**
     * The value views below are only written in the item type 1 branch.
     */
    private TextView        uiQtyThisLoad;
    private TextView        uiQtyCumulative;
    private TextView        uiQtyOrdered;
    private TextView        uiGrade;
    private TextView        uiAggregateSize;
    private TextView        uiCementType;
    private TextView        uiMixType;
    private TextView        uiSlumpClass;
    private TextView        uiSlump;
    private TextView        uiMcc;
    private TextView        uiCustCementContent;
    private TextView        uiMaxWcr;
    private TextView        uiAmtBelowDesignWc;
    private TextView        uiActualWcRatio;
    private TextView        uiDesignChemical;
    private TextView        uiAdmix1;
    private TextView        uiAdmix2;
    private TextView        uiAdmix3;
    private TextView        uiAdmix4;

    /**
     * Last bundle received from populateData or restored from saved state; refreshData reads only
     * this field.
     */
    private Bundle          mBundle;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ReadyMinderTabProductFragment.
     */
    static ReadyMinderTabProductFragment newInstance()
    {
        ReadyMinderTabProductFragment fragment = new ReadyMinderTabProductFragment();
        // Retaining the instance keeps this same object, including mBundle, across configuration
        // changes, so the view can be rebuilt with the last pushed data.
        fragment.setRetainInstance(true);
        return fragment;
    }


    /**
     * The framework re-creates fragments through this no-argument constructor, so data must come
     * in through populateData or saved state rather than constructor arguments.
     */
    public ReadyMinderTabProductFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Nested under the key "bundle" and may be null if populateData never ran; onCreateView
        // reads it back.
        bundle.putBundle("bundle", mBundle);
    }


    /**
     * May be called before onCreateView, in which case the bundle is kept and applied when the
     * view is created.
     */
    public void populateData(Bundle bundle)
    {
        mBundle = bundle;
        refreshData();
    }


    private void refreshData()
    {
        // uiRowPump serves as the sign that the views have been looked up, since onCreateView
        // assigns all view fields together before calling this. A null bundle means there is
        // nothing to show yet.
        if (uiRowPump != null && mBundle != null) {
            String  slump = mBundle.getString("slump");
            String  custCC = mBundle.getString("custCementContent");
            String  designChemical = mBundle.getString("designChemical");
            String  amtBelow = mBundle.getString("amtBelowDesignWc");
            String  actualRatio = mBundle.getString("actualWcRatio");
            String  admix1 = mBundle.getString("admix1");
            String  admix2 = mBundle.getString("admix2");
            String  admix3 = mBundle.getString("admix3");
            String  admix4 = mBundle.getString("admix4");
            // getInt returns 0 when the key is missing or holds a string, as the adapter's
            // no-record bundle does, and 0 matches no case below.
            int itemType = mBundle.getInt("itemType");

            switch (itemType) {
                // Concrete item: the core mix rows are always shown, while the optional rows
                // further down appear only when Utils.stringHasValue accepts their value.
                case 1:
                    uiQtySection.setVisibility(View.VISIBLE);
                    uiRowPump.setVisibility(View.GONE);
                    uiRowGrade.setVisibility(View.VISIBLE);
                    uiRowAggSize.setVisibility(View.VISIBLE);
                    uiRowCementType.setVisibility(View.VISIBLE);
                    uiRowMixType.setVisibility(View.VISIBLE);
                    uiRowSlumpClass.setVisibility(View.VISIBLE);
                    uiRowSlump.setVisibility(View.VISIBLE);
                    uiRowMcc.setVisibility(View.VISIBLE);
                    uiRowCustCC.setVisibility(View.VISIBLE);
                    uiRowMaxWcr.setVisibility(View.VISIBLE);
                    // Each optional row is tied to its own value, so for example a blank admix1
                    // with a filled admix2 hides the first admixture row and shows the second.
                    uiRowAmtBelowDesignWc.setVisibility(Utils.stringHasValue(amtBelow) ? View.VISIBLE : View.GONE);
                    uiRowActualWcRatio.setVisibility(Utils.stringHasValue(actualRatio) ? View.VISIBLE : View.GONE);
                    uiRowDesignChemical.setVisibility(Utils.stringHasValue(designChemical) ? View.VISIBLE : View.GONE);
                    uiRowAdmix1.setVisibility(Utils.stringHasValue(admix1) ? View.VISIBLE : View.GONE);
                    uiRowAdmix2.setVisibility(Utils.stringHasValue(admix2) ? View.VISIBLE : View.GONE);
                    uiRowAdmix3.setVisibility(Utils.stringHasValue(admix3) ? View.VISIBLE : View.GONE);
                    uiRowAdmix4.setVisibility(Utils.stringHasValue(admix4) ? View.VISIBLE : View.GONE);
                    uiQtyThisLoad.setText(mBundle.getString("qtyThisLoad"));
                    uiQtyCumulative.setText(mBundle.getString("qtyCumulative"));
                    uiQtyOrdered.setText(mBundle.getString("qtyOrdered"));
                    uiGrade.setText(mBundle.getString("grade"));
                    uiAggregateSize.setText(mBundle.getString("aggregateSize"));
                    uiCementType.setText(mBundle.getString("cementType"));
                    uiMixType.setText(mBundle.getString("mixType"));
                    uiSlumpClass.setText(mBundle.getString("slumpClass"));

                    // Overrides the visibility set above for the exact string "0". For example,
                    // slump "0" hides the row, while "75" shows it with text 75. Putting the
                    // constant first keeps a null slump from throwing here.
                    if ("0".equals(slump)) {
                        uiRowSlump.setVisibility(View.GONE);
                    } else {
                        uiRowSlump.setVisibility(View.VISIBLE);
                        uiSlump.setText(slump);
                    }

                    uiMcc.setText(mBundle.getString("mcc"));
                    // Customer cement content follows the same rule: "0" hides its row, and any
                    // other value is shown as given.
                    if (custCC.equals("0")) {
                        uiRowCustCC.setVisibility(View.GONE);
                    } else {
                        uiRowCustCC.setVisibility(View.VISIBLE);
                        uiCustCementContent.setText(custCC);
                    }

                    uiMaxWcr.setText(mBundle.getString("maxWcr"));
                    uiAmtBelowDesignWc.setText(amtBelow);
                    uiActualWcRatio.setText(actualRatio);
                    uiDesignChemical.setText(designChemical);
                    uiAdmix1.setText(admix1);
                    uiAdmix2.setText(admix2);
                    uiAdmix3.setText(admix3);
                    uiAdmix4.setText(admix4);
                    break;
                // Pump item: the value text views are not written, so text from an earlier
                // concrete bundle stays in the now hidden views.
                case 6:
                    // Pump item: only the pump row is shown
                    uiQtySection.setVisibility(View.GONE);
                    uiRowPump.setVisibility(View.VISIBLE);
                    uiRowGrade.setVisibility(View.GONE);
                    uiRowAggSize.setVisibility(View.GONE);
                    uiRowCementType.setVisibility(View.GONE);
                    uiRowMixType.setVisibility(View.GONE);
                    uiRowSlumpClass.setVisibility(View.GONE);
                    uiRowSlump.setVisibility(View.GONE);
                    uiRowMcc.setVisibility(View.GONE);
                    uiRowCustCC.setVisibility(View.GONE);
                    uiRowMaxWcr.setVisibility(View.GONE);
                    uiRowAmtBelowDesignWc.setVisibility(View.GONE);
                    uiRowActualWcRatio.setVisibility(View.GONE);
                    uiRowDesignChemical.setVisibility(View.GONE);
                    uiRowAdmix1.setVisibility(View.GONE);
                    uiRowAdmix2.setVisibility(View.GONE);
                    uiRowAdmix3.setVisibility(View.GONE);
                    uiRowAdmix4.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        View view = inflater.inflate(R.layout.fragment_readyminder_tab_product, container, false);

        // A bundle already in memory, from a retained instance or from populateData before the
        // view existed, takes precedence over the saved copy.
        if (mBundle == null && savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle("bundle");
        }

        // All lookups must finish before refreshData runs, because it checks only uiRowPump and
        // then writes every other field unchecked.
        uiRowPump = (TableRow) view.findViewById(R.id.row_pump);
        uiRowGrade = (TableRow) view.findViewById(R.id.row_grade);
        uiRowAggSize = (TableRow) view.findViewById(R.id.row_aggSize);
        uiRowCementType = (TableRow) view.findViewById(R.id.row_cementType);
        uiRowMixType = (TableRow) view.findViewById(R.id.row_mixType);
        uiRowSlumpClass = (TableRow) view.findViewById(R.id.row_slumpClass);
        uiRowSlump = (TableRow) view.findViewById(R.id.row_slump);
        uiRowMcc = (TableRow) view.findViewById(R.id.row_mcc);
        uiRowCustCC = (TableRow) view.findViewById(R.id.row_custcc);
        uiRowMaxWcr = (TableRow) view.findViewById(R.id.row_maxWcr);
        uiRowAmtBelowDesignWc = (TableRow) view.findViewById(R.id.row_amtBelowDesignWc);
        uiRowActualWcRatio = (TableRow) view.findViewById(R.id.row_actualWcRatio);
        uiRowDesignChemical = (TableRow) view.findViewById(R.id.row_designChemical);
        uiRowAdmix1 = (TableRow) view.findViewById(R.id.row_admix1);
        uiRowAdmix2 = (TableRow) view.findViewById(R.id.row_admix2);
        uiRowAdmix3 = (TableRow) view.findViewById(R.id.row_admix3);
        uiRowAdmix4 = (TableRow) view.findViewById(R.id.row_admix4);
        uiQtySection = (LinearLayout) view.findViewById(R.id.qty_section);
        uiQtyThisLoad = (TextView) view.findViewById(R.id.qty_this_load);
        uiQtyCumulative = (TextView) view.findViewById(R.id.qty_cumulative);
        uiQtyOrdered = (TextView) view.findViewById(R.id.qty_ordered);
        uiGrade = (TextView) view.findViewById(R.id.grade);
        uiAggregateSize = (TextView) view.findViewById(R.id.aggregate_size);
        uiCementType = (TextView) view.findViewById(R.id.cement_type);
        uiMixType = (TextView) view.findViewById(R.id.mix_type);
        uiSlumpClass = (TextView) view.findViewById(R.id.slump_class);
        uiSlump = (TextView) view.findViewById(R.id.slump);
        uiMcc = (TextView) view.findViewById(R.id.mcc);
        uiCustCementContent = (TextView) view.findViewById(R.id.cust_cement_content);
        uiMaxWcr = (TextView) view.findViewById(R.id.max_wcr);
        uiAmtBelowDesignWc = (TextView) view.findViewById(R.id.amtBelowDesignWc);
        uiActualWcRatio = (TextView) view.findViewById(R.id.actualWcRatio);
        uiDesignChemical = (TextView) view.findViewById(R.id.design_chemical);
        uiAdmix1 = (TextView) view.findViewById(R.id.admix1);
        uiAdmix2 = (TextView) view.findViewById(R.id.admix2);
        uiAdmix3 = (TextView) view.findViewById(R.id.admix3);
        uiAdmix4 = (TextView) view.findViewById(R.id.admix4);

        // Applies a bundle that arrived before the view existed, or one that was restored from
        // saved state just above.
        refreshData();

        return view;
    }

}
