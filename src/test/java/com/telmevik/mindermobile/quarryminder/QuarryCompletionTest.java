package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Finishing a quarry job: its uploads, how the server and the list then show it, and its receipt. */
@RunWith(RobolectricTestRunner.class)
public class QuarryCompletionTest extends QuarryDriverSteps {

    /** Takes the open job (5102, QA21TIP) from accepted to signed for. */
    private void deliverAndSign() {
        press("Accept");
        loadAtOwnQuarryAndDriveToSite();
        press("Get signature");
        sign(dialogFragment(QuarryMinderCustomerSignatureFragment.class), null);
    }

    /** The truck's jobs as the server serves them to the app. */
    private JsonObject served(String reg, int deliveryId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/QuarryMinder/GetDeliveries").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"Registration\":\"" + reg + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        JsonArray list = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("DeliveryId").getAsInt() == deliveryId) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void completedJobIsUploadedAndShownCompletedByServerAndList() throws Exception {
        openJob("QA21TIP", "Alex", 5102);
        deliverAndSign();
        // Progress went up on the way.
        JsonObject onRoute = uploaded(5102, p -> p.has("TimeArrivedQuarry"));
        assertTrue(onRoute.get("InProgress").getAsBoolean());
        press("Delivery complete");
        waitForPanel(QuarryMinderDeliveryListFragment.class);

        JsonObject done = uploaded(5102, p -> !p.get("InProgress").getAsBoolean());
        assertTrue(done.has("TimeLeftSite") && done.has("TimeLeftQuarry") && done.has("TimeArrivedOnSite"));
        assertEquals(6, served("QA21TIP", 5102).get("StatusId").getAsInt());
        assertEquals(0, served("QA21TIP", 5101).get("StatusId").getAsInt());

        int fetched = server.posted("/api/QuarryMinder/GetDeliveries").size();
        click(R.id.button_refresh);
        waitFor("the refresh", () -> server.posted("/api/QuarryMinder/GetDeliveries").size() > fetched);
        ListView list = view(R.id.deliveryList);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView status = list.getAdapter().getView(i, null, list).findViewById(R.id.delivery_type_icon_line1);
            rows += status.getVisibility() == android.view.View.VISIBLE ? status.getText() + ";" : "-;";
        }
        assertEquals("-;" + activity.getString(R.string.QuarryMinderDeliveryStatusCompleted) + ";", rows);
    }

    @Test
    public void signedDeliveryNotePrintsOnThePairedBrotherPrinter() {
        File printed = new File("target/printed/brother_receipt.png");
        printed.delete();
        openJob("QA21TIP", "Alex", 5102);
        deliverAndSign();
        press("Print delivery note");
        waitFor("the printer's answer", () -> latestToast() != null && latestToast().contains("paired"));
        assertFalse(printed.exists());

        pairPrinter("RJ-3050");
        // The driver pairs the printer, and taps again once the button takes taps again.
        advance(java.time.Duration.ofSeconds(3));
        press("Print delivery note");
        waitFor("the receipt", () -> (activity.getString(R.string.printerCompletedOK) + " "
                + activity.getString(R.string.printerBatteryOK)).equals(latestToast()));
        assertTrue(printed.length() > 0);
    }
}
