/*
 * Outcome of a registration attempt: success flag, message, expiry, service URL, account
 * credentials and auto re-register flag.
 */
package com.telmevik.mindermobile.core;

import java.util.Date;

public class CoreRegistrationResult {
    public boolean RegistrationSuccessful;
    public String RegistrationMessage;
    public Date ExpiresDateAndTime;
    public String ServiceUrl;
    public String AccountRef;
    public String Password;
    public boolean CanAutoReRegister;
}
