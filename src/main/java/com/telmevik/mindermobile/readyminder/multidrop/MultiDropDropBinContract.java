/*
 * Defines the SQLite table that stores the bin lines of a multi-drop delivery: its name, column
 * names, and the statements that create and drop it. Each row is keyed by vehicle registration,
 * driver, product, schedule, drop and bin, and the first five of these point at a row of the
 * ReadyMinderDelivery table.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.provider.BaseColumns;

public final class MultiDropDropBinContract
{
    /**
     * Private so that the class serves only as a holder of constants and is never instantiated.
     */
    private MultiDropDropBinContract()
    {
    }

    public static final String TABLE_NAME = "ReadyMinderMultiDropDropBin";

    /* Inner class that defines the table contents */
    public static class MultiDropDropBinEntry implements BaseColumns
    {
        static final String COLUMN_NAME_VEHICLEREGISTRATION = "VehicleRegistration";
        static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        static final String COLUMN_NAME_PRODUCTNAME = "ProductName";
        static final String COLUMN_NAME_SCHEDULEID = "ScheduleId";
        static final String COLUMN_NAME_DROPID = "DropId";
        static final String COLUMN_NAME_BINID = "BinId";
        static final String COLUMN_NAME_BINNUMBER = "BinNumber";
        static final String COLUMN_NAME_REQUESTEDQTY = "RequestedQty";
        static final String COLUMN_NAME_ACTUALQTY = "ActualQty";
    }

    /**
     * Quantities are REAL so they can hold fractional amounts. The primary key adds BinId to the
     * five delivery columns, so one delivery holds one row per bin. ON DELETE CASCADE removes a
     * delivery's bin rows along with it when SQLite foreign-key enforcement is on.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + MultiDropDropBinContract.TABLE_NAME
            + " ( "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_VEHICLEREGISTRATION + " TEXT, "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_DRIVERNAME + " TEXT, "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, "
            + MultiDropDropBinEntry.COLUMN_NAME_SCHEDULEID + " INTEGER, "
            + MultiDropDropBinEntry.COLUMN_NAME_DROPID + " INTEGER, "
            + MultiDropDropBinEntry.COLUMN_NAME_BINID + " INTEGER, "
            + MultiDropDropBinEntry.COLUMN_NAME_BINNUMBER + " INTEGER, "
            + MultiDropDropBinEntry.COLUMN_NAME_REQUESTEDQTY + " REAL, "
            + MultiDropDropBinEntry.COLUMN_NAME_ACTUALQTY + " REAL, "
            + "PRIMARY KEY ( "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_DRIVERNAME + ", "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_PRODUCTNAME + ", "
            + MultiDropDropBinEntry.COLUMN_NAME_SCHEDULEID + ", "
            + MultiDropDropBinEntry.COLUMN_NAME_DROPID + ", "
            + MultiDropDropBinEntry.COLUMN_NAME_BINID
            + ") "
            + "FOREIGN KEY ( "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_DRIVERNAME + ", "
            + MultiDropDropBinContract.MultiDropDropBinEntry.COLUMN_NAME_PRODUCTNAME + ", "
            + MultiDropDropBinEntry.COLUMN_NAME_SCHEDULEID + ", "
            + MultiDropDropBinEntry.COLUMN_NAME_DROPID
            + ")"
            + " REFERENCES "
            + "ReadyMinderDelivery"
            + "("
            + "VehicleRegistration, "
            + "DriverName, "
            + "ProductName, "
            + "ScheduleId, "
            + "DropId"
            + ")"
            + " ON DELETE CASCADE"
            + " )";

    /**
     * IF EXISTS lets this run against a database that never had the table.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
