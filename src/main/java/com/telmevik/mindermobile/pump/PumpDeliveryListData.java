/*
 * Ordered list of deliveries with a lookup that returns the first entry with a matching
 * DeliveryId, or null.
 */
package com.telmevik.mindermobile.pump;

import java.util.ArrayList;

class PumpDeliveryListData extends ArrayList<PumpDeliveryData> {
    public PumpDeliveryListData() {
        super();
    }

    PumpDeliveryData getDeliveryById(int deliveryId) {
        for (PumpDeliveryData pumpDeliveryData : this) {
            if (pumpDeliveryData.DeliveryId == deliveryId)
                return pumpDeliveryData;
        }
        return null;
    }
}
