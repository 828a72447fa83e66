/*
 * Package-private holder for an authentication outcome and feedback message, plus vehicle,
 * health-and-safety, signature and printer settings; it has no behaviour.
 */
package com.telmevik.mindermobile.core;

class CoreAuthResult {
    boolean Authenticated;
    String FeedbackMessage;
    String ProductName;
    int VehicleType;
    boolean UseVehicleChecks;
    boolean UseHealthAndSafety;
    String HealthAndSafetyTerms;
    String VehicleNotes;
    String AdministratorPassword;
    boolean DefaultSignatureNames;
    boolean HasPrinter;
    int PrinterType;
}
