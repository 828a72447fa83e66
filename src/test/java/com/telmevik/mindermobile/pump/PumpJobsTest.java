/*
 * Runs the pump screens end to end under Robolectric. Each test logs a truck in, waits for the
 * splash or the delivery list panel, and then taps through one delivery's stages. It checks both
 * the texts on screen and the JSON the app posts to the test server. The activity, controller and
 * server come from the base classes and carry over from step to step, so the steps must follow a
 * driver's order: accept, arrive, safety check, then finish pumping. Office messages are queued on
 * the server and only reach the app once time is advanced. The private helpers read rows and
 * dialogs and walk the safety check pages.
 */
package com.telmevik.mindermobile.pump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The pump jobs, each run from log-in as a driver runs it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PumpJobsTest extends PumpTestBase {

    @Test
    public void truckWithoutDeliveriesShowsSplashUntilThePollBringsOne() {
        // PU71SPR starts with nothing on the server, so the splash panel is expected to stay up
        // after log-in.
        logIn("PU71SPR", "Alex");
        waitForPanel(PumpSplashFragment.class);
        // deliveryDates becomes non-null only once a poll has answered, so the splash assertion
        // below is made after an empty result rather than before any result.
        waitFor("the first poll", () -> activity.getPumpController().deliveryDates != null);
        assertTrue(panelFragment() instanceof PumpSplashFragment);
        assertEquals("Waiting for the delivery list…", currentAction());

        // Adding a delivery on the server changes nothing on screen by itself; the list is
        // expected only after the five-minute advance below.
        server.addDelivery("PU71SPR", delivery(6301, 40401, "today 10:00", 1, "Hill Farm"));
        advance(Duration.ofMinutes(5));
        waitForPanel(PumpDeliveryListFragment.class);
        ListView list = view(R.id.deliveryList);
        waitFor("the new row", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowText(list, 0).contains("Hill Farm"));
        // Exactly two fetches: the one at log-in and the one that the five-minute advance brought
        // on.
        assertEquals(2, server.posted("/api/Pump/GetDeliveries").size());
    }

    @Test
    public void refreshButtonFetchesAndTellsOfAnAddedDelivery() {
        // PU19BOM is served three deliveries today; the tests below open them by row as 6101
        // (ticket 40211), 6102 (40212) and 6103, the cash delivery.
        ListView list = logInToList("PU19BOM");
        assertEquals(3, list.getAdapter().getCount());
        server.addDelivery("PU19BOM", delivery(6104, 40230, "today 17:00", 4, "Late Yard"));
        // Refresh fetches at once instead of waiting for the next poll.
        click(R.id.button_refresh);
        waitFor("the fourth row", () -> list.getAdapter().getCount() == 4);
        assertTrue(rowText(list, 3).contains("Late Yard"));
        assertEquals("The delivery list has changed.", dialogMessage());
        // Pausing and resuming must not show a second copy of the notice; only dialogs still
        // showing are counted.
        controller.pause().resume();
        idle();
        assertEquals("the notice once, after a pause", 1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(shownDialog());
    }

    @Test
    public void dayButtonsStepBetweenDaysWithDeliveries() {
        // PU67LNE has two rows today and one tomorrow, so on today Today and Prev start disabled
        // while Next is enabled.
        ListView list = logInToList("PU67LNE");
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(view(R.id.button_today).isEnabled());
        assertFalse(view(R.id.button_prev).isEnabled());
        assertTrue(view(R.id.button_next).isEnabled());

        click(R.id.button_next);
        waitFor("tomorrow's row", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowText(list, 0).contains("Mill Street"));
        // The day heading turns red for a day other than today and goes back to black on today.
        assertEquals(Color.RED, ((TextView) view(R.id.deliveryList_day)).getCurrentTextColor());
        assertTrue(view(R.id.button_today).isEnabled());
        assertTrue(view(R.id.button_prev).isEnabled());
        // On the last day that has deliveries, Next is disabled.
        assertFalse(view(R.id.button_next).isEnabled());

        click(R.id.button_today);
        waitFor("today's rows", () -> list.getAdapter().getCount() == 2);
        // Next followed by Prev returns to today by a second path, so Prev is checked as well as
        // Today.
        click(R.id.button_next);
        click(R.id.button_prev);
        waitFor("today's rows again", () -> list.getAdapter().getCount() == 2);
        assertEquals(Color.BLACK, ((TextView) view(R.id.deliveryList_day)).getCurrentTextColor());
    }

    @Test
    public void openingADeliveryShowsItsJobDetails() {
        ListView list = logInToList("PU19BOM");
        open(list, 0);
        assertEquals("40211", text(R.id.current_ticket));
        // Before acceptance the left button reads Back and the right one Accept; later stages
        // relabel these same two buttons.
        assertEquals("Back", text(R.id.button_next));
        assertEquals("Accept", text(R.id.button_function));
        assertEquals("Brookton Homes Ltd", text(R.id.customer_name));
        assertTrue(text(R.id.site_address).contains("Meadow Way"));
        assertTrue(text(R.id.additional_items).contains("Washout bag"));
        assertTrue(view(R.id.additional_items).isShown());

        // Back rebuilds the list panel, so the list is looked up afresh instead of reusing the
        // earlier ListView reference.
        click(R.id.button_next);
        open(view(R.id.deliveryList), 1);
        assertEquals("40212", text(R.id.current_ticket));
        // Row 1's additional items label is hidden, so that section depends on the delivery shown.
        assertFalse(view(R.id.additional_items_label).isShown());
    }

    @Test
    public void acceptingStartsTheJobAndUploadsTheStartTime() {
        open(logInToList("PU19BOM"), 0);
        click(R.id.button_function);
        // Once a job is accepted, the left button turns from Back into Deselect.
        assertEquals("Deselect", text(R.id.button_next));
        assertEquals("Arrive at site", text(R.id.button_function));
        // uploaded returns the last UpdateDelivery post for 6101 that carries TimeStartJob, once
        // it has been sent; its ticket must be the opened row's 40211.
        assertEquals("40211", uploaded(6101, u -> u.has("TimeStartJob")).get("TicketId").getAsString());
    }

    @Test
    public void deselectingPutsTheJobBackToPending() {
        open(logInToList("PU19BOM"), 0);
        click(R.id.button_function);
        click(R.id.button_next);
        assertEquals("Back", text(R.id.button_next));
        assertEquals("Accept", text(R.id.button_function));
        // The revert is uploaded with InProgress false and no TimeStartJob.
        uploaded(6101, u -> !u.get("InProgress").getAsBoolean() && !u.has("TimeStartJob"));
        click(R.id.button_next);
        ListView list = waitForPanel(PumpDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        waitFor("the rows", () -> list.getAdapter().getCount() == 3);
        // A pending delivery shows an empty status in the list, not a word such as PENDING.
        assertEquals("", status(list, 0));
    }

    @Test
    public void arrivingAtACashDeliveryAsksWithTheCashWording() {
        open(logInToList("PU19BOM"), 2);
        click(R.id.button_function);
        // The second press of the same button, now reading Arrive at site, asks the arrival
        // question.
        click(R.id.button_function);
        assertEquals("Have you arrived on site? This is a cash delivery: take payment from the customer.", dialogMessage());
        // Answering No leaves the job at the accepted stage with no arrival time recorded.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Arrive at site", text(R.id.button_function));
        assertEquals("", text(R.id.time_arrived_at_site));

        // Time moves on three seconds before the function button is pressed again, the same gap
        // acceptAndArrive leaves.
        advance(Duration.ofSeconds(3));
        click(R.id.button_function);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After arrival, the left button becomes the way into the safety check.
        assertEquals("Safety check", text(R.id.button_next));
        assertFalse(text(R.id.time_arrived_at_site).isEmpty());
        uploaded(6103, u -> u.has("TimeArrivedOnSite"));
    }

    @Test
    public void arrivalTimeCanBeEditedOnSite() {
        open(logInToList("PU19BOM"), 0);
        acceptAndArrive();
        click(R.id.time_arrived_at_site);
        // Tapping the arrival time opens a TimePickerDialog, which is driven directly through
        // updateTime.
        TimePickerDialog picker = (TimePickerDialog) shownDialog();
        picker.updateTime(7, 45);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("07:45", text(R.id.time_arrived_at_site));
        // The uploaded arrival keeps its date and takes the picked time with zero seconds, so it
        // ends in T07:45:00.
        uploaded(6101, u -> u.has("TimeArrivedOnSite") && u.get("TimeArrivedOnSite").getAsString().endsWith("T07:45:00"));
    }

    @Test
    public void safetyCheckTakesBothSignaturesOverFourPages() {
        open(logInToList("PU19BOM"), 0);
        acceptAndArrive();
        click(R.id.button_next);
        // Passing true makes the helper press No on child 2 of the operator checklist.
        safetyCheck(true);
        assertEquals("Finish pumping", text(R.id.button_next));
        JsonObject upload = uploaded(6101, u -> u.has("DriverSignature") && u.has("SiteSignature"));
        assertEquals("Dan Hughes", upload.get("SiteSignatureName").getAsString());
        // Entry 2 of SafetyChecks must be CheckId 3 answered false, the item the helper set to No;
        // Gson's compact form makes an exact text comparison possible.
        assertEquals("{\"CheckId\":3,\"Yes\":false}", upload.getAsJsonArray("SafetyChecks").get(2).toString());
    }

    @Test
    public void finishingPumpingTakesQuantityAndCustomerSignature() {
        ListView list = logInToList("PU19BOM");
        open(list, 0);
        acceptAndArrive();
        click(R.id.button_next);
        safetyCheck(false);
        // Finish pumping opens PumpCustomerSignatureFragment, and its fields are reached through
        // the dialog rather than the activity.
        click(R.id.button_next);
        Class<PumpCustomerSignatureFragment> signature = PumpCustomerSignatureFragment.class;
        ((EditText) dialogView(signature, R.id.qty_pumped)).setText("23.5");
        ((CheckBox) dialogView(signature, R.id.details_completed)).setChecked(true);
        advance(Duration.ofMillis(100));
        ((EditText) dialogView(signature, R.id.name_signature)).setText("Dan Hughes");
        sign(dialogView(signature, R.id.signature));
        dialogView(signature, R.id.button_save).performClick();
        idle();
        // After saving, the status reads Completed, only Back remains and the time the truck left
        // site is filled in.
        assertEquals("Completed", text(R.id.delivery_status));
        assertEquals("Back", text(R.id.button_next));
        assertFalse(view(R.id.button_function).isShown());
        assertFalse(text(R.id.time_left_site).isEmpty());
        JsonObject upload = uploaded(6101, u -> u.has("Site2Signature"));
        // The typed "23.5" arrives as a number and is compared within 0.001.
        assertEquals(23.5, upload.get("QuantityPumped").getAsDouble(), 0.001);
        assertEquals("Dan Hughes", upload.get("Site2SignatureName").getAsString());
        assertFalse(upload.get("InProgress").getAsBoolean());

        click(R.id.button_next);
        ListView back = waitForPanel(PumpDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        waitFor("the rows", () -> back.getAdapter().getCount() == 3);
        // In the list the same state is written COMPLETED, in capitals, while the job panel says
        // Completed.
        assertEquals("COMPLETED", status(back, 0));
    }

    @Test
    public void officeMessagesPauseAndResumeADelivery() {
        ListView list = logInToList("PU19BOM");
        // The test expects a type 2 message for 6102 to show its text in a notice and to mark row
        // 1 PAUSED.
        message(2, 6102, "Hold delivery 2: the site is not ready.");
        // An eleven-second advance is enough for the queued message to be picked up.
        advance(Duration.ofSeconds(11));
        waitFor("the delivery notice", () -> shownDialog() != null);
        assertEquals("Hold delivery 2: the site is not ready.", dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the paused row", () -> status(list, 1).equals("PAUSED"));
        open(list, 1);
        // Accept on a paused job is refused with a toast, and the button stays at Accept.
        click(R.id.button_function);
        assertEquals("Cannot perform action as job is paused.", latestToast());
        assertEquals("Accept", text(R.id.button_function));
        click(R.id.button_next);

        // After a type 3 message for 6102 with no text, the row is expected to lose its PAUSED
        // status within ninety seconds.
        message(3, 6102, "");
        advance(Duration.ofSeconds(90));
        // Back was pressed before the resume, so the list panel is fetched again.
        ListView back = waitForPanel(PumpDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        waitFor("the resumed row", () -> back.getAdapter().getCount() == 3 && status(back, 1).isEmpty());
    }

    @Test
    public void officeMessagesCancelRedirectAndChangeTheList() {
        ListView list = logInToList("PU19BOM");
        open(list, 0);
        // 6101 is accepted, so it is the open job when the server copy is marked cancelled and the
        // type 4 message arrives.
        click(R.id.button_function);
        JsonObject cancelled = delivery(6101, 40211, "today 08:30", 1, "Meadow View Housing");
        cancelled.addProperty("IsCancelled", true);
        server.addDelivery("PU19BOM", cancelled);
        message(4, 6101, "");
        advance(Duration.ofSeconds(11));
        // The test expects the open job panel to give way to the list on its own.
        ListView rows = waitForPanel(PumpDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        waitFor("the refresh after the cancel", () -> server.posted("/api/Pump/GetDeliveries").size() == 2);
        // The controller's list, the adapter and the first row are checked together, so a stale
        // adapter over a changed list would fail here.
        waitFor("the cancelled delivery gone", () -> activity.getPumpController().getDeliveryList().size() == 2
                && rows.getAdapter().getCount() == 2 && rowText(rows, 0).contains("Station Road"));

        JsonObject redirected = delivery(6102, 40212, "today 12:00", 2, "Station Road");
        redirected.addProperty("IsCancelled", true);
        server.addDelivery("PU19BOM", redirected);
        message(5, 6102, "");
        server.addDelivery("PU19BOM", delivery(6105, 40240, "today 16:30", 5, "New Yard"));
        // Type 5 for 6102 and type 7 with delivery id 0 are queued together with 6105 added on the
        // server.
        message(7, 0, "");
        advance(Duration.ofSeconds(90));
        // Two rows remain, with Orchard Close first and New Yard second, since 6101 and 6102 are
        // gone and 6105 has been added.
        waitFor("the changed list", () -> rows.getAdapter().getCount() == 2 && rowText(rows, 1).contains("New Yard"));
        assertTrue(rowText(rows, 0).contains("Orchard Close"));
    }

    @Test
    public void openJobAndItsArrivalQuestionSurviveRecreation() {
        open(logInToList("PU19BOM"), 0);
        click(R.id.button_function);
        advance(Duration.ofSeconds(3));
        // The arrival question is open when the activity is recreated.
        click(R.id.button_function);
        controller.recreate();
        // recreate makes a new activity, so the field is refreshed; the helpers look views up
        // through it.
        activity = controller.get();
        waitForPanel(PumpFragment.class);
        assertEquals("40211", text(R.id.current_ticket));
        // The restored question has no cash wording, because 6101 is not the cash delivery.
        assertEquals("Have you arrived on site?", dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Safety check", text(R.id.button_next));
        click(R.id.button_next);
        // The safety check dialog is found by its fragment tag "safetycheckdialog".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("safetycheckdialog") != null);
        uploaded(6101, u -> u.has("TimeArrivedOnSite"));
    }

    @Test
    public void demoLogInShowsMockDeliveriesWithoutTheServer() {
        // PUMP123 logs in to mock deliveries, and the test expects five rows.
        logIn("PUMP123", "Alex");
        ListView list = waitForPanel(PumpDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        waitFor("the mock rows", () -> list.getAdapter().getCount() == 5);
        assertTrue(rowText(list, 0).contains("1 Example Street"));
        open(list, 0);
        click(R.id.button_function);
        assertEquals("Arrive at site", text(R.id.button_function));
        // Neither log-in nor the list touched the server.
        assertTrue(server.posted("/api/Account/AuthenticateTruck").isEmpty());
        assertTrue(server.posted("/api/Pump/GetDeliveries").isEmpty());
    }

    // ---- helpers ----

    private void message(int type, int deliveryId, String text) {
        // Each message is built for the logged-in truck's reg, and MessageTargetId 3 is set before
        // it is queued.
        JsonObject m = officeMessage(activity.getVehicleReg(), type, deliveryId, text);
        m.addProperty("MessageTargetId", 3);
        server.addMessage(m);
    }

    private String rowText(ListView list, int row) {
        // Each row view is built fresh from the adapter, so what is read is what the adapter would
        // draw now.
        View v = list.getAdapter().getView(row, null, list);
        StringBuilder b = new StringBuilder();
        // Status, address and product are each followed by '|'; for example "COMPLETED", "Late
        // Yard" and an empty product give "COMPLETED|Late Yard||", which the contains checks
        // search.
        for (int id : new int[]{R.id.delivery_status, R.id.site_address, R.id.product_description})
            b.append(((TextView) v.findViewById(id)).getText()).append('|');
        return b.toString();
    }

    private String dialogMessage() {
        // Reads the standard message text view of the dialog now shown.
        return ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Needs an open delivery at the Accept stage and leaves it at the Safety check stage.
     */
    private void acceptAndArrive() {
        click(R.id.button_function);
        advance(Duration.ofSeconds(3));
        click(R.id.button_function);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Safety check", text(R.id.button_next));
    }

    /** Pages 1-4 of the safety check; the operator answers No to the second operator check when asked. */
    private void safetyCheck(boolean answerNo) {
        Class<PumpSafetyCheckFragment> check = PumpSafetyCheckFragment.class;
        // The same Next button moves through every page; the first two presses leave the checklist
        // pages.
        Button next = (Button) dialogView(check, R.id.button_next);
        if (answerNo) {
            ViewGroup items = (ViewGroup) dialogView(check, R.id.operator_checklist_items);
            // Child index 2 of the operator checklist gets No; CheckId 3 in the upload follows
            // from this.
            items.getChildAt(2).findViewById(R.id.no_button).performClick();
        }
        next.performClick();
        next.performClick();
        // The customer signature page takes a typed name and a drawn signature before Next.
        View customerPage = dialogView(check, R.id.customer_signature);
        advance(Duration.ofMillis(100));
        ((EditText) customerPage.findViewById(R.id.name_signature)).setText("Dan Hughes");
        sign(customerPage.findViewById(R.id.signature));
        next.performClick();
        View operatorPage = dialogView(check, R.id.operator_signature);
        advance(Duration.ofMillis(100));
        // The operator's name is already filled in with the driver from log-in.
        assertEquals("Alex", ((TextView) operatorPage.findViewById(R.id.name_signature)).getText().toString());
        sign(operatorPage.findViewById(R.id.signature));
        next.performClick();
        // idle lets the dialog close and its upload be sent before the caller checks either.
        idle();
    }

    private View dialogView(Class<? extends DialogFragment> type, int id) {
        // Looks inside the DialogFragment's own dialog, because its views are not found through
        // the activity's view lookups.
        return dialogFragment(type).getDialog().findViewById(id);
    }
}
