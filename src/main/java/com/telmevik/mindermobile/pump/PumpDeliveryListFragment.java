/*
 * Shows one day's non-cancelled deliveries for the pump controller's current deliveryDate, sorted
 * by delivery number, with buttons that ask the controller to refresh, or to move to today or the
 * previous or next day. The adapter starts with the result of filterDate, and each resync runs its
 * DateFilter, which refilters the controller's full list and patches the adapter's backing list in
 * place. syncList also sets the day and date labels and enables the navigation buttons from the
 * controller's deliveryDates. On resume the fragment hands itself to the controller and registers
 * a local broadcast receiver, which it unregisters on pause.
 */
package com.telmevik.mindermobile.pump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class PumpDeliveryListFragment extends Fragment {

    /**
     * Shared by onCreateView, syncList and DateFilter.publishResults; syncList checks for null so
     * calls made before the view exists skip the list update.
     */
    private ListAdapter adapter;
    /**
     * Taken from MainActivity in onCreateView and again in onResume, so it follows whatever
     * controller the activity holds at that point.
     */
    private PumpController pumpController;

    private Button uiDeliveryListToday;
    private Button uiDeliveryListPrev;
    private Button uiDeliveryListNext;
    private TextView uiDay;
    private TextView uiDate;

    /**
     * Replaced on each registerReceiver call; onPause unregisters whichever instance is current,
     * so register and unregister must stay paired across resume and pause.
     */
    private BroadcastReceiver localBroadcastReceiver;

    public PumpDeliveryListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_pump_delivery_list, container, false);

        ListView deliveryListView = (ListView) layout.findViewById(R.id.deliveryList);

        // Set the adapter
        pumpController = ((MainActivity)getActivity()).getPumpController();
        // Filters synchronously so the list shows the right day at once instead of waiting for the
        // asynchronous filter below.
        PumpDeliveryListData deliveries = pumpController.getDeliveryList();
        deliveries = filterDate(deliveries, pumpController.deliveryDate);
        adapter = new ListAdapter(this.getContext(), R.layout.fragment_pump_delivery_list_item, deliveries);

        uiDay = layout.findViewById(R.id.deliveryList_day);
        uiDate = layout.findViewById(R.id.deliveryList_date);

        Button uiDeliveryListRefresh = layout.findViewById(R.id.button_refresh);
        uiDeliveryListToday = layout.findViewById(R.id.button_today);
        uiDeliveryListPrev = layout.findViewById(R.id.button_prev);
        uiDeliveryListNext = layout.findViewById(R.id.button_next);

        uiDeliveryListRefresh.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { refreshDeliveryListClicked(); }
        });

        uiDeliveryListToday.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { todayDeliveryListClicked(); }
        });

        uiDeliveryListPrev.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { prevDayDeliveryListClicked(); }
        });

        uiDeliveryListNext.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) { nextDayDeliveryListClicked(); }
        });

        deliveryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the delivery at the clicked position, read from the adapter's current
                // filtered and sorted contents.
                pumpController.deliverySelected((PumpDeliveryData)adapter.getItem(position));
            }
        });

        // The constraint is ignored; DateFilter always reads the controller's current list and
        // deliveryDate.
        adapter.getFilter().filter(null);
        deliveryListView.setAdapter(adapter);

        syncList();

        return layout;
    }

    /**
     * Creates a receiver that calls syncList when the "SLIDINGPANELCOLLAPSED" action arrives, and
     * registers it with LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SLIDINGPANELCOLLAPSED");

        // Sets up a listener that resyncs the list when the sliding panel collapses
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "SLIDINGPANELCOLLAPSED":
                        syncList();
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver,
                filter);
    }

    // Register for broadcasts and attach to the pump controller
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        pumpController = ((MainActivity)getActivity()).getPumpController();
        // Hands this fragment to the controller, which can then reach syncList.
        pumpController.setDeliveryListFragment(this);
        pumpController.updateTomTomNavigation();
        ((MainActivity)getActivity()).refreshMenuOptionsVisibility();
    }

    // Unregister from receiving any broadcasts
    @Override
    public void onPause() {

        super.onPause();

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the labels and navigation buttons for the controller's deliveryDate, then reruns
     * the date filter and resorts the list. The label and button part is skipped until
     * onCreateView has set pumpController and uiDay.
     */
    public void syncList() {

        if (pumpController != null && uiDay != null) {
            SpannableString dayFormatted = Utils.getFormattedDate(pumpController.deliveryDate, "EEEE");
            SpannableString dateFormatted = Utils.getFormattedDate(pumpController.deliveryDate, "dd MMMM");
            uiDay.setText(dayFormatted);
            uiDate.setText(dateFormatted);
            boolean isToday = Utils.areDatesEqual(pumpController.deliveryDate, new Date());
            // Starts true when today is already shown, so the loop does not need to look for today
            // in that case.
            boolean gotTodaysDate = isToday;
            boolean gotPrevDate = false;
            boolean gotNextDate = false;
            for (Date date : pumpController.deliveryDates) {
                // A date counts for "previous" only if it is before the shown date and not before
                // the current moment, so moving back stops at today. Example: with Thursday shown,
                // today being Tuesday and dates {Mon, Wed, Fri}, Wed enables Prev, Fri enables
                // Next, and with no Tuesday entry Today stays disabled.
                if (!gotPrevDate && Utils.IsDateBefore(date, pumpController.deliveryDate) && !Utils.IsDateBefore(date, new Date()))
                    gotPrevDate = true;
                if (!gotTodaysDate && Utils.areDatesEqual(date, new Date()))
                    gotTodaysDate = true;
                if (!gotNextDate && Utils.IsDateAfter(date, pumpController.deliveryDate))
                    gotNextDate = true;
                // Stops scanning once all three flags are set.
                if (gotPrevDate && gotNextDate && gotTodaysDate)
                    break;
            }
            // Today is enabled only when another day is shown and today appears in deliveryDates.
            uiDeliveryListToday.setEnabled(!isToday && gotTodaysDate);
            uiDeliveryListPrev.setEnabled(gotPrevDate);
            uiDeliveryListNext.setEnabled(gotNextDate);
            // The day label is red whenever the shown date is not today.
            uiDay.setTextColor(isToday ? Color.BLACK : Color.RED);
        }

        if (adapter != null) {
            // Filter.filter runs asynchronously, so the sort below applies to the current
            // contents; the filtered results arrive later, already sorted by filterDate.
            adapter.getFilter().filter(null);
            // Ascending by DeliveryNumber; a null on either side compares as equal.
            adapter.sort(new Comparator<PumpDeliveryData>() {
                @Override
                public int compare(PumpDeliveryData delivery1, PumpDeliveryData delivery2) {
                    if ((delivery1 != null) && (delivery2 != null)) {
                        if (delivery1.DeliveryNumber > delivery2.DeliveryNumber)
                            return +1;
                        else if (delivery1.DeliveryNumber < delivery2.DeliveryNumber)
                            return -1;
                    }
                    return 0;
                }
            });
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshDeliveryListClicked() {
        pumpController.refreshDeliveryList();
    }

    private void todayDeliveryListClicked() {
        pumpController.gotoTodayDeliveryList();
    }

    private void prevDayDeliveryListClicked() {
        pumpController.gotoPrevDayDeliveryList();
    }

    private void nextDayDeliveryListClicked() {
        pumpController.gotoNextDayDeliveryList();
    }

    /**
     * Builds a new list holding the deliveries whose DeliveryDate matches deliveryDate by
     * Utils.areDatesEqual and that are not cancelled, sorted ascending by DeliveryNumber. The
     * input list is not modified.
     */
    private PumpDeliveryListData filterDate(PumpDeliveryListData fullDeliveryList, Date deliveryDate) {
        PumpDeliveryListData filteredDeliveries = new PumpDeliveryListData();
        for (PumpDeliveryData deliveryData : fullDeliveryList) {
            if (Utils.areDatesEqual(deliveryDate, deliveryData.DeliveryDate)) {
                if (!deliveryData.IsCancelled) {
                    filteredDeliveries.add(deliveryData);
                }
            }
        }

        Collections.sort(filteredDeliveries, new Comparator<PumpDeliveryData>() {
            @Override
            public int compare(PumpDeliveryData delivery1, PumpDeliveryData delivery2) {
                if ((delivery1 != null) && (delivery2 != null)) {
                    if (delivery1.DeliveryNumber > delivery2.DeliveryNumber)
                        return +1;
                    else if (delivery1.DeliveryNumber < delivery2.DeliveryNumber)
                        return -1;
                }
                return 0;
            }
        });

        return filteredDeliveries;
    }

    /**
     * Binds each delivery to a row layout and supplies a DateFilter that rewrites the backing
     * list.
     */
    public class ListAdapter extends ArrayAdapter<PumpDeliveryData> implements Filterable {

        DateFilter dateFilter;
        /**
         * Holds the same list object passed to the ArrayAdapter constructor, so editing it
         * directly changes what the adapter shows; the changes become visible after
         * notifyDataSetChanged or notifyDataSetInvalidated.
         */
        ArrayList<PumpDeliveryData> list;
        ListAdapter(Context context, int resource, ArrayList<PumpDeliveryData> objects) {
            super(context, resource, objects);
            list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // Reuses a recycled row when the ListView supplies one, and inflates a new row
            // otherwise.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_pump_delivery_list_item, parent, false);

            PumpDeliveryData data = getItem(position);

            // A null item leaves the row as inflated or recycled, with no fields bound.
            if (data == null)
                return view;

            TextView uiStatus = view.findViewById(R.id.delivery_status);
            TextView uiDeliveryNumber = view.findViewById(R.id.delivery_number);
            TextView uiTimeRequired = view.findViewById(R.id.time_required);

            TextView uiSiteContact = view.findViewById(R.id.site_contact);
            TextView uiSiteAddress = view.findViewById(R.id.site_address);
            View uiSiteContactSection = view.findViewById(R.id.site_contact_section);

            TextView uiProductDescription = view.findViewById(R.id.product_description);
            View uiProductDescriptionSection = view.findViewById(R.id.product_description_section);

            TextView uiAdditionalItems = view.findViewById(R.id.additional_items);
            View uiAdditionalItemsSection = view.findViewById(R.id.additional_items_section);

            uiDeliveryNumber.setText(data.DeliveryNumber + ".");
            uiSiteAddress.setText(data.getSiteFullAddress());
            uiTimeRequired.setText(Utils.getFormattedTime(data.DeliveryDate));

            uiSiteContact.setText(data.getSiteContactNameAndNumber());
            // Each optional section is hidden when its text is null or whitespace and shown
            // otherwise; both branches are needed because recycled rows keep their old visibility.
            if (Utils.isStringNullOrWhitespace(data.getSiteContactNameAndNumber())) {
                uiSiteContactSection.setVisibility(View.GONE);
            } else {
                uiSiteContactSection.setVisibility(View.VISIBLE);
            }

            uiProductDescription.setText(data.getMixDescriptionIncQty());
            if (Utils.isStringNullOrWhitespace(data.getMixDescriptionIncQty())) {
                uiProductDescriptionSection.setVisibility(View.GONE);
            } else {
                uiProductDescriptionSection.setVisibility(View.VISIBLE);
            }

            // Joins the additional items with newlines, giving one item per line.
            String additionalItemsText = data.getAdditionalItemsStr("\n");
            uiAdditionalItems.setText(additionalItemsText);

            if (Utils.isStringNullOrWhitespace(additionalItemsText)) {
                uiAdditionalItemsSection.setVisibility(View.GONE);
            } else {
                uiAdditionalItemsSection.setVisibility(View.VISIBLE);
            }

            // The branches are checked in order: Completed wins over IsPaused, and any status
            // other than Pending that is not paused counts as in progress.
            if (data.getDeliveryStatus() == PumpDeliveryData.DeliveryStatus.Completed) {
                uiStatus.setText(R.string.QuarryMinderDeliveryStatusCompleted);
                uiStatus.setTextColor(Color.parseColor("#990000FF"));
                view.setBackgroundColor(Color.parseColor("#11000000"));
            } else if (data.IsPaused) {
                uiStatus.setText("PAUSED");
                uiStatus.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.parseColor("#440000FF"));
            } else if (data.getDeliveryStatus() != PumpDeliveryData.DeliveryStatus.Pending) {
                uiStatus.setText(R.string.QuarryMinderDeliveryStatusInProgress);
                uiStatus.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.parseColor("#5500FF00"));
            } else {
                // Pending rows get empty status text and a transparent background.
                uiStatus.setText("");
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created on first request, so the same filter instance is reused.
            if (dateFilter == null) {
                dateFilter = new DateFilter();
            }
            return dateFilter;
        }
        private class DateFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Filter runs this method on a worker thread; it reads the controller's full list
                // and date and returns the filterDate result.
                PumpDeliveryListData fullDeliveryList = pumpController.getDeliveryList();
                PumpDeliveryListData filteredList = filterDate(fullDeliveryList, pumpController.deliveryDate);
                results.values = filteredList;
                results.count = filteredList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, the backing list is emptied and the view is invalidated.
                if(results.count == 0){
                    ListAdapter.this.list.clear();
                    adapter.notifyDataSetInvalidated();
                }else{
                    // Patches the backing list to match the results while keeping the same list
                    // object. Example: with 5 current items and 3 results, indices 4 and 3 are
                    // removed and slots 0 to 2 are overwritten where they differ; with 2 current
                    // items and 4 results, slots 0 and 1 are overwritten if needed and slots 2 and
                    // 3 are appended.
                    ArrayList<PumpDeliveryData> list = (ArrayList<PumpDeliveryData>) results.values;
                    int count = list.size();
                    int count2 = ListAdapter.this.list.size();
                    // Removes surplus entries from the end so later indices stay valid.
                    for (int i = count2; i > count; i--)
                        ListAdapter.this.list.remove(i - 1);
                    for(int i = 0; i < count; i++){
                        PumpDeliveryData modelObj = list.get(i);
                        // Appends once i passes the current size, and bumps count2 to track the
                        // growing list.
                        if(count2 <= i){
                            ListAdapter.this.list.add(i, modelObj);
                            count2++;
                        } else if(ListAdapter.this.list.get(i) != modelObj) {
                            ListAdapter.this.list.set(i, modelObj);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
