/*
 * Drives one load-cell drop of truck RM66LCM through the drop screen's buttons and dialogs,
 * checking the buttons offered at each step and what is uploaded for drop 8301. Order matters:
 * onSite must come first, since the signature button only appears after arrival. healthAndSafety
 * must follow it, since Begin Unload is only offered once the form is signed. The printing test
 * then unloads, takes the customer's signature on the volumetric form and waits for the printed
 * note image to appear on disk.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A load-cell run, RM66LCM (health and safety on, a Brother printer): the drop from arrival to the printed note. */
@RunWith(RobolectricTestRunner.class)
public class MultiDropLoadCellTest extends MultiDropTestBase {

    /**
     * Opens the drop by its sequence number, starts it, presses arrive and accepts the arrival
     * confirmation with the positive button.
     */
    private void onSite(int sequence) {
        openDrop(sequence);
        press(R.string.MultiDropStartButtonLabel);
        press(R.string.ArriveAtSiteButtonLabel);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Signs the health and safety form, after reading its terms. */
    private void healthAndSafety() {
        // Right after arrival, the signature button opens the health and safety form, not the
        // customer's signature.
        press(R.string.buttonNextGetSignature);
        MultiDropDropHealthAndSafetyFragment d = dialogFragment(MultiDropDropHealthAndSafetyFragment.class);
        clickIn(d, R.id.button_view);
        // The terms dialog is open over the form here; the positive button closes it before the
        // form is looked up again.
        assertTrue(dialogText(shownDialog()).contains("Wet concrete can burn skin."));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        d = dialogFragment(MultiDropDropHealthAndSafetyFragment.class);
        // The signer's name comes already filled in, so the test only adds the stroke and saves.
        assertEquals("Site office", ((EditText) in(d, R.id.name_signature)).getText().toString());
        sign(d);
        clickIn(d, R.id.button_save);
    }

    @Test
    public void healthAndSafetyIsSignedBeforeUnloading() {
        startRun("RM66LCM");
        onSite(1);
        assertEquals(labels(R.string.buttonNextGetSignature, R.string.buttonFunctionRejectDelivery), buttons());
        healthAndSafety();
        assertEquals(labels(R.string.buttonNextBeginUnload, R.string.buttonFunctionRejectDelivery), buttons());
        // Waits for an UpdateDelivery post whose ScheduleId is 8301 and which carries the signer's
        // name; the signature field must hold a non-empty image string.
        JsonObject upload = uploaded(8301, o -> o.has("NameSignatureHealthAndSafety"));
        assertEquals("Site office", upload.get("NameSignatureHealthAndSafety").getAsString());
        assertFalse(upload.get("SignatureHealthAndSafety").getAsString().isEmpty());
    }

    @Test
    public void loadCellReadingIsSignedForAndTheNotePrinted() {
        pairPrinter("RJ-3050");
        File printed = new File("target/printed/brother_receipt.png");
        // The old image is removed first, so the wait at the end passes only on a fresh print.
        printed.delete();

        // The office serves the drop with the quantity the truck's load cell reported (4.8 m3).
        startRun("RM66LCM");
        onSite(1);
        healthAndSafety();
        press(R.string.buttonNextBeginUnload);
        // Begin and End Unload each ask for confirmation before the step is taken.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        press(R.string.buttonNextEndUnload);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        press(R.string.buttonNextGetSignature);
        MultiDropCustomerSignatureVolumetricFragment d = dialogFragment(MultiDropCustomerSignatureVolumetricFragment.class);
        // The quantity field opens with the load cell's 4.8, and the uploaded QtyDelivered must
        // match it within 0.001.
        assertEquals("4.8", ((EditText) in(d, R.id.qty_delivered)).getText().toString());
        ((CheckBox) in(d, R.id.details_completed)).setChecked(true);
        // Lets the checkbox's change settle before the name is typed.
        idle();
        ((EditText) in(d, R.id.name_signature)).setText("Kim Shaw");
        sign(d);
        clickIn(d, R.id.button_save);
        assertEquals("Complete", text(R.id.delivery_status));
        assertEquals(4.8, uploaded(8301, o -> o.has("NameSignatureDelivery")).get("QtyDelivered").getAsDouble(), 0.001);

        press(R.string.buttonFunctionPrintDeliveryNote);
        waitFor("the printed note", printed::exists);
    }
}
