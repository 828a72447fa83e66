/*
 * Holds two flags and two delivery lists, added and removed, defaulting to no date change,
 * previously empty, and empty lists.
 */
package com.telmevik.mindermobile.pump;

public class PumpDeliveryListSyncData {
    public boolean deliveryDateChanged = false;
    public boolean wasDeliveryListEmptyBefore = true;
    public PumpDeliveryListData added = new PumpDeliveryListData();
    public PumpDeliveryListData removed = new PumpDeliveryListData();
}
