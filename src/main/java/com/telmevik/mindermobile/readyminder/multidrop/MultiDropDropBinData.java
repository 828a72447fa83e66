/*
 * Carries one bin's share of a drop (bin id, bin number, requested and actual quantity) and can be
 * parcelled or copied.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiDropDropBinData implements Parcelable
{
    public static final Parcelable.Creator<MultiDropDropBinData> CREATOR = new Parcelable.Creator<MultiDropDropBinData>()
    {
        @Override
        public MultiDropDropBinData createFromParcel(Parcel in)
        {
            return new MultiDropDropBinData(in);
        }

        @Override
        public MultiDropDropBinData[] newArray(int size)
        {
            return new MultiDropDropBinData[size];
        }
    };

    public int BinId;
    public String BinNumber;
    public double RequestedQty;
    /**
     * A value of -1 marks a quantity not yet recorded; other code checks for -1, or for values
     * above 0, before using it.
     */
    public double ActualQty;

    public MultiDropDropBinData()
    {
        ActualQty = -1;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    public MultiDropDropBinData(Parcel in)
    {
        BinId = in.readInt();
        BinNumber = in.readString();
        RequestedQty = in.readDouble();
        ActualQty = in.readDouble();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(BinId);
        dest.writeString(BinNumber);
        dest.writeDouble(RequestedQty);
        dest.writeDouble(ActualQty);
    }

    /**
     * Makes a separate object by writing to a fresh Parcel, rewinding it to position 0, reading it
     * back, then recycling the parcel.
     */
    public MultiDropDropBinData getCopy()
    {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MultiDropDropBinData copy = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
