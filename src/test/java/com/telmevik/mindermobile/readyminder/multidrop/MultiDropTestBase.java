package com.telmevik.mindermobile.readyminder.multidrop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Helpers for driving a multi-drop run as the driver does: the drop list, a drop's buttons and its dialogs. */
abstract class MultiDropTestBase extends AppTestBase {

    /** Logs the driver in to the truck and waits for the run's drop list. */
    protected MultiDropDropListFragment startRun(String registration) {
        logIn(registration, "Alex");
        MultiDropDropListFragment list = waitForPanel(MultiDropDropListFragment.class);
        waitFor("the drops", () -> listView().getAdapter().getCount() > 0);
        return list;
    }

    protected ListView listView() {
        return view(R.id.dropList);
    }

    /** The text of each row of the drop list, as the driver reads it. */
    protected List<String> rows() {
        ListView list = listView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(textOf(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps the drop's row (the drop with that sequence number) and waits for the drop screen. */
    protected MultiDropDropFragment openDrop(int sequence) {
        ListView list = listView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MultiDropDropData) list.getAdapter().getItem(i)).DropSequence == sequence) {
                shadowOf(list).performItemClick(i);
                idle();
                return waitForPanel(MultiDropDropFragment.class);
            }
        }
        throw new AssertionError("no drop " + sequence);
    }

    /** The labels with those string ids. */
    protected List<String> labels(int... ids) {
        List<String> labels = new ArrayList<>();
        for (int id : ids) labels.add(activity.getString(id));
        return labels;
    }

    /** Labels of the drop screen's visible action buttons. */
    protected List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (int id : new int[]{R.id.button_next_1, R.id.button_function_1, R.id.button_next, R.id.button_function}) {
            Button b = activity.findViewById(id);
            if (b != null && b.isShown()) labels.add(b.getText().toString());
        }
        return labels;
    }

    /** Presses the drop screen's button with that label (after the screen's 2 s double-tap guard). */
    protected void press(int labelId) {
        String label = activity.getString(labelId);
        advance(Duration.ofSeconds(3));
        for (int id : new int[]{R.id.button_next_1, R.id.button_function_1, R.id.button_next, R.id.button_function}) {
            Button b = activity.findViewById(id);
            if (b != null && b.isShown() && b.getText().toString().equals(label)) {
                b.performClick();
                idle();
                return;
            }
        }
        fail("no button " + label + " among " + buttons());
    }

    protected <T extends View> T in(DialogFragment dialog, int id) {
        T v = dialog.getDialog().findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected void clickIn(DialogFragment dialog, int id) {
        in(dialog, id).performClick();
        idle();
    }

    /** Draws a stroke across the signature pad as a finger would. */
    protected void sign(DialogFragment dialog) {
        AppTestBase.sign(in(dialog, R.id.signature));
    }

    /** The drop's latest upload, once the server has one that satisfies the condition. */
    protected JsonObject uploaded(int dropId, java.util.function.Predicate<JsonObject> condition) {
        return uploaded("/api/ReadyMinder/UpdateDelivery", o -> o.get("ScheduleId").getAsInt() == dropId && condition.test(o));
    }

    protected static String textOf(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getVisibility() != View.VISIBLE) continue;
                String t = textOf(g.getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }

    protected String dialogText(Dialog d) {
        return textOf(d.getWindow().getDecorView());
    }
}
