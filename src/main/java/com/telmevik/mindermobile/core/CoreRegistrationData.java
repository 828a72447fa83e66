/*
 * Holds registration state: validity, service URL, account credentials, expiry and whether
 * re-registration may be automatic.
 */
package com.telmevik.mindermobile.core;

import java.util.Date;

public class CoreRegistrationData {
    public boolean RegistrationValid;
    public String BaseServiceUrl;
    public String AccountRef;
    public String Password;
    public Date ExpiresDateAndTime;
    public boolean CanAutoReRegister;
}
