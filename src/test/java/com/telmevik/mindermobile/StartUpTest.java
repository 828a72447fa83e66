/*
 * Each test drives MainActivity through the start-up screens and checks both the panel it ends on
 * and the request bodies the server recorded.
 */
package com.telmevik.mindermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmevik.mindermobile.core.LogInFragment;
import com.telmevik.mindermobile.core.RegistrationFragment;
import com.telmevik.mindermobile.core.VehicleCheckFragment;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up jobs, through MainActivity as it runs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestBase {

    @Test
    public void registrationWithTheAccountLeadsToTheLogInScreen() {
        register();
        // Exactly one configuration request is expected, so a repeated post would fail the test.
        assertEquals(1, server.posted("/api/Registration/GetRegistrationConfiguration").size());
        assertEquals(ACCOUNT, server.posted("/api/Registration/GetRegistrationConfiguration").get(0)
                .get("AccountReference").getAsString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        launch();
        waitForPanel(RegistrationFragment.class);
        type(R.id.accountRef, ACCOUNT);
        type(R.id.password, "wrong");
        click(R.id.register_button);
        // A refusal must leave the app on the registration screen and show the server's text in
        // its feedback view.
        waitFor("the refusal", () -> text(R.id.textViewFeedback).contains("not correct"));
        assertTrue(panelFragment() instanceof RegistrationFragment);
    }

    @Test
    public void unknownTruckIsRefused() {
        // The log-in screen has its own feedback view, TextViewFeedback, distinct from the
        // registration screen's.
        logIn("ZZ99ZZZ", "Alex");
        waitFor("the refusal", () -> text(R.id.TextViewFeedback).contains("not registered"));
        assertTrue(panelFragment() instanceof LogInFragment);
    }

    @Test
    public void truckThatNeedsAVehicleCheckGetsItAtLogIn() {
        // This truck's log-in must route to the vehicle check and fetch the checklist definition
        // exactly once.
        logIn("QB70GRB", "Sam Carter");
        waitForPanel(VehicleCheckFragment.class);
        assertEquals(1, server.posted("/api/CheckList/GetCheckListDefinition").size());
    }

    @Test
    public void generalMessageIsShownAndAcknowledged() {
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        readTheGeneralMessage();
        // Once the message is read no dialog remains, and only a flags upload carrying
        // DateTimeAcknowledged ends the wait.
        assertNull(shownDialog());
        uploadUntil("the acknowledgement upload", () -> server.posted("/api/Message/UpdateMessageFlags").stream()
                .anyMatch(flags -> flags.has("DateTimeAcknowledged")));
    }
}
