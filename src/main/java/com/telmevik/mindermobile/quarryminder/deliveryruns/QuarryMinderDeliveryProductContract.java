/*
 * Holds the SQL and column names for the SQLite table of product lines per delivery. CREATE_TABLE
 * is built from the Columns constants, so changing a constant renames that column in new schemas.
 * DELETE_TABLE drops the table.
 */
package com.telmevik.mindermobile.quarryminder.deliveryruns;

import android.provider.BaseColumns;

public final class QuarryMinderDeliveryProductContract {

    /**
     * The private constructor stops instances; only the static members are used.
     */
    private QuarryMinderDeliveryProductContract() {}

    public static final String TABLE_NAME = "QuarryMinderDeliveryProductData";
    /**
     * The composite primary key lets one product appear once per sub-delivery and job direction
     * within a delivery. Inserting a second row with the same four values fails. ON DELETE CASCADE
     * removes a delivery's product rows when that delivery row is deleted, but SQLite only does
     * this when foreign keys are enabled on the connection.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            Columns.COLUMN_NAME_DELIVERYID + " INTEGER, " +
            Columns.COLUMN_NAME_PRODUCTID + " INTEGER, " +
            Columns.COLUMN_NAME_PRODUCTDESC + " TEXT, " +
            Columns.COLUMN_NAME_QUANTITYTYPEDESC + " TEXT, " +
            Columns.COLUMN_NAME_REQUESTEDQTY + " INTEGER, " +
            Columns.COLUMN_NAME_ACTUALQTY + " INTEGER, " +
            Columns.COLUMN_NAME_JOBDIRECTIONID + " INTEGER, " +
            Columns.COLUMN_NAME_SUBDELIVERYID + " INTEGER, " +
            Columns.COLUMN_NAME_TICKETID + " INTEGER, " +
            Columns.COLUMN_NAME_IDENTIFIER + " TEXT, " +
            Columns.COLUMN_NAME_VALIDIDENTIFIERS + " TEXT, " +
            Columns.COLUMN_NAME_SKIPTYPETYPE + " INTEGER, " +
            Columns.COLUMN_NAME_SKIPTYPEID + " INTEGER, " +
            "CONSTRAINT PK_" + TABLE_NAME + " PRIMARY KEY (" +
            Columns.COLUMN_NAME_DELIVERYID + ", " +
            Columns.COLUMN_NAME_PRODUCTID + ", " +
            Columns.COLUMN_NAME_SUBDELIVERYID + ", " +
            Columns.COLUMN_NAME_JOBDIRECTIONID + " ) " +
            "FOREIGN KEY (" + Columns.COLUMN_NAME_DELIVERYID + ") " +
            "REFERENCES QuarryMinderDelivery(DeliveryId) " +
            " ON DELETE CASCADE " +
            ")";
    /**
     * IF EXISTS keeps the drop from failing when the table was never created.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    // Inner class defines the table contents
    public static class Columns implements BaseColumns {
        public static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        public static final String COLUMN_NAME_PRODUCTID = "ProductId";
        public static final String COLUMN_NAME_PRODUCTDESC = "ProductDesc";
        /**
         * The column stored under this constant is named "QuantityType".
         */
        public static final String COLUMN_NAME_QUANTITYTYPEDESC = "QuantityType";
        public static final String COLUMN_NAME_REQUESTEDQTY = "RequestedQty";
        public static final String COLUMN_NAME_ACTUALQTY = "ActualQty";
        public static final String COLUMN_NAME_JOBDIRECTIONID = "JobDirectionId";
        public static final String COLUMN_NAME_SUBDELIVERYID = "SubDeliveryId";
        public static final String COLUMN_NAME_TICKETID = "TicketId";
        public static final String COLUMN_NAME_IDENTIFIER = "Identifier";
        public static final String COLUMN_NAME_VALIDIDENTIFIERS = "ValidIdentifiers";
        /**
         * These two columns share their names with the fields SkipTypeType and SkipTypeId of
         * SkipIdentifierData.
         */
        public static final String COLUMN_NAME_SKIPTYPETYPE = "SkipTypeType";
        public static final String COLUMN_NAME_SKIPTYPEID = "SkipTypeId";
    }
}
