/*
 * Each test logs in with the same pump truck, opens its first delivery and presses the job button,
 * then follows the upload and the status panel icons. One test stops the server before pressing,
 * restarts it on the same port and checks that the held update still arrives.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.pump.PumpDeliveryListFragment;
import com.telmevik.mindermobile.pump.PumpFragment;
import com.telmevik.mindermobile.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Paths;

/** The background data service: updates the driver makes reach the server, and the status panel follows it. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest extends CoreJobTestBase {

    @Test
    public void acceptedDeliveryReachesTheServerThroughTheWorkerAndTheIconsFollow() {
        logIn("PU19BOM", "Alex");
        openFirstDelivery(waitForPanel(PumpDeliveryListFragment.class).getView());
        waitForPanel(PumpFragment.class);
        // The service icon is waited for before the press, so the update is made with the data
        // service already running.
        waitFor("the service icon", () -> icon(R.id.service_icon) == R.drawable.data_service_running_32);

        click(R.id.button_function);
        assertEquals(true, accepted().get("InProgress").getAsBoolean());
        // The feedback spinner going INVISIBLE marks the end of a send pass, after which the
        // network icon must show OK.
        waitFor("the pass to end", () -> view(R.id.feedbackSpinner).getVisibility() == View.INVISIBLE);
        assertEquals(R.drawable.network_ok_32, icon(R.id.network_icon));
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndTheUpdateWaitsForIt() throws Exception {
        logIn("PU19BOM", "Alex");
        openFirstDelivery(waitForPanel(PumpDeliveryListFragment.class).getView());
        waitForPanel(PumpFragment.class);
        // The port is kept so the restarted server answers at the address the app already holds.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();

        click(R.id.button_function);
        uploadUntil("the network error icon", () -> icon(R.id.network_icon) == R.drawable.network_error_32);

        // The server restarts with the same sample data on the same port.
        server = StandInServer.start(port, Paths.get("stubs/server/sample-data.json"));
        // The update made while the server was down must still arrive; accepted waits until it
        // does.
        accepted();
        waitFor("the network OK icon", () -> icon(R.id.network_icon) == R.drawable.network_ok_32);
    }

    /** The upload of the accepted delivery, once the data service has sent it. */
    private JsonObject accepted() {
        // Requiring TimeStartJob as well as the delivery id skips other updates to delivery 6101
        // that carry no job start.
        return uploaded("/api/Pump/UpdateDelivery", u -> u.get("DeliveryId").getAsInt() == 6101 && u.has("TimeStartJob"));
    }
}
