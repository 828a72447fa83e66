/*
 * Holds deliveries in an ArrayList and finds one by DeliveryId with a linear scan, returning the
 * first match or null.
 */
package com.telmevik.mindermobile.quarryminder;

import java.util.ArrayList;

public class QuarryMinderDeliveryListData extends ArrayList<QuarryMinderDeliveryData> {
    QuarryMinderDeliveryData getDeliveryById(int id){
        for(QuarryMinderDeliveryData d: this){
            if(d.DeliveryId == id){
                return d;
            }
        }
        return null;
    }
}
