/*
 * Holds one bin's id, label, product id and loaded quantity, and carries them across a Parcel, as
 * when placed in fragment arguments; CREATOR rebuilds each bin through the Parcel constructor.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One bin (compartment or pod) of a multi-drop load: the product it holds and the quantity loaded.
 */
public class MultiDropBinData implements Parcelable
{
    /**
     * Parcel looks up this static field to rebuild single bins and arrays of them.
     */
    public static final Parcelable.Creator<MultiDropBinData> CREATOR = new Parcelable.Creator<MultiDropBinData>()
    {
        @Override
        public MultiDropBinData createFromParcel(Parcel in)
        {
            return new MultiDropBinData(in);
        }

        @Override
        public MultiDropBinData[] newArray(int size)
        {
            return new MultiDropBinData[size];
        }
    };

    public int BinId;
    public String BinNumber;
    public int ProductId;
    public double Quantity;

    public MultiDropBinData()
    {
    }

    public MultiDropBinData(Parcel in)
    {
        // Order must match writeToParcel.
        BinId = in.readInt();
        BinNumber = in.readString();
        ProductId = in.readInt();
        Quantity = in.readDouble();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads these four values back in this exact order, so adding a
        // field means changing both methods.
        dest.writeInt(BinId);
        dest.writeString(BinNumber);
        dest.writeInt(ProductId);
        dest.writeDouble(Quantity);
    }
}
