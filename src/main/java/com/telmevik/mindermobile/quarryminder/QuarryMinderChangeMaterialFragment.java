/*
 * Shows a dialog where the user picks a replacement product for a delivery, can attach a camera
 * photo, and then broadcasts the choice within the app. newInstance puts the delivery into the
 * arguments. onCreate reads it back together with the photo path, and onCreateView builds the
 * spinner, the photo controls and the buttons. mPhotoFilePath is shared by setPhotoOptions,
 * photoButtonClicked and onActivityResult: when empty there is no photo, otherwise it names the
 * captured file. Save sends a CHANGEMATERIALFRAGMENTSAVED broadcast with the chosen product id and
 * photo path, and a CLOSEDIALOGS broadcast received while the fragment is resumed cancels the
 * dialog.
 */
package com.telmevik.mindermobile.quarryminder;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.ImageUtils;
import com.telmevik.mindermobile.core.Utils;

import java.io.File;
import java.io.IOException;

public class QuarryMinderChangeMaterialFragment extends DialogFragment {

    /**
     * The delivery being edited, read from the arguments; its ProductId, ChangedToProductId,
     * AvailChangeProducts and MaterialChangePhoto decide what the dialog first shows.
     */
    private QuarryMinderDeliveryData mDelivery;
    private Button uiPhotoButton;
    private ImageView uiPhoto;
    /**
     * Absolute path of the photo file, or empty when there is no photo; it is saved across
     * recreation under the key "PhotoFilePath".
     */
    private String mPhotoFilePath;
    /**
     * Target size for the on-screen preview; onCreateView sets both from driverNotesImageWidth, so
     * the preview target is square.
     */
    private int targetPhotoWidth;
    private int targetPhotoHeight;
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so it only listens
     * while the fragment is resumed.
     */
    private BroadcastReceiver localBroadcastReceiver;


    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    final int REQUEST_IMAGE_CAPTURE = 1;

    static QuarryMinderChangeMaterialFragment newInstance(QuarryMinderDeliveryData delivery) {
        QuarryMinderChangeMaterialFragment f = new QuarryMinderChangeMaterialFragment();

        // Retaining the instance keeps fields such as mPhotoFilePath across configuration changes,
        // and onDestroyView checks this flag before clearing the dismiss message.
        f.setRetainInstance(true);

        // Supply args input
        Bundle args = new Bundle();
        // The delivery is passed as a Parcelable under "delivery" and rebuilt from the arguments
        // in onCreate.
        args.putParcelable("delivery",delivery);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelivery = getArguments().getParcelable("delivery");
        // A saved path takes priority over the delivery's stored photo, so a photo taken before
        // recreation is not replaced by the original value; a null stored photo becomes an empty
        // path.
        if (savedInstanceState != null)
            mPhotoFilePath = savedInstanceState.getString("PhotoFilePath", "");
        else
            mPhotoFilePath = mDelivery.MaterialChangePhoto == null ? "" : mDelivery.MaterialChangePhoto;
        // setStyle only affects a dialog created afterwards, so it is applied here before the
        // dialog exists, and the later calls also update the title and window of a live dialog.
        setStyleAndTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("PhotoFilePath", mPhotoFilePath);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so each resume/pause cycle adds and removes
        // exactly one receiver.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        setStyleAndTitle();
    }

    public void setStyleAndTitle() {
        MainActivity mainActivity = (MainActivity) getActivity();

        // Small devices get no title bar and, further down, a window stretched to fill the screen.
        setStyle(mainActivity.isSmallDevice() ? STYLE_NO_TITLE : STYLE_NORMAL, getTheme());
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(R.string.ChangeMaterialButtonLabel);
            if (dialog.getWindow() != null && mainActivity.isSmallDevice())
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Tapping outside does not close the dialog; Cancel and Save are the intended ways
            // out.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_quarryminder_changematerial, container, false);

        setStyleAndTitle();

        // Setup Spinner
        Spinner productSpinner = (Spinner) view.findViewById(R.id.product_change_spinner);
        // The adapter wraps AvailChangeProducts itself, so spinner positions follow that list's
        // order.
        final SpinnerAdapter adapter = new SpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, mDelivery.AvailChangeProducts);
        adapter.setDropDownViewResource(R.layout.dialog_quarryminder_changematerial_spinner_item);
        productSpinner.setAdapter(adapter);

        TextView textView = (TextView) view.findViewById(R.id.current_material_description);
        textView.setText(mDelivery.Product);

        // Preselects the product the delivery was already changed to if it is in the list,
        // otherwise the delivery's own product; for example, a ChangedToProductId of 0 means no
        // earlier change, so ProductId is looked up. If neither is found, the spinner keeps its
        // first entry.
        QuarryMinderChangeProductData changedProduct = null;
        if (mDelivery.ChangedToProductId != 0)
            changedProduct = mDelivery.AvailChangeProducts.getItemWithId(mDelivery.ChangedToProductId);
        int currentProductId = changedProduct != null ? changedProduct.Id : mDelivery.ProductId;
        QuarryMinderChangeProductData currentProduct = mDelivery.AvailChangeProducts.getItemWithId(currentProductId);
        if (currentProduct != null)
            productSpinner.setSelection(adapter.getPosition(currentProduct));

        // Show Photo, get existing if changed already
        uiPhotoButton = (Button) view.findViewById(R.id.button_add_photo);
        uiPhoto = (ImageView) view.findViewById(R.id.photo);

        // Get the dimensions of the View
        targetPhotoWidth = (int) getResources().getDimension(R.dimen.driverNotesImageWidth);
        targetPhotoHeight = targetPhotoWidth;

        // Must run after uiPhotoButton, uiPhoto and the target size are set, because it uses all
        // of them.
        setPhotoOptions();
        uiPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoButtonClicked();
            }
        });


        // Setup Cancel Button
        Button button = (Button) view.findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Setup Save Button
        button = (Button) view.findViewById(R.id.button_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected Id is always sent, even when it equals the original product, but
                // CheckedLoad is added only when the product differs, so receivers get no
                // CheckedLoad extra for an unchanged material; the photo path may be empty.
                QuarryMinderChangeProductData item = (QuarryMinderChangeProductData) productSpinner.getSelectedItem();
                Intent intent = new Intent();
                intent.setAction("CHANGEMATERIALFRAGMENTSAVED");
                intent.putExtra("ChangedToProductId", item.Id);
                // If not the default product then check the load
                if (item.Id != mDelivery.ProductId)
                    intent.putExtra("CheckedLoad",true);
                intent.putExtra("PhotoFilePath", mPhotoFilePath);
                // Sent through the local broadcast manager, so only receivers in this app that
                // registered for the action get it.
                LocalBroadcastManager.getInstance(getActivity().getBaseContext()).sendBroadcast(intent);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message stops the dialog's teardown
        // during recreation from being reported back as a dismissal of the fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    private void setPhotoOptions() {
        // A file with content gets a scaled preview and a Remove button; a missing or zero-length
        // file is deleted, the path is cleared and the Take button is shown.
        File file = new File(mPhotoFilePath);
        if (file.length() > 0) {
            uiPhotoButton.setText("Remove Photo");
            ImageUtils.BitmapOptions bitmapOptions = new ImageUtils.BitmapOptions();
            bitmapOptions.TargetWidth = targetPhotoWidth;
            bitmapOptions.TargetHeight = targetPhotoHeight;
            // The image is scaled toward the preview target size and then decoded into a Bitmap
            // for the ImageView.
            byte[] byteArray = ImageUtils.GetImageFromPathname(mPhotoFilePath, bitmapOptions);
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            uiPhoto.setImageBitmap(bitmap);
            uiPhoto.setVisibility(View.VISIBLE);
        } else {
            file.delete();  // If there is something there get rid of it
            mPhotoFilePath = "";
            uiPhotoButton.setText("Take Photo");
            uiPhoto.setVisibility(View.GONE);
        }
    }


    private void photoButtonClicked() {
        // The button toggles: with no photo path it launches the camera, otherwise it drops the
        // current photo and refreshes the controls.
        if (!Utils.stringHasValue(mPhotoFilePath)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // On IOException photoFile stays null, and the click does nothing.
                    photoFile = ImageUtils.CreateImageFile(getContext());
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The path is set before the camera starts, so onActivityResult knows where
                    // the image was written, and onSaveInstanceState keeps it if the fragment is
                    // recreated meanwhile.
                    mPhotoFilePath = photoFile.getAbsolutePath();

                    Uri photoURI;
                    // From API 23 a FileProvider content URI is used instead of a file URI; the
                    // authority string must match the provider the app declares.
                    if (Build.VERSION.SDK_INT >= 23) {
                        photoURI = FileProvider.getUriForFile(getContext(),
                                "com.telmevik.mindermobile.fileprovider",
                                photoFile);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }

                    intent.putExtra("return-data", false);
                    // EXTRA_OUTPUT makes the camera app write the full image into photoFile rather
                    // than return a small bitmap.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            mPhotoFilePath = "";
            setPhotoOptions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            File file = new File(mPhotoFilePath);
            // A zero-length file means the camera saved nothing, so it is handled as if there were
            // no photo.
            if (file.length() == 0) {
                file.delete();  // If there is something there get rid of it
                mPhotoFilePath = "";
            } else {
                // Reduce the size of the file
                ImageUtils.BitmapOptions bitmapOptions = new ImageUtils.BitmapOptions();
                // Asks ReduceFileSize to bring the capture down toward 1024 x 768 and 50 KB, in
                // place at the same path.
                bitmapOptions.MaxFileSizeKB = 50;
                bitmapOptions.TargetWidth = 1024;
                bitmapOptions.TargetHeight = 768;
                ImageUtils.ReduceFileSize(mPhotoFilePath, bitmapOptions);
            }
            // Refreshes the button text and preview from whatever path remains.
            setPhotoOptions();
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The camera was cancelled, so discard the file created for it.
            new File(mPhotoFilePath).delete();
            mPhotoFilePath = "";
            // Any non-OK camera result, such as a cancel, leaves the dialog in its no-photo state.
            setPhotoOptions();
        }
    }

    /**
     * Handles only the CLOSEDIALOGS action; any other action passing the filter would fall through
     * the switch unhandled.
     */
    private void registerReceiver() {
        // Register to receive "CLOSEDIALOGS" messages.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSEDIALOGS");

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "CLOSEDIALOGS": {
                        Dialog dialog = getDialog();
                        dialog.cancel();
                        break;
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(
                localBroadcastReceiver,
                intentFilter);
    }

    /**
     * Shows each product's Description instead of the Id|Description|EWCCode text that
     * ArrayAdapter would otherwise take from toString.
     */
    public class SpinnerAdapter extends ArrayAdapter<QuarryMinderChangeProductData> {
        SpinnerAdapter(Context context, int resource, QuarryMinderChangeProductListData objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Reuses the recycled view when one is passed in; otherwise it inflates the
            // closed-spinner layout.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_quarryminder_changematerial_spinner, viewGroup, false);

            QuarryMinderChangeProductData item = getItem(position);

            if (item != null) {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(item.Description);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup viewgroup) {
            // Drop-down rows inflate the separate item layout, the same one given to
            // setDropDownViewResource, and fill its text1 with the Description.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_quarryminder_changematerial_spinner_item, viewgroup, false);

            QuarryMinderChangeProductData item = getItem(position);

            if (item != null) {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(item.Description);
            }
            return view;
        }
    }
    private void setPic() {


    }
}
