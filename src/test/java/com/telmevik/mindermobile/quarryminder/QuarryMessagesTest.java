package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Office messages about a quarry job (QA21TIP), as the 90 s message poll brings them. */
@RunWith(RobolectricTestRunner.class)
public class QuarryMessagesTest extends QuarryDriverSteps {

    /** Logs in, opens the job and accepts it; the office's general message of the morning is read first. */
    private void startJob(int deliveryId) {
        openJob("QA21TIP", "Alex", deliveryId);
        readTheGeneralMessage();
        press("Accept");
    }

    /** The office sends the message; at the next poll the driver reads it and presses OK, and the acknowledgement goes up. */
    private void officeSends(int type, int deliveryId, String text) {
        int id = server.addMessage(officeMessage("QA21TIP", type, deliveryId, text)).get("MessageId").getAsInt();
        advance(Duration.ofSeconds(91));
        // A message with no text is acknowledged without being shown.
        if (!text.isEmpty()) {
            waitFor("message " + text, () -> shownDialog() != null
                    && text.equals(((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString()));
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        uploaded("/api/Message/UpdateMessageFlags", f -> f.get("MessageId").getAsInt() == id && f.has("DateTimeAcknowledged"));
    }

    /** What the day list's row for the job says on its status line ("" for none). */
    private String listed(int deliveryId) {
        ListView list = view(R.id.deliveryList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((QuarryMinderDeliveryData) list.getAdapter().getItem(i)).DeliveryId != deliveryId) continue;
            TextView line = list.getAdapter().getView(i, null, list).findViewById(R.id.delivery_type_icon_line1);
            return line.getVisibility() == android.view.View.VISIBLE ? line.getText().toString() : "";
        }
        return null;
    }

    @Test
    public void stopPausesTheJobAndResumeLetsTheDriverGoOn() {
        startJob(5101);
        officeSends(2, 5101, "Hold at the quarry: the site is not ready.");
        // The driver is taken off the job to the list, where it shows as paused.
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        assertEquals(activity.getString(R.string.QuarryMinderDeliveryStatusPaused).toUpperCase(), listed(5101));
        tapJob(5101);
        press("Arrive at quarry");
        assertEquals("Cannot perform action as job is paused.", latestToast());

        officeSends(3, 5101, "Carry on to the site.");
        assertFalse(qm().getDeliveryList().getDeliveryById(5101).IsPaused);
        pressAndConfirm("Arrive at quarry");
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.OnSitePickup, status(5101));
    }

    @Test
    public void cancelRedirectChangeDetailsAndNewJobsReachTheDriver() {
        startJob(5101);
        officeSends(4, 5101, "Job cancelled by the customer.");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        assertNull(listed(5101));
        assertTrue(qm().getDeliveryList().getDeliveryById(5101).IsCancelled);
        uploaded(5101, p -> !p.get("InProgress").getAsBoolean());

        // The office changes the other job's drop-off and says so.
        giveSampleJob("QA21TIP", 5102, "QA21TIP", 5102, "{\"DropoffName\": \"Ashby Farm, north gate\"}");
        officeSends(6, 5102, "Drop-off changed: use the north gate.");
        waitFor("the changed job", () -> "Ashby Farm, north gate".equals(qm().getDeliveryList().getDeliveryById(5102).DropoffName));

        // A new job is added and the office says the list changed.
        giveSampleJob("QA21TIP", 5101, "QA21TIP", 5103, "{\"DeliveryNumber\": 3}");
        int fetched = server.posted("/api/QuarryMinder/GetDeliveries").size();
        officeSends(7, 0, "");
        waitFor("the list fetched again", () -> server.posted("/api/QuarryMinder/GetDeliveries").size() > fetched);
        waitFor("the new job in the list", () -> listed(5103) != null);

        // Redirect: the job the driver is on is taken off him.
        tapJob(5102);
        press("Accept");
        officeSends(5, 5102, "Load redirected to another truck.");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        assertNull(listed(5102));
    }
}
