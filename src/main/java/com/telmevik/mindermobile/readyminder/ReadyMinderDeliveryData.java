/*
 * Holds one delivery ticket for the ready-mix screens and carries it between Android components as
 * a Parcelable. writeToParcel flattens every field into a fixed sequence, and populateFromParcel
 * reads the same sequence back, so the two methods must list fields in identical order with
 * matching types. Delivery status is stored twice, as the DeliveryStatus enum and as the integer
 * StatusId, and the SetStatus overloads keep them in step. Dates travel as epoch milliseconds,
 * with 0 standing for null. A few helpers derive display text and completion state from the stored
 * fields.
 */
package com.telmevik.mindermobile.readyminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.readyminder.multidrop.MultiDropData;

import java.util.Date;

public class ReadyMinderDeliveryData implements Parcelable {

    /**
     * Fields not given here take Java defaults or their initialisers: Status starts as Pending
     * with StatusId 0, and the three driver-note strings start empty rather than null. MultiDrop
     * stays null, which writeParcelable accepts and readParcelable returns as null.
     */
    public ReadyMinderDeliveryData() {
        MultiDrop = null;
    }

    /**
     * Parcel and Bundle use this when unpacking the object, for example getParcelable in the
     * delivery dialog; it simply hands the parcel to the Parcel constructor.
     */
    public static final Creator<ReadyMinderDeliveryData> CREATOR = new Creator<ReadyMinderDeliveryData>() {
        @Override
        public ReadyMinderDeliveryData createFromParcel(Parcel in) {
            return new ReadyMinderDeliveryData(in);
        }

        @Override
        public ReadyMinderDeliveryData[] newArray(int size) {
            return new ReadyMinderDeliveryData[size];
        }
    };

    /**
     * ReadyMinderDeliveryFragment switches on this: 1 shows the returned-volume and water rows,
     * and 6 hides them.
     */
    int ItemType;
    public int ScheduleId;
    public String TicketNum;
    public Date TicketDate;
    Date ETA;
    public String SiteAddress;
    public String SitePostcode;
    public String SiteContact;
    public String SiteTelNum;
    public double SiteLatitude;
    public double SiteLongitude;
    String Product;
    String QtyOrdered;
    String TicketNotes;
    String DeliveryNotes;
    String CementType;
    String AggregateType;
    String AggregateSize;
    String MixType;
    String SlumpClass;
    String Slump;
    String CompanyDetails;
    double PlantLatitude;
    double PlantLongitude;
    public String CustomerAccountCode;
    public String CustomerAccountName;
    public String CustomerAccountAddress;
    public String CustomerAccountPostcode;
    public String OutletCode;
    public String OutletDescription;
    public int ProductType;
    double ReturnedConcreteCum;
    public double WaterAddedLitres;
    public boolean WaterAddedAuthorised;

    Date TimeBatched;
    Date TimeLeftPlant;
    public Date TimeArrivedOnSite;
    public Date TimeBeginUnload;
    public Date TimeEndUnload;
    public Date TimeLeftSite;
    public Date TimeArrivedPlant;
    public Date TimeRejectedByClient;
    public String PaymentMethod;
    public String AmountReceived;

    public String NameSignatureHealthAndSafety;
    public String NameSignatureDelivery;
    public String NameSignatureRejected;

    public String SignatureHealthAndSafety;
    public String SignatureDelivery;
    public String SignatureRejected;

    public double SiteSignatureLatitude;
    public double SiteSignatureLongitude;
    public boolean DriverSignedForDelivery;

    public String DriverNotes = "";
    public String DriverNotesPhoto = "";
    public String DriverNotesPhotoChecksumSentToServer = "";

    /**
     * StatusId and Status are a pair, so assign them through SetStatus rather than writing
     * StatusId directly. writeToParcel sends only StatusId, and the reader rebuilds Status from
     * that number, so a StatusId out of step would change the status after a round trip.
     */
    public int StatusId = 0;
    private DeliveryStatus Status = DeliveryStatus.Pending;

    public boolean Cancelled;
    public boolean Redirected;
    public String DeliveryNoteHeaderImage;
    public int OnSiteNotifyMinutes;
    String WaitingTimeTandCs;
    String TermsAndConditions;
    public String SlipNumber;
    public int ConeReading;

    public int PendingWriteToServer;

    String Grade;
    String CustCementContent;
    String MCC;
    String MaxWCR;
    String DesignChemical;
    String Admix1;
    String Admix2;
    String Admix3;
    String Admix4;
    String UncarriedQty;
    String QtyThisLoad;
    String QtyCumulative;
    String OurOrderNum;
    public String CustomerOrderNum;
    public String DropNotes;
    public boolean IsPaused;
    public MultiDropData MultiDrop;
    String Text1;
    String Text2;
    String Text3;
    String NextLoadFrom;
    double NextLoadFromLongitude;
    double NextLoadFromLatitude;
    String AmtBelowDesignWC;
    String ActualWCRatio;

    /**
     * Maps the number through getFromValue. For a number outside 0 to 6 Status becomes null while
     * StatusId keeps the raw number.
     */
    public void SetStatus(int iStatus) {
        Status = DeliveryStatus.getFromValue(iStatus);
        StatusId = iStatus;
    }

    /**
     * Takes the number from the enum, so the pair always matches, for example OnSite gives
     * StatusId 3.
     */
    public void SetStatus(DeliveryStatus status) {
        Status = status;
        StatusId = Status.getValue();
    }

    public DeliveryStatus GetStatus() {
        return Status;
    }

    /**
     * Adds a space before each capital letter of the enum name and trims the leading one. For
     * OnSiteUnloaded the regex gives " On Site Unloaded", and trim returns "On Site Unloaded".
     */
    String getDeliveryStatusText() {
        String text = Status.toString();
        text = text.replaceAll("([A-Z])", " $1");
        return text.trim();
    }

    /**
     * A delivery counts as finished once a return-to-plant time is recorded, or at once if it was
     * cancelled, whatever its status.
     */
    boolean isCompleted() {
        if (TimeArrivedPlant != null || Cancelled) {
            return true;
        }
        return false;
    }

    /**
     * Joins the address and postcode with a newline, and skips the newline when either part is
     * blank. For example, "Unit 4" and "XY1 2ZZ" give "Unit 4\nXY1 2ZZ". A null address with that
     * postcode gives just "XY1 2ZZ". A postcode that is only whitespace is left out, so the result
     * is the address alone, possibly empty.
     */
    String getSiteAddressIncludingPostcode() {
        String address = SiteAddress != null ? SiteAddress : "";
        if (SitePostcode != null && !SitePostcode.trim().isEmpty()) {
            if (!address.trim().isEmpty()) {
                address += "\n";
            }
            address += this.SitePostcode;
        }

        return address;
    }


    public ReadyMinderDeliveryData(Parcel in) {
        populateFromParcel(in);
    }

    /**
     * Public so an existing instance can be refilled from a parcel, not only built by CREATOR. The
     * reads must follow writeToParcel exactly, field for field and type for type. One skipped or
     * reordered read shifts every later value, and doubles, longs and strings would then decode as
     * the wrong type.
     */
    public void populateFromParcel(Parcel in) {
        ScheduleId = in.readInt();
        CompanyDetails = in.readString();
        TicketNum = in.readString();
        Long tMillis = in.readLong();
        // A stored 0 means no date. A Date of exactly epoch 0 therefore also comes back as null.
        TicketDate = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        ETA = tMillis == 0 ? null : new Date(tMillis);
        // Goes through SetStatus so that both Status and StatusId are set from the one integer
        // written by writeToParcel.
        this.SetStatus(in.readInt());
        // Booleans travel as ints, where 1 is true and any other value is false.
        IsPaused = (in.readInt() == 1) ? true : false;
        Product = in.readString();
        ItemType = in.readInt();
        TicketNotes = in.readString();
        DeliveryNotes = in.readString();
        SiteAddress = in.readString();
        SitePostcode = in.readString();
        SiteContact = in.readString();
        SiteTelNum = in.readString();
        SiteLatitude = in.readDouble();
        SiteLongitude = in.readDouble();
        CustomerAccountCode = in.readString();
        CustomerAccountName = in.readString();
        CustomerAccountAddress = in.readString();
        CustomerAccountPostcode = in.readString();
        Grade = in.readString();
        AggregateType = in.readString();
        AggregateSize = in.readString();
        CementType = in.readString();
        MixType = in.readString();
        SlumpClass = in.readString();
        Slump = in.readString();
        MCC = in.readString();
        CustCementContent = in.readString();
        MaxWCR = in.readString();
        DesignChemical = in.readString();
        Admix1 = in.readString();
        Admix2 = in.readString();
        Admix3 = in.readString();
        Admix4 = in.readString();
        UncarriedQty = in.readString();
        QtyThisLoad = in.readString();
        QtyCumulative = in.readString();
        QtyOrdered = in.readString();
        OurOrderNum = in.readString();
        CustomerOrderNum = in.readString();
        OutletCode = in.readString();
        OutletDescription = in.readString();
        PaymentMethod = in.readString();
        AmountReceived = in.readString();
        NameSignatureDelivery = in.readString();
        NameSignatureHealthAndSafety = in.readString();
        NameSignatureRejected = in.readString();
        SignatureHealthAndSafety = in.readString();
        SignatureDelivery = in.readString();
        SignatureRejected = in.readString();
        SiteSignatureLatitude = in.readDouble();
        SiteSignatureLongitude = in.readDouble();
        DriverSignedForDelivery = in.readInt() == 1;
        WaterAddedLitres = in.readDouble();
        WaterAddedAuthorised = in.readInt() == 1;
        ReturnedConcreteCum = in.readDouble();
        SlipNumber = in.readString();
        tMillis = in.readLong();
        TimeBatched = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeLeftPlant = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeArrivedOnSite = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeBeginUnload = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeEndUnload = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeLeftSite = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeArrivedPlant = tMillis == 0 ? null : new Date(tMillis);
        tMillis = in.readLong();
        TimeRejectedByClient = tMillis == 0 ? null : new Date(tMillis);
        Cancelled = in.readInt() == 1;
        Redirected = in.readInt() == 1;
        DeliveryNoteHeaderImage = in.readString();
        OnSiteNotifyMinutes = in.readInt();
        WaitingTimeTandCs = in.readString();
        TermsAndConditions = in.readString();
        PlantLatitude = in.readDouble();
        PlantLongitude = in.readDouble();
        // MultiDropData's own class loader is passed so its nested object can be found when
        // unparcelled. This must stay at the same position as writeParcelable in writeToParcel.
        MultiDrop = in.readParcelable(MultiDropData.class.getClassLoader());
        Text1 = in.readString();
        Text2 = in.readString();
        Text3 = in.readString();
        DropNotes = in.readString();
        DriverNotes = in.readString();
        DriverNotesPhoto = in.readString();
        DriverNotesPhotoChecksumSentToServer = in.readString();
        ConeReading = in.readInt();
        ProductType = in.readInt();
        PendingWriteToServer = in.readInt();
        NextLoadFrom = in.readString();
        NextLoadFromLongitude = in.readDouble();
        NextLoadFromLatitude = in.readDouble();
        AmtBelowDesignWC = in.readString();
        ActualWCRatio = in.readString() ;
    }

    /**
     * 0 tells Android that no file descriptors are in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field in the fixed order that populateFromParcel reads. Add any new field to
     * both methods at the same position, preferably at the end of both so older positions do not
     * move.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ScheduleId);
        dest.writeString(CompanyDetails);
        dest.writeString(TicketNum);
        // Null dates are written as 0 so the reader can restore them as null. For example, a
        // TicketDate of 1700000000000 ms is written as that long.
        dest.writeLong(TicketDate == null ? 0 : TicketDate.getTime());
        dest.writeLong(ETA == null ? 0 : ETA.getTime());
        // Only the number is written; the enum is rebuilt from it when the object is read.
        dest.writeInt(StatusId);
        dest.writeInt(IsPaused ? 1 : 0);
        dest.writeString(Product);
        dest.writeInt(ItemType);
        dest.writeString(TicketNotes);
        dest.writeString(DeliveryNotes);
        dest.writeString(SiteAddress);
        dest.writeString(SitePostcode);
        dest.writeString(SiteContact);
        dest.writeString(SiteTelNum);
        dest.writeDouble(SiteLatitude);
        dest.writeDouble(SiteLongitude);
        dest.writeString(CustomerAccountCode);
        dest.writeString(CustomerAccountName);
        dest.writeString(CustomerAccountAddress);
        dest.writeString(CustomerAccountPostcode);
        dest.writeString(Grade);
        dest.writeString(AggregateType);
        dest.writeString(AggregateSize);
        dest.writeString(CementType);
        dest.writeString(MixType);
        dest.writeString(SlumpClass);
        dest.writeString(Slump);
        dest.writeString(MCC);
        dest.writeString(CustCementContent);
        dest.writeString(MaxWCR);
        dest.writeString(DesignChemical);
        dest.writeString(Admix1);
        dest.writeString(Admix2);
        dest.writeString(Admix3);
        dest.writeString(Admix4);
        dest.writeString(UncarriedQty);
        dest.writeString(QtyThisLoad);
        dest.writeString(QtyCumulative);
        dest.writeString(QtyOrdered);
        dest.writeString(OurOrderNum);
        dest.writeString(CustomerOrderNum);
        dest.writeString(OutletCode);
        dest.writeString(OutletDescription);
        dest.writeString(PaymentMethod);
        dest.writeString(AmountReceived);
        dest.writeString(NameSignatureDelivery);
        dest.writeString(NameSignatureHealthAndSafety);
        dest.writeString(NameSignatureRejected);
        dest.writeString(SignatureHealthAndSafety);
        dest.writeString(SignatureDelivery);
        dest.writeString(SignatureRejected);
        dest.writeDouble(SiteSignatureLatitude);
        dest.writeDouble(SiteSignatureLongitude);
        dest.writeInt(DriverSignedForDelivery ? 1 : 0);
        dest.writeDouble(WaterAddedLitres);
        dest.writeInt(WaterAddedAuthorised ? 1 : 0);
        dest.writeDouble(ReturnedConcreteCum);
        dest.writeString(SlipNumber);
        dest.writeLong(TimeBatched == null ? 0 : TimeBatched.getTime());
        dest.writeLong(TimeLeftPlant == null ? 0 : TimeLeftPlant.getTime());
        dest.writeLong(TimeArrivedOnSite == null ? 0 : TimeArrivedOnSite.getTime());
        dest.writeLong(TimeBeginUnload == null ? 0 : TimeBeginUnload.getTime());
        dest.writeLong(TimeEndUnload == null ? 0 : TimeEndUnload.getTime());
        dest.writeLong(TimeLeftSite == null ? 0 : TimeLeftSite.getTime());
        dest.writeLong(TimeArrivedPlant == null ? 0 : TimeArrivedPlant.getTime());
        dest.writeLong(TimeRejectedByClient == null ? 0 : TimeRejectedByClient.getTime());
        dest.writeInt(Cancelled ? 1 : 0);
        dest.writeInt(Redirected ? 1 : 0);
        dest.writeString(DeliveryNoteHeaderImage);
        dest.writeInt(OnSiteNotifyMinutes);
        dest.writeString(WaitingTimeTandCs);
        dest.writeString(TermsAndConditions);
        dest.writeDouble(PlantLatitude);
        dest.writeDouble(PlantLongitude);
        // A null MultiDrop is written as a null marker, so the reader gets null back.
        dest.writeParcelable(MultiDrop, flags);
        dest.writeString(Text1);
        dest.writeString(Text2);
        dest.writeString(Text3);
        dest.writeString(DropNotes);
        dest.writeString(DriverNotes);
        dest.writeString(DriverNotesPhoto);
        dest.writeString(DriverNotesPhotoChecksumSentToServer);
        dest.writeInt(ConeReading);
        dest.writeInt(ProductType);
        dest.writeInt(PendingWriteToServer);
        dest.writeString(NextLoadFrom);
        dest.writeDouble(NextLoadFromLongitude);
        dest.writeDouble(NextLoadFromLatitude);
        dest.writeString(AmtBelowDesignWC);
        dest.writeString(ActualWCRatio);
    }

    /**
     * Each constant carries the integer used as StatusId in parcels. getValue is private but the
     * outer class can still call it, since it is a nested enum.
     */
    enum DeliveryStatus {
        Pending(0),
        Loading(1),
        OnRoute(2),
        OnSite(3),
        OnSiteUnloaded(4),
        OnReturn(5),
        AtPlant(6);

        private final int value;
        private DeliveryStatus(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Linear search over the seven constants. It returns null when no constant has the given
         * value, for example 9.
         */
        public static DeliveryStatus getFromValue(int value) {
            DeliveryStatus eStatus = null;

            for(DeliveryStatus status : values()){
                if ( status.getValue() == value ) {
                    return status;
                }
            }

            return eStatus;
        }
    }

}
