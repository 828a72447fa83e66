package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.pump.PumpDeliveryListFragment;
import com.telmevik.mindermobile.pump.PumpFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDatabaseHelper;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Menu jobs offered inside a delivery: driver notes with a photo, font size. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryMenuTest extends CoreJobTestBase {

    @Test
    public void driverNotesWithAPhotoAreSavedOnTheDeliveryAndUploaded() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        logIn("PU19BOM", "Alex");
        View list = waitForPanel(PumpDeliveryListFragment.class).getView();
        MenuItem driverNotes = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.actionDriverNotes);
        assertFalse("offered only in a delivery", driverNotes.isVisible());
        openFirstDelivery(list);
        waitForPanel(PumpFragment.class);
        assertTrue(driverNotes.isVisible());

        chooseMenuItem(R.id.actionDriverNotes);
        View dialog = dialogFragment(DriverNotesFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.notes)).setText("Hose split at 10:20");
        Button photo = dialog.findViewById(R.id.button_add_photo);
        View preview = dialog.findViewById(R.id.photo);
        takePhoto(photo);
        assertEquals("Remove Photo", photo.getText().toString());
        assertEquals(View.VISIBLE, preview.getVisibility());
        photo.performClick();
        assertEquals("Take Photo", photo.getText().toString());
        assertEquals(View.GONE, preview.getVisibility());
        photo.performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Take Photo", photo.getText().toString());
        takePhoto(photo);
        dialog.findViewById(R.id.button_save).performClick();
        idle();

        uploadUntil("the notes upload", () -> server.posted("/api/Pump/UpdateDelivery").stream()
                .anyMatch(u -> u.get("DriverNotes").getAsString().equals("Hose split at 10:20")));
        JsonObject update = server.posted("/api/Pump/UpdateDelivery").stream()
                .filter(u -> u.get("DriverNotes").getAsString().equals("Hose split at 10:20")).findFirst().get();
        assertEquals(6101, update.get("DeliveryId").getAsInt());
        assertTrue("the photo travels as a base64 JPEG", update.get("DriverNotesPhoto").getAsString().startsWith("/9j/"));
    }

    @Test
    public void fontSizeMenuChangesTheQuarryMinderDeliveryTextAndIsKept() {
        logIn("QA21TIP", "Alex");
        View list = waitForPanel(QuarryMinderDeliveryListFragment.class).getView();
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertFalse("not offered outside a delivery", menu.findItem(R.id.actionIncreaseFontSize).isVisible());
        openFirstDelivery(list);
        waitForPanel(QuarryMinderFragment.class);
        assertTrue(menu.findItem(R.id.actionIncreaseFontSize).isVisible());
        TextView name = view(R.id.Name);
        float normal = name.getTextSize();

        chooseMenuItem(R.id.actionIncreaseFontSize);
        chooseMenuItem(R.id.actionIncreaseFontSize);
        assertEquals(normal + 4, name.getTextSize(), 0.01);
        waitFor("the stored size", () -> storedFontSizeChange() == 4);
        chooseMenuItem(R.id.actionDecreaseFontSize);
        assertEquals(normal + 2, name.getTextSize(), 0.01);
        chooseMenuItem(R.id.actionResetFontSize);
        assertEquals(normal, name.getTextSize(), 0.01);
        waitFor("the stored reset", () -> storedFontSizeChange() == 0);
    }

    private float storedFontSizeChange() {
        try (Cursor c = QuarryMinderDatabaseHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT FontSizeChange FROM QuarryMinderSettings", null)) {
            return c.moveToFirst() ? c.getFloat(0) : -1;
        }
    }

    /** Presses Take Photo; the camera app writes a small picture to the file it was given and answers OK. */
    private void takePhoto(Button photoButton) throws Exception {
        photoButton.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera app is started", camera);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
    }
}
