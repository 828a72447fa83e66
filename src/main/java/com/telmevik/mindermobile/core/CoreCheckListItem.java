/*
 * Describes one check-list entry: its type, name, criticality, pass state, notes, image, previous
 * failure and the item ids its visibility and enabled state depend on. As a Parcelable, its writer
 * and private Parcel constructor follow the same field order.
 */
package com.telmevik.mindermobile.core;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreCheckListItem implements Parcelable {
    public int ItemID;
    public String ItemType;
    public String ItemName;
    public boolean Critical;
    public int VisibilityDependsOn;
    public int EnabledDependsOn;
    public boolean PreviouslyFailed;
    public boolean PassSet;
    public boolean Pass;
    public String Notes;
    public String Image;

    public CoreCheckListItem() {}

    /**
     * Only an ItemType equal to "NFCTAG" maps to NFCTAG; every other value gives CHECKLISTITEM.
     */
    public ItemTypes getItemType() {
        if (Utils.areStringsEqual(this.ItemType, "NFCTAG")) {
            return ItemTypes.NFCTAG;
        } else {
            return ItemTypes.CHECKLISTITEM;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ItemID);
        dest.writeString(ItemType);
        dest.writeString(ItemName);
        // These booleans are boxed through writeValue and unboxed by casts on reading, while
        // PreviouslyFailed below is stored as a 1 or 0 int.
        dest.writeValue(Critical);
        dest.writeValue(PassSet);
        dest.writeValue(Pass);
        dest.writeString(Notes);
        dest.writeString(Image);
        // The dependency ids and PreviouslyFailed come after Image in the parcel, not in
        // declaration order; the reader mirrors that.
        dest.writeInt(VisibilityDependsOn);
        dest.writeInt(EnabledDependsOn);
        dest.writeInt(PreviouslyFailed ? 1 : 0);
    }

    public static final Parcelable.Creator<CoreCheckListItem> CREATOR = new Parcelable.Creator<CoreCheckListItem>() {
        public CoreCheckListItem createFromParcel(Parcel in) {
            return new CoreCheckListItem(in);
        }

        public CoreCheckListItem[] newArray(int size) {
            return new CoreCheckListItem[size];
        }
    };

    private CoreCheckListItem(Parcel in) {
        ItemID = in.readInt();
        ItemType = in.readString();
        ItemName = in.readString();
        Critical = (boolean) in.readValue(null);
        PassSet = (boolean) in.readValue(null);
        Pass = (boolean) in.readValue(null);
        Notes = in.readString();
        Image = in.readString();
        VisibilityDependsOn = in.readInt();
        EnabledDependsOn = in.readInt();
        PreviouslyFailed = in.readInt() == 1;
    }

    public enum ItemTypes {CHECKLISTITEM, NFCTAG}
}
