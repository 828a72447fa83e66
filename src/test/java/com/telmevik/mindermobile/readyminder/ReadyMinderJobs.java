package com.telmevik.mindermobile.readyminder;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;

import java.time.Duration;

/** What a driver does on the single-drop ReadyMinder screen, for the tests beside it. */
abstract class ReadyMinderJobs extends AppTestBase {

    /** Logs the driver in to the truck and waits for its ticket on the ReadyMinder screen. */
    void logInToTicket(String registration, String driver, String ticket) {
        logIn(registration, driver);
        waitForPanel(ReadyMinderFragment.class);
        waitFor("ticket " + ticket, () -> text(R.id.current_ticket).equals(ticket));
    }

    /** Lets the next ticket poll (every 60 s) fall due and waits for its answer. */
    void pollForTicket() {
        finishBackgroundTasks();
        int checks = server.posted("/api/ReadyMinder/CheckForDelivery").size();
        advance(Duration.ofSeconds(60));
        waitFor("the ticket check", () -> server.posted("/api/ReadyMinder/CheckForDelivery").size() > checks);
        finishBackgroundTasks();
    }

    /** Presses the screen's button and answers Yes to its question. */
    void confirm(int button) {
        click(button);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The signature or notes dialog the screen opened. */
    DialogFragment dialog() {
        DialogFragment dialog = dialogFragment(DialogFragment.class);
        assertNotNull(dialog.getView());
        return dialog;
    }

    /** Draws a stroke across the dialog's signature box with a finger. */
    static void draw(DialogFragment dialog) {
        sign(dialog.getView().findViewById(R.id.signature));
    }

    static void typeIn(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    void press(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    /** Signs the open dialog as the given person and saves it. */
    void signAndSave(String name) {
        DialogFragment dialog = dialog();
        draw(dialog);
        typeIn(dialog, R.id.name_signature, name);
        press(dialog, R.id.button_save);
    }

    /** Goes from the ticket as served to on site with the health and safety form signed. */
    void driveToSiteAndSignHealthAndSafety() {
        confirm(R.id.button_next);          // Left plant
        confirm(R.id.button_function);      // Arrive at site
        click(R.id.button_next);            // Get signature: the health and safety form
        signAndSave("Dan Hughes");
    }

    /** Waits until the stand-in server has received an update of the ticket holding the field, and returns it. */
    JsonObject uploaded(int scheduleId, String field) {
        return uploaded("/api/ReadyMinder/UpdateDelivery", u -> u.get("ScheduleId").getAsInt() == scheduleId && u.has(field));
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** A ticket as the office serves it, with the fields the screen shows. */
    static JsonObject ticket(int scheduleId, String siteContact) {
        return JsonParser.parseString("{'ItemType':1,'ScheduleId':" + scheduleId + ",'TicketNum':'T-" + scheduleId
                + "','TicketDate':'today 12:00','StatusId':0,'SiteAddress':'3 Quarry Lane','SitePostcode':'ZZ5 3QL',"
                + "'SiteContact':'" + siteContact + "','SiteTelNum':'01632 960999','SiteLatitude':53.1,"
                + "'SiteLongitude':-1.5,'Product':'C20 concrete','QtyOrdered':'4.0','QtyThisLoad':'4.0',"
                + "'QtyCumulative':'4.0','DropNotes':'','Grade':'C20','CementType':'CEM I','AggregateSize':'20mm',"
                + "'MixType':'Designated','SlumpClass':'S3','Slump':'100','MCC':'300','CustCementContent':'',"
                + "'MaxWCR':'0.6','PlantLatitude':53.1033,'PlantLongitude':-1.5489,"
                + "'CustomerAccountCode':'QL01','CustomerAccountName':'Quarry Lane Builders','PaymentMethod':'Account'}")
                .getAsJsonObject();
    }
}
