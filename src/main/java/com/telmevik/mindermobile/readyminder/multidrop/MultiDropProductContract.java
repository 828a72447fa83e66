/*
 * SQLite schema for the multi-drop product table. It has one row per product per multi-drop, keyed
 * by vehicle registration, driver name, product name, schedule id and product id. The first four
 * of those columns reference the ReadyMinderMultiDrop table, so deleting a multi-drop row also
 * deletes its products. CREATE_TABLE and DELETE_TABLE are the statements used to build and drop
 * it.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.provider.BaseColumns;

public final class MultiDropProductContract {
    /**
     * All product attribute columns are TEXT apart from the ScheduleId and ProductId keys.
     * TABLE_NAME is a compile-time constant, so it is inlined here even though it is declared
     * below.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + MultiDropProductContract.TABLE_NAME +
                    " ( " +
                    MultiDropProductEntry.COLUMN_NAME_VEHICLEREGISTRATION + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_SCHEDULEID + " INTEGER, " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTID + " INTEGER, " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTDESCRIPTION + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_AGGREGATETYPE + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_AGGREGATESIZE + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_CEMENTTYPE + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_MIXTYPE + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_GRADE + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_SLUMPCLASS + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_SLUMP + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_MCC + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_CUSTCEMENTCONTENT + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_MAXWCR + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_DESIGNCHEMICAL + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_ADMIX1 + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_ADMIX2 + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_ADMIX3 + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_ADMIX4 + " TEXT, " +
                    MultiDropProductEntry.COLUMN_NAME_COLOUR + " TEXT, " +
                    "PRIMARY KEY (" +
                    MultiDropProductEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", " +
                    MultiDropProductEntry.COLUMN_NAME_DRIVERNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_SCHEDULEID + ", " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTID + ") " +
                    "FOREIGN KEY (" +
                    MultiDropProductEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", " +
                    MultiDropProductEntry.COLUMN_NAME_DRIVERNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_SCHEDULEID + ") " +
                    "REFERENCES " + "ReadyMinderMultiDrop" + "(" +
                    MultiDropProductEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", " +
                    MultiDropProductEntry.COLUMN_NAME_DRIVERNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_PRODUCTNAME + ", " +
                    MultiDropProductEntry.COLUMN_NAME_SCHEDULEID + ") " +
                    " ON DELETE CASCADE" +
                    " )";
    /**
     * IF EXISTS lets this run safely whether or not the table has been created yet.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + MultiDropProductContract.TABLE_NAME;

    public static final String TABLE_NAME = "ReadyMinderMultiDropProduct";

    /**
     * Private constructor because the class only holds constants.
     */
    private MultiDropProductContract() {
    }

    /**
     * Column names for the table. Implementing BaseColumns also brings in the standard _ID and
     * _COUNT names.
     */
    public static class MultiDropProductEntry implements BaseColumns {
        static final String COLUMN_NAME_VEHICLEREGISTRATION = "VehicleRegistration";
        static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        static final String COLUMN_NAME_PRODUCTNAME = "ProductName";
        static final String COLUMN_NAME_SCHEDULEID = "ScheduleId";
        static final String COLUMN_NAME_PRODUCTID = "ProductId";
        static final String COLUMN_NAME_PRODUCTDESCRIPTION = "ProductDescription";
        static final String COLUMN_NAME_AGGREGATETYPE = "AggregateType";
        static final String COLUMN_NAME_AGGREGATESIZE = "AggregateSize";
        static final String COLUMN_NAME_CEMENTTYPE = "CementType";
        static final String COLUMN_NAME_MIXTYPE = "MixType";
        static final String COLUMN_NAME_GRADE = "Grade";
        static final String COLUMN_NAME_SLUMPCLASS = "SlumpClass";
        static final String COLUMN_NAME_SLUMP = "Slump";
        static final String COLUMN_NAME_MCC = "Mcc";
        static final String COLUMN_NAME_CUSTCEMENTCONTENT = "CustCementContent";
        static final String COLUMN_NAME_MAXWCR = "MaxWcr";
        public static final String COLUMN_NAME_DESIGNCHEMICAL = "DesignChemical";
        static final String COLUMN_NAME_ADMIX1 = "Admix1";
        static final String COLUMN_NAME_ADMIX2 = "Admix2";
        public static final String COLUMN_NAME_ADMIX3 = "Admix3";
        public static final String COLUMN_NAME_ADMIX4 = "Admix4";
        static final String COLUMN_NAME_COLOUR = "Colour";
    }
}
