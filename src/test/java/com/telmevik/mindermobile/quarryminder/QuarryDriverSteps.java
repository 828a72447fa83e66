package com.telmevik.mindermobile.quarryminder;

import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.deliveryruns.QuarryMinderDeliveryRunListFragment;

/** The second-half QuarryMinder tests' own steps: a driver walking a job through its screens. */
abstract class QuarryDriverSteps extends AppTestBase {
    static final String UPDATE = "/api/QuarryMinder/UpdateDelivery";
    private static final int[] BUTTONS = {R.id.delivery_button_1, R.id.delivery_button_2, R.id.delivery_button_3, R.id.delivery_button_4};

    /** Logs in to the truck and taps the job's row in the list the truck is shown. */
    QuarryMinderFragment openJob(String reg, String driver, int deliveryId) {
        logIn(reg, driver);
        waitFor("the job list", () -> panelFragment() instanceof IDeliveryListFragment
                && ((QuarryMinderController) activity.getQMController()).getDeliveryList().getDeliveryById(deliveryId) != null);
        return tapJob(deliveryId);
    }

    QuarryMinderFragment tapJob(int deliveryId) {
        int listId = panelFragment() instanceof QuarryMinderDeliveryRunListFragment ? R.id.dropList : R.id.deliveryList;
        waitFor("job " + deliveryId + " in the list", () -> position(view(listId), deliveryId) >= 0);
        ListView list = view(listId);
        int p = position(list, deliveryId);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
        idle();
        return waitForPanel(QuarryMinderFragment.class);
    }

    private static int position(ListView list, int deliveryId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((QuarryMinderDeliveryData) list.getAdapter().getItem(i)).DeliveryId == deliveryId) return i;
        return -1;
    }

    /** The labels of the job screen's shown action buttons. */
    String buttons() {
        StringBuilder s = new StringBuilder();
        for (int id : BUTTONS) {
            Button b = view(id);
            if (b.getVisibility() == View.VISIBLE && b.isShown()) s.append('[').append(b.getText()).append(']');
        }
        return s.toString();
    }

    /** Presses the job screen's action button with this label. */
    void press(String label) {
        for (int id : BUTTONS) {
            Button b = view(id);
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(label)) {
                b.performClick();
                idle();
                return;
            }
        }
        fail("no button '" + label + "' among " + buttons());
    }

    /** Presses the button, then answers yes to the confirmation it asks. */
    void pressAndConfirm(String label) {
        press(label);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the name, draws the signature and saves the signature dialog. */
    void sign(DialogFragment dialog, String name) {
        if (name != null) ((EditText) dialog.getView().findViewById(R.id.name_signature)).setText(name);
        sign(dialog.getView().findViewById(R.id.signature));
        dialog.getView().findViewById(R.id.button_save).performClick();
        idle();
    }

    QuarryMinderController qm() {
        return activity.getQMController();
    }

    QuarryMinderDeliveryData.DeliveryStatus status(int deliveryId) {
        return qm().getDeliveryList().getDeliveryById(deliveryId).getDeliveryStatus();
    }

    /** Waits for the data service to have uploaded an update of the job that satisfies the test. */
    JsonObject uploaded(int deliveryId, java.util.function.Predicate<JsonObject> test) {
        return uploaded(UPDATE, p -> p.get("DeliveryId").getAsInt() == deliveryId && test.test(p));
    }

    /** A job of the sample data (a copy, with the changes given as JSON) handed to another truck at run time. */
    void giveSampleJob(String fromReg, int deliveryId, String toReg, int newId, String changes) {
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get("stubs/server/sample-data.json"))) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseReader(r).getAsJsonObject()
                    .getAsJsonObject("Deliveries").getAsJsonArray(fromReg)) {
                JsonObject d = e.getAsJsonObject();
                if (d.get("DeliveryId").getAsInt() != deliveryId) continue;
                d.addProperty("DeliveryId", newId);
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> c
                        : com.google.gson.JsonParser.parseString(changes).getAsJsonObject().entrySet())
                    d.add(c.getKey(), c.getValue());
                server.addDelivery(toReg, d);
                return;
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        fail("no job " + deliveryId + " for " + fromReg);
    }

    /** From the open job on its way to the quarry: at the quarry, on the weighbridge, signed off, at site. */
    void loadAtOwnQuarryAndDriveToSite() {
        pressAndConfirm("Arrive at quarry");
        press("On weighbridge");
        sign(dialogFragment(QuarryMinderOwnWeighbridgeFragment.class), null);
        pressAndConfirm("Arrive at site");
    }
}
