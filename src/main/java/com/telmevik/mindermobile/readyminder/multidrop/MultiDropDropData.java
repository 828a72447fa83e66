/*
 * Holds one drop of a multi-drop delivery on top of the inherited delivery fields, and carries it
 * between components as a Parcelable. The parcel constructor and writeToParcel must keep the same
 * field order, with the base fields first, so a new field has to go at the same position in both.
 * Drop status is kept in the inherited integer StatusId and mapped to the nested enum when asked
 * for. isCompleted and isInProgress combine that status with the inherited cancel, pause,
 * left-site and rejection fields.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.readyminder.ReadyMinderDeliveryData;

import java.util.Date;

public class MultiDropDropData  extends ReadyMinderDeliveryData {

    public MultiDropDropData() {
    }


    /**
     * Reads the base fields first, then this class's fields in exactly the order writeToParcel
     * writes them; a mismatch would shift every later read.
     */
    public MultiDropDropData(Parcel parcel) {
        super.populateFromParcel(parcel);

        DropId = parcel.readInt();
        DropSequence = parcel.readInt();
        DriverEnteredNotes = parcel.readString();
        parcel.readTypedList(DropBins, MultiDropDropBinData.CREATOR);
        TubsRequested = parcel.readInt();
        TubsDelivered = parcel.readInt();
        OurOrderReference = parcel.readString();
        // A stored 0 is the marker for no start time, mirroring writeToParcel.
        long dateTimeLong = parcel.readLong();
        TimeStartJob = dateTimeLong == 0 ? null : new Date(dateTimeLong);
        // The raw id is stored even when it matches no enum constant.
        SetDropStatus(parcel.readInt());
        CustomerTermsAndConditions = parcel.readString();
        DropPhoto = parcel.readString();
    }

    public static final Parcelable.Creator<MultiDropDropData> CREATOR = new Parcelable.Creator<MultiDropDropData>() {
        @Override
        public MultiDropDropData createFromParcel(Parcel source) {
            return new MultiDropDropData(source);
        }

        @Override
        public MultiDropDropData[] newArray(int size) {
            return new MultiDropDropData[size];
        }
    };

    public int DropId;

    public int DropSequence;

    public String DriverEnteredNotes;

    public MultiDropDropBinListData DropBins = new MultiDropDropBinListData();

    public int TubsRequested;

    /**
     * Starts at -1 on a new instance; the parcel constructor overwrites it with the value that was
     * sent.
     */
    public int TubsDelivered = -1;

    public String OurOrderReference;

    public Date TimeStartJob;

    public String CustomerTermsAndConditions;

    public String DropPhoto;


    enum MultiDropDropStatus
    {
        Pending(0),
        OnRoute(1),
        OnSite(2),
        Completed(3);
        private final int value;
        private MultiDropDropStatus(int value) {
            this.value = value;
        }
        private int getValue() { return value; }

        /**
         * Linear search over the constants; any id outside 0 to 3 returns null, so callers must
         * handle null.
         */
        public static MultiDropDropStatus getFromValue(int value)
        {
            MultiDropDropStatus result = null;
            for (MultiDropDropStatus curr : MultiDropDropStatus.values()) {
                if (curr.getValue() == value){ result = curr; break; }
            }
            return result;
        }
    }

    /**
     * Determines whether the drop has been completed (cancelled, or left site while not paused)
     * @return true if completed, false otherwise
     */
    boolean isCompleted() {
        // Cancelled is checked before paused, so a cancelled drop counts as completed even while
        // paused, and a paused drop that has left site does not.
        if (this.Cancelled) return true;
        if (this.IsPaused) return false;
        return this.TimeLeftSite != null;
    }

    /**
     * Determines whether the drop is currently in progress
     * @return true if in progress, false otherwise
     */
    public boolean isInProgress() {
        MultiDropDropStatus dropStatus = this.GetDropStatus();
        boolean completed = this.isCompleted();
        // An unmapped StatusId gives a null status, which is not Pending, so such a drop counts as
        // in progress unless it is completed, cancelled or rejected by the client.
        return dropStatus != MultiDropDropStatus.Pending && !completed && !this.Cancelled && this.TimeRejectedByClient == null;

    }

    public void SetDropStatus(int statusId)
    {
        this.StatusId = statusId;
    }

    public void SetDropStatus(MultiDropDropStatus status)
    {
        this.StatusId = status.value;
    }

    public MultiDropDropStatus GetDropStatus()
    {
        return MultiDropDropStatus.getFromValue(this.StatusId);
    }

    /**
     * Returns the site address as a newline delimited string
     * @return site address
     */
    String getSiteAddress(boolean includeCustomer, boolean includePostcode)
    {
        // With SiteAddress "1 Mill Rd", postcode "AB1 2CD" and customer "Cust", both flags true
        // give "Cust\n1 Mill Rd\nAB1 2CD". A blank address gets no newline before the postcode,
        // and the customer line is prepended even when the rest is empty.
        String address = SiteAddress == null ? "" : SiteAddress;
        if (includePostcode && Utils.stringHasValue(this.SitePostcode))
        {
            if (!address.trim().isEmpty()) { address += "\n"; }
            address += SitePostcode;
        }
        if (includeCustomer && Utils.stringHasValue(this.CustomerAccountName))
        {
            address = this.CustomerAccountName + "\n" + address;
        }
        return address;
    }


    public String getDropStatusText()
    {
        MultiDropDropStatus status = GetDropStatus();
        // An unmapped status id yields empty text.
        if (status == null) { return ""; }
        switch (status)
        {
            case Completed:
            {
                return "Complete";
            }
            case OnSite:
            {
                return "On Site Drop";
            }
            case OnRoute:
            {
                return "On Route Drop";
            }
            case Pending:
            {
                return "Pending";
            }
            default:
            {
                return "";
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeInt(DropId);
        parcel.writeInt(DropSequence);
        parcel.writeString(DriverEnteredNotes);
        parcel.writeTypedList(DropBins);
        parcel.writeInt(TubsRequested);
        parcel.writeInt(TubsDelivered);
        parcel.writeString(OurOrderReference);
        // A null start time is written as 0, and StatusId is written raw, so unmapped ids survive
        // the round trip.
        parcel.writeLong(this.TimeStartJob == null ? 0 : this.TimeStartJob.getTime());
        parcel.writeInt(this.StatusId);
        parcel.writeString(CustomerTermsAndConditions);
        parcel.writeString(DropPhoto);
    }
}
