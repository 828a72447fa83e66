/*
 * Shows a delivery's customer, site address, contact, ticket number and notes, taken from a Bundle
 * handed in by populateData. The data and the views can arrive in either order. refreshData does
 * nothing until both the bundle and the views exist, and onCreateView calls it once the views are
 * bound. The bundle is kept by the retained instance and, when that is lost, by saved instance
 * state.
 */
package com.telmevik.mindermobile.readyminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

public class ReadyMinderTabDeliveryFragment extends Fragment {
    private Bundle mBundle;

    private TextView uiCustomerName;
    private TextView uiSiteAddress;
    private TextView uiSiteContact;
    private TextView uiTicketNumber;
    private TableRow uiDeliveryNotesLabelRow;
    private TableRow uiDeliveryNotesRow;
    private TextView uiDeliveryNotes;

    static ReadyMinderTabDeliveryFragment newInstance() {
        ReadyMinderTabDeliveryFragment f = new ReadyMinderTabDeliveryFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_readyminder_tab_delivery, container, false);

        // A retained instance keeps mBundle, so saved state is read only when mBundle was lost.
        if (mBundle == null && savedInstanceState != null) {
            Bundle saved = savedInstanceState.getBundle("bundle");
            if (saved != null)
                mBundle = saved;
        }

        uiCustomerName = (TextView) v.findViewById(R.id.customer_name);
        uiSiteAddress = (TextView) v.findViewById(R.id.site_address);
        uiSiteContact = (TextView) v.findViewById(R.id.site_contact);
        uiTicketNumber = (TextView) v.findViewById(R.id.ticket_number);
        uiDeliveryNotesLabelRow = (TableRow) v.findViewById(R.id.delivery_notes_label_row);
        uiDeliveryNotesRow = (TableRow) v.findViewById(R.id.delivery_notes_row);
        uiDeliveryNotes = (TextView) v.findViewById(R.id.delivery_notes);

        refreshData();

        return v;
    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBundle("bundle", mBundle);
    }

    public void populateData(Bundle bundle) {
        mBundle = bundle;

        refreshData();
    }

    public void refreshData() {
        // uiCustomerName stands for all the views, because onCreateView binds them together.
        if (uiCustomerName == null || mBundle == null)
            return;

        uiCustomerName.setText(mBundle.getString("customerName"));
        uiSiteAddress.setText(mBundle.getString("siteAddress"));

        String siteContact = mBundle.getString("siteContact");
        String siteTelephone = mBundle.getString("siteTelephone");
        // A telephone is appended in brackets, so contact "Sam" with telephone "555" gives "Sam (
        // 555 )". With no telephone, the contact is shown unchanged.
        if (siteTelephone != null && !siteTelephone.isEmpty()) {
            siteTelephone = " ( " + siteTelephone + " )";
            siteContact = Utils.emptyIfNull(siteContact) + siteTelephone;
        }
        uiSiteContact.setText(siteContact);

        uiTicketNumber.setText(mBundle.getString("ticketNumber"));

        // The bundle must carry deliveryNotes as a string. An empty string hides both the label
        // row and the notes row.
        String deliveryNotes = mBundle.getString("deliveryNotes");
        uiDeliveryNotes.setText(deliveryNotes);
        int notesVisibility = deliveryNotes.isEmpty() ?
                View.GONE : View.VISIBLE;
        uiDeliveryNotesLabelRow.setVisibility(notesVisibility);
        uiDeliveryNotesRow.setVisibility(notesVisibility);
    }
}
