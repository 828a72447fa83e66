/*
 * Carries one delivery's progress from the driver's side (times, signatures and their upload
 * flags, weights, notes, photos and products) and lets Android pass it between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in exactly
 * the same sequence. That sequence differs from the declaration order, so a field added to one
 * method must be added at the same position in the other. Null dates travel as 0 and booleans as 1
 * or 0. The product list is always written last, as a typed list.
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductListData;

import java.util.Date;

public class QuarryMinderDeliveryUpdateData implements Parcelable {
    /**
     * Not written to the parcel, so a restored instance always holds this initializer value rather
     * than the sender's.
     */
    private String Version = "1.9.75";
    private String Registration = "";
    public String DriverName = "";
    public String ProductName = "";
    public int DeliveryId = 0;
    int TicketId = 0;
    boolean InProgress = false;
    Date TimeArrivedQuarry = null;
    Date TimeLeftQuarry = null;
    public Date TimeArrivedOnSite = null;
    public Date TimeLeftSite = null;
    public Date TimeRejectedLoad = null;
    public String WeighbridgeSignature = null;
    public boolean WeighbridgeSignatureSentToServer = false;
    boolean CheckedLoad = false;
    String SiteSignatureName = "";
    public String SiteSignature = null;
    public boolean SiteSignatureSentToServer = false;
    public double SiteSignatureLatitude = 0;
    public double SiteSignatureLongitude = 0;
    public boolean ManualTicket = false;
    public String DriverSignature = null;
    public boolean DriverSignatureSentToServer = false;
    int ChangedToProductId = 0;
    public String MaterialChangePhoto = "";
    public boolean MaterialChangePhotoSentToServer = false;
    String Site2SignatureName = "";
    public String Site2Signature = null;
    public boolean Site2SignatureSentToServer = false;
    public double Site2SignatureLatitude = 0;
    public double Site2SignatureLongitude = 0;
    String ExternalTicketRef = "";
    int TareWeight = 0;
    int GrossWeight = 0;
    public boolean ReturnedLoad = false;
    public boolean RefusedToSignReturnedLoad = false;
    public boolean HasImagesToSendToServer = false;
    public boolean SavedExcludingImages = false;
    public String DriverNotes = "";
    public String DriverNotesPhoto = "";
    long RowVersion = 0;
    /**
     * Initialised here so the Parcel constructor can fill it in place with readTypedList instead
     * of replacing it.
     */
    public ProductListData Products = new ProductListData();
    public int SkipJobTypeId = 0;
    /**
     * Defaults to true, unlike the other flags, so a delivery built through the public path
     * assumes a weighbridge unless told otherwise.
     */
    public boolean HasWeighbridge = true;

    /**
     * Field initializers give every member its default, so the chained call from the
     * three-argument constructor adds nothing beyond them.
     */
    private QuarryMinderDeliveryUpdateData() {
    }

    QuarryMinderDeliveryUpdateData(String pRegistration, String pDriverName, String pProductName) {
        this();
        Registration = pRegistration;
        DriverName = pDriverName;
        ProductName = pProductName;
    }

    /**
     * Reads values back in the same order writeToParcel wrote them; any mismatch shifts every
     * later read onto the wrong field.
     */
    private QuarryMinderDeliveryUpdateData(Parcel in) {
        Registration = in.readString();
        DriverName = in.readString();
        ProductName = in.readString();
        DeliveryId = in.readInt();
        TicketId = in.readInt();
        InProgress = in.readInt() == 1;
        // A stored 0 stands for a null Date, so 0 is mapped back to null here instead of to a Date
        // at epoch zero.
        long TimeArrivedOnSiteValue = in.readLong();
        TimeArrivedOnSite = TimeArrivedOnSiteValue == 0 ? null : new Date(TimeArrivedOnSiteValue);
        long TimeLeftSiteValue = in.readLong();
        TimeLeftSite = TimeLeftSiteValue == 0 ? null : new Date(TimeLeftSiteValue);
        // The quarry times come after the site times in the stream even though they are declared
        // first, matching writeToParcel.
        long TimeArrivedQuarryValue = in.readLong();
        TimeArrivedQuarry = TimeArrivedQuarryValue == 0 ? null : new Date(TimeArrivedQuarryValue);
        long TimeLeftQuarryValue = in.readLong();
        TimeLeftQuarry = TimeLeftQuarryValue == 0 ? null : new Date(TimeLeftQuarryValue);
        long TimeRejectedLoadValue = in.readLong();
        TimeRejectedLoad = TimeRejectedLoadValue == 0 ? null : new Date(TimeRejectedLoadValue);
        WeighbridgeSignature = in.readString();
        WeighbridgeSignatureSentToServer = in.readInt() == 1;
        CheckedLoad = in.readInt() == 1;
        SiteSignatureName = in.readString();
        SiteSignature = in.readString();
        SiteSignatureSentToServer = in.readInt() == 1;
        SiteSignatureLatitude = in.readDouble();
        SiteSignatureLongitude = in.readDouble();
        ManualTicket = in.readInt() == 1;
        DriverSignature = in.readString();
        DriverSignatureSentToServer = in.readInt() == 1;
        ChangedToProductId = in.readInt();
        MaterialChangePhoto = in.readString();
        MaterialChangePhotoSentToServer = in.readInt() == 1;
        ExternalTicketRef = in.readString();
        TareWeight = in.readInt();
        GrossWeight = in.readInt();
        HasImagesToSendToServer = in.readInt() == 1;
        SavedExcludingImages = in.readInt() == 1;
        // RowVersion sits between the image flags and the second-site fields in the stream, not in
        // declaration order.
        RowVersion = in.readLong();
        Site2SignatureName = in.readString();
        Site2Signature = in.readString();
        Site2SignatureSentToServer = in.readInt() == 1;
        Site2SignatureLatitude = in.readDouble();
        Site2SignatureLongitude = in.readDouble();
        ReturnedLoad = in.readInt() == 1;
        RefusedToSignReturnedLoad = in.readInt() == 1;
        DriverNotes = in.readString();
        DriverNotesPhoto = in.readString();
        SkipJobTypeId = in.readInt();
        HasWeighbridge = in.readInt() == 1;
        // Appends the parcelled products into the list created by the field initializer, using
        // ProductData's creator.
        in.readTypedList(Products, ProductData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Registration);
        dest.writeString(DriverName);
        dest.writeString(ProductName);
        dest.writeInt(DeliveryId);
        dest.writeInt(TicketId);
        dest.writeInt(InProgress ? 1 : 0);
        // Null dates are written as 0, which the Parcel constructor turns back into null.
        dest.writeLong(TimeArrivedOnSite == null ? 0 : TimeArrivedOnSite.getTime());
        dest.writeLong(TimeLeftSite == null ? 0 : TimeLeftSite.getTime());
        dest.writeLong(TimeArrivedQuarry == null ? 0 : TimeArrivedQuarry.getTime());
        dest.writeLong(TimeLeftQuarry == null ? 0 : TimeLeftQuarry.getTime());
        dest.writeLong(TimeRejectedLoad == null ? 0 : TimeRejectedLoad.getTime());
        dest.writeString(WeighbridgeSignature);
        dest.writeInt(WeighbridgeSignatureSentToServer ? 1 : 0);
        dest.writeInt(CheckedLoad ? 1 : 0);
        dest.writeString(SiteSignatureName);
        dest.writeString(SiteSignature);
        dest.writeInt(SiteSignatureSentToServer ? 1 : 0);
        dest.writeDouble(SiteSignatureLatitude);
        dest.writeDouble(SiteSignatureLongitude);
        dest.writeInt(ManualTicket ? 1 : 0);
        dest.writeString(DriverSignature);
        dest.writeInt(DriverSignatureSentToServer ? 1 : 0);
        dest.writeInt(ChangedToProductId);
        dest.writeString(MaterialChangePhoto);
        dest.writeInt(MaterialChangePhotoSentToServer ? 1 : 0);
        dest.writeString(ExternalTicketRef);
        dest.writeInt(TareWeight);
        dest.writeInt(GrossWeight);
        dest.writeInt(HasImagesToSendToServer ? 1 : 0);
        dest.writeInt(SavedExcludingImages ? 1 : 0);
        dest.writeLong(RowVersion);
        dest.writeString(Site2SignatureName);
        dest.writeString(Site2Signature);
        dest.writeInt(Site2SignatureSentToServer ? 1 : 0);
        dest.writeDouble(Site2SignatureLatitude);
        dest.writeDouble(Site2SignatureLongitude);
        dest.writeInt(ReturnedLoad ? 1 : 0);
        dest.writeInt(RefusedToSignReturnedLoad ? 1 : 0);
        dest.writeString(DriverNotes);
        dest.writeString(DriverNotesPhoto);
        dest.writeInt(SkipJobTypeId);
        dest.writeInt(HasWeighbridge ? 1 : 0);
        // Written last; the reader calls readTypedList as its final step to match.
        dest.writeTypedList(Products);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Used by Android to rebuild instances; createFromParcel goes through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<QuarryMinderDeliveryUpdateData> CREATOR = new Parcelable.Creator<QuarryMinderDeliveryUpdateData>() {
        public QuarryMinderDeliveryUpdateData createFromParcel(Parcel in) {
            return new QuarryMinderDeliveryUpdateData(in);
        }

        public QuarryMinderDeliveryUpdateData[] newArray(int size) {
            return new QuarryMinderDeliveryUpdateData[size];
        }
    };
}
