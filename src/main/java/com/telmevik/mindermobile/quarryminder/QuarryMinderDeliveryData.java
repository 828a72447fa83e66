/*
 * Holds one quarry job's header data (sites, contacts, timings, signatures, weights, cash pricing)
 * together with its product lines, and moves it between Android components by writing every field
 * to a Parcel and reading it back in the same order. Status, job type, skip job type and cash
 * customer type are kept as integer ids. The nested enums map those ids to named values by linear
 * lookup, and each lookup yields null for an id it does not know. The helper methods derive
 * display strings and flags from the fields, such as ticket numbers across header and products,
 * quantity and nett weight text, full addresses and status text. The Parcel constructor and
 * writeToParcel must list fields in identical order and types, or every later field is read from
 * the wrong bytes.
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductListData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.SkipIdentifierListData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

// This is the top-level delivery class.
// This contains the "header" properties across all product parts.
// i.e. "run" related data.
public class QuarryMinderDeliveryData implements Parcelable
{
    /**
     * Job kinds; only the integer id travels in a Parcel, as DeliveryTypeId, and DeliveryType is
     * rebuilt from it when reading.
     */
    enum DeliveryTypes {
        Delivery(0), Muckaway(1), Haulage(2), DayWork(3);

        private final int value;
        private DeliveryTypes(int value) {
            this.value = value;
        }
        private int getValue() {
            return value;
        }

        /**
         * Scans every constant for a matching id; an id with no constant returns null rather than
         * a default constant, and the other three enums behave the same way.
         */
        public static DeliveryTypes getFromValue(int value) {
            for (DeliveryTypes e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Status ids run from 0 to 8; StatusId stores the number and getDeliveryStatus maps it back
     * through getFromValue.
     */
    public enum DeliveryStatus {
        Pending(0), OnRoutePickup(1), OnSitePickup(2), OnRouteDropoff(3), OnSiteDropoff(4), PendingCompletion(5),
        Completed(6), OnRouteReturn(7), AtReturnDestination(8);

        private final int value;
        private DeliveryStatus(int value) {
            this.value = value;
        }
        private int getValue() {
            return value;
        }
        public static DeliveryStatus getFromValue(int value) {
            for (DeliveryStatus e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Id 0 means the job is not a skip job, which both isInADeliveryRun and isSkipJob test.
     */
    public enum SkipJobTypes {
        NotASkipJob(0), Delivery(1), Pickup(2), Exchange(3);

        private final int value;
        private SkipJobTypes(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static SkipJobTypes getFromValue(int value) {
            for (SkipJobTypes e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    public int DeliveryId = 0;
    public String TruckType = "";
    public String TruckVolume = "";
    public int TicketId = 0;
    public Date DeliveryDate = null;
    public int DeliveryNumber = 0;
    /**
     * Held as the raw id and reached only through the status getters and setter; starts at 0,
     * Pending.
     */
    private int StatusId = QuarryMinderDeliveryData.DeliveryStatus.Pending.getValue();
    boolean OwnQuarry = false;
    boolean HasWeighbridge = true;
    int ProductId = 0;
    public String Product = "";
    String ProductEWCCode = "";
    DeliveryTypes DeliveryType = DeliveryTypes.Delivery;
    /**
     * Null after the default constructor; only the Parcel constructor creates a list here.
     */
    public SkipIdentifierListData AllSkipIdentifiers = null;
    int Quantity = 0;
    String QuantityType = "";
    String ContractNumber = "";
    public String PickupName = "";
    String PickupAddress = "";
    String PickupPostcode = "";
    double PickupLongitude = 0;
    double PickupLatitude = 0;
    String PickupContactName = "";
    String PickupContactNumber = "";
    String PickupNotes = "";
    public String DropoffName = "";
    String DropoffAddress = "";
    String DropoffPostcode = "";
    double DropoffLongitude = 0;
    double DropoffLatitude = 0;
    String DropoffContactName = "";
    String DropoffContactNumber = "";
    String DropoffNotes = "";
    String SitePermitNumber = "";
    String WTSRef = "";
    String OrigDropOffName = "";
    String OrigDropOffAddress = "";
    String OrigDropOffPostCode = "";
    public Date TimeArrivedOnSite = null;
    public Date TimeLeftSite = null;
    Date TimeArrivedQuarry = null;
    Date TimeLeftQuarry = null;
    public Date TimeRejectedLoad = null;
    String WeighbridgeSignature = null;
    boolean CheckedLoad = false;
    String SiteSignatureName = "";
    String SiteSignature = null;
    double SiteSignatureLatitude = 0;
    double SiteSignatureLongitude = 0;
    String Site2SignatureName = "";
    String Site2Signature = null;
    double Site2SignatureLatitude = 0;
    double Site2SignatureLongitude = 0;
    boolean ManualTicket = false;
    String DriverSignature = null;
    int TareWeight = 0;
    int GrossWeight = 0;
    boolean ServerDlvInProg = false;
    String ExternalTicketReference = "";
    /**
     * Created by its initializer before any constructor body runs, so the Parcel constructor can
     * read straight into it.
     */
    QuarryMinderChangeProductListData AvailChangeProducts = new QuarryMinderChangeProductListData();
    int ChangedToProductId = 0;
    String MaterialChangePhoto = "";
    int PendingWriteToServer = 0;
    public boolean IsPaused = false;
    public boolean IsCancelled = false;
    String CustomerTermsAndConditions = "";
    public String CustomerName = "";
    String CustomerRef = "";
    String Haulier = "";
    String WCNumber =  "";
    String CustomerSICCode =  "";
    double CashPriceNet = 0;
    double CashPriceGross = 0;
    String DeliveryNoteHeaderImage ="";
    String TicketFooterText ="";
    String LandfillReference = "";
    /**
     * 0 means not a cash customer; IsCashCustomer treats any positive id as cash, and
     * getCashCustomerType maps 1 to 3 to named types.
     */
    public int CashCustomerTypeId;
    boolean ReturnedLoad = false;
    String CustomerTermsAndConditionsReturnedLoad = "";
    boolean RefusedToSignReturnedLoad = false;
    int FreeWaitTime= 0;
    Date SiteOpeningTime= null;
    String DriverNotes = "";
    String DriverNotesPhoto = "";
    String DriverNotesPhotoChecksumSentToServer = "";
    public String RequestedTime = "";
    /**
     * Like AvailChangeProducts, this list already exists when the Parcel constructor fills it, and
     * stays empty when no product lines are added.
     */
    public ProductListData Products = new ProductListData();
    public int RunNumber = 0;
    /**
     * Written to the Parcel in place of DeliveryType; the default constructor copies it from
     * DeliveryType, so a later change of DeliveryType needs this id changed with it to survive a
     * Parcel round trip.
     */
    int DeliveryTypeId;
    /**
     * 0 is NotASkipJob; other values come from SkipJobTypes.
     */
    int SkipJobTypeId;


    //region Constructors

    public QuarryMinderDeliveryData() {
        // Derives the id from the field default Delivery, giving 0, so the enum and the id start
        // in step.
        DeliveryTypeId = getDeliveryTypeValue();
        AvailChangeProducts = new QuarryMinderChangeProductListData();
        SkipJobTypeId = 0;
    }

    /**
     * Dates arrive as epoch milliseconds with 0 meaning null, booleans as 1 or 0, and the three
     * lists are read into list objects that must already exist.
     */
    public QuarryMinderDeliveryData(Parcel in) {
        // Create from parcel. Assume same order as writeToParcel().
        DeliveryId = in.readInt();
        TruckType = in.readString();
        TruckVolume = in.readString();
        TicketId = in.readInt();
        long timeTemp = in.readLong();
        // 0 is the null marker written by writeToParcel, so a date exactly at the epoch also comes
        // back as null.
        if (timeTemp == 0L) {
            DeliveryDate = null;
        } else {
            DeliveryDate = new Date(timeTemp);
        }
        DeliveryNumber = in.readInt();
        StatusId = in.readInt();
        // Any int other than 1 reads as false; writeToParcel only writes 1 or 0.
        OwnQuarry = in.readInt() == 1;
        HasWeighbridge = in.readInt() == 1;
        ProductId = in.readInt();
        Product = in.readString();
        ProductEWCCode = in.readString();
        DeliveryTypeId = in.readInt();
        // An unknown id gives a null DeliveryType, while DeliveryTypeId keeps the raw number.
        DeliveryType = DeliveryTypes.getFromValue(DeliveryTypeId);
        Quantity = in.readInt();
        QuantityType = in.readString();
        ContractNumber = in.readString();
        PickupName = in.readString();
        PickupAddress = in.readString();
        PickupPostcode = in.readString();
        PickupLongitude = in.readDouble();
        PickupLatitude = in.readDouble();
        PickupContactName = in.readString();
        PickupContactNumber = in.readString();
        PickupNotes = in.readString();
        DropoffName = in.readString();
        DropoffAddress = in.readString();
        DropoffPostcode = in.readString();
        DropoffLongitude = in.readDouble();
        DropoffLatitude = in.readDouble();
        DropoffContactName = in.readString();
        DropoffContactNumber = in.readString();
        DropoffNotes = in.readString();
        SitePermitNumber = in.readString();
        WTSRef = in.readString();
        OrigDropOffName = in.readString();
        OrigDropOffAddress = in.readString();
        OrigDropOffPostCode = in.readString();
        timeTemp = in.readLong();
        TimeArrivedOnSite = timeTemp == 0L ? null : new Date(timeTemp);
        timeTemp = in.readLong();
        TimeLeftSite = timeTemp == 0L ? null : new Date(timeTemp);
        timeTemp = in.readLong();
        TimeArrivedQuarry = timeTemp == 0L ? null : new Date(timeTemp);
        timeTemp = in.readLong();
        TimeLeftQuarry = timeTemp == 0L ? null : new Date(timeTemp);
        timeTemp = in.readLong();
        TimeRejectedLoad = timeTemp == 0L ? null : new Date(timeTemp);
        WeighbridgeSignature = in.readString();
        CheckedLoad = in.readInt() == 1;
        SiteSignatureName = in.readString();
        SiteSignature = in.readString();
        SiteSignatureLatitude = in.readDouble();
        SiteSignatureLongitude = in.readDouble();
        Site2SignatureName = in.readString();
        Site2Signature = in.readString();
        Site2SignatureLatitude = in.readDouble();
        Site2SignatureLongitude = in.readDouble();
        ManualTicket = in.readInt() == 1;
        DriverSignature = in.readString();
        TareWeight = in.readInt();
        GrossWeight = in.readInt();
        ServerDlvInProg = in.readInt() == 1;
        ExternalTicketReference = in.readString();
        // Fills the list created by the field initializer using the element type's CREATOR,
        // matching writeTypedList at the same position on the writing side.
        in.readTypedList(AvailChangeProducts, QuarryMinderChangeProductData.CREATOR);
        ChangedToProductId = in.readInt();
        MaterialChangePhoto = in.readString();
        CustomerTermsAndConditions = in.readString();
        CustomerName = in.readString();
        CustomerRef = in.readString();
        Haulier = in.readString();
        WCNumber = in.readString();
        CustomerSICCode = in.readString();
        CashPriceNet = in.readDouble();
        CashPriceGross = in.readDouble();
        PendingWriteToServer = in.readInt();
        IsPaused = in.readInt() == 1;
        IsCancelled = in.readInt() == 1;
        DeliveryNoteHeaderImage = in.readString();
        TicketFooterText = in.readString();
        LandfillReference = in.readString();
        CashCustomerTypeId = in.readInt();
        ReturnedLoad = in.readInt() == 1;
        CustomerTermsAndConditionsReturnedLoad = in.readString();
        RefusedToSignReturnedLoad = in.readInt() == 1;
        FreeWaitTime = in.readInt();
        timeTemp = in.readLong();
        SiteOpeningTime = timeTemp == 0L ? null : new Date(timeTemp);
        DriverNotes = in.readString();
        DriverNotesPhoto = in.readString();
        DriverNotesPhotoChecksumSentToServer = in.readString();
        RequestedTime = in.readString();
        in.readTypedList(Products, ProductData.CREATOR);
        RunNumber = in.readInt();
        SkipJobTypeId = in.readInt();
        // This field's initializer is null, so a list is created here before readList can fill it.
        AllSkipIdentifiers = new SkipIdentifierListData();
        in.readList(AllSkipIdentifiers, SkipIdentifierListData.class.getClassLoader());
    }

    //endregion Constructors

    //region ParcelableMembers

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(DeliveryId);
        dest.writeString(TruckType);
        dest.writeString(TruckVolume);
        dest.writeInt(TicketId);
        // Null dates become 0 so the reader can restore null; the other Date fields use the same
        // scheme.
        dest.writeLong(DeliveryDate == null ? 0L : DeliveryDate.getTime());
        dest.writeInt(DeliveryNumber);
        dest.writeInt(StatusId);
        dest.writeInt(OwnQuarry ? 1 : 0);
        dest.writeInt(HasWeighbridge ? 1 : 0);
        dest.writeInt(ProductId);
        dest.writeString(Product);
        dest.writeString(ProductEWCCode);
        // The enum itself is not written, only its id, which the reader turns back into
        // DeliveryType.
        dest.writeInt(DeliveryTypeId);
        dest.writeInt(Quantity);
        dest.writeString(QuantityType);
        dest.writeString(ContractNumber);
        dest.writeString(PickupName);
        dest.writeString(PickupAddress);
        dest.writeString(PickupPostcode);
        dest.writeDouble(PickupLongitude);
        dest.writeDouble(PickupLatitude);
        dest.writeString(PickupContactName);
        dest.writeString(PickupContactNumber);
        dest.writeString(PickupNotes);
        dest.writeString(DropoffName);
        dest.writeString(DropoffAddress);
        dest.writeString(DropoffPostcode);
        dest.writeDouble(DropoffLongitude);
        dest.writeDouble(DropoffLatitude);
        dest.writeString(DropoffContactName);
        dest.writeString(DropoffContactNumber);
        dest.writeString(DropoffNotes);
        dest.writeString(SitePermitNumber);
        dest.writeString(WTSRef);
        dest.writeString(OrigDropOffName);
        dest.writeString(OrigDropOffAddress);
        dest.writeString(OrigDropOffPostCode);
        dest.writeLong(TimeArrivedOnSite == null ? 0 : TimeArrivedOnSite.getTime());
        dest.writeLong(TimeLeftSite == null ? 0 : TimeLeftSite.getTime());
        dest.writeLong(TimeArrivedQuarry == null ? 0 : TimeArrivedQuarry.getTime());
        dest.writeLong(TimeLeftQuarry == null ? 0 : TimeLeftQuarry.getTime());
        dest.writeLong(TimeRejectedLoad == null ? 0 : TimeRejectedLoad.getTime());
        dest.writeString(WeighbridgeSignature);
        dest.writeInt(CheckedLoad ? 1 : 0);
        dest.writeString(SiteSignatureName);
        dest.writeString(SiteSignature);
        dest.writeDouble(SiteSignatureLatitude);
        dest.writeDouble(SiteSignatureLongitude);
        dest.writeString(Site2SignatureName);
        dest.writeString(Site2Signature);
        dest.writeDouble(Site2SignatureLatitude);
        dest.writeDouble(Site2SignatureLongitude);
        dest.writeInt(ManualTicket ? 1 : 0);
        dest.writeString(DriverSignature);
        dest.writeInt(TareWeight);
        dest.writeInt(GrossWeight);
        dest.writeInt(ServerDlvInProg ? 1 : 0);
        dest.writeString(ExternalTicketReference);
        // Each element writes itself, and the reader rebuilds the elements with
        // QuarryMinderChangeProductData.CREATOR.
        dest.writeTypedList(AvailChangeProducts);
        dest.writeInt(ChangedToProductId);
        dest.writeString(MaterialChangePhoto);
        dest.writeString(CustomerTermsAndConditions);
        dest.writeString(CustomerName);
        dest.writeString(CustomerRef);
        dest.writeString(Haulier);
        dest.writeString(WCNumber);
        dest.writeString(CustomerSICCode);
        dest.writeDouble(CashPriceNet);
        dest.writeDouble(CashPriceGross);
        dest.writeInt(PendingWriteToServer);
        dest.writeInt(IsPaused ? 1 : 0);
        dest.writeInt(IsCancelled ? 1 : 0);
        dest.writeString(DeliveryNoteHeaderImage);
        dest.writeString(TicketFooterText);
        dest.writeString(LandfillReference);
        dest.writeInt(CashCustomerTypeId);
        dest.writeInt(ReturnedLoad ? 1 : 0);
        dest.writeString(CustomerTermsAndConditionsReturnedLoad);
        dest.writeInt(RefusedToSignReturnedLoad ? 1 : 0);
        dest.writeInt(FreeWaitTime);
        dest.writeLong(SiteOpeningTime == null ? 0 : SiteOpeningTime.getTime());
        dest.writeString(DriverNotes);
        dest.writeString(DriverNotesPhoto);
        dest.writeString(DriverNotesPhotoChecksumSentToServer);
        dest.writeString(RequestedTime);
        dest.writeTypedList(Products);
        dest.writeInt(RunNumber);
        dest.writeInt(SkipJobTypeId);
        // Generic list write; the reader supplies a class loader so the elements can be recreated.
        dest.writeList(AllSkipIdentifiers);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<QuarryMinderDeliveryData> CREATOR = new Parcelable.Creator<QuarryMinderDeliveryData>()
    {
        public QuarryMinderDeliveryData createFromParcel(Parcel in)
        {
            return new QuarryMinderDeliveryData(in);
        }

        public QuarryMinderDeliveryData[] newArray(int size)
        {
            return new QuarryMinderDeliveryData[size];
        }
    };

//endregion ParcelableMembers

    //region Methods

    public DeliveryStatus getDeliveryStatus() {
        // Returns null when StatusId matches no DeliveryStatus constant.
        return DeliveryStatus.getFromValue(StatusId);
    }
    public int getDeliveryStatusValue() {
        return StatusId;
    }
    public void setDeliveryStatus(DeliveryStatus value) {
        // Stores only the id; value must not be null.
        StatusId = value.getValue();
    }
    boolean isInProgress() {
        // True for every status from OnRoutePickup through AtReturnDestination except Completed,
        // so Pending and Completed are the only idle states.
        return getDeliveryStatus() != DeliveryStatus.Pending && getDeliveryStatus() != DeliveryStatus.Completed;
    }
    public boolean HasTicket() {
        // Builds the same joined ticket string used for display and tests it with
        // Utils.stringHasValue, so the result depends on whether any ticket number was collected.
        return Utils.stringHasValue(GetTicketDisplay());
    }

    public boolean AllTicketed() {
        ArrayList<Integer> Tickets = new ArrayList<>();
        // A header ticket covers all products; otherwise every product line needs its own nonzero
        // ticket, and an empty product list counts as fully ticketed.
        if (TicketId != 0) {return true;}
        else {
            for (ProductData p : Products)
            {
                if (p.TicketId == 0) {
                    return false;
                }
            }
            return true;
        }
    }

    public String GetTicketDisplay() {
        // Default separator is a comma and a space.
        return GetTicketDisplay(", ");
    }

    /**
     * Collects ticket numbers, sorts them ascending and joins them with SplitChar. Example: with
     * no header ticket and product tickets 12, 0, 7, 12 the list becomes 12, 7, and sorting gives
     * "7, 12"; with TicketId 55 the products are ignored and the result is "55"; with no tickets
     * the result is empty.
     */
    public String GetTicketDisplay(String SplitChar) {
        ArrayList<Integer> Tickets = new ArrayList<>();
        if (TicketId != 0) {Tickets.add(TicketId);}
        else {
            for (ProductData p : Products)
            {
                // Zero means no ticket, and contains keeps a ticket shared by several products
                // from appearing twice.
                if (p.TicketId != 0 && !Tickets.contains(p.TicketId)) {
                    Tickets.add(p.TicketId);
                }
            }
        }
        Object[] arrT;
        arrT = Tickets.toArray();
        // Elements are Integers, so their natural numeric order applies.
        Arrays.sort(arrT);
        String rc = "";
        for (int i=0; i<arrT.length; i++)
        {
            // The separator goes before every number except the first.
            if (rc != "") {rc += SplitChar;}
            rc += String.valueOf((int)arrT[i]);
        }
        return rc;
    }

    int getDeliveryTypeValue() {
        return DeliveryType.getValue();
    }
    /**
     * Both comparisons ignore case, so "Load" and "LOAD" match too.
     */
    public boolean isQuantityByLoad() { return QuantityType.equalsIgnoreCase("load"); }
    public boolean isQuantityByTonne() { return QuantityType.equalsIgnoreCase("tonne"); }

    String getQuantityStr() {
        // A zero quantity shows nothing at all, not "0".
        if (Quantity == 0) {return "";}
        else {
            String rc = String.valueOf(Quantity);
            if (!rc.isEmpty() && Utils.stringHasValue(QuantityType)) {
                rc += " " + QuantityType;
                // Plural only above 1, and never for M3 in any letter case. Example: 3 with "Load"
                // gives "3 Loads", 1 gives "1 Load", and 5 with "m3" gives "5 m3".
                if (Quantity > 1) {
                    rc += (QuantityType.equalsIgnoreCase("M3") ? "" : "s");
                }
            }
            return rc;
        }
    }

    public String getPickupFullAddress()
    {
        return appendPostcode(PickupAddress,PickupPostcode);

    }

    public String getDropoffFullAddress ()
    {
        return appendPostcode(DropoffAddress,DropoffPostcode);
    }

    /**
     * A null address becomes empty, and a blank or null postcode leaves the address unchanged.
     * Example: "1 High St" with "AB1 2CD" gives the two joined by a line break, while a blank
     * address with "AB1 2CD" gives just the postcode, with no leading line break.
     */
    String appendPostcode(String Address, String Postcode) {
        String rc = Address != null ? Address : "";

        if (Postcode != null && !Postcode.trim().isEmpty()) {
            if (!rc.trim().isEmpty()) {rc += "\n";}
            rc += Postcode;
        }
        return rc;
    }

    int getNettWeight() {
        // The result is negative whenever TareWeight is larger than GrossWeight.
        return GrossWeight - TareWeight;
    }

    String getWeighbridgeNettWeight() {
        // Divides by 1000 to turn the weight into tonnes. Example: gross 25400 and tare 12000 give
        // 13400, so 13.4 and "13.4 tonnes"; a nett of 13000 gives 13.0, which equals its floor, so
        // no decimals are shown and the text is "13 tonnes".
        float nettW = (float) getNettWeight() / 1000.0f;
        // The default DecimalFormat follows the device locale, so the decimal mark and thousands
        // grouping vary; a nett of 1234000 shows as "1,234 tonnes" in an English locale.
        DecimalFormat f = new DecimalFormat();
        if(nettW == Math.floor(nettW)){
            f.setMaximumFractionDigits(0);
        } else {
            f.setMaximumFractionDigits(1);
        }
        // The unit is always plural, even for a nett of exactly 1 tonne.
        String fs = f.format(nettW) + " tonnes";

        return fs;
    }

    /**
     * Cash handling kinds; CashCustomerTypeId holds the id.
     */
    enum CashCustomerTypes {
        None(0), CashTaken(1), CashTicketed(2), CashDelivery(3);

        private final int value;
        private CashCustomerTypes(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static CashCustomerTypes getFromValue(int value) {
            for (CashCustomerTypes e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }

    }

    public QuarryMinderDeliveryData.CashCustomerTypes getCashCustomerType() {
        return QuarryMinderDeliveryData.CashCustomerTypes.getFromValue(CashCustomerTypeId);
    }

    public boolean IsCashCustomer ()
    {
        // Tests the raw id, so any positive id counts, even one without a matching
        // CashCustomerTypes constant.
        return CashCustomerTypeId > 0;
    }

    String getDeliveryTypeDesc () {
        String rc = "";
        // Stays empty when DeliveryType is null, as after reading an unknown id from a Parcel.
        if (DeliveryType == DeliveryTypes.Muckaway) {rc = "Muckaway";}
        else if (DeliveryType == DeliveryTypes.Delivery) {rc = "Delivery";}
        else if (DeliveryType == DeliveryTypes.Haulage) {rc = "Haulage";}
        else if (DeliveryType == DeliveryTypes.DayWork) {rc = "Day-work";}
        return rc;
    }

    public boolean isDelivery() { return DeliveryType == DeliveryTypes.Delivery; }

    public boolean isMuckaway() { return DeliveryType == DeliveryTypes.Muckaway; }

    public boolean isHaulage() { return DeliveryType == DeliveryTypes.Haulage; }

    public boolean isDaywork() { return DeliveryType == DeliveryTypes.DayWork; }

    public boolean isInADeliveryRun()
    {
        // A nonzero run number, or any skip job id other than 0, puts the job in a run.
        return RunNumber != 0 || SkipJobTypeId != SkipJobTypes.NotASkipJob.getValue();
    }

    public boolean isSkipJob()
    {
        // An unknown SkipJobTypeId gives null, which is not NotASkipJob, so it counts as a skip
        // job here.
        return !(getSkipJobType() == QuarryMinderDeliveryData.SkipJobTypes.NotASkipJob);
    }

    public QuarryMinderDeliveryData.SkipJobTypes getSkipJobType() {
        return QuarryMinderDeliveryData.SkipJobTypes.getFromValue(SkipJobTypeId);
    }

    String getDeliveryStatusText() {
        // Day-work and run jobs relabel the two pickup statuses; all other statuses, and all other
        // jobs, fall through to the generic text.
        if (isDaywork() || isInADeliveryRun()) {
            switch (getDeliveryStatus()) {
                case OnRoutePickup: return "On Route to Site";
                case OnSitePickup: return "In Progress";
                default: break;
            }
        }
        // Inserts a space before each capital and trims the leading one. Example: OnRouteDropoff
        // becomes "On Route Dropoff" and PendingCompletion becomes "Pending Completion".
        return getDeliveryStatus().toString().replaceAll("([A-Z])", " $1").trim();
    }

    public boolean hasSkipPickup()
    {
        // Non-skip jobs never report a skip pickup, whatever their product lines hold.
        if (isSkipJob()) {
            for (ProductData p : Products) {
                // A pickup line counts if it recorded a positive ActualQty, or, while the header
                // SiteSignature has no value, whatever its quantity.
                if (p.getJobDirection() == ProductData.JobDirections.Pickup && (p.ActualQty > 0 || !Utils.stringHasValue(SiteSignature))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a new object, since HasWeighbridge defaults to true.
     */
    public boolean isExternalQuarryWithNoWeighbridge() { return !OwnQuarry && !HasWeighbridge; }

    //endregion Methods
}
