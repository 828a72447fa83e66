/*
 * Records a drop-list sync: drops added, drops removed, and whether the list was empty before
 * (default true).
 */
package com.telmevik.mindermobile.readyminder.multidrop;

public class MultiDropDropListSyncData {

    public MultiDropDropListSyncData(){}

    public boolean wasDeliveryListEmptyBefore = true;
    public MultiDropDropListData added = new MultiDropDropListData();
    public MultiDropDropListData removed = new MultiDropDropListData();

}
