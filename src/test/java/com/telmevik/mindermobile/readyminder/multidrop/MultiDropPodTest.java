/*
 * Drives drops of the pod (mortar tub) run RM68POD from the drop list through arrival, quantities,
 * photo, notes and the customer's signature. The shared helpers repeat the driver's steps in
 * order: onSite opens, starts and confirms arrival, enterQuantities fills the pod rows and tub
 * count, and signAs signs and saves. Each test checks the status text and visible buttons on the
 * drop screen, then the matching UpdateDelivery upload. Uploads are found by drop id (8101 for
 * drop 1, 8102 for drop 2) and by a field that only the step under test adds.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.ViewPictureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A pod (mortar tub) run, RM68POD: a drop from the list to the customer's signature. */
@RunWith(RobolectricTestRunner.class)
public class MultiDropPodTest extends MultiDropTestBase {

    /** Opens the drop, starts it and confirms arrival on site. */
    private void onSite(int sequence) {
        // The same four steps as in the load-cell test; the arrival confirmation must be accepted
        // before any pod step is offered.
        openDrop(sequence);
        press(R.string.MultiDropStartButtonLabel);
        press(R.string.ArriveAtSiteButtonLabel);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Enters the quantity for each pod row in order (null leaves a row as shown) and the tubs, then saves. */
    private void enterQuantities(String tubs, String... perPod) {
        // Rows are matched to values by list position: perPod[0] fills the first pod row. Rows
        // past the end of perPod, like null entries, keep what the dialog showed.
        press(R.string.ButtonLabelEnterQtyDelivered);
        MultiDropEnterQtyDeliveredFragment d = dialogFragment(MultiDropEnterQtyDeliveredFragment.class);
        ListView rows = in(d, R.id.product_bin_list);
        for (int i = 0; i < perPod.length; i++) {
            if (perPod[i] == null) continue;
            EditText qty = rows.getChildAt(i).findViewById(R.id.actual_weight);
            // Each value is typed inside a focus and release, the same sequence a tap into the
            // field and away from it gives.
            qty.requestFocus();
            qty.setText(perPod[i]);
            qty.clearFocus();
        }
        ((EditText) in(d, R.id.tub_quantity)).setText(tubs);
        clickIn(d, R.id.button_save);
    }

    private void signAs(String name) {
        press(R.string.buttonNextGetSignature);
        // Only the plain customer signature form is expected here, not the load-cell's volumetric
        // one.
        MultiDropCustomerSignatureFragment d = dialogFragment(MultiDropCustomerSignatureFragment.class);
        ((EditText) in(d, R.id.name_signature)).setText(name);
        sign(d);
        clickIn(d, R.id.button_save);
    }

    @Test
    public void openStartAndDeselectADrop() {
        startRun("RM68POD");
        // Before the drop is started, only Back and Start are offered and the status reads
        // Pending.
        MultiDropDropFragment drop = openDrop(1);
        assertEquals("M-8101", text(R.id.current_ticket));
        assertEquals("Pending", text(R.id.delivery_status));
        assertEquals(labels(R.string.BackButtonLabel, R.string.MultiDropStartButtonLabel), buttons());

        press(R.string.MultiDropStartButtonLabel);
        assertEquals("On Route Drop", text(R.id.delivery_status));
        assertEquals(labels(R.string.DeselectButtonLabel, R.string.ArriveAtSiteButtonLabel), buttons());
        assertNotNull(uploaded(8101, o -> o.has("TimeStartJob")));

        // Deselect undoes the start: the status returns to Pending and the list row loses its IN
        // PROGRESS mark.
        press(R.string.DeselectButtonLabel);
        assertEquals("Pending", text(R.id.delivery_status));
        press(R.string.BackButtonLabel);
        waitForPanel(MultiDropDropListFragment.class);
        assertFalse(rows().get(0).contains("IN PROGRESS"));
    }

    @Test
    public void arrivingOnSiteStampsTheTimeAndOffersThePodSteps() {
        startRun("RM68POD");
        onSite(1);
        assertEquals("On Site Drop", text(R.id.delivery_status));
        assertFalse(text(R.id.time_arrived_on_site).isEmpty());
        // After arrival, the drop offers four buttons in this order: quantity, photo, notes and
        // signature.
        assertEquals(labels(R.string.ButtonLabelEnterQtyDelivered, R.string.ButtonLabelTakePhoto, R.string.ButtonLabelEnterDeliveryNotes, R.string.buttonNextGetSignature), buttons());
        assertNotNull(uploaded(8101, o -> o.has("TimeArrivedOnSite")));
    }

    @Test
    public void quantitiesPerPodAndTubsAreKeptForTheSignature() {
        startRun("RM68POD");
        onSite(2);
        enterQuantities("3", "0.8", "1.5");
        // The next poll reloads the drops from the device's store; what the driver entered must stay.
        MultiDropDropFragment screen = (MultiDropDropFragment) panelFragment();
        // The drop object is kept by reference, so the wait below passes only once the poll has
        // put a new object on the screen.
        MultiDropDropData before = screen.getDrop();
        advance(Duration.ofMinutes(5));
        waitFor("the poll to reload the drop", () -> screen.getDrop() != before);
        press(R.string.ButtonLabelEnterQtyDelivered);
        MultiDropEnterQtyDeliveredFragment d = dialogFragment(MultiDropEnterQtyDeliveredFragment.class);
        assertEquals("3", ((EditText) in(d, R.id.tub_quantity)).getText().toString());
        ListView rows = in(d, R.id.product_bin_list);
        assertEquals("0.8", ((EditText) rows.getChildAt(0).findViewById(R.id.actual_weight)).getText().toString());
        d.dismiss();
        idle();
        // Picks the upload with 3 tubs; its first two DropBins entries hold 0.8 and 1.5, the
        // values typed into the first and second pod rows.
        JsonObject upload = uploaded(8102, o -> o.get("TubsDelivered").getAsInt() == 3);
        assertEquals(0.8, upload.getAsJsonArray("DropBins").get(0).getAsJsonObject().get("ActualQty").getAsDouble(), 0.001);
        assertEquals(1.5, upload.getAsJsonArray("DropBins").get(1).getAsJsonObject().get("ActualQty").getAsDouble(), 0.001);
    }

    @Test
    public void signatureWaitsForQuantitiesAndForANoteWhenTheyDiffer() {
        startRun("RM68POD");
        onSite(2);
        press(R.string.buttonNextGetSignature);
        // Signing before any quantity is entered is refused with a toast, and no form opens.
        assertEquals("Please enter the quantity delivered", latestToast());

        // More than pod 1 holds (2 m3) asks first; No leaves the entry open.
        press(R.string.ButtonLabelEnterQtyDelivered);
        MultiDropEnterQtyDeliveredFragment d = dialogFragment(MultiDropEnterQtyDeliveredFragment.class);
        EditText pod1 = ((ListView) in(d, R.id.product_bin_list)).getChildAt(0).findViewById(R.id.actual_weight);
        pod1.requestFocus();
        pod1.setText("2.5");
        pod1.clearFocus();
        clickIn(d, R.id.button_save);
        // Pod 1 holds 2 m3, so 2.5 raises a warning. The negative button leaves the entry dialog
        // open with the field still editable, and the value is then lowered to 0.5.
        assertTrue(dialogText(shownDialog()), dialogText(shownDialog()).contains("2.5 m3 from bin 1 exceeds bin contents (2 m3)"));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        pod1.requestFocus();
        pod1.setText("0.5");
        pod1.clearFocus();
        clickIn(d, R.id.button_save);

        press(R.string.buttonNextGetSignature);
        // With 0.5 in pod 1 the quantities no longer match the request, so signing now waits for a
        // driver note.
        assertEquals("Please enter a note to explain why delivered quantities differ from that requested", latestToast());
        press(R.string.ButtonLabelEnterDeliveryNotes);
        MultiDropDropNotesFragment notes = dialogFragment(MultiDropDropNotesFragment.class);
        ((EditText) in(notes, R.id.driver_entered_notes)).setText("Half a pod refused");
        clickIn(notes, R.id.button_save);
        press(R.string.buttonNextGetSignature);
        // Finding the signature form is itself the check that the note unblocked it.
        dialogFragment(MultiDropCustomerSignatureFragment.class);
    }

    @Test
    public void photoIsTakenStoredAndShown() {
        startRun("RM68POD");
        onSite(1);
        // The photo button runs inside takePhoto; afterwards the picture viewer shows and the
        // upload carries a non-empty DropPhoto string.
        takePhoto(() -> press(R.string.ButtonLabelTakePhoto));
        dialogFragment(ViewPictureFragment.class);
        JsonObject upload = uploaded(8101, o -> o.has("DropPhoto"));
        assertFalse(upload.get("DropPhoto").getAsString().isEmpty());
    }

    @Test
    public void deliveryNotesAreSavedAndUploaded() {
        startRun("RM68POD");
        onSite(1);
        press(R.string.ButtonLabelEnterDeliveryNotes);
        MultiDropDropNotesFragment d = dialogFragment(MultiDropDropNotesFragment.class);
        // The office's notes for the drop show read-only; the driver types in a separate field.
        assertEquals("Tubs by the scaffold.", textOf(in(d, R.id.drop_notes)));
        ((EditText) in(d, R.id.driver_entered_notes)).setText("Two tubs left at the gate");
        clickIn(d, R.id.button_save);
        assertEquals("Two tubs left at the gate",
                uploaded(8101, o -> o.get("DriverEnteredNotes").getAsString().contains("gate")).get("DriverEnteredNotes").getAsString());
    }

    @Test
    public void customerSignatureCompletesTheDropAndUploadsIt() {
        startRun("RM68POD");
        onSite(1);
        // Only the tub count is entered; the pod rows keep what the dialog showed, and the upload
        // reports 1.0 m3, drop 1's requested quantity.
        enterQuantities("6");
        signAs("Dan Hughes");
        assertEquals("Complete", text(R.id.delivery_status));
        // A completed drop offers only Back, and its list row reads COMPLETED.
        assertEquals(labels(R.string.BackButtonLabel), buttons());

        JsonObject upload = uploaded(8101, o -> o.has("NameSignatureDelivery"));
        assertEquals("Dan Hughes", upload.get("NameSignatureDelivery").getAsString());
        assertTrue(upload.has("TimeLeftSite"));
        assertEquals(6, upload.get("TubsDelivered").getAsInt());
        assertEquals(1.0, upload.get("QtyDelivered").getAsDouble(), 0.001);
        assertFalse(upload.get("SignatureDelivery").getAsString().isEmpty());
        press(R.string.BackButtonLabel);
        waitForPanel(MultiDropDropListFragment.class);
        assertTrue(rows().get(0).contains("COMPLETED"));
    }

    @Test
    public void customerRejectingTheLoadAtSignatureRejectsTheDrop() {
        startRun("RM68POD");
        onSite(1);
        enterQuantities("0");
        press(R.string.buttonNextGetSignature);
        MultiDropCustomerSignatureFragment d = dialogFragment(MultiDropCustomerSignatureFragment.class);
        // Ticking the rejected box asks for confirmation; after accepting, the drop is still
        // signed and saved, and it returns to the list as REJECTED with TimeRejectedByClient in
        // its upload.
        in(d, R.id.rejected_load).performClick();
        idle();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        sign(d);
        clickIn(d, R.id.button_save);
        waitForPanel(MultiDropDropListFragment.class);
        assertTrue(rows().get(0).contains("REJECTED"));
        assertTrue(uploaded(8101, o -> o.has("TimeRejectedByClient")).has("NameSignatureDelivery"));
    }
}
