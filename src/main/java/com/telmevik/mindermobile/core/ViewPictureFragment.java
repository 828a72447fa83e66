/*
 * Shows one vehicle-check picture in a dialog and lets the user close it or ask for it to be
 * deleted or replaced. The picture arrives as a string argument that goes through two ImageUtils
 * calls to become a bitmap. When Utils.stringHasValue rejects the string, only a no-image message
 * and Close remain. Delete and Replace both dismiss the dialog and send a local broadcast with no
 * extras, so the listener must already know which picture is meant.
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

public class ViewPictureFragment extends DialogFragment {

    public static ViewPictureFragment newInstance(String imageBase64OrPath) {
        ViewPictureFragment f = new ViewPictureFragment();
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString("imageBase64OrPath", imageBase64OrPath);
        f.setArguments(args);
        return f;
    }

    /**
     * Set in onCreate from the arguments and used only in onCreateView to pick between the picture
     * layout and the no-image layout.
     */
    private String mImageBase64OrPath;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mImageBase64OrPath = getArguments().getString("imageBase64OrPath");
        setStyleAndTitle();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        // Called from onCreate before a dialog exists, so the title and full-screen layout only
        // take effect on the later calls from onCreateView and onResume.
        setStyle(((MainActivity) getActivity()).isSmallDevice() ? DialogFragment.STYLE_NO_TITLE : DialogFragment.STYLE_NORMAL, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle(R.string.dialogPictureTitle);
            if (getDialog().getWindow() != null && ((MainActivity) getActivity()).isSmallDevice()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =
                inflater.inflate(R.layout.dialog_vehicle_check_picture, container, false);

        this.setStyleAndTitle();

        final ImageView image = v.findViewById(R.id.image);
        final TextView noImageText = v.findViewById(R.id.no_image_text);
        final Button deleteButton = v.findViewById(R.id.button_delete);
        final Button replaceButton = v.findViewById(R.id.button_replace);

        if (Utils.stringHasValue(mImageBase64OrPath)) {
            noImageText.setVisibility(View.GONE);
            // The bitmap is rebuilt each time the view is created, for example after a rotation,
            // because only the string is kept in the retained fragment.
            image.setImageBitmap(ImageUtils.GetBitmapFromBase64String(ImageUtils.GetBitmapBase64StringDynamic(mImageBase64OrPath)));
        } else {
            // Without a picture there is nothing to delete or replace, so both buttons are hidden
            // along with the image view.
            image.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            replaceButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the broadcast is sent. The action string is the
                // only information carried, and it is what lets listeners tell Delete from
                // Replace.
                dismiss();
                Intent intent = new Intent();
                intent.setAction("VIEWPICTUREFRAGMENTDELETECLICKED");
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
            }
        });

        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent();
                intent.setAction("VIEWPICTUREFRAGMENTREPLACECLICKED");
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
            }
        });

        Button cancelButton = v.findViewById(R.id.button_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without any broadcast, so listeners are not told the picture was only
                // viewed.
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // The fragment is retained, so clearing the dismiss message keeps the dialog's
            // teardown during recreation from dismissing the fragment itself.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
