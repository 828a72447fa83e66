/*
 * Holds data set by other code, starting with no date change, the list marked as empty before, and
 * empty added and removed lists.
 */
package com.telmevik.mindermobile.quarryminder;

public class QuarryMinderDeliveryListSyncData {
    public QuarryMinderDeliveryListSyncData() {
        deliveryDateChanged = false;
        wasDeliveryListEmptyBefore = true;
        added = new QuarryMinderDeliveryListData();
        removed = new QuarryMinderDeliveryListData();
    }
    public boolean deliveryDateChanged;
    public boolean wasDeliveryListEmptyBefore;
    public QuarryMinderDeliveryListData added;
    public QuarryMinderDeliveryListData removed;
}
