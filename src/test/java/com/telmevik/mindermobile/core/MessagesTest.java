/*
 * One log-in with the pump truck, then two office messages are added to the server: one retargeted
 * to another product, one naming a delivery the device does not hold. After time moves on, each
 * must be answered with a flags upload that gives its rejection reason, and the driver sees no
 * dialog.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.pump.PumpDeliveryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Messages from the office that are refused: for another product, or for a delivery the device does not hold. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends CoreJobTestBase {

    @Test
    public void messagesForAnotherProductOrAnUnknownDeliveryAreRejectedWithTheReason() {
        logIn("PU19BOM", "Alex");
        waitForPanel(PumpDeliveryListFragment.class);
        JsonObject quarryMessage = officeMessage("PU19BOM", 4, 6101, "Cancel the tipper load.");
        // Overriding MessageTargetId is what makes this message one for a different product.
        quarryMessage.addProperty("MessageTargetId", 2);
        int wrongProduct = server.addMessage(quarryMessage).get("MessageId").getAsInt();
        // Delivery 9999 is not in the truck's list, so this message is refused with the delivery
        // reason.
        int unknownDelivery = server.addMessage(officeMessage("PU19BOM", 2, 9999, "Stop.")).get("MessageId").getAsInt();

        advance(Duration.ofSeconds(11));
        // The wait ends only once both messages have a flags upload carrying an acknowledge or
        // reject time.
        uploadUntil("the rejections", () -> flagsOf(wrongProduct) != null && flagsOf(unknownDelivery) != null);
        assertEquals("Message rejected: it is for a different product.",
                flagsOf(wrongProduct).get("RejectedReason").getAsString());
        assertEquals("Delivery is not in the delivery list", flagsOf(unknownDelivery).get("RejectedReason").getAsString());
        assertTrue(flagsOf(unknownDelivery).has("DateTimeRejected"));
        assertNull("nothing is shown to the driver", shownDialog());
    }

    /**
     * Returns the first posted flags for the message that carry an acknowledge or reject time, or
     * null until one exists; flags posts with neither field are passed over.
     */
    private JsonObject flagsOf(int messageId) {
        return server.posted("/api/Message/UpdateMessageFlags").stream()
                .filter(f -> f.get("MessageId").getAsInt() == messageId
                        && (f.has("DateTimeAcknowledged") || f.has("DateTimeRejected")))
                .findFirst().orElse(null);
    }
}
