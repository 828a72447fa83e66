/*
 * Shows a dialog that waits for an NFC tag to be scanned for one checklist item, then reports the
 * tag's UID as lowercase hex in a local TAGREAD broadcast that also carries the item. onResume
 * registers a receiver for TAGREADSUCCESSFULLY and handles an NFC intent that launched the
 * activity, unless it is already marked HANDLED. It also turns on foreground dispatch, and onPause
 * reverses both the receiver and the dispatch. The dialog closes itself only when
 * TAGREADSUCCESSFULLY arrives. In demo mode a simulate button publishes the item's Notes instead
 * of a real UID.
 */
package com.telmevik.mindermobile.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

public class VehicleCheckReadNFCTagFragment extends DialogFragment {
    /**
     * Replaced with a new instance on every onResume; onPause unregisters whichever one is
     * current, so the two calls must stay paired one to one.
     */
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Read from the arguments in onCreate and sent back with every TAGREAD broadcast, so the
     * listener can tell which item the scan belongs to.
     */
    private CoreCheckListItem mCheckListItem;

    static VehicleCheckReadNFCTagFragment newInstance(CoreCheckListItem checkListItem) {
        VehicleCheckReadNFCTagFragment f = new VehicleCheckReadNFCTagFragment();
        // Retaining keeps this fragment object, and so mCheckListItem, across activity recreation;
        // onDestroyView checks this flag.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("checkListItem", checkListItem);
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; a fragment created any other way has no
        // arguments and this call throws.
        mCheckListItem = getArguments().getParcelable("checkListItem");
        super.onCreate(savedInstanceState);
        setStyleAndTitle();
    }

    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
        final Intent intent = getActivity().getIntent();
        String action = "";
        // An intent without an action (the app's own restart intent, for one) leaves it "".
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }
        if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals((NfcAdapter.ACTION_TECH_DISCOVERED))) {
            // HandleIntent writes HANDLED onto this same activity intent, so resuming again
            // without a new intent does not publish the same tag twice.
            if (!intent.getBooleanExtra("HANDLED", false)) {
                HandleIntent(intent);
            }
        }
        final Activity activity = getActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            Log.i("NFC", "Enabling foreground dispatch");
            final NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (mAdapter != null) {
                final Intent i = new Intent(activity.getApplicationContext(), activity.getClass());
                final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0);
                final IntentFilter[] filters = new IntentFilter[2];
                filters[0] = new IntentFilter();
                filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
                filters[0].addCategory(Intent.CATEGORY_DEFAULT);
                filters[1] = new IntentFilter();
                filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                filters[1].addCategory(Intent.CATEGORY_DEFAULT);
                final String[][] techList = new String[3][1];
                techList[0][0] = NdefFormatable.class.getName();
                techList[1][0] = NfcA.class.getName();
                techList[2][0] = Ndef.class.getName();
                // Passing null filters and tech lists makes the foreground activity receive every
                // discovered tag, delivered through the pending intent that targets the host
                // activity's own class.
                mAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            }
        }
    }

    /**
     * Sent to local receivers only; the payload is the hex UID from a real scan, an empty string
     * when no UID could be read, or the item's Notes from the simulate button.
     */
    private void publishTagRead(String tagText) {
        Intent i = new Intent();
        i.setAction("TAGREAD");
        i.putExtra("CHECKLISTITEM", mCheckListItem);
        i.putExtra("PAYLOADTEXT", tagText);
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TAGREADSUCCESSFULLY");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action){
                    case "TAGREADSUCCESSFULLY":
                        // This is the only automatic way the dialog closes; a TAGREAD that is
                        // never answered with this action leaves it open.
                        getDialog().dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, filter);
    }

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
        final Activity activity = getActivity();
        final NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mAdapter != null) {
            android.util.Log.i("NFC", "Disabling foreground dispatch");
            // Foreground dispatch has to be switched off before the activity leaves the
            // foreground, which is why this sits in onPause next to the receiver removal.
            mAdapter.disableForegroundDispatch(activity);
        }
    }

    public void setStyleAndTitle() {
        setStyle(STYLE_NO_TITLE, getTheme());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =
                inflater.inflate(R.layout.dialog_vehicle_check_read_nfc_tag, container, false);

        this.setStyleAndTitle();

        Dialog dialog = getDialog();
        if (dialog != null && getDialog().getWindow() != null) {
            // A colour of 0 is fully transparent, so only the inflated layout shows. The no-title
            // feature is requested here because requestFeature has to happen before the dialog's
            // content is set.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View simulateButton = v.findViewById(R.id.simulate_tag);
        simulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishTagRead(mCheckListItem.Notes);
            }
        });

        // The host must be MainActivity; the simulate button appears only when its demoMode is
        // anything other than NONE.
        boolean demoMode = ((MainActivity)getActivity()).demoMode != MainActivity.DemoMode.NONE;
        simulateButton.setVisibility(demoMode ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops the dialog's teardown during recreation from
            // reporting a dismissal, so the retained fragment survives a rotation.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    private void HandleIntent(Intent intent) {
        String UID;
        try {
            byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            UID = new String();
            for (int i = 0; i < uid.length; i++) {
                // Each byte is masked to 0–255 and zero-padded to two hex digits. For example,
                // bytes {0x0A, -5} become "0a" + "fb" = "0afb".
                String uidpart = Integer.toHexString(0x0000000ff & uid[i]);
                if (uidpart.length() == 1)
                    uidpart = "0" + uidpart;
                UID += uidpart;
            }
        } catch (Exception e) {
            // An intent without EXTRA_ID leaves uid null and lands here, so an empty string is
            // still published.
            UID = "";
        }
        intent.putExtra("HANDLED", true);
        publishTagRead(UID);
    }

    }
