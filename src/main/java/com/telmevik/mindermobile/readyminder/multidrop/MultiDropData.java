/*
 * Holds one multi-drop schedule (its products, bins and drops, type, status and plant coordinates)
 * and moves between screens as a Parcelable. Type and status are stored as ints and turned into
 * enums on read, so an int with no matching constant comes back from the getters as null. Two
 * helpers combine bins with drops: one finds how much of each bin is still left for a given drop,
 * and the other builds a readable summary of what a drop carries.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class MultiDropData implements Parcelable
{
    public double PlantLatitude;
    public double PlantLongitude;

    public static final Creator<MultiDropData> CREATOR = new Creator<MultiDropData>()
    {
        @Override
        public MultiDropData createFromParcel(Parcel in)
        {
            return new MultiDropData(in);
        }

        @Override
        public MultiDropData[] newArray(int size)
        {
            return new MultiDropData[size];
        }
    };

    public int ScheduleId;
    public boolean StrictDropSequence;
    /**
     * Defaults to POD and Pending until set.
     */
    public int MultiDropTypeInt = MultiDropType.POD.getValue();
    public int MultiDropStatusInt = MultiDropStatus.Pending.getValue();
    public MultiDropProductListData Products;
    public MultiDropBinListData Bins;
    public MultiDropDropListData Drops;
    public String DeliveryNoteHeaderImage;

    /**
     * Starts with empty lists so callers can add to them without null checks.
     */
    public MultiDropData()
    {
        Products = new MultiDropProductListData();
        Bins = new MultiDropBinListData();
        Drops = new MultiDropDropListData();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every field that follows.
     */
    public MultiDropData(Parcel in)
    {
        ScheduleId = in.readInt();
        StrictDropSequence = in.readInt() == 1;
        setMultiDropType(in.readInt());
        DeliveryNoteHeaderImage = in.readString();
        Products = new MultiDropProductListData();
        in.readTypedList(Products, MultiDropProductData.CREATOR);
        Bins = new MultiDropBinListData();
        in.readTypedList(Bins, MultiDropBinData.CREATOR);
        Drops = new MultiDropDropListData();
        in.readTypedList(Drops, MultiDropDropData.CREATOR);
        SetMultiDropStatus(in.readInt());
        PlantLatitude = in.readDouble();
        PlantLongitude = in.readDouble();
    }

    public void setMultiDropType(int mdType)
    {
        MultiDropTypeInt = mdType;
    }

    public void setMultiDropType(MultiDropType mdType)
    {
        MultiDropTypeInt = mdType.getValue();
    }

    public MultiDropType getMultiDropType()
    {
        return MultiDropType.getFromValue(MultiDropTypeInt);
    }

    public boolean isLoadCellOrVolumetric()
    {
        return getMultiDropType() == MultiDropType.Volumetric || getMultiDropType() == MultiDropType.LoadCell;
    }

    public void SetMultiDropStatus(int mdStatus)
    {
        this.MultiDropStatusInt = mdStatus;
    }

    public void SetMultiDropStatus(MultiDropStatus mdStatus)
    {
        this.MultiDropStatusInt = mdStatus.getValue();
    }

    public MultiDropData.MultiDropStatus GetMultiDropStatus()
    {
        return MultiDropStatus.getFromValue(MultiDropStatusInt);
    }

    public boolean isInProgress()
    {
        boolean retval = false;
        for (MultiDropDropData drop : Drops)
        {
            if (drop.isInProgress())
            {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * Maps each bin id to the bin's quantity less the ActualQty already recorded on that bin by
     * every other drop. The drop with dropId is skipped, so its own entry does not reduce what it
     * may take, and any ActualQty of 0 or below, such as the unrecorded -1, is ignored. Example: a
     * bin of 10, another drop that recorded 3 and a third still at -1 give 7.
     */
    public HashMap<Integer, Double> getBinIdRemainingQuantities(int dropId)
    {
        HashMap<Integer, Double> hashMap = new HashMap<>();

        for (int i = 0; i < Bins.size(); i++)
        {
            MultiDropBinData bin = Bins.get(i);
            double remainingQuantity = bin.Quantity;

            for (MultiDropDropData drop : Drops)
            {
                if (drop.DropId == dropId)
                    continue;
                for (MultiDropDropBinData dropBin : drop.DropBins)
                {
                    if (dropBin.BinId == bin.BinId && dropBin.ActualQty > 0)
                    {
                        remainingQuantity -= dropBin.ActualQty;
                    }
                }
            }

            hashMap.put(bin.BinId, remainingQuantity);
        }

        return hashMap;
    }

    /**
     * Sums the quantity per product description across the drop's bins. Bins the drop lacks, or
     * whose ActualQty is 0, are skipped; a positive ActualQty is used, and otherwise (for example
     * -1) RequestedQty is used.
     */
    public String getQuantityDescription(MultiDropDropData drop)
    {
        HashMap<String, Double> hashMap = new HashMap<>();

        for (MultiDropBinData bin : Bins)
        {
            MultiDropDropBinData dropBin = drop.DropBins.getItemWithId(bin.BinId);
            if (dropBin == null || dropBin.ActualQty == 0)
                continue;
            MultiDropProductData product = Products.getItemWithId(bin.ProductId);
            double quantity = hashMap.containsKey(product.ProductDescription) ? hashMap.get(product.ProductDescription) : 0;
            quantity += dropBin.ActualQty > 0 ? dropBin.ActualQty : dropBin.RequestedQty;
            hashMap.put(product.ProductDescription, quantity);
        }

        // A TubsDelivered of -1 means not recorded, so the requested count is shown instead: 2
        // gives "2 Tubs", 1 gives "1 Tub", and 0 gives no tub text.
        int numTubs = drop.TubsDelivered == -1 ? drop.TubsRequested : drop.TubsDelivered;
        String s = numTubs != 0 ? String.format("%s Tub%s", numTubs, (numTubs > 1 ? "s" : "")) : "";

        // Each product adds text such as "6.5 m3 of X", with a newline before it only when s
        // already has text. HashMap iteration gives no fixed product order, and "0.##" prints 6.25
        // as 6.25 and 6.0 as 6.
        for (String key : hashMap.keySet())
        {
            double quantity = hashMap.get(key);
            String quantityString = new DecimalFormat("0.##").format(quantity);
            s = String.format("%s%s%s m3 of %s", s, Utils.stringHasValue(s) ? "\n" : "", quantityString, key);
        }

        return s;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ScheduleId);
        dest.writeInt(StrictDropSequence ? 1 : 0);
        dest.writeInt(MultiDropTypeInt);
        dest.writeString(DeliveryNoteHeaderImage);
        dest.writeTypedList(Products);
        dest.writeTypedList(Bins);
        dest.writeTypedList(Drops);
        dest.writeInt(MultiDropStatusInt);
        dest.writeDouble(PlantLatitude);
        dest.writeDouble(PlantLongitude);
    }

    public enum MultiDropStatus
    {
        Pending(0), InProgress(1), OnRoutePlant(2), ArrivedAtPlant(3);

        private final int value;

        MultiDropStatus(int value)
        {
            this.value = value;
        }

        private int getValue()
        {
            return value;
        }

        /**
         * Searches the constants in order; an int with no match returns null, which
         * GetMultiDropStatus passes on.
         */
        public static MultiDropStatus getFromValue(int i)
        {
            for (MultiDropStatus item : MultiDropStatus.values())
            {
                if (item.getValue() == i)
                    return item;
            }
            return null;
        }
    }

    public enum MultiDropType
    {
        /**
         * These ints are what MultiDropTypeInt stores and parcels, so renumbering them changes how
         * stored values read back.
         */
        POD(1), Volumetric(2), LoadCell(3);

        private final int value;

        MultiDropType(int value)
        {
            this.value = value;
        }

        private int getValue()
        {
            return value;
        }

        public static MultiDropData.MultiDropType getFromValue(int i)
        {
            for (MultiDropData.MultiDropType item : MultiDropData.MultiDropType.values())
            {
                if (item.getValue() == i)
                    return item;
            }
            return null;
        }
    }
}
