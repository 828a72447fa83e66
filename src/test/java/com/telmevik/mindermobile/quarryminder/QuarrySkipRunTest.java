/*
 * Drives skip jobs of truck SK19BIN through the quantity dialog and the customer's ticket
 * acknowledgement. Along the way it checks the validation toasts, the buttons offered and the
 * products in the final upload. A delivery picks its skip identifier from a spinner. An exchange
 * also lists the collected skip, whose identifier can be typed in when it is not listed. The row,
 * save and acknowledge helpers wrap the dialog steps that both tests repeat, and each ends in
 * idle() so the click has been handled before the test checks its effect.
 */
package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.deliveryruns.EnterQtyDeliveredFragment;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Skip jobs of a run (SK19BIN): quantities and skip identifiers as the screens ask for them, then signing off. */
@RunWith(RobolectricTestRunner.class)
public class QuarrySkipRunTest extends QuarryDriverSteps {

    /**
     * The dialog's list rows are laid out after the dialog opens, and getChildAt returns null past
     * the laid-out rows. So this waits until the list holds a child at index before returning it.
     */
    private View row(EnterQtyDeliveredFragment dialog, int listId, int index) {
        ListView list = dialog.getView().findViewById(listId);
        waitFor("the quantity rows", () -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    private void save(EnterQtyDeliveredFragment dialog) {
        dialog.getView().findViewById(R.id.button_save).performClick();
        idle();
    }

    /** The customer acknowledges the hand-written ticket (skip jobs have none printed). */
    private void acknowledge() {
        // Ticking the acknowledgement and then saving completes the customer step without any
        // drawn signature.
        QuarryMinderCustomerSignatureFragment signing = dialogFragment(QuarryMinderCustomerSignatureFragment.class);
        ((CheckBox) signing.getView().findViewById(R.id.handwrite_ticket_acknowledge)).setChecked(true);
        signing.getView().findViewById(R.id.button_save).performClick();
        idle();
    }

    @Test
    public void skipDeliveryTakesAnIdentifierFromTheListAndIsCompleted() {
        openJob("SK19BIN", "Alex", 5301);
        press("Accept");
        pressAndConfirm("Arrive at site");
        // On site, a skip delivery offers quantities, notes and the signature.
        assertEquals("[Enter qty delivered][Enter notes][Get signature]", buttons());
        press("Get signature");
        // Asking for the signature before any quantities are entered is refused with a toast.
        assertEquals("Please enter the quantities", latestToast());

        press("Enter qty delivered");
        EnterQtyDeliveredFragment qty = dialogFragment(EnterQtyDeliveredFragment.class);
        View r = row(qty, R.id.product_deliver_list, 0);
        assertEquals("8 yd skip", ((TextView) r.findViewById(R.id.product_description)).getText().toString());
        // The row starts with a quantity of 1, and its identifier spinner holds three entries.
        assertEquals("1", ((EditText) r.findViewById(R.id.actual_quantity)).getText().toString());
        Spinner choice = r.findViewById(R.id.product_identifier_spinner);
        assertEquals(3, choice.getCount());
        // Saving before an identifier is chosen is refused with a toast.
        save(qty);
        assertEquals("Please select the skip identifier", latestToast());
        // Index 2 picks the third entry, whose identifier the upload carries further down.
        choice.setSelection(2);
        idle();
        save(qty);
        assertTrue(!qty.isAdded());

        press("Get signature");
        acknowledge();
        // After the acknowledgement, Job complete is the only button left.
        assertEquals("[Job complete]", buttons());
        press("Job complete");
        // Completing the job returns to the run list, and the last update has InProgress false
        // with TimeLeftSite set.
        waitForPanel(QuarryMinderDeliveryRunListFragment.class);
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.Completed, status(5301));
        JsonObject up = uploaded(5301, p -> !p.get("InProgress").getAsBoolean() && p.has("TimeLeftSite"));
        JsonObject product = up.getAsJsonArray("Products").get(0).getAsJsonObject();
        assertEquals(1, product.get("ActualQty").getAsInt());
        assertEquals("S0816", product.get("Identifier").getAsString());
        assertTrue(up.get("ManualTicket").getAsBoolean());
    }

    @Test
    public void exchangeTakesTypedIdentifiersAndRefusesTheSameOneTwice() {
        openJob("SK19BIN", "Alex", 5303);
        press("Accept");
        pressAndConfirm("Arrive at site");
        // An exchange's quantity button reads Enter quantities, and the exchange adds Change
        // material.
        assertEquals("[Enter quantities][Enter notes][Change material][Get signature]", buttons());
        press("Enter quantities");
        EnterQtyDeliveredFragment qty = dialogFragment(EnterQtyDeliveredFragment.class);
        View delivered = row(qty, R.id.product_deliver_list, 0);
        View pickedUp = row(qty, R.id.product_pickup_list, 0);
        // The collected bag is not the one listed: the driver types its number.
        ((CheckBox) pickedUp.findViewById(R.id.notInListCheckBox)).setChecked(true);
        // Ticking Not in list shows the free-text identifier field for the collected skip.
        AutoCompleteTextView typed = pickedUp.findViewById(R.id.product_identifier_textView);
        assertEquals(View.VISIBLE, typed.getVisibility());
        ((Spinner) delivered.findViewById(R.id.product_identifier_spinner)).setSelection(1);
        // B1201 is also the identifier chosen for the delivered skip at spinner index 1, so typing
        // it for the collected skip must be refused as a duplicate.
        typed.setText("B1201");
        idle();
        save(qty);
        assertEquals("The skip identifier 'B1201' has been entered more than once. Please correct.", latestToast());
        typed.setText("B1180");
        // Quantities are whole: the driver's "1.5" keystrokes give 15, and a skip holds one.
        EditText count = pickedUp.findViewById(R.id.actual_quantity);
        // The field is cleared first so that the appended keys alone make up its value.
        count.setText("");
        for (String key : new String[]{"1", ".", "5"}) count.append(key);
        assertEquals("1", count.getText().toString());
        save(qty);
        assertTrue(!qty.isAdded());

        press("Get signature");
        acknowledge();
        // An exchange collects a skip, so the job goes on to the tip.
        assertEquals(QuarryMinderDeliveryData.DeliveryStatus.OnRouteDropoff, status(5303));
        // Products come delivered first and collected second, matching the order of the dialog's
        // two lists.
        JsonArray products = uploaded(5303, p -> p.get("ManualTicket").getAsBoolean()).getAsJsonArray("Products");
        assertEquals("B1201", products.get(0).getAsJsonObject().get("Identifier").getAsString());
        assertEquals("B1180", products.get(1).getAsJsonObject().get("Identifier").getAsString());
        assertEquals(1, products.get(1).getAsJsonObject().get("ActualQty").getAsInt());
    }
}
