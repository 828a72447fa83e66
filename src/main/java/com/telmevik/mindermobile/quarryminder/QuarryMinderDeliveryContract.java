/*
 * Defines the SQLite table that stores one row per delivery, as a create statement plus the column
 * names used to read and write it. CREATE_TABLE lists every DeliveryEntry column with its SQL
 * type, and DELETE_TABLE drops the table along with all its rows. The row key is the autoincrement
 * _id from BaseColumns, while DeliveryId is a separate unique column that the change-product
 * table's foreign key refers to. Columns without a DEFAULT read as NULL when an insert leaves them
 * out; only HasWeighbridge, PendingWriteToServer and Paused have defaults.
 */
package com.telmevik.mindermobile.quarryminder;

import android.provider.BaseColumns;

public final class QuarryMinderDeliveryContract {
    private QuarryMinderDeliveryContract() {
    }

    /**
     * The change-product table builds its REFERENCES clause from this constant and
     * DeliveryEntry.COLUMN_NAME_DELIVERYID, so both tables follow any change here.
     */
    public static final String TABLE_NAME = "QuarryMinderDelivery";
    //REAL = real number with decimal

    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            DeliveryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DeliveryEntry.COLUMN_NAME_REGISTRATION + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYID + " INTEGER UNIQUE, " +
            DeliveryEntry.COLUMN_NAME_TRUCKTYPE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_TRUCKVOLUME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_TICKETID + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYDATE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYNUMBER + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_STATUS + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_OWNQUARRY + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_PRODUCTID + " INT, " +
            DeliveryEntry.COLUMN_NAME_PRODUCTDESC + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PRODUCTEWCCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CHANGEDTOPRODUCTID + " INT, " +
            DeliveryEntry.COLUMN_NAME_MATERIALCHANGEPHOTO + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_MATERIALCHANGEPHOTOSENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYTYPE + " INT, " +
            DeliveryEntry.COLUMN_NAME_QUANTITY + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_QUANTITYTYPE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CONTRACTNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPADDRESS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPPOSTCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPLONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_PICKUPLATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_PICKUPCONTACTNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPCONTACTNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_PICKUPNOTES + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFADDRESS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFPOSTCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFLONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFLATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFCONTACTNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFCONTACTNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DROPOFFNOTES + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITEPERMITNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_WTSREF + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_ORIGDROPOFFNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_ORIGDROPOFFADDRESS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_ORIGDROPOFFPOSTCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_TIMEARRIVEDONSITE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMELEFTSITE + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMEARRIVEDQUARRY + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMELEFTQUARRY + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_TIMEREJECTEDLOAD + " DATETIME, " +
            DeliveryEntry.COLUMN_NAME_WEIGHBRIDGESIGNATURE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_WEIGHBRIDGESIGNATURESENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_CHECKEDLOAD + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURENAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURESENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURELATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITESIGNATURELONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_MANUALTICKET + " BOOLEAN," +
            DeliveryEntry.COLUMN_NAME_DRIVERSIGNATURE + " TEXT," +
            DeliveryEntry.COLUMN_NAME_DRIVERSIGNATURESENTTOSERVER + " BOOLEAN," +
            DeliveryEntry.COLUMN_NAME_TAREWEIGHT + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_GROSSWEIGHT + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_EXTERNALTICKETREFERENCE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERNAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERREF + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_HAULIER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_WCNUMBER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERSICCODE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CASHPRICENET + " REAL, " +
            DeliveryEntry.COLUMN_NAME_CASHPRICEGROSS + " REAL, " +
            DeliveryEntry.COLUMN_NAME_DELIVERYNOTEHEADERIMAGE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_TICKETFOOTERTEXT + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURENAME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURESENTTOSERVER + " BOOLEAN, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURELATITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_SITE2SIGNATURELONGITUDE + " REAL, " +
            DeliveryEntry.COLUMN_NAME_LANDFILLREFERENCE + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_CASHCUSTOMERTYPE + " INT, " +
            DeliveryEntry.COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS_RETURNEDLOAD + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_RETURNEDLOAD + " BOOLEAN," +
            DeliveryEntry.COLUMN_NAME_REFUSEDTOSIGNRETURNEDLOAD + " BOOLEAN," +
            DeliveryEntry.COLUMN_NAME_FREEWAITTIME + " INTEGER," +
            DeliveryEntry.COLUMN_NAME_SITEOPENINGTIME + " DATETIME," +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTES + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_REQUESTEDTIME + " TEXT, " +
            DeliveryEntry.COLUMN_NAME_RUNNUMBER + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_SKIPJOBTYPEID + " INTEGER, " +
            DeliveryEntry.COLUMN_NAME_HASWEIGHBRIDGE + " BOOLEAN DEFAULT 1, " +
            DeliveryEntry.COLUMN_NAME_PENDINGWRITETOSERVER + " INT DEFAULT 0, " +
            DeliveryEntry.COLUMN_NAME_PAUSED + " BOOLEAN DEFAULT 0, " +
            DeliveryEntry.COLUMN_NAME_ROWVERSION + " INTEGER )";
    /**
     * IF EXISTS makes this a no-op when the table is missing. When the table is present, dropping
     * it removes every stored delivery.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;


    /**
     * Implementing BaseColumns supplies _ID ("_id"), which CREATE_TABLE uses as the AUTOINCREMENT
     * primary key, so SQLite does not reuse ids of deleted rows. The order of these constants has
     * no effect, since CREATE_TABLE names each one explicitly.
     */
    public static class DeliveryEntry implements BaseColumns {
        public static final String COLUMN_NAME_REGISTRATION = "Registration";
        public static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        public static final String COLUMN_NAME_PRODUCTNAME = "ProductName";
        /**
         * Declared INTEGER UNIQUE, so inserting a second row with the same DeliveryId violates the
         * constraint. This uniqueness is also what lets the change-product table's foreign key
         * reference it.
         */
        public static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
        public static final String COLUMN_NAME_TRUCKTYPE = "TruckType";
        public static final String COLUMN_NAME_TRUCKVOLUME = "TruckVolume";
        public static final String COLUMN_NAME_TICKETID = "TicketId";
        /**
         * Declared DATETIME, which SQLite gives NUMERIC affinity rather than a date type, so the
         * stored form is whatever the inserting code writes.
         */
        public static final String COLUMN_NAME_DELIVERYDATE = "DeliveryDate";
        public static final String COLUMN_NAME_DELIVERYNUMBER = "DeliveryNumber";
        public static final String COLUMN_NAME_STATUS = "Status";
        /**
         * SQLite has no separate boolean type, so this and the other BOOLEAN columns hold numbers
         * with NUMERIC affinity.
         */
        public static final String COLUMN_NAME_OWNQUARRY = "OwnQuarry";
        /**
         * Declared INT, which SQLite treats the same as INTEGER; ChangedToProductId, DeliveryType,
         * CashCustType and PendingWriteToServer use INT as well.
         */
        public static final String COLUMN_NAME_PRODUCTID = "ProductId";
        public static final String COLUMN_NAME_PRODUCTDESC = "ProductDesc";
        public static final String COLUMN_NAME_PRODUCTEWCCODE = "ProductEWCCode";
        /**
         * INT with no default, so it is NULL until written.
         */
        public static final String COLUMN_NAME_CHANGEDTOPRODUCTID = "ChangedToProductId";
        /**
         * A TEXT column; the next constant names its separate BOOLEAN sent-to-server flag.
         */
        public static final String COLUMN_NAME_MATERIALCHANGEPHOTO = "MaterialChangePhoto";
        public static final String COLUMN_NAME_MATERIALCHANGEPHOTOSENTTOSERVER = "MaterialChangePhotoSentToServer";
        public static final String COLUMN_NAME_DELIVERYTYPE = "DeliveryType";
        public static final String COLUMN_NAME_QUANTITY = "Quantity";
        public static final String COLUMN_NAME_QUANTITYTYPE = "QuantityType";
        public static final String COLUMN_NAME_CONTRACTNUMBER = "ContractNumber";
        public static final String COLUMN_NAME_PICKUPNAME = "PickupName";
        public static final String COLUMN_NAME_PICKUPADDRESS = "PickupAddress";
        public static final String COLUMN_NAME_PICKUPPOSTCODE = "PickupPostcode";
        /**
         * Pickup and dropoff coordinates are REAL, like both signature positions; the other pickup
         * and dropoff fields are TEXT.
         */
        public static final String COLUMN_NAME_PICKUPLONGITUDE = "PickupLongitude";
        public static final String COLUMN_NAME_PICKUPLATITUDE = "PickupLatitude";
        public static final String COLUMN_NAME_PICKUPCONTACTNAME = "PickupContactName";
        public static final String COLUMN_NAME_PICKUPCONTACTNUMBER = "PickupContactNumber";
        public static final String COLUMN_NAME_PICKUPNOTES = "PickupNotes";
        public static final String COLUMN_NAME_DROPOFFNAME = "DropoffName";
        public static final String COLUMN_NAME_DROPOFFADDRESS = "DropoffAddress";
        public static final String COLUMN_NAME_DROPOFFPOSTCODE = "DropoffPostcode";
        public static final String COLUMN_NAME_DROPOFFLONGITUDE = "DropoffLongitude";
        public static final String COLUMN_NAME_DROPOFFLATITUDE = "DropoffLatitude";
        public static final String COLUMN_NAME_DROPOFFCONTACTNAME = "DropoffContactName";
        public static final String COLUMN_NAME_DROPOFFCONTACTNUMBER = "DropoffContactNumber";
        public static final String COLUMN_NAME_DROPOFFNOTES = "DropoffNotes";
        public static final String COLUMN_NAME_SITEPERMITNUMBER = "SitePermitNumber";
        public static final String COLUMN_NAME_WTSREF = "WTSRef";
        /**
         * The three OrigDropOff columns are TEXT and sit alongside the dropoff name, address and
         * postcode columns.
         */
        public static final String COLUMN_NAME_ORIGDROPOFFNAME = "OrigDropOffName";
        public static final String COLUMN_NAME_ORIGDROPOFFADDRESS = "OrigDropOffAddress";
        /**
         * Capitalised as "OrigDropOffPostCode", unlike "DropoffPostcode"; SQLite matches column
         * names regardless of case.
         */
        public static final String COLUMN_NAME_ORIGDROPOFFPOSTCODE = "OrigDropOffPostCode";
        /**
         * The five arrival, departure and rejection times are DATETIME columns, like DeliveryDate
         * and SiteOpeningTime.
         */
        public static final String COLUMN_NAME_TIMEARRIVEDONSITE = "TimeArrivedOnSite";
        public static final String COLUMN_NAME_TIMELEFTSITE = "TimeLeftSite";
        public static final String COLUMN_NAME_TIMEARRIVEDQUARRY = "TimeArrivedQuarry";
        public static final String COLUMN_NAME_TIMELEFTQUARRY = "TimeLeftQuarry";
        public static final String COLUMN_NAME_TIMEREJECTEDLOAD = "TimeRejectedLoad";
        /**
         * The weighbridge, site, second-site and driver signatures are each a TEXT column with a
         * matching BOOLEAN SentToServer column.
         */
        public static final String COLUMN_NAME_WEIGHBRIDGESIGNATURE = "WeighbridgeSignature";
        public static final String COLUMN_NAME_WEIGHBRIDGESIGNATURESENTTOSERVER = "WeighbridgeSignatureSentToServer";
        public static final String COLUMN_NAME_CHECKEDLOAD = "CheckedLoad";
        public static final String COLUMN_NAME_SITESIGNATURENAME = "SiteSignatureName";
        public static final String COLUMN_NAME_SITESIGNATURE = "SiteSignature";
        public static final String COLUMN_NAME_SITESIGNATURESENTTOSERVER = "SiteSignatureSentToServer";
        /**
         * The site signature position is stored as two REAL columns; the Site2 columns repeat this
         * layout.
         */
        public static final String COLUMN_NAME_SITESIGNATURELATITUDE = "SiteSignatureLatitude";
        public static final String COLUMN_NAME_SITESIGNATURELONGITUDE = "SiteSignatureLongitude";
        public static final String COLUMN_NAME_MANUALTICKET = "ManualTicket";
        public static final String COLUMN_NAME_DRIVERSIGNATURE = "DriverSignature";
        public static final String COLUMN_NAME_DRIVERSIGNATURESENTTOSERVER = "DriverSignatureSentToServer";
        /**
         * Tare and gross weights are INTEGER columns with no default.
         */
        public static final String COLUMN_NAME_TAREWEIGHT = "TareWeight";
        public static final String COLUMN_NAME_GROSSWEIGHT = "GrossWeight";
        public static final String COLUMN_NAME_EXTERNALTICKETREFERENCE = "ExternalTicketReference";
        public static final String COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS = "CustomerTermsAndConditions";
        public static final String COLUMN_NAME_CUSTOMERNAME = "CustomerName";
        public static final String COLUMN_NAME_CUSTOMERREF = "CustomerRef";
        public static final String COLUMN_NAME_HAULIER = "Haulier";
        public static final String COLUMN_NAME_WCNUMBER = "WCNumber";
        public static final String COLUMN_NAME_CUSTOMERSICCODE = "CustomerSicCode";
        /**
         * Declared before CashPriceNet but created after it in CREATE_TABLE; both are REAL.
         */
        public static final String COLUMN_NAME_CASHPRICEGROSS = "CashPriceGross";
        public static final String COLUMN_NAME_CASHPRICENET = "CashPriceNet";
        public static final String COLUMN_NAME_DELIVERYNOTEHEADERIMAGE = "DeliveryNoteHeaderImage";
        public static final String COLUMN_NAME_TICKETFOOTERTEXT = "TicketFooterText";
        public static final String COLUMN_NAME_SITE2SIGNATURENAME = "Site2SignatureName";
        public static final String COLUMN_NAME_SITE2SIGNATURE = "Site2Signature";
        public static final String COLUMN_NAME_SITE2SIGNATURESENTTOSERVER = "Site2SignatureSentToServer";
        public static final String COLUMN_NAME_SITE2SIGNATURELATITUDE = "Site2SignatureLatitude";
        public static final String COLUMN_NAME_SITE2SIGNATURELONGITUDE = "Site2SignatureLongitude";
        public static final String COLUMN_NAME_LANDFILLREFERENCE = "LandfillReference";
        /**
         * The column is spelled "CashCustType", shorter than the constant's name; it is an INT
         * column.
         */
        public static final String COLUMN_NAME_CASHCUSTOMERTYPE = "CashCustType";
        /**
         * A TEXT column separate from CustomerTermsAndConditions, holding the terms for returned
         * loads.
         */
        public static final String COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS_RETURNEDLOAD = "CustomerTermsAndConditionsReturnedLoad";
        /**
         * ReturnedLoad and RefusedToSignReturnedLoad are BOOLEAN columns with no default, so they
         * read as NULL until written.
         */
        public static final String COLUMN_NAME_RETURNEDLOAD = "ReturnedLoad";
        public static final String COLUMN_NAME_REFUSEDTOSIGNRETURNEDLOAD = "RefusedToSignReturnedLoad";
        /**
         * INTEGER with no default, so it is NULL until written.
         */
        public static final String COLUMN_NAME_FREEWAITTIME = "FreeWaitTime";
        public static final String COLUMN_NAME_SITEOPENINGTIME = "SiteOpeningTime";
        public static final String COLUMN_NAME_DRIVERNOTES = "DriverNotes";
        public static final String COLUMN_NAME_DRIVERNOTESPHOTO = "DriverNotesPhoto";
        /**
         * Unlike the other SentToServer columns, this one is TEXT rather than BOOLEAN, so it holds
         * a string instead of a flag.
         */
        public static final String COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER = "DriverNotesPhotoChecksumSentToServer";
        /**
         * Stored as TEXT, not DATETIME like the other time columns.
         */
        public static final String COLUMN_NAME_REQUESTEDTIME = "RequestedTime";
        public static final String COLUMN_NAME_RUNNUMBER = "RunNumber";
        public static final String COLUMN_NAME_SKIPJOBTYPEID = "SkipJobTypeId";
        /**
         * Created as BOOLEAN DEFAULT 1, so a row inserted without this column reads as having a
         * weighbridge.
         */
        public static final String COLUMN_NAME_HASWEIGHBRIDGE = "HasWeighbridge";
        /**
         * The last column in CREATE_TABLE, INTEGER with no default.
         */
        public static final String COLUMN_NAME_ROWVERSION = "RowVersion";
        /**
         * INT DEFAULT 0, so new rows start at 0 unless the insert sets a value.
         */
        public static final String COLUMN_NAME_PENDINGWRITETOSERVER = "PendingWriteToServer";
        /**
         * BOOLEAN DEFAULT 0, so new rows read as 0 unless the insert sets a value.
         */
        public static final String COLUMN_NAME_PAUSED = "Paused";
    }


}
