/*
 * Holds one identifier entry: an integer type code, a type id and the identifier text. Equality,
 * hashing and the "|"-joined text form all use these three fields. The class implements
 * Parcelable, and getCopy reuses that path by writing to a Parcel and reading back. Types maps
 * code 1 to Skip and 2 to Bin.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.core.Utils;

public class SkipIdentifierData implements Parcelable {

    /**
     * This defaults to Skip's code 1, but both constructors overwrite it.
     */
    public int SkipTypeType = SkipIdentifierData.Types.Skip.getValue();
    public int SkipTypeId;
    /**
     * Both constructors replace this default, and the Parcel constructor may set it to null.
     */
    public String Identifier = "";

    public enum Types
    {
        Skip(1),
        Bin(2);

        private final int value;
        Types(int Value)
        {
            value = Value;
        }
        private int getValue()
        {
            return value;
        }
        /**
         * Returns null for a code with no matching constant, such as 3, so getType can return
         * null.
         */
        public static Types getFromValue(int value)
        {
            for (Types type : values())
            {
                if(type.getValue() == value)
                    return type;
            }
            return null;
        }
    }

    public SkipIdentifierData(int TypeType, int TypeId, String TheIdentifier)
    {
        SkipTypeType = TypeType;
        SkipTypeId = TypeId;
        Identifier = TheIdentifier;
    }

    public Types getType()
    {
        return Types.getFromValue(SkipTypeType);
    }
    /**
     * A null type throws NullPointerException.
     */
    public void setType(Types type)
    {
        SkipTypeType = type.getValue();
    }

    /**
     * Two objects are equal only if they have exactly the same class and all three fields match.
     * Two null identifiers count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        SkipIdentifierData that = (SkipIdentifierData) obj;

        if (SkipTypeType != that.SkipTypeType) return false;
        if (SkipTypeId != that.SkipTypeId) return false;
        return Identifier == null ? that.Identifier == null : Identifier.equals(that.Identifier);
    }

    /**
     * Uses the same three fields as equals, so equal objects hash alike. For example, (1, 7, null)
     * gives (31*1+7)*31+0 = 1178.
     */
    @Override
    public int hashCode() {
        int result = SkipTypeType;
        result = 31 * result + SkipTypeId;
        result = 31 * result + (Identifier != null ? Identifier.hashCode() : 0);
        return result;
    }

    /**
     * For example, (2, 5, "A12") gives "2|5|A12".
     */
    @Override
    public String toString()
    {
        return SkipTypeType + "|" + SkipTypeId + "|" + Utils.emptyIfNull(Identifier);
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing the order in one place
     * without the other scrambles the fields.
     */
    public SkipIdentifierData(Parcel in){
        SkipTypeType = in.readInt();
        SkipTypeId = in.readInt();
        Identifier = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SkipTypeType);
        dest.writeInt(SkipTypeId);
        dest.writeString(Identifier);
    }

    public static final Creator<SkipIdentifierData> CREATOR = new Creator<SkipIdentifierData>() {
        @Override
        public SkipIdentifierData createFromParcel(Parcel in) {
            return new SkipIdentifierData(in);
        }

        @Override
        public SkipIdentifierData[] newArray(int size) {
            return new SkipIdentifierData[size];
        }
    };

    /**
     * Rewinding to position 0 is needed to read back what was just written. The finally block
     * returns the Parcel to the pool even if reading throws.
     */
    public SkipIdentifierData getCopy()
    {
        Parcel tempParcel = Parcel.obtain();
        try {
            writeToParcel(tempParcel, 0);
            tempParcel.setDataPosition(0);
            return CREATOR.createFromParcel(tempParcel);
        } finally {
            tempParcel.recycle();
        }
    }
}
