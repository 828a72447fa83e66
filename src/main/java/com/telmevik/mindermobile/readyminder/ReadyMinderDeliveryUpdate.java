/*
 * A plain data holder for one delivery's update. Its public mutable fields carry signatures and
 * signatory names, the site signing position, water added and returned concrete, the trip's
 * timestamps, driver and product details, notes, photos and drop bins. It has no methods, so any
 * code holding an instance reads and writes the fields directly.
 */
package com.telmevik.mindermobile.readyminder;

import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDropBinData;

import java.util.Date;
import java.util.List;

public class ReadyMinderDeliveryUpdate {
    /**
     * Package-private, so only code in this package sees it alongside the public fields.
     */
    String Version = "1.9.75";

    public int ScheduleId;
    public String SlipNumber;
    public String SignatureHealthAndSafety;
    public String SignatureDelivery;
    public String SignatureRejected;
    public String NameSignatureHealthAndSafety;
    public String NameSignatureDelivery;
    public String NameSignatureRejected;
    public double SiteSignatureLatitude;
    public double SiteSignatureLongitude;
    public double WaterAddedLitres;
    public boolean WaterAddedAuthorised;
    public double ReturnedConcreteCum;
    public Date TimeBatched;
    public Date TimeLeftPlant;
    public Date TimeArrivedOnSite;
    public Date TimeBeginUnload;
    public Date TimeEndUnload;
    public Date TimeLeftSite;
    public Date TimeArrivedPlant;
    public Date TimeRejectedByClient;
    public String Registration;
    public String DriverName;
    public String ProductName;
    public int ConeReading;
    public int ProductType;
    public int TubsDelivered;
    public boolean DriverSignedForDelivery;
    public String DriverNotes;
    public String DriverNotesPhoto;
    public String DriverNotesPhotoChecksum;
    public String DropPhoto;
    public double QtyDelivered;
    /**
     * Stays null until assigned, because there is no empty-list default.
     */
    public List<MultiDropDropBinData> DropBins;
    public Date TimeStartJob;

    public String DriverEnteredNotes;
    public boolean HasImagesToSendToServer;
    public boolean SavedExcludingImages;

    public long RowVersion = 0;
}
