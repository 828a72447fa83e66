/*
 * Drives the app through registration and, when asked, log-in, using the system properties, then
 * reports what is on screen. Each step is gated: registration runs only with an account, and
 * log-in only with a registration and only if the log-in screen was actually reached. The report
 * renders the whole window to a PNG, prints the current action, each row of the app log table, the
 * panel's class and its visible texts, and any dialog still showing, with its own PNG. texts and
 * save are the two helpers behind every printed line and picture.
 */
package com.telmevik.mindermobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app here, with Robolectric as its host (see README, "Start"):
 *   mvn -q test -Dtest=LaunchApp [-Dlaunch.account=DEMOACC -Dlaunch.password=password1]
 *                                [-Dlaunch.reg=PU19BOM -Dlaunch.driver=Alex]
 * MainActivity runs against the stand-in server with the sample data; with an account it registers, with a
 * truck it logs in too. Writes target/screenshots/launch.png and prints what the screen shows.
 * The name does not end in Test, so a plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class LaunchApp extends AppTestBase {

    @Test
    public void startApp() throws Exception {
        // An empty default means the matching step is skipped; the password and driver properties
        // are read only inside the steps that use them.
        String account = System.getProperty("launch.account", "");
        String registration = System.getProperty("launch.reg", "");
        launch();
        waitForPanel(com.telmevik.mindermobile.core.RegistrationFragment.class);
        if (!account.isEmpty()) {
            type(R.id.accountRef, account);
            type(R.id.password, System.getProperty("launch.password", ""));
            click(R.id.register_button);
            // The wait also ends when feedback text appears, so a refused registration stops it
            // without reaching log-in; the panel check at the next step is what then skips log-in.
            waitFor("the log-in screen", () -> panelFragment() instanceof com.telmevik.mindermobile.core.LogInFragment
                    || !text(R.id.textViewFeedback).isEmpty());
        }
        // After a refused registration the panel is still the registration screen, so log-in is
        // skipped even when a registration is given.
        if (!registration.isEmpty() && panelFragment() instanceof com.telmevik.mindermobile.core.LogInFragment) {
            type(R.id.vehicleReg, registration);
            type(R.id.driverName, System.getProperty("launch.driver", "Alex"));
            click(R.id.log_in_button);
            // The wait ends when the panel leaves the log-in screen or the log-in screen's own
            // feedback view shows text, so a refusal is reported rather than waited on.
            waitFor("the product screen", () -> !(panelFragment() instanceof com.telmevik.mindermobile.core.LogInFragment)
                    || !text(R.id.TextViewFeedback).isEmpty());
            // The deadline is fixed once, outside the lambda, so the wait ends 3000 ms of wall
            // time later, giving the product screen time to fill before the screenshot.
            long settle = System.currentTimeMillis() + 3000;
            waitFor("the screen to settle", () -> System.currentTimeMillis() > settle);
        }

        // The decor view covers the whole window, toolbar and status panel included, not just the
        // fragment.
        View decor = activity.getWindow().getDecorView();
        File shot = save(decor, "launch");
        System.out.println("[launch] screenshot: " + shot);
        System.out.println("[launch] current action: " + currentAction());
        // Each child of the log table is one row, printed as the bracketed texts it holds.
        TableLayout log = view(R.id.applogTable);
        for (int i = 0; i < log.getChildCount(); i++) {
            System.out.println("[launch] log: " + texts(log.getChildAt(i)));
        }
        Fragment panel = panelFragment();
        System.out.println("[launch] screen: " + (panel == null ? "(empty)" : panel.getClass().getSimpleName()));
        if (panel != null && panel.getView() != null) {
            System.out.println("[launch] shows: " + texts(panel.getView()));
        }
        // The latest dialog can already be dismissed, so it is reported only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[launch] dialog: " + texts(dialog.getWindow().getDecorView()));
            System.out.println("[launch] dialog screenshot: " + save(dialog.getWindow().getDecorView(), "launch_dialog"));
        }
    }

    /**
     * Walks the tree depth-first and keeps only visible, non-empty text, each trimmed and
     * bracketed; a group holding "Alex" and a blank label gives "[Alex] ".
     */
    private static String texts(View view) {
        // Both INVISIBLE and GONE return here, so a hidden group's children are never visited.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    private static File save(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured; Android
        // refuses a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // project folder.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The absolute path is returned so the printed line can be opened directly.
        return file.getAbsoluteFile();
    }
}
