/*
 * Defines the VehicleCheckList SQLite table: its name, its column-name constants and the CREATE
 * and DROP statements built from them, so schema and query code share one spelling. The
 * VehicleCheckListItem table's foreign key points at this table's _ID.
 */
package com.telmevik.mindermobile.core;

import android.provider.BaseColumns;

public final class VehicleCheckListContract {

    /**
     * A private constructor stops instances from being created; the class holds only constants.
     */
    private VehicleCheckListContract() { }

    /**
     * Also used by VehicleCheckListItemContract as the target of its CheckListId foreign key.
     */
    public static final String TABLE_NAME = "VehicleCheckList";

    /**
     * COLUMN DEFINITION
     */
    public static class VehicleCheckListEntry implements BaseColumns {
        /**
         * _ID comes from BaseColumns and is the autoincrement primary key in CREATE_TABLE. SQLite
         * gives the DATETIME and BOOLEAN declarations NUMERIC affinity, so values stored as
         * numbers come back as numbers.
         */
        public static final String COLUMN_NAME_DATEANDTIME = "DateAndTime";
        public static final String COLUMN_NAME_VEHICLEREGISTRATION = "VehicleRegistration";
        public static final String COLUMN_NAME_ODOMETERREADING = "OdometerReading";
        public static final String COLUMN_NAME_NOTES = "Notes";
        public static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        public static final String COLUMN_NAME_DRIVERSIGNATURE = "DriverSignature";
        public static final String COLUMN_NAME_PRODUCTNAME = "ProductName";
        /**
         * These two flags are stored as SQLite integers; Utils.getCursorBool treats only 1 as true
         * when reading such a column.
         */
        public static final String COLUMN_NAME_SAVEDEXCLUDINGIMAGES = "SavedExcludingImages";
        public static final String COLUMN_NAME_SAVEDFULLY = "SavedFully";
    }

    /**
     * CREATE TABLE
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " ( " +
            VehicleCheckListEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            VehicleCheckListEntry.COLUMN_NAME_DATEANDTIME + " DATETIME, " +
            VehicleCheckListEntry.COLUMN_NAME_VEHICLEREGISTRATION + " TEXT, " +
            VehicleCheckListEntry.COLUMN_NAME_ODOMETERREADING + " INTEGER, " +
            VehicleCheckListEntry.COLUMN_NAME_NOTES + " TEXT, " +
            VehicleCheckListEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
            VehicleCheckListEntry.COLUMN_NAME_DRIVERSIGNATURE + " TEXT, " +
            VehicleCheckListEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +
            VehicleCheckListEntry.COLUMN_NAME_SAVEDEXCLUDINGIMAGES + " BOOLEAN, " +
            VehicleCheckListEntry.COLUMN_NAME_SAVEDFULLY + " BOOLEAN )";

    /**
     * DELETE TABLE
     */
    public static final String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

}
