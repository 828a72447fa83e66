/*
 * Holds one delivery run, keyed by date and run number, with its status kept as an int code and
 * read back through the nested enum. It travels between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order: the date as epoch
 * milliseconds, then the run number, then the status code.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DeliveryRunData implements Parcelable {
    public Date DeliveryDate = null;
    public int RunNumber = 0;
    /**
     * Stored as the enum's code so it parcels as a plain int; it starts as Pending, code 0.
     */
    private int StatusId = DeliveryRunStatus.Pending.getValue();

    public DeliveryRunData() {
    }

    public DeliveryRunData(Parcel in) {
        long tmpDeliveryDate = in.readLong();
        // A null date is written as 0 and so reads back as null; a Date exactly at the epoch also
        // comes back null.
        this.DeliveryDate = tmpDeliveryDate != 0 ? new Date(tmpDeliveryDate) : null;
        this.RunNumber = in.readInt();
        this.StatusId = in.readInt();
    }

    public DeliveryRunStatus getDeliveryRunStatus() {
        return DeliveryRunStatus.getFromValue(StatusId);
    }

    public int getDeliveryRunStatusValue() {
        return StatusId;
    }

    public void setDeliveryRunStatus(DeliveryRunStatus status) {
        this.StatusId = status.getValue();
    }

    /**
     * True for Active and OnRouteBase; a StatusId matching no enum value yields null, which also
     * counts as in progress.
     */
    public boolean isInProgress() {
        return this.getDeliveryRunStatus() != DeliveryRunStatus.Pending &&
                this.getDeliveryRunStatus() != DeliveryRunStatus.Completed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.DeliveryDate == null ? 0 : this.DeliveryDate.getTime());
        dest.writeInt(this.RunNumber);
        dest.writeInt(this.StatusId);
    }

    public static final Creator<DeliveryRunData> CREATOR = new Creator<DeliveryRunData>() {
        public DeliveryRunData createFromParcel(Parcel in) {
            return new DeliveryRunData(in);
        }

        public DeliveryRunData[] newArray(int size) {
            return new DeliveryRunData[size];
        }
    };

    public enum DeliveryRunStatus {
        Pending(0),
        Active(5),
        OnRouteBase(10),
        Completed(15);

        private final int value;

        private DeliveryRunStatus(int value) {
            this.value = value;
        }

        private int getValue() {
            return this.value;
        }

        /**
         * Linear scan over the four codes; returns null for any other number, such as 7.
         */
        public static DeliveryRunStatus getFromValue(int value) {
            for (DeliveryRunStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }
    }
}
