/*
 * A single multi-drop product's attributes, made Parcelable so it can travel in Bundles and
 * Intents. The Parcel constructor reads the fields in exactly the order writeToParcel writes them:
 * ProductId as an int first, then the 17 string fields. Adding, removing or reordering a field
 * means changing both methods identically, or later fields will be read into the wrong members.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiDropProductData implements Parcelable {
    public int ProductId;
    public String ProductDescription;
    public String AggregateType;
    public String AggregateSize;
    public String CementType;
    public String MixType;
    public String Grade;
    public String SlumpClass;
    public String Slump;
    public String MCC;
    public String CustCementContent;
    public String MaxWCR;
    public String DesignChemical;
    public String Admix1;
    public String Admix2;
    public String Admix3;
    public String Admix4;
    public String Colour;

    /**
     * Empty constructor for building an instance field by field, for example from a database row.
     */
    public MultiDropProductData() {
    }

    public MultiDropProductData(Parcel in) {
        ProductId = in.readInt();
        ProductDescription = in.readString();
        AggregateType = in.readString();
        AggregateSize = in.readString();
        CementType = in.readString();
        MixType = in.readString();
        Grade = in.readString();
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
        Colour = in.readString();
    }

    /**
     * Used by the framework to rebuild instances and arrays when unparcelling.
     */
    public static final Creator<MultiDropProductData> CREATOR = new Creator<MultiDropProductData>() {
        @Override
        public MultiDropProductData createFromParcel(Parcel in) {
            return new MultiDropProductData(in);
        }

        @Override
        public MultiDropProductData[] newArray(int size) {
            return new MultiDropProductData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ProductId);
        dest.writeString(ProductDescription);
        dest.writeString(AggregateType);
        dest.writeString(AggregateSize);
        dest.writeString(CementType);
        dest.writeString(MixType);
        dest.writeString(Grade);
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
        dest.writeString(Colour);
    }
}
