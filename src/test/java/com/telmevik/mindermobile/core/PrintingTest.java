package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryData;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** Receipts printed from a QuarryMinder delivery (the collection ticket of an outside quarry) on both printer types. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest extends CoreJobTestBase {
    /**
     * DeliveryId 5190 is the id the helper searches the list for. OwnQuarry false makes this the
     * outside-quarry delivery named in the class comment.
     */
    private static final String COLLECTION = "{\"DeliveryId\": 5190, \"TicketId\": 0, \"DeliveryDate\": \"today 06:00\","
            + " \"DeliveryNumber\": 3, \"StatusId\": 0, \"TruckType\": \"8 Wheel Tipper\", \"OwnQuarry\": false,"
            + " \"HasWeighbridge\": true, \"ProductId\": 330, \"Product\": \"Building sand\", \"DeliveryTypeId\": 0,"
            + " \"DeliveryType\": \"Delivery\", \"Quantity\": 18, \"QuantityType\": \"tonne\", \"Haulier\": \"Own fleet\","
            + " \"PickupName\": \"Ridge Sand Pit\", \"PickupAddress\": \"Ridge Road\", \"PickupLatitude\": 53.12,"
            + " \"PickupLongitude\": -1.58, \"DropoffName\": \"Meadow View Housing\", \"DropoffAddress\": \"Plot 14\","
            + " \"DropoffLatitude\": 53.1451, \"DropoffLongitude\": -1.6013, \"CustomerName\": \"Brookton Homes Ltd\","
            + " \"CashCustomerTypeId\": 0}";

    @Test
    public void brotherPrinterPrintsTheCollectionTicketOncePaired() {
        File printed = new File("target/printed/brother_receipt.png");
        // The file is deleted first so the length check at the end proves this run wrote it, not
        // an earlier one.
        printed.delete();
        openCollectionAtTheQuarry("QA21TIP");

        click(R.id.delivery_button_4);
        // With no printer paired the app refuses the print and names the models it needs.
        waitFor("the refusal", () -> "A Brother RJ-3050 or RJ-3150 must be paired via Bluetooth to print a receipt."
                .equals(latestToast()));
        // The paired device's name follows the model named in the refusal.
        pairPrinter("RJ-3050-4417");
        advance(Duration.ofSeconds(3));
        click(R.id.delivery_button_4);
        waitFor("the print", () -> "Receipt printed. Battery OK.".equals(latestToast()));
        // A non-empty file shows that the receipt image was actually produced.
        assertTrue(printed.length() > 0);
    }

    @Test
    public void zebraPrinterPrintsTheCollectionTicketOncePaired() {
        File printed = new File("target/printed/zebra_label.png");
        printed.delete();
        openCollectionAtTheQuarry("SK19BIN");

        click(R.id.delivery_button_4);
        waitFor("the refusal", () -> "Cannot find zebra printer - please make sure it is paired and switched on"
                .equals(latestToast()));
        // This device name is of the form the Zebra path looks for when it searches for a paired
        // printer.
        pairPrinter("XXZJV191400123");
        advance(Duration.ofSeconds(3));
        click(R.id.delivery_button_4);
        waitFor("the print", () -> "Receipt printed.".equals(latestToast()));
        assertTrue(printed.length() > 0);
    }

    /** Logs in, takes the outside-quarry delivery and arrives at the quarry, where the ticket is offered. */
    private void openCollectionAtTheQuarry(String registration) {
        JsonObject delivery = JsonParser.parseString(COLLECTION).getAsJsonObject();
        // The delivery is added for this registration only, so the log-in below must use the same
        // registration to see it.
        server.addDelivery(registration, delivery);
        logIn(registration, "Alex");
        ListView list = waitForPanel(QuarryMinderDeliveryListFragment.class).getView().findViewById(R.id.deliveryList);
        // The list fills asynchronously and position returns -1 until the delivery arrives, so the
        // wait covers both the adapter and the id.
        waitFor("the delivery", () -> list.getAdapter() != null && position(list, 5190) >= 0);
        // A null view and an id of 0 are enough for the list's click listener, which goes by
        // position.
        list.performItemClick(null, position(list, 5190), 0);
        idle();
        waitForPanel(QuarryMinderFragment.class);
        click(R.id.delivery_button_4); // Accept
        click(R.id.delivery_button_4); // Arrive at quarry
        // Confirming the arrival question leaves the fourth button offering the collection ticket,
        // which both tests then press.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.buttonPrintCollectionTicket), text(R.id.delivery_button_4));
    }

    /**
     * Searches the adapter linearly by DeliveryId and returns -1 when the id is absent. Every item
     * is cast to QuarryMinderDeliveryData, so the list must hold only those.
     */
    private static int position(ListView list, int deliveryId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((QuarryMinderDeliveryData) list.getAdapter().getItem(i)).DeliveryId == deliveryId) return i;
        return -1;
    }
}
