/*
 * Takes quarry job 5102 for truck QA21TIP through the shared driver steps up to the customer's
 * signature. It then checks the progress and completion uploads, the list's status column after a
 * refresh, and printing the delivery note to a paired printer. deliverAndSign must follow openJob,
 * because it presses buttons on the job already open.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Finishing a quarry job: its uploads, how the list then shows it, and its receipt. */
@RunWith(RobolectricTestRunner.class)
public class QuarryCompletionTest extends QuarryDriverSteps {

    /** Takes the open job (5102, QA21TIP) from accepted to signed for. */
    private void deliverAndSign() {
        press("Accept");
        loadAtOwnQuarryAndDriveToSite();
        press("Get signature");
        // The customer signature dialog is signed through the base helper, with null as its second
        // argument.
        sign(dialogFragment(QuarryMinderCustomerSignatureFragment.class), null);
    }

    @Test
    public void completedJobIsUploadedAndShownCompletedAfterARefresh() {
        openJob("QA21TIP", "Alex", 5102);
        deliverAndSign();
        // Progress went up on the way.
        JsonObject onRoute = uploaded(5102, p -> p.has("TimeArrivedQuarry"));
        // Progress uploads made on the route are still marked InProgress true.
        assertTrue(onRoute.get("InProgress").getAsBoolean());
        press("Delivery complete");
        waitForPanel(QuarryMinderDeliveryListFragment.class);

        // The completion upload has InProgress false and must carry all three times: left quarry,
        // arrived on site and left site.
        JsonObject done = uploaded(5102, p -> !p.get("InProgress").getAsBoolean());
        assertTrue(done.has("TimeLeftSite") && done.has("TimeLeftQuarry") && done.has("TimeArrivedOnSite"));

        // The post count is taken before the refresh, so the wait notices one new fetch however
        // many polls have already run.
        int fetched = server.posted("/api/QuarryMinder/GetDeliveries").size();
        click(R.id.button_refresh);
        waitFor("the refresh", () -> server.posted("/api/QuarryMinder/GetDeliveries").size() > fetched);
        ListView list = view(R.id.deliveryList);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView status = list.getAdapter().getView(i, null, list).findViewById(R.id.delivery_type_icon_line1);
            // A hidden status becomes "-;", so two rows with the first not shown and the second
            // completed give "-;" plus the completed text plus ";".
            rows += status.getVisibility() == android.view.View.VISIBLE ? status.getText() + ";" : "-;";
        }
        assertEquals("-;" + activity.getString(R.string.QuarryMinderDeliveryStatusCompleted) + ";", rows);
    }

    @Test
    public void signedDeliveryNotePrintsOnThePairedBrotherPrinter() {
        File printed = new File("target/printed/brother_receipt.png");
        // The fixed output file is deleted first, so the exists and length checks only see this
        // run's print.
        printed.delete();
        openJob("QA21TIP", "Alex", 5102);
        deliverAndSign();
        press("Print delivery note");
        waitFor("the printer's answer", () -> latestToast() != null && latestToast().contains("paired"));
        // With no paired printer, the answer mentions pairing and no receipt file is written.
        assertFalse(printed.exists());

        pairPrinter("RJ-3050");
        // The driver pairs the printer, and taps again once the button takes taps again.
        advance(java.time.Duration.ofSeconds(3));
        press("Print delivery note");
        // Success is one toast: the completed text and the battery text joined by a space.
        waitFor("the receipt", () -> (activity.getString(R.string.printerCompletedOK) + " "
                + activity.getString(R.string.printerBatteryOK)).equals(latestToast()));
        assertTrue(printed.length() > 0);
    }
}
