/*
 * Holds the user's font size adjustment as a single float and lets it pass through a Parcel. The
 * Parcel constructor and CREATOR rebuild an instance from exactly what writeToParcel wrote.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings data structure
 */
public class PumpSettingsData implements Parcelable {

    /** Font size change for items */
    float fontSizeChange = 0.f;

    /** constructors */
    public PumpSettingsData() { }

    public PumpSettingsData(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them; here that is just this
        // one float.
        fontSizeChange = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(fontSizeChange);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PumpSettingsData> CREATOR = new Creator<PumpSettingsData>() {
        @Override
        public PumpSettingsData createFromParcel(Parcel in) {
            return new PumpSettingsData(in);
        }

        @Override
        public PumpSettingsData[] newArray(int size) {
            return new PumpSettingsData[size];
        }
    };
}
