/*
 * Holds the SQLite schema for locally stored delivery updates: the column-name constants, the
 * table name, and the CREATE and DROP statements built from them. The nested entry class inherits
 * the _ID column from BaseColumns. CREATE_TABLE concatenates the constants into one statement, so
 * the code that creates the table and the code that reads or writes rows share the same names.
 * Running DELETE_TABLE and then CREATE_TABLE yields an empty table with the current columns.
 */
package com.telmevik.mindermobile.readyminder;

import android.provider.BaseColumns;

/**
 * Defines the table and column names of the readyminder delivery update storage table
 * in the phone.
 */
public final class ReadyMinderDeliveryUpdateContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private ReadyMinderDeliveryUpdateContract() {}

    /* Inner class that defines the readyminder delivery table contents */
    public static class DeliveryUpdateEntry implements BaseColumns {
        /**
         * The values are the literal SQL column names. Renaming one here changes new tables, but a
         * database created earlier keeps the old column, so queries built from the new constant
         * would name a column it does not have.
         */
        public static final String COLUMN_NAME_SCHEDULEID = "ScheduleId";
        public static final String COLUMN_NAME_NAMESIGNATUREHEALTHANDSAFETY = "NameSignatureHealthAndSafety";
        public static final String COLUMN_NAME_NAMESIGNATUREDELIVERY = "NameSignatureDelivery";
        public static final String COLUMN_NAME_NAMESIGNATUREREJECTED = "NameSignatureRejected";
        public static final String COLUMN_NAME_SIGNATUREHEALTHANDSAFETY = "SignatureHealthAndSafety";
        public static final String COLUMN_NAME_SIGNATUREDELIVERY = "SignatureDelivery";
        public static final String COLUMN_NAME_SIGNATUREREJECTED = "SignatureRejected";
        /**
         * These are REAL columns, matching the double fields that hold the signing position.
         */
        public static final String COLUMN_NAME_SITESIGNATURELATITUDE = "SiteSignatureLatitude";
        public static final String COLUMN_NAME_SITESIGNATURELONGITUDE = "SiteSignatureLongitude";
        public static final String COLUMN_NAME_WATERADDEDLITRES = "WaterAddedLitres";
        public static final String COLUMN_NAME_WATERADDEDAUTHORISED = "WaterAddedAuthorised";
        public static final String COLUMN_NAME_RETURNEDCONCRETECUM = "ReturnedConcreteCum";
        /**
         * The DATETIME columns hold the trip's timestamps. SQLite has no native date type, so the
         * declared type only sets affinity, and the stored form depends on how rows are written.
         */
        public static final String COLUMN_NAME_TIMEBATCHED = "TimeBatched";
        public static final String COLUMN_NAME_TIMELEFTPLANT = "TimeLeftPlant";
        public static final String COLUMN_NAME_TIMEARRIVEDONSITE = "TimeArrivedOnSite";
        public static final String COLUMN_NAME_TIMEBEGINUNLOAD = "TimeBeginUnload";
        public static final String COLUMN_NAME_TIMEENDUNLOAD = "TimeEndUnload";
        public static final String COLUMN_NAME_TIMELEFTSITE = "TimeLeftSite";
        public static final String COLUMN_NAME_TIMEARRIVEDPLANT = "TimeArrivedPlant";
        public static final String COLUMN_NAME_TIMEREJECTEDBYCLIENT = "TimeRejectedByClient";
        /**
         * The column is VehicleRegistration, while the matching field in ReadyMinderDeliveryUpdate
         * is Registration. Code that maps fields to columns cannot pair these two by name alone.
         */
        public static final String COLUMN_NAME_VEHICLEREGISRATION = "VehicleRegistration";
        public static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        public static final String COLUMN_NAME_PRODUCTNAME = "ProductName";
        /**
         * This column has no counterpart among ReadyMinderDeliveryUpdate's fields.
         */
        public static final String COLUMN_NAME_ISPAUSED = "IsPaused";
        public static final String COLUMN_NAME_CONEREADING = "ConeReading";
        public static final String COLUMN_NAME_PRODUCTTYPE = "ProductType";
        public static final String COLUMN_NAME_TUBSDELIVERED = "TubsDelivered";

        /**
         * SQLite has no boolean storage class, so a BOOLEAN column takes numeric affinity and its
         * values are kept as numbers.
         */
        public static final String COLUMN_NAME_DRIVERSIGNEDFORDELIVERY = "DriverSignedForDelivery"; // This is a boolean
        public static final String COLUMN_NAME_DRIVERNOTES = "DriverNotes"; // Stored as text
        public static final String COLUMN_NAME_DRIVERNOTESPHOTO = "DriverNotesPhoto";
        public static final String COLUMN_NAME_DRIVERNOTESPHOTOCHECKSUM = "DriverNotesPhotoChecksum";
        public static final String COLUMN_NAME_SLIPNUMBER = "SlipNumber"; // Stored as text
    }

    /**
     * Package-private, as are the two statements below, so only code in this package can create or
     * drop the table.
     */
    static final String TABLE_NAME = "ReadyMinderDeliveryUpdate";

    /**
     * Each column is appended in the order of the constants, with a trailing comma, except
     * SlipNumber, which closes the list. A new column needs its constant and a line here placed
     * before that last one, with the comma kept off the final column. _ID resolves to BaseColumns'
     * _id, an auto-incrementing primary key, so ScheduleId is not unique and several rows may
     * share one schedule.
     */
    static final String CREATE_TABLE = "CREATE TABLE " +
            ReadyMinderDeliveryUpdateContract.TABLE_NAME + " ( " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SCHEDULEID + " INTEGER, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_NAMESIGNATUREHEALTHANDSAFETY + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_NAMESIGNATUREDELIVERY + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_NAMESIGNATUREREJECTED + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SIGNATUREHEALTHANDSAFETY + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SIGNATUREDELIVERY + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SIGNATUREREJECTED + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SITESIGNATURELATITUDE + " REAL, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SITESIGNATURELONGITUDE + " REAL, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_WATERADDEDLITRES + " REAL, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_WATERADDEDAUTHORISED + " BOOLEAN, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_RETURNEDCONCRETECUM + " REAL, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEBATCHED + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMELEFTPLANT + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEARRIVEDONSITE + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEBEGINUNLOAD + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEENDUNLOAD + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMELEFTSITE + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEARRIVEDPLANT + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TIMEREJECTEDBYCLIENT + " DATETIME, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_VEHICLEREGISRATION + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_ISPAUSED + " BOOLEAN, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_CONEREADING + " INTEGER, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_PRODUCTTYPE + " INTEGER, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_TUBSDELIVERED + " INTEGER, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_DRIVERSIGNEDFORDELIVERY + " BOOLEAN, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_DRIVERNOTES + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_DRIVERNOTESPHOTO + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_DRIVERNOTESPHOTOCHECKSUM + " TEXT, " +
            ReadyMinderDeliveryUpdateContract.DeliveryUpdateEntry.COLUMN_NAME_SLIPNUMBER + " TEXT " +
            ")";

    /**
     * IF EXISTS lets the drop succeed even when the table was never created, for example on a
     * fresh install.
     */
    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + ReadyMinderDeliveryUpdateContract.TABLE_NAME;
}
