/*
 * Keeps the QuarryMinder delivery, delivery-run and settings data in a local SQLite database and
 * converts rows to and from the app's data objects. One shared helper, obtained through
 * getInstance, creates five tables on first open. On any version change, up or down, it replays a
 * migration that tolerates steps already applied: it adds missing columns and rebuilds the product
 * data table. A delivery is written as a parent row plus child rows for change-product options and
 * product lines, keyed by DeliveryId, and is read back with one extra query per child table per
 * delivery. Server sync is a pair of calls: getDeliveryUpdateRecords picks rows by their
 * PendingWriteToServer value and strips images already sent, then serverUpdateCompleted records
 * what was sent, guarded by the row's RowVersion timestamp so that a row changed in between stays
 * pending.
 */
package com.telmevik.mindermobile.quarryminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.DeliveryRunData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.DeliveryRunListData;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Subclass of SQLiteOpenHelper, so the framework opens the database lazily. It calls onCreate when
 * the file is new and onUpgrade or onDowngrade when DATABASE_VERSION differs from the stored
 * version. The data methods call getWritableDatabase or getReadableDatabase on each call rather
 * than keeping a database field.
 */
public class QuarryMinderDatabaseHelper extends SQLiteOpenHelper {

    // Database Info
    private static final String DATABASE_NAME = "QuarryMinder.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes the
     * next open run onUpgrade; lowering it runs onDowngrade, which here replays the same
     * migration. A fresh install goes straight to onCreate, so onCreate must already contain every
     * column that the migration adds.
     */
    private static final int DATABASE_VERSION = 17;

    // Singleton pattern
    private static QuarryMinderDatabaseHelper sInstance;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers.
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static synchronized QuarryMinderDatabaseHelper getInstance(Context context) {
        // Use the application context, which will ensure that you don't accidentally leak an Activity's context.
        if (sInstance == null) {
            // Keeping the application context rather than the caller's context stops this
            // process-long singleton from holding an Activity reachable.
            sInstance = new QuarryMinderDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    // Constructor should be private to prevent direct instantiation
    private QuarryMinderDatabaseHelper(Context context) {
        // A null cursor factory selects the default cursor type. The name and version passed here
        // decide which file is opened and whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, so it must define every table with its
     * full current column set; the migration steps in onUpgrade are not run on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Parent table for deliveries. DeliveryId is UNIQUE because SQLite requires a foreign
        // key's parent column to be unique or a primary key, and both child tables reference it;
        // it is also the lookup key for every upsert and delete below. DATETIME columns hold epoch
        // milliseconds as integers, and BOOLEAN columns hold the 1 or 0 that ContentValues writes
        // for a Boolean.
        String CREATE_TABLE_DELIVERY =
            "CREATE TABLE QuarryMinderDelivery ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Define a primary key
                    "Registration TEXT, " +
                    "DriverName TEXT, " +
                    "ProductName TEXT, " +
                    "DeliveryId INTEGER UNIQUE, " +
                    "TruckType TEXT, " +
                    "TruckVolume TEXT, " +
                    "TicketId INTEGER, " +
                    "DeliveryDate DATETIME, " +
                    "DeliveryNumber INTEGER, " +
                    "Status INTEGER, " +
                    "OwnQuarry BOOLEAN, " +
                    "ProductId INT, " +
                    "ProductDesc TEXT, " +
                    "ProductEWCCode TEXT, " +
                    "ChangedToProductId INT, " +
                    "MaterialChangePhoto TEXT, " +
                    "MaterialChangePhotoSentToServer BOOLEAN, " +
                    "DeliveryType INT, " +
                    "Quantity INTEGER, " +
                    "QuantityType TEXT, " +
                    "ContractNumber TEXT, " +
                    "PickupName TEXT, " +
                    "PickupAddress TEXT, " +
                    "PickupPostcode TEXT, " +
                    "PickupLongitude REAL, " +
                    "PickupLatitude REAL, " +
                    "PickupContactName TEXT, " +
                    "PickupContactNumber TEXT, " +
                    "PickupNotes TEXT, " +
                    "DropoffName TEXT, " +
                    "DropoffAddress TEXT, " +
                    "DropoffPostcode TEXT, " +
                    "DropoffLongitude REAL, " +
                    "DropoffLatitude REAL, " +
                    "DropoffContactName TEXT, " +
                    "DropoffContactNumber TEXT, " +
                    "DropoffNotes TEXT, " +
                    "SitePermitNumber TEXT, " +
                    "WTSRef TEXT, " +
                    "OrigDropOffName TEXT, " +
                    "OrigDropOffAddress TEXT, " +
                    "OrigDropOffPostCode TEXT, " +
                    "TimeArrivedOnSite DATETIME, " +
                    "TimeLeftSite DATETIME, " +
                    "TimeArrivedQuarry DATETIME, " +
                    "TimeLeftQuarry DATETIME, " +
                    "TimeRejectedLoad DATETIME, " +
                    "WeighbridgeSignature TEXT, " +
                    "WeighbridgeSignatureSentToServer BOOLEAN, " +
                    "CheckedLoad BOOLEAN, " +
                    "SiteSignatureName TEXT, " +
                    "SiteSignature TEXT, " +
                    "SiteSignatureSentToServer BOOLEAN, " +
                    "SiteSignatureLatitude REAL, " +
                    "SiteSignatureLongitude REAL, " +
                    "ManualTicket BOOLEAN," +
                    "DriverSignature TEXT," +
                    "DriverSignatureSentToServer BOOLEAN," +
                    "TareWeight INTEGER, " +
                    "GrossWeight INTEGER, " +
                    "ExternalTicketReference TEXT, " +
                    "CustomerTermsAndConditions TEXT, " +
                    "CustomerName TEXT, " +
                    "CustomerRef TEXT, " +
                    "Haulier TEXT, " +
                    "WCNumber TEXT, " +
                    "CustomerSicCode TEXT, " +
                    "CashPriceNet REAL, " +
                    "CashPriceGross REAL, " +
                    "DeliveryNoteHeaderImage TEXT, " +
                    "TicketFooterText TEXT, " +
                    "Site2SignatureName TEXT, " +
                    "Site2Signature TEXT, " +
                    "Site2SignatureSentToServer BOOLEAN, " +
                    "Site2SignatureLatitude REAL, " +
                    "Site2SignatureLongitude REAL, " +
                    "LandfillReference TEXT, " +
                    "CashCustType INT, " +
                    "CustomerTermsAndConditionsReturnedLoad TEXT, " +
                    "ReturnedLoad BOOLEAN," +
                    "RefusedToSignReturnedLoad BOOLEAN," +
                    "FreeWaitTime INTEGER," +
                    "SiteOpeningTime DATETIME," +
                    "DriverNotes TEXT, " +
                    "DriverNotesPhoto TEXT, " +
                    "DriverNotesPhotoChecksumSentToServer TEXT, " +
                    "RequestedTime TEXT, " +
                    "RunNumber INTEGER, " +
                    "SkipJobTypeId INTEGER, " +
                    "HasWeighbridge BOOLEAN DEFAULT 1, " +
                    "PendingWriteToServer INT DEFAULT 0, " +
                    "Paused BOOLEAN DEFAULT 0, " +
                    "RowVersion INTEGER " +
                    ")";

        // One row per product a delivery may be changed to. ON DELETE CASCADE removes these rows
        // when their parent delivery is deleted, but only while foreign key enforcement is on,
        // which deleteDeliveryRecord switches on before deleting.
        String CREATE_TABLE_DELIVERY_AVAIL_CHANGE_PRODUCT =
                "CREATE TABLE QuarryMinderDeliveryAvailChangeProduct ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Define a primary key
                        "DeliveryId TEXT, " + // Define a foreign key
                        "ProductId INTEGER, " +
                        "ProductDesc INTEGER, " +
                        "ProductEWCCode TEXT, " +
                        "FOREIGN KEY (DeliveryId) REFERENCES " +
                                "QuarryMinderDelivery" +
                                "(DeliveryId) " + " ON DELETE CASCADE " +
                ")";

        // The settings table is expected to hold one row: insertOrUpdateSettingsRecord updates the
        // first row it finds and inserts only when the table is empty.
        String CREATE_TABLE_SETTINGS =
                "CREATE TABLE QuarryMinderSettings ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Define a primary key
                        "FontSizeChange REAL " +
                ")";

        // Product lines per delivery. The composite primary key lets two lines of one delivery
        // share a ProductId as long as SubDeliveryId or JobDirectionId differs; a row equal on all
        // four key columns is rejected. The two copies of this definition in onUpgrade recreate
        // the table during migration and must stay identical to this one.
        String CREATE_TABLE_DELIVERY_PRODUCT_DATA =
                "CREATE TABLE QuarryMinderDeliveryProductData ( " +
                        "DeliveryId INTEGER, " +
                        "ProductId INTEGER, " +
                        "ProductDesc TEXT, " +
                        "QuantityType TEXT, " +
                        "RequestedQty INTEGER, " +
                        "ActualQty INTEGER, " +
                        "JobDirectionId INTEGER, " +
                        "SubDeliveryId INTEGER, " +
                        "TicketId INTEGER, " +
                        "Identifier TEXT, " +
                        "ValidIdentifiers TEXT, " +
                        "SkipTypeType INTEGER, " +
                        "SkipTypeId INTEGER, " +
                        "CONSTRAINT PK_QuarryMinderDeliveryProductData PRIMARY KEY " +
                        "(DeliveryId, ProductId, " +
                        "SubDeliveryId, JobDirectionId ) " +
                        "FOREIGN KEY (DeliveryId) REFERENCES " +
                        "QuarryMinderDelivery" +
                        "(DeliveryId) " + " ON DELETE CASCADE " +
                ")";

        // One row per vehicle, run date and run number. These three primary key columns are
        // exactly the values used in the where clauses of the run upsert and delete. DeliveryDate
        // holds epoch milliseconds, so two runs at different times on the same day are distinct
        // keys.
        String CREATE_TABLE_DELIVERY_RUN_DATA =
                "CREATE TABLE QuarryMinderDeliveryRunData ( " +
                        "VehicleReg TEXT, " +
                        "DeliveryDate DATETIME, " +
                        "RunNumber INTEGER, " +
                        "Status INTEGER, " +
                        "PRIMARY KEY " +
                        "(VehicleReg, DeliveryDate, " +
                        "RunNumber) " +
                ")";

        db.execSQL(CREATE_TABLE_DELIVERY);
        db.execSQL(CREATE_TABLE_DELIVERY_AVAIL_CHANGE_PRODUCT);
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL(CREATE_TABLE_DELIVERY_PRODUCT_DATA);
        db.execSQL(CREATE_TABLE_DELIVERY_RUN_DATA);
    }

    /**
     * Handles any older or newer stored version. It does not branch on oldVersion or newVersion;
     * it replays every step and relies on a step that is already applied throwing and being
     * ignored. Each step has its own try, so one failure does not stop the rest. Against a current
     * database the columns stay unchanged, but the product data table is still rebuilt at the end.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns that already exist make addDbField fail silently
        addDbField(db, "QuarryMinderDelivery", "ContractNumber", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "TimeRejectedLoad", "DATETIME");
        addDbField(db, "QuarryMinderDelivery", "TruckType", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "TruckVolume", "TEXT");

        addDbField(db, "QuarryMinderDelivery", "DriverSignature", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "DriverSignatureSentToServer", "BOOLEAN");

        addDbField(db, "QuarryMinderDelivery", "ManualTicket", "BOOLEAN");

        addDbField(db, "QuarryMinderDelivery", "Site2SignatureName", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "Site2Signature", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "Site2SignatureSentToServer", "BOOLEAN");
        addDbField(db, "QuarryMinderDelivery", "Site2SignatureLatitude", "REAL");
        addDbField(db, "QuarryMinderDelivery", "Site2SignatureLongitude", "REAL");
        addDbField(db, "QuarryMinderDelivery", "LandfillReference", "TEXT");

        addDbField(db, "QuarryMinderDelivery", "CashCustType", "INT");

        addDbField(db, "QuarryMinderDelivery", "CustomerTermsAndConditionsReturnedLoad", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "ReturnedLoad", "BOOLEAN");
        addDbField(db, "QuarryMinderDelivery", "RefusedToSignReturnedLoad", "BOOLEAN");

        addDbField(db, "QuarryMinderDelivery", "OrigDropOffName", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "OrigDropOffAddress", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "OrigDropOffPostCode", "TEXT");

        addDbField(db, "QuarryMinderDelivery", "FreeWaitTime", "INTEGER");
        addDbField(db, "QuarryMinderDelivery", "SiteOpeningTime", "DATETIME");

        addDbField(db, "QuarryMinderDelivery", "DriverNotes", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "DriverNotesPhoto", "TEXT");
        addDbField(db, "QuarryMinderDelivery", "DriverNotesPhotoChecksumSentToServer", "TEXT");

        addDbField(db, "QuarryMinderDelivery", "RequestedTime", "TEXT");

        addDbField(db, "QuarryMinderDelivery", "RunNumber", "INTEGER");

        addDbField(db, "QuarryMinderDelivery", "SkipJobTypeId", "INTEGER");

        // Adding a column with a DEFAULT gives that value to every row present at the time, so
        // such deliveries read back HasWeighbridge as true.
        addDbField(db, "QuarryMinderDelivery", "HasWeighbridge", "BOOLEAN DEFAULT 1");

        // Rows present when these columns are added get 0, so getDeliveryUpdateRecords skips them
        // until they are rewritten with a pending flag; Paused likewise reads back as false.
        addDbField(db, "QuarryMinderDelivery", "PendingWriteToServer", "INT DEFAULT 0");
        addDbField(db, "QuarryMinderDelivery", "Paused", "BOOLEAN DEFAULT 0");
        // RowVersion has no default, so rows present when it is added hold NULL until
        // insertOrUpdateDeliveryRecord next writes them; that method always sets it.
        addDbField(db, "QuarryMinderDelivery", "RowVersion", "INTEGER");

        // Creates the product data table when the database does not have it. If it already exists,
        // CREATE TABLE throws and the empty catch moves on.
        try {
            String CREATE_TABLE_DELIVERY_PRODUCT_DATA =
                    "CREATE TABLE QuarryMinderDeliveryProductData ( " +
                                "DeliveryId INTEGER, " +
                                "ProductId INTEGER, " +
                                "ProductDesc TEXT, " +
                                "QuantityType TEXT, " +
                                "RequestedQty INTEGER, " +
                                "ActualQty INTEGER, " +
                                "JobDirectionId INTEGER, " +
                                "SubDeliveryId INTEGER, " +
                                "TicketId INTEGER, " +
                                "Identifier TEXT, " +
                                "ValidIdentifiers TEXT, " +
                                "SkipTypeType INTEGER, " +
                                "SkipTypeId INTEGER, " +
                                "CONSTRAINT PK_QuarryMinderDeliveryProductData PRIMARY KEY " +
                                "(DeliveryId, ProductId, " +
                                "SubDeliveryId, JobDirectionId ) " +
                                "FOREIGN KEY (DeliveryId) REFERENCES " +
                                "QuarryMinderDelivery" +
                                "(DeliveryId) " + " ON DELETE CASCADE " +
                            ")";

            db.execSQL(CREATE_TABLE_DELIVERY_PRODUCT_DATA);
        } catch (Exception ex) {

        }

        // Same pattern for the delivery run table: it is created when missing, and otherwise the
        // exception for an existing table is ignored.
        try {
            String CREATE_TABLE_DELIVERY_RUN_DATA =
                    "CREATE TABLE QuarryMinderDeliveryRunData ( " +
                            "VehicleReg TEXT, " +
                            "DeliveryDate DATETIME, " +
                            "RunNumber INTEGER, " +
                            "Status INTEGER, " +
                            "PRIMARY KEY " +
                            "(VehicleReg, DeliveryDate, " +
                            "RunNumber) " +
                            ")";

            db.execSQL(CREATE_TABLE_DELIVERY_RUN_DATA);
        } catch (Exception ex) {

        }

        // Columns of the product data table beyond its first six. They are appended in the same
        // order as in the full definition. The INSERT ... SELECT * copy below matches columns by
        // position, so this order has to keep matching.
        addDbField(db, "QuarryMinderDeliveryProductData", "JobDirectionId", "INTEGER");
        addDbField(db, "QuarryMinderDeliveryProductData", "SubDeliveryId", "INTEGER");
        addDbField(db, "QuarryMinderDeliveryProductData", "TicketId", "INTEGER");
        addDbField(db, "QuarryMinderDeliveryProductData", "Identifier", "TEXT");
        addDbField(db, "QuarryMinderDeliveryProductData", "ValidIdentifiers", "TEXT");
        addDbField(db, "QuarryMinderDeliveryProductData", "SkipTypeType", "INTEGER");
        addDbField(db, "QuarryMinderDeliveryProductData", "SkipTypeId", "INTEGER");

        // Recreate the product data table with the current primary key, keeping existing rows
        try {
            // First step of the rebuild: the current table, whatever its key, is moved aside under
            // the name old_table.
            db.execSQL("ALTER TABLE QuarryMinderDeliveryProductData RENAME TO old_table");
        } catch (Exception ex) {

        }

        try {
            // Second step: the table is recreated under its normal name with the composite primary
            // key, using the same definition as onCreate.
            String CREATE_TABLE_DELIVERY_PRODUCT_DATA =
                    "CREATE TABLE QuarryMinderDeliveryProductData ( " +
                            "DeliveryId INTEGER, " +
                            "ProductId INTEGER, " +
                            "ProductDesc TEXT, " +
                            "QuantityType TEXT, " +
                            "RequestedQty INTEGER, " +
                            "ActualQty INTEGER, " +
                            "JobDirectionId INTEGER, " +
                            "SubDeliveryId INTEGER, " +
                            "TicketId INTEGER, " +
                            "Identifier TEXT, " +
                            "ValidIdentifiers TEXT, " +
                            "SkipTypeType INTEGER, " +
                            "SkipTypeId INTEGER, " +
                            "CONSTRAINT PK_QuarryMinderDeliveryProductData PRIMARY KEY " +
                            "(DeliveryId, ProductId, " +
                            "SubDeliveryId, JobDirectionId ) " +
                            "FOREIGN KEY (DeliveryId) REFERENCES " +
                            "QuarryMinderDelivery" +
                            "(DeliveryId) " + " ON DELETE CASCADE " +
                            ")";

            db.execSQL(CREATE_TABLE_DELIVERY_PRODUCT_DATA);
        } catch (Exception ex) {

        }

        try {
            // Third step: every row is copied back. SELECT * supplies values by position, so
            // old_table must have the same 13 columns in the same order. A row that repeats a
            // primary key makes the whole statement throw; that exception is ignored here, and the
            // drop below still runs.
            db.execSQL("INSERT INTO QuarryMinderDeliveryProductData SELECT * FROM old_table");
        } catch (Exception ex) {

        }

        try {
            // Fourth step: drops the moved-aside copy. After a successful copy the rows exist only
            // in the rebuilt table.
            db.execSQL("DROP TABLE old_table");
        } catch (Exception ex) {

        }
    }

    /**
     * Adds one column with ALTER TABLE and returns true. It returns false when the statement
     * throws, for example because the column already exists. Table, column and type go into the
     * SQL as raw text, not as bound parameters. The calls in onUpgrade do not check the result.
     */
    private boolean addDbField(SQLiteDatabase db, String table, String column, String columnType) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + columnType);
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public boolean isFieldExist(SQLiteDatabase db, String table, String field) {
        Cursor cursor = db.rawQuery("PRAGMA table_info("+table+")",null);
        boolean exists = false;
        if (cursor.moveToFirst()) {
            do {
                String columnName = cursor.getString(1);
                if (columnName.equals(field)) {
                    exists = true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return exists;
    }

    /**
     * Without this override, SQLiteOpenHelper throws when the stored version is higher than
     * DATABASE_VERSION. Routing the call to onUpgrade keeps the database opening and applies the
     * same add-if-missing steps.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    // ******************************** //
    // *********** DELIVERY RUNS ********//

    public boolean insertOrUpdateDeliveryRunRecord(String registration, DeliveryRunData delivery) {
        // Upserts one run row keyed by registration, run date in milliseconds and run number. It
        // queries for a matching key, then either updates the row (Status plus the same key
        // values) or inserts a new one. Any exception, including a null DeliveryDate, is logged
        // and turns into a false return.
        try {
            SQLiteDatabase db = getWritableDatabase();

            // DeliveryDate is stored with its time of day as epoch milliseconds, and the same long
            // value must be supplied later to find or delete this run.
            long deliveryDate = delivery.DeliveryDate.getTime();

            ContentValues deliveryValues = new ContentValues();
            deliveryValues.put("VehicleReg", registration);
            deliveryValues.put("DeliveryDate", deliveryDate);
            deliveryValues.put("RunNumber", delivery.RunNumber);
            deliveryValues.put("Status", delivery.getDeliveryRunStatusValue());

            String[] columns = {"VehicleReg", "DeliveryDate", "RunNumber"};
            // The where arguments are strings, but DeliveryDate and RunNumber have numeric
            // affinity in SQLite. The text is therefore converted to a number before comparison
            // and matches the stored integers.
            String[] whereArgs = {registration, String.valueOf(deliveryDate), String.valueOf(delivery.RunNumber)};
            Cursor cursor = db.query(
                    "QuarryMinderDeliveryRunData",
                    columns,
                    "VehicleReg = ? AND " +
                    "DeliveryDate = ? AND " +
                    "RunNumber = ?",
                    whereArgs,
                    null, null, null);

            // Check-then-write uses two statements, not one atomic upsert. If a row with the same
            // key appeared in between, the primary key would make insert return -1 without adding
            // a second row.
            if (cursor.getCount() > 0) {
                db.update(
                        "QuarryMinderDeliveryRunData",
                        deliveryValues,
                        "VehicleReg = ? AND " +
                        "DeliveryDate = ? AND " +
                        "RunNumber = ?", whereArgs);
            } else {
                db.insert("QuarryMinderDeliveryRunData", null, deliveryValues);
            }

            cursor.close();
            return true;
        } catch (Exception ex) {
            // The log tag is empty. The message is wrapped in String.valueOf because getMessage
            // can return null, and Log.e rejects a null message.
            Log.e("", String.valueOf(ex.getMessage()));
        }
        return false;
    }

    /**
     * Loads every run stored for one vehicle, in whatever order SQLite returns them, since no
     * ORDER BY is given. It returns null, not an empty list, when anything throws, so callers must
     * handle both.
     */
    public DeliveryRunListData getAllDeliveryRunRecords(String registration) {
        try {
            DeliveryRunListData deliveryRuns = new DeliveryRunListData();

            String selection = "VehicleReg = ?";

            String[] selectionArgs = new String[] { registration };

            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(
                    "QuarryMinderDeliveryRunData",
                    null, selection, selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                DeliveryRunData delivery = new DeliveryRunData();

                int colIndex = cursor.getColumnIndex("DeliveryDate");
                long deliveryDate = cursor.getLong(colIndex);
                // The stored milliseconds become a Date directly, so the time of day written on
                // save comes back unchanged.
                delivery.DeliveryDate = new Date(deliveryDate);

                colIndex = cursor.getColumnIndex("RunNumber");
                delivery.RunNumber = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("Status");
                DeliveryRunData.DeliveryRunStatus status = DeliveryRunData.DeliveryRunStatus.getFromValue(cursor.getInt(colIndex));
                // If getFromValue returns null for the stored number, the run is treated as
                // Pending instead of carrying a null status.
                if (status == null)
                    status = DeliveryRunData.DeliveryRunStatus.Pending;
                delivery.setDeliveryRunStatus(status);

                deliveryRuns.add(delivery);
            }

            cursor.close();

            return deliveryRuns;
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * Deletes the run whose three key values match. It returns true only when at least one row was
     * removed; a run that is not stored, or any exception, gives false.
     */
    public boolean deleteDeliveryRunRecord(String registration, DeliveryRunData delivery) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // SQLite leaves foreign key enforcement off on each new connection. This statement
            // turns it on for the helper's connection, and it stays on for later statements on
            // that connection.
            db.execSQL("PRAGMA foreign_keys = ON");

            int rowsAffected = db.delete(
                    "QuarryMinderDeliveryRunData",
                    "VehicleReg = ? AND " +
                    "DeliveryDate = ? AND " +
                    "RunNumber = ?",
                        new String[]{registration, String.valueOf(delivery.DeliveryDate.getTime()), String.valueOf(delivery.RunNumber)});
            if (rowsAffected > 0)
                return true;
        } catch (Exception ex) {

        }

        return false;

    }



    // ******************************** //
    // *********** DELIVERIES ********//

    boolean insertOrUpdateDeliveryRecord(
            String registration,
            String driverName,
            String productName,
            QuarryMinderDeliveryData delivery,
            Boolean pendingWriteToServer) {
        // Writes a full delivery in three steps: it upserts the parent row by DeliveryId, replaces
        // its change-product rows, then replaces its product lines. It returns false as soon as a
        // step throws. The steps are not wrapped in a transaction, so earlier steps stay written
        // when a later one fails. Fields are mapped column by column, so a new column needs a put
        // here, a read in getAllDeliveryRecords and, if it is synced, a read in
        // getDeliveryUpdateRecords.
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();

            // A null time is stored as 0, and the readers treat 0 as "not set". Example:
            // TimeLeftSite null is written as 0; on reading, the > 0 check skips it and the field
            // stays unassigned.
            long deliveryDate = delivery.DeliveryDate != null ? delivery.DeliveryDate.getTime() : 0;
            long timeArrivedOnSite = delivery.TimeArrivedOnSite != null ? delivery.TimeArrivedOnSite.getTime() : 0;
            long timeLeftSite = delivery.TimeLeftSite != null ? delivery.TimeLeftSite.getTime() : 0;
            long timeArrivedQuarry = delivery.TimeArrivedQuarry != null ? delivery.TimeArrivedQuarry.getTime() : 0;
            long timeLeftQuarry = delivery.TimeLeftQuarry != null ? delivery.TimeLeftQuarry.getTime() : 0;
            long timeRejectedLoad = delivery.TimeRejectedLoad != null ? delivery.TimeRejectedLoad.getTime() : 0;
            long siteOpeningTime = delivery.SiteOpeningTime != null ? delivery.SiteOpeningTime.getTime() : 0;

            // The SentToServer flags and DriverNotesPhotoChecksumSentToServer are not among these
            // values, so an update keeps them as stored; within this class they are set by
            // serverUpdateCompleted.
            ContentValues deliveryValues = new ContentValues();
            deliveryValues.put("Registration", registration);
            deliveryValues.put("DriverName", driverName);
            deliveryValues.put("ProductName", productName);
            deliveryValues.put("DeliveryId", delivery.DeliveryId);
            deliveryValues.put("TruckType", delivery.TruckType);
            deliveryValues.put("TruckVolume", delivery.TruckVolume);
            deliveryValues.put("TicketId", delivery.TicketId);
            deliveryValues.put("DeliveryDate", deliveryDate);
            deliveryValues.put("DeliveryNumber", delivery.DeliveryNumber);
            // Status and DeliveryType are stored as numbers from the object's value getters. The
            // readers decode them again with getFromValue.
            deliveryValues.put("Status", delivery.getDeliveryStatusValue());
            deliveryValues.put("OwnQuarry", delivery.OwnQuarry);
            deliveryValues.put("ProductId", delivery.ProductId);
            deliveryValues.put("ProductDesc", delivery.Product);
            deliveryValues.put("ProductEWCCode", delivery.ProductEWCCode);
            deliveryValues.put("ChangedToProductId", delivery.ChangedToProductId);
            deliveryValues.put("MaterialChangePhoto", delivery.MaterialChangePhoto);
            deliveryValues.put("DeliveryType", delivery.getDeliveryTypeValue());
            deliveryValues.put("Quantity", delivery.Quantity);
            deliveryValues.put("QuantityType", delivery.QuantityType);
            deliveryValues.put("ContractNumber", delivery.ContractNumber);

            deliveryValues.put("PickupName", delivery.PickupName);
            deliveryValues.put("PickupAddress", delivery.PickupAddress);
            deliveryValues.put("PickupPostcode", delivery.PickupPostcode);
            deliveryValues.put("PickupLongitude", delivery.PickupLongitude);
            deliveryValues.put("PickupLatitude", delivery.PickupLatitude);
            deliveryValues.put("PickupContactName", delivery.PickupContactName);
            deliveryValues.put("PickupContactNumber", delivery.PickupContactNumber);
            deliveryValues.put("PickupNotes", delivery.PickupNotes);

            deliveryValues.put("DropoffName", delivery.DropoffName);
            deliveryValues.put("DropoffAddress", delivery.DropoffAddress);
            deliveryValues.put("DropoffPostcode", delivery.DropoffPostcode);
            deliveryValues.put("DropoffLongitude", delivery.DropoffLongitude);
            deliveryValues.put("DropoffLatitude", delivery.DropoffLatitude);
            deliveryValues.put("DropoffContactName", delivery.DropoffContactName);
            deliveryValues.put("DropoffContactNumber", delivery.DropoffContactNumber);
            deliveryValues.put("DropoffNotes", delivery.DropoffNotes);

            deliveryValues.put("TimeArrivedOnSite", timeArrivedOnSite);
            deliveryValues.put("TimeLeftSite", timeLeftSite);
            deliveryValues.put("TimeArrivedQuarry", timeArrivedQuarry);
            deliveryValues.put("TimeLeftQuarry", timeLeftQuarry);
            deliveryValues.put("TimeRejectedLoad", timeRejectedLoad);

            deliveryValues.put("WeighbridgeSignature", delivery.WeighbridgeSignature);

            deliveryValues.put("CheckedLoad", delivery.CheckedLoad);

            deliveryValues.put("SiteSignatureName", delivery.SiteSignatureName);
            deliveryValues.put("SiteSignature", delivery.SiteSignature);
            deliveryValues.put("SiteSignatureLatitude", delivery.SiteSignatureLatitude);
            deliveryValues.put("SiteSignatureLongitude", delivery.SiteSignatureLongitude);
            deliveryValues.put("ManualTicket", delivery.ManualTicket);
            deliveryValues.put("DriverSignature", delivery.DriverSignature);
            deliveryValues.put("TareWeight", delivery.TareWeight);
            deliveryValues.put("GrossWeight", delivery.GrossWeight);

            deliveryValues.put("ExternalTicketReference", delivery.ExternalTicketReference);
            deliveryValues.put("CustomerTermsAndConditions", delivery.CustomerTermsAndConditions);
            deliveryValues.put("CustomerName", delivery.CustomerName);
            deliveryValues.put("CustomerRef", delivery.CustomerRef);
            deliveryValues.put("Haulier", delivery.Haulier);
            deliveryValues.put("WCNumber", delivery.WCNumber);
            deliveryValues.put("CustomerSicCode", delivery.CustomerSICCode);
            deliveryValues.put("CashPriceNet", delivery.CashPriceNet);
            deliveryValues.put("CashPriceGross", delivery.CashPriceGross);

            deliveryValues.put("WTSRef", delivery.WTSRef);
            deliveryValues.put("SitePermitNumber", delivery.SitePermitNumber);

            deliveryValues.put("DeliveryNoteHeaderImage", delivery.DeliveryNoteHeaderImage);
            deliveryValues.put("TicketFooterText", delivery.TicketFooterText);

            deliveryValues.put("Paused", delivery.IsPaused);

            deliveryValues.put("Site2SignatureName", delivery.Site2SignatureName);
            deliveryValues.put("Site2Signature", delivery.Site2Signature);
            deliveryValues.put("Site2SignatureLatitude", delivery.Site2SignatureLatitude);
            deliveryValues.put("Site2SignatureLongitude", delivery.Site2SignatureLongitude);

            deliveryValues.put("LandfillReference", delivery.LandfillReference);
            deliveryValues.put("CashCustType", delivery.CashCustomerTypeId);

            deliveryValues.put("CustomerTermsAndConditionsReturnedLoad", delivery.CustomerTermsAndConditionsReturnedLoad);
            deliveryValues.put("ReturnedLoad", delivery.ReturnedLoad);
            deliveryValues.put("RefusedToSignReturnedLoad", delivery.RefusedToSignReturnedLoad);

            deliveryValues.put("OrigDropOffName", delivery.OrigDropOffName);
            deliveryValues.put("OrigDropOffAddress", delivery.OrigDropOffAddress);
            deliveryValues.put("OrigDropOffPostCode", delivery.OrigDropOffPostCode);

            deliveryValues.put("FreeWaitTime", delivery.FreeWaitTime);
            deliveryValues.put("SiteOpeningTime", siteOpeningTime);

            deliveryValues.put("DriverNotes", delivery.DriverNotes);
            deliveryValues.put("DriverNotesPhoto", delivery.DriverNotesPhoto);

            deliveryValues.put("RequestedTime", delivery.RequestedTime);
            deliveryValues.put("RunNumber", delivery.RunNumber);

            deliveryValues.put("SkipJobTypeId", delivery.SkipJobTypeId);

            deliveryValues.put("HasWeighbridge", delivery.HasWeighbridge);

            // True stores 2, false stores 0, and null leaves the column out. When the column is
            // left out, an existing row keeps its current value and a new row gets the column
            // default of 0. serverUpdateCompleted later writes 1 or 0, and
            // getDeliveryUpdateRecords selects rows by comparing against these numbers.
            if (pendingWriteToServer != null)
                deliveryValues.put("PendingWriteToServer", pendingWriteToServer ? 2 : 0);

            // Each call stamps RowVersion with the current time in milliseconds.
            // serverUpdateCompleted changes a row only while its RowVersion still equals the value
            // read for the sync. A write from here between those two calls therefore makes the
            // completion update nothing, and the row keeps its new pending state.
            deliveryValues.put("RowVersion", System.currentTimeMillis());


            String[] columns = {"DeliveryId"};
            String[] whereArgs = {String.valueOf(delivery.DeliveryId)};
            cursor = db.query(
                    "QuarryMinderDelivery",
                    columns,
                    "DeliveryId = ?",
                    whereArgs,
                    null, null, null);

            // Updates when a row with this DeliveryId exists, otherwise inserts. Because this is
            // an update rather than delete-and-insert, no cascade fires, and the child rows are
            // replaced explicitly in the steps below.
            if (cursor.getCount() > 0) {
                db.update(
                        "QuarryMinderDelivery",
                        deliveryValues,
                        "DeliveryId = ?", whereArgs);
            } else {
                db.insert("QuarryMinderDelivery", null, deliveryValues);
            }

            cursor.close();

        } catch (Exception ex) {
            Log.e("", String.valueOf(ex.getMessage()));
            return false;
        }

        try {
            // Delete-then-insert replaces the whole set of change-product options, so on success
            // the stored rows match delivery.AvailChangeProducts, and an empty list leaves none. A
            // null list throws and returns false after the parent row has already been saved.
            db.delete(
                    "QuarryMinderDeliveryAvailChangeProduct",
                    "DeliveryId = ?",
                    new String[]{String.valueOf(delivery.DeliveryId)});

            for (int i = 0; i < delivery.AvailChangeProducts.size(); i++) {
                QuarryMinderChangeProductData changeProduct = delivery.AvailChangeProducts.get(i);

                ContentValues changeProductValues = new ContentValues();
                changeProductValues.put("DeliveryId", delivery.DeliveryId);
                changeProductValues.put("ProductId", changeProduct.Id);
                changeProductValues.put("ProductDesc", changeProduct.Description);
                changeProductValues.put("ProductEWCCode", changeProduct.EWCCode);

                db.insert("QuarryMinderDeliveryAvailChangeProduct", null, changeProductValues);
            }
        } catch (Exception ex) {
            return false;
        }

        try {
            cursor.close();
        } catch (Exception ex) {
            Log.e("", String.valueOf(ex.getMessage()));
            return false;
        }

        try {
            // The same replace pattern for product lines. Two lines with equal DeliveryId,
            // ProductId, SubDeliveryId and JobDirectionId keep only the first. insert reports that
            // conflict by returning -1 rather than throwing, so the method still returns true.
            db.delete(
                    "QuarryMinderDeliveryProductData",
                    "DeliveryId = ?",
                    new String[]{String.valueOf(delivery.DeliveryId)});

            for (int i = 0; i < delivery.Products.size(); i++) {
                ProductData productData = delivery.Products.get(i);

                ContentValues productDataValues = new ContentValues();
                productDataValues.put("DeliveryId", delivery.DeliveryId);
                productDataValues.put("ProductId", productData.ProductId);
                productDataValues.put("ProductDesc", productData.ProductDesc);
                productDataValues.put("QuantityType", productData.QuantityType);
                productDataValues.put("RequestedQty", productData.RequestedQty);
                productDataValues.put("ActualQty", productData.ActualQty);
                productDataValues.put("JobDirectionId", productData.JobDirectionId);
                productDataValues.put("SubDeliveryId", productData.SubDeliveryId);
                productDataValues.put("TicketId", productData.TicketId);
                productDataValues.put("Identifier", productData.Identifier);
                productDataValues.put("ValidIdentifiers", productData.ValidIdentifiers);
                productDataValues.put("SkipTypeType", productData.SkipTypeType);
                productDataValues.put("SkipTypeId", productData.SkipTypeId);

                db.insert("QuarryMinderDeliveryProductData", null, productDataValues);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Deletes a delivery by DeliveryId after switching foreign keys on, so the ON DELETE CASCADE
     * declared by the two child tables can apply to their rows. It returns true only when a
     * delivery row was deleted; an unknown id or any exception gives false.
     */
    boolean deleteDeliveryRecord(int deliveryId) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.execSQL("PRAGMA foreign_keys = ON");

            int rowsAffected = db.delete(
                    "QuarryMinderDelivery",
                    "DeliveryId = ?",
                    new String[]{String.valueOf(deliveryId)});
            if (rowsAffected > 0)
                return true;
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Returns the set of delivery dates for one registration and product name after
     * Utils.stripTimeOffDate has been applied to each. There is no try here, so a database error
     * reaches the caller instead of producing null.
     */
    public HashSet<Date> getDistinctDeliveryDates(String registration, String productName) {
        String selection = "Registration = ? AND ProductName = ?";
        String[] selectionArgs = new String[] {registration, productName};
        String[] columns = new String[] { "DeliveryDate" };

        SQLiteDatabase db = getReadableDatabase();

        // The leading true makes this a SELECT DISTINCT, which removes only repeated millisecond
        // values. Example: rows at 1000 and 2000 ms both come back; if stripTimeOffDate maps both
        // to equal Dates, the HashSet keeps a single entry.
        Cursor cursor = db.query(
            true,
            "QuarryMinderDelivery",
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null,
            null);

        Date deliveryDate;

        HashSet<Date> DeliveryDates = new HashSet<Date>();

        while (cursor.moveToNext()) {
            int colIndex = cursor.getColumnIndex("DeliveryDate");

            long dateMillis = cursor.getLong(colIndex);

            deliveryDate = Utils.stripTimeOffDate(new Date(dateMillis));

            if (!DeliveryDates.contains(deliveryDate))
                DeliveryDates.add(deliveryDate);
        }

        cursor.close();

        return DeliveryDates;
    }

    /**
     * Date-filtered read. The filtering happens in Java after the rows are loaded, not in the SQL
     * query.
     */
    QuarryMinderDeliveryListData getDeliveryRecords(
            String registration,
            String productName,
            Date deliveryFrom,
            Date deliveryTo) {

        QuarryMinderDeliveryListData deliveries = getAllDeliveryRecords(registration, productName, deliveryFrom, deliveryTo);

        return deliveries;
    }

    /**
     * Unfiltered read. Passing null for both bounds makes the private overload skip its date
     * checks.
     */
    QuarryMinderDeliveryListData getAllDeliveryRecords(
            String registration,
            String productName) {

        return getAllDeliveryRecords(registration, productName, null, null);
    }

    /**
     * Loads the deliveries for one registration and product name. It skips those for which
     * Utils.IsDateBefore against deliveryFrom or Utils.IsDateAfter against deliveryTo is true.
     * Each kept delivery then gets its options and product lines through one query per child
     * table, so 10 deliveries cost 21 queries. It returns null if anything throws, including a
     * lookup of a column the cursor lacks.
     */
    private QuarryMinderDeliveryListData getAllDeliveryRecords(
            String registration,
            String productName,
            Date deliveryFrom,
            Date deliveryTo) {
        try {
            QuarryMinderDeliveryListData deliveries = new QuarryMinderDeliveryListData();

            String selection = "Registration = ? AND ProductName = ?";

            String[] selectionArgs = new String[] { registration, productName };

            SQLiteDatabase db = getReadableDatabase();

            // Selecting all columns lets each value be found by name. The reads below therefore do
            // not depend on column order, which differs between freshly created and migrated
            // tables.
            Cursor cursor = db.query(
                    "QuarryMinderDelivery",
                    null, selection, selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                QuarryMinderDeliveryData delivery = new QuarryMinderDeliveryData();

                int colIndex = cursor.getColumnIndex("DeliveryId");
                delivery.DeliveryId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("TruckType");
                delivery.TruckType = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TruckVolume");
                delivery.TruckVolume = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TicketId");
                delivery.TicketId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("DeliveryDate");
                long deliveryDate = cursor.getLong(colIndex);
                // DeliveryDate always becomes a Date: a 0 stored for a missing date turns into the
                // epoch instant, not null.
                delivery.DeliveryDate = new Date(deliveryDate);

                // if a date range was specified then skip any records outside of the range
                if (deliveryFrom != null) {
                    if (Utils.IsDateBefore(delivery.DeliveryDate, deliveryFrom))
                        continue;
                }
                if (deliveryTo != null) {
                    if (Utils.IsDateAfter(delivery.DeliveryDate, deliveryTo))
                        continue;
                }

                colIndex = cursor.getColumnIndex("DeliveryNumber");
                delivery.DeliveryNumber = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("Status");
                QuarryMinderDeliveryData.DeliveryStatus status = QuarryMinderDeliveryData.DeliveryStatus.getFromValue(cursor.getInt(colIndex));
                // Unlike the run reader, there is no Pending fallback here: whatever getFromValue
                // returns, null included, goes to setDeliveryStatus.
                delivery.setDeliveryStatus(status);
                
                colIndex = cursor.getColumnIndex("OwnQuarry");
                // Booleans were stored as 1 or 0, so only a stored 1 reads back as true. A NULL
                // reads through getInt as 0 and becomes false.
                delivery.OwnQuarry = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("ProductId");
                delivery.ProductId = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("ProductDesc");
                delivery.Product = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("ProductEWCCode");
                delivery.ProductEWCCode = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("ChangedToProductId");
                delivery.ChangedToProductId = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("MaterialChangePhoto");
                delivery.MaterialChangePhoto = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("DeliveryType");
                delivery.DeliveryTypeId = cursor.getInt(colIndex);

                // Both the raw DeliveryType number and its decoded enum are kept on the object.
                delivery.DeliveryType = QuarryMinderDeliveryData.DeliveryTypes.getFromValue(delivery.DeliveryTypeId);

                colIndex = cursor.getColumnIndex("Quantity");
                delivery.Quantity = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("QuantityType");
                delivery.QuantityType = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("ContractNumber");
                delivery.ContractNumber = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("PickupName");
                delivery.PickupName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("PickupAddress");
                delivery.PickupAddress = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("PickupPostcode");
                delivery.PickupPostcode = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("PickupLongitude");
                delivery.PickupLongitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("PickupLatitude");
                delivery.PickupLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("PickupContactName");
                delivery.PickupContactName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("PickupContactNumber");
                delivery.PickupContactNumber = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("PickupNotes");
                delivery.PickupNotes = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("DropoffName");
                delivery.DropoffName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DropoffAddress");
                delivery.DropoffAddress = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DropoffPostcode");
                delivery.DropoffPostcode = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DropoffLongitude");
                delivery.DropoffLongitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("DropoffLatitude");
                delivery.DropoffLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("DropoffContactName");
                delivery.DropoffContactName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DropoffContactNumber");
                delivery.DropoffContactNumber = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DropoffNotes");
                delivery.DropoffNotes = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TimeArrivedOnSite");
                long timeArrivedOnSite = cursor.getLong(colIndex);
                // A NULL or 0 time reads through getLong as 0, so the field is left unassigned,
                // matching the 0 written for a null time on save.
                if (timeArrivedOnSite > 0)
                    delivery.TimeArrivedOnSite = new Date(timeArrivedOnSite);

                colIndex = cursor.getColumnIndex("TimeLeftSite");
                long timeLeftSite = cursor.getLong(colIndex);
                if (timeLeftSite > 0)
                    delivery.TimeLeftSite = new Date(timeLeftSite);

                colIndex = cursor.getColumnIndex("TimeArrivedQuarry");
                long timeArrivedQuarry = cursor.getLong(colIndex);
                if (timeArrivedQuarry > 0)
                    delivery.TimeArrivedQuarry = new Date(timeArrivedQuarry);

                colIndex = cursor.getColumnIndex("TimeLeftQuarry");
                long timeLeftQuarry = cursor.getLong(colIndex);
                if (timeLeftQuarry > 0)
                    delivery.TimeLeftQuarry = new Date(timeLeftQuarry);

                colIndex = cursor.getColumnIndex("TimeRejectedLoad");
                long timeRejectedLoad = cursor.getLong(colIndex);
                if (timeRejectedLoad > 0)
                    delivery.TimeRejectedLoad = new Date(timeRejectedLoad);

                colIndex = cursor.getColumnIndex("WeighbridgeSignature");
                delivery.WeighbridgeSignature = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("CheckedLoad");
                delivery.CheckedLoad = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("SiteSignatureName");
                delivery.SiteSignatureName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignature");
                delivery.SiteSignature = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignatureLatitude");
                delivery.SiteSignatureLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignatureLongitude");
                delivery.SiteSignatureLongitude = cursor.getDouble(colIndex);

                colIndex = cursor.getColumnIndex("ManualTicket");
                delivery.ManualTicket = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("DriverSignature");
                delivery.DriverSignature = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("ExternalTicketReference");
                delivery.ExternalTicketReference = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TareWeight");
                delivery.TareWeight = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("GrossWeight");
                delivery.GrossWeight = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("CustomerTermsAndConditions");
                delivery.CustomerTermsAndConditions = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("CustomerName");
                delivery.CustomerName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("CustomerRef");
                delivery.CustomerRef = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("Haulier");
                delivery.Haulier = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("WCNumber");
                delivery.WCNumber = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("CustomerSicCode");
                delivery.CustomerSICCode = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("CashPriceNet");
                delivery.CashPriceNet = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("CashPriceGross");
                delivery.CashPriceGross = cursor.getDouble(colIndex);

                colIndex = cursor.getColumnIndex("WTSRef");
                delivery.WTSRef = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("SitePermitNumber");
                delivery.SitePermitNumber = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("DeliveryNoteHeaderImage");
                delivery.DeliveryNoteHeaderImage = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TicketFooterText");
                delivery.TicketFooterText = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("Site2SignatureName");
                delivery.Site2SignatureName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("Site2Signature");
                delivery.Site2Signature = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("Site2SignatureLatitude");
                delivery.Site2SignatureLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("Site2SignatureLongitude");
                delivery.Site2SignatureLongitude = cursor.getDouble(colIndex);

                colIndex = cursor.getColumnIndex("LandfillReference");
                delivery.LandfillReference = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("CashCustType");
                delivery.CashCustomerTypeId = cursor.getInt(colIndex);

                // These columns are among those onUpgrade adds. They are read through Utils
                // helpers that take the column name rather than an index.
                delivery.CustomerTermsAndConditionsReturnedLoad = Utils.getCursorString(cursor, "CustomerTermsAndConditionsReturnedLoad");
                delivery.ReturnedLoad = Utils.getCursorBool(cursor, "ReturnedLoad");
                delivery.RefusedToSignReturnedLoad = Utils.getCursorBool(cursor, "RefusedToSignReturnedLoad");

                delivery.OrigDropOffName = Utils.getCursorString(cursor, "OrigDropOffName");
                delivery.OrigDropOffAddress = Utils.getCursorString(cursor, "OrigDropOffAddress");
                delivery.OrigDropOffPostCode = Utils.getCursorString(cursor, "OrigDropOffPostCode");

                delivery.FreeWaitTime = Utils.getCursorInt(cursor, "FreeWaitTime");
                delivery.SiteOpeningTime = Utils.getCursorDate(cursor, "SiteOpeningTime");

                colIndex = cursor.getColumnIndex("DriverNotes");
                delivery.DriverNotes = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DriverNotesPhoto");
                delivery.DriverNotesPhoto = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("RequestedTime");
                delivery.RequestedTime = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("RunNumber");
                delivery.RunNumber = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("SkipJobTypeId");
                delivery.SkipJobTypeId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("HasWeighbridge");
                delivery.HasWeighbridge = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("Paused");
                delivery.IsPaused = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("PendingWriteToServer");
                delivery.PendingWriteToServer = cursor.getInt(colIndex);

                deliveries.add(delivery);
            }

            cursor.close();

            // Second pass, run after the main cursor is closed: change-product options, one query
            // per delivery, appended to that delivery's AvailChangeProducts.
            for (int i = 0; i < deliveries.size(); i++) {
                QuarryMinderDeliveryData delivery = deliveries.get(i);
                Cursor cursor2 = db.query(
                        "QuarryMinderDeliveryAvailChangeProduct",
                        null,
                        "DeliveryId = ?",
                        new String[] { Integer.toString(delivery.DeliveryId) },
                        null,
                        null,
                        null);

                while (cursor2.moveToNext()) {
                    QuarryMinderChangeProductData changeProduct = new QuarryMinderChangeProductData();

                    int colIndex = cursor2.getColumnIndex("ProductId");
                    changeProduct.Id = cursor2.getInt(colIndex);
                    colIndex = cursor2.getColumnIndex("ProductDesc");
                    changeProduct.Description = cursor2.getString(colIndex);
                    colIndex = cursor2.getColumnIndex("ProductEWCCode");
                    changeProduct.EWCCode = cursor2.getString(colIndex);

                    delivery.AvailChangeProducts.add(changeProduct);
                }

                cursor2.close();
            }

            // Third pass: product lines per delivery. ValidIdentifiers is handed to
            // setValidIdentifiers rather than assigned directly.
            for (int i = 0; i < deliveries.size(); i++) {
                QuarryMinderDeliveryData delivery = deliveries.get(i);
                Cursor cursor3 = db.query(
                        "QuarryMinderDeliveryProductData",
                        null,
                        "DeliveryId = ?",
                        new String[] { Integer.toString(delivery.DeliveryId) },
                        null,
                        null,
                        null);

                while (cursor3.moveToNext()) {
                    ProductData productData = new ProductData();

                    int colIndex = cursor3.getColumnIndex("ProductId");
                    productData.ProductId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("ProductDesc");
                    productData.ProductDesc = cursor3.getString(colIndex);
                    colIndex = cursor3.getColumnIndex("QuantityType");
                    productData.QuantityType = cursor3.getString(colIndex);
                    colIndex = cursor3.getColumnIndex("RequestedQty");
                    productData.RequestedQty = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("ActualQty");
                    productData.ActualQty = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("JobDirectionId");
                    productData.JobDirectionId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("SubDeliveryId");
                    productData.SubDeliveryId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("TicketId");
                    productData.TicketId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("Identifier");
                    productData.Identifier = cursor3.getString(colIndex);
                    colIndex = cursor3.getColumnIndex("ValidIdentifiers");
                    String validIdentifiers = cursor3.getString(colIndex);
                    productData.setValidIdentifiers(validIdentifiers);
                    colIndex = cursor3.getColumnIndex("SkipTypeType");
                    productData.SkipTypeType = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("SkipTypeId");
                    productData.SkipTypeId = cursor3.getInt(colIndex);

                    delivery.Products.add(productData);
                }

                cursor3.close();
            }

            return deliveries;

        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Builds the outgoing sync batch from the delivery rows whose PendingWriteToServer reaches a
     * threshold. Example: a row saved with pending true holds 2 and is returned in both modes.
     * After serverUpdateCompleted records an image-less save, the row holds 1 and is returned only
     * when includeImages is true. Images and signatures already marked as sent are cleared on the
     * returned objects. Returns null if anything throws.
     */
    public ArrayList<QuarryMinderDeliveryUpdateData> getDeliveryUpdateRecords(boolean includeImages) {
        try {
            ArrayList<QuarryMinderDeliveryUpdateData> deliveryUpdates = new ArrayList<QuarryMinderDeliveryUpdateData>();

            String whereClause = null;

            SQLiteDatabase db = getReadableDatabase();

            // No where clause: every delivery is read, and the pending test is applied in Java.
            Cursor cursor = db.query(
                    "QuarryMinderDelivery",
                    null, whereClause, null, null, null, null);

            while (cursor.moveToNext()) {
                int colIndex = cursor.getColumnIndex("PendingWriteToServer");
                int pendingWriteToServer = cursor.getInt(colIndex);

                // The threshold is 1 with includeImages and 2 without, so rows holding 0 are never
                // returned.
                boolean hasImages = pendingWriteToServer >= (includeImages ? 1 : 2);

                if (!hasImages)
                    continue;

                colIndex = cursor.getColumnIndex("Registration");
                String registration = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("DriverName");
                String driverName = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("ProductName");
                String productName = cursor.getString(colIndex);

                // Registration, driver name and product name go to the constructor; the other
                // fields are assigned one by one.
                QuarryMinderDeliveryUpdateData delivery = new QuarryMinderDeliveryUpdateData(registration, driverName, productName);

                colIndex = cursor.getColumnIndex("DeliveryId");
                delivery.DeliveryId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("TicketId");
                delivery.TicketId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("Status");
                QuarryMinderDeliveryData.DeliveryStatus status = QuarryMinderDeliveryData.DeliveryStatus.getFromValue(cursor.getInt(colIndex));
                // InProgress is true for any status other than Pending or Completed, including a
                // null status from getFromValue.
                delivery.InProgress = status != QuarryMinderDeliveryData.DeliveryStatus.Pending && status != QuarryMinderDeliveryData.DeliveryStatus.Completed;

                colIndex = cursor.getColumnIndex("TimeArrivedQuarry");
                long timeArrivedQuarry = cursor.getLong(colIndex);
                if (timeArrivedQuarry > 0)
                    delivery.TimeArrivedQuarry = new Date(timeArrivedQuarry);

                colIndex = cursor.getColumnIndex("TimeLeftQuarry");
                long timeLeftQuarry = cursor.getLong(colIndex);
                if (timeLeftQuarry > 0)
                    delivery.TimeLeftQuarry = new Date(timeLeftQuarry);

                colIndex = cursor.getColumnIndex("TimeArrivedOnSite");
                long timeArrivedOnSite = cursor.getLong(colIndex);
                if (timeArrivedOnSite > 0)
                    delivery.TimeArrivedOnSite = new Date(timeArrivedOnSite);

                colIndex = cursor.getColumnIndex("TimeLeftSite");
                long timeLeftSite = cursor.getLong(colIndex);
                if (timeLeftSite > 0)
                    delivery.TimeLeftSite = new Date(timeLeftSite);

                colIndex = cursor.getColumnIndex("TimeRejectedLoad");
                long timeRejectedLoad = cursor.getLong(colIndex);
                if (timeRejectedLoad > 0)
                    delivery.TimeRejectedLoad = new Date(timeRejectedLoad);

                colIndex = cursor.getColumnIndex("WeighbridgeSignature");
                delivery.WeighbridgeSignature = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("WeighbridgeSignatureSentToServer");
                // The SentToServer flags are read here so that images already sent can be cleared
                // further down.
                delivery.WeighbridgeSignatureSentToServer = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("CheckedLoad");
                delivery.CheckedLoad = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("SiteSignatureName");
                delivery.SiteSignatureName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignature");
                delivery.SiteSignature = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignatureSentToServer");
                delivery.SiteSignatureSentToServer = cursor.getInt(colIndex) == 1;
                colIndex = cursor.getColumnIndex("SiteSignatureLatitude");
                delivery.SiteSignatureLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("SiteSignatureLongitude");
                delivery.SiteSignatureLongitude = cursor.getDouble(colIndex);

                colIndex = cursor.getColumnIndex("ManualTicket");
                delivery.ManualTicket = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("DriverSignature");
                delivery.DriverSignature = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DriverSignatureSentToServer");
                delivery.DriverSignatureSentToServer = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("ChangedToProductId");
                delivery.ChangedToProductId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("MaterialChangePhoto");
                delivery.MaterialChangePhoto = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("MaterialChangePhotoSentToServer");
                delivery.MaterialChangePhotoSentToServer = cursor.getInt(colIndex) == 1;

                colIndex = cursor.getColumnIndex("ExternalTicketReference");
                delivery.ExternalTicketRef = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("TareWeight");
                delivery.TareWeight = cursor.getInt(colIndex);
                colIndex = cursor.getColumnIndex("GrossWeight");
                delivery.GrossWeight = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("RowVersion");
                // RowVersion travels with the object and must be handed back to
                // serverUpdateCompleted, where it guards the completion update.
                delivery.RowVersion = cursor.getLong(colIndex);

                colIndex = cursor.getColumnIndex("Site2SignatureName");
                delivery.Site2SignatureName = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("Site2Signature");
                delivery.Site2Signature = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("Site2SignatureSentToServer");
                delivery.Site2SignatureSentToServer = cursor.getInt(colIndex) == 1;
                colIndex = cursor.getColumnIndex("Site2SignatureLatitude");
                delivery.Site2SignatureLatitude = cursor.getDouble(colIndex);
                colIndex = cursor.getColumnIndex("Site2SignatureLongitude");
                delivery.Site2SignatureLongitude = cursor.getDouble(colIndex);

                delivery.ReturnedLoad = Utils.getCursorBool(cursor, "ReturnedLoad");
                delivery.RefusedToSignReturnedLoad = Utils.getCursorBool(cursor, "RefusedToSignReturnedLoad");

                colIndex = cursor.getColumnIndex("DriverNotes");
                delivery.DriverNotes = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndex("DriverNotesPhoto");
                delivery.DriverNotesPhoto = cursor.getString(colIndex);

                // The checksum of the photo as currently stored, compared below with the checksum
                // recorded at the last completed send.
                String newChecksum = Utils.getChecksum(delivery.DriverNotesPhoto);
                colIndex = cursor.getColumnIndex("DriverNotesPhotoChecksumSentToServer");
                String sentToServerChecksum = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex("SkipJobTypeId");
                delivery.SkipJobTypeId = cursor.getInt(colIndex);

                colIndex = cursor.getColumnIndex("HasWeighbridge");
                delivery.HasWeighbridge = cursor.getInt(colIndex) == 1;

                // only send the photo to the server if its checksum is different to the last value
                // sent to the server or if there is no photo (set it to NONE to clear the field)
                if (newChecksum.equalsIgnoreCase(sentToServerChecksum)) {
                    // Equal checksums, compared ignoring case, mean this photo was already
                    // recorded as sent, so null drops it from this update.
                    delivery.DriverNotesPhoto = null;
                } else if (!Utils.stringHasValue(delivery.DriverNotesPhoto)) {
                    // An empty photo whose checksum differs from the recorded one is sent as the
                    // NONE marker, because null already means "unchanged".
                    delivery.DriverNotesPhoto = "NONE";
                }

                // A signature flagged as sent is cleared on the outgoing object.
                // serverUpdateCompleted sets a flag only for a signature present in the sent
                // object, so a signature stays in the batch until one send including it completes.
                if (delivery.WeighbridgeSignatureSentToServer)
                    delivery.WeighbridgeSignature = null;

                if (delivery.SiteSignatureSentToServer)
                    delivery.SiteSignature = null;

                if (delivery.Site2SignatureSentToServer)
                    delivery.Site2Signature = null;

                if (delivery.DriverSignatureSentToServer)
                    delivery.DriverSignature = null;

                if (delivery.MaterialChangePhotoSentToServer)
                    delivery.MaterialChangePhoto = null;

                // Computed after sent photos are cleared but before the includeImages check. With
                // includeImages false, a delivery still reports true here when its material change
                // photo is unsent, even though the photo is removed from the object below.
                delivery.HasImagesToSendToServer = Utils.stringHasValue(delivery.MaterialChangePhoto);

                // Product lines for the sync object. Only the nine columns read below are loaded,
                // so ValidIdentifiers and the skip type fields are not set on these objects.
                Cursor cursor3 = db.query(
                        "QuarryMinderDeliveryProductData",
                        null,
                        "DeliveryId = ?",
                        new String[] { Integer.toString(delivery.DeliveryId) },
                        null,
                        null,
                        null);

                while (cursor3.moveToNext()) {
                    ProductData productData = new ProductData();

                    colIndex = cursor3.getColumnIndex("ProductId");
                    productData.ProductId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("ProductDesc");
                    productData.ProductDesc = cursor3.getString(colIndex);
                    colIndex = cursor3.getColumnIndex("QuantityType");
                    productData.QuantityType = cursor3.getString(colIndex);
                    colIndex = cursor3.getColumnIndex("RequestedQty");
                    productData.RequestedQty = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("ActualQty");
                    productData.ActualQty = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("JobDirectionId");
                    productData.JobDirectionId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("SubDeliveryId");
                    productData.SubDeliveryId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("TicketId");
                    productData.TicketId = cursor3.getInt(colIndex);
                    colIndex = cursor3.getColumnIndex("Identifier");
                    productData.Identifier = cursor3.getString(colIndex);

                    delivery.Products.add(productData);
                }

                cursor3.close();

                if (!includeImages) {
                    // Without images requested, the material change photo is removed from the
                    // object before it joins the batch.
                    delivery.MaterialChangePhoto = null;
                }

                deliveryUpdates.add(delivery);
            }

            cursor.close();

            return deliveryUpdates;

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Records that one sync object was accepted. It marks each signature present on the object as
     * sent, records the notes photo checksum, and sets PendingWriteToServer to 1 for an image-less
     * save or 0 otherwise. The update matches both DeliveryId and the RowVersion read for the
     * sync, so a row rewritten since then is left as it is and stays pending for the next batch.
     */
    public void serverUpdateCompleted(QuarryMinderDeliveryUpdateData delivery) {
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = "DeliveryId = ? AND RowVersion = ?";

        String[] whereArgs = new String[] { String.valueOf(delivery.DeliveryId), String.valueOf(delivery.RowVersion) };

        ContentValues values = new ContentValues();

        // Example: SavedExcludingImages true stores 1, so the row is offered again only when
        // images are requested. False stores 0, and the row leaves the sync queue until its next
        // pending write.
        int pendingWriteToServer = delivery.SavedExcludingImages ? 1 : 0;

        // Only signatures still present on the object were part of this send. Those cleared
        // because they were already sent keep their existing flag.
        if (Utils.stringHasValue(delivery.WeighbridgeSignature))
            values.put("WeighbridgeSignatureSentToServer", true);

        if (Utils.stringHasValue(delivery.SiteSignature))
            values.put("SiteSignatureSentToServer", true);

        if (Utils.stringHasValue(delivery.Site2Signature))
            values.put("Site2SignatureSentToServer", true);

        if (Utils.stringHasValue(delivery.DriverSignature))
            values.put("DriverSignatureSentToServer", true);

        // A null DriverNotesPhoto means the photo was left out as unchanged, so the stored
        // checksum is kept. Otherwise the checksum of what was sent is stored, with the NONE
        // marker recorded as an empty string; getDeliveryUpdateRecords compares against this value
        // on its next run.
        if (delivery.DriverNotesPhoto != null) {
            String sentChecksum = delivery.DriverNotesPhoto == "NONE" ? "" : Utils.getChecksum(delivery.DriverNotesPhoto);
            values.put("DriverNotesPhotoChecksumSentToServer", sentChecksum);
        }

        // The material change photo counts as sent only when the save included images. After an
        // image-less save the flag stays false, so the photo is offered again.
        if (!delivery.SavedExcludingImages && Utils.stringHasValue(delivery.MaterialChangePhoto))
            values.put("MaterialChangePhotoSentToServer", true);

        values.put("PendingWriteToServer", pendingWriteToServer);

        // RowVersion is refreshed, so a second completion call with the same object matches no
        // row.
        values.put("RowVersion", System.currentTimeMillis());

        db.update(
                "QuarryMinderDelivery",
                values,
                whereClause,
                whereArgs);
    }

    // ************************* //
    // *********** settings ****** //

    public boolean insertOrUpdateSettingsRecord(QuarryMinderSettingsData settings) {
        // Saves the font size change into the single settings row. It updates the first row found,
        // or inserts one when the table is empty, and returns false after logging if anything
        // throws.
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("FontSizeChange", settings.fontSizeChange);

            // just one row of quarryminder settings, so working on "1" assumption
            Cursor cursor = db.query("QuarryMinderSettings",
                    new String[] {"*"}, null, null, null, null, null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                // The _id read from the cursor is an integer, so concatenating it gives a plain
                // numeric where clause such as _id = 1.
                db.update("QuarryMinderSettings", values,
                        "_id = " + cursor.getInt(cursor.getColumnIndex("_id")), null);
            }
            else
            {
                db.insert("QuarryMinderSettings", null, values);
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("", String.valueOf(ex.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Reads FontSizeChange from the first settings row. With an empty table, the new settings
     * object comes back with fontSizeChange as its constructor left it; null is returned only when
     * an exception is thrown.
     */
    public QuarryMinderSettingsData getSettingsData() {
        try {
            QuarryMinderSettingsData settings = new QuarryMinderSettingsData();

            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query("QuarryMinderSettings",
                    new String[] {"*"}, null, null, null, null, null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                int colIndex = cursor.getColumnIndex("FontSizeChange");
                // A NULL FontSizeChange reads through getFloat as 0.
                settings.fontSizeChange = cursor.getFloat(colIndex);
            }

            cursor.close();
            return settings;
        } catch (Exception ex) {
            Log.e("", String.valueOf(ex.getMessage()));
        }
        return null;
    }
}
