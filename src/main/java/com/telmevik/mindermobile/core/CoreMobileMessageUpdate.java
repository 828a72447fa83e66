/*
 * Reports a message's status by id with received, acknowledged and rejected times and a rejection
 * reason; the constructor stamps the app version name.
 */
package com.telmevik.mindermobile.core;

import com.telmevik.mindermobile.BuildConfig;

import java.util.Date;

public class CoreMobileMessageUpdate {
    String Version;
    int MessageId;
    Date DateTimeReceived;
    Date DateTimeAcknowledged;
    Date DateTimeRejected;
    String RejectedReason;

    public CoreMobileMessageUpdate() {
        Version = BuildConfig.VERSION_NAME;
    }
}
