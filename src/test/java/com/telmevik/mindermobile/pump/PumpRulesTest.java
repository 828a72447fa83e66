/*
 * Checks the rules behind pump jobs: when Accept is refused, how a manual refresh joins the
 * office's data with progress kept on the device, and that a truck the server refuses is logged
 * out and no longer polled. The two-argument logInToList waits for an exact row count, because the
 * base version returns as soon as any row is there. back() returns to the list and looks it up
 * again, since the list panel is rebuilt each time.
 */
package com.telmevik.mindermobile.pump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import com.telmevik.mindermobile.core.LogInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The rules the pump jobs rest on: when a job may be accepted, and how a fetched list meets the device's progress. */
@RunWith(RobolectricTestRunner.class)
public class PumpRulesTest extends PumpTestBase {

    @Test
    public void acceptIsRefusedWithoutTicketForAnotherDayAndWhileAnotherJobRuns() {
        // TicketId 0 is the case the test expects to be refused with the no-ticket toast.
        JsonObject noTicket = delivery(6204, 0, "today 16:00", 3, "Ticketless Lane");
        server.addDelivery("PU67LNE", noTicket);
        // Three rows today: PU67LNE's own two plus the ticketless one.
        ListView list = logInToList("PU67LNE", 3);

        open(list, 2);
        click(R.id.button_function);
        assertEquals("You cannot start the job as the office have not generated a ticket", latestToast());
        assertEquals("Accept", text(R.id.button_function));
        list = back();

        click(R.id.button_next);
        // list is reassigned in this method, so the lambda needs an effectively final copy; the
        // same holds for today below.
        ListView tomorrow = list;
        waitFor("tomorrow's row", () -> tomorrow.getAdapter().getCount() == 1);
        open(list, 0);
        click(R.id.button_function);
        assertEquals("Future jobs cannot be started today", latestToast());
        assertEquals("Accept", text(R.id.button_function));
        list = back();

        click(R.id.button_today);
        ListView today = list;
        waitFor("today's rows", () -> today.getAdapter().getCount() == 3);
        open(list, 0);
        click(R.id.button_function);
        assertEquals("Arrive at site", text(R.id.button_function));
        // System back leaves the accepted job in progress, so the next Accept meets the
        // one-job-at-a-time rule.
        activity.onBackPressed();
        idle();
        open(view(R.id.deliveryList), 1);
        click(R.id.button_function);
        assertEquals("Another job is already in progress", latestToast());
        assertEquals("Accept", text(R.id.button_function));
    }

    @Test
    public void refreshBeforeTheUploadKeepsTheDevicesProgressAndTakesTheOfficesChanges() {
        ListView list = logInToList("PU19BOM", 3);
        open(list, 0);
        click(R.id.button_function);
        advance(Duration.ofSeconds(3));
        click(R.id.button_function);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        String arrived = text(R.id.time_arrived_at_site);

        // The server's copies of 6101 and 6102 are replaced, and 6101's copy carries StatusId 0
        // and no arrival time, so the device's arrival must survive the merge.
        JsonObject changed = delivery(6101, 40211, "today 08:30", 1, "Meadow View Housing");
        changed.addProperty("SiteNotes", "Use the north gate.");
        server.addDelivery("PU19BOM", changed);
        JsonObject done = delivery(6102, 40212, "today 12:00", 2, "Station Road");
        // StatusId 3 on the server is expected to show as COMPLETED after the refresh.
        done.addProperty("StatusId", 3);
        server.addDelivery("PU19BOM", done);
        activity.onBackPressed();
        idle();
        ListView rows = view(R.id.deliveryList);
        click(R.id.button_refresh);
        waitFor("the refresh", () -> server.posted("/api/Pump/GetDeliveries").size() == 2);
        waitFor("the office's completion", () -> status(rows, 1).equals("COMPLETED"));
        // The device's progress keeps row 0 IN PROGRESS even though the server sent StatusId 0.
        assertEquals("IN PROGRESS", status(rows, 0));

        open(rows, 0);
        assertEquals("Safety check", text(R.id.button_next));
        assertEquals(arrived, text(R.id.time_arrived_at_site));
        // The office's new site notes are taken over, next to the arrival time the device kept.
        assertEquals("Use the north gate.", text(R.id.notes));
        uploaded(6101, u -> u.has("TimeArrivedOnSite"));
    }

    @Test
    public void truckRefusedByTheServerIsLoggedOutAndPollingStops() throws Exception {
        logInToList("PU19BOM", 3);
        // From here on the server refuses PU19BOM, so the refresh sends the app back to log-in.
        forgetTruck("PU19BOM");

        click(R.id.button_refresh);
        waitForPanel(LogInFragment.class);
        assertEquals(1, server.posted("/api/Pump/GetDeliveries").size());
        // A poll came within five minutes in PumpJobsTest, so eleven minutes with no new post
        // shows that polling stopped.
        advance(Duration.ofMinutes(11));
        idle();
        assertEquals("no poll after the log-out", 1, server.posted("/api/Pump/GetDeliveries").size());
        assertTrue(panelFragment() instanceof LogInFragment);
    }

    // ---- helpers ----

    private ListView logInToList(String reg, int rows) {
        // Waits for exactly rows rows, because the base helper returns once the count is above
        // zero.
        ListView list = logInToList(reg);
        waitFor("the day's rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Presses Back on an open job and returns the list found again on the new panel.
     */
    private ListView back() {
        click(R.id.button_next);
        waitForPanel(PumpDeliveryListFragment.class);
        return view(R.id.deliveryList);
    }
}
