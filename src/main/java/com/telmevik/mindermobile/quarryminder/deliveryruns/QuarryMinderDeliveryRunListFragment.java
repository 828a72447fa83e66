/*
 * Shows the deliveries of one delivery run, chosen by the controller's deliveryDate and
 * deliveryRunNumber, and lets the driver move between runs, send the current run back to base and
 * then end it. Shared state lives in the QuarryMinderController taken from MainActivity: the
 * delivery list, the displayed, current and active runs, and the selected date and run number.
 * syncList redraws the header buttons and re-runs the adapter's filter. It is called when the view
 * is created, on resume, and on the local "SLIDINGPANELCOLLAPSED" broadcast. Two flags record an
 * open confirmation dialog so it can be shown again after the fragment is recreated.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.IDeliveryListFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderController;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryData;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Registers itself with the controller through IDeliveryListFragment on each resume, so syncList
 * is public and must tolerate being called before the view exists.
 */
public class QuarryMinderDeliveryRunListFragment extends Fragment implements IDeliveryListFragment {

    private ListView listView;
    private ListAdapter adapter;
    private TextView uiRunDesc;
    private TextView uiRunDate;
    private Button uiCurrent;
    private Button uiPrev;
    private Button uiNext;
    private Button uiAggregateList;
    private Button uiRefreshList;
    private Button uiReturnToBase;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Each flag is true from the moment its dialog is shown until Yes or cancel, and is saved in
     * onSaveInstanceState so onCreateView can reopen the dialog.
     */
    private boolean showReturnToBaseDialog = false;
    private boolean showEndDeliveryRunDialog = false;
    /**
     * Fetched from MainActivity in onCreateView and again in onResume;
     * refreshReturnToBaseButtonText and syncList return early or skip their work while it is null.
     */
    private QuarryMinderController qmController;
    /**
     * Stays null until onResume, and getView treats null like any vehicle type other than
     * SkipTruck, drawing "Drop" rows without the job icon.
     */
    private MainActivity.VehicleTypes _vehicleType = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quarryminder_deliveryrun_list, container, false);
        // Get the ListView
        listView = view.findViewById(R.id.dropList);
        // The controller is needed before the adapter is built, because the initial rows come from
        // its delivery list, date and run number.
        qmController = ((MainActivity)getActivity()).getQMController();
        // Get the saved state
        if (savedInstanceState != null) {
            // Restores which confirmation dialog was open, so the end of this method can show it
            // again.
            showReturnToBaseDialog = savedInstanceState.getBoolean("showReturnToBaseDialog");
            showEndDeliveryRunDialog = savedInstanceState.getBoolean("showEndDeliveryRunDialog");
        }

        // Create the adapter to convert the array to views
        QuarryMinderDeliveryListData sortedList = filterDeliveryRun(qmController.getDeliveryList(),qmController.deliveryDate,qmController.deliveryRunNumber);
        // The adapter starts with only the deliveries of the selected date and run, already in
        // DeliveryNumber order.
        adapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_deliveryrun_list_item, sortedList);

        uiRunDesc = view.findViewById(R.id.deliveryRun_desc);
        uiRunDate = view.findViewById(R.id.deliveryRun_date);
        uiCurrent = view.findViewById(R.id.button_current);
        uiPrev = view.findViewById(R.id.button_prev);
        uiNext = view.findViewById(R.id.button_next);
        uiAggregateList = view.findViewById(R.id.button_aggregateList);
        uiRefreshList = view.findViewById(R.id.button_refresh);
        uiReturnToBase = view.findViewById(R.id.button_return_to_base);

        // Skip trucks get no return-to-base or end-run button, and the current-run button is
        // labelled "Today" instead.
        if(((MainActivity)getActivity()).GetVehicleType() == MainActivity.VehicleTypes.SkipTruck)
        {
            uiReturnToBase.setVisibility(View.GONE);
            uiCurrent.setText("Today");
        }

        uiCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentRunClicked();
            }
        });

        uiPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevRunClicked();
            }
        });

        uiNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextRunClicked();
            }
        });

        uiAggregateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aggregateListClicked();
            }
        });

        uiReturnToBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToBaseClicked();
            }
        });

        uiRefreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeliveryListClicked();
            }
        });

        refreshReturnToBaseButtonText();

        // Select the tapped delivery
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped delivery to the controller. The button is refreshed afterwards
                // because the selection can change which run the controller reports as displayed
                // or current.
                qmController.deliverySelected(adapter.getItem(position));
                refreshReturnToBaseButtonText();
            }
        });

        // Runs the custom filter once so the backing list matches the controller's data before the
        // ListView is attached.
        adapter.getFilter().filter(null);
        listView.setAdapter(adapter);
        syncList();
        // Only one dialog is reopened; if both flags were saved as true, the return-to-base dialog
        // wins.
        if(showReturnToBaseDialog)
            showReturnToBaseDialog();
        else if (showEndDeliveryRunDialog)
            showEndDeliveryRunDialog();
        return view;
    }


    private void currentRunClicked() {
        qmController.gotoCurrentDeliveryRun();
    }

    private void prevRunClicked() {
        qmController.gotoPrevDeliveryRun();
    }

    private void nextRunClicked() {
        qmController.gotoNextDeliveryRun();
    }

    private void aggregateListClicked() { qmController.showAggregatesDeliveryList();}

    /**
     * The button's text doubles as its mode: "RETURN TO BASE" asks for the return, and any other
     * text (set to "END DELIVERY RUN" by refreshReturnToBaseButtonText) starts the end-of-run
     * checks.
     */
    private void returnToBaseClicked() {
        boolean inProgress = qmController.getDeliveryInProgress(true) != null;

        // Upper-casing makes the comparison independent of how the button's text case is rendered.
        if(uiReturnToBase.getText().toString().toUpperCase().equals("RETURN TO BASE"))
        {
            if(inProgress) {
                qmController.showToast("Cannot return to base as a job is in progress");
                return;
            }
            showReturnToBaseDialog();
        }
        else
        {
            // Ending a run is refused while any delivery in the current run lacks a ticket display
            // value. Stopping at the first such delivery shows the toast only once.
            DeliveryRunData activeDR = qmController.getCurrentDeliveryRun();
            // all deliveries must have tickets before ending
            QuarryMinderDeliveryListData deliveries = qmController.getDeliveriesInDeliveryRun(activeDR);
            for(QuarryMinderDeliveryData delivery : deliveries)
            {
                if(!Utils.stringHasValue(delivery.GetTicketDisplay()))
                {
                    qmController.showToast("Cannot end the delivery run as not all deliveries have had tickets generated by the weighbridge");
                    return;
                }
            }
            showEndDeliveryRunDialog();
        }
    }

    /**
     * Builds the shared confirmation dialog. Its No button calls cancel(), which also fires the
     * OnCancelListener each caller sets, so No clears the caller's reopen flag the same way a back
     * press does.
     */
    private AlertDialog.Builder getYesNoDialog(String message){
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

    /**
     * On Yes, the current run moves to OnRouteBase, is stored and navigation is updated. The
     * button text is then refreshed, which turns it into "END DELIVERY RUN" for the next step.
     */
    private void showReturnToBaseDialog()
    {
        AlertDialog.Builder builder = getYesNoDialog("Return to base?");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                DeliveryRunData activeDR = qmController.getCurrentDeliveryRun();
                activeDR.setDeliveryRunStatus(DeliveryRunData.DeliveryRunStatus.OnRouteBase);
                qmController.writeDeliveryRunToDatabase(activeDR);
                qmController.updateTomTomNavigation();
                refreshReturnToBaseButtonText();
                // Cleared on Yes here and in the cancel listener on No or back. Any other way of
                // closing the dialog leaves it true, so a saved state still reopens the dialog.
                showReturnToBaseDialog = false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showReturnToBaseDialog = false;
            }
        });

        builder.show();
        // Set after show() so that a recreated fragment knows the dialog was on screen.
        showReturnToBaseDialog = true;
    }

    /**
     * Reads the active run (getActiveDeliveryRun) and its outstanding deliveries up front to
     * choose the message. When the count is above zero, the message warns that those deliveries
     * will be cancelled.
     */
    private void showEndDeliveryRunDialog()
    {
        final DeliveryRunData activeDR = qmController.getActiveDeliveryRun();
        QuarryMinderDeliveryListData deliveries = qmController.getDeliveryRunDeliveriesOutstanding(activeDR);

        boolean cancelNotice = deliveries.size() > 0;

        AlertDialog.Builder builder = getYesNoDialog(cancelNotice ? "End this Delivery Run?" + " ** THIS WILL CANCEL ANY OUTSTANDING DELIVERIES IN THIS RUN **" : "End this Delivery Run?");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {

                // The run is looked up again when Yes is pressed, and nothing is changed if there
                // is no active run by then, but the flag is still cleared.
                DeliveryRunData activeDR = qmController.getActiveDeliveryRun();
                if(activeDR != null) {
                    // The status is set to Completed on the object before it is handed to
                    // completeDeliveryRun. The button refresh then reflects the new status.
                    activeDR.setDeliveryRunStatus(DeliveryRunData.DeliveryRunStatus.Completed);
                    qmController.completeDeliveryRun(activeDR);
                    qmController.updateTomTomNavigation();
                    refreshReturnToBaseButtonText();
                }
                showEndDeliveryRunDialog = false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showEndDeliveryRunDialog = false;
            }
        });

        builder.show();
        showEndDeliveryRunDialog = true;
    }

    /**
     * Enables the button only when a current run exists, it is the same object as the displayed
     * run, and its date is not after now. Otherwise the button is disabled.
     */
    private void refreshReturnToBaseButtonText()
    {
        if(qmController == null)
            return;
        DeliveryRunData displayedDR = qmController.getDisplayedDeliveryRun();
        DeliveryRunData currentDR = qmController.getCurrentDeliveryRun();
        // The check uses reference equality, so an equal but separate run object counts as not
        // current.
        if(currentDR != null && displayedDR != null && currentDR == displayedDR                                                 // only current DR allowed..
                && !Utils.IsDateAfter(currentDR.DeliveryDate, new Date())) // ..and not future delivery
        {
            uiReturnToBase.setEnabled(true);
            DeliveryRunData.DeliveryRunStatus status = currentDR.getDeliveryRunStatus();
            uiReturnToBase.setText(status == DeliveryRunData.DeliveryRunStatus.OnRouteBase ? "END DELIVERY RUN" : "RETURN TO BASE");
        }
        else
        {
            // When a current run exists but is not shown, or lies in the future, the text is left
            // as it was; only a missing current run resets it to "RETURN TO BASE".
            if(currentDR == null)
                uiReturnToBase.setText("RETURN TO BASE");
            uiReturnToBase.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // Cached here for getView, which runs without access to the activity.
        _vehicleType = ((MainActivity)getActivity()).GetVehicleType();
        qmController = ((MainActivity)getActivity()).getQMController();
        // Re-registers this instance with the controller on every resume, so the controller holds
        // the fragment that is visible now.
        qmController.setDeliveryListFragment(this);
        qmController.updateTomTomNavigation();
        ((MainActivity)getActivity()).refreshMenuOptionsVisibility();
        syncList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. Each resume creates a new receiver object, and
        // this releases the one stored by the last resume.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the two dialog flags are saved. The list and run selection are rebuilt from the
        // controller when the view is recreated.
        super.onSaveInstanceState(outState);

        // Save the state
        outState.putBoolean("showReturnToBaseDialog",showReturnToBaseDialog);
        outState.putBoolean("showEndDeliveryRunDialog",showEndDeliveryRunDialog);
    }

    /**
     * Listens on LocalBroadcastManager, so only broadcasts sent inside this app reach it. The
     * single handled action re-syncs the list when the sliding panel collapses.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SLIDINGPANELCOLLAPSED");

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Switching on a null action would throw, so intents sent here are expected to
                // carry an action.
                switch (action) {
                    case "SLIDINGPANELCOLLAPSED":
                        syncList();
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).
                registerReceiver(localBroadcastReceiver, intentFilter);
    }

    /**
     * The header section needs both the controller and the created views. The adapter section runs
     * whenever an adapter exists.
     */
    @Override
    public void syncList() {

        if(qmController != null && uiRunDesc != null) {

            // With the displayed run at index 0 of 3, Prev is off and Next is on. At index 2, Next
            // is off. If the displayed run is not in the list, indexOf gives -1, so Prev is off
            // and Next is on whenever the list has any runs.
            DeliveryRunListData drList = qmController.getDeliveryRunList();
            DeliveryRunData displayedDR = qmController.getDisplayedDeliveryRun();
            DeliveryRunData currentDR = qmController.getCurrentDeliveryRun();
            // Also true when both runs are null, which keeps the Current button disabled because
            // it also needs a current run.
            boolean isDisplayedDRCurrent = displayedDR == currentDR;
            // get the displayed run index
            int displayedDRIndex = drList.indexOf(displayedDR);
            // Is there a previous run to "Prev" to?
            boolean hasPrev = displayedDRIndex > 0;
            // Is there a next run to "Next" too?
            boolean hasNext = displayedDRIndex < drList.size()-1;

            // current not enabled if the current DR is the displayed one
            uiCurrent.setEnabled(currentDR != null && !isDisplayedDRCurrent);
            uiPrev.setEnabled(hasPrev);
            uiNext.setEnabled(hasNext);

            if(displayedDR != null) {
                // Run number 0 hides the "Delivery run:" label entirely.
                if (displayedDR.RunNumber != 0) {
                    uiRunDate.setText("Delivery run: " + displayedDR.RunNumber);
                    uiRunDate.setVisibility(View.VISIBLE);
                }
                else
                    uiRunDate.setVisibility(View.GONE);

                // The heading shows the controller's selected deliveryDate rather than the
                // displayed run's own DeliveryDate.
                SpannableString deliveryDate = Utils.getFormattedDate(qmController.deliveryDate, "EEEE dd MMMM");
                uiRunDesc.setText(deliveryDate);
            }

            // A missing displayed run counts as future, so both header texts turn red.
            boolean isFuture = displayedDR == null || Utils.IsDateAfter(displayedDR.DeliveryDate, new Date());

            // Both texts are black only for the current run on or before now; any other run, or a
            // future one, is drawn in red.
            uiRunDesc.setTextColor(isDisplayedDRCurrent && !isFuture ? Color.BLACK : Color.RED);
            uiRunDate.setTextColor(!isDisplayedDRCurrent || isFuture ? Color.RED: Color.BLACK);

            boolean hasAggregateDeliveries = qmController.hasAggregateDeliveries();
            uiAggregateList.setVisibility(hasAggregateDeliveries ? View.VISIBLE : View.GONE);

            refreshReturnToBaseButtonText();
        }
        if( adapter != null) {
            // Re-reads the controller's list through the filter, then sorts the backing list by
            // DeliveryNumber before redrawing.
            adapter.getFilter().filter(null);
            // sort the data into job order
            adapter.sort(new Comparator<QuarryMinderDeliveryData>() {
                @Override
                public int compare(QuarryMinderDeliveryData d1, QuarryMinderDeliveryData d2) {
                    if(d1 != null && d2 != null) {
                        if (d1.DeliveryNumber > d2.DeliveryNumber) {
                            return 1;
                        } else if (d1.DeliveryNumber < d2.DeliveryNumber) {
                            return -1;
                        }
                    }
                    return 0;
                }
            });
            // Redraws the rows after the sort has reordered the adapter's items.
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshDeliveryListClicked() { qmController.refreshDeliveryList();
    }

    /*
     * Creates a filtered collection of delivery items from the supplied collection based on delivery date
     * and delivery run number
     * @param list - the collection to be filtered
     * @param deliveryDate - the date to filter against
     * @param deliveryRunNumber - the delivery run number to filter against
     * @return QuarryMinderDeliveryListData - a collection of delivery items filtered by date and delivery run
     */
    private QuarryMinderDeliveryListData filterDeliveryRun(final QuarryMinderDeliveryListData list, final Date deliveryDate, final int deliveryRunNumber)
    {
        // Builds a new list, so the list passed in is not modified by the filtering or the sort.
        QuarryMinderDeliveryListData newList = new QuarryMinderDeliveryListData();
        for(QuarryMinderDeliveryData delivery : list)
        {
            // A delivery is kept only when its date matches by Utils.areDatesEqual and its
            // RunNumber equals the requested run number exactly.
            if(Utils.areDatesEqual(delivery.DeliveryDate, deliveryDate) && delivery.RunNumber == deliveryRunNumber)
                newList.add(delivery);
        }
        // sort the data into job order
        Collections.sort(newList, new Comparator<QuarryMinderDeliveryData>() {
            @Override
            public int compare(QuarryMinderDeliveryData d1, QuarryMinderDeliveryData d2) {
                if (d1 != null && d2 != null) {
                    if (d1.DeliveryNumber > d2.DeliveryNumber) {
                        return 1;
                    } else if (d1.DeliveryNumber < d2.DeliveryNumber) {
                        return -1;
                    }
                }
                return 0;
            }
        });
        // Collections.sort is stable, so deliveries with the same DeliveryNumber, or where the
        // comparator gets null and returns 0, keep their original relative order.
        return newList;
    }

    /**
     * Draws one row per delivery and replaces ArrayAdapter's own filtering with DeliveryRunFilter,
     * which always re-reads the controller instead of filtering on a text constraint.
     */
    public class ListAdapter extends ArrayAdapter<QuarryMinderDeliveryData> {
        /**
         * Holds the same list object that was handed to the ArrayAdapter constructor;
         * DeliveryRunFilter edits it in place instead of replacing it.
         */
        ArrayList<QuarryMinderDeliveryData> list = null;

        ListAdapter(Context context, int resource, ArrayList<QuarryMinderDeliveryData> objects) {
            super(context, resource, objects);

            list = objects;
        }

        /**
         * Reuses convertView when one is given. Each field in the row has its visibility, and the
         * row its background, set here, so a recycled row does not keep the previous delivery's
         * state.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_quarryminder_deliveryrun_list_item, parent, false);
            }
            // A null item returns the row without binding, so a recycled view would keep whatever
            // it last showed.
            QuarryMinderDeliveryData delivery = getItem(position);
            if (delivery == null)
                return convertView;

            TextView uiStatus = convertView.findViewById(R.id.job_status);
            TextView uiJobDesc = convertView.findViewById(R.id.job_description);
            TextView dropoffAddr = convertView.findViewById(R.id.job_address);
            TextView dropoffQuantityLabel = convertView.findViewById(R.id.dropoff_product_label);
            TextView dropoffQuantity = convertView.findViewById(R.id.dropoff_product_description);
            TextView pickupQuantityLabel = convertView.findViewById(R.id.pickup_product_label);
            TextView pickupQuantity = convertView.findViewById(R.id.pickup_product_description);
            TextView reqTimeLabel = convertView.findViewById(R.id.job_req_time_label);
            TextView reqTime = convertView.findViewById(R.id.job_req_time);
            ImageView skipIcon = convertView.findViewById(R.id.job_type_icon);

            int statusColour = Color.WHITE;
            int backgroundColour = 0;
            String deliveryStatus = "";

            // Status precedence: a rejected load wins over everything, then Completed (split into
            // cancelled and completed), then paused, then Pending with no label, and any other
            // status is shown as in progress.
            if(delivery.TimeRejectedLoad != null)
            {
                statusColour = Color.parseColor("#99FF0000"); // red
                backgroundColour = Color.parseColor("#11000000"); // dark
                deliveryStatus = "REJECTED";
            }
            else if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.Completed){
                // A cancelled delivery still has status Completed, so IsCancelled is checked
                // inside that branch.
                if (delivery.IsCancelled)
                {
                    deliveryStatus = getText(R.string.QuarryMinderDeliveryStatusCancelled).toString();
                    statusColour = Color.parseColor("#99FF0000"); // red
                    backgroundColour = Color.parseColor("#11000000"); // dark
                } else {
                    deliveryStatus = getText(R.string.QuarryMinderDeliveryStatusCompleted).toString();
                    statusColour = Color.parseColor("#990000FF"); // blue
                    backgroundColour = Color.parseColor("#11000000"); // dark
                }
            }
            else if(delivery.IsPaused) {
                deliveryStatus = "PAUSED";
                backgroundColour = Color.parseColor("#440000FF");
                statusColour  = Color.BLACK;
            }
            else if (delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.Pending){
                // The empty label hides the status view below, and the background stays 0, which
                // is a fully transparent ARGB colour.
                deliveryStatus = "";
            }
            else {
                deliveryStatus = getText(R.string.QuarryMinderDeliveryStatusInProgress).toString();
                backgroundColour = Color.parseColor("#5500FF00"); //green
                statusColour  = Color.BLACK;
            }

            // The status text colour is applied only when a label is shown.
            if (Utils.stringHasValue(deliveryStatus)) {
                uiStatus.setText(deliveryStatus);
                uiStatus.setTextColor(statusColour);
                uiStatus.setVisibility(View.VISIBLE);
            } else
                uiStatus.setVisibility(View.GONE);

            String jobDesc;

            // For skip trucks, the icon follows the skip job type and any other type falls back to
            // the deliver icon; the label reads "Job N" instead of "Drop N".
            if(_vehicleType == MainActivity.VehicleTypes.SkipTruck)
            {
                QuarryMinderDeliveryData.SkipJobTypes skipJobType = delivery.getSkipJobType();
                Drawable jobIcon = skipJobType == QuarryMinderDeliveryData.SkipJobTypes.Delivery ? ContextCompat.getDrawable(getContext(),R.drawable.ic_icon_deliver) :
                                    skipJobType ==  QuarryMinderDeliveryData.SkipJobTypes.Pickup ? ContextCompat.getDrawable(getContext(),R.drawable.ic_icon_pickup) :
                                    skipJobType == QuarryMinderDeliveryData.SkipJobTypes.Exchange ? ContextCompat.getDrawable(getContext(),R.drawable.ic_icon_exchange) : ContextCompat.getDrawable(getContext(),R.drawable.ic_icon_deliver);
                skipIcon.setImageDrawable(jobIcon);
                skipIcon.setVisibility(View.VISIBLE);
                jobDesc = "Job " + delivery.DeliveryNumber;
            }
            else {
                skipIcon.setVisibility(View.GONE);
                jobDesc = "Drop " + delivery.DeliveryNumber;
            }
            uiJobDesc.setText(jobDesc);

            // A requested time of "00:00" is treated as no time, and both the label and the value
            // are hidden.
            boolean hasRequestedTime = Utils.stringHasValue(delivery.RequestedTime) && !Utils.areStringsEqual(delivery.RequestedTime, "00:00");

            reqTimeLabel.setText(R.string.QuarryMinderRequestedTimeLabel);
            reqTime.setText(delivery.RequestedTime);
            reqTimeLabel.setVisibility(hasRequestedTime ? View.VISIBLE : View.GONE);
            reqTime.setVisibility(hasRequestedTime ? View.VISIBLE : View.GONE);

            String dropoffAddr1;
            String addropffAddr1Line2 ="";
            // Skip jobs show the pickup name and address; other jobs show the drop-off name and
            // address.
            if(delivery.isSkipJob())
            {
                dropoffAddr1 = delivery.PickupName.trim();
                addropffAddr1Line2 = delivery.getPickupFullAddress();
            }
            else
            {
                String jobName = delivery.isSkipJob() ? delivery.PickupName : delivery.DropoffName;
                dropoffAddr1 = jobName.trim();
                addropffAddr1Line2 = delivery.getDropoffFullAddress();
            }

            // The newline is added only when the trimmed name is non-empty. For a name of "  ",
            // only the address line is shown.
            dropoffAddr.setText(dropoffAddr1 + (dropoffAddr1.isEmpty() ? "" : "\n") + addropffAddr1Line2);

            // The drop-off and pickup quantity descriptions are shown or hidden separately, each
            // together with its label.
            String dropOffProductDescription = delivery.Products.getQuantityDescription(ProductData.JobDirections.Dropoff);
            boolean hasDropoffDescription = Utils.stringHasValue(dropOffProductDescription);

            String pickupProductDescription = delivery.Products.getQuantityDescription(ProductData.JobDirections.Pickup);
            boolean hasPickupDescription = Utils.stringHasValue(pickupProductDescription);

            dropoffQuantity.setText(dropOffProductDescription);
            pickupQuantity.setText(pickupProductDescription);
            dropoffQuantityLabel.setVisibility(hasDropoffDescription ? View.VISIBLE : View.GONE);
            dropoffQuantity.setVisibility(hasDropoffDescription ? View.VISIBLE : View.GONE);
            pickupQuantityLabel.setVisibility(hasPickupDescription ? View.VISIBLE : View.GONE);
            pickupQuantity.setVisibility(hasPickupDescription ? View.VISIBLE : View.GONE);

            convertView.setBackgroundColor(backgroundColour);

            return convertView;
        }

        /**
         * Created on the first getFilter call and reused afterwards, so every filter(null) call
         * goes through the same instance.
         */
        DeliveryRunFilter deliveryRunFilter = null;

        @Override
        public Filter getFilter() {
            if (deliveryRunFilter == null)
                deliveryRunFilter = new DeliveryRunFilter();
            return deliveryRunFilter;
        }

        /**
         * Ignores the constraint and returns the controller's deliveries for the selected date and
         * run, already sorted by DeliveryNumber.
         */
        private class DeliveryRunFilter extends Filter
        {
            /**
             * Filter runs this off the UI thread, so it only reads the controller and builds a new
             * list; the adapter's list is changed only in publishResults.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                QuarryMinderDeliveryListData initialList =  qmController.getDeliveryList();
                QuarryMinderDeliveryListData filtered = filterDeliveryRun(initialList,qmController.deliveryDate,qmController.deliveryRunNumber);

                results.values = filtered;
                results.count = filtered.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When the filter yields nothing, the backing list is emptied and
                // notifyDataSetInvalidated is sent.
                if(results.count == 0) {
                    // With no matches the backing list is emptied in place, so the list object
                    // shared with ArrayAdapter stays the same one.
                    ListAdapter.this.list.clear();
                    adapter.notifyDataSetInvalidated();
                }
                else
                {
                    // Otherwise the backing list is patched in place to match the new results,
                    // item by item.
                    ArrayList<QuarryMinderDeliveryData> list = (ArrayList<QuarryMinderDeliveryData>)results.values;
                    int numberOfItems = list.size();
                    int currentAdapterListSize = ListAdapter.this.list.size();
                    // Trims the tail first. With 5 current items and 3 results, it removes indices
                    // 4 and then 3.
                    for(int i=currentAdapterListSize; i>numberOfItems; i--)
                        ListAdapter.this.list.remove(i-1);
                    // Indices past the current size are appended. With 2 current items and 4
                    // results, indices 0 and 1 are replaced if they differ, then 2 and 3 are
                    // added.
                    for(int i=0; i<numberOfItems; i++)
                    {
                        QuarryMinderDeliveryData item = list.get(i);
                        // Items are compared by reference, so a different object with the same
                        // content still replaces the one in that slot.
                        if(currentAdapterListSize<=i) {
                            ListAdapter.this.list.add(i, item);
                            currentAdapterListSize++;
                        }
                        else if(ListAdapter.this.list.get(i) != item)
                            ListAdapter.this.list.set(i,item);
                    }
                    // A single change notification is sent after all the edits, so the ListView
                    // redraws once.
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
