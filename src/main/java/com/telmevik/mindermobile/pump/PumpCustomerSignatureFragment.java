/*
 * Runs the "Pumping Finished" dialog. It shows the delivery's mix, ticket, site times, excess-wait
 * warning and terms, then asks for the quantity pumped, and finally takes a signatory name and a
 * drawn signature. The delivery arrives in the argument bundle written by newInstance and is read
 * in onCreate, before onCreateView uses it. The driver confirms the quantity with a details
 * checkbox. Confirming locks the quantity field and reveals the signature section, and clearing
 * the signature reverses both. Results leave only as local broadcasts: a saved broadcast carrying
 * name, file path and quantity, or a cancelled one. A receiver that lives from onResume to onPause
 * cancels the dialog when any screen broadcasts CLOSEDIALOGS.
 */
package com.telmevik.mindermobile.pump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DecimalInputFilter;
import com.telmevik.mindermobile.core.Signature;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Retained across configuration changes, so the fields below survive rotation while the view is
 * rebuilt.
 */
public class PumpCustomerSignatureFragment extends DialogFragment
{
    /**
     * Replaced with a new instance on every resume and unregistered on every pause, so it only
     * listens while the dialog is in the foreground.
     */
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Assigned in onCreateView, so setDetailsCompleted and the save handler may only run once the
     * view exists.
     */
    private EditText uiQtyPumped;
    private PumpDeliveryData mDelivery;
    /**
     * Its visibility is always the opposite of uiSignatureSection. setDetailsCompleted switches
     * the two together.
     */
    private CheckBox uiDetailsCompleted;
    private LinearLayout uiSignatureSection;

    /**
     * The key "delivery" must match the one read back in onCreate.
     */
    static PumpCustomerSignatureFragment newInstance(PumpDeliveryData delivery)
    {
        PumpCustomerSignatureFragment f = new PumpCustomerSignatureFragment();
        // Retaining the instance keeps mDelivery and the view references across rotation, which is
        // why onSaveInstanceState stores nothing extra.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("delivery",delivery);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, because only that path puts the delivery into the
        // arguments.
        mDelivery = getArguments().getParcelable("delivery");
        // A DialogFragment's style must be set before its dialog is created, so it is applied here
        // as well as after the dialog exists.
        setStyleAndTitle();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with registerReceiver in onResume, so each registration is released before the
        // next resume creates another receiver.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // By resume the dialog exists, so the title and the full-screen layout can take effect.
        // During onCreate getDialog is still null.
        setStyleAndTitle();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        // Every cancel path ends here, including back press, the cancel button and the
        // CLOSEDIALOGS receiver, so listeners always learn that no signature was taken.
        Intent i = new Intent();
        i.setAction("CUSTOMERSIGNATUREFRAGMENTCANCELLED");
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
    }

    /**
     * On small devices this drops the title bar and stretches the window to fill the screen. Title
     * and layout are only touched when a dialog exists, which is why it is called from onCreate,
     * onCreateView and onResume.
     */
    public void setStyleAndTitle()
    {
        setStyle(((MainActivity)getActivity()).isSmallDevice()?STYLE_NO_TITLE:STYLE_NORMAL,getTheme());
        if(getDialog()!=null)
        {
            getDialog().setTitle("Pumping Finished");
            if(getDialog().getWindow()!=null)
            {
                if(((MainActivity)getActivity()).isSmallDevice())
                {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_pump_customer_signature, container, false);
		setStyleAndTitle();

        final LinearLayout sigContainer = view.findViewById(R.id.signature_container);
        final Signature signature = view.findViewById(R.id.signature);

        View mixDescriptionSection = view.findViewById(R.id.mix_description_section);
        TextView mixDescription = view.findViewById(R.id.mix_description);
        String desc = mDelivery.getMixDescriptionIncQty();
        // A null, empty or whitespace-only description hides the whole section rather than showing
        // a blank label.
        if(Utils.isStringNullOrWhitespace(desc))
        {
            mixDescriptionSection.setVisibility(View.GONE);
        }
        else
        {
            mixDescription.setText(desc);
        }

        // dt1 may be moved later to the site opening time. dt2 is used as stored.
        Date dt1= mDelivery.TimeArrivedOnSite;
        Date dt2 = mDelivery.TimeLeftSite;
        // The opening time's hour and minute are read in GMT and placed onto the arrival's local
        // date. For example, arrival at 07:10 with an 08:00 opening gives dt1 = 08:00:00, so
        // waiting before opening is not counted. Arrival at 08:30 keeps 08:30.
        if(mDelivery.SiteOpeningTime!=null)
        {
            Calendar cal1=Calendar.getInstance();
            cal1.setTime(dt1);
            Calendar cal2=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal2.setTime(mDelivery.SiteOpeningTime);
            // Site opening time is stored in UTC, TimeArrived and TimeLeft are stored
            //  in local time already
            cal1.set(Calendar.HOUR_OF_DAY,cal2.get(Calendar.HOUR_OF_DAY));
            cal1.set(Calendar.MINUTE,cal2.get(Calendar.MINUTE));
            cal1.set(Calendar.SECOND,0);
            Date siteOpeningTime = cal1.getTime();
            if(siteOpeningTime.getTime() > dt1.getTime())
            {
                dt1 = siteOpeningTime;
            }
        }
        // Integer division truncates: a gap of 65 minutes 59 seconds gives 65.
        long difference = dt2.getTime() - dt1.getTime();
        long minutesBetween = difference / 1000 / 60;
        // A FreeWaitTime of 0 turns the warning off. With FreeWaitTime 60, an 08:00 start and a
        // 09:05 departure, 65 > 60 leaves the warning visible.
        if(mDelivery.FreeWaitTime == 0 || minutesBetween <= mDelivery.FreeWaitTime)
        {
            ((TextView)view.findViewById(R.id.excess_wait_warning)).setVisibility(View.GONE);
        }

        TextView tcTextView = view.findViewById(R.id.terms_and_conditions);
        // Null or whitespace-only terms hide the view.
        if ((mDelivery.CustomerTermsAndConditions == null) || (mDelivery.CustomerTermsAndConditions.trim().isEmpty()))
        {
            tcTextView.setVisibility(View.GONE);
        }
        else
        {
            tcTextView.setText(mDelivery.CustomerTermsAndConditions);
        }

        TextView ticketRef = view.findViewById(R.id.ticket_reference);
        TextView timeArrivedOnSite = view.findViewById(R.id.time_arrived);
        TextView timeLeftSite = view.findViewById(R.id.time_left);
        uiQtyPumped = view.findViewById(R.id.qty_pumped);
        // The save handler later parses this text with Double.parseDouble.
        uiQtyPumped.setFilters(new InputFilter[]{new DecimalInputFilter(6, 2, true)});

        String timeArrivedText;
        String timeLeftText;

        // The arrival time shown is dt1, so it is the opening time when arrival came before
        // opening.
        timeArrivedText = Utils.getFormattedTime(dt1).toString();
        timeLeftText = Utils.getFormattedTime(dt2).toString();

        timeArrivedOnSite.setText(timeArrivedText);
        timeLeftSite.setText(timeLeftText);

        ticketRef.setText(String.valueOf(mDelivery.TicketId));
        final EditText uiName = view.findViewById(R.id.name_signature);

        // Pre-fills the signatory with the site contact only when the controller enables default
        // names and the delivery is still OnSite.
        if(((MainActivity)getActivity()).getPumpController().defaultSignatureNames() &&
            mDelivery.getDeliveryStatus() == PumpDeliveryData.DeliveryStatus.OnSite) {
            uiName.setText(mDelivery.SiteContactName);
        }

        uiDetailsCompleted = view.findViewById(R.id.details_completed);
        uiSignatureSection = view.findViewById(R.id.signature_section);
        uiDetailsCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unticks are ignored. setDetailsCompleted(false) unticks the box itself, and this
                // guard stops that from re-entering validation.
                if(!isChecked) return;

                // When validation fails the tick is undone. The resulting unchecked event returns
                // at the guard above.
                if(! setDetailsCompleted(true)) {
                   uiDetailsCompleted.setChecked(false);                     }
            }
        });

        Button clearButton = view.findViewById(R.id.clear_signature_button);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               // Clear the signature
                signature.clear();
                // Clearing also unlocks the quantity and hides the signature section, so the
                // quantity has to be confirmed again before signing.
                setDetailsCompleted(false);
            }
        });

        Button cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // cancel, unlike dismiss, triggers onCancel and its cancelled broadcast.
                getDialog().cancel();
            }
        });

        Button saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
              // A visible checkbox means setDetailsCompleted(true) has not succeeded yet, because
              // success hides it.
              if(uiDetailsCompleted.getVisibility() == View.VISIBLE && !uiDetailsCompleted.isChecked()) {
                  ((MainActivity)getActivity()).showToast("Please tick that the details have been completed"); return;
              }

                // Check for a valid signatory name from the EditText
                String signatory = uiName.getText().toString();
                // Check that the signature isn't empty - if it is it returns null
                File signaturePath = signature.GetSignatureFile(sigContainer);
                // The name must be at least three characters: "Al" is rejected and "Ann" is
                // accepted.
                if(signatory.length() > 2)
                {
                    if (signaturePath != null && signaturePath.getAbsolutePath().length() > 0)
                    {
                        // we've got a truthy signature
                        double qtyPumped = Double.parseDouble(uiQtyPumped.getText().toString());
                        // Listeners read the extras under these exact keys: signatoryName,
                        // actualSignatureFilePath and actualQuantity.
                        Intent i = new Intent();
                        i.setAction("CUSTOMERSIGNATUREFRAGMENTSAVED");
                        i.putExtra("signatoryName", signatory);
                        i.putExtra("actualSignatureFilePath",signaturePath.getAbsolutePath());
                        i.putExtra("actualQuantity",qtyPumped);
                        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
                        // dismiss does not call onCancel, so a saved signature is never followed
                        // by a cancelled broadcast.
                        dismiss();
                    }
                    else
                    {
                        ((MainActivity)getActivity()).showToast(getString(R.string.invalidSignature));
                    }
                }
                else {
                    // we've got a falsey signatory name
                    uiName.setError(getString(R.string.invalidSignatoryName));
                    uiName.requestFocus();
                }
            }

        });

        if(((MainActivity)getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiQtyPumped);
            Utils.setSmallDeviceFocusHint(uiName);
        }

        return view;
    }

    /**
     * Returns whether the state was applied. true applies only when the quantity is non-empty and
     * parses as a double; it then disables the field, hides the checkbox and shows the signature
     * section. false always applies and reverses all of that.
     */
    private boolean setDetailsCompleted(boolean completed) {
         if(completed) {
             String qtyP = uiQtyPumped.getText().toString();
             if(qtyP.length()==0) {
                 uiQtyPumped.setError("Please enter the quantity pumped");
                 uiQtyPumped.requestFocus();
                 return false;
             }
             try {
                 // Parsing is only a validity check, and the value is discarded. The save handler
                 // parses the same text again.
                 Double.parseDouble(qtyP);
             } catch (Exception ex) {
                 uiQtyPumped.setError("The quantity pumped must be a number");
                 uiQtyPumped.requestFocus();
                 return false;
             }
         }

        uiQtyPumped.setEnabled(!completed);
        uiDetailsCompleted.setVisibility(completed?View.GONE:View.VISIBLE);
        uiSignatureSection.setVisibility(completed?View.VISIBLE:View.GONE);
        // Leaves the box unticked for its next showing. The listener ignores the resulting
        // unchecked event.
        if(!completed) uiDetailsCompleted.setChecked(false);
        return true;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if(getDialog()!=null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Builds a fresh receiver each call and stores it in localBroadcastReceiver, which onPause
     * unregisters.
     */
    private void registerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The filter admits only CLOSEDIALOGS, and cancelling routes through onCancel to
                // send the cancelled broadcast.
                if(action.equals("CLOSEDIALOGS"))
                {
                    getDialog().cancel();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intentFilter);
    }

}
