/*
 * Holds one product that a delivery can be changed to: an id, a description and an EWC code, which
 * can travel inside Parcels and Bundles. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order, the int first and then the two strings, or values would be
 * read into the wrong fields.
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;

/**
 * Data structure for new product
 */
class QuarryMinderChangeProductData implements Parcelable {

    int Id;
    String Description;
    String EWCCode;

    /**
     * Defaults avoid null fields: id 0 and empty strings.
     */
    QuarryMinderChangeProductData() {
        Id = 0;
        Description = "";
        EWCCode = "";
    }


    // Parcelling part
    private QuarryMinderChangeProductData(Parcel in) {
        Id = in.readInt();
        Description = in.readString();
        EWCCode = in.readString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(Id);
        s.append("|");
        s.append(Utils.emptyIfNull(Description));
        s.append("|");
        s.append(Utils.emptyIfNull(EWCCode));
        return s.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Description);
        dest.writeString(EWCCode);
    }

    /**
     * The Parcelable machinery uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<QuarryMinderChangeProductData> CREATOR = new Parcelable.Creator<QuarryMinderChangeProductData>() {
        public QuarryMinderChangeProductData createFromParcel(Parcel in) {
            return new QuarryMinderChangeProductData(in);
        }

        public QuarryMinderChangeProductData[] newArray(int size) {
            return new QuarryMinderChangeProductData[size];
        }
    };
}
