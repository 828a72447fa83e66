/*
 * Callbacks for handling one mobile message, returning a Result, and for ETA updates.
 */
package com.telmevik.mindermobile.core;

public interface CoreFunctionsHandler {
    Result handleMessage(CoreMobileMessage message);
    void handleEtaUpdate(long dateTime, int messageType);
}
