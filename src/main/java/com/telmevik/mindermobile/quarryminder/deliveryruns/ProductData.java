/*
 * Holds one product line of a delivery: requested and actual quantities, pickup or drop-off
 * direction, and skip identifier data. It parcels itself so that lists of these can be saved in a
 * Bundle or sent in an Intent. The comma-separated ValidIdentifiers string is mirrored into a
 * sorted upper-case array by setValidIdentifiers, which the Parcel constructor also uses. getCopy
 * depends on writeToParcel and the Parcel constructor handling the fields in the same order.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;

import java.util.Arrays;

public class ProductData implements Parcelable {
    public int ProductId;
    public String ProductDesc;
    public String QuantityType;
    public int RequestedQty;
    public int ActualQty;
    public int JobDirectionId = JobDirections.Dropoff.getValue();
    public int SubDeliveryId;
    public int TicketId;
    public int SkipTypeId;
    public String Identifier;
    public String ValidIdentifiers;
    public int SkipTypeType;
    public String[] validIdentifiersArr = new String[0];

    public ProductData() {
        // -1 marks that no actual quantity has been entered yet; the quantity entry dialog's row
        // binding then puts RequestedQty in its place.
        ActualQty = -1;
    }

    public ProductData(Parcel in) {
        this.ProductId = in.readInt();
        this.ProductDesc = in.readString();
        this.QuantityType = in.readString();
        this.RequestedQty = in.readInt();
        this.ActualQty = in.readInt();
        this.JobDirectionId = in.readInt();
        this.SubDeliveryId = in.readInt();
        this.TicketId = in.readInt();
        this.Identifier = in.readString();
        // Goes through the setter so that validIdentifiersArr is rebuilt from the parcelled
        // string.
        setValidIdentifiers(in.readString());
        this.SkipTypeType = in.readInt();
        this.SkipTypeId = in.readInt();
    }

    public JobDirections getJobDirection() {
        return JobDirections.getFromValue(this.JobDirectionId);
    }

    public void setJobDirection(JobDirections value) {
        this.JobDirectionId = value.getValue();
    }

    public void setValidIdentifiers(String value) {
        if (value == null) value = "";
        // Assigning ValidIdentifiers directly skips this rebuild and leaves validIdentifiersArr
        // out of step with it.
        this.ValidIdentifiers = value;
        RebuildValidIdentifiersArray();
    }

    private void RebuildValidIdentifiersArray() {
        if (Utils.stringHasValue(this.ValidIdentifiers)) {
            // For example, "b2,a1" becomes ["A1","B2"]; entries are not trimmed, so "A1, B2" gives
            // " B2", which sorts ahead of "A1".
            this.validIdentifiersArr = this.ValidIdentifiers.toUpperCase().split(",");
            Arrays.sort(this.validIdentifiersArr);
        } else {
            this.validIdentifiersArr = new String[0];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ProductId);
        dest.writeString(this.ProductDesc);
        dest.writeString(this.QuantityType);
        dest.writeInt(this.RequestedQty);
        dest.writeInt(this.ActualQty);
        dest.writeInt(this.JobDirectionId);
        dest.writeInt(this.SubDeliveryId);
        dest.writeInt(this.TicketId);
        dest.writeString(this.Identifier);
        dest.writeString(this.ValidIdentifiers);
        dest.writeInt(this.SkipTypeType);
        dest.writeInt(this.SkipTypeId);
    }

    public enum JobDirections {
        Dropoff(0),
        Pickup(1);

        private final int value;

        private JobDirections(int value) {
            this.value = value;
        }

        private int getValue() {
            return this.value;
        }

        /**
         * Returns null for an unknown id; the quantity entry dialog treats anything but Pickup as
         * a delivery.
         */
        public static JobDirections getFromValue(int value) {
            for (JobDirections dir : values()) {
                if (dir.getValue() == value) {
                    return dir;
                }
            }
            return null;
        }
    }

    public static final Parcelable.Creator<ProductData> CREATOR = new Parcelable.Creator<ProductData>() {
        public ProductData createFromParcel(Parcel in) {
            return new ProductData(in);
        }

        public ProductData[] newArray(int size) {
            return new ProductData[size];
        }
    };

    public ProductData getCopy() {
        // Round-trips through a pooled Parcel: write, rewind to position 0 so the read starts at
        // the first field, read back, and recycle in finally even if the read throws.
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        p.setDataPosition(0);
        try {
            return ProductData.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
