/*
 * Adds an image-fetch flag and an optional delivery id to a validation request; the shorter
 * constructor delegates with a null delivery id.
 */
package com.telmevik.mindermobile.core;

public class CoreDeliveryRequest extends CoreValidationRequest {
    public Boolean FetchImages;
    public Integer DeliveryId;

    public CoreDeliveryRequest(String registrationNumber, String driverName, String productName, Boolean fetchImages) {
        this(registrationNumber, driverName, productName, fetchImages, null);
    }

    public CoreDeliveryRequest(String registrationNumber, String driverName, String productName, Boolean fetchImages, Integer deliveryId) {
        super(registrationNumber, driverName, productName);
        FetchImages = fetchImages;
        DeliveryId = deliveryId;
    }
}
