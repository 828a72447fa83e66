// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it:
// plans trips itself instead of talking to the navigation app.
package com.tomtom.navapp;

import android.content.Context;

public class NavAppClient {
    public static class Factory {
        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            return new NavAppClient();
        }
    }

    private final TripManager tripManager = new TripManager();
    private final Utils utils = new Utils();

    private NavAppClient() {
    }

    public TripManager getTripManager() {
        return tripManager;
    }

    public Utils getUtils() {
        return utils;
    }

    public Routeable makeRouteable(double latitude, double longitude) {
        return new Routeable(latitude, longitude);
    }

    // Holds no connection to release.
    public void close() {
    }
}
