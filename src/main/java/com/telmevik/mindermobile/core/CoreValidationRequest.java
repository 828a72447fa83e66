/*
 * Names a vehicle, driver and product for a validation call and records the app version name;
 * CoreDeliveryRequest builds on this constructor.
 */
package com.telmevik.mindermobile.core;

import com.telmevik.mindermobile.BuildConfig;

public class CoreValidationRequest {
    public String Registration;
    public String DriverName;
    public String ProductName;
    public String Version;

    public CoreValidationRequest(String registrationNumber, String driverName, String productName) {
        Version = BuildConfig.VERSION_NAME;
        Registration = registrationNumber;
        DriverName = driverName;
        ProductName = productName;
    }

}
