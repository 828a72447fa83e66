/*
 * Robolectric tests that drive the volumetric multi-drop run RM17VLM through the screens, pressing
 * labelled buttons and confirming dialogs with the helpers of MultiDropTestBase. Each test starts
 * the run first. Assertions check what the screens show and what the app uploaded. onSite is the
 * shared route from an opened drop to standing on site.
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

/** A volumetric run, RM17VLM: drops in a strict order, unloading, the customer's signature or rejection. */
@RunWith(RobolectricTestRunner.class)
public class MultiDropVolumetricTest extends MultiDropTestBase {

    /**
     * Opens the drop, starts it, arrives and confirms the arrival dialog, leaving the drop on site
     * with its unload buttons showing.
     */
    private void onSite(int sequence) {
        openDrop(sequence);
        press(R.string.MultiDropStartButtonLabel);
        press(R.string.ArriveAtSiteButtonLabel);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void unloadingAndTheCustomersSignatureCompleteTheDrop() {
        startRun("RM17VLM");
        onSite(1);
        // The button list is compared with equals, so both the two labels and their order must
        // match.
        assertEquals(labels(R.string.buttonNextBeginUnload, R.string.buttonFunctionRejectDelivery), buttons());
        press(R.string.buttonNextBeginUnload);
        // Each unload step needs the positive dialog button before its time field is filled, as
        // the isEmpty checks show.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(text(R.id.time_begin_unload).isEmpty());
        press(R.string.buttonNextEndUnload);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(text(R.id.time_end_unload).isEmpty());

        press(R.string.buttonNextGetSignature);
        // The values typed into this dialog are the ones the upload assertions below expect.
        MultiDropCustomerSignatureVolumetricFragment d = dialogFragment(MultiDropCustomerSignatureVolumetricFragment.class);
        ((EditText) in(d, R.id.qty_delivered)).setText("3.4");
        ((EditText) in(d, R.id.water_added)).setText("20");
        ((CheckBox) in(d, R.id.water_authorised)).setChecked(true);
        ((EditText) in(d, R.id.slip_number)).setText("SL-5512");
        ((CheckBox) in(d, R.id.details_completed)).setChecked(true);
        idle();
        ((EditText) in(d, R.id.name_signature)).setText("Lee Morgan");
        sign(d);
        clickIn(d, R.id.button_save);
        assertEquals("Complete", text(R.id.delivery_status));

        // The predicate picks the body for 8201 that carries the signature name, as other bodies
        // uploaded for it may not have that field.
        JsonObject upload = uploaded(8201, o -> o.has("NameSignatureDelivery"));
        assertEquals("Lee Morgan", upload.get("NameSignatureDelivery").getAsString());
        // Numbers are read as doubles with a 0.001 tolerance, so "3.4" typed as text matches
        // despite rounding.
        assertEquals(3.4, upload.get("QtyDelivered").getAsDouble(), 0.001);
        assertEquals(20, upload.get("WaterAddedLitres").getAsDouble(), 0.001);
        assertTrue(upload.get("WaterAddedAuthorised").getAsBoolean());
        assertEquals("SL-5512", upload.get("SlipNumber").getAsString());
        // All three times must be present, so leaving the site is part of what completes the drop.
        assertTrue(upload.has("TimeBeginUnload") && upload.has("TimeEndUnload") && upload.has("TimeLeftSite"));
    }

    @Test
    public void customerRejectsTheLoadWithASignature() {
        startRun("RM17VLM");
        onSite(1);
        press(R.string.buttonFunctionRejectDelivery);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        MultiDropDropVolumetricRejectFragment d = dialogFragment(MultiDropDropVolumetricRejectFragment.class);
        ((EditText) in(d, R.id.name_signature)).setText("Lee Morgan");
        sign(d);
        clickIn(d, R.id.button_save);
        waitForPanel(MultiDropDropListFragment.class);
        // The row text is the failure message, so a failed check shows what the list actually
        // displayed.
        assertTrue(rows().get(0), rows().get(0).contains("REJECTED"));

        JsonObject upload = uploaded(8201, o -> o.has("TimeRejectedByClient"));
        assertEquals("Lee Morgan", upload.get("NameSignatureRejected").getAsString());
        // Only checks that a signature image was sent, not what it holds.
        assertFalse(upload.get("SignatureRejected").getAsString().isEmpty());
    }

    @Test
    public void strictSequenceAllowsOnlyTheNextPendingDropAndOneAtATime() {
        startRun("RM17VLM");
        openDrop(2);
        press(R.string.MultiDropStartButtonLabel);
        // Starting drop 2 before drop 1 is refused, and its status stays Pending.
        assertEquals("Drops must be carried out in the order given", latestToast());
        assertEquals("Pending", text(R.id.delivery_status));
        activity.onBackPressed();
        waitForPanel(MultiDropDropListFragment.class);

        openDrop(1);
        press(R.string.MultiDropStartButtonLabel);
        assertEquals("On Route Drop", text(R.id.delivery_status));
        activity.onBackPressed();
        waitForPanel(MultiDropDropListFragment.class);
        // Drop 1 is on its way: no other drop starts meanwhile.
        openDrop(2);
        press(R.string.MultiDropStartButtonLabel);
        // Compared with the string resource rather than literal text, unlike the other toasts
        // here.
        assertEquals(activity.getString(R.string.CannotAcceptDeliveryText), latestToast());
        activity.onBackPressed();
        waitForPanel(MultiDropDropListFragment.class);
        // Returning to the plant waits for the drop in progress.
        click(R.id.button_return_to_plant);
        assertEquals("Cannot return to plant as a job is in progress", latestToast());

        // Deselected, drop 1 is pending again and first in line.
        openDrop(1);
        press(R.string.DeselectButtonLabel);
        // Starting again shows that deselecting cleared the one-drop-at-a-time block.
        press(R.string.MultiDropStartButtonLabel);
        assertEquals("On Route Drop", text(R.id.delivery_status));
    }

    @Test
    public void arrivalAtThePlantIsAReloadThatKeepsTheRun() {
        startRun("RM17VLM");
        click(R.id.button_return_to_plant);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The same button toggles: after the first confirmed press it offers arrival at the plant.
        assertEquals("ARRIVED AT PLANT", text(R.id.button_return_to_plant));
        click(R.id.button_return_to_plant);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("RETURN TO PLANT", text(R.id.button_return_to_plant));
        // After arriving back at the plant, both drops are still listed, so the run is kept.
        assertEquals(2, rows().size());
    }
}
