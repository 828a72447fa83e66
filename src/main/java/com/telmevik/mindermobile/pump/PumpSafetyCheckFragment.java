/*
 * Runs a four-page safety check dialog: an operator checklist, a customer checklist, a customer
 * signature page with a summary of every answer, and an operator signature page. A
 * PumpSafetyCheckListData from the arguments is split by check type into the two checklist tables,
 * and Yes/No taps change its items in place. currentPageNo drives showPage, which shows one page
 * and sets the button captions. The Next handler reads its own caption to decide whether to
 * validate, advance or finish. On finishing, the list, the customer name and both signature file
 * paths go out in a SAFETYCHECKSCOMPLETE local broadcast, and while the dialog is resumed a
 * CLOSEDIALOGS broadcast cancels it.
 */
package com.telmevik.mindermobile.pump;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

public  class PumpSafetyCheckFragment extends DialogFragment {
    /**
     * One-based page index: 1 is the operator checklist, 2 the customer checklist, 3 the customer
     * signature and 4 the operator signature. Going below 1 cancels the dialog, and Next on page 4
     * finishes instead of incrementing, so the index stays between 1 and 4.
     */
    int currentPageNo = 1;

    private View uiOperatorCheckListPage;
    private View uiCustomerCheckListPage;
    private View uiCustomerSignaturePage;
    private View uiOperatorSignaturePage;
    private TableLayout uiOperatorCheckListItems;
    private TableLayout uiCustomerCheckListItems;
    private TableLayout  uiCustomerCheckListSummaryItems;
    private LinearLayout uiCustomerSigContainer;
    private LinearLayout uiOperatorSigContainer;
    private Signature uiCustomerSignature;
    private Signature uiOperatorSignature;
    private EditText uiCustomerSignatureName;
    private Button uiButtonNext;
    private Button uiButtonPrev;

    /**
     * Builds the dialog from a checklist and a name that prefills the customer signatory field on
     * first creation. The instance is retained across activity recreation, so its fields,
     * including the current page, survive rotation.
     */
    static PumpSafetyCheckFragment newInstance(PumpSafetyCheckListData safetyCheckList, String siteSignatureName){
        PumpSafetyCheckFragment frag = new PumpSafetyCheckFragment();
        frag.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("safetyCheckList", (Parcelable)safetyCheckList);
        args.putString("siteSignatureName", siteSignatureName);
        frag.setArguments(args);
        return frag;
    }

    /**
     * A new receiver is created on every onResume and unregistered in onPause, so at most one
     * registration is live at a time.
     */
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Shared by the checklist rows: Yes/No taps mutate its items directly, and the same object is
     * saved in onSaveInstanceState and sent with the completion broadcast.
     */
    private PumpSafetyCheckListData safetyCheckList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with registerReceiver in onResume, so CLOSEDIALOGS is handled only while the
        // dialog is in the foreground.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registering here keeps registration matched by the unregister in onPause.
        registerReceiver();

        // Reapplied on every resume, not only when the view is built.
        setStyleAndTitle();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // Routes the hardware back key to prevPage, so back steps through the pages and cancels
        // the dialog only from page 1.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                prevPage();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the list with any Yes/No changes, so onCreateView restores those answers in
        // preference to the original arguments.
        outState.putParcelable("safetyCheckList", (Parcelable)safetyCheckList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message so the retained dialog is not dismissed along with the view
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {



        // Small devices drop the title bar. A window feature must be requested before the dialog
        // gets its content, so this runs before the layout is inflated.
        if(((MainActivity) getActivity()).isSmallDevice()) {
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }


        View rootView = inflater.inflate(R.layout.dialog_pump_safetycheck, container, false);

        setStyleAndTitle();



        // All four pages live in one layout, and showPage toggles their visibility rather than
        // swapping views.
        uiOperatorCheckListPage = rootView.findViewById(R.id.operator_checklist);
        uiCustomerCheckListPage = rootView.findViewById(R.id.customer_checklist);
        uiCustomerSignaturePage = rootView.findViewById(R.id.customer_signature);
        uiOperatorSignaturePage = rootView.findViewById(R.id.operator_signature);

        // The two signature pages reuse the same child ids, so each lookup is scoped to its own
        // page view instead of rootView.
        uiCustomerSignatureName = (EditText)uiCustomerSignaturePage.findViewById(R.id.name_signature);
        uiCustomerSigContainer = (LinearLayout) uiCustomerSignaturePage.findViewById(R.id.signature_container);
        uiCustomerSignature = (Signature)uiCustomerSignaturePage.findViewById(R.id.signature);

        uiOperatorSigContainer = (LinearLayout) uiOperatorSignaturePage.findViewById(R.id.signature_container);
        uiOperatorSignature = (Signature)uiOperatorSignaturePage.findViewById(R.id.signature);

        uiButtonNext = (Button)rootView.findViewById(R.id.button_next);
        uiButtonPrev = (Button)rootView.findViewById(R.id.button_prev);

        uiOperatorCheckListItems = (TableLayout)rootView.findViewById(R.id.operator_checklist_items);
        uiCustomerCheckListItems = (TableLayout)rootView.findViewById(R.id.customer_checklist_items);
        uiCustomerCheckListSummaryItems = (TableLayout)rootView.findViewById(R.id.checklist_summary_items);


        uiButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption doubles as the page state: 'Checks Complete' is set only on page 4,
                // so this branch is the finish step.
                if("Checks Complete".equals(uiButtonNext.getText().toString())) {
                    // The operator must have signed before anything is sent; otherwise a toast is
                    // shown and the dialog stays on this page.
                    if(!uiOperatorSignature.isSignatureEntered()) {
                        ((MainActivity)getActivity()).showToast(getString(R.string.invalidSignature));
                    } else {
                        // The receiver of this local broadcast gets the answered list, the typed
                        // customer name and the absolute paths returned for both signature files.
                        Intent intent = new Intent();
                        intent.setAction("SAFETYCHECKSCOMPLETE");
                        intent.putExtra("safetyCheckList", (Parcelable)safetyCheckList);

                        intent.putExtra("customerSignatureName", uiCustomerSignatureName.getText().toString());
                        intent.putExtra("customerSignatureFilePath", Utils.GetFileAbsolutePath(uiCustomerSignature.GetSignatureFile(uiCustomerSigContainer)));
                        intent.putExtra("operatorSignatureFilePath", Utils.GetFileAbsolutePath(uiOperatorSignature.GetSignatureFile(uiOperatorSigContainer)));

                        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);

                        // Closes the dialog only on this path; a missing operator signature leaves
                        // it open.
                        dismiss();
                    }

                } else {
                    // Leaving page 3 requires a non-empty customer name and a drawn customer
                    // signature; the other captions advance without checks.
                    if("Operator Sign -->".equals(uiButtonNext.getText().toString())) {
                        try {
                            // An empty name is signalled by throwing into the catch below, which
                            // shows the toast and returns before the page changes.
                            if(uiCustomerSignatureName.getText().toString().length() <= 0) {
                                throw new Exception();
                            }
                        } catch (Exception ex) {
                            ((MainActivity)getActivity()).showToast(getString(R.string.invalidSignatoryName));

                            return;
                        }
                        // Checked after the name, so when both are missing only the name message
                        // is shown.
                        if(!uiCustomerSignature.isSignatureEntered()) {
                            ((MainActivity)getActivity()).showToast(getString(R.string.invalidSignature));

                            return;
                        }
                    }
                    // Reached from page 1, page 2 and a validated page 3, giving pages 2, 3 and 4.
                    currentPageNo++;

                    showPage();
                }
            }
        });

        uiButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });

        // A saved list carries the answers made before recreation. The signatory name is prefilled
        // from the arguments only on first creation.
        if(savedInstanceState != null)
        {
            safetyCheckList = (PumpSafetyCheckListData)savedInstanceState.getParcelable("safetyCheckList");
        } else {
            Bundle bundle = getArguments();
            safetyCheckList = (PumpSafetyCheckListData)bundle.getParcelable("safetyCheckList");

            uiCustomerSignatureName.setText(bundle.getString("siteSignatureName"));
        }

        // The same list is filtered into both tables by comparing the table reference, so each
        // table receives only its own check type.
        setUpCheckListInterface(inflater, container, uiOperatorCheckListItems);
        setUpCheckListInterface(inflater, container, uiCustomerCheckListItems);
        // Builds the summary once now; showPage rebuilds it each time page 3 is shown, so later
        // answers are reflected.
        setUpCustomerSignatureInterface(inflater, container);
        setUpOperatorSignatureInterface();

        // Shows whichever page currentPageNo holds; for a retained instance this is the page the
        // user was on, not page 1.
        showPage();

        if(((MainActivity)getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiCustomerSignatureName);
        }

        return rootView;
    }

    /**
     * Listens on the app-local broadcast bus for CLOSEDIALOGS, which cancels this dialog the same
     * way Cancel on page 1 does.
     */
    private void registerReceiver() {

        // Register for broadcasting of certain actions from the activity
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSEDIALOGS");

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "CLOSEDIALOGS":{
                        getDialog().cancel();
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }

    /**
     * Picks the no-title style on small devices and the normal style otherwise, keeping the
     * current theme. It then sets the title, makes the window fill the screen on small devices,
     * and stops taps outside from closing the dialog.
     */
    public void setStyleAndTitle() {
        setStyle(
                ((MainActivity) getActivity()).isSmallDevice() ? STYLE_NO_TITLE : STYLE_NORMAL,
                getTheme()
        );
        if(this.getDialog() != null) {
            this.getDialog().setTitle("Safety checks");
        }
        if(((MainActivity)getActivity()).isSmallDevice()) {
            this.getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        }
        // With outside taps ignored, the checks can only be left through Back, the back key,
        // completion or a CLOSEDIALOGS broadcast.
        this.getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Steps back one page; from page 1 the index reaches 0 and the dialog is cancelled. Example:
     * on page 2 it becomes 1, and showPage shows the operator checklist with a Cancel caption.
     */
    private void prevPage() {
        currentPageNo--;

        if(currentPageNo <= 0) {
            getDialog().cancel();
        } else {
            showPage();
        }
    }

    /**
     * Hides all four pages, then shows the one that matches currentPageNo. Next reads More checks,
     * Customer Sign, Operator Sign or Checks Complete, and Prev reads Cancel on page 1 and Back
     * elsewhere.
     */
    private void showPage()
    {
        String nextCaption, prevCaption;

        uiOperatorCheckListPage.setVisibility(View.GONE);
        uiOperatorSignaturePage.setVisibility(View.GONE);
        uiCustomerCheckListPage.setVisibility(View.GONE);
        uiCustomerSignaturePage.setVisibility(View.GONE);

        nextCaption = "";
        prevCaption = "Back";
        if(currentPageNo == 1) {
            uiOperatorCheckListPage.setVisibility(View.VISIBLE);
            nextCaption = "More checks -->";
            prevCaption = "Cancel";

        }
        if(currentPageNo == 2) {
            uiCustomerCheckListPage.setVisibility(View.VISIBLE);
            nextCaption = "Customer Sign -->";
        }

        if (currentPageNo == 3)
        {
            // Rebuilt on each visit, so answers changed on pages 1 and 2 since an earlier visit
            // appear in the summary.
            setUpCustomerSignatureInterface(this.getLayoutInflater(), null);
            uiCustomerSignaturePage.setVisibility(View.VISIBLE);

            nextCaption = "Operator Sign -->";
        }
        if(currentPageNo == 4)
        {
            uiOperatorSignaturePage.setVisibility(View.VISIBLE);

            nextCaption = "Checks Complete";
        }

        uiButtonPrev.setText(prevCaption);
        uiButtonNext.setText(nextCaption);
    }

    /**
     * Adds one row for each item whose check type matches the table. Headings span all three
     * columns in bold with no buttons, sub-headings are indented, and other rows get Yes/No
     * buttons highlighted from the item's current answer. Items whose check type maps to null are
     * left out of both tables.
     */
    private void setUpCheckListInterface(LayoutInflater inflater, ViewGroup container, TableLayout tl) {
        PumpSafetyCheckListDataItem item;
        LayoutParams params;

        // Counts the rows added to this table, headings included, so it equals each row's child
        // index as long as the table starts empty; the click handlers use it to find their row
        // again.
        int rowNo = 0;

        for(int i=0;i<safetyCheckList.size();i++) {
            item = safetyCheckList.get(i);

            PumpSafetyCheckListDataItem.CheckTypes checkType = item.getCheckType();

            if(tl == uiOperatorCheckListItems && checkType != PumpSafetyCheckListDataItem.CheckTypes.Operator) {
                continue;
            }

            if(tl == uiCustomerCheckListItems && checkType != PumpSafetyCheckListDataItem.CheckTypes.Customer) {
                continue;
            }

            View view = inflater.inflate(R.layout.dialog_pump_safetycheck_item, container, false);


            TableRow row = (TableRow)view.findViewById(R.id.safety_check_row);
            TextView checkText = (TextView)view.findViewById(R.id.check_text);
            Button yesButton = (Button)view.findViewById(R.id.yes_button);
            Button noButton = (Button)view.findViewById(R.id.no_button);

            checkText.setText(item.Description);

            if(item.getLevel() == PumpSafetyCheckListDataItem.Levels.Heading) {
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);

                TableRow.LayoutParams rowParams = (TableRow.LayoutParams)checkText.getLayoutParams();
                // A span of 3 lets the heading text cover the columns the buttons would otherwise
                // use.
                rowParams.span = 3;
                checkText.setLayoutParams(rowParams);

                // In Typeface's style constants 1 is bold and 0 is normal.
                checkText.setTypeface(checkText.getTypeface(), 1);
            } else {
                yesButton.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);

                checkText.setTypeface(checkText.getTypeface(), 0);
                if(item.getLevel() == PumpSafetyCheckListDataItem.Levels.SubHeading) {
                    // Sub-headings keep their buttons but are indented 20 pixels past the existing
                    // left padding.
                    checkText.setPadding(checkText.getPaddingLeft() + 20, checkText.getPaddingTop(), checkText.getPaddingRight(), checkText.getPaddingBottom());
                }

                setYesNo(row, item.Yes );

                // Captured per row: the id finds the item in the list, and the index finds the row
                // in the table when a button is tapped.
                final int checkId = item.CheckId;
                final int index = rowNo;
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yesButtonClicked(tl, index, checkId);
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noButtonClicked(tl, index, checkId);
                    }
                });
            }

            // Rows keep any layout params from the item layout, forced to full width and wrapped
            // height; a row without params gets new ones.
            params = row.getLayoutParams();
            if (params != null)
            {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.WRAP_CONTENT;
            }
            else
            {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            tl.addView(row,params);

            rowNo++;
        }

    }

    /**
     * Rebuilds the summary table from every item of both check types, then wires the Clear button
     * of the customer signature. Headings show only their text. Other rows show Yes or No, and a
     * No makes both texts bold.
     */
    private void setUpCustomerSignatureInterface(LayoutInflater inflater, ViewGroup container) {
        PumpSafetyCheckListDataItem item;
        LayoutParams params;

        // Cleared first because this runs once from onCreateView and again on each visit to page
        // 3; without it the rows would repeat.
        uiCustomerCheckListSummaryItems.removeAllViews();

        for (int i = 0; i < safetyCheckList.size(); i++) {
            item = safetyCheckList.get(i);

            View view = inflater.inflate(R.layout.dialog_pump_safetycheck_summary_item, container, false);

            TableRow row = (TableRow) view.findViewById(R.id.safety_check_summary_row);
            TextView checkText = (TextView) view.findViewById(R.id.check_text);
            TextView yesNoText = (TextView) view.findViewById(R.id.yesno);
         
            checkText.setText( item.Description);
            
             if(item.getLevel() == PumpSafetyCheckListDataItem.Levels.Heading) {
                 yesNoText.setVisibility(View.GONE);
             } else {
                 yesNoText.setVisibility(View.VISIBLE);
                 yesNoText.setText(item.Yes ? "Yes" : "No");
                 // Example: an item with Yes false shows 'No' and gets style 1, bold, on both its
                 // texts.
                 yesNoText.setTypeface(yesNoText.getTypeface(), (item.Yes ? 0 : 1));
                 checkText.setTypeface(checkText.getTypeface(), (item.Yes ? 0 : 1));

                 if (item.getLevel() == PumpSafetyCheckListDataItem.Levels.SubHeading) {
                     checkText.setPadding(checkText.getPaddingLeft() + 20, checkText.getPaddingTop(), checkText.getPaddingRight(), checkText.getPaddingBottom());
                 }
             }

            params = row.getLayoutParams();
            if (params != null) {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.WRAP_CONTENT;
            } else {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            uiCustomerCheckListSummaryItems.addView(row, params); 
         }

         // The customer signature part. This is the signature capture box itself
        final Signature signature = (Signature)uiCustomerSignaturePage.findViewById(R.id.signature);

       // Clear button
        Button clearSignButton = (Button) uiCustomerSignaturePage.findViewById(R.id.clear_signature_button);
        // Set again on each rebuild; the new listener replaces the old one.
        clearSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });
    }

    /**
     * Shows the driver name from the activity as the operator signatory and wires the Clear button
     * for the operator signature.
     */
    private void setUpOperatorSignatureInterface() {
        ((TextView) uiOperatorSignaturePage.findViewById(R.id.name_signature)).setText(((MainActivity)getActivity()).getDriverName());

        // The operator signature part. This is the signature capture box itself
        final Signature signature = (Signature)uiOperatorSignaturePage.findViewById(R.id.signature);

        // Clear button
        Button clearSignButton = (Button) uiOperatorSignaturePage.findViewById(R.id.clear_signature_button);
        clearSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });
    }

    /**
     * Sets the item to Yes unless that would change a No after the customer has signed. Setting
     * Yes on an item that is already Yes is allowed and only redraws the row, which is found by
     * its child index in the given table.
     */
    private void yesButtonClicked(TableLayout tl, int rowNo, int checkId) {
        PumpSafetyCheckListDataItem item = safetyCheckList.getSafetyCheckById(checkId);

        if(!item.Yes && uiCustomerSignature.isSignatureEntered())
        {
            ((MainActivity)getActivity()).showToast("Cannot amend as customer has signed");

            return;
        }

        item.Yes = true;

        setYesNo((TableRow)tl.getChildAt(rowNo), item.Yes);
    }

    /**
     * Mirror of yesButtonClicked: a change from Yes to No is refused once the customer signature
     * is entered, so answers stay as they were when the customer signed.
     */
    private void noButtonClicked(TableLayout tl, int rowNo, int checkId) {
        PumpSafetyCheckListDataItem item = safetyCheckList.getSafetyCheckById(checkId);

        if(item.Yes && uiCustomerSignature.isSignatureEntered())
        {
            ((MainActivity)getActivity()).showToast("Cannot amend as customer has signed");

            return;
        }

        item.Yes = false;

        setYesNo((TableRow)tl.getChildAt(rowNo), item.Yes);
    }

    /**
     * Highlights the chosen button with the pass or fail background and clears the other button's
     * background by passing resource 0.
     */
    private void setYesNo(TableRow tr, boolean yes) {
        Button yesButton = (Button)tr.findViewById(R.id.yes_button);
        Button noButton = (Button)tr.findViewById(R.id.no_button);

        if(yes) {
            yesButton.setBackgroundResource(R.drawable.vehicle_check_pass_button_background);
            noButton.setBackgroundResource(0);
        } else {
            noButton.setBackgroundResource(R.drawable.vehicle_check_fail_button_background);
            yesButton.setBackgroundResource(0);
        }
    }
}
