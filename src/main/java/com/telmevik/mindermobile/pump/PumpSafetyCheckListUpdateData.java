/*
 * A Parcelable list of check updates, each only an id and a Yes answer, that travels as one object
 * by being written and read as a typed list of those items.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class PumpSafetyCheckListUpdateData extends ArrayList<PumpSafetyCheckListUpdateDataItem> implements Parcelable {

    public PumpSafetyCheckListUpdateData() {
        super();
    }

    /**
     * Reads back the typed list that writeToParcel wrote, using the item CREATOR.
     */
    public PumpSafetyCheckListUpdateData(Parcel in) {
        super();
        in.readTypedList(this, PumpSafetyCheckListUpdateDataItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }


    public static final Creator<PumpSafetyCheckListUpdateData> CREATOR = new Creator<PumpSafetyCheckListUpdateData>() {
        @Override
        public PumpSafetyCheckListUpdateData createFromParcel(Parcel source) {
            return new PumpSafetyCheckListUpdateData(source);
        }

        @Override
        public PumpSafetyCheckListUpdateData[] newArray(int size) { return new PumpSafetyCheckListUpdateData[size]; }

    };

}
