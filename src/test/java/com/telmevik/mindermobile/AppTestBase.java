package com.telmevik.mindermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmevik.mindermobile.core.MinderMobileDataService;
import com.telmevik.mindermobile.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as its host would: the stand-in server with the sample data, the registration URL pointed at it,
 * the permissions granted as a user grants them, WorkManager started as the manifest's provider starts it,
 * then MainActivity launched; helpers type into the screens and wait for the app's background work.
 */
public abstract class AppTestBase {
    public static final String ACCOUNT = "DEMOACC";
    public static final String PASSWORD = "password1";

    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServerAndHost() throws Exception {
        TestSupport.resetSingletons();
        server = StandInServer.start(0, Paths.get("stubs/server/sample-data.json"));
        System.setProperty("mindermobile.registrationUrl", server.baseUrl());
        System.setProperty("mindermobile.printerOutputDir", "target/printed");
        Application app = RuntimeEnvironment.getApplication();
        // INTERNET, ACCESS_NETWORK_STATE, BLUETOOTH(_ADMIN) and NFC are granted at install; the rest by the user.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NFC);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telmevik.mindermobile.androidx-startup");
    }

    @After
    public void stopServerAndHost() throws Exception {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get(20, TimeUnit.SECONDS);
        // Work still running would reach the database helpers after the next test has dropped them.
        finishBackgroundTasks();
        Field running = MinderMobileDataService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        AtomicBoolean passRunning = (AtomicBoolean) running.get(null);
        waitFor("the data service's pass to end", () -> !passRunning.get());
        if (controller != null) controller.pause().stop().destroy();
        idle();
        server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Waits until the app's AsyncTasks (run one at a time, as execute() runs them) have finished and what they
     * posted to the main looper has run, including the tasks that started from there.
     */
    protected void finishBackgroundTasks() {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (done.getCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            idle();
        }
        fail("timed out waiting for the app's background tasks");
    }

    /** The server starts again on its port from the sample data without this truck, as if it had been taken off. */
    protected void forgetTruck(String registration) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray trucks = new JsonArray();
        for (JsonElement truck : data.getAsJsonArray("Trucks"))
            if (!truck.getAsJsonObject().get("Registration").getAsString().equals(registration)) trucks.add(truck);
        data.add("Trucks", trucks);
        Path file = File.createTempFile("sample-data", ".json").toPath();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        server = StandInServer.start(port, file);
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row the list shows, its views' texts joined by "|". */
    protected List<String> rows(int listId) {
        ListView list = view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collectText(View v, StringBuilder text) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) text.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), text);
    }

    /** Lets the app's AsyncTasks and web calls finish, running the main looper, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected Fragment panelFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPanel);
    }

    protected <T extends Fragment> T waitForPanel(Class<T> type) {
        waitFor(type.getSimpleName() + " in the panel", () -> type.isInstance(panelFragment()));
        return type.cast(panelFragment());
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
    }

    protected void click(int id) {
        View button = view(id);
        button.performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String currentAction() {
        return text(R.id.currentActionText).trim();
    }

    /**
     * Asks the data service for a pass every second until the condition holds: a one-off pass does nothing while
     * the repeating service is in the middle of its own, which then sleeps for 30 s.
     */
    protected void uploadUntil(String what, BooleanSupplier uploaded) {
        long[] asked = {0};
        waitFor(what, () -> {
            if (uploaded.getAsBoolean()) return true;
            if (System.currentTimeMillis() - asked[0] > 1000) {
                activity.triggerBackgroundDataRefresh();
                asked[0] = System.currentTimeMillis();
            }
            return false;
        });
    }

    /** The last body the server received on the path that satisfies the condition, once the data service has sent one. */
    protected JsonObject uploaded(String path, Predicate<JsonObject> condition) {
        JsonObject[] found = new JsonObject[1];
        uploadUntil("an upload to " + path, () -> {
            for (JsonObject body : server.posted(path)) if (condition.test(body)) found[0] = body;
            return found[0] != null;
        });
        return found[0];
    }

    /** An office message for the truck as the office writes it; the server fills in the rest when it is added. */
    protected static JsonObject officeMessage(String registration, int type, int deliveryId, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("Registration", registration);
        m.addProperty("MessageTypeId", type);
        m.addProperty("DeliveryId", deliveryId);
        m.addProperty("MessageText", text);
        return m;
    }

    /** Lets the given time pass on the main looper's clock (delayed posts such as polling fall due). */
    protected void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Lets the message poll fall due (10 s after the product loads) and presses OK on the office's message: the
     * sample truck QA21TIP has a general one waiting.
     */
    protected void readTheGeneralMessage() {
        advance(Duration.ofSeconds(11));
        waitFor("the general message", () -> shownDialog() != null);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The dialog shown last, if it is still showing, else null. */
    protected Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    protected void pressDialogButton(int which) {
        Dialog dialog = shownDialog();
        assertNotNull("a dialog is showing", dialog);
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** The activity's first fragment of the type, or null. */
    protected <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Waits for a dialog fragment of the type among the activity's fragments, with its dialog showing. */
    protected <T extends Fragment> T dialogFragment(Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (type.isInstance(f) && d != null && d.isShowing()) return (found[0] = f) != null;
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** Draws a stroke across the signature pad as a finger would: down, move, up. */
    protected static void sign(View signaturePad) {
        assertNotNull("the signature pad", signaturePad);
        long t = SystemClock.uptimeMillis();
        signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
    }

    /**
     * Takes a photo with the camera app (made resolvable): the press starts it, it writes a small picture to the file
     * it was given and answers OK. Returns the file.
     */
    protected File takePhoto(Runnable pressButton) {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(activity.getPackageManager()) == null) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        }
        pressButton.run();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera app is started", request);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        return file;
    }

    /** Pairs a Bluetooth printer of that name with the device, as the driver pairs it. */
    protected static void pairPrinter(String name) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /** Chooses an item of the options menu, as the driver does from the toolbar. */
    protected void chooseMenuItem(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** From a clean start: registers the device with the sample account and waits for the log-in screen. */
    protected void register() {
        launch();
        waitForPanel(com.telmevik.mindermobile.core.RegistrationFragment.class);
        type(R.id.accountRef, ACCOUNT);
        type(R.id.password, PASSWORD);
        click(R.id.register_button);
        waitForPanel(com.telmevik.mindermobile.core.LogInFragment.class);
    }

    /** From a clean start: registers, then logs the driver in to the given truck. */
    protected void logIn(String registration, String driver) {
        register();
        type(R.id.vehicleReg, registration);
        type(R.id.driverName, driver);
        click(R.id.log_in_button);
    }
}
