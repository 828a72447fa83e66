/*
 * Drives whole multi-drop runs as the server serves them, for RM68POD and for RM66LCM. It covers
 * the drop list built from the first answer, polls that merge office changes into local progress,
 * office messages, bin contents, driver notes and the end of the run. sampleRun builds a changed
 * run from the same sample data the server stub reads. office adds a message, moves the clock on
 * and accepts its dialog. Tests then count CheckForDelivery posts to see when the screen asked the
 * server again.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.DriverNotesFragment;
import com.telmevik.mindermobile.readyminder.ReadyMinderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** The multi-drop run as a whole: its start from the server's answer, the drop list, polling, messages, its end. */
@RunWith(RobolectricTestRunner.class)
public class MultiDropRunTest extends MultiDropTestBase {

    /** The truck's run as the sample data gives it. */
    private static JsonObject sampleRun(String registration) throws Exception {
        // Takes the first entry under Deliveries for the registration, so a test can change the
        // run and serve it again.
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/sample-data.json"))) {
            return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("Deliveries")
                    .getAsJsonArray(registration).get(0).getAsJsonObject();
        }
    }

    private void office(int messageTypeId, int dropId, String text) {
        server.addMessage(officeMessage("RM68POD", messageTypeId, dropId, text));
        // The clock moves 91 s, then the test waits until a dialog containing the text shows and
        // accepts it with the positive button.
        advance(Duration.ofSeconds(91));
        waitFor("the message " + text, () -> shownDialog() != null && dialogText(shownDialog()).contains(text));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void runStartsFromTheServersAnswerWithTheDropList() {
        startRun("RM68POD");
        assertTrue(server.posted("/api/ReadyMinder/CheckForDelivery").size() >= 1);
        List<String> rows = rows();
        assertEquals(2, rows.size());
        // Row text is each visible child's text joined by " | ", as textOf builds it.
        assertTrue(rows.get(0), rows.get(0).startsWith("Drop 1 | Brookton Homes Ltd"));
        assertTrue(rows.get(0), rows.get(0).contains("6 Tubs\n1 m3 of Class M4 mortar"));
        assertTrue(rows.get(1), rows.get(1).contains("ZZ3 1OC | 4 Tubs"));
        assertTrue(rows.get(1), rows.get(1).contains("1.5 m3 of Class M6 mortar, buff"));
        // RM68POD starts with END DELIVERY RUN on this button, while RM66LCM starts with RETURN TO
        // PLANT.
        assertEquals("END DELIVERY RUN", text(R.id.button_return_to_plant));
        assertEquals("Pod Contents", text(R.id.button_bin_contents));
    }

    @Test
    public void pollMergesTheOfficesChangeAndKeepsTheDriversProgress() throws Exception {
        startRun("RM68POD");
        openDrop(1);
        press(R.string.MultiDropStartButtonLabel);
        activity.onBackPressed();
        waitForPanel(MultiDropDropListFragment.class);

        JsonObject run = sampleRun("RM68POD");
        JsonArray drops = run.getAsJsonObject("MultiDrop").getAsJsonArray("Drops");
        // deepCopy keeps the edits to the third drop off the second one it was copied from.
        JsonObject third = drops.get(1).getAsJsonObject().deepCopy();
        third.addProperty("DropId", 8103);
        third.addProperty("DropSequence", 3);
        third.addProperty("TicketNum", "M-8103");
        third.addProperty("CustomerAccountName", "Late Addition Ltd");
        drops.add(third);
        server.addDelivery("RM68POD", run);

        advance(Duration.ofMinutes(5));
        waitFor("the changed list", () -> rows().size() == 3);
        Dialog changed = shownDialog();
        // The merged list is announced with a dialog; drop 1 keeps IN PROGRESS and its
        // started-state buttons, so the driver's progress survives the poll.
        assertTrue(dialogText(changed).contains(activity.getString(R.string.DeliveryListChanged)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().get(0), rows().get(0).contains("IN PROGRESS"));
        assertTrue(rows().get(2), rows().get(2).startsWith("Drop 3 | Late Addition Ltd"));
        openDrop(1);
        assertEquals(labels(R.string.DeselectButtonLabel, R.string.ArriveAtSiteButtonLabel), buttons());
    }

    @Test
    public void returnToPlantAndArrivalEndTheRun() {
        startRun("RM66LCM");
        assertEquals("RETURN TO PLANT", text(R.id.button_return_to_plant));
        // Ending the run takes two confirmed presses: the button changes from RETURN TO PLANT to
        // ARRIVED AT PLANT, then ends the run.
        click(R.id.button_return_to_plant);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ARRIVED AT PLANT", text(R.id.button_return_to_plant));
        click(R.id.button_return_to_plant);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForPanel(ReadyMinderFragment.class);

        // Arrival at the plant is uploaded for each drop of the run, 8301 and 8302.
        assertTrue(uploaded(8301, o -> o.has("TimeArrivedPlant")).has("TimeArrivedPlant"));
        assertTrue(uploaded(8302, o -> o.has("TimeArrivedPlant")).has("TimeArrivedPlant"));
        // The fresh ReadyMinder screen asks again after 20 s; the server has no open run for the truck now.
        int asked = server.posted("/api/ReadyMinder/CheckForDelivery").size();
        // 21 s is one second past the 20 s wait, so exactly one new check is due.
        advance(Duration.ofSeconds(21));
        waitFor("the next check", () -> server.posted("/api/ReadyMinder/CheckForDelivery").size() > asked);
        idle();
        assertTrue(panelFragment() instanceof ReadyMinderFragment);
    }

    @Test
    public void binContentsShowEachPodsProductLoadedAndRemaining() {
        startRun("RM68POD");
        openDrop(2);
        press(R.string.MultiDropStartButtonLabel);
        press(R.string.ArriveAtSiteButtonLabel);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        press(R.string.ButtonLabelEnterQtyDelivered);
        MultiDropEnterQtyDeliveredFragment qty = dialogFragment(MultiDropEnterQtyDeliveredFragment.class);
        // Drop 2's quantities are saved as shown, so bin contents reflect that drop's take from
        // the pods.
        clickIn(qty, R.id.button_save);

        click(R.id.button_bin_contents);
        MultiDropBinContentsFragment contents = dialogFragment(MultiDropBinContentsFragment.class);
        ListView list = in(contents, R.id.bin_list);
        // getView with a null convertView builds each row fresh; a row reads pod, product, loaded
        // and remaining.
        assertEquals("1 | Class M4 mortar | 2 | 1", textOf(list.getAdapter().getView(0, null, list)));
        assertEquals("2 | Class M6 mortar, buff | 1.5 | 0", textOf(list.getAdapter().getView(1, null, list)));
    }

    @Test
    public void driverNotesFromTheMenuAreSavedOnTheDrop() {
        startRun("RM68POD");
        openDrop(1);
        // Driver notes are reached through the toolbar menu while a drop is open, and they are
        // uploaded on that drop.
        chooseMenuItem(R.id.actionDriverNotes);
        DriverNotesFragment notes = dialogFragment(DriverNotesFragment.class);
        ((EditText) in(notes, R.id.notes)).setText("Gate code 4411");
        clickIn(notes, R.id.button_save);
        assertEquals("Gate code 4411", uploaded(8101, o -> o.has("DriverNotes")).get("DriverNotes").getAsString());
    }

    @Test
    public void officeStopsAndResumesADrop() {
        startRun("RM68POD");
        // Message type 2 pauses drop 8101: its row shows PAUSED, and Start is refused with a toast
        // while the status stays Pending.
        office(2, 8101, "Hold drop 1");
        assertTrue(rows().get(0), rows().get(0).contains("PAUSED"));
        openDrop(1);
        press(R.string.MultiDropStartButtonLabel);
        assertEquals("Pending", text(R.id.delivery_status));
        assertEquals("Cannot perform action as job is paused.", latestToast());
        press(R.string.BackButtonLabel);
        waitForPanel(MultiDropDropListFragment.class);
        // The pause outlasts the next poll, which reloads the drops from the device's store.
        Object before = listView().getAdapter().getItem(0);
        advance(Duration.ofMinutes(5));
        // Waits for a new item object in the list, proving the poll reloaded the drops before
        // PAUSED is checked again.
        waitFor("the poll to reload the drops", () -> listView().getAdapter().getItem(0) != before);
        assertTrue(rows().get(0), rows().get(0).contains("PAUSED"));
        // Message type 3 resumes the drop and clears the mark.
        office(3, 8101, "Carry on with drop 1");
        assertFalse(rows().get(0), rows().get(0).contains("PAUSED"));
    }

    @Test
    public void officeCancelsRedirectsAndChangesDrops() {
        startRun("RM68POD");
        openDrop(1);
        // Cancelling the open drop (type 4) closes its screen and removes it from the list.
        office(4, 8101, "Drop 1 cancelled");
        waitForPanel(MultiDropDropListFragment.class);
        assertEquals(1, rows().size());
        int asked = server.posted("/api/ReadyMinder/CheckForDelivery").size();
        // A contact change (type 6) makes the screen ask the server again, yet the list stays at
        // one drop.
        office(6, 8102, "New contact on site");
        waitFor("the refresh", () -> server.posted("/api/ReadyMinder/CheckForDelivery").size() > asked);
        assertEquals(1, rows().size());
        // With its last drop redirected the run is over and the ReadyMinder screen takes the panel again.
        office(5, 8102, "Drop 2 goes elsewhere");
        waitForPanel(ReadyMinderFragment.class);
    }
}
