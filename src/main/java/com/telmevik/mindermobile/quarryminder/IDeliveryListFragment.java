package com.telmevik.mindermobile.quarryminder;

/**
 * Interface implemented by DeliveryListFragments so their lists can be synchronised.
 */
public interface IDeliveryListFragment {
    /**
     * Called to make an implementing fragment bring its list up to date.
     */
    void syncList();
}
