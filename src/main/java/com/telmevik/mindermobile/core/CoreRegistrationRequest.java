/*
 * Carries an account reference and password for registration, stamped by the constructor with the
 * app's version name.
 */
package com.telmevik.mindermobile.core;

import com.telmevik.mindermobile.BuildConfig;

public class CoreRegistrationRequest {
    public String AccountReference;
    public String AccountPassword;
    public String Version;

    public CoreRegistrationRequest(String accountReference, String accountPassword) {
        AccountReference = accountReference;
        AccountPassword = accountPassword;
        Version = BuildConfig.VERSION_NAME;
    }

}
