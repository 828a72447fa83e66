/*
 * Represents one vehicle check: who did it, when, odometer, notes, signature, save-state flags and
 * its items. As a Parcelable it writes fields in a fixed order that the Parcel constructor reads
 * back identically, and getCopy reuses that round trip for a deep copy. A new instance gets the
 * current version name; a restored one keeps the parcelled value.
 */
package com.telmevik.mindermobile.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.telmevik.mindermobile.BuildConfig;

import java.util.ArrayList;
import java.util.Date;

public class CoreCheckList implements Parcelable {
    public String Version = BuildConfig.VERSION_NAME;
    public Date DateAndTime;
    public String VehicleRegistration;
    public String DriverName;
    public String ProductName;
    public int OdometerReading;
    public String Notes;
    public String DriverSignature;
    public boolean HasImages;
    public boolean SavedExcludingImages;
    public boolean SavedFully;
    public ArrayList<CoreCheckListItem> Items = new ArrayList<>();

    public CoreCheckList() {
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Version);
        // A null date is written as 0 and read back as null, so a date at exactly the epoch would
        // also come back null.
        dest.writeLong(DateAndTime == null ? 0 : DateAndTime.getTime());
        dest.writeString(VehicleRegistration);
        dest.writeString(DriverName);
        dest.writeString(ProductName);
        dest.writeInt(OdometerReading);
        dest.writeString(Notes);
        dest.writeString(DriverSignature);
        // Flags travel as ints, and the reader treats only 1 as true.
        dest.writeInt(HasImages ? 1 : 0);
        dest.writeInt(SavedExcludingImages ? 1 : 0);
        dest.writeInt(SavedFully ? 1 : 0);
        dest.writeTypedList(Items);
    }

    public static final Parcelable.Creator<CoreCheckList> CREATOR = new Parcelable.Creator<CoreCheckList>() {
        public CoreCheckList createFromParcel(Parcel in) {
            return new CoreCheckList(in);
        }

        public CoreCheckList[] newArray(int size) {
            return new CoreCheckList[size];
        }
    };

    public CoreCheckList(Parcel in) {
        Version = in.readString();
        long dateValue = in.readLong();
        DateAndTime = dateValue == 0 ? null : new Date(dateValue);
        VehicleRegistration = in.readString();
        DriverName = in.readString();
        ProductName = in.readString();
        OdometerReading = in.readInt();
        Notes = in.readString();
        DriverSignature = in.readString();
        HasImages = in.readInt() == 1;
        SavedExcludingImages = in.readInt() == 1;
        SavedFully = in.readInt() == 1;
        // Items is already an empty list from its initialiser, and readTypedList fills it with
        // items built by CoreCheckListItem.CREATOR.
        in.readTypedList(Items, CoreCheckListItem.CREATOR);
    }

    public CoreCheckList getCopy() {
        // used to create a deep copy by marshalling and unmarshalling
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Rewinding to 0 is needed or reading would begin at the end of what was just written.
        parcel.setDataPosition(0);
        CoreCheckList copy = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
