/*
 * Checks that the demo registrations fill the quarry and run lists from preset jobs without
 * fetching deliveries. After the first log-in, demoLogIn restarts the activity so each further
 * truck starts at the log-in panel. Today's list and the list behind button_next are checked row
 * by row, with | between a row's fields in the expected strings.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.LogInFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demo log-ins of the quarry module: their mock jobs come up with no web call. */
@RunWith(RobolectricTestRunner.class)
public class QuarryDemoTest extends QuarryDriverSteps {

    /** The app started again on the registered device, and the driver logs in to the demo truck. */
    private void demoLogIn(String reg) {
        // The activity is paused, stopped and destroyed in lifecycle order before launch, so the
        // log-in panel comes up again on a fresh activity.
        controller.pause().stop().destroy();
        launch();
        waitForPanel(LogInFragment.class);
        type(R.id.vehicleReg, reg);
        type(R.id.driverName, "Alex");
        click(R.id.log_in_button);
    }

    @Test
    public void demoLogInsShowTheirMockJobsWithoutTheServer() {
        // This demo truck lands on the plain delivery list; the two trucks after it get the run
        // list.
        logIn("qm 123", "alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        // Polls until all three demo rows are in; the rows are only read after that.
        waitFor("today's demo jobs", () -> rows(R.id.deliveryList).size() == 3);
        assertTrue(rows(R.id.deliveryList).get(0).contains("|1.|Delivery|20mm Limestone|20 tonnes|Example Quarry"));
        assertTrue(rows(R.id.deliveryList).get(2).contains("|3.|Muckaway|Non Haz Muck|16 tonnes|"));
        // The list behind button_next holds two jobs, and its second row is the day-work job.
        click(R.id.button_next);
        assertEquals(2, rows(R.id.deliveryList).size());
        assertTrue(rows(R.id.deliveryList).get(1).contains("|2.|Day-work|Day work - excavation|"));

        demoLogIn("BAG123");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("run 1 of the bags", () -> rows(R.id.dropList).size() == 3);
        // startsWith, because a drop row goes on past its street line.
        assertTrue(rows(R.id.dropList).get(2).startsWith("Drop 3|Drop 3\n3 Example Street"));
        click(R.id.button_next);
        assertEquals(2, rows(R.id.dropList).size());
        // The second row reads Drop 2 but names Drop 5, so the shown number and the drop name can
        // differ.
        assertTrue(rows(R.id.dropList).get(1).startsWith("Drop 2|Drop 5\n5 Example Street"));

        demoLogIn("skip 123");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("the skip jobs", () -> rows(R.id.dropList).size() == 3);
        assertTrue(rows(R.id.dropList).get(2).contains("|Drop off|1 x 8 yard skip - empty|Pick up|1 x 8 yard skip - general waste|"));

        // Only the registration went to the server.
        assertTrue(server.posted("/api/Account/AuthenticateTruck").isEmpty());
        // No delivery fetch was posted, so the rows checked above came without any server call.
        assertTrue(server.posted("/api/QuarryMinder/GetDeliveries").isEmpty());
    }
}
