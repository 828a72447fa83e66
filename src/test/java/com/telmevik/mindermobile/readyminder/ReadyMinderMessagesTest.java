package com.telmevik.mindermobile.readyminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Office messages about the ticket on the single-drop ReadyMinder screen, polled as the app polls them. */
@RunWith(RobolectricTestRunner.class)
public class ReadyMinderMessagesTest extends ReadyMinderJobs {

    @Test
    public void stopHoldsTheTicketUntilResumeAndAStopForAnotherTicketIsRefused() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        confirm(R.id.button_next);
        send(2, 7101, "Wait at the gate for the pump.");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        click(R.id.button_function);                      // Arrive at site, while held
        assertEquals("Cannot perform action as job is paused.", latestToast());
        assertNull(shownDialog());

        JsonObject other = send(2, 7102, "");
        uploaded("/api/Message/UpdateMessageFlags", f -> f.get("MessageId").equals(other.get("MessageId")) && f.has("DateTimeRejected"));

        send(3, 7101, "Carry on.");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        confirm(R.id.button_function);
        assertEquals("On Site", text(R.id.delivery_status));
    }

    @Test
    public void officeChangesRedirectsAndCancelsTheTicket() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        confirm(R.id.button_next);

        server.addDelivery("RM20MIX", ticket(7101, "Mo Khan"));
        send(6, 7101, "New site contact.");
        assertEquals(checksBeforeTheMessage + 1, server.posted("/api/ReadyMinder/CheckForDelivery").size());
        assertEquals("Mo Khan ( 01632 960999 )", text(R.id.site_contact));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        JsonObject moved = ticket(7101, "Mo Khan");
        moved.addProperty("SiteAddress", "Unit 9, Forge Road");
        server.addDelivery("RM20MIX", moved);
        send(5, 7101, "Go to Forge Road instead.");
        assertEquals("Unit 9, Forge Road\nZZ5 3QL", text(R.id.site_address));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("On Route", text(R.id.delivery_status));

        send(4, 7101, "The customer has cancelled.");
        assertTrue(shown(R.id.waiting_for_delivery));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The server still serves the ticket, but a ticket cancelled here stays off the screen.
        pollForTicket();
        assertTrue(shown(R.id.waiting_for_delivery));

        // The office's list changes: the screen asks at once, without a dialog.
        send(7, 0, "");
        assertEquals(checksBeforeTheMessage + 1, server.posted("/api/ReadyMinder/CheckForDelivery").size());
        assertNull(shownDialog());
    }

    @Test
    public void screenKeepsTheTicketAndTakesMessagesAfterTheActivityIsRecreated() {
        logInToTicket("RM20MIX", "Alex", "T-7101");
        confirm(R.id.button_next);
        click(R.id.button_function);                      // "Have you arrived on site?" is open

        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("On Route", text(R.id.delivery_status));
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.actionDriverNotes).isVisible());
        assertEquals("Have you arrived on site?", shadowMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("On Site", text(R.id.delivery_status));

        send(2, 7101, "Wait for the pump.");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(R.id.button_next);
        assertEquals("Cannot perform action as job is paused.", latestToast());
    }

    private int checksBeforeTheMessage;

    /** Adds an office message for the truck, lets the message poll (every 90 s) fall due and checks its dialog (if it has text). */
    private JsonObject send(int type, int deliveryId, String text) {
        finishBackgroundTasks();
        JsonObject stored = server.addMessage(officeMessage("RM20MIX", type, deliveryId, text));
        int polls = server.posted("/api/Message/GetMessages").size();
        // A second at a time, so that no ticket check of the screen's own falls in the second of the message poll.
        do {
            checksBeforeTheMessage = server.posted("/api/ReadyMinder/CheckForDelivery").size();
            advance(Duration.ofSeconds(1));
            finishBackgroundTasks();
        } while (server.posted("/api/Message/GetMessages").size() == polls);
        if (!text.isEmpty()) assertEquals(text, shadowMessage());
        return stored;
    }

    private String shadowMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
