package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Date;

/** Registration and log-in beyond the plain paths: automatic re-registration, a server that is down. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAndLogInTest extends AppTestBase {

    @Test
    public void expiredRegistrationThatMayReRegisterIsRenewedWithoutTheRegistrationScreen() {
        // What an earlier run left: a registration that has expired, with the right to re-register.
        CoreRegistrationData old = new CoreRegistrationData();
        old.AccountRef = ACCOUNT;
        old.Password = PASSWORD;
        old.BaseServiceUrl = server.baseUrl();
        old.CanAutoReRegister = true;
        // One minute in the past, so the registration has already expired when the app starts.
        old.ExpiresDateAndTime = new Date(System.currentTimeMillis() - 60_000);
        MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Written before launch so the app finds it during start-up.
        db.insertRegistrationRecord(old);

        launch();
        waitForPanel(LogInFragment.class);
        // A single call shows the renewal went straight to the server, with nothing typed on a
        // registration screen.
        assertEquals(1, server.posted("/api/Registration/GetRegistrationConfiguration").size());
        assertEquals(PASSWORD, server.posted("/api/Registration/GetRegistrationConfiguration").get(0)
                .get("AccountPassword").getAsString());
        // The renewed record is stored asynchronously, so the test polls for it rather than
        // checking once.
        waitFor("the renewed registration stored", () -> db.getRegistrationData().RegistrationValid);
    }

    @Test
    public void serverDownIsReportedAtRegistrationAndLogInAndTheDriverCanTryAgain() throws Exception {
        launch();
        waitForPanel(RegistrationFragment.class);
        // The port is kept so the restarted server listens where the app already sends its
        // requests.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        type(R.id.accountRef, ACCOUNT);
        type(R.id.password, PASSWORD);
        click(R.id.register_button);
        waitFor("the registration failure", () -> text(R.id.textViewFeedback).startsWith("There was a problem:"));
        assertTrue(text(R.id.textViewFeedback).contains("[ERROR] A communication problem occurred."));

        // The server is back: pressing Register again registers.
        server = StandInServer.start(port, Paths.get("stubs/server/sample-data.json"));
        // The account fields still hold what was typed, so pressing again simply retries.
        click(R.id.register_button);
        waitForPanel(LogInFragment.class);

        // Stopped again so that log-in meets the same communication failure as registration did.
        server.stop();
        type(R.id.vehicleReg, "QA21TIP");
        type(R.id.driverName, "Alex");
        click(R.id.log_in_button);
        waitFor("the log-in failure", () -> text(R.id.TextViewFeedback).contains("A communication problem occurred."));
        // A failed log-in keeps the driver on the log-in panel.
        assertTrue(panelFragment() instanceof LogInFragment);
        // Restarted so the test ends with a running server in the server field.
        server = StandInServer.start(port, Paths.get("stubs/server/sample-data.json"));
    }
}
