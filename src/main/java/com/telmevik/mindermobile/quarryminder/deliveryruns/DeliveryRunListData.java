/*
 * A list of delivery runs whose lookups scan in list order and return the first match, or null
 * when none matches.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Date;

public class DeliveryRunListData extends ArrayList<DeliveryRunData> {
    public DeliveryRunData getDeliveryRun(Date deliveryDate, int deliveryRunNumber) {
        for (DeliveryRunData data : this) {
            // Date equality is left to Utils.areDatesEqual; the run number must match exactly.
            if (Utils.areDatesEqual(data.DeliveryDate, deliveryDate)
                    && data.RunNumber == deliveryRunNumber) {
                return data;
            }
        }
        return null;
    }

    public DeliveryRunData getActiveDeliveryRun() {
        for (DeliveryRunData data : this) {
            DeliveryRunData.DeliveryRunStatus status = data.getDeliveryRunStatus();
            // OnRouteBase counts as active too, so a run heading back to base is still found.
            if (status == DeliveryRunData.DeliveryRunStatus.Active || status == DeliveryRunData.DeliveryRunStatus.OnRouteBase) {
                return data;
            }
        }
        return null;
    }
}
