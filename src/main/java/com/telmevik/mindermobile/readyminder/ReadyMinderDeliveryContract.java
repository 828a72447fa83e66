/*
 * Defines the SQLite schema for a local table of delivery records. DeliveryEntry supplies the
 * column name strings that reading and writing code refer to, CREATE_TABLE builds the table
 * definition from those same strings, and DELETE_TABLE drops the table. Both SQL strings are made
 * only from compile-time constants, so their text is fixed and cannot change at run time. Each row
 * is identified by five columns taken together: vehicle registration, driver name, product name,
 * schedule id and drop id. Nothing here opens a database; the statements do something only when
 * they are executed against one.
 */
package com.telmevik.mindermobile.readyminder;

import android.provider.BaseColumns;

/**
 * Holds only static constants and the private constructor, so it is used by name and never
 * instantiated; being final also rules out subclasses.
 */
public final class ReadyMinderDeliveryContract
{
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private ReadyMinderDeliveryContract ()
    {
    }

    /* Inner class that defines the table contents */
    public static class DeliveryEntry implements BaseColumns
    {
        // Driver details
        public static final String COLUMN_NAME_VEHICLEREGISTRATION = "VehicleRegistration";
        /**
         * This column, together with VehicleRegistration above, ProductName below, ScheduleId and
         * DropId, forms the composite primary key. Two rows may share a driver name as long as at
         * least one of the other four key values differs.
         */
        public static final String COLUMN_NAME_DRIVERNAME = "DriverName";
        /**
         * ProductName is separate from the Product column further down; only ProductName is part
         * of the key.
         */
        public static final String COLUMN_NAME_PRODUCTNAME = "ProductName";

        // Delivery schedule details
        public static final String COLUMN_NAME_SCHEDULEID = "ScheduleId";
        public static final String COLUMN_NAME_COMPANYDETAILS = "CompanyDetails";
        public static final String COLUMN_NAME_TICKETNUM = "TicketNum";
        /**
         * TicketDate and ETA are declared DATETIME, which SQLite treats with NUMERIC affinity. A
         * value such as 20240 is stored as a number, while a date string that does not read as a
         * number stays text. All writers must therefore use one format for comparisons and ORDER
         * BY to sort these columns in time order.
         */
        public static final String COLUMN_NAME_TICKETDATE = "TicketDate";
        public static final String COLUMN_NAME_ETA = "ETA";
        /**
         * Declared INT, which gets the same integer affinity in SQLite as INTEGER.
         */
        public static final String COLUMN_NAME_STATUSID = "StatusId";
        /**
         * Declared BOOLEAN. SQLite has no separate boolean storage, so this column has NUMERIC
         * affinity and holds whatever number or text is written to it.
         */
        public static final String COLUMN_NAME_ISPAUSED = "IsPaused";
        public static final String COLUMN_NAME_PRODUCT = "Product";
        public static final String COLUMN_NAME_ITEMTYPE = "ItemType";
        public static final String COLUMN_NAME_TICKETNOTES = "TicketNotes";
        public static final String COLUMN_NAME_DELIVERYNOTES = "DeliveryNotes";
        public static final String COLUMN_NAME_SITEADDRESS = "SiteAddress";
        public static final String COLUMN_NAME_SITEPOSTCODE = "SitePostcode";
        public static final String COLUMN_NAME_SITECONTACT = "SiteContact";
        public static final String COLUMN_NAME_SITETELNUM = "SiteTelNum";
        /**
         * SiteLatitude and SiteLongitude are REAL, so an integer written here is stored as
         * floating point; for example, 51 is read back as 51.0.
         */
        public static final String COLUMN_NAME_SITELATITUDE = "SiteLatitude";
        public static final String COLUMN_NAME_SITELONGITUDE = "SiteLongitude";
        public static final String COLUMN_NAME_CUSTOMERACCOUNTCODE = "CustomerAccountCode";
        public static final String COLUMN_NAME_CUSTOMERACCOUNTNAME = "CustomerAccountName";
        public static final String COLUMN_NAME_CUSTOMERACCOUNTADDRESS = "CustomerAccountAddress";
        /**
         * Grade through Slump, and the MCC-to-AdMix4 group that follows, are all declared TEXT.
         * Any numeric-looking values in them are kept and compared as strings.
         */
        public static final String COLUMN_NAME_GRADE = "Grade";
        public static final String COLUMN_NAME_AGGREGATETYPE = "AggregateType";
        public static final String COLUMN_NAME_AGGREGATESIZE = "AggregateSize";
        public static final String COLUMN_NAME_CEMENTTYPE = "CementType";
        public static final String COLUMN_NAME_MIXTYPE = "MixType";
        public static final String COLUMN_NAME_SLUMPCLASS = "SlumpClass";
        public static final String COLUMN_NAME_SLUMP = "Slump";
        public static final String COLUMN_NAME_MCC = "MCC";
        public static final String COLUMN_NAME_CUSTCEMENTCONTENT = "CustCementContent";
        public static final String COLUMN_NAME_MAXWCR = "MaxWCR";
        public static final String COLUMN_NAME_DESIGNCHEMICAL = "DesignChemical";
        public static final String COLUMN_NAME_ADMIX1 = "AdMix1";
        public static final String COLUMN_NAME_ADMIX2 = "AdMix2";
        public static final String COLUMN_NAME_ADMIX3 = "AdMix3";
        public static final String COLUMN_NAME_ADMIX4 = "AdMix4";
        /**
         * The four quantity columns are declared TEXT, so SQL comparisons and sorting on them are
         * textual. For example, "10" sorts before "9", and a WHERE clause comparing against a
         * number behaves differently from one comparing against a string. Callers must convert the
         * values if they need arithmetic.
         */
        public static final String COLUMN_NAME_UNCARRIEDQTY = "UnCarriedQty";
        public static final String COLUMN_NAME_QTYTHISLOAD = "QtyThisLoad";
        public static final String COLUMN_NAME_QTYCUMULATIVE = "QtyCumulative";
        public static final String COLUMN_NAME_QTYORDERED = "QtyOrdered";
        /**
         * OurOrderNum is TEXT and distinct from the OurOrderReference column declared further
         * down.
         */
        public static final String COLUMN_NAME_OURORDERNUM = "OurOrderNum";
        public static final String COLUMN_NAME_CUSTOMERORDERNUM = "CustomerOrderNum";
        public static final String COLUMN_NAME_OUTLETCODE = "OutletCode";
        public static final String COLUMN_NAME_OUTLETDESCRIPTION = "OutletDescription";
        public static final String COLUMN_NAME_PAYMENTMETHOD = "PaymentMethod";
        public static final String COLUMN_NAME_AMOUNTRECEIVED = "AmountReceived";
        /**
         * The three name columns pair by suffix with the three signature columns below them; all
         * six are declared TEXT.
         */
        public static final String COLUMN_NAME_NAMESIGNATUREDELIVERY = "NameSignatureDelivery";
        public static final String COLUMN_NAME_NAMESIGNATUREHEALTHANDSAFETY = "NameSignatureHealthAndSafety";
        public static final String COLUMN_NAME_NAMESIGNATUREREJECTED = "NameSignatureRejected";
        /**
         * Each signature column has a BOOLEAN column with the same stem ending in SentToServer
         * further down; those flags are stored separately from the signature text itself.
         */
        public static final String COLUMN_NAME_SIGNATUREHEALTHANDSAFETY = "SignatureHealthAndSafety";
        public static final String COLUMN_NAME_SIGNATUREDELIVERY = "SignatureDelivery";
        public static final String COLUMN_NAME_SIGNATUREREJECTED = "SignatureRejected";

        /**
         * Declared REAL, like the site coordinates above.
         */
        public static final String COLUMN_NAME_SITESIGNATURELATITUDE = "SiteSignatureLatitude";
        public static final String COLUMN_NAME_SITESIGNATURELONGITUDE = "SiteSignatureLongitude";
        /**
         * WaterAddedLitres is REAL, so fractional litres are kept. WaterAddedAuthorised is
         * BOOLEAN, which means NUMERIC affinity.
         */
        public static final String COLUMN_NAME_WATERADDEDLITRES = "WaterAddedLitres";
        public static final String COLUMN_NAME_WATERADDEDAUTHORISED = "WaterAddedAuthorised";
        /**
         * The string value "ReturnConcreteCum" does not match the wording of the constant's name.
         * SQL sees only the string, so raw SQL or any field mapping must use that spelling; code
         * that goes through the constant is unaffected.
         */
        public static final String COLUMN_NAME_RETURNEDCONCRETECUM = "ReturnConcreteCum";
        /**
         * This column and the seven time columns after it are DATETIME, with the same NUMERIC
         * affinity and single-format rule as TicketDate.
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
         * Cancelled and Redirected are BOOLEAN columns, each with NUMERIC affinity.
         */
        public static final String COLUMN_NAME_CANCELLED = "Cancelled";
        public static final String COLUMN_NAME_REDIRECTED = "Redirected";

        /**
         * Declared TEXT, so any image data kept here must be written as a string rather than as a
         * blob.
         */
        public static final String COLUMN_NAME_DELIVERYNOTEHEADERIMAGE = "DeliveryNoteHeaderImage";
        /**
         * Declared INTEGER; the count of minutes is stored as a whole number.
         */
        public static final String COLUMN_NAME_ONSITENOTIFYMINUTES = "OnSiteNotifyMinutes";
        public static final String COLUMN_NAME_WAITINGTIMETANDCS = "WaitingTimeTandCs";
        public static final String COLUMN_NAME_TERMSANDCONDITIONS = "TermsAndConditions";
        public static final String COLUMN_NAME_PLANTLONGITUDE = "PlantLatitude";
        public static final String COLUMN_NAME_PLANTLATITUDE = "PlantLongitude";

        /**
         * DropId is INTEGER and the last column of the composite key. Several rows with the same
         * vehicle, driver, product and schedule can therefore coexist as long as their DropId
         * values differ.
         */
        public static final String COLUMN_NAME_DROPID = "DropId";
        /**
         * DropSequence is not part of the key, so two rows may carry the same sequence number
         * without a constraint error.
         */
        public static final String COLUMN_NAME_DROPSEQUENCE = "DropSequence";
        public static final String COLUMN_NAME_DROPNOTES = "DropNotes";
        public static final String COLUMN_NAME_DRIVERENTEREDNOTES = "DriverEnteredNotes";
        /**
         * TubsRequested and TubsDelivered are INTEGER, unlike the TEXT quantity columns above, so
         * they sort and compare numerically.
         */
        public static final String COLUMN_NAME_TUBSREQUESTED = "TubsRequested";
        public static final String COLUMN_NAME_TUBSDELIVERED = "TubsDelivered";
        public static final String COLUMN_NAME_OURORDERREFERENCE = "OurOrderReference";
        /**
         * Declared DATETIME, following the same format rule as the other time columns.
         */
        public static final String COLUMN_NAME_TIMESTARTJOB = "TimeStartJob";

        public static final String COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS = "CustomerTermsAndConditions";
        public static final String COLUMN_NAME_DROPPHOTO = "DropPhoto";
        /**
         * The string value is "DropPhotoSentToServer", spelled differently from the constant's
         * name. Code should refer to the constant so that the stored column name is always used.
         */
        public static final String COLUMN_NAME_DROPPHOTOSENTOSERVER = "DropPhotoSentToServer";
        public static final String COLUMN_NAME_SIGNATUREHEALTHANDSAFETYSENTTOSERVER = "SignatureHealthAndSafetySentToServer";
        public static final String COLUMN_NAME_SIGNATUREDELIVERYSENTTOSERVER = "SignatureDeliverySentToServer";
        public static final String COLUMN_NAME_SIGNATUREREJECTEDSENTTOSERVER = "SignatureRejectedSentToServer";

        /**
         * Text1 to Text3 are plain TEXT columns with no constraints.
         */
        public static final String COLUMN_NAME_TEXT1 = "Text1";
        public static final String COLUMN_NAME_TEXT2 = "Text2";
        public static final String COLUMN_NAME_TEXT3 = "Text3";

        /**
         * ConeReading and ProductType are INTEGER. Under SQLite affinity, a real value with no
         * fractional part is stored as an integer (5.0 becomes 5), while 5.5 stays REAL.
         */
        public static final String COLUMN_NAME_CONEREADING = "ConeReading";
        public static final String COLUMN_NAME_PRODUCTTYPE = "ProductType";
        public static final String COLUMN_NAME_SLIPNUMBER = "SlipNumber";
        /**
         * This is the only column with a DEFAULT: an insert that leaves it out stores 0, whereas
         * every other omitted column becomes NULL.
         */
        public static final String COLUMN_NAME_PENDINGWRITETOSERVER = "PendingWriteToServer";
        /**
         * RowVersion is INTEGER with no default, so it is NULL on rows inserted without it.
         */
        public static final String COLUMN_NAME_ROWVERSION = "RowVersion";

        /**
         * Declared BOOLEAN, which means NUMERIC affinity like the other flag columns.
         */
        public static final String COLUMN_NAME_DRIVERSIGNEDFORDELIVERY = "DriverSignedForDelivery";
        public static final String COLUMN_NAME_DRIVERNOTES = "DriverNotes";
        public static final String COLUMN_NAME_DRIVERNOTESPHOTO = "DriverNotesPhoto";
        /**
         * Declared TEXT, unlike the BOOLEAN SentToServer columns, so it holds a string value
         * rather than a 0 or 1 flag.
         */
        public static final String COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER = "DriverNotesPhotoChecksumSentToServer";

    }

    /**
     * Builds the full table definition, with columns in the order listed; a constant added to
     * DeliveryEntry becomes a column only when it is also added here. The reference to TABLE_NAME
     * works despite being declared below, because TABLE_NAME is a compile-time constant and is
     * inlined; if it were not a constant, this would read null during class initialization. The
     * _ID and _COUNT names inherited from BaseColumns are not declared as columns. Because this is
     * a rowid table, SQLite does not force the five key columns to be NOT NULL. An insert
     * repeating an existing key combination fails with a constraint error unless a conflict rule
     * is given.
     */
    final static String CREATE_TABLE =
            "CREATE TABLE " + ReadyMinderDeliveryContract.TABLE_NAME + " ( " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_VEHICLEREGISTRATION + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERNAME + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PRODUCTNAME + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SCHEDULEID + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_COMPANYDETAILS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TICKETNUM + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TICKETDATE + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ETA + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_STATUSID + " INT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ISPAUSED + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PRODUCT + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ITEMTYPE + " INT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TICKETNOTES + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DELIVERYNOTES + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITEADDRESS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITEPOSTCODE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITECONTACT + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITETELNUM + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITELATITUDE + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITELONGITUDE + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTOMERACCOUNTCODE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTOMERACCOUNTNAME + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTOMERACCOUNTADDRESS + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_GRADE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_AGGREGATETYPE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_AGGREGATESIZE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CEMENTTYPE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_MIXTYPE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SLUMPCLASS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SLUMP + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_MCC + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTCEMENTCONTENT + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_MAXWCR + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DESIGNCHEMICAL + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ADMIX1 + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ADMIX2 + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ADMIX3 + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ADMIX4 + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_UNCARRIEDQTY + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_QTYTHISLOAD + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_QTYCUMULATIVE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_QTYORDERED + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_OURORDERNUM + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTOMERORDERNUM + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_OUTLETCODE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_OUTLETDESCRIPTION + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PAYMENTMETHOD + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_AMOUNTRECEIVED + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_NAMESIGNATUREDELIVERY + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_NAMESIGNATUREHEALTHANDSAFETY+ " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_NAMESIGNATUREREJECTED + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREHEALTHANDSAFETY + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREDELIVERY + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREREJECTED + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITESIGNATURELATITUDE + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SITESIGNATURELONGITUDE + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_WATERADDEDLITRES + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_WATERADDEDAUTHORISED + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_RETURNEDCONCRETECUM + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEBATCHED + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMELEFTPLANT + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEARRIVEDONSITE + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEBEGINUNLOAD + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEENDUNLOAD + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMELEFTSITE + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEARRIVEDPLANT + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMEREJECTEDBYCLIENT + " DATETIME, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CANCELLED + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_REDIRECTED + " BOOLEAN, " +


                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DELIVERYNOTEHEADERIMAGE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ONSITENOTIFYMINUTES + " INTEGER, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_WAITINGTIMETANDCS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TERMSANDCONDITIONS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PLANTLATITUDE + " REAL, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PLANTLONGITUDE + " REAL, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPID + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPSEQUENCE + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPNOTES + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERENTEREDNOTES + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TUBSREQUESTED + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TUBSDELIVERED + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_OURORDERREFERENCE + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TIMESTARTJOB + " DATETIME, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CUSTOMERTERMSANDCONDITIONS + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPPHOTO + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPPHOTOSENTOSERVER + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREHEALTHANDSAFETYSENTTOSERVER + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREDELIVERYSENTTOSERVER + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SIGNATUREREJECTEDSENTTOSERVER + " BOOLEAN, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TEXT1 + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TEXT2 + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_TEXT3 + " TEXT, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_CONEREADING + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PRODUCTTYPE + " INTEGER, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SLIPNUMBER + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PENDINGWRITETOSERVER + " INTEGER DEFAULT 0, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_ROWVERSION + " INTEGER, " +

                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERSIGNEDFORDELIVERY + " BOOLEAN, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERNOTES + " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO+ " TEXT, " +
                    ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERNOTESPHOTO_CHECKSUMSENTTOSERVER+ " TEXT, " +

                    "PRIMARY KEY ( " +
                            ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_VEHICLEREGISTRATION + ", " +
                            ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DRIVERNAME + ", " +
                            ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_PRODUCTNAME + ", " +
                            ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_SCHEDULEID + ", " +
                            ReadyMinderDeliveryContract.DeliveryEntry.COLUMN_NAME_DROPID +
                            ") )";

    /**
     * IF EXISTS makes the drop succeed even when the table is absent. Running this and then
     * CREATE_TABLE leaves an empty table with the current schema, losing every stored row,
     * including any still marked PendingWriteToServer.
     */
    final static String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + ReadyMinderDeliveryContract.TABLE_NAME;


    /**
     * Public, unlike the two SQL strings, so code outside the package can name the table. Both
     * statements concatenate this value at compile time, so changing it here renames the table in
     * both.
     */
    public static final String TABLE_NAME = "ReadyMinderDelivery";
}
