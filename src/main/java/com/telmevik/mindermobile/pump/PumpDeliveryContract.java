/*
 * Defines the SQLite schema for locally stored pump deliveries: the table name, create and drop
 * statements, and the DeliveryEntry column-name constants that CREATE_TABLE is built from. Code
 * that reads or writes rows must use these same constants. The delivery row records the job's
 * times, two customer signatories with location and sent-to-server flags, the driver's signature
 * and notes photo, cash pricing, and synchronisation flags. DeliveryId is UNIQUE and is the column
 * that the additional-item table's foreign key references.
 */
package com.telmevik.mindermobile.pump;

import android.provider.BaseColumns;

final class PumpDeliveryContract
{
    static final String TABLE_NAME = "PumpDelivery";
    /**
     * SQLite maps the declared types by affinity. DATETIME and BOOLEAN contain none of INT, TEXT
     * or REAL, so they get NUMERIC affinity, while INT and INTEGER get INTEGER. Only
     * PendingWriteToServer and Paused have defaults, both 0; the other columns default to NULL.
     */
    static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DeliveryEntry.COLUMN_NAME_REGISTRATION + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYID + " INTEGER UNIQUE, " +
            DeliveryEntry.COLUMN_NAME_TICKETID + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYDATE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYNUMBER + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_STATUS + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_MIXDESCRIPTION + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_QUANTITY_REQUESTED + " REAL, " +
            DeliveryEntry.COLUMN_NAME_QUANTITY_PUMPED + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITENAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITEADDRESS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITEPOSTCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITELONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITELATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITECONTACTNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITECONTACTNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITENOTES + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_TIMESTARTJOB + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMEARRIVEDONSITE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMELEFTSITE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURENAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURESENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURELATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURELONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURENAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURESENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURELATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURELONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_DRIVERSIGNATURE + " TEXT," +
            DeliveryEntry.COLUMN_NAME_DRIVERSIGNATURESENTTOSERVER + " BOOLEAN," +
            DeliveryEntry.COLUMN_NAME_EXTERNALTICKETREFERENCE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERREF + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CASHPRICENET + " REAL, " +
            DeliveryEntry.COLUMN_NAME_CASHPRICEGROSS + " REAL, " +
            DeliveryEntry.COLUMN_NAME_CASHCUSTOMERTYPE + " INT, " +
            DeliveryEntry.COLUMN_NAME_FREEWAITTIME + " INTEGER," +
            DeliveryEntry.COLUMN_NAME_SITEOPENINGTIME + " DATETIME," +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTES + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PENDINGWRITETOSERVER + " INT DEFAULT 0, " + // 0 = false, 1 = true
            DeliveryEntry.COLUMN_NAME_PAUSED + " BOOLEAN DEFAULT 0, " + // 0 = false, 1 = true
            DeliveryEntry.COLUMN_NAME_ROWVERSION + " INTEGER" +
        " )";

    /**
     * IF EXISTS makes dropping a missing table a no-op, so it can run before CREATE_TABLE when the
     * table is rebuilt.
     */
    public static final String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * The private constructor prevents instances, since the class only holds schema constants.
     */
    private PumpDeliveryContract()
    {
    }


    /**
     * Inherits _ID from BaseColumns, which equals the literal "_id" autoincrement key in
     * CREATE_TABLE.
     */
    static class DeliveryEntry implements BaseColumns
    {
        static final String COLUMN_NAME_REGISTRATION = "Registration";
        static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        static final String COLUMN_NAME_PRODUCTNAME = "ProductName"; // e.g. C35 Standard
        /**
         * Declared UNIQUE, so a plain insert of an already stored DeliveryId fails. It is also the
         * parent key for PumpDeliveryAdditionalItem rows.
         */
        static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        static final String COLUMN_NAME_TICKETID = "TicketId";
        static final String COLUMN_NAME_DELIVERYDATE = "DeliveryDate";
        static final String COLUMN_NAME_DELIVERYNUMBER = "DeliveryNumber";
        /**
         * Stored as an INTEGER.
         */
        static final String COLUMN_NAME_STATUS = "Status";
        static final String COLUMN_NAME_MIXDESCRIPTION = "MixDescription";
        /**
         * Requested and pumped quantities are separate REAL columns, so a delivery can record a
         * pumped amount that differs from the order.
         */
        static final String COLUMN_NAME_QUANTITY_REQUESTED = "QuantityRequested";
        static final String COLUMN_NAME_QUANTITY_PUMPED = "QuantityPumped";
        static final String COLUMN_NAME_SITENAME = "SiteName";
        static final String COLUMN_NAME_SITEADDRESS = "SiteAddress";
        static final String COLUMN_NAME_SITEPOSTCODE = "SitePostcode";
        static final String COLUMN_NAME_SITELONGITUDE = "SiteLongitude";
        static final String COLUMN_NAME_SITELATITUDE = "SiteLatitude";
        static final String COLUMN_NAME_SITECONTACTNAME = "SiteContactName";
        static final String COLUMN_NAME_SITECONTACTNUMBER = "SiteContactNumber";
        static final String COLUMN_NAME_SITENOTES = "SiteNotes";
        /**
         * The three job timestamps share DATETIME, hence NUMERIC, affinity.
         */
        static final String COLUMN_NAME_TIMESTARTJOB = "TimeStartJob";
        static final String COLUMN_NAME_TIMEARRIVEDONSITE = "TimeArrivedOnSite";
        static final String COLUMN_NAME_TIMELEFTSITE = "TimeLeftSite";
        /**
         * Name, signature, sent flag and latitude/longitude form one set for the first site
         * signatory.
         */
        static final String COLUMN_NAME_SITESIGNATURENAME = "SiteSignatureName";
        static final String COLUMN_NAME_SITESIGNATURE = "SiteSignature";
        static final String COLUMN_NAME_SITESIGNATURESENTTOSERVER = "SiteSignatureSentToServer";
        static final String COLUMN_NAME_SITESIGNATURELATITUDE = "SiteSignatureLatitude";
        static final String COLUMN_NAME_SITESIGNATURELONGITUDE = "SiteSignatureLongitude";
        /**
         * Mirrors the first signatory's five columns for a second site signatory.
         */
        static final String COLUMN_NAME_SITE2SIGNATURENAME = "Site2SignatureName";
        static final String COLUMN_NAME_SITE2SIGNATURE = "Site2Signature";
        static final String COLUMN_NAME_SITE2SIGNATURESENTTOSERVER = "Site2SignatureSentToServer";
        static final String COLUMN_NAME_SITE2SIGNATURELATITUDE = "Site2SignatureLatitude";
        static final String COLUMN_NAME_SITE2SIGNATURELONGITUDE = "Site2SignatureLongitude";
        /**
         * The driver's signature has only a value and a sent flag, with no name or location
         * columns.
         */
        static final String COLUMN_NAME_DRIVERSIGNATURE = "DriverSignature";
        static final String COLUMN_NAME_DRIVERSIGNATURESENTTOSERVER = "DriverSignatureSentToServer";
        static final String COLUMN_NAME_EXTERNALTICKETREFERENCE = "ExternalTicketReference";
        static final String COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS = "CustomerTermsAndConditions";
        static final String COLUMN_NAME_CUSTOMERNAME = "CustomerName";
        static final String COLUMN_NAME_CUSTOMERREF = "CustomerRef";
        /**
         * Net and gross cash prices are stored as REAL. CashCustomerType is declared INT.
         */
        static final String COLUMN_NAME_CASHPRICENET = "CashPriceNet";
        static final String COLUMN_NAME_CASHPRICEGROSS = "CashPriceGross";
        static final String COLUMN_NAME_CASHCUSTOMERTYPE = "CashCustomerType";
        /**
         * PumpDeliveryData has a field of the same name that the signature dialog compares against
         * whole minutes, with 0 disabling the excess-wait warning.
         */
        static final String COLUMN_NAME_FREEWAITTIME = "FreeWaitTime";
        /**
         * The signature dialog reads only the hour and minute of the same-named field,
         * interpreting them in GMT.
         */
        static final String COLUMN_NAME_SITEOPENINGTIME = "SiteOpeningTime";
        static final String COLUMN_NAME_DRIVERNOTES = "DriverNotes";
        static final String COLUMN_NAME_DRIVERNOTESPHOTO = "DriverNotesPhoto";
        /**
         * Declared TEXT, unlike the BOOLEAN sent flags of the signature columns.
         */
        static final String COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER = "DriverNotesPhotoChecksumSentToServer";
        /**
         * Defaults to 0 in CREATE_TABLE, so new rows start as not pending.
         */
        static final String COLUMN_NAME_PENDINGWRITETOSERVER = "PendingWriteToServer"; // 0 = false, 1 = true
        /**
         * Declared BOOLEAN with default 0, giving NUMERIC affinity.
         */
        static final String COLUMN_NAME_PAUSED = "Paused"; // 0 = false, 1 = true
        /**
         * Declared INTEGER with no default, so it is NULL until written.
         */
        static final String COLUMN_NAME_ROWVERSION = "RowVersion";
    }


}
