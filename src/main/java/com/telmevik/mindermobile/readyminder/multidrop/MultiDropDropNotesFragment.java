package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;

/**
 * Edits the driver's notes for a drop (DriverEnteredNotes), shown below the office's drop notes.
 * Save writes the notes onto the drop passed in and through the multi-drop controller.
 */
public class MultiDropDropNotesFragment extends DialogFragment {

    private MultiDropDropData mDropData;

    /**
     * The drop travels in the arguments. Until the arguments are parcelled it is the same object
     * as the drop fragment's, so that fragment sees the saved notes.
     */
    static MultiDropDropNotesFragment newInstance(MultiDropDropData dropData) {
        MultiDropDropNotesFragment fragment = new MultiDropDropNotesFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putParcelable("dropData", dropData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDropData = getArguments().getParcelable("dropData");
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        boolean isSmallDevice = ((MainActivity) getActivity()).isSmallDevice();
        setStyle(isSmallDevice ? STYLE_NO_TITLE : STYLE_NORMAL, getTheme());

        if (getDialog() != null) {
            getDialog().setTitle(R.string.rmDropNotesDialogTitle);
            if (getDialog().getWindow() != null && isSmallDevice) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multidrop_drop_notes, container, false);
        setStyleAndTitle();

        // The office's notes are read-only and hidden when there are none.
        TextView uiDropNotes = view.findViewById(R.id.drop_notes);
        if (Utils.stringHasValue(mDropData.DropNotes)) {
            uiDropNotes.setText(mDropData.DropNotes);
        } else {
            uiDropNotes.setVisibility(View.GONE);
        }

        final EditText uiNotes = view.findViewById(R.id.driver_entered_notes);
        uiNotes.setText(mDropData.DriverEnteredNotes);

        Button buttonCancel = view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button buttonSave = view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDropData.DriverEnteredNotes = uiNotes.getText().toString().trim();
                ((MainActivity) getActivity()).getMultiDropController().writeMultiDropDropToDatabase(mDropData);
                dismiss();
            }
        });

        if (((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiNotes);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog open when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
