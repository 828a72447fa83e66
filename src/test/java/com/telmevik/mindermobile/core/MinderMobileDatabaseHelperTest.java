package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telmevik.mindermobile.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The stored registration and the message queue, as the start-up and the message job read them. */
@RunWith(RobolectricTestRunner.class)
public class MinderMobileDatabaseHelperTest {
    private MinderMobileDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        db = MinderMobileDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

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
        assertTrue(read.RegistrationValid);
        assertEquals("http://127.0.0.1:1/", read.BaseServiceUrl);
    }

    @Test
    public void expiredRegistrationOffersItsCredentialsForReRegistering() {
        db.insertRegistrationRecord(registration("http://127.0.0.1:1/", -1000, true));

        CoreRegistrationData read = db.getRegistrationData();
        assertFalse(read.RegistrationValid);
        assertNull(read.BaseServiceUrl);
        assertTrue(read.CanAutoReRegister);
        assertEquals("ACC1", read.AccountRef);
        assertEquals("secret", read.Password);

        assertTrue(db.deleteAllRegistrationRecords());
        assertFalse(db.getRegistrationData().CanAutoReRegister);
    }

    @Test
    public void acknowledgedMessageLeavesTheQueueOnceAndIsReportedForUpload() {
        CoreMobileMessage message = new CoreMobileMessage();
        message.MessageId = 42;
        message.MessageTypeId = CoreMobileMessage.MessageType.General.getValue();
        message.MessageText = "Call the office";
        message.MessageDateTime = new Date();
        message.DateTimeReceived = new Date();
        assertTrue(db.insertMessageRecord(message));
        assertTrue(db.insertMessageRecord(message)); // de-duplicated by MessageId

        CoreMobileMessage next = db.getNextMessageToProcess();
        assertNotNull(next);
        assertEquals(42, next.MessageId);
        assertEquals("Call the office", next.MessageText);

        next.DateTimeAcknowledged = new Date();
        assertTrue(db.updateMessageRecordTimeAcknowledged(next));
        assertNull(db.getNextMessageToProcess());
        assertEquals(1, db.getAllMessagesToUpdate().size());
        assertNotNull(db.getAllMessagesToUpdate().get(0).DateTimeAcknowledged);
    }
}
