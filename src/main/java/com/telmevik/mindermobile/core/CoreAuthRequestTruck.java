/*
 * Request body naming a vehicle registration and driver; the field initialiser stamps each
 * instance with the app's version name.
 */
package com.telmevik.mindermobile.core;

import com.telmevik.mindermobile.BuildConfig;

public class CoreAuthRequestTruck {
    public String Registration;
    public String DriverName;
    public String Version = BuildConfig.VERSION_NAME;

    public CoreAuthRequestTruck(String registration, String driverName) {
        Registration = registration;
        DriverName = driverName;
    }
}
