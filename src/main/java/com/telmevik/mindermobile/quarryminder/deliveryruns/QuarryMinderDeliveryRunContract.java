/*
 * Holds the SQL and column names for the SQLite table of delivery runs. Each run is identified by
 * vehicle registration, delivery date and run number, and carries an integer status.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.provider.BaseColumns;

public final class QuarryMinderDeliveryRunContract {

    private QuarryMinderDeliveryRunContract() {}

    public static final String TABLE_NAME = "QuarryMinderDeliveryRunData";
    /**
     * Because the key has three parts, one vehicle can have several runs on the same date as long
     * as each has a different RunNumber.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            Columns.COLUMN_NAME_VEHICLEREG + " TEXT, " +
            Columns.COLUMN_NAME_DELIVERYDATE + " DATETIME, " +
            Columns.COLUMN_NAME_DELIVERYRUNNUMBER + " INTEGER, " +
            Columns.COLUMN_NAME_STATUS + " INTEGER, " +
            "PRIMARY KEY (" +
            Columns.COLUMN_NAME_VEHICLEREG + ", " +
            Columns.COLUMN_NAME_DELIVERYDATE + ", " +
            Columns.COLUMN_NAME_DELIVERYRUNNUMBER + ") " +
            ")";
    /**
     * IF EXISTS lets the drop run safely before the table exists.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    // Inner class defines the table contents
    public static class Columns implements BaseColumns {
        public static final String COLUMN_NAME_VEHICLEREG = "VehicleReg";
        public static final String COLUMN_NAME_DELIVERYDATE = "DeliveryDate";
        /**
         * The column for this constant is named "RunNumber".
         */
        public static final String COLUMN_NAME_DELIVERYRUNNUMBER = "RunNumber";
        public static final String COLUMN_NAME_STATUS = "Status";
    }
}
