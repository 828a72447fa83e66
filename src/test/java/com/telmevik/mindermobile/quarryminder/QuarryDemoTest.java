package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.LogInFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demo log-ins of the quarry module: their mock jobs come up with no web call. */
@RunWith(RobolectricTestRunner.class)
public class QuarryDemoTest extends QuarryDriverSteps {

    /** The ids of the jobs the shown list offers, in its order. */
    private String shownJobs(int listId) {
        ListView list = view(listId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(((QuarryMinderDeliveryData) list.getAdapter().getItem(i)).DeliveryId).append(' ');
        return s.toString().trim();
    }

    /** The app started again on the registered device, and the driver logs in to the demo truck. */
    private void demoLogIn(String reg) {
        controller.pause().stop().destroy();
        launch();
        waitForPanel(LogInFragment.class);
        type(R.id.vehicleReg, reg);
        type(R.id.driverName, "Alex");
        click(R.id.log_in_button);
    }

    @Test
    public void demoLogInsShowTheirMockJobsWithoutTheServer() {
        logIn("QM123", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        waitFor("today's demo jobs", () -> shownJobs(R.id.deliveryList).equals("101 102 103"));
        click(R.id.button_next);
        assertEquals("104 105", shownJobs(R.id.deliveryList));

        demoLogIn("BAG123");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("run 1 of the bags", () -> shownJobs(R.id.dropList).equals("201 202 203"));
        click(R.id.button_next);
        assertEquals("204 205", shownJobs(R.id.dropList));

        demoLogIn("skip 123");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("the skip jobs", () -> shownJobs(R.id.dropList).equals("301 302 303"));
        assertEquals(6, qm().getAllSkipIdentifiers().size());

        // Only the registration went to the server.
        assertTrue(server.posted("/api/Account/AuthenticateTruck").isEmpty());
        assertTrue(server.posted("/api/QuarryMinder/GetDeliveries").isEmpty());
    }
}
