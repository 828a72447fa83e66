/*
 * Drives a pump-truck delivery and checks where the directions button sends the driver, which
 * depends on the reported device manufacturer. Both tests start from takeFirstPumpDelivery, which
 * leaves the accepted job open with the directions button shown. The first test makes the package
 * manager report a maps app, and the second overrides Build.MANUFACTURER. The @After method puts
 * back the value captured when the instance was built.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.pump.PumpDeliveryListFragment;
import com.telmevik.mindermobile.pump.PumpFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Directions to the site of the delivery the driver has taken: the maps app on a plain device, the navigation client on a navigation device. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends CoreJobTestBase {
    /**
     * Captured at construction, before any test changes it, so restoreManufacturer can undo the
     * override and later tests in the same JVM see the real value.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        // Build.MANUFACTURER is a static final field, so it is written through reflection both
        // here and in the test.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void directionsOpenTheMapsAppAtTheSiteUntilTheJobIsDeselected() {
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // Makes the package manager report an activity that handles navigation view intents sent
        // to the maps package, so the app finds a maps app installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=Taronga+Zoo,+Sydney+Australia"))
                        .setPackage("com.google.android.apps.maps"), maps);
        takeFirstPumpDelivery();

        click(R.id.button_directions);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the destination as latitude,longitude, not the address text
        // used when the resolver was registered.
        assertEquals("google.navigation:q=53.1451,-1.6013", started.getData().toString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
        click(R.id.button_next); // Deselect: no destination any more
        assertEquals(View.GONE, view(R.id.button_directions).getVisibility());
    }

    @Test
    public void navigationDevicePlansTheTripAndACancelledDeliveryEndsIt() {
        // A navigation-device manufacturer makes the app launch the on-board navigation client
        // instead of the maps app.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "TomTom");
        takeFirstPumpDelivery();

        click(R.id.button_directions);
        assertEquals("com.tomtom.navapp.ACTION_LAUNCH_NAVAPP", shadowOf(activity).getNextStartedActivity().getAction());
        // trip is a private field of the activity, so it is read by reflection; non-null means a
        // trip is under way.
        assertNotNull("the trip is active", ReflectionHelpers.getField(activity, "trip"));

        // An office message for this truck cancels the delivery, and moving the clock on 11
        // seconds gives the app's polling time to fetch it.
        server.addMessage(officeMessage("PU19BOM", 4, 6101, ""));
        advance(Duration.ofSeconds(11));
        waitFor("the trip to end", () -> ReflectionHelpers.getField(activity, "trip") == null);
        // Once the trip is gone, the app falls back to the delivery list.
        waitForPanel(PumpDeliveryListFragment.class);
    }

    /** Logs in to the pump truck, opens its first job and accepts it, which puts the truck on the way to the site. */
    private void takeFirstPumpDelivery() {
        logIn("PU19BOM", "Alex");
        openFirstDelivery(waitForPanel(PumpDeliveryListFragment.class).getView());
        waitForPanel(PumpFragment.class);
        // Before acceptance the job has no destination, so the button stays hidden; pressing the
        // function button accepts the job and shows directions.
        assertEquals(View.GONE, view(R.id.button_directions).getVisibility());
        click(R.id.button_function);
        assertEquals(View.VISIBLE, view(R.id.button_directions).getVisibility());
    }
}
