/*
 * Runs quarry jobs through the job screen's tabs and signature dialogs under Robolectric, using
 * the QuarryDriverSteps helpers to open a job, press its buttons and sign. Each test drives one
 * job up to a signature. It then checks the buttons offered next, the job's status and the
 * delivery update that reached the server. The uploaded checks pick out the update by a field that
 * only the signing step adds, so earlier updates of the same job are passed over.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The job screen's tabs and the signatures a quarry job takes, as the driver goes through them. */
@RunWith(RobolectricTestRunner.class)
public class QuarrySignaturesTest extends QuarryDriverSteps {

    /**
     * Job 5102 shows its pickup and drop-off details on separate tab fragments. The cash price
     * reads with two decimal places, and the contact reads as a name followed by the phone number
     * in brackets.
     */
    @Test
    public void tabsShowTheJobAndTheCustomerSignatureMovesItOn() {
        openJob("QA21TIP", "Alex", 5102);
        QuarryMinderTabPickupFragment pickup = fragment(QuarryMinderTabPickupFragment.class);
        QuarryMinderTabDropoffFragment dropoff = fragment(QuarryMinderTabDropoffFragment.class);
        assertEquals("Hill Top Quarry", ((TextView) pickup.getView().findViewById(R.id.Name)).getText().toString());
        assertEquals("Ashby Farm", ((TextView) dropoff.getView().findViewById(R.id.Name)).getText().toString());
        assertEquals("504.00", ((TextView) dropoff.getView().findViewById(R.id.CashPrice)).getText().toString());
        assertEquals("Ruth Ashby (01632 960342)", ((TextView) dropoff.getView().findViewById(R.id.ContactName)).getText().toString());

        press("Accept");
        loadAtOwnQuarryAndDriveToSite();
        // The bracketed string lists the offered buttons in order; once on site, Get signature is
        // the only one.
        assertEquals("[Get signature]", buttons());
        press("Get signature");
        QuarryMinderCustomerSignatureFragment signing = dialogFragment(QuarryMinderCustomerSignatureFragment.class);
        // The signature dialog starts with the same contact name that the drop-off tab shows.
        assertEquals("Ruth Ashby", ((TextView) signing.getView().findViewById(R.id.name_signature)).getText().toString());
        sign(signing, null);
        // Signing moves the job straight to PendingCompletion, which offers completing the job or
        // printing the delivery note.
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.PendingCompletion, status(5102));
        assertEquals("[Delivery complete][Print delivery note]", buttons());
        // The update wanted is the one carrying SiteSignature; it also names the signer.
        JsonObject up = uploaded(5102, p -> p.has("SiteSignature"));
        assertEquals("Ruth Ashby", up.get("SiteSignatureName").getAsString());
        assertTrue(up.has("SiteSignature"));
    }

    /**
     * Job 5211 is built for QA21TIP from job 5201 of QB70GRB, and the empty JSON object overrides
     * none of its fields. It goes from Accept straight to Arrive at site, with no quarry step
     * before it.
     */
    @Test
    public void muckawayWithoutTicketIsAcknowledgedThenSignedByTheDriver() {
        giveSampleJob("QB70GRB", 5201, "QA21TIP", 5211, "{}");
        openJob("QA21TIP", "Alex", 5211);
        press("Accept");
        pressAndConfirm("Arrive at site");
        press("Get signature");
        QuarryMinderCustomerSignatureFragment signing = dialogFragment(QuarryMinderCustomerSignatureFragment.class);
        // No ticket yet: the customer acknowledges the hand-written ticket instead of signing.
        assertEquals(android.view.View.VISIBLE, signing.getView().findViewById(R.id.handwrite_ticket_section).getVisibility());
        // Saving before the acknowledgement box is ticked must leave the dialog open.
        signing.getView().findViewById(R.id.button_save).performClick();
        idle();
        assertTrue(signing.isAdded());
        ((android.widget.CheckBox) signing.getView().findViewById(R.id.handwrite_ticket_acknowledge)).setChecked(true);
        signing.getView().findViewById(R.id.button_save).performClick();
        idle();
        // With the ticket acknowledged, the customer step is done and the driver has to sign next.
        assertEquals("[Driver signature]", buttons());

        press("Driver signature");
        QuarryMinderDriverSignatureFragment driver = dialogFragment(QuarryMinderDriverSignatureFragment.class);
        assertEquals("Alex", ((TextView) driver.getView().findViewById(R.id.name_signature)).getText().toString());
        // Saving the driver's dialog with no stroke drawn shows its signature error.
        driver.getView().findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(android.view.View.VISIBLE, driver.getView().findViewById(R.id.signature_error).getVisibility());
        sign(driver, null);
        // Once the driver signs, this job heads on to its drop-off rather than finishing, and the
        // delivery note can be printed.
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.OnRouteDropoff, status(5211));
        assertEquals("[Arrive at quarry][Print delivery note]", buttons());
        JsonObject up = uploaded(5211, p -> p.has("DriverSignature"));
        // The update marks the ticket as manual and the job as still in progress.
        assertTrue(up.get("ManualTicket").getAsBoolean());
        assertTrue(up.get("InProgress").getAsBoolean());
    }

    @Test
    public void rejectedLoadIsSignedForAndPausesTheJob() {
        openJob("QA21TIP", "Alex", 5102);
        press("Accept");
        loadAtOwnQuarryAndDriveToSite();
        press("Get signature");
        QuarryMinderCustomerSignatureFragment signing = dialogFragment(QuarryMinderCustomerSignatureFragment.class);
        ((android.widget.CheckBox) signing.getView().findViewById(R.id.rejected_load)).setChecked(true);
        // idle() lets ticking Rejected load raise its confirmation dialog before that dialog is
        // answered Yes.
        idle();
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, the rejected-load text is shown in the signing dialog.
        assertEquals(android.view.View.VISIBLE, signing.getView().findViewById(R.id.rejected_load_text).getVisibility());
        sign(signing, null);

        // The job is paused and the driver is back at the list, told why.
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        assertTrue(qm().getDeliveryList().getDeliveryById(5102).IsPaused);
        assertEquals(activity.getString(R.string.DeliveryPaused),
                ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());
        // The rejection upload carries TimeRejectedLoad and still records the signer's name.
        JsonObject up = uploaded(5102, p -> p.has("TimeRejectedLoad"));
        assertEquals("Ruth Ashby", up.get("SiteSignatureName").getAsString());
        // A paused job refuses further actions: opening it again and asking for a signature gives
        // only a toast.
        tapJob(5102);
        press("Get signature");
        assertEquals("Cannot perform action as job is paused.", latestToast());
    }

    @Test
    public void returnedLoadIsSignedForAtTheSiteItCameFrom() {
        // Job 5212 is a returned load. The overrides set ReturnedLoad, a ticket id, the name to
        // sign under and the returned-load terms.
        giveSampleJob("QB70GRB", 5201, "QA21TIP", 5212, "{\"ReturnedLoad\": true, \"TicketId\": 66120,"
                + " \"SiteSignatureName\": \"Lee Morgan\", \"CustomerTermsAndConditionsReturnedLoad\": \"Returned at cost.\"}");
        openJob("QA21TIP", "Alex", 5212);
        press("Accept");
        // Accepting a returned load puts it directly in OnRouteReturn.
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.OnRouteReturn, status(5212));
        pressAndConfirm("Returned to site");
        press("Get signature");
        // A returned load opens its own signature dialog, which shows the returned-load terms and
        // the name set on the job.
        QuarryMinderCustomerSignatureReturnedLoadFragment signing = dialogFragment(QuarryMinderCustomerSignatureReturnedLoadFragment.class);
        assertEquals("Returned at cost.", ((TextView) signing.getView().findViewById(R.id.terms_and_conditions)).getText().toString());
        assertEquals("Lee Morgan", ((TextView) signing.getView().findViewById(R.id.name_signature)).getText().toString());
        sign(signing, null);
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.PendingCompletion, status(5212));
        // After signing, the print button offers the returned load ticket instead of the delivery
        // note.
        assertEquals("[Delivery complete][Print returned load ticket]", buttons());
        // Returned-load signatures go up in the Site2 fields rather than the site fields, and the
        // same update carries TimeLeftQuarry.
        JsonObject up = uploaded(5212, p -> p.has("Site2Signature"));
        assertEquals("Lee Morgan", up.get("Site2SignatureName").getAsString());
        assertTrue(up.has("TimeLeftQuarry"));
    }
}
