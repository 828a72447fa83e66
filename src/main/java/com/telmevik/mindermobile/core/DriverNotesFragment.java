/*
 * Dialog for editing a driver's note and optionally one photo. It starts from the note and photo
 * path in its arguments and shows a preview whenever the photo file has content. Taking a photo
 * has the camera app write to a new file, which is then reduced in size or, if empty, deleted.
 * Save dismisses the dialog and sends a local DRIVERNOTESFRAGMENTSAVED broadcast with the note and
 * path; while resumed, a CLOSEDIALOGS broadcast cancels it.
 */
package com.telmevik.mindermobile.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

import java.io.File;
import java.io.IOException;

public class DriverNotesFragment extends DialogFragment {

    private ImageView uiPhoto;
    private Button uiPhotoButton;

    /**
     * Absolute photo path, or empty for no photo; an empty path gives a file length of 0, which
     * setPhotoOptions treats as no photo.
     */
    private String mPhotoFilePath;
    private int targetPhotoWidth;
    private int targetPhotoHeight;
    private final int REQUEST_IMAGE_CAPTURE = 1;

    private String mNotes;

    private BroadcastReceiver localBroadcastReceiver;

    public static DriverNotesFragment newInstance(String notes, String photoFilePath) {
        DriverNotesFragment f = new DriverNotesFragment();
        // Retaining the instance keeps fields such as the photo path when the activity is
        // re-created for a configuration change.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString("Note", notes);
        args.putString("PhotoFilePath", photoFilePath);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state restores only the photo path; the note is read from arguments only on a
        // first creation.
        if (savedInstanceState != null) {
            mPhotoFilePath = savedInstanceState.getString("PhotoFilePath", "");
        } else {
            Bundle args = getArguments();
            mNotes = args.getString("Note", "");
            mPhotoFilePath = args.getString("PhotoFilePath", "");
        }
        setStyleAndTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is live only between resume and
        // pause.
        LocalBroadcastManager.getInstance(this.getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }

    /**
     * Chooses a title-less style on small devices and the normal style otherwise; once a dialog
     * exists it sets the title and, on small devices, stretches the window to fill the screen. It
     * runs from onCreate, onCreateView and onResume because the dialog and its window appear only
     * at later stages.
     */
    public void setStyleAndTitle() {
        int style;
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.isSmallDevice()) {
            style = STYLE_NO_TITLE;
        } else {
            style = STYLE_NORMAL;
        }
        setStyle(style, getTheme());
        if (getDialog() != null) {
            getDialog().setTitle("Driver Notes");
            if (getDialog().getWindow() != null) {
                if (mainActivity.isSmallDevice())
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (((MainActivity) getActivity()).isSmallDevice()) {
            // requestFeature must run before the dialog's content is set, which is why it precedes
            // inflating the layout.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View v = inflater.inflate(R.layout.dialog_driver_notes, container, false);
        setStyleAndTitle();

        final EditText uiNotes = (EditText) v.findViewById(R.id.notes);
        if (mNotes != null) uiNotes.setText(mNotes);

        uiPhotoButton = (Button) v.findViewById(R.id.button_add_photo);
        uiPhoto = (ImageView) v.findViewById(R.id.photo);
        // The preview is a square of the configured dimension, used by setPhotoOptions when
        // loading the image.
        int dim = (int) getResources().getDimension(R.dimen.driverNotesImageWidth);
        this.targetPhotoHeight = dim;
        this.targetPhotoWidth = dim;
        setPhotoOptions();
        uiPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoButtonClicked();
            }
        });

        Button cancel = (Button) v.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button save = (Button) v.findViewById(R.id.button_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notes = uiNotes.getText().toString();
                dismiss();
                Intent intent = new Intent();
                intent.setAction("DRIVERNOTESFRAGMENTSAVED");
                // Listeners receive the typed text and the current photo path, empty when no photo
                // is kept.
                intent.putExtra("Notes", notes);
                intent.putExtra("PhotoFilePath", mPhotoFilePath);
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
            }
        });

        if (((MainActivity) getActivity()).isSmallDevice()) {
            Utils.setSmallDeviceFocusHint(uiNotes);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment the dismiss message is cleared so destroying the view on a
        // configuration change does not dismiss the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * With a non-empty file it loads a preview and offers Remove Photo; otherwise it deletes the
     * file, clears the path and offers Take Photo.
     */
    private void setPhotoOptions() {
        File file = new File(this.mPhotoFilePath);
        if (file.length() > 0) {
            uiPhotoButton.setText("Remove Photo");
            ImageUtils.BitmapOptions bitmapOptions = new ImageUtils.BitmapOptions();
            bitmapOptions.TargetWidth = this.targetPhotoWidth;
            bitmapOptions.TargetHeight = this.targetPhotoHeight;
            byte[] imageBytes = ImageUtils.GetImageFromPathname(mPhotoFilePath, bitmapOptions);
            Bitmap photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            uiPhoto.setImageBitmap(photo);
            uiPhoto.setVisibility(View.VISIBLE);
        } else {
            file.delete();
            this.mPhotoFilePath = "";
            uiPhotoButton.setText("Take Photo");
            uiPhoto.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save any user interface state information which is not contained in a driver notes object, but is used by this form
        outState.putString("PhotoFilePath", mPhotoFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * With no photo it launches the camera to write into a new file; with one it clears the path
     * and lets setPhotoOptions reset the view.
     */
    private void photoButtonClicked() {
        if (!Utils.stringHasValue(mPhotoFilePath)) {
            // user wants to take a photo
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens if no app handles image capture, or, below, if the file could not be
            // created.
            if (photoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = ImageUtils.CreateImageFile(getContext());
                } catch (IOException e) {
                    // handled by photoFile being null below
                }
                if (photoFile != null) {
                    // The path is set before launching so the result handler and saved state refer
                    // to the file the camera will write.
                    this.mPhotoFilePath = photoFile.getAbsolutePath();
                    // From Android M a FileProvider content URI is used, older versions get a
                    // plain file URI; the authority must match a provider declared for the app.
                    Uri photoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            FileProvider.getUriForFile(getContext(), "com.telmevik.mindermobile.fileprovider", photoFile)
                            : Uri.fromFile(photoFile);
                    photoIntent.putExtra("return-data", false);
                    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(photoIntent, REQUEST_IMAGE_CAPTURE);
                }
            }

        } else {
            // User wants to remove photo
            this.mPhotoFilePath = "";
            setPhotoOptions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On success an empty file is deleted and forgotten; otherwise ReduceFileSize gets a 1024
        // by 768 target and a 50 KB cap before the preview refreshes.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            File file = new File(this.mPhotoFilePath);
            if (file.length() == 0) {
                file.delete();
                this.mPhotoFilePath = "";
            } else {
                ImageUtils.BitmapOptions bitmapOptions = new ImageUtils.BitmapOptions();
                bitmapOptions.MaxFileSizeKB = 50;
                bitmapOptions.TargetWidth = 1024;
                bitmapOptions.TargetHeight = 768;
                ImageUtils.ReduceFileSize(this.mPhotoFilePath, bitmapOptions);
            }
            setPhotoOptions();
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // A cancelled capture leaves the empty file made for it; this drops it and its path.
            setPhotoOptions();
        }
    }

    /**
     * Builds a fresh receiver on each resume that cancels this dialog on CLOSEDIALOGS, registered
     * with the same LocalBroadcastManager that onPause unregisters from.
     */
    private void registerReceiver() {
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction("CLOSEDIALOGS");
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case ("CLOSEDIALOGS"):
                        getDialog().cancel();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this.getActivity().getBaseContext()).registerReceiver((localBroadcastReceiver), filter);
    }

}
