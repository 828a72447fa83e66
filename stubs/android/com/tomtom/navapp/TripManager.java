// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it:
// every trip plans at once and becomes the active trip; answers come on the main looper.
package com.tomtom.navapp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TripManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Trip.Listener> tripListeners = new ArrayList<>();

    TripManager() {
    }

    public void registerTripListener(Trip.Listener listener) {
        tripListeners.add(listener);
    }

    // Nothing drives along a stand-in trip, so no progress or arrival is reported.
    public void registerTripProgressListener(Trip.ProgressListener listener) {
    }

    public void planTrip(Routeable destination, final Trip.PlanListener planListener) {
        Log.i("NavApp", "Trip planned to " + destination.latitude + "," + destination.longitude);
        final Trip trip = new Trip(destination);
        handler.post(new Runnable() {
            @Override
            public void run() {
                planListener.onTripPlanResult(trip, Trip.PlanResult.PLAN_OK);
                for (Trip.Listener listener : tripListeners) listener.onTripActive(trip);
            }
        });
    }

    public void cancelTrip(final Trip trip, final Trip.PlanListener planListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                planListener.onTripPlanResult(trip, Trip.PlanResult.TRIP_CANCELLED);
            }
        });
    }
}
