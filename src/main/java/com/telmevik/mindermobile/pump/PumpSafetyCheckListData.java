/*
 * A list of safety check items that travels in a Bundle or Intent as one Parcelable by being
 * written and read as a typed list of items. getSafetyCheckById searches it in list order.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class PumpSafetyCheckListData extends ArrayList<PumpSafetyCheckListDataItem> implements Parcelable {

    public PumpSafetyCheckListData() {
        super();
    }

    /**
     * Linear search that returns the first item with that id, or null if none matches, so
     * duplicate ids resolve to the earliest item.
     */
    public PumpSafetyCheckListDataItem getSafetyCheckById(int checkId) {
        for (PumpSafetyCheckListDataItem item : this) {
            if (item.CheckId == checkId) {
                return item;
            }
        }

        return null;
    }

    public PumpSafetyCheckListData(Parcel in) {
        super();
        in.readTypedList(this, PumpSafetyCheckListDataItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }


    public static final Creator<PumpSafetyCheckListData> CREATOR = new Creator<PumpSafetyCheckListData>() {
        @Override
        public PumpSafetyCheckListData createFromParcel(Parcel source) {
            return new PumpSafetyCheckListData(source);
        }

        @Override
        public PumpSafetyCheckListData[] newArray(int size) { return new PumpSafetyCheckListData[size]; }

    };

    }
