/*
 * Defines the SQLite table of products a delivery may be changed to, one row per delivery and
 * product, with statements to create and drop it. Each row's DeliveryId refers to the delivery
 * table's unique DeliveryId. When foreign-key enforcement is on, deleting a delivery row also
 * deletes its rows here.
 */
package com.telmevik.mindermobile.quarryminder;

import android.provider.BaseColumns;

final class QuarryMinderDeliveryAvailChangeProductContract {
    private QuarryMinderDeliveryAvailChangeProductContract() {
    }

    static final String TABLE_NAME = "QuarryMinderDeliveryAvailChangeProduct";
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.COLUMN_NAME_DELIVERYID + " TEXT, " +
            Columns.COLUMN_NAME_PRODUCTID + " INTEGER, " +
            Columns.COLUMN_NAME_PRODUCTDESC + " TEXT, " +
            Columns.COLUMN_NAME_PRODUCTEWCCODE + " TEXT, " +
            "FOREIGN KEY (" + Columns.COLUMN_NAME_DELIVERYID +
            ") REFERENCES "+QuarryMinderDeliveryContract.TABLE_NAME+
            "("+QuarryMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DELIVERYID+") "+
            " ON DELETE CASCADE )";
    /**
     * Does nothing when the table does not exist.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    static class Columns implements BaseColumns{
        static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        static final String COLUMN_NAME_PRODUCTID = "ProductId";
        static final String COLUMN_NAME_PRODUCTDESC = "ProductDesc";
        static final String COLUMN_NAME_PRODUCTEWCCODE = "ProductEWCCode";
    }


}
