/*
 * One checklist entry: an id, a level and a check type stored as raw ints, a description, and a
 * Yes answer that defaults to true. getLevel and getCheckType map the ints to enums. writeToParcel
 * and the Parcel constructor move the fields in one fixed order.
 */
package com.telmevik.mindermobile.pump;

import android.os.Parcel;
import android.os.Parcelable;

public class PumpSafetyCheckListDataItem implements Parcelable {

        public int CheckId = 0;
        /**
         * Kept as ints so they can be written to a Parcel directly; the getters return null for a
         * value that no enum constant has.
         */
        public int Level = Levels.Normal.getValue();
        public int CheckType = CheckTypes.Operator.getValue();
        public String Description = "";
        public boolean Yes = true;

        public Levels getLevel() { return Levels.getFromValue(Level); }
        public void setLevel(Levels value) { Level = value.getValue(); }

        public CheckTypes getCheckType() { return CheckTypes.getFromValue(CheckType); }
        public void setCheckType(CheckTypes value) { CheckType = value.getValue(); }

        public PumpSafetyCheckListDataItem() {

        }

        /**
         * Must read in the same order writeToParcel writes: CheckId, CheckType, Level,
         * Description, then Yes as 1 or 0.
         */
        public PumpSafetyCheckListDataItem(Parcel in) {
            CheckId = in.readInt();
            CheckType = in.readInt();
            Level = in.readInt();
            Description = in.readString();
            // Any value other than 1 reads as No.
            Yes = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(CheckId);
            dest.writeInt(CheckType);
            dest.writeInt(Level);
            dest.writeString(Description);
            dest.writeInt(Yes ? 1 : 0);
        }

        public static final Parcelable.Creator<PumpSafetyCheckListDataItem> CREATOR = new Parcelable.Creator<PumpSafetyCheckListDataItem>() {
            @Override
            public PumpSafetyCheckListDataItem createFromParcel(Parcel source) {
                return new PumpSafetyCheckListDataItem(source);
            }

            @Override
            public PumpSafetyCheckListDataItem[] newArray(int size) {
                return new PumpSafetyCheckListDataItem[size];
            }

        };

        /**
         * Operator items go in the first checklist table and Customer items in the second.
         */
        enum CheckTypes {
            Operator (1),
            Customer (2);

            private final int value;
            CheckTypes(int Value) {
                this.value = Value;
            }
            private int getValue() { return this.value; }
            /**
             * Matches the stored int one constant at a time and returns null, not an exception,
             * for an unknown value such as 3.
             */
            public static CheckTypes getFromValue(int value) {
                for(CheckTypes item : CheckTypes.values()) {
                    if(item.getValue() == value) {
                        return item;
                    }
                }

                return null;
            }
        }

        /**
         * Heading rows show no Yes/No buttons, and SubHeading rows are indented.
         */
        enum Levels {
            Normal (0),
            Heading (1),
            SubHeading (2);

            private final int value;
            Levels(int Value) {
                this.value = Value;
            }
            private int getValue() { return this.value; }
            public static Levels getFromValue(int value) {
                for(Levels item : Levels.values()) {
                    if(item.getValue() == value) {
                        return item;
                    }
                }

                return null;
            }
        }

    }
