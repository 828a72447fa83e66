/*
 * Defines the SQLite schema for the safety check items of a pump delivery: the table name, the
 * CREATE and DROP statements, and the column names. Rows link to PumpDelivery through DeliveryId
 * with ON DELETE CASCADE, so deleting a delivery also deletes its check items when SQLite's
 * foreign key enforcement is turned on.
 */
package com.telmevik.mindermobile.pump;

import android.provider.BaseColumns;

final class PumpDeliverySafetyCheckItemContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private PumpDeliverySafetyCheckItemContract() {}

    static final String TABLE_NAME = "PumpDeliverySafetyCheckItem";
    /**
     * The _ID column comes from BaseColumns and serves as the autoincrement key. SQLite stores the
     * BOOLEAN Yes column with numeric affinity.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.COLUMN_NAME_DELIVERYID + " INTEGER, "
            + Columns.COLUMN_NAME_ITEM_ID + " INTEGER, "
            + Columns.COLUMN_NAME_CHECK_TYPE + " INTEGER,"
            + Columns.COLUMN_NAME_LEVEL + " INTEGER,"
            + Columns.COLUMN_NAME_ITEM_DESCRIPTION + " TEXT, "
            + Columns.COLUMN_NAME_YES + " BOOLEAN, "
            + "FOREIGN KEY ("+Columns.COLUMN_NAME_DELIVERYID+") REFERENCES PumpDelivery(DeliveryId)  ON DELETE CASCADE )";

    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + PumpDeliverySafetyCheckItemContract.TABLE_NAME;

    /* Inner class that defines the table contents */
    static class Columns implements BaseColumns {
        static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        static final String COLUMN_NAME_ITEM_ID = "ItemId";
        static final String COLUMN_NAME_CHECK_TYPE = "CheckType";
        static final String COLUMN_NAME_LEVEL = "Level";
        static final String COLUMN_NAME_ITEM_DESCRIPTION = "ItemDescription";
        static final String COLUMN_NAME_YES = "Yes";
    }
}
