/*
 * Holds the driver-side record of one pump delivery, including job times, up to two site
 * signatures and a driver signature with their coordinates and sent flags, quantity pumped, notes
 * and safety checks, and moves it through a Parcel. writeToParcel and the Parcel constructor must
 * read and write the fields in exactly the same order and with the same types, or every later
 * field is read wrongly. Dates travel as epoch milliseconds, with 0 standing for null, and
 * booleans travel as 1 or 0. Version is never written, so a copy read from a parcel holds the
 * field's initial value.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PumpDeliveryUpdateData implements Parcelable {
    private String Version = "1.9.75";
    private String Registration = "";
    public String DriverName = "";
    public String ProductName = "";

    public int DeliveryId = 0;
    int TicketId = 0;
    public boolean InProgress = false;
    public Date TimeStartJob = null;
    public Date TimeArrivedOnSite = null;
    public Date TimeLeftSite = null;
    String SiteSignatureName = "";
    public String SiteSignature = null;
    public boolean SiteSignatureSentToServer = false;
    public double SiteSignatureLatitude = 0;
    public double SiteSignatureLongitude = 0;
    String Site2SignatureName = "";
    public String Site2Signature = null;
    public boolean Site2SignatureSentToServer = false;
    public double Site2SignatureLatitude = 0;
    public double Site2SignatureLongitude = 0;
    public String DriverSignature = null;
    public boolean DriverSignatureSentToServer = false;
    public double QuantityPumped = 0;
    public String DriverNotes = "";
    public String DriverNotesPhoto = "";
    /**
     * Filled in place by readTypedList when read from a parcel, using the item CREATOR.
     */
    public PumpSafetyCheckListUpdateData SafetyChecks = new PumpSafetyCheckListUpdateData();
    long RowVersion = 0;

    /**
     * Used through this() by the three-argument constructor; every field keeps its initializer
     * default.
     */
    private PumpDeliveryUpdateData()
    {
    }

    private PumpDeliveryUpdateData(Parcel in) {
        Registration = in.readString();
        DriverName = in.readString();
        ProductName = in.readString();

        DeliveryId = in.readInt();
        TicketId = in.readInt();
        InProgress = in.readInt() == 1;

        long timeStartJobDate = in.readLong();
        // Zero decodes to null, so a Date at exactly epoch zero would also come back as null.
        TimeStartJob = timeStartJobDate == 0 ? null : new Date(timeStartJobDate);

        long timeArrivedOnSiteDate = in.readLong();
        TimeArrivedOnSite = timeArrivedOnSiteDate == 0 ? null : new Date(timeArrivedOnSiteDate);

        long timeLeftSiteDate = in.readLong();
        TimeLeftSite = timeLeftSiteDate == 0 ? null : new Date(timeLeftSiteDate);

        SiteSignatureName = in.readString();
        SiteSignature = in.readString();
        SiteSignatureSentToServer = in.readInt() == 1;

        SiteSignatureLatitude = in.readDouble();
        SiteSignatureLongitude = in.readDouble();

        Site2SignatureName = in.readString();
        Site2Signature = in.readString();
        Site2SignatureSentToServer = in.readInt() == 1;

        Site2SignatureLatitude = in.readDouble();
        Site2SignatureLongitude = in.readDouble();

        DriverSignature = in.readString();
        DriverSignatureSentToServer = in.readInt() == 1;

        QuantityPumped = in.readDouble();

        // Safety checks are read after the driver sign-off fields and before RowVersion, matching
        // the write order.
        in.readTypedList(SafetyChecks, PumpSafetyCheckListUpdateDataItem.CREATOR);

        RowVersion = in.readLong();

        DriverNotes = in.readString();
        DriverNotesPhoto = in.readString();
    }

    /**
     * Sets only the registration, driver name and product name; the remaining fields keep their
     * defaults of 0, false, null or "".
     */
    PumpDeliveryUpdateData(String registration, String driverName, String productName) {
        this();
        Registration = registration;
        DriverName = driverName;
        ProductName = productName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Registration);
        dest.writeString(DriverName);
        dest.writeString(ProductName);

        dest.writeInt(DeliveryId);
        dest.writeInt(TicketId);
        dest.writeInt(InProgress ? 1 : 0);

        // A null date is written as 0, which the Parcel constructor turns back into null.
        long timeStartJobDate = TimeStartJob == null ?  0 : TimeStartJob.getTime();
        dest.writeLong(timeStartJobDate);

        long timeArrivedOnSiteDate = TimeArrivedOnSite == null ?  0 : TimeArrivedOnSite.getTime();
        dest.writeLong(timeArrivedOnSiteDate);

        long timeLeftSiteDate = TimeLeftSite == null ?  0 : TimeLeftSite.getTime();
        dest.writeLong(timeLeftSiteDate);

        dest.writeString(SiteSignatureName);
        dest.writeString(SiteSignature);
        dest.writeInt(SiteSignatureSentToServer ? 1 : 0);

        dest.writeDouble(SiteSignatureLatitude);
        dest.writeDouble(SiteSignatureLongitude);

        dest.writeString(Site2SignatureName);
        dest.writeString(Site2Signature);
        dest.writeInt(Site2SignatureSentToServer ? 1 : 0);

        dest.writeDouble(Site2SignatureLatitude);
        dest.writeDouble(Site2SignatureLongitude);

        dest.writeString(DriverSignature);
        dest.writeInt(DriverSignatureSentToServer ? 1 : 0);

        dest.writeDouble(QuantityPumped);

        dest.writeTypedList(SafetyChecks);

        dest.writeLong(RowVersion);

        dest.writeString(DriverNotes);
        dest.writeString(DriverNotesPhoto);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Creator<PumpDeliveryUpdateData> CREATOR = new Creator<PumpDeliveryUpdateData>() {
        @Override
        public PumpDeliveryUpdateData createFromParcel(Parcel in) {
            return new PumpDeliveryUpdateData(in);
        }

        @Override
        public PumpDeliveryUpdateData[] newArray(int size) {
            return new PumpDeliveryUpdateData[size];
        }
    };
}
