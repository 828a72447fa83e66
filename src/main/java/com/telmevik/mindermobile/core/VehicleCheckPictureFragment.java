/*
 * A dialog that shows the picture stored for one check-list item. On a new check list it also
 * offers Delete and Replace, which only dismiss the dialog and broadcast their action with the
 * item number, so the host does the real work. Arguments, styling and retention follow the same
 * lifecycle as the notes dialog, and the host must be MainActivity.
 */
package com.telmevik.mindermobile.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

public class VehicleCheckPictureFragment extends DialogFragment {

    private int mItemNo;
    private String mImageBase64OrPath;
    private boolean mIsNewCheckList;

    /**
     * Arguments go in a Bundle so they survive the fragment being re-created; the instance is
     * retained across configuration changes.
     */
    static VehicleCheckPictureFragment newInstance(int itemNo, String imageBase64OrPath, boolean isNewCheckList) {
        VehicleCheckPictureFragment f = new VehicleCheckPictureFragment();
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt("itemNo", itemNo);
        args.putString("imageBase64OrPath", imageBase64OrPath);
        args.putBoolean("isNewCheckList", isNewCheckList);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.mItemNo = args.getInt("itemNo");
        this.mImageBase64OrPath = args.getString("imageBase64OrPath");
        this.mIsNewCheckList = args.getBoolean("isNewCheckList");

        // Only the style applies before the dialog exists; onResume later sets the title and
        // window size.
        setStyleAndTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle()
    {
        // Small devices get no title bar and a full-screen window.
        setStyle(((MainActivity)getActivity()).isSmallDevice() ?
                DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, getTheme());
        if(getDialog() != null) {
            getDialog().setTitle(R.string.dialogPictureTitle);
            if(getDialog().getWindow() != null && ((MainActivity)getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.dialog_vehicle_check_picture, container, false);

        setStyleAndTitle();

        ImageView uiImage = (ImageView) v.findViewById(R.id.image);
        TextView uiNoImageText = (TextView)v.findViewById(R.id.no_image_text);
        Button uiDelete = (Button)v.findViewById(R.id.button_delete);
        Button uiReplace  = (Button)v.findViewById(R.id.button_replace);

        // A non-null string is passed through ImageUtils.GetBitmapBase64StringDynamic, then
        // GetBitmapFromBase64String, and shown while the no-image text is hidden. A null string
        // hides the image view and leaves the text showing.
        if(this.mImageBase64OrPath != null) {
            uiNoImageText.setVisibility(View.GONE);
            uiImage.setImageBitmap(
                    ImageUtils.GetBitmapFromBase64String(
                            ImageUtils.GetBitmapBase64StringDynamic(this.mImageBase64OrPath))
            );
        }
        else
        {
            uiImage.setVisibility(View.GONE);
        }

        // Existing check lists only offer Close.
        if(!this.mIsNewCheckList)
        {
            uiDelete.setVisibility(View.GONE);
            uiReplace.setVisibility(View.GONE);
        }

        uiDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is dismissed before the broadcast; receivers tell Delete and Replace
                // apart by the action string, with itemNo identifying the item.
                dismiss();
                Intent i = new Intent();
                i.setAction("VEHICLECHECKPICTUREFRAGMENTDELETECLICKED");
                i.putExtra("itemNo", mItemNo);
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
            }
        });

        uiReplace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                Intent i = new Intent();
                // Uses the same extras as Delete, under a different action.
                i.setAction("VEHICLECHECKPICTUREFRAGMENTREPLACECLICKED");
                i.putExtra("itemNo", mItemNo);
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(i);
            }
        });

        Button uiClose =(Button)v.findViewById(R.id.button_close);
        uiClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Close sends no broadcast.
                dismiss();
            }
        });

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
