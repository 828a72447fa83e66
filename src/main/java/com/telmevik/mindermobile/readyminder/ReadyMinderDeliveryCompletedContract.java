/*
 * Holds the SQL and column names for a SQLite table whose rows each have an auto-assigned id, a
 * schedule id and a timestamp.
 */
package com.telmevik.mindermobile.readyminder;

import android.provider.BaseColumns;

public class ReadyMinderDeliveryCompletedContract {

    private ReadyMinderDeliveryCompletedContract() {}

    public static final String TABLE_NAME = "ReadyMinderDeliveryCompleted";
    /**
     * The _ID from BaseColumns is an AUTOINCREMENT primary key, so SQLite never reuses the id of a
     * deleted row.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            DeliveryCompletedEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
            DeliveryCompletedEntry.COLUMN_NAME_SCHEDULEID + " INTEGER, " +
            DeliveryCompletedEntry.COLUMN_NAME_TIMECOMPLETED + " DATETIME" +
            " )";
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    // Inner class defines the table contents
    public static class DeliveryCompletedEntry implements BaseColumns {
        public static final String COLUMN_NAME_SCHEDULEID = "ScheduleId";
        /**
         * The column behind COLUMN_NAME_TIMECOMPLETED is named "TimeCancelledAccepted", so queries
         * should refer to this constant.
         */
        public static final String COLUMN_NAME_TIMECOMPLETED = "TimeCancelledAccepted";
    }
}
