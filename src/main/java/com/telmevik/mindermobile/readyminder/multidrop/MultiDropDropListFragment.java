/*
 * Shows the controller's drop list for a multi-drop delivery run and drives the end of the run
 * through one button. onCreateView builds a ListAdapter over a copy of the controller's drops and
 * sends button and list taps to the controller. It also reopens any confirmation dialog that was
 * flagged in saved state. Each of the three confirmation dialogs raises its own flag while shown
 * and lowers it on Yes or cancel, and onSaveInstanceState stores those flags. The button label,
 * set by refreshReturnToPlantButtonText from the run type and status, is also what
 * returnToPlantClicked reads to choose a dialog. syncList copies the controller's current drops
 * into the adapter and orders them by DropSequence.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class MultiDropDropListFragment extends Fragment {

    private ListView listView;
    private MultiDropController multiDropController;
    private ListAdapter adapter;
    private Button uiRefreshList;
    private Button uiReturnToPlant;
    /**
     * Each of these three flags is true only while its dialog is on screen; they are saved in
     * onSaveInstanceState and read back in onCreateView so a recreated view shows the same dialog
     * again.
     */
    private boolean showReturnToPlantDialog = false;
    private boolean showArrivedAtPlantDialog = false;
    private boolean showEndDeliveryRunDialog = false;
    /**
     * The most recently shown dialog, kept so onDestroyView can dismiss it before the view is torn
     * down.
     */
    private AlertDialog openDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_readyminder_multidrop_list, container, false);
        // Get ListView object from xml
        listView = (ListView) view.findViewById(R.id.dropList);

        // The controller is owned by the hosting MainActivity, so this cast requires that activity
        // as host; onResume fetches the controller again.
        multiDropController = ((MainActivity)this.getActivity()).getMultiDropController();

        // Restores which confirmation dialog was open; the dialog itself is reopened at the end of
        // this method, after the buttons and list are set up.
        if (savedInstanceState != null){
            showReturnToPlantDialog = savedInstanceState.getBoolean("showReturnToPlantDialog");
            showArrivedAtPlantDialog = savedInstanceState.getBoolean("showArrivedAtPlantDialog");
            showEndDeliveryRunDialog = savedInstanceState.getBoolean("showEndDeliveryRunDialog");
        }

        // The adapter gets its own ArrayList copy of the drops; ArrayAdapter keeps this list as
        // its backing data, so ListAdapter.RefreshList edits exactly what the rows show without
        // touching the controller's list.
        adapter = new ListAdapter(this.getContext(), R.layout.fragment_quarryminder_delivery_list_item, new ArrayList(multiDropController.getDropList()));

        uiRefreshList = (Button) view.findViewById(R.id.button_refresh);
        uiReturnToPlant = (Button) view.findViewById(R.id.button_return_to_plant);

        uiReturnToPlant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToPlantClicked();
            }
        });

        uiRefreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshListClicked();
            }
        });

        // The label is set before any tap can happen, because returnToPlantClicked chooses its
        // action by reading this text.
        refreshReturnToPlantButtonText();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap hands the tapped drop to the controller, then relabels the button from
                // whatever status the controller now holds.
                multiDropController.dropSelected(adapter.getItem(position));
                refreshReturnToPlantButtonText();
            }

        });

        listView.setAdapter(adapter);
        // Runs the same merge and DropSequence sort used by later refreshes, so the first display
        // is already ordered.
        syncList();

        // The bin contents button is shown only for runs that are neither load-cell nor
        // volumetric, and POD runs get it relabelled.
        multiDropController.showBinContentsButton(!multiDropController.getMultiDropData().isLoadCellOrVolumetric() );
        if (multiDropController.getMultiDropData().getMultiDropType() == MultiDropData.MultiDropType.POD) {
            multiDropController.setBinContentsButton("Pod Contents");
        }

        // At most one dialog is reopened; if several flags were set, the first in this order wins,
        // and the show method raises its flag again.
        if (showReturnToPlantDialog) showReturnToPlantDialog();
        else if (showArrivedAtPlantDialog) showArrivedAtPlantDialog();
        else if (showEndDeliveryRunDialog) showEndDeliveryRunDialog();

        return view;
    }

    /**
     * POD runs always go to the end-run dialog; otherwise the label decides, so 'RETURN TO PLANT'
     * (compared upper-cased) opens the return dialog and any other text, which for non-POD runs
     * can only be 'ARRIVED AT PLANT', opens the arrival dialog.
     */
    private void returnToPlantClicked(){

        MultiDropData multiDropData = multiDropController.getMultiDropData();

        if (multiDropData.getMultiDropType() == MultiDropData.MultiDropType.POD) {
            // A run with a job in progress cannot be ended or sent back: the user gets a toast and
            // no dialog opens. The arrival path has no such check.
            if (multiDropData.isInProgress()){
                multiDropController.showToast("Cannot end delivery run as a job is in progress");
                return;
            }
            showEndDeliveryRunDialog();
        }
        else if (uiReturnToPlant.getText().toString().toUpperCase().equals("RETURN TO PLANT")) {
            if (multiDropData.isInProgress()){
                multiDropController.showToast("Cannot return to plant as a job is in progress");
                return;
            }
            showReturnToPlantDialog();
        }
        else showArrivedAtPlantDialog();

    }

    /**
     * Only asks the controller to refresh; this method does not touch the adapter, and rows change
     * through syncList.
     */
    private void refreshListClicked(){
        multiDropController.refreshDropList();
    }

    /**
     * Builds the shared confirmation dialog with only a No button; the parameter becomes the
     * message while the title is a fixed string resource. Callers add the Yes button and the
     * cancel listener.
     */
    private AlertDialog.Builder getYesNoDialog( String title ){

        AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
        adb.setTitle(R.string.confirmationTitle);
        adb.setMessage(title);
        adb.setIcon(R.drawable.question_mark_24);
        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss(), so the caller's OnCancelListener runs and lowers
                // that dialog's saved flag, as it does when Back closes the dialog.
                dialog.cancel();
            }
        });

        return adb;

    }

    private void showReturnToPlantDialog() {

        AlertDialog.Builder adb = getYesNoDialog("Return to plant?");
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                MultiDropData multiDropData = multiDropController.getMultiDropData();
                // Yes moves the run to OnRoutePlant, persists it and updates navigation; the
                // relabel then turns the button into 'ARRIVED AT PLANT'.
                multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.OnRoutePlant);
                multiDropController.writeMultiDropToDatabase(multiDropData);
                multiDropController.updateTomTomNavigation();
                refreshReturnToPlantButtonText();
                showReturnToPlantDialog = false;
            }
        });

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showReturnToPlantDialog = false;
            }
        });

        // The flag is raised once the dialog is showing and lowered by Yes or cancel, so
        // onSaveInstanceState sees true exactly while it is open.
        openDialog = adb.show();
        showReturnToPlantDialog = true;
    }

    private void showArrivedAtPlantDialog() {

        AlertDialog.Builder adb = getYesNoDialog("Arrived at plant?");
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MultiDropData multiDropData = multiDropController.getMultiDropData();
                // Volumetric runs go back to InProgress and stay on this screen, and the relabel
                // shows 'RETURN TO PLANT' again. Every other type is marked ArrivedAtPlant, all
                // its deliveries are marked arrived and the module is completed.
                if (multiDropData.getMultiDropType() == MultiDropData.MultiDropType.Volumetric) {
                    multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.InProgress);
                    multiDropController.writeMultiDropToDatabase(multiDropData);
                    multiDropController.updateTomTomNavigation();
                    refreshReturnToPlantButtonText();
                } else {
                    multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.ArrivedAtPlant);
                    multiDropController.writeMultiDropToDatabase(multiDropData);
                    multiDropController.updateTomTomNavigation();
                    multiDropController.markAllDeliveriesAsArrivedAtPlant();
                    multiDropController.completeModule();
                }
                showArrivedAtPlantDialog = false;
            }
        });

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showArrivedAtPlantDialog = false;
            }
        });

        openDialog = adb.show();
        showArrivedAtPlantDialog = true;
    }

    private void showEndDeliveryRunDialog() {

        // Used only for POD runs; Yes ends the run the same way a non-volumetric arrival does,
        // without passing through OnRoutePlant first.
        AlertDialog.Builder adb = getYesNoDialog("Are you sure you want to End this Delivery Run?");
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MultiDropData multiDropData = multiDropController.getMultiDropData();
                multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.ArrivedAtPlant);
                multiDropController.writeMultiDropToDatabase(multiDropData);
                multiDropController.updateTomTomNavigation();
                multiDropController.markAllDeliveriesAsArrivedAtPlant();
                multiDropController.completeModule();
                showEndDeliveryRunDialog = false;
            }
        });

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showEndDeliveryRunDialog = false;
            }
        });

        openDialog = adb.show();
        showEndDeliveryRunDialog = true;
    }

    /**
     * POD runs always read 'END DELIVERY RUN'. Other runs show the next step: 'ARRIVED AT PLANT'
     * while the status is OnRoutePlant, and 'RETURN TO PLANT' for any other status.
     */
    private void refreshReturnToPlantButtonText(){

        MultiDropData multiDropData = multiDropController.getMultiDropData();
        if (multiDropData.getMultiDropType() == MultiDropData.MultiDropType.POD) {
            uiReturnToPlant.setText("END DELIVERY RUN");
        }
        else {
            uiReturnToPlant.setText((multiDropData.GetMultiDropStatus() == MultiDropData.MultiDropStatus.OnRoutePlant ? "ARRIVED AT PLANT" : "RETURN TO PLANT"));
        }

    }

    /**
     * Row adapter over the fragment's copied drop list; list is the same ArrayList the
     * ArrayAdapter displays.
     */
    public class ListAdapter extends ArrayAdapter<MultiDropDropData> {

        ArrayList<MultiDropDropData> list;

        ListAdapter(Context context, int resource, ArrayList<MultiDropDropData> list){
            super(context,resource,list);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Only new views are inflated, using the layout that matches the run's load-cell or
            // volumetric setting at that moment; recycled views are reused as they come.
            if (view == null) {

                LayoutInflater vi = LayoutInflater.from(getContext());
                if (multiDropController.getMultiDropData().isLoadCellOrVolumetric()) {
                    view = vi.inflate(R.layout.fragment_readyminder_multidrop_volumetric_list_item, parent, false);
                } else {
                    view = vi.inflate(R.layout.fragment_readyminder_multidrop_list_item, parent, false);
                }
            }

            MultiDropDropData multiDropDropData = getItem(position);
            // A null item leaves the row as it was inflated or recycled.
            if (multiDropDropData == null) return view;

            // get our text views from xml
            TextView dropDescriptionTextView = (TextView) view.findViewById(R.id.drop_description);
            TextView dropStatusTextView = (TextView) view.findViewById(R.id.drop_status);
            TextView dropOffAddressTextView = (TextView) view.findViewById(R.id.dropoff_address);
            TextView productDescriptionTextView = (TextView) view.findViewById(R.id.product_description);
            TextView customerNameTextView = (TextView) view.findViewById(R.id.customer_name);

            dropOffAddressTextView.setText(multiDropDropData.getSiteAddress(true,true));
            productDescriptionTextView.setText(multiDropController.getMultiDropData().getQuantityDescription(multiDropDropData));
            // For example, DropSequence 3 shows 'Drop 3'.
            dropDescriptionTextView.setText("Drop "+multiDropDropData.DropSequence);

            // Set only when the inflated row layout contains a customer name view.
            if ( customerNameTextView != null ) {
                customerNameTextView.setText(multiDropDropData.CustomerAccountName);
            }

            //Set the list background color depending on status
            String status = "";
            int statusColor = Color.WHITE;
            int dropColor = 0;
            // Rejected wins over completed, completed over paused, and paused over pending;
            // anything else is shown as in progress. Rejection is read from TimeRejectedByClient
            // being set, not from the drop status.
            if (multiDropDropData.TimeRejectedByClient != null) {
                status = "REJECTED";
                statusColor = Color.parseColor("#990000FF");
                dropColor = Color.parseColor("#11000000");
            }
            else if ( multiDropDropData.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Completed ){
                status = getString(R.string.QuarryMinderDeliveryStatusCompleted).toString();
                statusColor = Color.parseColor("#990000FF");
                dropColor = Color.parseColor("#11000000");
            }
            else if ( multiDropDropData.IsPaused ){
                status = "PAUSED";
                statusColor = Color.BLACK;
                dropColor = Color.parseColor("#440000FF");
            }
            else if ( multiDropDropData.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Pending ){

                // Pending drops get no status text and a background of 0, which is fully
                // transparent.
                status = "";
                dropColor = 0;

            }
            else {
                status = getString(R.string.QuarryMinderDeliveryStatusInProgress).toString();
                statusColor = Color.BLACK;
                dropColor = Color.parseColor("#5500FF00");
            }

            // When Utils.stringHasValue does not accept the status, as for pending drops, the
            // status view is set GONE so it takes no room.
            if ( Utils.stringHasValue(status)) {
                dropStatusTextView.setText(status);
                dropStatusTextView.setTextColor(statusColor);
                dropStatusTextView.setVisibility(View.VISIBLE);
            }
            else dropStatusTextView.setVisibility(View.GONE);

            // Set on every call, including 0, so a recycled row does not keep a previous drop's
            // tint.
            view.setBackgroundColor(dropColor);


            return view;
        }

        /**
         * Makes list match newList in place. Items past newList's size are dropped, each remaining
         * position is replaced unless it already holds the identical object (==, not equals), and
         * missing positions are appended. For example, old size 5 and new size 3 removes indices 4
         * then 3 and checks 0..2, while old size 2 and new size 4 checks 0 and 1 and appends at 2
         * and 3.
         */
        public void RefreshList( ArrayList<MultiDropDropData> newList ){

            int newSize = newList.size();
            int headIndex = newSize;
            int tailIndex = list.size();
            int listSize = tailIndex;

            while (tailIndex > headIndex){
                list.remove(tailIndex-1);
                tailIndex--;
            }
            for (int i = 0 ; i < newSize; i++){
                boolean matched = false;
                if ( listSize > i ) {
                    matched = list.get(i) == newList.get(i);
                }
                if (!matched){
                    if ( listSize <= i) {
                        // listSize grows with each append, so the following index also takes this
                        // branch.
                        list.add(i, newList.get(i));
                        listSize++;
                    } else {
                        list.set(i, newList.get(i));
                    }
                }
            }

            // Notifies through the fragment's adapter field, which holds this same adapter
            // instance.
            adapter.notifyDataSetChanged();
        }


    }//end custom adapter class

    //Called when the fragment comes into view
    @Override
    public void onResume(){
        super.onResume();
        // Registers this fragment with the controller each time it comes back into view, then
        // refreshes navigation and the activity's menu options.
        multiDropController = ((MainActivity)getActivity()).getMultiDropController();
        multiDropController.setDropListFragment(this);
        multiDropController.updateTomTomNavigation();

        ((MainActivity)getActivity()).refreshMenuOptionsVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the flags are saved; the dialog object is rebuilt from them in onCreateView.
        super.onSaveInstanceState(outState);
        outState.putBoolean("showReturnToPlantDialog",showReturnToPlantDialog);
        outState.putBoolean("showArrivedAtPlantDialog",showArrivedAtPlantDialog);
        outState.putBoolean("showEndDeliveryRunDialog",showEndDeliveryRunDialog);
    }

    @Override
    public void onDestroyView() {
        // dismiss() does not run the OnCancelListener, so the flags stay set and the dialog is reopened.
        if (openDialog != null && openDialog.isShowing()) openDialog.dismiss();
        openDialog = null;
        super.onDestroyView();
    }

    //Updates the list with the controller's current drop list
    public void syncList() {
        // The adapter is created only in onCreateView, so calls made before that do nothing.
        if (adapter != null) {

            // RefreshList only reads the controller's list and copies its element references into
            // the adapter's own list.
            adapter.RefreshList(multiDropController.getDropList());
            adapter.sort(new Comparator<MultiDropDropData>(){
                public int compare(MultiDropDropData obj1, MultiDropDropData obj2) {
                    // A null drop compares as equal to every other drop, so it has no fixed place
                    // in the order.
                    if (obj1==null || obj2 == null) return 0;
                    // ## Ascending order
                    if (obj1.DropSequence > obj2.DropSequence) return 1;
                    else if (obj1.DropSequence < obj2.DropSequence) return -1;
                    else return 0;
                }
            });

            adapter.notifyDataSetChanged();
            refreshReturnToPlantButtonText();
        }
    }

}
