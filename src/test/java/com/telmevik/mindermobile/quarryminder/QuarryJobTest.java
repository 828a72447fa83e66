/*
 * Drives quarry jobs through their screens against the stub server, checking statuses, screen
 * values and the JSON the app uploads. Jobs come from the stub's own data for QA21TIP or SK19BIN,
 * or are added with addJob before log-in or before a refresh. Uploads are read back through
 * uploaded, which waits for a matching update. One test stops the data service with reflection to
 * keep edits unsent, and an @After method undoes that.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

import com.telmevik.mindermobile.core.MinderMobileDataService;
import com.telmevik.mindermobile.core.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** A quarry job from the list to the site: accept, arrive, weighbridge, ticket, checked load and change of material. */
@RunWith(RobolectricTestRunner.class)
public class QuarryJobTest extends QuarryDriverSteps {

    /**
     * Adds a job to the stub server for truck QA21TIP; the app sees it only on a later fetch, such
     * as the one after log-in or a ticket poll.
     */
    private void addJob(String json) {
        server.addDelivery("QA21TIP", JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void ownQuarryJobFromAcceptToSiteWithTheWeighbridgeTicket() {
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        readTheGeneralMessage();
        tapJob(5101);
        // Accepting moves the job from Pending to On Route Pickup.
        assertEquals("Pending", text(R.id.delivery_status));
        press("Accept");
        assertEquals("On Route Pickup", text(R.id.delivery_status));

        pressAndConfirm("Arrive at quarry");
        assertEquals("On Site Pickup", text(R.id.delivery_status));
        assertFalse(text(R.id.time_arrived_at_1).isEmpty());

        press("On weighbridge");
        View dialog = dialogFragment(QuarryMinderOwnWeighbridgeFragment.class).getView();
        // Save is pressed first with nothing drawn, so the dialog stays open and shows the
        // invalid-signature error.
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(activity.getString(R.string.invalidSignature), ((TextView) dialog.findViewById(R.id.signature_error)).getText().toString());
        // After a signature is drawn the same Save goes through and the job leaves the quarry.
        sign(dialog.findViewById(R.id.signature));
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals("On Route Dropoff", text(R.id.delivery_status));
        assertFalse(text(R.id.time_left_1).isEmpty());
        // With no ticket yet the not-available marker shows, and the app starts polling
        // GetTicketAndWeights.
        assertEquals(View.VISIBLE, view(R.id.current_ticket_not_available).getVisibility());
        waitFor("the ticket poll", () -> !server.posted("/api/QuarryMinder/GetTicketAndWeights").isEmpty());

        // The weighbridge issues the ticket; the next poll brings it to the screen.
        addJob("{\"DeliveryId\": 5101, \"TicketId\": 88500, \"TareWeight\": 12000, \"GrossWeight\": 31000}");
        // Each check moves the clock 31 seconds so the timed poll can run again; the loop ends
        // once the ticket view is visible.
        waitFor("the ticket on screen", () -> {
            advance(Duration.ofSeconds(31));
            return view(R.id.current_ticket).getVisibility() == View.VISIBLE;
        });
        assertEquals("88500", text(R.id.current_ticket));
        assertEquals("31,000 KG", text(R.id.current_weight_gross));
        // Nett is gross less tare: 31,000 − 12,000 = 19,000, shown with a thousands comma and KG.
        assertEquals("19,000 KG", text(R.id.current_weight_nett));
        assertEquals("Ticket and weight details have been received from the quarry", latestToast());

        pressAndConfirm("Arrive at site");
        assertEquals("On Site Dropoff", text(R.id.delivery_status));
        assertFalse(text(R.id.time_arrived_at_2).isEmpty());
        // Waits for the update that carries the site arrival; the earlier times and the ticket
        // ride along in it.
        JsonObject update = uploaded(5101, u -> u.has("TimeArrivedOnSite"));
        assertTrue(update.get("InProgress").getAsBoolean());
        assertEquals(88500, update.get("TicketId").getAsInt());
        assertTrue(update.has("TimeArrivedQuarry") && update.has("TimeLeftQuarry"));
        // The signature image goes up once, with the first update after it was taken.
        assertTrue(uploaded(5101, u -> u.has("WeighbridgeSignature")).get("WeighbridgeSignature").getAsString().length() > 100);
    }

    @Test
    public void externalQuarryJobTakesTheTicketAndWeightsTyped() {
        // An external quarry job: OwnQuarry is false, so the weighbridge dialog asks for typed
        // values instead of a signature.
        addJob("{\"DeliveryId\": 5106, \"DeliveryDate\": \"today 09:00\", \"DeliveryNumber\": 3, \"StatusId\": 0,"
                + " \"OwnQuarry\": false, \"HasWeighbridge\": true, \"ProductId\": 330, \"Product\": \"Scalpings\","
                + " \"DeliveryTypeId\": 0, \"Quantity\": 20, \"QuantityType\": \"tonne\", \"PickupName\": \"Low Moor Quarry\","
                + " \"DropoffName\": \"Ashby Farm\"}");
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        tapJob(5106);
        press("Accept");
        pressAndConfirm("Arrive at quarry");
        // At an external quarry, the buttons offered are the weighbridge and the collection
        // ticket.
        assertEquals("[On weighbridge][Print collection ticket]", buttons());

        press("On weighbridge");
        View dialog = dialogFragment(QuarryMinderExternalWeighbridgeFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.external_ticket_ref)).setText("LM-4471");
        ((EditText) dialog.findViewById(R.id.gross_weight)).setText("12000");
        ((EditText) dialog.findViewById(R.id.tare_weight)).setText("12000");
        // Gross equal to tare (12000 and 12000) is refused, and the error is set on the gross
        // field.
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(activity.getString(R.string.QuarryMinderInvalidGrossWeightToTareWeight),
                ((EditText) dialog.findViewById(R.id.gross_weight)).getError().toString());
        ((EditText) dialog.findViewById(R.id.gross_weight)).setText("31000");
        // At 31000 gross against 12000 tare the save is accepted.
        dialog.findViewById(R.id.button_save).performClick();
        idle();

        assertEquals("On Route Dropoff", text(R.id.delivery_status));
        assertEquals("31,000 KG", text(R.id.current_weight_gross));
        assertEquals("19,000 KG", text(R.id.current_weight_nett));
        // After typed weights the row for editing the ticket details is shown.
        assertEquals(View.VISIBLE, view(R.id.ticket_edit_details_row).getVisibility());
        // The typed reference and weights go up in the update that records leaving the quarry.
        JsonObject update = uploaded(5106, u -> u.has("TimeLeftQuarry"));
        assertEquals("LM-4471", update.get("ExternalTicketRef").getAsString());
        assertEquals(31000, update.get("GrossWeight").getAsInt());
        assertEquals(12000, update.get("TareWeight").getAsInt());
    }

    @Test
    public void changeOfMaterialWithItsPhotoMarksTheLoadChecked() {
        // A pickup job (DeliveryTypeId 1) with two materials to change to, the first being the
        // job's current one.
        addJob("{\"DeliveryId\": 5105, \"DeliveryDate\": \"today 12:00\", \"DeliveryNumber\": 3, \"StatusId\": 0,"
                + " \"OwnQuarry\": false, \"HasWeighbridge\": true, \"ProductId\": 410, \"Product\": \"Inert soil and stones\","
                + " \"ProductEWCCode\": \"17 05 04\", \"DeliveryTypeId\": 1, \"Quantity\": 16, \"QuantityType\": \"tonne\","
                + " \"PickupName\": \"Station Road Extension\", \"DropoffName\": \"Denton Landfill\","
                + " \"AvailChangeProducts\": [{\"Id\": 410, \"Description\": \"Inert soil and stones\", \"EWCCode\": \"17 05 04\"},"
                + " {\"Id\": 411, \"Description\": \"Mixed construction waste\", \"EWCCode\": \"17 09 04\"}]}");
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        tapJob(5105);
        press("Accept");
        // For this job the step after Accept is arriving at site, and the status reads On Site
        // Pickup.
        pressAndConfirm("Arrive at site");
        assertEquals("On Site Pickup", text(R.id.delivery_status));

        // Saved with the material as it stands, the load is not marked checked.
        press("Change material");
        // Saving without touching the dialog still uploads a change, to the same product 410, with
        // CheckedLoad false.
        dialogFragment(QuarryMinderChangeMaterialFragment.class).getView().findViewById(R.id.button_save).performClick();
        idle();
        assertFalse(uploaded(5105, u -> u.get("ChangedToProductId").getAsInt() == 410).get("CheckedLoad").getAsBoolean());

        advance(Duration.ofSeconds(3));
        press("Change material");
        View dialog = dialogFragment(QuarryMinderChangeMaterialFragment.class).getView();
        assertEquals("Inert soil and stones", ((TextView) dialog.findViewById(R.id.current_material_description)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.product_change_spinner)).setSelection(1);
        // takePhoto runs the click that starts the camera, and afterwards the button offers to
        // remove the photo.
        takePhoto(dialog.findViewById(R.id.button_add_photo)::performClick);
        assertEquals("Remove Photo", ((Button) dialog.findViewById(R.id.button_add_photo)).getText().toString());
        dialog.findViewById(R.id.button_save).performClick();
        idle();

        // The photo goes up on a Wi-Fi connection.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager now reports a connected Wi-Fi network, which lets the
        // photo upload go.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JsonObject update = uploaded(5105, u -> u.has("MaterialChangePhoto"));
        // The chosen product and the photo together mark the load checked.
        assertEquals(411, update.get("ChangedToProductId").getAsInt());
        assertTrue(update.get("CheckedLoad").getAsBoolean());
        assertTrue(update.get("MaterialChangePhoto").getAsString().length() > 100);
    }

    @Test
    public void skipRunJobIsAcceptedAndASecondIsRefusedWhileItRuns() {
        // This truck's jobs come up in the run list, and the first job of the run is accepted.
        logIn("SK19BIN", "Alex");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        tapJob(5301);
        press("Accept");
        // Skip jobs use their own status names and buttons: after Accept the driver can deselect
        // or arrive at site.
        assertEquals("On Route to Site", text(R.id.delivery_status));
        assertEquals("[Deselect][Arrive at site]", buttons());
        activity.onBackPressed();
        idle();
        tapJob(5302);
        press("Accept");
        // While 5301 is in progress, accepting 5302 is refused with a toast and 5302 stays
        // Pending.
        assertEquals(activity.getString(R.string.CannotAcceptDeliveryText), latestToast());
        assertEquals("Pending", text(R.id.delivery_status));
    }

    /**
     * Builds an own-quarry job; extra is written after the defaults, so a repeated key such as
     * OwnQuarry ends with the later value when Gson parses it. The DeliveryNumber is id % 100, for
     * example 5113 gives 13.
     */
    private static String job(int id, String day, String extra) {
        return "{\"DeliveryId\": " + id + ", \"DeliveryDate\": \"" + day + "\", \"DeliveryNumber\": " + (id % 100)
                + ", \"StatusId\": 0, \"OwnQuarry\": true, \"HasWeighbridge\": true, \"ProductId\": 330,"
                + " \"Product\": \"Scalpings\", \"DeliveryTypeId\": 0, \"Quantity\": 20, \"QuantityType\": \"tonne\"" + extra + "}";
    }

    @Test
    public void acceptanceIsRefusedWithTheCodeOfTheFirstRuleBroken() {
        // A product line with TicketId 0, so that job has no ticket yet.
        String unticketed = ", \"Products\": [{\"ProductId\": 21, \"ProductDesc\": \"Bulk bag\", \"RequestedQty\": 1,"
                + " \"JobDirectionId\": 0, \"SubDeliveryId\": 1, \"TicketId\": 0}]";
        // Each added job breaks one acceptance rule; the expected codes below pair each id with
        // the rule it breaks.
        addJob(job(5111, "today+1 09:00", ", \"DeliveryTypeId\": 1"));
        addJob(job(5112, "today+1 10:00", ", \"OwnQuarry\": false"));
        addJob(job(5113, "today 11:00", ", \"RunNumber\": 1" + unticketed));
        addJob(job(5114, "today 12:00", ", \"RunNumber\": 2"));
        addJob(job(5115, "today+1 13:00", ", \"RunNumber\": 1"));
        addJob(job(5116, "today+1 14:00", ", \"SkipJobTypeId\": 1"));
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        QuarryMinderController qm = activity.getQMController();
        // 5116 is the last job added, so once it is in the list the others are too.
        waitFor("the jobs", () -> qm.getDeliveryList().getDeliveryById(5116) != null);
        // 5101 and 5103 are not added here; they come from the stub server's own jobs for this
        // truck. 5101 is acceptable, so its code is empty.
        String[][] expected = {{"5101", ""}, {"5103", "INCOMPLETEDELIVERIESTODAY"}, {"5111", "FUTUREMUCKAWAY"},
                {"5112", "FUTUREEXTERNALQUARRY"}, {"5113", "NOTICKET"}, {"5114", "NOTCURRENTDELIVERYRUN"},
                {"5115", "FUTUREDELIVERYRUN"}, {"5116", "FUTURESKIPJOB"}};
        for (String[] e : expected) {
            // CanAcceptDelivery is called directly; Success must be true exactly when the code is
            // empty.
            Result result = qm.CanAcceptDelivery(qm.getDeliveryList().getDeliveryById(Integer.parseInt(e[0])));
            assertEquals("job " + e[0], e[1], result.ErrorMessage);
            assertEquals("job " + e[0], e[1].isEmpty(), result.Success);
        }

        // 5103 sits in the list behind button_next.
        click(R.id.button_next);
        tapJob(5103);
        press("Accept");
        // The toast shows the driver-facing text for the INCOMPLETEDELIVERIESTODAY code.
        assertEquals("You cannot start a future job until today's jobs are complete", latestToast());
        assertEquals("Pending", text(R.id.delivery_status));

        activity.onBackPressed();
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        click(R.id.button_today);
        tapJob(5101);
        press("Accept");
        // With 5101 accepted, every other job gets ANOTHERJOBINPROGRESS in place of its own rule's
        // code.
        for (String[] e : expected)
            if (!e[0].equals("5101"))
                assertEquals("ANOTHERJOBINPROGRESS", qm.CanAcceptDelivery(qm.getDeliveryList().getDeliveryById(Integer.parseInt(e[0]))).ErrorMessage);
    }

    private boolean uploadsHeld;

    @After
    public void releaseUploads() {
        if (uploadsHeld) holdUploads(false);
    }

    /** Holds the data service's uploads, as a pass still running does, or lets them go again. */
    private void holdUploads(boolean hold) {
        uploadsHeld = hold;
        try {
            // isRunning is a private static AtomicBoolean, so it is read by reflection on a null
            // instance.
            Field running = MinderMobileDataService.class.getDeclaredField("isRunning");
            running.setAccessible(true);
            AtomicBoolean flag = (AtomicBoolean) running.get(null);
            // compareAndSet(false, true) succeeds only when no pass holds the flag, so the wait
            // retries until a running pass ends, then takes the flag for the test.
            if (hold) waitFor("no pass running", () -> flag.compareAndSet(false, true));
            else flag.set(false);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so the test fails at once.
            throw new RuntimeException(e);
        }
    }

    private void refreshAndReopen(int deliveryId) {
        // The post count is taken before the refresh, so the wait below only ends on a new fetch.
        int polls = server.posted("/api/QuarryMinder/GetDeliveries").size();
        // The object is compared by identity: a rebuilt list holds a new object for the same id.
        QuarryMinderDeliveryData before = activity.getQMController().getDeliveryList().getDeliveryById(deliveryId);
        activity.onBackPressed();
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        click(R.id.button_refresh);
        waitFor("the refresh", () -> server.posted("/api/QuarryMinder/GetDeliveries").size() > polls);
        waitFor("the list rebuilt", () -> activity.getQMController().getDeliveryList().getDeliveryById(deliveryId) != before);
        tapJob(deliveryId);
    }

    @Test
    public void refreshKeepsTheDevicesUnsentWeightsAndTakesTheServersOnceSent() {
        // An external-quarry job offering two materials to change to.
        String external = job(5106, "today 09:00", ", \"OwnQuarry\": false,"
                + " \"AvailChangeProducts\": [{\"Id\": 330, \"Description\": \"Scalpings\", \"EWCCode\": \"17 05 04\"},"
                + " {\"Id\": 331, \"Description\": \"Soil\", \"EWCCode\": \"17 05 06\"}]");
        addJob(external);
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        tapJob(5106);
        press("Accept");
        pressAndConfirm("Arrive at quarry");
        // Uploads are held before the weighbridge save, so the typed weights stay unsent on the
        // device.
        holdUploads(true);
        press("On weighbridge");
        View dialog = dialogFragment(QuarryMinderExternalWeighbridgeFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.external_ticket_ref)).setText("LM-4471");
        ((EditText) dialog.findViewById(R.id.gross_weight)).setText("31000");
        ((EditText) dialog.findViewById(R.id.tare_weight)).setText("12000");
        dialog.findViewById(R.id.button_save).performClick();
        idle();

        // The office corrects the weights while the driver's are not yet sent: the driver's stand.
        JsonObject corrected = JsonParser.parseString(external).getAsJsonObject();
        // The server's corrected copy: same ticket and tare, gross 30500 in place of 31000.
        corrected.addProperty("ExternalTicketReference", "LM-4471");
        corrected.addProperty("GrossWeight", 30500);
        corrected.addProperty("TareWeight", 12000);
        addJob(corrected.toString());
        refreshAndReopen(5106);
        assertEquals("On Route Dropoff", text(R.id.delivery_status));
        // The refresh kept the device's unsent 31,000 gross instead of the server's 30,500.
        assertEquals("31,000 KG", text(R.id.current_weight_gross));
        QuarryMinderController qm = activity.getQMController();
        // The refreshed job still holds its change-material list, down to the EWC code of product
        // 331.
        assertEquals("17 05 06", qm.getDeliveryList().getDeliveryById(5106).AvailChangeProducts.getItemWithId(331).EWCCode);

        // Once the driver's update has reached the server, the server's answer counts.
        holdUploads(false);
        // With uploads released, the test waits for the typed update to reach the server and for
        // the database row's pending mark to go back to 0.
        uploaded(5106, u -> u.has("ExternalTicketRef"));
        QuarryMinderDatabaseHelper db = QuarryMinderDatabaseHelper.getInstance(activity);
        waitFor("the update marked sent", () -> db.getAllDeliveryRecords("QA21TIP", "QuarryMinder").getDeliveryById(5106).PendingWriteToServer == 0);
        refreshAndReopen(5106);
        assertEquals("On Route Dropoff", text(R.id.delivery_status));
        assertEquals("30,500 KG", text(R.id.current_weight_gross));
        // Now the server's weights count: 30,500 − 12,000 = 18,500 nett.
        assertEquals("18,500 KG", text(R.id.current_weight_nett));
    }
}
