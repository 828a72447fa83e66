/*
 * Exercises the quarry job lists against the test server. The day list must move across days,
 * including one that holds only a run of bagged deliveries. A database left behind by an older
 * schema must still load. A refresh must raise a single list-changed notice, a bag run must go
 * from return to base to ending with its open jobs cancelled, and a skip truck must land on its
 * run. Rows are read through the base rows() helper as '|'-joined text and matched with contains.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.LogInFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The quarry job lists: the day list with its day buttons and refresh, a run of bagged deliveries, and a skip truck's run. */
@RunWith(RobolectricTestRunner.class)
public class QuarryDeliveryListTest extends AppTestBase {

    /**
     * The run delivery sits two days ahead and counts for day navigation, even though the day list
     * shows nothing for it.
     */
    @Test
    public void dayListShowsTodaysJobsAndMovesBetweenDays() {
        // A day that holds only a run of bagged deliveries has nothing for the day list.
        server.addDelivery("QA21TIP", JsonParser.parseString("{\"DeliveryId\": 5120, \"DeliveryDate\": \"today+2 08:00\","
                + " \"DeliveryNumber\": 1, \"RunNumber\": 1, \"StatusId\": 0, \"DeliveryTypeId\": 0, \"Product\": \"Bulk bags\"}")
                .getAsJsonObject());
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        waitFor("today's two jobs", () -> rows(R.id.deliveryList).size() == 2);
        List<String> today = rows(R.id.deliveryList);
        // Each row string is also the failure message, so a mismatch prints the whole row.
        assertTrue(today.get(0), today.get(0).contains("|1.|Delivery|Type 1 MOT sub-base|20 tonnes|Hill Top Quarry"));
        assertTrue(today.get(1), today.get(1).contains("20mm clean limestone|20 tonnes|"));
        assertEquals(Color.BLACK, ((TextView) view(R.id.deliveryList_day)).getCurrentTextColor());
        assertFalse(view(R.id.button_today).isEnabled());
        assertFalse(view(R.id.button_prev).isEnabled());

        click(R.id.button_next);
        waitFor("tomorrow's job", () -> rows(R.id.deliveryList).size() == 1);
        assertTrue(rows(R.id.deliveryList).get(0).contains("40mm drainage stone|18 tonnes|"));
        assertEquals(Color.RED, ((TextView) view(R.id.deliveryList_day)).getCurrentTextColor());
        click(R.id.button_next);
        // On the run day the list is empty, yet Next reached it; being the last day with any
        // delivery, it disables Next.
        waitFor("the run day's empty list", () -> rows(R.id.deliveryList).isEmpty());
        assertFalse(view(R.id.button_next).isEnabled());
        assertTrue(view(R.id.button_prev).isEnabled());
        click(R.id.button_prev);
        waitFor("tomorrow's job", () -> rows(R.id.deliveryList).size() == 1);

        click(R.id.button_prev);
        waitFor("today again", () -> rows(R.id.deliveryList).size() == 2);
        click(R.id.button_next);
        waitFor("tomorrow again", () -> rows(R.id.deliveryList).size() == 1);
        // Today jumps back from tomorrow in one press, as Prev did from the same place.
        click(R.id.button_today);
        waitFor("today from the Today button", () -> rows(R.id.deliveryList).size() == 2);
    }

    @Test
    public void dayListFillsADatabaseKeptFromAnOlderVersion() {
        // The database as a version before the Paused, PendingWriteToServer and RowVersion columns left it.
        SQLiteDatabase old = QuarryMinderDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // SQLite drops the three columns one statement at a time, leaving the table in its older
        // shape.
        for (String column : new String[] {"PendingWriteToServer", "Paused", "RowVersion"}) {
            old.execSQL("ALTER TABLE QuarryMinderDelivery DROP COLUMN " + column);
        }
        // Version 16 and a close make the next open go through the helper's upgrade path.
        old.setVersion(16);
        old.close();
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        // Two rows loading shows that the upgraded table takes the fetched deliveries.
        waitFor("today's two jobs", () -> rows(R.id.deliveryList).size() == 2);
    }

    @Test
    public void refreshBringsInADeliveryAddedOnTheServer() {
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        waitFor("today's two jobs", () -> rows(R.id.deliveryList).size() == 2);
        server.addDelivery("QA21TIP", JsonParser.parseString("{\"DeliveryId\": 5104, \"DeliveryDate\": \"today 15:00\","
                + " \"DeliveryNumber\": 3, \"StatusId\": 0, \"OwnQuarry\": true, \"HasWeighbridge\": true,"
                + " \"ProductId\": 320, \"Product\": \"Building sand\", \"DeliveryTypeId\": 0, \"Quantity\": 8,"
                + " \"QuantityType\": \"tonne\", \"PickupName\": \"Hill Top Quarry\", \"DropoffName\": \"Orchard Close\"}")
                .getAsJsonObject());
        click(R.id.button_refresh);
        waitFor("the third job", () -> rows(R.id.deliveryList).size() == 3);
        // Quantity 8 with QuantityType "tonne" shows as "8 tonnes" after the number "3." and the
        // type "Delivery".
        assertTrue(rows(R.id.deliveryList).get(2).contains("3.|Delivery|Building sand|8 tonnes|"));
        assertNotNull("the list-changed notice", shownDialog());
        assertEquals(activity.getString(R.string.DeliveryListChanged),
                ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());
        // The notice must not be shown again after a pause and resume.
        controller.pause().resume();
        idle();
        assertEquals("the notice once, after a pause", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }

    @Test
    public void bagRunReturnsToBaseThenEndsWithItsOpenJobsCancelledAndUploaded() {
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        // The bags button only shows once the list knows of the run.
        waitFor("the bags button", () -> view(R.id.button_bags).isShown());
        click(R.id.button_bags);
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("the run's two jobs", () -> rows(R.id.dropList).size() == 2);
        click(R.id.button_return_to_base);
        // The first confirmation sends the run back to base, and the button then offers to end the
        // run.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("END DELIVERY RUN", text(R.id.button_return_to_base));

        // Started again, the app keeps the run's status from the device: the run is still on its way back.
        finishBackgroundTasks();
        controller.pause().stop().destroy();
        launch();
        waitForPanel(LogInFragment.class);
        type(R.id.vehicleReg, "QA21TIP");
        type(R.id.driverName, "Alex");
        click(R.id.log_in_button);
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        waitFor("the bags button", () -> view(R.id.button_bags).isShown());
        click(R.id.button_bags);
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("the run's two jobs", () -> rows(R.id.dropList).size() == 2);
        // After a full relaunch and a new log-in the run is still on its way back, as the device
        // kept it.
        assertEquals("END DELIVERY RUN", text(R.id.button_return_to_base));

        click(R.id.button_return_to_base);
        assertTrue(((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("THIS WILL CANCEL ANY OUTSTANDING DELIVERIES"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Every row of the run must show CANCELLED.
        waitFor("the cancelled jobs", () -> rows(R.id.dropList).stream().allMatch(r -> r.contains("|CANCELLED|")));
        assertFalse(view(R.id.button_return_to_base).isEnabled());
        // The open job 5112 must be uploaded with InProgress false.
        assertFalse(uploaded("/api/QuarryMinder/UpdateDelivery", u -> u.get("DeliveryId").getAsInt() == 5112)
                .get("InProgress").getAsBoolean());
    }

    @Test
    public void skipTruckShowsItsRunWithTheSitesOfItsJobs() {
        // A skip truck goes straight to its run list instead of the day list.
        logIn("SK19BIN", "Alex");
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        waitFor("the run's three jobs", () -> rows(R.id.dropList).size() == 3);
        List<String> jobs = rows(R.id.dropList);
        // The site lines are joined by newlines inside one row field, so a whole address can be
        // matched in one string.
        assertTrue(jobs.get(0), jobs.get(0).contains("Job 1|12 Mill Street\n12 Mill Street\nStoneford\nZZ2 3MS|"));
        assertTrue(jobs.get(2), jobs.get(2).contains("Job 3|Kestrel Works\n"));
        assertEquals("Today", text(R.id.button_current));
        assertEquals("Delivery run: 1", text(R.id.deliveryRun_date));
        assertEquals(View.GONE, view(R.id.button_aggregateList).getVisibility());
        assertFalse(view(R.id.button_prev).isEnabled());
        // A single run leaves both Prev and Next disabled.
        assertFalse(view(R.id.button_next).isEnabled());

        // The side panel opened and closed over the list leaves the buttons as the run allows.
        activity.toolBarExpandButtonClicked(null);
        // Opening the side panel and closing it again must leave the buttons as the run allows,
        // not turn them back on.
        activity.FrostedGlassClicked(null);
        idle();
        assertFalse(view(R.id.button_prev).isEnabled());
        assertFalse(view(R.id.button_next).isEnabled());
    }
}
