/*
 * A dialog that shows the note for one check-list item and, on a new check list, lets the user
 * edit and save it. newInstance packs the item number, note text and new-list flag into the
 * arguments, and onCreate reads them back. Save dismisses the dialog and sends a local broadcast
 * with the item number and text, so the host updates the item. The host activity must be
 * MainActivity, because styling casts to it, and the fragment is kept across configuration
 * changes.
 */
package com.telmevik.mindermobile.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

public class VehicleCheckNoteFragment extends DialogFragment {

    private int mItemNo;
    private String mNote;
    private boolean mIsNewCheckList;

    /**
     * Arguments go in a Bundle so they survive the fragment being re-created; setRetainInstance
     * keeps the same instance across configuration changes.
     */
    static VehicleCheckNoteFragment newInstance(int itemNo, String note, boolean isNewCheckList) {
        VehicleCheckNoteFragment f = new VehicleCheckNoteFragment();
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt("itemNo", itemNo);
        args.putString("note", note);
        args.putBoolean("isNewCheckList", isNewCheckList);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments only has these keys when the fragment was made through newInstance.
        Bundle args = getArguments();
        this.mItemNo = args.getInt("itemNo");
        this.mNote = args.getString("note");
        this.mIsNewCheckList = args.getBoolean("isNewCheckList");

        // No dialog exists yet at this point, so only setStyle takes effect here; setStyle must
        // run before the dialog is created.
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume, so the title and window size are applied here.
        setStyleAndTitle();
    }

    public void setStyleAndTitle()
    {
        // On small devices there is no title bar and the window fills the screen both ways;
        // elsewhere the normal titled style is used.
        setStyle(((MainActivity)getActivity()).isSmallDevice() ?
                DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, getTheme());
        if(getDialog() != null) {
            getDialog().setTitle(R.string.dialogNotesTitle);
            if(getDialog().getWindow() != null && ((MainActivity)getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.dialog_vehicle_check_notes, container, false);

        setStyleAndTitle();

        final EditText uiNotes = (EditText) v.findViewById(R.id.notes);
        // A null note leaves whatever text the layout starts with.
        if(this.mNote != null) {
            uiNotes.setText(this.mNote);
        }

        Button uiCancel = (Button) v.findViewById(R.id.button_cancel);
        uiCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        Button uiSave = (Button)v.findViewById(R.id.button_save);
        uiSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The text is read before dismiss runs.
                String notes = uiNotes.getText().toString();

                dismiss();

                Intent i = new Intent();
                // The action string must match the receiver's filter; itemNo is an int and note is
                // a String, which may be empty.
                i.setAction("VEHICLECHECKNOTESAVED");
                i.putExtra("itemNo", mItemNo);
                i.putExtra("note", notes);
                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);

            }
        });
        
        // Existing check lists are read-only: Save is hidden and the field takes no input, so only
        // Cancel remains.
        if(!this.mIsNewCheckList) {
            uiSave.setVisibility(View.GONE);
            uiNotes.setEnabled(false);
            uiNotes.setImeOptions(EditorInfo.IME_NULL);
            uiNotes.setInputType(EditorInfo.TYPE_NULL);
        }

        if(((MainActivity)getActivity()).isSmallDevice()) {
            // Lets the keyboard use its full-screen editor on small devices.
            Utils.setSmallDeviceFocusHint(uiNotes);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
