package com.telmevik.mindermobile.pump;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;

import java.util.function.Predicate;

/** What the pump tests share: a delivery as the office serves it, the day list and the uploads of a delivery. */
abstract class PumpTestBase extends AppTestBase {

    /** A delivery with the fields the screens read, at the site given. */
    static JsonObject delivery(int id, int ticket, String date, int number, String site) {
        JsonObject d = new JsonObject();
        d.addProperty("DeliveryId", id);
        d.addProperty("TicketId", ticket);
        d.addProperty("DeliveryDate", date);
        d.addProperty("DeliveryNumber", number);
        d.addProperty("StatusId", 0);
        for (String key : new String[]{"CustomerName", "SitePostcode", "MixDescription", "SiteContactName",
                "SiteContactNumber", "SiteNotes", "CustomerTermsAndConditions"})
            d.addProperty(key, "");
        d.addProperty("SiteName", site);
        d.addProperty("SiteAddress", site);
        d.addProperty("SiteLatitude", 53.1);
        d.addProperty("SiteLongitude", -1.5);
        d.add("AdditionalItems", new JsonArray());
        d.add("SafetyCheckList", new JsonArray());
        return d;
    }

    /** Logs in to the truck and waits for the day's rows. */
    ListView logInToList(String reg) {
        logIn(reg, "Alex");
        waitForPanel(PumpDeliveryListFragment.class);
        ListView list = view(R.id.deliveryList);
        waitFor("the day's rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    void open(ListView list, int row) {
        list.performItemClick(null, row, 0);
        idle();
        waitForPanel(PumpFragment.class);
    }

    /** The status line of the list's row. */
    String status(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.delivery_status)).getText().toString();
    }

    /** The last update of the delivery that satisfies the condition, once the data service has sent it. */
    JsonObject uploaded(int deliveryId, Predicate<JsonObject> condition) {
        return uploaded("/api/Pump/UpdateDelivery", u -> u.get("DeliveryId").getAsInt() == deliveryId && condition.test(u));
    }
}
