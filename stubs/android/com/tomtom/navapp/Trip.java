// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it: a
// planned trip and the listeners the app registers for it.
package com.tomtom.navapp;

public class Trip {
    public enum PlanResult { PLAN_OK, TRIP_PLANNING_INTERRUPTED, TRIP_NOT_FOUND, TRIP_CANCELLED }

    public interface Listener {
        void onTripActive(Trip trip);
    }

    public interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult result);
    }

    public interface ProgressListener {
        void onTripArrival(Trip trip);

        void onTripProgress(Trip trip, long destinationETA, int remainingTravelTimeSeconds);
    }

    final Routeable destination;

    Trip(Routeable destination) {
        this.destination = destination;
    }
}
