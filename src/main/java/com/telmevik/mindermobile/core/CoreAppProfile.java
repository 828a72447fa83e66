/*
 * Carries a profile name, a vehicle-check switch and a shutdown password between Android
 * components as a Parcelable. The writer and the private Parcel constructor use the same field
 * order, so they must be changed together.
 */
package com.telmevik.mindermobile.core;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreAppProfile implements Parcelable {
    public String ProfileName;
    public boolean UseVehicleChecks;
    public String ShutdownPassword;

    public CoreAppProfile() {}

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ProfileName);
        dest.writeValue(UseVehicleChecks);
        dest.writeString(ShutdownPassword);
    }

    public static final Parcelable.Creator<CoreAppProfile> CREATOR = new Parcelable.Creator<CoreAppProfile>() {
        public CoreAppProfile createFromParcel(Parcel in) {
            return new CoreAppProfile(in);
        }

        public CoreAppProfile[] newArray(int size) {
            return new CoreAppProfile[size];
        }
    };

    private CoreAppProfile(Parcel in) {
        ProfileName = in.readString();
        // writeValue stored the boolean boxed, so readValue returns a Boolean that this cast
        // unboxes.
        UseVehicleChecks = (boolean) in.readValue(null);
        ShutdownPassword = in.readString();
    }

}
