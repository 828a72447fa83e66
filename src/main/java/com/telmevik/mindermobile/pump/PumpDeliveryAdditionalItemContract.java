/*
 * Defines the SQLite table of extra line items for a pump delivery: its name, its create and drop
 * statements, and its column names. Each row points by DeliveryId at PumpDelivery's DeliveryId,
 * which that table declares UNIQUE. The cascade removes items with their delivery only while
 * SQLite foreign-key enforcement is on.
 */
package com.telmevik.mindermobile.pump;

import android.provider.BaseColumns;

final class PumpDeliveryAdditionalItemContract
{
    static final String TABLE_NAME = "PumpDeliveryAdditionalItem";
    static final String CREATE_TABLE =
                    "CREATE TABLE " + TABLE_NAME + " ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Columns.COLUMN_NAME_DELIVERYID + " INTEGER, " +
                    Columns.COLUMN_NAME_ITEM_DESCRIPTION + " TEXT, " +
                    "FOREIGN KEY (" + Columns.COLUMN_NAME_DELIVERYID + ") REFERENCES PumpDelivery(DeliveryId) "+
                    // Delete the additional items when the main delivery entry is deleted
                    " ON DELETE CASCADE " + ")";

    public static final String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * The private constructor prevents instances, since the class only holds constants.
     */
    private PumpDeliveryAdditionalItemContract()
    {
    }

    /**
     * Inherits _ID from BaseColumns, which matches the literal "_id" key in CREATE_TABLE.
     */
    static class Columns implements BaseColumns
    {
        static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        static final String COLUMN_NAME_ITEM_DESCRIPTION = "ItemDescription";
    }


}
