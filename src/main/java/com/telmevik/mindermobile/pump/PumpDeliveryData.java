/*
 * Holds one pump delivery job's details and carries it between Android components as a Parcelable.
 * This covers the site, customer, mix, timings, signatures and cash pricing. The integer codes
 * StatusId and CashCustomerTypeId map to the nested enums through their getFromValue lookups.
 * Several helpers turn fields into display strings. writeToParcel and the Parcel constructor must
 * handle fields in exactly the same order and with matching types, because the Parcel carries no
 * field names, so a new field has to be added to both at the same position.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class PumpDeliveryData implements Parcelable {
    /**
     * Delivery progress stages; each int value is what StatusId stores and what is written to the
     * Parcel.
     */
    enum DeliveryStatus {
        Pending(0),
        OnRouteSite(1),
        OnSite(2),
        Completed(3);

        private final int value;

        private DeliveryStatus(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Scans values() in turn and returns null when no constant has the given code, for example
         * 7, so callers must be ready for null.
         */
        public static DeliveryStatus getFromValue(int value) {
            for (DeliveryStatus status : DeliveryStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }
    }

    enum CashCustomerTypes {
        None(0),
        CashTaken(1),
        CashTicketed(2),
        CashDelivery(3);

        private final int value;

        private CashCustomerTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for codes with no constant, such as 4; code 0 maps to None.
         */
        public static CashCustomerTypes getFromValue(int value) {
            for (CashCustomerTypes type : CashCustomerTypes.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    boolean IsPaused = false;
    boolean IsCancelled = false;
    public int DeliveryId = 0;
    int TicketId = 0;
    Date DeliveryDate = null;
    int DeliveryNumber = 0;
    /**
     * Holds the raw code rather than the enum, so a code with no matching constant survives a
     * Parcel round trip; it defaults to Pending's 0.
     */
    public int StatusId = DeliveryStatus.Pending.getValue();
    public String MixDescription = "";
    double QuantityRequested = 0;
    double QuantityPumped = 0;
    String SiteName = "";
    String SiteAddress = "";
    String SitePostcode = "";
    double SiteLongitude = 0;
    double SiteLatitude = 0;
    String SiteContactName = "";
    String SiteContactNumber = "";
    String SiteNotes = "";
    public Date TimeStartJob = null;
    public Date TimeArrivedOnSite = null;
    public Date TimeLeftSite = null;
    String SiteSignatureName = "";
    String SiteSignature = null;
    double SiteSignatureLatitude = 0;
    double SiteSignatureLongitude = 0;
    String Site2SignatureName = "";
    String Site2Signature = null;
    double Site2SignatureLatitude = 0;
    double Site2SignatureLongitude = 0;
    String DriverSignature = null;
    String ExternalTicketReference = "";
    /**
     * Field initialisers run before either constructor body, so the Parcel constructor can fill
     * these lists in place with readList and readTypedList.
     */
    ArrayList<String> AdditionalItems = new ArrayList<String>();
    PumpSafetyCheckListData SafetyCheckList = new PumpSafetyCheckListData();
    int PendingWriteToServer = 0;
    String CustomerTermsAndConditions = "";
    String CustomerName = "";
    String CustomerRef = "";
    double CashPriceNet = 0;
    double CashPriceGross = 0;
    int FreeWaitTime = 0;
    Date SiteOpeningTime = null;
    String DriverNotes = "";
    String DriverNotesPhoto = "";
    String DriverNotesPhotoChecksumSentToServer = "";
    /**
     * Zero means not a cash customer; see IsCashCustomer.
     */
    public int CashCustomerTypeId = 0;

    public PumpDeliveryData() {
        AdditionalItems = new ArrayList<>();
        SafetyCheckList = new PumpSafetyCheckListData();
    }

    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel; each read must line up with
     * the write at the same position, or every later field is read from the wrong bytes.
     */
    public PumpDeliveryData(Parcel in) {
        DeliveryId = in.readInt();
        TicketId = in.readInt();
        long deliveryDateLong = in.readLong();
        // 0L is the null marker written by writeToParcel, so a Date of exactly epoch time also
        // comes back as null.
        DeliveryDate = deliveryDateLong == 0L ? null : new Date(deliveryDateLong);
        DeliveryNumber = in.readInt();
        StatusId = in.readInt();
        MixDescription = in.readString();
        QuantityRequested = in.readDouble();
        QuantityPumped = in.readDouble();
        SiteName = in.readString();
        SiteAddress = in.readString();
        SitePostcode = in.readString();
        SiteLongitude = in.readDouble();
        SiteLatitude = in.readDouble();
        SiteContactName = in.readString();
        SiteContactNumber = in.readString();
        SiteNotes = in.readString();
        long timeStartLong = in.readLong();
        TimeStartJob = timeStartLong == 0L ? null : new Date(timeStartLong);
        long timeArrivedOnSiteLong = in.readLong();
        TimeArrivedOnSite = timeArrivedOnSiteLong == 0L ? null : new Date(timeArrivedOnSiteLong);
        long timeLeftSiteLong =in.readLong();
        TimeLeftSite = timeLeftSiteLong == 0L ? null : new Date(timeLeftSiteLong);
        SiteSignatureName = in.readString();
        SiteSignature = in.readString();
        SiteSignatureLatitude = in.readDouble();
        SiteSignatureLongitude = in.readDouble();
        Site2SignatureName = in.readString();
        Site2Signature = in.readString();
        Site2SignatureLatitude = in.readDouble();
        Site2SignatureLongitude = in.readDouble();
        DriverSignature = in.readString();
        ExternalTicketReference = in.readString();
        // Appends into the list created by the field initialiser; Strings need no class loader, so
        // null is passed.
        in.readList(AdditionalItems, null);
        // Entries are rebuilt through PumpSafetyCheckListDataItem.CREATOR, so the list must hold
        // that type when it is written.
        in.readTypedList(SafetyCheckList, PumpSafetyCheckListDataItem.CREATOR);
        CustomerTermsAndConditions = in.readString();
        CustomerName = in.readString();
        CustomerRef = in.readString();
        CashPriceNet = in.readDouble();
        CashPriceGross = in.readDouble();
        PendingWriteToServer = in.readInt();
        // Booleans were written as 1 or 0; any other value reads as false.
        IsPaused = in.readInt() == 1;
        IsCancelled = in.readInt() == 1;
        CashCustomerTypeId = in.readInt();
        FreeWaitTime = in.readInt();
        long siteOpeningTimeLong = in.readLong();
        SiteOpeningTime = siteOpeningTimeLong == 0L ? null : new Date(siteOpeningTimeLong);
        DriverNotes = in.readString();
        DriverNotesPhoto = in.readString();
        DriverNotesPhotoChecksumSentToServer = in.readString();
    }

    /**
     * Android uses this to recreate single instances and arrays when unparcelling.
     */
    public static final Creator<PumpDeliveryData> CREATOR = new Creator<PumpDeliveryData>() {
        @Override
        public PumpDeliveryData createFromParcel(Parcel parcel) {
            return new PumpDeliveryData(parcel);
        }

        @Override
        public PumpDeliveryData[] newArray(int i) {
            return new PumpDeliveryData[i];
        }
    };

    /**
     * Returns null when StatusId holds a code outside the enum.
     */
    public PumpDeliveryData.DeliveryStatus getDeliveryStatus() {
        return DeliveryStatus.getFromValue(this.StatusId);
    }

    public int getDeliveryStatusValue() {
        return this.StatusId;
    }

    /**
     * The value must be non-null, since its code is read to replace StatusId.
     */
    public void setDeliveryStatus(PumpDeliveryData.DeliveryStatus value) {
        StatusId = value.getValue();
    }

    /**
     * True for OnRouteSite and OnSite, and also when StatusId is unknown, because a null status
     * equals neither Pending nor Completed.
     */
    boolean isInProgress() {
        return getDeliveryStatus() != DeliveryStatus.Pending && getDeliveryStatus() != DeliveryStatus.Completed;
    }

    String getSiteFullAddress() {
        return appendPostcode(SiteAddress, SitePostcode);
    }

    /**
     * With a non-zero quantity, formats it to at most two decimals and adds the mix only if it has
     * text: 7.5 with mix M gives "7.5 m3 of M", and 6 with a blank mix gives "6 m3". A zero
     * quantity returns MixDescription unchanged, even if it is empty.
     */
    public String getMixDescriptionIncQty() {
        String mixWithQty = "";
        if(QuantityRequested != 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            mixWithQty = df.format(QuantityRequested) + " m3";
            if(!Utils.isStringNullOrWhitespace(MixDescription)) {
                mixWithQty += " of " + MixDescription;
            }
        } else {
            mixWithQty = MixDescription;
        }

        return mixWithQty;
    }

    /**
     * A null address becomes empty. A non-blank postcode goes on a new line only when the address
     * has text, so A and P give "A", newline, "P", while a blank address gives just "P". A null or
     * blank postcode leaves the address unchanged.
     */
    String appendPostcode(String fullAddress, String postcode) {
        if(fullAddress == null) {
            fullAddress = "";
        }
        if( postcode != null && !postcode.trim().isEmpty()) {
            if(!fullAddress.trim().isEmpty()) {
                fullAddress += "\n";
            }
            fullAddress += postcode;
        }
        return fullAddress;
    }

    public CashCustomerTypes getCashCustomerType() {
        return CashCustomerTypes.getFromValue(CashCustomerTypeId);
    }

    /**
     * Any positive code counts, including ones getCashCustomerType cannot map; zero or negative
     * means not a cash customer.
     */
    public boolean IsCashCustomer() {
        return CashCustomerTypeId > 0;
    }

    String getDeliveryStatusText() {
        DeliveryStatus status = getDeliveryStatus();
        String statusInFriendly = status == null ? "" : status.toString();
        // Puts a space before each capital and trims the leading one, so OnRouteSite becomes "On
        // Route Site"; an unknown status gives an empty string.
        return statusInFriendly.replaceAll("([A-Z])"," $1").trim();
    }

    public String getSiteContactNameAndNumber() {
        String name = SiteContactName;
        String number = SiteContactNumber;
        // Adds the number in brackets only when it is non-blank, so name N with number 123 gives
        // "N (123)". SiteContactNumber must be non-null because it is trimmed.
        return name + (!number.trim().isEmpty() ? " (" + number + ")" : number);
    }

    /**
     * Joins the items that pass Utils.stringHasValue, using a newline when the separator has no
     * value. The separator goes only between kept items, so a, a failing item and b with ", " give
     * "a, b".
     */
    public String getAdditionalItemsStr(String separator) {
        String addEntryText = "";
        if(!Utils.stringHasValue(separator)) {
            separator = "\n";
        }
        if(AdditionalItems.isEmpty()) {
            return addEntryText;
        }
        for(int i = 0; i < AdditionalItems.size(); i++) {
            if(Utils.stringHasValue(AdditionalItems.get(i))) {
                if(Utils.stringHasValue(addEntryText)) {
                    addEntryText += separator;
                }
                addEntryText += AdditionalItems.get(i);
            }
        }
        return addEntryText;
    }

    //region Parcelable methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(DeliveryId);
        parcel.writeInt(TicketId);
        parcel.writeLong(DeliveryDate == null ? 0 : DeliveryDate.getTime());
        parcel.writeInt(DeliveryNumber);
        parcel.writeInt(StatusId);
        parcel.writeString(MixDescription);
        parcel.writeDouble(QuantityRequested);
        parcel.writeDouble(QuantityPumped);
        parcel.writeString(SiteName);
        parcel.writeString(SiteAddress);
        parcel.writeString(SitePostcode);
        parcel.writeDouble(SiteLongitude);
        parcel.writeDouble(SiteLatitude);
        parcel.writeString(SiteContactName);
        parcel.writeString(SiteContactNumber);
        parcel.writeString(SiteNotes);
        parcel.writeLong(TimeStartJob == null ? 0 : TimeStartJob.getTime());
        parcel.writeLong(TimeArrivedOnSite == null ? 0 : TimeArrivedOnSite.getTime());
        parcel.writeLong(TimeLeftSite == null ? 0 : TimeLeftSite.getTime());
        parcel.writeString(SiteSignatureName);
        parcel.writeString(SiteSignature);
        parcel.writeDouble(SiteSignatureLatitude);
        parcel.writeDouble(SiteSignatureLongitude);
        parcel.writeString(Site2SignatureName);
        parcel.writeString(Site2Signature);
        parcel.writeDouble(Site2SignatureLatitude);
        parcel.writeDouble(Site2SignatureLongitude);
        parcel.writeString(DriverSignature);
        parcel.writeString(ExternalTicketReference);
        parcel.writeList(AdditionalItems);
        parcel.writeTypedList(SafetyCheckList);
        parcel.writeString(CustomerTermsAndConditions);
        parcel.writeString(CustomerName);
        parcel.writeString(CustomerRef);
        parcel.writeDouble(CashPriceNet);
        parcel.writeDouble(CashPriceGross);
        parcel.writeInt(PendingWriteToServer);
        parcel.writeInt(IsPaused ? 1 : 0);
        parcel.writeInt(IsCancelled ? 1 : 0);
        parcel.writeInt(CashCustomerTypeId);
        parcel.writeInt(FreeWaitTime);
        parcel.writeLong(SiteOpeningTime != null ? SiteOpeningTime.getTime() : 0);
        parcel.writeString(DriverNotes);
        parcel.writeString(DriverNotesPhoto);
        parcel.writeString(DriverNotesPhotoChecksumSentToServer);
    }
    //endregion
}
