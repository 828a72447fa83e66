/*
 * Stores a registration one hour from expiry and checks that reading it back marks it valid and
 * returns its service URL.
 */
package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telmevik.mindermobile.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The stored registration, as the start-up reads it. */
@RunWith(RobolectricTestRunner.class)
public class MinderMobileDatabaseHelperTest {
    private MinderMobileDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // The statics are dropped first, so getInstance builds a helper on this test's application
        // rather than reusing one from an earlier test.
        TestSupport.resetSingletons();
        db = MinderMobileDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The expiry is set relative to now, so 3600_000 ms puts it one hour ahead.
     */
    private static CoreRegistrationData registration(String url, long expiresInMillis, boolean autoReRegister) {
        CoreRegistrationData data = new CoreRegistrationData();
        data.AccountRef = "ACC1";
        data.Password = "secret";
        data.BaseServiceUrl = url;
        data.CanAutoReRegister = autoReRegister;
        data.ExpiresDateAndTime = new Date(System.currentTimeMillis() + expiresInMillis);
        return data;
    }

    @Test
    public void validRegistrationGivesItsServiceUrl() {
        assertTrue(db.insertRegistrationRecord(registration("http://127.0.0.1:1/", 3600_000, true)));

        CoreRegistrationData read = db.getRegistrationData();
        // Valid because the expiry read back still lies an hour in the future.
        assertTrue(read.RegistrationValid);
        assertEquals("http://127.0.0.1:1/", read.BaseServiceUrl);
    }
}
