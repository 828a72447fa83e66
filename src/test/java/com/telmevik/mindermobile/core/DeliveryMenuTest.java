/*
 * Both tests log in with the pump truck, check that a menu item is hidden on the delivery list and
 * shown once a delivery is open, then use it. The notes test toggles the photo button through
 * take, remove, a cancelled camera and a second take, then saves and finds the notes and photo in
 * the delivery upload. The font test changes the size through the menu and checks both the
 * customer name's text size and the value stored in the pump settings table.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.pump.PumpDatabaseHelper;
import com.telmevik.mindermobile.pump.PumpDeliveryListFragment;
import com.telmevik.mindermobile.pump.PumpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Menu jobs offered inside a delivery: driver notes with a photo, font size in a pump job. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryMenuTest extends CoreJobTestBase {

    @Test
    public void driverNotesWithAPhotoAreSavedOnTheDeliveryAndUploaded() {
        logIn("PU19BOM", "Alex");
        View list = waitForPanel(PumpDeliveryListFragment.class).getView();
        // The same MenuItem is checked before and after opening the delivery, so the toolbar's own
        // item must change visibility.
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
        takePhoto(photo::performClick);
        assertEquals("Remove Photo", photo.getText().toString());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A second click on the button removes the photo: the label goes back and the preview is
        // GONE, not just INVISIBLE.
        photo.performClick();
        assertEquals("Take Photo", photo.getText().toString());
        assertEquals(View.GONE, preview.getVisibility());
        // With no photo held, the click starts the camera for a result, which is answered as
        // cancelled with no data.
        photo.performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        // The result is delivered only once the main looper runs, so the label is checked after
        // idling.
        idle();
        assertEquals("Take Photo", photo.getText().toString());
        // A photo is taken again so the saved notes carry one for the upload check.
        takePhoto(photo::performClick);
        dialog.findViewById(R.id.button_save).performClick();
        idle();

        // The upload is picked by its notes text, not its id, so the id is asserted separately.
        JsonObject update = uploaded("/api/Pump/UpdateDelivery", u -> u.get("DriverNotes").getAsString().equals("Hose split at 10:20"));
        assertEquals(6101, update.get("DeliveryId").getAsInt());
        assertTrue("the photo travels as a base64 JPEG", update.get("DriverNotesPhoto").getAsString().startsWith("/9j/"));
    }

    @Test
    public void fontSizeMenuChangesThePumpJobTabTextAndIsKept() {
        logIn("PU19BOM", "Alex");
        View list = waitForPanel(PumpDeliveryListFragment.class).getView();
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertFalse("not offered outside a delivery", menu.findItem(R.id.actionIncreaseFontSize).isVisible());
        openFirstDelivery(list);
        waitForPanel(PumpFragment.class);
        assertTrue(menu.findItem(R.id.actionIncreaseFontSize).isVisible());
        TextView name = view(R.id.customer_name);
        // The base size is read before any change, so both asserts compare against it.
        float normal = name.getTextSize();

        chooseMenuItem(R.id.actionIncreaseFontSize);
        chooseMenuItem(R.id.actionIncreaseFontSize);
        // Two increases add 4 to the text size, so each step is 2, with a 0.01 tolerance for float
        // rounding.
        assertEquals(normal + 4, name.getTextSize(), 0.01);
        // The stored value is written in the background, so it is waited for, not asserted at
        // once.
        waitFor("the stored size", () -> storedFontSizeChange() == 4);
        chooseMenuItem(R.id.actionResetFontSize);
        assertEquals(normal, name.getTextSize(), 0.01);
        waitFor("the stored reset", () -> storedFontSizeChange() == 0);
    }

    /**
     * Reads FontSizeChange from the first settings row; with no row it gives -1, which neither
     * wait accepts. The cursor closes through try-with-resources.
     */
    private float storedFontSizeChange() {
        try (Cursor c = PumpDatabaseHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT FontSizeChange FROM PumpSettings", null)) {
            return c.moveToFirst() ? c.getFloat(0) : -1;
        }
    }
}
