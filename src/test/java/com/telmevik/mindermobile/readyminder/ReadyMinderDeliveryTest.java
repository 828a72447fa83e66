/*
 * Runs ReadyMinder tickets end to end under Robolectric. The tests cover log-in, the ticket poll,
 * each status button with its Yes confirmation, the health and safety, delivery and rejection
 * signature dialogs, driver notes and printing. They drive the screen through the ReadyMinderJobs
 * helpers and check both what the screen shows and the UpdateDelivery posts the server receives,
 * matched by ScheduleId and a field the step adds. The trucks differ: RM20MIX has health and
 * safety on and no printer, RM31MIX starts with no ticket, and RM123 runs a demo ticket. The last
 * group checks overlapping uploads, a ticket served again and form validation.
 */
package com.telmevik.mindermobile.readyminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DriverNotesFragment;
import com.telmevik.mindermobile.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The single-drop ReadyMinder jobs, run from log-in on the sample trucks as a driver runs them. */
@RunWith(RobolectricTestRunner.class)
public class ReadyMinderDeliveryTest extends ReadyMinderJobs {

    @Test
    public void truckWithoutATicketWaitsUntilTheOfficeAddsOne() {
        logIn("RM31MIX", "Alex");
        waitForPanel(ReadyMinderFragment.class);
        // The first CheckForDelivery finds nothing, and finishBackgroundTasks lets that answer
        // reach the screen before its sections are checked.
        waitFor("the first check", () -> server.posted("/api/ReadyMinder/CheckForDelivery").size() == 1);
        finishBackgroundTasks();
        assertTrue(shown(R.id.waiting_for_delivery));
        assertFalse(shown(R.id.delivery_section));

        // Once the office adds ticket 7301, the next 60-second poll shows it as T-7301, the number
        // ticket() builds from the schedule id.
        server.addDelivery("RM31MIX", ticket(7301, "Ann Lee"));
        pollForTicket();
        assertEquals("T-7301", text(R.id.current_ticket));
        assertFalse(shown(R.id.waiting_for_delivery));
        // A new ticket starts as Pending, with Left plant as its next step.
        assertEquals("Pending", text(R.id.delivery_status));
        assertEquals("Left plant", text(R.id.button_next));
    }

    @Test
    public void ticketShowsItsDeliveryAndProductTabs() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        assertEquals("Brookton Homes Ltd", text(R.id.customer_name));
        // Address lines are joined by newlines, and the contact reads as the name followed by the
        // phone number in spaced brackets.
        assertEquals("Plot 14, Meadow Way\nBrookton\nZZ3 7MB", text(R.id.site_address));
        assertEquals("Dan Hughes ( 01632 960211 )", text(R.id.site_contact));
        assertEquals("T-7101", text(R.id.ticket_number));
        assertEquals("Use the Meadow Way gate.", text(R.id.delivery_notes));

        TabLayout tabs = view(R.id.tabs);
        // The second tab is Product; selecting it and then idling lays out its fields before they
        // are read.
        assertEquals("Product", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        idle();
        assertEquals("8.0", text(R.id.qty_this_load));
        assertEquals("8.0", text(R.id.qty_cumulative));
        assertEquals("24.0", text(R.id.qty_ordered));
        assertEquals("C32/40", text(R.id.grade));
        assertEquals("20mm", text(R.id.aggregate_size));
        assertEquals("S3", text(R.id.slump_class));
        assertEquals("100", text(R.id.slump));
        assertEquals("Plasticiser", text(R.id.design_chemical));
        assertEquals("Retarder", text(R.id.admix1));
        // Rows with nothing to show, here a second admix and a pump, are hidden.
        assertFalse(shown(R.id.row_admix2));
        assertFalse(shown(R.id.row_pump));
    }

    @Test
    public void ticketRunsFromLeftPlantToArrivedAtPlantThenTheNextTicketComes() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        assertEquals("Pending", text(R.id.delivery_status));

        // Each step is confirmed with Yes, and the time it shows on screen must match the HH:mm of
        // the time the server received.
        confirm(R.id.button_next);                                      // Left plant
        assertEquals("On Route", text(R.id.delivery_status));
        assertEquals(text(R.id.time_left_plant), time(uploaded(7101, "TimeLeftPlant"), "TimeLeftPlant"));

        // After leaving the plant, the second button becomes the arrival step.
        assertEquals("Arrive at site", text(R.id.button_function));
        confirm(R.id.button_function);
        assertEquals("On Site", text(R.id.delivery_status));
        assertEquals(text(R.id.time_arrived_on_site), time(uploaded(7101, "TimeArrivedOnSite"), "TimeArrivedOnSite"));

        // Health and safety is on for this truck: its form comes first, named for the site contact.
        assertEquals("Get signature", text(R.id.button_next));
        // Opening the form needs only a click, not a Yes.
        click(R.id.button_next);
        DialogFragment form = dialog();
        assertTrue(form instanceof ReadyMinderHealthAndSafetyFragment);
        // The form's name field starts filled with the site contact.
        assertEquals("Dan Hughes", ((EditText) form.getView().findViewById(R.id.name_signature)).getText().toString());
        draw(form);
        press(form, R.id.button_save);
        JsonObject signed = uploaded(7101, "NameSignatureHealthAndSafety");
        assertEquals("Dan Hughes", signed.get("NameSignatureHealthAndSafety").getAsString());
        assertTrue(signed.get("SignatureHealthAndSafety").getAsString().length() > 100);  // the drawn image

        confirm(R.id.button_next);                                      // Begin unload
        assertEquals(text(R.id.time_begin_unload), time(uploaded(7101, "TimeBeginUnload"), "TimeBeginUnload"));
        confirm(R.id.button_next);                                      // End unload
        // After unloading, the status reads On Site Unloaded.
        assertEquals("On Site Unloaded", text(R.id.delivery_status));
        assertEquals(text(R.id.time_end_unload), time(uploaded(7101, "TimeEndUnload"), "TimeEndUnload"));

        // The customer signs for the load with what came back and the water added.
        assertFalse(shown(R.id.button_next));
        click(R.id.button_function);
        DialogFragment note = dialog();
        // The delivery note repeats the arrival time from the main screen.
        assertEquals(text(R.id.time_arrived_on_site), ((TextView) note.getView().findViewById(R.id.time_arrived)).getText().toString());
        typeIn(note, R.id.returned_volume, "1.5");
        typeIn(note, R.id.water_added, "20");
        ((CheckBox) note.getView().findViewById(R.id.water_authorised)).setChecked(true);
        draw(note);
        press(note, R.id.button_save);
        JsonObject delivered = uploaded(7101, "NameSignatureDelivery");
        // The returned volume, the water added and its authorisation reach the server exactly as
        // typed, checked with zero tolerance.
        assertEquals(1.5, delivered.get("ReturnedConcreteCum").getAsDouble(), 0);
        assertEquals(20, delivered.get("WaterAddedLitres").getAsDouble(), 0);
        assertTrue(delivered.get("WaterAddedAuthorised").getAsBoolean());
        assertEquals("Dan Hughes", delivered.get("NameSignatureDelivery").getAsString());
        // This truck has no printer, so no delivery note is offered.
        assertFalse(shown(R.id.button_function));

        confirm(R.id.button_next);                                      // Left site
        // Leaving the site puts the ticket On Return, with Arrived at plant as the next step.
        assertEquals("On Return", text(R.id.delivery_status));
        assertEquals(text(R.id.time_left_site), time(uploaded(7101, "TimeLeftSite"), "TimeLeftSite"));
        assertEquals("Arrived at plant", text(R.id.button_next));
        confirm(R.id.button_next);
        // Arriving at the plant ends the ticket, and the screen goes back to waiting for the next
        // one.
        assertTrue(shown(R.id.waiting_for_delivery));
        uploaded(7101, "TimeArrivedPlant");

        // The next poll brings T-7102 with its own contact, and the times recorded for T-7101 are
        // cleared.
        pollForTicket();
        assertEquals("T-7102", text(R.id.current_ticket));
        assertEquals("Pending", text(R.id.delivery_status));
        assertEquals("", text(R.id.time_left_plant));
        assertEquals("Ruth Ashby ( 01632 960342 )", text(R.id.site_contact));
    }

    @Test
    public void customerRejectsTheLoad() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        confirm(R.id.button_next);
        confirm(R.id.button_function);
        // Once on site, the second button offers rejecting the load.
        assertEquals("Reject load", text(R.id.button_function));
        confirm(R.id.button_function);
        DialogFragment reject = dialog();
        assertTrue(reject instanceof ReadyMinderRejectFragment);
        // The whole load comes back.
        assertEquals("8.0", ((TextView) reject.getView().findViewById(R.id.returned_volume)).getText().toString());
        draw(reject);
        press(reject, R.id.button_save);

        // The rejection upload carries the site contact's name, the drawn signature and the whole
        // 8.0 as returned.
        JsonObject rejected = uploaded(7101, "TimeRejectedByClient");
        assertEquals("Dan Hughes", rejected.get("NameSignatureRejected").getAsString());
        assertTrue(rejected.get("SignatureRejected").getAsString().length() > 100);
        assertEquals(8.0, rejected.get("ReturnedConcreteCum").getAsDouble(), 0);
        // A rejected load moves straight to Left site and hides the second button.
        assertEquals("Left site", text(R.id.button_next));
        assertFalse(shown(R.id.button_function));
    }

    @Test
    public void driverNotesAreSavedAndUploaded() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        // The driver-notes menu item is visible on the toolbar while a ticket is open.
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.actionDriverNotes).isVisible());
        chooseMenuItem(R.id.actionDriverNotes);
        // dialogFragment checks that the notes dialog is a DriverNotesFragment; dialog() then
        // hands it back as a plain DialogFragment.
        dialogFragment(DriverNotesFragment.class);
        DialogFragment notes = dialog();
        typeIn(notes, R.id.notes, "Gate code 4417");
        press(notes, R.id.button_save);
        // The notes reach the server on the ticket's update.
        assertEquals("Gate code 4417", uploaded(7101, "DriverNotes").get("DriverNotes").getAsString());
    }

    @Test
    public void demoRunsItsOwnTicketWithoutTheServerAndPrintsTheNote() {
        pairPrinter("RJ-3050");     // a Brother printer
        File printed = new File("target/printed/brother_receipt.png");
        // Deleting any earlier receipt image means the exists check below proves that this run
        // printed.
        printed.delete();

        // RM123 logs in to demo ticket 1001.
        logInToTicket("RM123", "Alex", "1001");
        driveToSiteAndSignHealthAndSafety();
        confirm(R.id.button_next);
        confirm(R.id.button_next);
        click(R.id.button_function);
        signAndSave("Alex Brown");
        // With a printer paired, the signed delivery offers printing the note.
        assertEquals("Print delivery note", text(R.id.button_function));
        click(R.id.button_function);
        // The print finishes in the background, and its toast also reports the battery.
        waitFor("the print", () -> "Receipt printed. Battery OK.".equals(latestToast()));
        assertTrue(printed.exists());

        // The demo ticket runs without any authentication, poll or update post.
        assertTrue(server.posted("/api/Account/AuthenticateTruck").isEmpty());
        assertTrue(server.posted("/api/ReadyMinder/CheckForDelivery").isEmpty());
        assertTrue(server.posted("/api/ReadyMinder/UpdateDelivery").isEmpty());
    }

    // Rules the jobs rest on.

    @Test
    public void stepConfirmedWhileTheOneBeforeIsBeingSentIsStillUploaded() {
        // Holding the server's lock shows that a step confirmed while the previous upload is in
        // flight is queued, then sent once the lock is released.
        logInToTicket("RM20MIX", "Alex", "T-7101");
        // The server answers each post under its own lock: holding it keeps the "Left plant" upload in flight.
        synchronized (server) {
            confirm(R.id.button_next);                                  // Left plant
            // uploadUntil waits for a thread that is blocked with a StandInServer frame on its
            // stack, which is the Left plant upload stuck on the lock held here.
            uploadUntil("the upload on its way", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                    t.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(t.getValue())
                            .anyMatch(f -> f.getClassName().equals(StandInServer.class.getName()))));
            confirm(R.id.button_function);                              // Arrive at site
            // The arrival must already be in the local update records before the lock is released;
            // otherwise the two uploads might never overlap.
            waitFor("the arrival queued", () -> ReadyMinderDatabaseHelper.getInstance(activity)
                    .getAllDeliveryUpdateRecords().stream().anyMatch(u -> u.TimeArrivedOnSite != null));
        }
        // Leaving the synchronized block frees the server, and the queued arrival then reaches it.
        assertEquals(text(R.id.time_arrived_on_site), time(uploaded(7101, "TimeArrivedOnSite"), "TimeArrivedOnSite"));
    }

    @Test
    public void serverAnsweringTheSameTicketAgainKeepsTheProgressMadeHere() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        driveToSiteAndSignHealthAndSafety();
        confirm(R.id.button_next);
        confirm(R.id.button_next);
        click(R.id.button_function);
        signAndSave("Dan Hughes");
        uploaded(7101, "NameSignatureDelivery");
        // Keeps the arrival and end-of-unload times so they can be compared after the server
        // serves the ticket again.
        String arrived = text(R.id.time_arrived_on_site), unloaded = text(R.id.time_end_unload);

        // The office changes the contact; the server serves the ticket with its own status and
        // without the signature images.
        server.addDelivery("RM20MIX", ticket(7101, "Mo Khan"));
        pollForTicket();
        // The new contact is taken from the server, but the status, the times and the next step
        // stay as this device made them.
        assertEquals("Mo Khan ( 01632 960999 )", text(R.id.site_contact));
        assertEquals("On Site Unloaded", text(R.id.delivery_status));
        assertEquals(arrived, text(R.id.time_arrived_on_site));
        assertEquals(unloaded, text(R.id.time_end_unload));
        assertEquals("Left site", text(R.id.button_next));

        confirm(R.id.button_next);
        JsonObject left = uploaded(7101, "TimeLeftSite");
        // The next update still carries the health and safety name and the delivery signature
        // image kept on this device.
        assertEquals("Dan Hughes", left.get("NameSignatureHealthAndSafety").getAsString());
        assertTrue(left.get("SignatureDelivery").getAsString().length() > 100);
    }

    @Test
    public void signatureFormsShowTheTermsAndRefuseAShortNameNoSignatureOrTooMuchReturned() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        confirm(R.id.button_next);
        confirm(R.id.button_function);
        click(R.id.button_next);
        // The view button opens the terms in an alert dialog.
        press(dialog(), R.id.button_view);
        assertEquals("Wet concrete can burn skin. Wear gloves and eye protection while the load is discharged.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);     // Close: back to the form
        DialogFragment form = dialog();
        // A two-letter name is refused with an error on the name field.
        typeIn(form, R.id.name_signature, "Al");
        press(form, R.id.button_save);
        assertEquals("Please enter the name of the person signing",
                String.valueOf(((EditText) form.getView().findViewById(R.id.name_signature)).getError()));
        typeIn(form, R.id.name_signature, "Dan Hughes");
        press(form, R.id.button_save);
        // A name with no drawn signature shows the signature error and leaves the step at Get
        // signature.
        assertEquals("A signature is required.", ((TextView) form.getView().findViewById(R.id.signature_error)).getText().toString());
        assertEquals("Get signature", text(R.id.button_next));
        draw(form);
        press(form, R.id.button_save);
        // With both a name and a signature, saving moves on to Begin unload.
        assertEquals("Begin unload", text(R.id.button_next));

        confirm(R.id.button_next);
        confirm(R.id.button_next);
        click(R.id.button_function);
        DialogFragment note = dialog();
        // A return of 8.5 is more than the 8.0 load, so saving is refused and the note stays open.
        typeIn(note, R.id.returned_volume, "8.5");
        draw(note);
        press(note, R.id.button_save);
        assertEquals("The returned volume cannot be more than the load",
                String.valueOf(((EditText) note.getView().findViewById(R.id.returned_volume)).getError()));
        assertTrue(note.isAdded());
        assertEquals("Get signature", text(R.id.button_function));
    }

    /** The HH:mm of a date the server received. */
    private static String time(JsonObject update, String field) {
        // Characters 11 to 15 of an ISO-8601 date-time such as yyyy-MM-ddTHH:mm:ss are its HH:mm;
        // a string shorter than 16 characters makes substring throw.
        return update.get(field).getAsString().substring(11, 16);
    }
}
