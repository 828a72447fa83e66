/*
 * Holds one float, a font size adjustment, in a form Android can pass between components as a
 * Parcel.
 */
package com.telmevik.mindermobile.quarryminder;

import android.os.Parcel;
import android.os.Parcelable;

public class QuarryMinderSettingsData implements Parcelable
{
    float fontSizeChange = 0;
    public QuarryMinderSettingsData()
    {

    }

    // Parcelling part
    public QuarryMinderSettingsData(Parcel in){
        // The Parcel constructor must read fields in the order writeToParcel writes them. Any
        // field added later needs the same position in both methods.
        fontSizeChange = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.fontSizeChange);


    }
    public static final Parcelable.Creator<QuarryMinderSettingsData> CREATOR = new Parcelable.Creator<QuarryMinderSettingsData>() {
        public QuarryMinderSettingsData createFromParcel(Parcel in) {
            return new QuarryMinderSettingsData(in);
        }

        public QuarryMinderSettingsData[] newArray(int size) {
            return new QuarryMinderSettingsData[size];
        }
    };
}
