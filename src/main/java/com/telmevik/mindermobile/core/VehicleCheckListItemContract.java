/*
 * Defines the VehicleCheckListItem SQLite table, with one row per item of a check list: its name,
 * its column constants and the CREATE and DROP statements. CheckListId is a foreign key to
 * VehicleCheckList._ID with ON DELETE CASCADE, so deleting a check list also removes its items,
 * but only when SQLite foreign-key enforcement is turned on for the connection.
 */
package com.telmevik.mindermobile.core;

import android.provider.BaseColumns;

public final class VehicleCheckListItemContract {

    /**
     * A private constructor stops instances from being created; the class holds only constants.
     */
    private VehicleCheckListItemContract() { }

    public static final String TABLE_NAME = "VehicleCheckListItem";

    /**
     * COLUMN DEFINITION
     */
    public static class VehicleCheckListItemEntry implements BaseColumns {
        /**
         * Holds the parent row's _ID from VehicleCheckList; the foreign key in CREATE_TABLE is
         * declared on this column.
         */
        public static final String COLUMN_NAME_CHECKLISTID = "CheckListId";
        /**
         * This is a separate column from the row's own autoincrement _ID.
         */
        public static final String COLUMN_NAME_ITEMID = "ItemID";
        public static final String COLUMN_NAME_ITEMTYPE = "ItemType";
        public static final String COLUMN_NAME_ITEMNAME = "ItemName";
        /**
         * Critical, PassSet and Pass are declared BOOLEAN and stored as SQLite integers.
         */
        public static final String COLUMN_NAME_CRITICAL = "Critical";
        public static final String COLUMN_NAME_PASSSET = "PassSet";
        public static final String COLUMN_NAME_PASS = "Pass";
        public static final String COLUMN_NAME_NOTES = "Notes";
        public static final String COLUMN_NAME_IMAGE = "Image";
        public static final String COLUMN_NAME_VISIBILITYDEPENDSON = "VisibilityDependsOn";
        public static final String COLUMN_NAME_ENABLEDDEPENDSON = "EnabledDependsOn";
    }

    /**
     * CREATE TABLE
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    VehicleCheckListItemEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_CHECKLISTID + " INTEGER, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_ITEMID + " INTEGER, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_ITEMTYPE + " TEXT, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_ITEMNAME + " TEXT, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_CRITICAL + " BOOLEAN, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_PASSSET + " BOOLEAN, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_PASS + " BOOLEAN, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_NOTES + " TEXT, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_IMAGE + " TEXT, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_VISIBILITYDEPENDSON + " INTEGER, " +
                    VehicleCheckListItemEntry.COLUMN_NAME_ENABLEDDEPENDSON + " INTEGER, " +
                    "FOREIGN KEY (" + VehicleCheckListItemEntry.COLUMN_NAME_CHECKLISTID + ") REFERENCES " +
                    VehicleCheckListContract.TABLE_NAME + "(" + VehicleCheckListContract.VehicleCheckListEntry._ID + ") " +
                    " ON DELETE CASCADE )";

    /**
     * DELETE TABLE
     */
    public static final String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

}
