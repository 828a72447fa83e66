// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it: a
// destination.
package com.tomtom.navapp;

public class Routeable {
    final double latitude;
    final double longitude;

    Routeable(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
