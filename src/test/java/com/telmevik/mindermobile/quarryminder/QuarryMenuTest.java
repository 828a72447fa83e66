/*
 * Checks two menu items inside an open quarry job: the text-size actions and the driver-notes
 * dialog. Text size is read from the Name view of the drop-off tab and compared with the change
 * kept in the settings database. The notes test checks that saved notes reach the in-memory job,
 * the upload and the dialog when it opens again.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DriverNotesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's items inside a quarry job: text size and driver notes. */
@RunWith(RobolectricTestRunner.class)
public class QuarryMenuTest extends QuarryDriverSteps {

    /**
     * Searches the fragment manager for a drop-off tab with a view and returns the Name view's
     * text size; it fails the test if no such tab is found.
     */
    private float dropoffNameSize() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof QuarryMinderTabDropoffFragment && f.getView() != null)
                return ((TextView) f.getView().findViewById(R.id.Name)).getTextSize();
        throw new AssertionError("no drop-off tab");
    }

    /**
     * The size change kept in the settings database, which outlasts a single job screen.
     */
    private float storedChange() {
        return QuarryMinderDatabaseHelper.getInstance(activity).getSettingsData().fontSizeChange;
    }

    @Test
    public void fontSizeChangesTheJobScreenAndIsKeptInTheSettings() {
        openJob("QA21TIP", "Alex", 5101);
        float normal = dropoffNameSize();
        chooseMenuItem(R.id.actionIncreaseFontSize);
        chooseMenuItem(R.id.actionIncreaseFontSize);
        // Each increase adds 2 to the size, so two steps give normal + 4; the single decrease
        // below confirms the step of 2.
        assertEquals(normal + 4, dropoffNameSize(), 0.01);
        // The database write is waited for, since the setting can lag behind the screen.
        waitFor("the stored setting", () -> storedChange() == 4);

        // Another job opened later takes the size as set.
        press("Back");
        // Job 5102 opens at the size already set, so the change is applied to any job screen, not
        // only the one that was open.
        tapJob(5102);
        assertEquals(normal + 4, dropoffNameSize(), 0.01);
        chooseMenuItem(R.id.actionDecreaseFontSize);
        assertEquals(normal + 2, dropoffNameSize(), 0.01);
        chooseMenuItem(R.id.actionResetFontSize);
        assertEquals(normal, dropoffNameSize(), 0.01);
        // Reset sets the size back to normal and the stored change back to 0.
        waitFor("the stored setting", () -> storedChange() == 0);
    }

    @Test
    public void driverNotesAreSavedWithTheJobAndUploaded() {
        openJob("QA21TIP", "Alex", 5101);
        // The job is accepted before the notes are written.
        press("Accept");
        chooseMenuItem(R.id.actionDriverNotes);
        DriverNotesFragment notes = dialogFragment(DriverNotesFragment.class);
        ((EditText) notes.getView().findViewById(R.id.notes)).setText("Gate code 4471, site closed at noon.");
        notes.getView().findViewById(R.id.button_save).performClick();
        idle();
        // Saving puts the notes on the job held in memory, and the update that carries them is
        // uploaded next.
        assertEquals("Gate code 4471, site closed at noon.", qm().getDeliveryList().getDeliveryById(5101).DriverNotes);
        uploaded(5101, p -> p.has("DriverNotes") && p.get("DriverNotes").getAsString().equals("Gate code 4471, site closed at noon."));

        // Opened again, the notes are there to change.
        chooseMenuItem(R.id.actionDriverNotes);
        notes = dialogFragment(DriverNotesFragment.class);
        // Opened again, the dialog is filled with the saved notes.
        assertEquals("Gate code 4471, site closed at noon.", ((EditText) notes.getView().findViewById(R.id.notes)).getText().toString());
    }
}
