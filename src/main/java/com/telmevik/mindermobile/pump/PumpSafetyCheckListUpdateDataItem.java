/*
 * A check id and its Yes or No answer, flattened to a Parcel as two ints.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

public class PumpSafetyCheckListUpdateDataItem implements Parcelable {

    public int CheckId = 0;
    /**
     * Defaults to Yes, like the checklist item's default answer.
     */
    public boolean Yes = true;

    public PumpSafetyCheckListUpdateDataItem() {

    }

    /**
     * Reads in the order writeToParcel writes, id then answer; any int other than 1 becomes false.
     */
    public PumpSafetyCheckListUpdateDataItem(Parcel in) {
        CheckId = in.readInt();
        Yes = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(CheckId);
        dest.writeInt(Yes ? 1 : 0);
    }

    public static final Parcelable.Creator<PumpSafetyCheckListUpdateDataItem> CREATOR = new Parcelable.Creator<PumpSafetyCheckListUpdateDataItem>() {
        @Override
        public PumpSafetyCheckListUpdateDataItem createFromParcel(Parcel source) {
            return new PumpSafetyCheckListUpdateDataItem(source);
        }

        @Override
        public PumpSafetyCheckListUpdateDataItem[] newArray(int size) {
            return new PumpSafetyCheckListUpdateDataItem[size];
        }

    };

}
