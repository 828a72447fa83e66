package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListFragment;
import com.telmevik.mindermobile.readyminder.ReadyMinderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The vehicle check: at log-in through to the product, a critical defect, and the checks in the menu. */
@RunWith(RobolectricTestRunner.class)
public class VehicleCheckTest extends AppTestBase {
    /** The tag's UID as the sample checklist expects it (04a23b5c). */
    private static final byte[] CAB_TAG = {0x04, (byte) 0xA2, 0x3B, 0x5C};

    @Test
    public void checkAtLogInWithAFailedItemNotePhotoTagAndSignatureIsStoredAndUploaded() throws Exception {
        // This truck's checklist has four items to answer and one tag to scan.
        logIn("QB70GRB", "Sam Carter");
        waitForPanel(VehicleCheckFragment.class);
        answer(0, true);
        answer(1, false);
        // Failing an item shows that row's note field, and index 1 is the second row.
        assertEquals(View.VISIBLE, inTable(R.id.vehicle_check_row_note).get(1).getVisibility());
        ((EditText) inTable(R.id.vehicle_check_note_text).get(1)).setText("Nearside indicator cracked");
        // takePhoto returns the picture the row's camera button produced, and its preview dialog
        // is closed before the test goes on.
        File photo = takePhoto(inTable(R.id.vehicle_check_camera_button).get(1)::performClick);
        dialogFragment(VehicleCheckPictureFragment.class).getView().findViewById(R.id.button_close).performClick();
        idle();
        answer(2, true);
        answer(3, true);

        // Row 0 carries the only tag button on this checklist.
        press(inTable(R.id.vehicle_check_tag_button).get(0));
        dialogFragment(VehicleCheckReadNFCTagFragment.class);
        holdTagToTheDevice();
        // The right UID closes the dialog by itself, while a wrong one leaves it open, as the
        // refusal test shows.
        assertNull("the tag dialog closes on the right tag", fragment(VehicleCheckReadNFCTagFragment.class));

        submit(48210);
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        // Uploads keep running until SaveCheckList has been posted.
        uploadUntil("the check upload", () -> !server.posted("/api/CheckList/SaveCheckList").isEmpty());
        JsonObject check = server.posted("/api/CheckList/SaveCheckList").get(0);
        assertEquals("QB70GRB", check.get("VehicleRegistration").getAsString());
        assertEquals(48210, check.get("OdometerReading").getAsInt());
        // A drawn signature encodes to well over 100 characters, so the length shows image data
        // was sent rather than an empty value.
        assertTrue("the signature travels as image data", check.get("DriverSignature").getAsString().length() > 100);
        JsonArray items = check.getAsJsonArray("Items");
        JsonObject lights = items.get(1).getAsJsonObject();
        assertFalse(lights.get("Pass").getAsBoolean());
        assertEquals("Nearside indicator cracked", lights.get("Notes").getAsString());
        // The fifth item, beyond the four answered rows, is sent as passed too.
        assertTrue(items.get(4).getAsJsonObject().get("Pass").getAsBoolean());
        // Off Wi-Fi the check goes without its photo; the photo follows on Wi-Fi.
        assertTrue(check.get("HasImages").getAsBoolean());
        assertFalse(lights.has("Image"));
        // A later pass off Wi-Fi clears pictures from before yesterday, but not the photo still to be sent.
        File stale = new File(photo.getParentFile(), "stale.jpg");
        assertTrue(stale.createNewFile());
        long threeDaysAgo = System.currentTimeMillis() - Duration.ofDays(3).toMillis();
        assertTrue(stale.setLastModified(threeDaysAgo) && photo.setLastModified(threeDaysAgo));
        uploadUntil("the clean-up of old pictures", () -> !stale.exists());
        assertTrue(photo.exists());
        // Switching the active network to connected Wi-Fi lets the photo go, and the check is then
        // posted a second time with its image.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        uploadUntil("the check upload with its photo", () -> server.posted("/api/CheckList/SaveCheckList").size() == 2);
        lights = server.posted("/api/CheckList/SaveCheckList").get(1).getAsJsonArray("Items").get(1).getAsJsonObject();
        assertTrue("the photo travels as image data", lights.get("Image").getAsString().length() > 100);
        // The photo file remains on the device after it has been sent.
        assertTrue(photo.length() > 0);
    }

    @Test
    public void criticalDefectInTheDemoCheckWithTagsKeepsTheDriverOnTheCheck() {
        // This demo truck has four tag rows and six items, and its checklist comes without a
        // definition request, as the assertion after the loop shows.
        logIn("RM123 VC NFC", "Alex");
        waitForPanel(VehicleCheckFragment.class);
        assertEquals(4, inTable(R.id.vehicle_check_tag_button).size());
        for (int tag = 0; tag < 4; tag++) {
            press(inTable(R.id.vehicle_check_tag_button).get(tag));
            View dialog = dialogFragment(VehicleCheckReadNFCTagFragment.class).getView();
            // The dialog's simulate button completes each tag without an NFC intent.
            dialog.findViewById(R.id.simulate_tag).performClick();
            idle();
        }
        assertTrue(server.posted("/api/CheckList/GetCheckListDefinition").isEmpty());
        answer(0, false);
        ((EditText) inTable(R.id.vehicle_check_note_text).get(0)).setText("Offside headlight out");
        // With item 0 the only failure and its note written, nothing but the critical defect
        // stands in the way.
        for (int item = 1; item < 6; item++) answer(item, true);

        submit(1200);
        // The critical defect stops the flow: the panel stays on the check, the action text says
        // why, and a dialog is shown.
        assertTrue(panelFragment() instanceof VehicleCheckFragment);
        assertTrue(currentAction().contains("Critical defects must be corrected"));
        assertNotNull(shownDialog());
    }

    @Test
    public void readyMinderMenuOffersANewCheckAndTheLastCheck() {
        logIn("RM71CHK", "Alex");
        waitForPanel(VehicleCheckFragment.class);
        // This truck's checklist has four items and one tag.
        for (int item = 0; item < 4; item++) answer(item, true);
        press(inTable(R.id.vehicle_check_tag_button).get(0));
        holdTagToTheDevice();
        submit(77);
        waitForPanel(ReadyMinderFragment.class);
        // After a submitted check, the ReadyMinder toolbar menu shows the last-check item.
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.actionViewLastVehicleCheck).isVisible());

        chooseMenuItem(R.id.actionViewLastVehicleCheck);
        waitForPanel(VehicleCheckFragment.class);
        // The last check opens read-only, without a submit button, and back returns to
        // ReadyMinder.
        assertEquals(View.GONE, view(R.id.submit_button).getVisibility());
        activity.onBackPressed();
        idle();
        assertTrue(panelFragment() instanceof ReadyMinderFragment);

        chooseMenuItem(R.id.actionNewVehicleCheck);
        waitForPanel(VehicleCheckFragment.class);
        // A new check fetches the definition again, which makes two requests counting the one at
        // log-in.
        assertEquals(2, server.posted("/api/CheckList/GetCheckListDefinition").size());
        assertEquals(View.VISIBLE, view(R.id.submit_button).getVisibility());
        activity.onBackPressed();
        idle();
        assertTrue(panelFragment() instanceof ReadyMinderFragment);

        // With the server down the checklist is asked for three more times, then the driver is told.
        server.stop();
        chooseMenuItem(R.id.actionNewVehicleCheck);
        // The error names the communication problem and, because it persists, tells the driver to
        // contact support.
        waitFor("the failure", () -> text(R.id.appErrorText).contains("A communication problem occurred."));
        assertTrue(text(R.id.appErrorText).contains(activity.getString(R.string.problemPersistsContactSupport)));
        activity.onBackPressed();
        idle();
        assertTrue(panelFragment() instanceof ReadyMinderFragment);
    }

    @Test
    public void submitIsRefusedUntilTagsAreScannedFailuresHaveNotesAndTheDriverHasSigned() {
        logIn("QB70GRB", "Jo Patel");
        waitForPanel(VehicleCheckFragment.class);
        // Submit stays disabled until every item has an answer.
        assertFalse("not before every item is answered", view(R.id.submit_button).isEnabled());
        answer(0, true);
        answer(1, false);
        answer(2, true);
        answer(3, true);
        // Refusals come in order: tags, then notes on failed items, then the odometer, then the
        // signature. The next refusal appears only once the one before it is cleared.
        press(view(R.id.submit_button));
        assertTrue(dialogText().contains(activity.getString(R.string.validationAllTagsScanned)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        press(inTable(R.id.vehicle_check_tag_button).get(0));
        controller.pause();
        // A two-byte UID that differs from CAB_TAG is rejected with a toast and leaves the dialog
        // open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {1, 2}));
        controller.resume();
        idle();
        assertEquals("INVALID TAG", latestToast());
        assertNotNull("the dialog waits for the right tag", fragment(VehicleCheckReadNFCTagFragment.class));
        holdTagToTheDevice();

        press(view(R.id.submit_button));
        assertTrue(dialogText().contains(activity.getString(R.string.validationFailItemsHaveNotes)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((EditText) inTable(R.id.vehicle_check_note_text).get(1)).setText("Wiper blade split");

        press(view(R.id.submit_button));
        View dialog = dialogFragment(VehicleCheckSubmitFragment.class).getView();
        EditText odometer = dialog.findViewById(R.id.odometer_reading);
        // A decimal reading is refused. A whole number then gets past the odometer check, leaving
        // only the missing signature to report.
        odometer.setText("12.5");
        dialog.findViewById(R.id.button_submit).performClick();
        assertEquals(activity.getString(R.string.invalidOdometerReading), String.valueOf(odometer.getError()));
        odometer.setText("3100");
        dialog.findViewById(R.id.button_submit).performClick();
        assertEquals(activity.getString(R.string.invalidSignature), ((TextView) dialog.findViewById(R.id.signature_error)).getText().toString());
        // With a refusal still standing, the check is not submitted and the panel stays on it.
        assertTrue(panelFragment() instanceof VehicleCheckFragment);
    }

    private String dialogText() {
        // Falls back to an empty string when the shown dialog has no standard message view.
        TextView message = shownDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The views with this id in the checklist table, top to bottom. */
    private List<View> inTable(int id) {
        List<View> found = new ArrayList<>();
        // The search starts at the checklist table, so views with the same id outside it are never
        // returned.
        collect(view(R.id.checklist_items), id, found);
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        // Each view is tested before its children, which gives top-to-bottom order down the table.
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    private void answer(int item, boolean pass) {
        // Pass and fail buttons are gathered across all rows and the index picks one, so each row
        // must hold exactly one of each for the index to match the item.
        inTable(pass ? R.id.vehicle_check_pass_button : R.id.vehicle_check_fail_button).get(item).performClick();
        idle();
    }

    /** Presses a button that ignores a second press within two seconds. */
    private void press(View button) {
        // Three seconds puts this press beyond the two-second lockout from any earlier press.
        advance(Duration.ofSeconds(3));
        button.performClick();
        idle();
    }

    /** The tag reaches the activity as foreground dispatch delivers it: paused, the new intent, resumed. */
    private void holdTagToTheDevice() {
        // Foreground dispatch only delivers while the activity is resumed, so it is paused, handed
        // the intent and resumed, as the platform would do.
        controller.pause();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, CAB_TAG));
        controller.resume();
        idle();
    }

    /** Submit, then the odometer reading and a signature drawn with a finger. */
    private void submit(int odometer) {
        press(view(R.id.submit_button));
        View dialog = dialogFragment(VehicleCheckSubmitFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.odometer_reading)).setText(String.valueOf(odometer));
        sign(dialog.findViewById(R.id.signature));
        dialog.findViewById(R.id.button_submit).performClick();
        // Idling lets the submit's work and any panel change run before the caller checks the
        // result.
        idle();
    }
}
