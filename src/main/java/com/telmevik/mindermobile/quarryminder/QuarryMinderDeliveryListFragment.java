/*
 * Displays the controller's deliveries for its selected delivery date as a list, under a day and
 * date header with buttons to refresh, step to the previous or next date, jump to today and open
 * the delivery-run list. onCreateView fetches the controller from MainActivity, builds a
 * ListAdapter over a date-filtered copy of the controller's list, and wires each button to a
 * controller call. syncList, the interface method handed to the controller through
 * setDeliveryListFragment, recomputes the header and button states and reruns the adapter's
 * DateFilter, which patches the adapter's backing list in place. A local broadcast receiver that
 * also calls syncList is registered in onResume and unregistered in onPause.
 */
package com.telmevik.mindermobile.quarryminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class QuarryMinderDeliveryListFragment extends Fragment implements IDeliveryListFragment {
    private Button uiButtonBagList;
    private TextView uiDay;
    private TextView uiDate;
    private Button uiDeliveryListToday;
    private Button uiDeliveryListPrev;
    private Button uiDeliveryListNext;
    /**
     * Its backing ArrayList is the one passed to its constructor, and DateFilter edits that list
     * directly.
     */
    private ListAdapter adapter;
    /**
     * Supplies the delivery list, the selected deliveryDate and the known deliveryDates; it is
     * fetched again on every onResume.
     */
    private QuarryMinderController qmController;
    /**
     * A new receiver is built by each registerReceiver call, so onPause unregisters the one from
     * the latest onResume.
     */
    private BroadcastReceiver localBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quarryminder_delivery_list, container, false);
        ListView lw = (ListView)view.findViewById(R.id.deliveryList);

        // The cast assumes the host activity is MainActivity and throws ClassCastException
        // otherwise.
        qmController = ((MainActivity)getActivity()).getQMController();

        // The rows are filled synchronously here, so the list has content before the filter's
        // background pass completes.
        QuarryMinderDeliveryListData list = filterDate(qmController.getDeliveryList(), qmController.deliveryDate);
        adapter = new ListAdapter(getContext(), R.layout.fragment_quarryminder_delivery_list_item, list);
        uiDay = (TextView)view.findViewById(R.id.deliveryList_day);
        uiDate = (TextView)view.findViewById(R.id.deliveryList_date);

        Button uiButtonRefresh = (Button)view.findViewById(R.id.button_refresh);
        uiButtonBagList = (Button)view.findViewById(R.id.button_bags);
        uiDeliveryListToday = (Button)view.findViewById(R.id.button_today);
        uiDeliveryListPrev = (Button)view.findViewById(R.id.button_prev);
        uiDeliveryListNext = (Button)view.findViewById(R.id.button_next);

        uiButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDeliveryListClicked();
            }
        });

        uiButtonBagList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bagListButtonClicked();
            }
        });

        uiDeliveryListToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                todayDeliveryListClicked();
            }
        });

        uiDeliveryListPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevDayDeliveryListClicked();
            }
        });

        uiDeliveryListNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextDayDeliveryListClicked();
            }
        });

        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current filtered and sorted list, not the
                // controller's full list.
                qmController.deliverySelected(adapter.getItem(position));
            }
        });

        // Filter.filter runs performFiltering on a worker thread and publishResults later on the
        // UI thread, so the adapter is not yet updated when the next line runs.
        adapter.getFilter().filter(null);
        lw.setAdapter(adapter);
        syncList();

        return view;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SLIDINGPANELCOLLAPSED");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The intent filter admits only this action, so getAction is non-null and the
                // string switch cannot throw.
                switch (action) {
                    case "SLIDINGPANELCOLLAPSED":
                        syncList();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();

        qmController = ((MainActivity)getActivity()).getQMController();
        // Re-registering on every resume makes the controller refer to the current fragment
        // instance.
        qmController.setDeliveryListFragment(this);
        qmController.updateTomTomNavigation();
        ((MainActivity) getActivity()).refreshMenuOptionsVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Keeps deliveries for which Utils.areDatesEqual holds against the given date and that are
     * neither in a delivery run nor cancelled, then sorts them by ascending DeliveryNumber. A new
     * list is returned and the input is left as it was, so numbers 7, 3, 5 come back as 3, 5, 7
     * and an empty input gives an empty list.
     */
    private QuarryMinderDeliveryListData filterDate(QuarryMinderDeliveryListData list, Date date) {
        QuarryMinderDeliveryListData filteredList = new QuarryMinderDeliveryListData();
        for(QuarryMinderDeliveryData delivery : list) {
            if(Utils.areDatesEqual(date, delivery.DeliveryDate)) {
                if(!delivery.isInADeliveryRun() && !delivery.IsCancelled) {
                    filteredList.add(delivery);
                }
            }
        }
        // Collections.sort is stable, so deliveries with equal numbers, or null entries, which
        // compare equal to everything, keep their input order.
        Collections.sort(filteredList, new Comparator<QuarryMinderDeliveryData>() {
            @Override
            public int compare(QuarryMinderDeliveryData lhs, QuarryMinderDeliveryData rhs) {
                if(lhs != null && rhs != null) {
                    if(lhs.DeliveryNumber > rhs.DeliveryNumber) return +1;
                    if(lhs.DeliveryNumber < rhs.DeliveryNumber) return -1;
                }
                return 0;
            }
        });
        return filteredList;
    }

    @Override
    public void syncList() {
        // refresh the "date" section
        if(qmController != null && uiDay != null) {
            SpannableString boldContent = Utils.getFormattedDate(qmController.deliveryDate, "EEEE");
            SpannableString postfixContent = Utils.getFormattedDate(qmController.deliveryDate, "dd MMMM");
            uiDay.setText(boldContent);
            uiDate.setText(postfixContent);

            boolean areDatesEqual = Utils.areDatesEqual(qmController.deliveryDate, new Date());
            boolean hasEarlierList = false;
            boolean hasLaterList = false;
            // Viewing today counts as today having a list, whichever dates deliveryDates holds.
            boolean hasTodaysList = areDatesEqual ? true:false;

            for(Date date : qmController.deliveryDates) {
                // if there's an earlier date AND that earlier date is not BEFORE today...
                if(!hasEarlierList && Utils.IsDateBefore(date, qmController.deliveryDate) && !Utils.IsDateBefore(date, new Date())) hasEarlierList = true;
                if(!hasTodaysList && Utils.areDatesEqual(date, new Date())) hasTodaysList = true;
                if(!hasLaterList && Utils.IsDateAfter(date, qmController.deliveryDate)) hasLaterList = true;
                // Stops scanning once all three flags are set, since none can be cleared again.
                if(hasEarlierList && hasLaterList && hasTodaysList) break;
            }
            // Today is offered only when another date is on screen and deliveryDates holds today's
            // date.
            uiDeliveryListToday.setEnabled(!areDatesEqual && hasTodaysList);
            uiDeliveryListPrev.setEnabled(hasEarlierList);
            uiDeliveryListNext.setEnabled(hasLaterList);

            uiDay.setTextColor(areDatesEqual ? Color.BLACK : Color.RED);

            boolean deliveryRun = qmController.hasDeliveryRunDeliveries();
            // Deliveries in a run are dropped by filterDate, so this button is the way to reach
            // them when any exist.
            uiButtonBagList.setVisibility(deliveryRun ? View.VISIBLE : View.GONE);
        }

        if(adapter != null) {
            adapter.getFilter().filter(null);
            // This sorts the rows the adapter already holds; the filter's results arrive later and
            // are already sorted by filterDate.
            adapter.sort(new Comparator<QuarryMinderDeliveryData>() {
                @Override
                public int compare(QuarryMinderDeliveryData lhs, QuarryMinderDeliveryData rhs) {
                    if(lhs != null && rhs != null) {
                        if(lhs.DeliveryNumber > rhs.DeliveryNumber) return +1;
                        if(lhs.DeliveryNumber < rhs.DeliveryNumber) return -1;
                    }
                    return 0;
                }
            });
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * The list field and the ArrayAdapter's storage are the same ArrayList, so DateFilter's edits
     * change the rows shown. getFilter returns a DateFilter that ignores its constraint.
     */
    public class ListAdapter extends ArrayAdapter<QuarryMinderDeliveryData> implements Filterable {
        private DateFilter dateFilter;
        ArrayList<QuarryMinderDeliveryData> list = null;
        ListAdapter(Context context, int resourceId, ArrayList<QuarryMinderDeliveryData> list) {
            super(context, resourceId, list);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                row = layoutInflater.inflate(R.layout.fragment_quarryminder_delivery_list_item, parent, false);
            }

            QuarryMinderDeliveryData delivery = getItem(position);
            // A null item leaves the row as inflated or recycled, without filling it.
            if(delivery == null) return row;

            ImageView deliveryTypeImage = (ImageView)row.findViewById(R.id.delivery_type_icon);
            // Slot 0 is never used, so the indexes 1 to 4 match the line views' numbers.
            TextView[] lineTextViews = new TextView[5];
            lineTextViews[1] = (TextView)row.findViewById(R.id.delivery_type_icon_line1);
            lineTextViews[2] = (TextView)row.findViewById(R.id.delivery_type_icon_line2);
            lineTextViews[3] = (TextView)row.findViewById(R.id.delivery_type_icon_line3);
            lineTextViews[4] = (TextView)row.findViewById(R.id.delivery_type_icon_line4);

            TextView uiDeliveryNumber = (TextView)row.findViewById(R.id.delivery_number);
            TextView uiDeliveryType = (TextView)row.findViewById(R.id.delivery_type);
            TextView uiProductDescription = (TextView)row.findViewById(R.id.product_description);
            TextView uiQuantityDescription = (TextView)row.findViewById(R.id.quantity_description);
            TextView uiPickupAddress = (TextView)row.findViewById(R.id.pickup_address);
            TextView uiDropoffAddress = (TextView)row.findViewById(R.id.dropoff_address);

            uiDeliveryNumber.setText(String.valueOf(delivery.DeliveryNumber) + ".");
            uiDeliveryType.setText(delivery.getDeliveryTypeDesc());
            uiProductDescription.setText(delivery.Product);
            uiQuantityDescription.setText(delivery.getQuantityStr());

            // The trimmed name and a newline come first only when the name has text, so name "
            // Yard " and address "Road" give "Yard\nRoad" and a blank name gives "Road"; the
            // postcode is then added by appendPostcode.
            String pickupDetails = delivery.PickupName.trim() + (delivery.PickupName.trim().isEmpty() ? "" : "\n") + delivery.PickupAddress;
            pickupDetails = delivery.appendPostcode(pickupDetails, delivery.PickupPostcode);
            // The text is set only when the row has a pickup_address view; the dropoff view is
            // handled the same way below.
            if(uiPickupAddress != null) uiPickupAddress.setText(pickupDetails);

            String dropoffDetails = delivery.DropoffName.trim() + (delivery.DropoffName.trim().isEmpty() ? "" : "\n") + delivery.DropoffAddress;
            dropoffDetails = delivery.appendPostcode(dropoffDetails, delivery.DropoffPostcode);
            if(uiDropoffAddress != null) uiDropoffAddress.setText(dropoffDetails);

            // The quantity style is reset because rows are recycled; otherwise a red bold style
            // set for an earlier row would stay.
            uiQuantityDescription.setTypeface(null, Typeface.NORMAL);
            uiQuantityDescription.setTextColor(uiProductDescription.getCurrentTextColor());

            Drawable icon = null;
            if(delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.Muckaway)
                icon = ContextCompat.getDrawable(getContext(), R.drawable.muckaway_icon);
            else if(delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.Haulage)
                icon = ContextCompat.getDrawable(getContext(), R.drawable.haulage_icon);
            else if(delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.DayWork)
                icon = ContextCompat.getDrawable(getContext(), R.drawable.daywork_icon);
            else {
                icon = ContextCompat.getDrawable(getContext(), R.drawable.delivery_icon);
                // Only plain deliveries counted by the tonne get the warning: a quantity of 18
                // turns red and bold, while 20 stays normal.
                if(delivery.isQuantityByTonne() && delivery.Quantity < 20) {
                    uiQuantityDescription.setTextColor(Color.RED);
                    uiQuantityDescription.setTypeface(null, Typeface.BOLD);
                }
            }
            deliveryTypeImage.setImageDrawable(icon);

            boolean[] showLines = new boolean[5];
            int[] lineColors = new int[5];
            // Every line starts hidden and in the product text colour; the branches below change
            // only the lines they use.
            Arrays.fill(lineColors, uiProductDescription.getCurrentTextColor());
            // Completed wins over paused, and paused wins over any other non-Pending status, which
            // is shown as in progress. A Pending row gets a transparent background, which also
            // clears the colour a recycled row may carry.
            if(delivery.getDeliveryStatus() == QuarryMinderDeliveryData.DeliveryStatus.Completed) {
                lineTextViews[1].setText(R.string.QuarryMinderDeliveryStatusCompleted);
                showLines[1] = true;
                lineColors[1] = Color.parseColor("#990000FF");
                row.setBackgroundColor(Color.parseColor("#11000000"));
            }
            else if(delivery.IsPaused) {
                lineTextViews[1].setText(getString(R.string.QuarryMinderDeliveryStatusPaused).toUpperCase());
                showLines[1] = true;
                lineColors[1] = Color.BLACK;
                row.setBackgroundColor(Color.parseColor("#440000FF"));
            }
            else if(delivery.getDeliveryStatus() != QuarryMinderDeliveryData.DeliveryStatus.Pending) {
                lineTextViews[1].setText(R.string.QuarryMinderDeliveryStatusInProgress);
                showLines[1] = true;
                lineColors[1] = Color.BLACK;
                row.setBackgroundColor(Color.parseColor("#5500FF00"));
            }
            else
                row.setBackgroundColor(Color.TRANSPARENT);

            if(Utils.stringHasValue(delivery.RequestedTime)) {
                lineTextViews[3].setText(R.string.QuarryMinderRequestedTimeLabel);
                lineTextViews[4].setText(delivery.RequestedTime);
                showLines[3] = true;
                showLines[4] = true;
            }

            // Visibility and colour are written for all four lines on every call, so a recycled
            // row hides lines it showed for an earlier delivery.
            for(int t=1; t<5; t++) {
                lineTextViews[t].setTextColor(lineColors[t]);
                lineTextViews[t].setVisibility(showLines[t] ? View.VISIBLE:View.GONE);
            }

            return row;
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused afterwards.
            if (dateFilter == null) {
                dateFilter = new DateFilter();
            }
            return dateFilter;
        }

        private class DateFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                QuarryMinderDeliveryListData dlist = qmController.getDeliveryList();
                QuarryMinderDeliveryListData fdlist = filterDate(dlist, qmController.deliveryDate);

                results.values = fdlist;
                results.count = fdlist.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                int newCount = 0;
                // With no results the backing list is emptied and the adapter reports its data
                // invalidated.
                if(results.count == 0) {
                    list.clear();
                    adapter.notifyDataSetInvalidated();
                }
                else {
                    ArrayList<QuarryMinderDeliveryData> fdlist = (ArrayList<QuarryMinderDeliveryData>) results.values;
                    newCount = fdlist.size();

                    int allocdSize = list.size();
                    // The tail is trimmed first so that the list is no longer than the result; 5
                    // rows and 3 results remove indexes 4 and then 3.
                    for (int j = allocdSize; j > newCount; j--) {
                        list.remove(j - 1);
                    }

                    // Positions already present are overwritten only when a different object now
                    // sits there, and new positions are appended; 2 rows and 4 results replace
                    // indexes 0 and 1 and add 2 and 3.
                    for (int k = 0; k < newCount; k++) {
                        QuarryMinderDeliveryData nextItem = fdlist.get(k);
                        if (allocdSize <= k) {
                            list.add(k, nextItem);
                            allocdSize++;
                        } else {
                            QuarryMinderDeliveryData existingItem = list.get(k);
                            if (existingItem != nextItem) {
                                list.set(k, nextItem);      // if exists, replace with new
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each button handler only calls the controller and changes nothing in the fragment itself.
     */
    private void refreshDeliveryListClicked() {
        qmController.refreshDeliveryList();
    }

    private void bagListButtonClicked() {
        qmController.showDeliveryRunList();
    }

    private void todayDeliveryListClicked() {
        qmController.gotoTodayDeliveryList();
    }

    private void prevDayDeliveryListClicked() {
        qmController.gotoPrevDayDeliveryList();
    }

    private void nextDayDeliveryListClicked() {
        qmController.gotoNextDayDeliveryList();
    }
}
