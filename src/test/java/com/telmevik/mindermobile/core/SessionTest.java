/*
 * Exercises MainActivity's session handling: a forced, permanent log-out when the server no longer
 * knows the truck; recreating the activity without losing the log, the driver or the title; a
 * confirmation before back closes the app; and the sliding status panel on a small screen. Local
 * helpers read a dialog's message, gather every TextView's text from the start-up log recursively,
 * and wait for the app's queued AsyncTasks by queuing one more behind them. recreate refreshes the
 * activity field, which every view lookup uses.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The driver's session in MainActivity: forced log-out, recreation, back and exit, the small-screen panel. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {

    @Test
    public void forbiddenAnswerLogsTheDriverOutForGood() throws Exception {
        logIn("QA21TIP", "Alex");
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        // The driver's name is in the start-up log while logged in and must be gone after the
        // forced log-out.
        assertTrue(logText().contains("Alex"));
        // Dealt with first so the only dialog the wait below can find is the log-out notice.
        readTheGeneralMessage();
        // From here the server refuses the truck's polls, which the app treats as the end of the
        // session.
        forgetTruck("QA21TIP");

        // Moving the clock on lets the next poll reach the server and get the refusal.
        advance(Duration.ofMinutes(5));
        waitFor("the log-out notice", () -> shownDialog() != null && dialogText().contains("no longer valid"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForPanel(LogInFragment.class);
        assertFalse(logText().contains("Alex"));

        // The old product polls no more: the driver stays on the log-in screen with no further notices.
        int polls = server.posted("/api/QuarryMinder/GetDeliveries").size();
        // Eleven more minutes would cover further polls if any were still scheduled; the count
        // taken before them must stay the same.
        advance(Duration.ofMinutes(11));
        // Lets any task already queued finish before the checks, so a late poll cannot slip in
        // after them.
        finishEarlierTasks();
        assertTrue(panelFragment() instanceof LogInFragment);
        assertNull(shownDialog());
        assertEquals(polls, server.posted("/api/QuarryMinder/GetDeliveries").size());
    }

    @Test
    public void screenLogAndDriverAreKeptWhenTheActivityIsRecreated() {
        register();
        // Captured before recreation, because the action text, the log and, later, the title must
        // all survive it.
        String action = currentAction();
        String log = logText();
        recreate();
        // When recreated on the log-in panel, the activity comes back to that same panel.
        assertTrue(panelFragment() instanceof LogInFragment);
        assertEquals(log, logText());
        assertEquals(action, currentAction());

        type(R.id.vehicleReg, "QA21TIP");
        type(R.id.driverName, "Alex");
        click(R.id.log_in_button);
        waitForPanel(QuarryMinderDeliveryListFragment.class);
        log = logText();
        String title = text(R.id.TitleText);
        recreate();
        assertTrue(panelFragment() instanceof QuarryMinderDeliveryListFragment);
        assertEquals(log, logText());
        assertEquals(title, text(R.id.TitleText));
        assertTrue(log.contains("Alex") && log.contains("QA21TIP"));
        ListView deliveries = view(R.id.deliveryList);
        // The list is refilled asynchronously after recreation, so the wait covers both a set
        // adapter and at least one row.
        waitFor("the deliveries listed", () -> deliveries.getAdapter() != null && deliveries.getAdapter().getCount() > 0);
    }

    @Test
    public void backAtTheTopAsksBeforeTheAppCloses() {
        register();
        // Waits for the start-up tasks so the back press lands on a settled top panel.
        finishEarlierTasks();
        activity.onBackPressed();
        idle();
        // At the top, back asks first. The negative button keeps the activity, and a second back
        // followed by the positive button finishes it.
        assertEquals(activity.getString(R.string.confirmExit), dialogText());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusPanelSlidesInOverTheSmallScreenAndCloses() {
        register();
        View panel = view(R.id.SlidingPanel);
        View glass = view(R.id.FrostedGlass);
        // A negative x means the panel sits off the left edge, so it is collapsed.
        assertTrue(panel.getX() < 0);
        AtomicBoolean collapsed = new AtomicBoolean();
        // The flag records the local SLIDINGPANELCOLLAPSED broadcast, which must arrive when the
        // panel closes.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                collapsed.set(true);
            }
        }, new IntentFilter("SLIDINGPANELCOLLAPSED"));

        // The status button is found by its label within the toolbar.
        findByText(view(R.id.toolbar), activity.getString(R.string.coreStatusButtonLabel)).performClick();
        advance(Duration.ofSeconds(1));
        // After the slide, x is 0 within half a pixel, the frosted glass is shown, and the form
        // behind it is disabled.
        assertEquals(0f, panel.getX(), 0.5f);
        assertEquals(View.VISIBLE, glass.getVisibility());
        assertFalse(view(R.id.vehicleReg).isEnabled());

        // Tapping the glass closes the panel, hides the glass, re-enables the form and sends the
        // collapse broadcast.
        glass.performClick();
        advance(Duration.ofSeconds(1));
        assertTrue(panel.getX() < 0);
        assertEquals(View.GONE, glass.getVisibility());
        assertTrue(view(R.id.vehicleReg).isEnabled());
        assertTrue(collapsed.get());
    }

    /**
     * A depth-first search that returns the first TextView whose text equals the given text
     * exactly, or null when there is none. Buttons match too, since Button extends TextView.
     */
    private static View findByText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * controller.recreate builds a new activity instance, so the field is replaced before any
     * helper looks up views.
     */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** The app's AsyncTasks run one after another: one more, once done, follows every task started before it. */
    private void finishEarlierTasks() {
        // onPostExecute runs on the main thread, so done only flips once that thread has processed
        // the task's result.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done.set(true);
            }
        }.execute();
        waitFor("the tasks started before", done::get);
    }

    private String dialogText() {
        // A dialog without android.R.id.message, such as one with a custom layout, reads as an
        // empty string instead of failing.
        TextView message = shownDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Every text in the start-up log. */
    private String logText() {
        StringBuilder all = new StringBuilder();
        // Each TextView adds its text and a newline, so contains checks can search the whole log
        // at once.
        collectText(view(R.id.applogTable), all);
        return all.toString();
    }

    private static void collectText(View v, StringBuilder all) {
        // The TextView test comes before the ViewGroup test, so a view that is both adds its own
        // text and then its children's.
        if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), all);
    }
}
