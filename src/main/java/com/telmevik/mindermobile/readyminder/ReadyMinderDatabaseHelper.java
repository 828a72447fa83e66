/*
 * Keeps delivery jobs, the driver's queued changes to them and a short-lived list of completed
 * schedules in one SQLite database, reached through a single shared helper instance. Full delivery
 * rows are flattened into ContentValues by constructDeliveryContentValuesCollection, upserted by
 * insertOrUpdateDeliveryRecord and mapped back onto a ReadyMinderDeliveryData by
 * populateDeliveryDataFromCursor. Driver changes go to a separate queue table with one row per
 * ScheduleId. getAllDeliveryUpdateRecords reads that queue, and deleteDeliveryUpdateRecord removes
 * an entry only while its RowVersion still matches, so an entry rewritten after the read stays
 * queued. Dates are stored as epoch milliseconds with 0 meaning no date, and most methods that
 * touch the database catch exceptions and return false or null instead of throwing.
 */
package com.telmevik.mindermobile.readyminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReadyMinderDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ReadyMinder.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A higher value here
     * makes it call onUpgrade on existing installs, and a lower one makes it call onDowngrade,
     * which wipes every table.
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * Shared by every caller in the process and created lazily by getInstance under the class
     * lock.
     */
    private static ReadyMinderDatabaseHelper sInstance;

    /**
     * Synchronized so two threads calling at once cannot each build a helper. The application
     * context is kept so that the long-lived singleton does not hold on to an Activity. Once the
     * instance exists, later context arguments are ignored.
     */
    public static synchronized ReadyMinderDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReadyMinderDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to get a helper. The null cursor factory gives
     * default cursors, and SQLiteOpenHelper opens the file only on the first getWritableDatabase
     * or getReadableDatabase call.
     */
    private ReadyMinderDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet, and builds the current version 10 layout
     * in one pass. Existing installs get their tables and columns from onUpgrade instead, so a new
     * column has to be added both here and there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Queue of driver-entered changes waiting to be sent. Rows are found by ScheduleId, not by
        // _id. The writer updates an existing row for a schedule instead of inserting another,
        // which keeps one row per schedule without a unique constraint. RowVersion is the value
        // deleteDeliveryUpdateRecord must match.
        db.execSQL(
                "CREATE TABLE ReadyMinderDeliveryUpdate ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ScheduleId INTEGER, " +
                        "NameSignatureHealthAndSafety TEXT, " +
                        "NameSignatureDelivery TEXT, " +
                        "NameSignatureRejected TEXT, " +
                        "SignatureHealthAndSafety TEXT, " +
                        "SignatureDelivery TEXT, " +
                        "SignatureRejected TEXT, " +
                        "SiteSignatureLatitude REAL, " +
                        "SiteSignatureLongitude REAL, " +
                        "WaterAddedLitres REAL, " +
                        "WaterAddedAuthorised BOOLEAN, " +
                        "ReturnedConcreteCum REAL, " +
                        "TimeBatched DATETIME, " +
                        "TimeLeftPlant DATETIME, " +
                        "TimeArrivedOnSite DATETIME, " +
                        "TimeBeginUnload DATETIME, " +
                        "TimeEndUnload DATETIME, " +
                        "TimeLeftSite DATETIME, " +
                        "TimeArrivedPlant DATETIME, " +
                        "TimeRejectedByClient DATETIME, " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "IsPaused BOOLEAN, " +
                        "ConeReading INTEGER, " +
                        "ProductType INTEGER, " +
                        "TubsDelivered INTEGER, " +
                        "DriverSignedForDelivery BOOLEAN, " +
                        "DriverNotes TEXT, " +
                        "DriverNotesPhoto TEXT, " +
                        "DriverNotesPhotoChecksum TEXT, " +
                        "SlipNumber TEXT, " +
                        "RowVersion INTEGER " +
                        ")"
        );

        // One row per schedule, kept by the code rather than by a constraint.
        // TimeCancelledAccepted holds epoch milliseconds and is the only value
        // deleteOldDeliveryCompletedRecords prunes on.
        db.execSQL(
                "CREATE TABLE ReadyMinderDeliveryCompleted ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ScheduleId INTEGER, " +
                        "TimeCancelledAccepted DATETIME " +
                        ")"
        );

        // One row per drop of a schedule. The five-column key lets one ScheduleId hold several
        // rows that differ only in DropId. PendingWriteToServer defaults to 0, and this class
        // otherwise writes it only as 0 or 2.
        db.execSQL(
                "CREATE TABLE ReadyMinderDelivery ( " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "ScheduleId INTEGER, " +
                        "CompanyDetails TEXT, " +
                        "TicketNum TEXT, " +
                        "TicketDate DATETIME, " +
                        "ETA DATETIME, " +
                        "StatusId INT, " +
                        "IsPaused BOOLEAN, " +
                        "Product TEXT, " +
                        "ItemType INT, " +
                        "TicketNotes TEXT, " +
                        "DeliveryNotes TEXT, " +
                        "SiteAddress TEXT, " +
                        "SitePostcode TEXT, " +
                        "SiteContact TEXT, " +
                        "SiteTelNum TEXT, " +
                        "SiteLatitude REAL, " +
                        "SiteLongitude REAL, " +
                        "CustomerAccountCode TEXT, " +
                        "CustomerAccountName TEXT, " +
                        "CustomerAccountAddress TEXT, " +
                        "Grade TEXT, " +
                        "AggregateType TEXT, " +
                        "AggregateSize TEXT, " +
                        "CementType TEXT, " +
                        "MixType TEXT, " +
                        "SlumpClass TEXT, " +
                        "Slump TEXT, " +
                        "MCC TEXT, " +
                        "CustCementContent TEXT, " +
                        "MaxWCR TEXT, " +
                        "DesignChemical TEXT, " +
                        "AdMix1 TEXT, " +
                        "AdMix2 TEXT, " +
                        "AdMix3 TEXT, " +
                        "AdMix4 TEXT, " +
                        "UnCarriedQty TEXT, " +
                        "QtyThisLoad TEXT, " +
                        "QtyCumulative TEXT, " +
                        "QtyOrdered TEXT, " +
                        "OurOrderNum TEXT, " +
                        "CustomerOrderNum TEXT, " +
                        "OutletCode TEXT, " +
                        "OutletDescription TEXT, " +
                        "PaymentMethod TEXT, " +
                        "AmountReceived TEXT, " +
                        "NameSignatureDelivery TEXT, " +
                        "NameSignatureHealthAndSafety TEXT, " +
                        "NameSignatureRejected TEXT, " +
                        "SignatureHealthAndSafety TEXT, " +
                        "SignatureDelivery TEXT, " +
                        "SignatureRejected TEXT, " +
                        "SiteSignatureLatitude REAL, " +
                        "SiteSignatureLongitude REAL, " +
                        "WaterAddedLitres REAL, " +
                        "WaterAddedAuthorised BOOLEAN, " +
                        "ReturnConcreteCum REAL, " +
                        "TimeBatched DATETIME, " +
                        "TimeLeftPlant DATETIME, " +
                        "TimeArrivedOnSite DATETIME, " +
                        "TimeBeginUnload DATETIME, " +
                        "TimeEndUnload DATETIME, " +
                        "TimeLeftSite DATETIME, " +
                        "TimeArrivedPlant DATETIME, " +
                        "TimeRejectedByClient DATETIME, " +
                        "Cancelled BOOLEAN, " +
                        "Redirected BOOLEAN, " +
                        "DeliveryNoteHeaderImage TEXT, " +
                        "OnSiteNotifyMinutes INTEGER, " +
                        "WaitingTimeTandCs TEXT, " +
                        "TermsAndConditions TEXT, " +
                        "PlantLongitude REAL, " +
                        "PlantLatitude REAL, " +
                        "DropId INTEGER, " +
                        "DropSequence INTEGER, " +
                        "DropNotes TEXT, " +
                        "DriverEnteredNotes TEXT, " +
                        "TubsRequested INTEGER, " +
                        "TubsDelivered INTEGER, " +
                        "OurOrderReference TEXT, " +
                        "TimeStartJob DATETIME, " +
                        "CustomerTermsAndConditions TEXT, " +
                        "DropPhoto TEXT, " +
                        "DropPhotoSentToServer BOOLEAN, " +
                        "SignatureHealthAndSafetySentToServer BOOLEAN, " +
                        "SignatureDeliverySentToServer BOOLEAN, " +
                        "SignatureRejectedSentToServer BOOLEAN, " +
                        "Text1 TEXT, " +
                        "Text2 TEXT, " +
                        "Text3 TEXT, " +
                        "ConeReading INTEGER, " +
                        "ProductType INTEGER, " +
                        "SlipNumber TEXT, " +
                        "PendingWriteToServer INTEGER DEFAULT 0, " +
                        "RowVersion INTEGER, " +

                        "DriverSignedForDelivery BOOLEAN, " +
                        "DriverNotes TEXT, " +
                        "DriverNotesPhoto TEXT, " +
                        "DriverNotesPhotoChecksumSentToServer TEXT, " +

                        "PRIMARY KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                        ")"
        );

        // Parent row for a multi-drop schedule, keyed by the same four columns the bin and product
        // tables reference with ON DELETE CASCADE.
        db.execSQL(
                "CREATE TABLE ReadyMinderMultiDrop ( " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "ScheduleId INTEGER, " +
                        "StrictDropSequence BOOLEAN, " +
                        "MultiDropType INTEGER, " +
                        "MultiDropStatus INTEGER, " +
                        "PlantLongitude REAL, " +
                        "PlantLatitude REAL, " +
                        "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                        ")"
        );

        // Bins belong to a multi-drop parent. Their cascade delete only fires while the connection
        // has foreign_keys turned on, because SQLite leaves that off by default.
        db.execSQL(
                "CREATE TABLE ReadyMinderMultiDropBin ( " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "ScheduleId INTEGER, " +
                        "BinId INTEGER, " +
                        "BinNumber INTEGER, " +
                        "ProductId INTEGER, " +
                        "Quantity REAL, " +
                        "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId, BinId) " +
                        "FOREIGN KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                        "REFERENCES ReadyMinderMultiDrop(VehicleRegistration, DriverName, ProductName, ScheduleId)  ON DELETE CASCADE " +
                        ")"
        );

        // Product details for a multi-drop schedule, keyed by ProductId under the same parent as
        // the bins.
        db.execSQL(
                "CREATE TABLE ReadyMinderMultiDropProduct ( " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "ScheduleId INTEGER, " +
                        "ProductId INTEGER, " +
                        "ProductDescription TEXT, " +
                        "AggregateType TEXT, " +
                        "AggregateSize TEXT, " +
                        "CementType TEXT, " +
                        "MixType TEXT, " +
                        "Grade TEXT, " +
                        "SlumpClass TEXT, " +
                        "Slump TEXT, " +
                        "Mcc TEXT, " +
                        "CustCementContent TEXT, " +
                        "MaxWcr TEXT, " +
                        "DesignChemical TEXT, " +
                        "Admix1 TEXT, " +
                        "Admix2 TEXT, " +
                        "Admix3 TEXT, " +
                        "Admix4 TEXT, " +
                        "Colour TEXT, " +
                        "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId, ProductId) " +
                        "FOREIGN KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                        "REFERENCES ReadyMinderMultiDrop(VehicleRegistration, DriverName, ProductName, ScheduleId)  ON DELETE CASCADE " +
                        ")"
        );

        // Per-drop bin quantities. They are children of a single ReadyMinderDelivery row through
        // all five key columns, so deleting that delivery row with foreign keys on also removes
        // its bins.
        db.execSQL(
                "CREATE TABLE ReadyMinderMultiDropDropBin ( " +
                        "VehicleRegistration TEXT, " +
                        "DriverName TEXT, " +
                        "ProductName TEXT, " +
                        "ScheduleId INTEGER, " +
                        "DropId INTEGER, " +
                        "BinId INTEGER, " +
                        "BinNumber INTEGER, " +
                        "RequestedQty REAL, " +
                        "ActualQty REAL, " +
                        "PRIMARY KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId, BinId) " +
                        "FOREIGN KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                        "REFERENCES ReadyMinderDelivery(VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                        "ON DELETE CASCADE " +
                        ")"
        );
    }

    /**
     * Both version arguments are ignored, and every install runs the whole list. A CREATE TABLE
     * fails once the table exists, and an ALTER fails once the column exists, so running it again
     * changes nothing. Tables are created first. When a table has just been created with its full
     * column list, the addDbField calls for it fail and are skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // every step is attempted; failures (table or column already present) are ignored
        try{ db.execSQL("ALTER TABLE ReadyMinderDeliveryUpdate ADD " + "IsPaused" + " BOOLEAN" ); }
        catch ( Exception ex ) { }

        // This definition matches the one in onCreate column for column. A table created here
        // therefore already has every later column, and only installs where the table existed
        // before need the ALTER steps below.
        try{
            db.execSQL(
                    "CREATE TABLE ReadyMinderDelivery ( " +
                            "VehicleRegistration TEXT, " +
                            "DriverName TEXT, " +
                            "ProductName TEXT, " +
                            "ScheduleId INTEGER, " +
                            "CompanyDetails TEXT, " +
                            "TicketNum TEXT, " +
                            "TicketDate DATETIME, " +
                            "ETA DATETIME, " +
                            "StatusId INT, " +
                            "IsPaused BOOLEAN, " +
                            "Product TEXT, " +
                            "ItemType INT, " +
                            "TicketNotes TEXT, " +
                            "DeliveryNotes TEXT, " +
                            "SiteAddress TEXT, " +
                            "SitePostcode TEXT, " +
                            "SiteContact TEXT, " +
                            "SiteTelNum TEXT, " +
                            "SiteLatitude REAL, " +
                            "SiteLongitude REAL, " +
                            "CustomerAccountCode TEXT, " +
                            "CustomerAccountName TEXT, " +
                            "CustomerAccountAddress TEXT, " +
                            "Grade TEXT, " +
                            "AggregateType TEXT, " +
                            "AggregateSize TEXT, " +
                            "CementType TEXT, " +
                            "MixType TEXT, " +
                            "SlumpClass TEXT, " +
                            "Slump TEXT, " +
                            "MCC TEXT, " +
                            "CustCementContent TEXT, " +
                            "MaxWCR TEXT, " +
                            "DesignChemical TEXT, " +
                            "AdMix1 TEXT, " +
                            "AdMix2 TEXT, " +
                            "AdMix3 TEXT, " +
                            "AdMix4 TEXT, " +
                            "UnCarriedQty TEXT, " +
                            "QtyThisLoad TEXT, " +
                            "QtyCumulative TEXT, " +
                            "QtyOrdered TEXT, " +
                            "OurOrderNum TEXT, " +
                            "CustomerOrderNum TEXT, " +
                            "OutletCode TEXT, " +
                            "OutletDescription TEXT, " +
                            "PaymentMethod TEXT, " +
                            "AmountReceived TEXT, " +
                            "NameSignatureDelivery TEXT, " +
                            "NameSignatureHealthAndSafety TEXT, " +
                            "NameSignatureRejected TEXT, " +
                            "SignatureHealthAndSafety TEXT, " +
                            "SignatureDelivery TEXT, " +
                            "SignatureRejected TEXT, " +
                            "SiteSignatureLatitude REAL, " +
                            "SiteSignatureLongitude REAL, " +
                            "WaterAddedLitres REAL, " +
                            "WaterAddedAuthorised BOOLEAN, " +
                            "ReturnConcreteCum REAL, " +
                            "TimeBatched DATETIME, " +
                            "TimeLeftPlant DATETIME, " +
                            "TimeArrivedOnSite DATETIME, " +
                            "TimeBeginUnload DATETIME, " +
                            "TimeEndUnload DATETIME, " +
                            "TimeLeftSite DATETIME, " +
                            "TimeArrivedPlant DATETIME, " +
                            "TimeRejectedByClient DATETIME, " +
                            "Cancelled BOOLEAN, " +
                            "Redirected BOOLEAN, " +
                            "DeliveryNoteHeaderImage TEXT, " +
                            "OnSiteNotifyMinutes INTEGER, " +
                            "WaitingTimeTandCs TEXT, " +
                            "TermsAndConditions TEXT, " +
                            "PlantLongitude REAL, " +
                            "PlantLatitude REAL, " +
                            "DropId INTEGER, " +
                            "DropSequence INTEGER, " +
                            "DropNotes TEXT, " +
                            "DriverEnteredNotes TEXT, " +
                            "TubsRequested INTEGER, " +
                            "TubsDelivered INTEGER, " +
                            "OurOrderReference TEXT, " +
                            "TimeStartJob DATETIME, " +
                            "CustomerTermsAndConditions TEXT, " +
                            "DropPhoto TEXT, " +
                            "DropPhotoSentToServer BOOLEAN, " +
                            "SignatureHealthAndSafetySentToServer BOOLEAN, " +
                            "SignatureDeliverySentToServer BOOLEAN, " +
                            "SignatureRejectedSentToServer BOOLEAN, " +
                            "Text1 TEXT, " +
                            "Text2 TEXT, " +
                            "Text3 TEXT, " +
                            "ConeReading INTEGER, " +
                            "ProductType INTEGER, " +
                            "SlipNumber TEXT, " +
                            "PendingWriteToServer INTEGER DEFAULT 0, " +
                            "RowVersion INTEGER, " +
                            "DriverSignedForDelivery BOOLEAN, " +
                            "DriverNotes TEXT, " +
                            "DriverNotesPhoto TEXT, " +
                            "DriverNotesPhotoChecksumSentToServer TEXT, " +
                            "PRIMARY KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                            ")"
            );
        }
        catch ( Exception ex ) { }

        try {

            db.execSQL(
                    "CREATE TABLE ReadyMinderMultiDrop ( " +
                            "VehicleRegistration TEXT, " +
                            "DriverName TEXT, " +
                            "ProductName TEXT, " +
                            "ScheduleId INTEGER, " +
                            "StrictDropSequence BOOLEAN, " +
                            "MultiDropType INTEGER, " +
                            "MultiDropStatus INTEGER, " +
                            "PlantLongitude REAL, " +
                            "PlantLatitude REAL, " +
                            "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                            ")"
            );
        }
        catch (Exception ex) {
        }

        try {
            db.execSQL(
                    "CREATE TABLE ReadyMinderMultiDropBin ( " +
                            "VehicleRegistration TEXT, " +
                            "DriverName TEXT, " +
                            "ProductName TEXT, " +
                            "ScheduleId INTEGER, " +
                            "BinId INTEGER, " +
                            "BinNumber INTEGER, " +
                            "ProductId INTEGER, " +
                            "Quantity REAL, " +
                            "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId, BinId) " +
                            "FOREIGN KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                            "REFERENCES ReadyMinderMultiDrop(VehicleRegistration, DriverName, ProductName, ScheduleId)  ON DELETE CASCADE " +
                            ")"
            );
        }
        catch (Exception ex) {
        }

        try {
            db.execSQL(
                    "CREATE TABLE ReadyMinderMultiDropProduct ( " +
                            "VehicleRegistration TEXT, " +
                            "DriverName TEXT, " +
                            "ProductName TEXT, " +
                            "ScheduleId INTEGER, " +
                            "ProductId INTEGER, " +
                            "ProductDescription TEXT, " +
                            "AggregateType TEXT, " +
                            "AggregateSize TEXT, " +
                            "CementType TEXT, " +
                            "MixType TEXT, " +
                            "Grade TEXT, " +
                            "SlumpClass TEXT, " +
                            "Slump TEXT, " +
                            "Mcc TEXT, " +
                            "CustCementContent TEXT, " +
                            "MaxWcr TEXT, " +
                            "DesignChemical TEXT, " +
                            "Admix1 TEXT, " +
                            "Admix2 TEXT, " +
                            "Admix3 TEXT, " +
                            "Admix4 TEXT, " +
                            "Colour TEXT, " +
                            "PRIMARY KEY (VehicleRegistration, DriverName, ProductName, ScheduleId, ProductId) " +
                            "FOREIGN KEY (VehicleRegistration, DriverName, ProductName, ScheduleId) " +
                            "REFERENCES ReadyMinderMultiDrop(VehicleRegistration, DriverName, ProductName, ScheduleId)  ON DELETE CASCADE " +
                            ")"
            );
        }
        catch (Exception ex) {
        }

        // Runs after the ReadyMinderDelivery step, so on an old install the table it references
        // has already been created.
        try {
            db.execSQL(
                    "CREATE TABLE ReadyMinderMultiDropDropBin ( " +
                            "VehicleRegistration TEXT, " +
                            "DriverName TEXT, " +
                            "ProductName TEXT, " +
                            "ScheduleId INTEGER, " +
                            "DropId INTEGER, " +
                            "BinId INTEGER, " +
                            "BinNumber INTEGER, " +
                            "RequestedQty REAL, " +
                            "ActualQty REAL, " +
                            "PRIMARY KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId, BinId) " +
                            "FOREIGN KEY ( VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                            "REFERENCES ReadyMinderDelivery(VehicleRegistration, DriverName, ProductName, ScheduleId, DropId) " +
                            "ON DELETE CASCADE " +
                            ")"
            );
        }
        catch (Exception ex) {
        }

        // Each call brings an older table up to the column set onCreate builds. The boolean result
        // is not checked: a failure is handled the same way as the column already being there.
        addDbField(db, "ReadyMinderDelivery", "Text1", "TEXT");
        addDbField(db, "ReadyMinderDelivery", "Text2", "TEXT");
        addDbField(db, "ReadyMinderDelivery", "Text3", "TEXT");

        addDbField( db, "ReadyMinderDelivery", "DesignChemical", "TEXT" );
        addDbField( db, "ReadyMinderDelivery", "AdMix3", "TEXT" );
        addDbField( db, "ReadyMinderDelivery", "AdMix4", "TEXT" );

        addDbField( db, "ReadyMinderMultiDropProduct", "DesignChemical", "TEXT" );
        addDbField( db, "ReadyMinderMultiDropProduct", "Admix3", "TEXT" );
        addDbField( db, "ReadyMinderMultiDropProduct", "Admix4", "TEXT" );

        addDbField( db, "ReadyMinderDelivery", "ConeReading", "INTEGER" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "ConeReading", "INTEGER" );

        addDbField( db, "ReadyMinderDelivery", "ProductType", "INTEGER" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "ProductType", "INTEGER" );

        addDbField( db, "ReadyMinderDelivery", "TubsDelivered", "INTEGER" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "TubsDelivered", "INTEGER" );

        addDbField( db, "ReadyMinderDelivery", "DriverSignedForDelivery", "BOOLEAN" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "DriverSignedForDelivery", "BOOLEAN" );

        addDbField( db, "ReadyMinderDelivery", "DriverNotes", "TEXT" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "DriverNotes", "TEXT" );

        addDbField( db, "ReadyMinderDelivery", "DriverNotesPhoto", "TEXT" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "DriverNotesPhoto", "TEXT" );

        // The column names differ between the two tables: the delivery table holds
        // DriverNotesPhotoChecksumSentToServer and the queue table holds DriverNotesPhotoChecksum,
        // matching the onCreate definitions.
        addDbField( db, "ReadyMinderDelivery", "DriverNotesPhotoChecksumSentToServer", "TEXT" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "DriverNotesPhotoChecksum", "TEXT" );

        addDbField( db, "ReadyMinderDelivery", "SlipNumber", "TEXT" );
        addDbField( db, "ReadyMinderDeliveryUpdate", "SlipNumber", "TEXT" );

        // Because of the DEFAULT 0, rows already queued before the upgrade get RowVersion 0. An
        // upload that reads them passes 0 back to deleteDeliveryUpdateRecord, which still matches.
        // In the delivery table the column has no default, so older rows hold NULL until they are
        // written again.
        addDbField( db, "ReadyMinderDeliveryUpdate", "RowVersion", "INTEGER DEFAULT 0" );
        addDbField( db, "ReadyMinderDelivery", "RowVersion", "INTEGER" );
    }

    /**
     * Runs ALTER TABLE ... ADD. It returns true when the column was added and false on any
     * exception, including when the column is already there. The names are concatenated into the
     * SQL, and only fixed identifiers are passed from onUpgrade.
     */
    private boolean addDbField( SQLiteDatabase db, String tableName, String fieldName, String fieldType ){
        try {
            db.execSQL( "ALTER TABLE " + tableName + " ADD " + fieldName + " " + fieldType );
            return true;
        }
        catch (Exception ex) { return false; }
    }

    /**
     * Drops every table and rebuilds the current schema. All stored deliveries and any queued
     * updates not yet sent are lost. IF EXISTS stops a table that is already missing from halting
     * the remaining drops before onCreate runs.
     */
    @Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ){
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderDeliveryUpdate" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderDeliveryCompleted" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderDelivery" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderMultiDrop" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderMultiDropBin" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderMultiDropProduct" );
        db.execSQL( "DROP TABLE IF EXISTS ReadyMinderMultiDropDropBin" );

        onCreate( db );
    }

    /**
     * Builds the column values for one ReadyMinderDelivery row from the data object. The key
     * columns VehicleRegistration, DriverName, ProductName and DropId are not set here, so they
     * come only from the extras the caller merges in. Columns not listed here keep their stored
     * value on update, or their default or NULL on insert.
     */
    public ContentValues constructDeliveryContentValuesCollection( ReadyMinderDeliveryData delivery, Boolean pendingWriteToServer ){

        // A null date becomes 0, so each time column always holds a number. For example, a null
        // ETA is stored as 0, while a Date of 1700000000000 ms is stored as that value. Readers
        // treat 0 as no date.
        long ticketDate = delivery.TicketDate != null ? delivery.TicketDate.getTime() : 0;
        long eta = delivery.ETA != null ? delivery.ETA.getTime() : 0;
        long timeBatched = delivery.TimeBatched != null ? delivery.TimeBatched.getTime() : 0;
        long timeLeftPlant = delivery.TimeLeftPlant != null ? delivery.TimeLeftPlant.getTime() : 0;
        long timeArrivedOnSite = delivery.TimeArrivedOnSite != null ? delivery.TimeArrivedOnSite.getTime() : 0;
        long timeBeginUnload = delivery.TimeBeginUnload != null ? delivery.TimeBeginUnload.getTime() : 0;
        long timeEndUnload = delivery.TimeEndUnload != null ? delivery.TimeEndUnload.getTime() : 0;
        long timeLeftSite = delivery.TimeLeftSite != null ? delivery.TimeLeftSite.getTime() : 0;
        long timeArrivedPlant = delivery.TimeArrivedPlant != null ? delivery.TimeArrivedPlant.getTime() : 0;
        long timeRejectedByClient = delivery.TimeRejectedByClient != null ? delivery.TimeRejectedByClient.getTime() : 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put( "ScheduleId", delivery.ScheduleId );
        contentValues.put( "CompanyDetails", delivery.CompanyDetails );
        contentValues.put( "TicketNum", delivery.TicketNum );
        contentValues.put( "TicketDate", ticketDate );
        contentValues.put( "ETA", eta );
        contentValues.put( "StatusId", delivery.StatusId );
        contentValues.put( "IsPaused", delivery.IsPaused );
        contentValues.put( "Product", delivery.Product );
        contentValues.put( "ItemType", delivery.ItemType );
        contentValues.put( "TicketNotes", delivery.TicketNotes );
        contentValues.put( "DeliveryNotes", delivery.DeliveryNotes );
        contentValues.put( "SiteAddress", delivery.SiteAddress );
        contentValues.put( "SitePostcode", delivery.SitePostcode );
        contentValues.put( "SiteContact", delivery.SiteContact );
        contentValues.put( "SiteTelNum", delivery.SiteTelNum );
        contentValues.put( "SiteLatitude", delivery.SiteLatitude );
        contentValues.put( "SiteLongitude", delivery.SiteLongitude );
        contentValues.put( "CustomerAccountCode", delivery.CustomerAccountCode );
        contentValues.put( "CustomerAccountName", delivery.CustomerAccountName );
        contentValues.put( "CustomerAccountAddress", delivery.CustomerAccountAddress );
        contentValues.put( "Grade", delivery.Grade );
        contentValues.put( "AggregateType", delivery.AggregateType );
        contentValues.put( "AggregateSize", delivery.AggregateSize );
        contentValues.put( "CementType", delivery.CementType );
        contentValues.put( "MixType", delivery.MixType );
        contentValues.put( "SlumpClass", delivery.SlumpClass );
        contentValues.put( "Slump", delivery.Slump );
        contentValues.put( "MCC", delivery.MCC );
        contentValues.put( "CustCementContent", delivery.CustCementContent );
        contentValues.put( "MaxWCR", delivery.MaxWCR );
        contentValues.put( "DesignChemical", delivery.DesignChemical );
        // The object's Admix fields go to AdMix columns. populateDeliveryDataFromCursor reads the
        // same AdMix names, so both sides must change together.
        contentValues.put( "AdMix1", delivery.Admix1 );
        contentValues.put( "AdMix2", delivery.Admix2 );
        contentValues.put( "AdMix3", delivery.Admix3 );
        contentValues.put( "AdMix4", delivery.Admix4 );
        contentValues.put( "UnCarriedQty", delivery.UncarriedQty );
        contentValues.put( "QtyThisLoad", delivery.QtyThisLoad );
        contentValues.put( "QtyCumulative", delivery.QtyCumulative );
        contentValues.put( "QtyOrdered", delivery.QtyOrdered );
        contentValues.put( "OurOrderNum", delivery.OurOrderNum );
        contentValues.put( "CustomerOrderNum", delivery.CustomerOrderNum );
        contentValues.put( "OutletCode", delivery.OutletCode );
        contentValues.put( "OutletDescription", delivery.OutletDescription );
        contentValues.put( "PaymentMethod", delivery.PaymentMethod );
        contentValues.put( "AmountReceived", delivery.AmountReceived );
        contentValues.put( "NameSignatureDelivery", delivery.NameSignatureDelivery );
        contentValues.put( "NameSignatureHealthAndSafety", delivery.NameSignatureHealthAndSafety );
        contentValues.put( "NameSignatureRejected", delivery.NameSignatureRejected );
        contentValues.put( "SignatureHealthAndSafety", delivery.SignatureHealthAndSafety );
        contentValues.put( "SignatureDelivery", delivery.SignatureDelivery );
        contentValues.put( "SignatureRejected", delivery.SignatureRejected );
        contentValues.put( "SiteSignatureLatitude", delivery.SiteSignatureLatitude );
        contentValues.put( "SiteSignatureLongitude", delivery.SiteSignatureLongitude );
        contentValues.put( "WaterAddedLitres", delivery.WaterAddedLitres );
        contentValues.put( "WaterAddedAuthorised", delivery.WaterAddedAuthorised );
        // The field ReturnedConcreteCum is written to the column ReturnConcreteCum, which is how
        // this table names it. The queue table spells it ReturnedConcreteCum, and
        // populateDeliveryDataFromCursor reads ReturnConcreteCum.
        contentValues.put( "ReturnConcreteCum", delivery.ReturnedConcreteCum );
        contentValues.put( "TimeBatched", timeBatched );
        contentValues.put( "TimeLeftPlant", timeLeftPlant );
        contentValues.put( "TimeArrivedOnSite", timeArrivedOnSite );
        contentValues.put( "TimeBeginUnload", timeBeginUnload );
        contentValues.put( "TimeEndUnload", timeEndUnload );
        contentValues.put( "TimeLeftSite", timeLeftSite );
        contentValues.put( "TimeArrivedPlant", timeArrivedPlant );
        contentValues.put( "TimeRejectedByClient", timeRejectedByClient );
        contentValues.put( "Cancelled", delivery.Cancelled );
        contentValues.put( "Redirected", delivery.Redirected );
        contentValues.put( "DeliveryNoteHeaderImage", delivery.DeliveryNoteHeaderImage );
        contentValues.put( "OnSiteNotifyMinutes", delivery.OnSiteNotifyMinutes );
        contentValues.put( "WaitingTimeTandCs", delivery.WaitingTimeTandCs );
        contentValues.put( "TermsAndConditions", delivery.TermsAndConditions );
        contentValues.put( "PlantLongitude", delivery.PlantLatitude );
        contentValues.put( "PlantLatitude", delivery.PlantLongitude );
        contentValues.put( "Text1", delivery.Text1 );
        contentValues.put( "Text2", delivery.Text2 );
        contentValues.put( "Text3", delivery.Text3 );
        contentValues.put( "ConeReading", delivery.ConeReading );
        contentValues.put( "ProductType", delivery.ProductType );
        contentValues.put( "DriverSignedForDelivery", delivery.DriverSignedForDelivery );
        contentValues.put( "DriverNotes", delivery.DriverNotes );
        contentValues.put( "DriverNotesPhoto", delivery.DriverNotesPhoto );

        // Three cases. A null flag leaves the key out, so an update keeps the stored value and an
        // insert gets DEFAULT 0. TRUE stores 2 and FALSE stores 0. The value 1 is never written
        // here.
        if ( pendingWriteToServer != null )
            contentValues.put( "PendingWriteToServer", pendingWriteToServer ? 2 : 0);

        // Stamped with the wall-clock time when the values are built. A RowVersion in the caller's
        // extras replaces it, because insertOrUpdateDeliveryRecord merges the extras afterwards.
        contentValues.put( "RowVersion", System.currentTimeMillis() );

        return contentValues;
    }

    /**
     * Upserts one drop row. It builds the standard values, overlays the caller's extras, looks the
     * row up by the five key columns (text compared case-insensitively), then updates it or
     * inserts a new one. It returns false only when an exception is thrown; the results of update
     * and insert are not checked.
     */
    public boolean insertOrUpdateDeliveryRecord( String vehicleRegistration, String driver, String productName, ReadyMinderDeliveryData delivery, ContentValues contentValues, Boolean pendingWriteToServer ){
        try{
            ContentValues contentValuesDeliveryCollection = constructDeliveryContentValuesCollection( delivery, pendingWriteToServer );
            // The merge runs after the standard values are built, so any key the caller also
            // supplies wins. For an insert, the caller's extras are the only source of the key
            // columns.
            if ( contentValues != null )
                contentValuesDeliveryCollection.putAll( contentValues );

            SQLiteDatabase db = getWritableDatabase();

            String[] projections = { "VehicleRegistration", "DriverName", "ProductName", "ScheduleId", "DropId" };
            // dropId stays 0 unless the extras hold it. A null contentValues throws on the call,
            // and a missing DropId returns null and fails when unboxed. Both exceptions are
            // swallowed, so either case looks up DropId 0. For example, extras of {DropId=3} look
            // up drop 3.
            int dropId = 0;
            try{
                dropId = contentValues.getAsInteger( "DropId" );
            }
            catch ( Exception ex ) {}

            // ScheduleId and DropId are bound as strings. SQLite applies the INTEGER column
            // affinity when comparing, so "5" still matches a stored 5.
            String[] selectionArgs =
            {
                vehicleRegistration,
                driver,
                productName,
                String.valueOf( delivery.ScheduleId ),
                String.valueOf( dropId )
            };

            Cursor cursor = db.query(
                "ReadyMinderDelivery",
                projections,
                "VehicleRegistration = ? COLLATE NOCASE AND DriverName = ? COLLATE NOCASE AND ProductName = ? COLLATE NOCASE AND ScheduleId = ? AND DropId = ?",
                selectionArgs,
                null,
                null,
                null
            );

            try {
                if ( cursor.getCount() > 0 ){
                    // Uses the same WHERE clause and arguments as the lookup, so it rewrites
                    // exactly the rows the lookup counted.
                    db.update(
                        "ReadyMinderDelivery",
                        contentValuesDeliveryCollection,
                        "VehicleRegistration = ? COLLATE NOCASE AND DriverName = ? COLLATE NOCASE AND ProductName = ? COLLATE NOCASE AND ScheduleId = ? AND DropId = ?",
                        selectionArgs
                    );
                }
                else{
                    db.insert( "ReadyMinderDelivery", null, contentValuesDeliveryCollection );
                }
            }
            finally {
                // The cursor is closed even when the update or insert throws. That exception then
                // reaches the outer catch, and the method returns false.
                cursor.close();
            }
            return true;
        }
        catch (Exception ex ){
            return false;
        }
    }

    /**
     * Writes the queue row for a schedule, decides whether the driver-notes photo has to travel
     * with it, and commits in a transaction. After that it records completion when the delivery is
     * complete. When the photo has changed, it also updates
     * deliveryData.DriverNotesPhotoChecksumSentToServer on the caller's object.
     */
    boolean insertOrUpdateDeliveryUpdateRecord( ReadyMinderDeliveryData deliveryData, String vehicleRegistration, String driverName, String productName ){
        try {
            SQLiteDatabase db = getWritableDatabase();

            // The same null-to-0 rule as the delivery table, so getAllDeliveryUpdateRecords can
            // treat 0 as no time.
            long timeBatched = deliveryData.TimeBatched != null ? deliveryData.TimeBatched.getTime() : 0;
            long timeLeftPlant = deliveryData.TimeLeftPlant != null ? deliveryData.TimeLeftPlant.getTime() : 0;
            long timeArrivedOnSite = deliveryData.TimeArrivedOnSite != null ? deliveryData.TimeArrivedOnSite.getTime() : 0;
            long timeBeginUnload = deliveryData.TimeBeginUnload != null ? deliveryData.TimeBeginUnload.getTime() : 0;
            long timeEndUnload = deliveryData.TimeEndUnload != null ? deliveryData.TimeEndUnload.getTime() : 0;
            long timeLeftSite = deliveryData.TimeLeftSite != null ? deliveryData.TimeLeftSite.getTime() : 0;
            long timeArrivedPlant = deliveryData.TimeArrivedPlant != null ? deliveryData.TimeArrivedPlant.getTime() : 0;
            long timeRejectedByClient = deliveryData.TimeRejectedByClient != null ? deliveryData.TimeRejectedByClient.getTime() : 0;

            ContentValues contentValues = new ContentValues();
            // The key text columns are copied into the queue row because
            // getAllDeliveryUpdateRecords reads them back as Registration, DriverName and
            // ProductName when building the upload.
            contentValues.put("VehicleRegistration", vehicleRegistration );
            contentValues.put("DriverName", driverName );
            contentValues.put("ProductName", productName );
            contentValues.put("ScheduleId", deliveryData.ScheduleId );
            contentValues.put("NameSignatureHealthAndSafety", deliveryData.NameSignatureHealthAndSafety);
            contentValues.put("NameSignatureDelivery", deliveryData.NameSignatureDelivery);
            contentValues.put("NameSignatureRejected", deliveryData.NameSignatureRejected);
            contentValues.put("SignatureHealthAndSafety", deliveryData.SignatureHealthAndSafety);
            contentValues.put("SignatureDelivery", deliveryData.SignatureDelivery);
            contentValues.put("SignatureRejected", deliveryData.SignatureRejected);
            contentValues.put("SiteSignatureLatitude", deliveryData.SiteSignatureLatitude);
            contentValues.put("SiteSignatureLongitude", deliveryData.SiteSignatureLongitude);
            contentValues.put("WaterAddedLitres", deliveryData.WaterAddedLitres);
            contentValues.put("WaterAddedAuthorised", deliveryData.WaterAddedAuthorised);
            contentValues.put("ReturnedConcreteCum", deliveryData.ReturnedConcreteCum);
            contentValues.put("TimeBatched", timeBatched);
            contentValues.put("TimeLeftPlant", timeLeftPlant);
            contentValues.put("TimeArrivedOnSite", timeArrivedOnSite);
            contentValues.put("TimeBeginUnload", timeBeginUnload);
            contentValues.put("TimeEndUnload", timeEndUnload);
            contentValues.put("TimeLeftSite", timeLeftSite);
            contentValues.put("TimeArrivedPlant", timeArrivedPlant);
            contentValues.put("TimeRejectedByClient", timeRejectedByClient);
            contentValues.put("IsPaused", deliveryData.IsPaused);
            contentValues.put("ConeReading", deliveryData.ConeReading );
            contentValues.put("ProductType", deliveryData.ProductType );
            contentValues.put("DriverSignedForDelivery", deliveryData.DriverSignedForDelivery );
            contentValues.put("DriverNotes", deliveryData.DriverNotes);

            // This has to be known before the photo logic runs, because that logic keeps or clears
            // the photo depending on whether a row already exists. The same ScheduleId query runs
            // again below to choose between update and insert.
            // Both queries and the write are one transaction, so the data service cannot delete
            // the version it sent between them and leave this newer one unstored.
            db.beginTransaction();
            try {
                boolean scheduleIdAlreadyExists = updateRecordAlreadyExists( db, deliveryData.ScheduleId );

                // check if we will need to upload the Driver Note Photo
                String currentDriverNotesPhoto = deliveryData.DriverNotesPhoto;
                // The checksum of the photo now held is compared case-insensitively with the last
                // checksum recorded as sent. A null recorded checksum is treated as an empty
                // string, so it matches only an empty checksum.
                String currentDriverNotesPhotoChecksum = Utils.getChecksum( currentDriverNotesPhoto );
                String previouslyUploadedDriverNotesPhotoChecksum = deliveryData.DriverNotesPhotoChecksumSentToServer != null ? deliveryData.DriverNotesPhotoChecksumSentToServer : "";
                // Worked cases. If the checksum is unchanged and a queue row exists, the photo
                // passes through unchanged and the update writes it again. If it is unchanged and
                // no row exists, the photo is set to null so a new row does not carry a photo that
                // was already sent. If it has changed, an empty photo becomes "NONE" so the row
                // carries a value, and the new checksum is recorded as sent.
                if ( currentDriverNotesPhotoChecksum.equalsIgnoreCase( previouslyUploadedDriverNotesPhotoChecksum ) ){
                    // it is the same but...
                    if ( !scheduleIdAlreadyExists )
                        currentDriverNotesPhoto = null;  // we can't just update but we need to make sure we don't insert any data in this field
                }
                else{
                    // we need to update the driver photo checksum for when it WILL be uploaded
                    if ( !Utils.stringHasValue(currentDriverNotesPhoto)) currentDriverNotesPhoto = "NONE";
                    // This changes the caller's object, so anything that saves deliveryData
                    // afterwards stores this checksum as already uploaded.
                    deliveryData.DriverNotesPhotoChecksumSentToServer = currentDriverNotesPhotoChecksum;
                }
                contentValues.put( "DriverNotesPhoto", currentDriverNotesPhoto );
                // The checksum is written in every case, so the queue row always states which
                // photo version it refers to.
                contentValues.put( "DriverNotesPhotoChecksum", currentDriverNotesPhotoChecksum );
                contentValues.put( "SlipNumber", deliveryData.SlipNumber );
                // Every write gives the queued row a new version, so an upload deletes only what it sent.
                contentValues.put( "RowVersion", System.currentTimeMillis() );

                String[] projections = {"ScheduleId"};
                String[] selectionArgs = {String.valueOf(deliveryData.ScheduleId)};

                // Repeats the existence check inside the same transaction, so its count agrees
                // with scheduleIdAlreadyExists above.
                Cursor cursor = db.query(
                        "ReadyMinderDeliveryUpdate",
                        projections,
                        "ScheduleId = ?",
                        selectionArgs,
                        null,
                        null,
                        null
                );

                if (cursor.getCount() > 0) {
                    db.update(
                            "ReadyMinderDeliveryUpdate",
                            contentValues,
                            "ScheduleId = ?",
                            selectionArgs
                    );
                }
                else {
                    db.insert("ReadyMinderDeliveryUpdate", null, contentValues);
                }
                cursor.close();
                // Reached only after a successful write. If anything before it throws,
                // endTransaction rolls back, and the outer catch returns false.
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }

            // Runs after the commit and outside the transaction. If this step fails, the method
            // returns false even though the queue row is already stored.
            if (deliveryData.isCompleted())
                return insertOrUpdateDeliveryCompletedRecord(deliveryData.ScheduleId);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Takes the caller's db handle so the check runs inside the transaction already open in
     * insertOrUpdateDeliveryUpdateRecord. The result is true when at least one queue row has this
     * ScheduleId.
     */
    private boolean updateRecordAlreadyExists( SQLiteDatabase db, int scheduleId ){
        boolean scheduleIdAlreadyExists = false;

        String[] projections = {"ScheduleId"};
        String[] selectionArgs = { String.valueOf( scheduleId ) };

        Cursor c = db.query(
                "ReadyMinderDeliveryUpdate",
                projections,
                "ScheduleId = ?",
                selectionArgs,
                null,
                null,
                null
        );

        if ( c.getCount() > 0 )
            scheduleIdAlreadyExists = true;

        c.close();

        return scheduleIdAlreadyExists;
    }

    /**
     * Deletes every drop row of the schedule, because DropId is not in the WHERE clause. The text
     * keys are matched case-insensitively. It returns true only if at least one row was removed,
     * and false when none matched or an exception occurred.
     */
    public boolean deleteDeliveryRecord( String vehicleRegistration, String driverName, String productName, int scheduleId ){
        try{
            SQLiteDatabase db = getWritableDatabase();
            // Foreign keys are off by default on an SQLite connection. Turning them on before the
            // delete lets ON DELETE CASCADE remove the matching ReadyMinderMultiDropDropBin rows.
            // The setting stays on that connection for later statements.
            db.execSQL( "PRAGMA foreign_keys = ON" );

            int deleted = db.delete(
                "ReadyMinderDelivery",
                "VehicleRegistration = ? COLLATE NOCASE AND DriverName = ? COLLATE NOCASE AND ProductName = ? COLLATE NOCASE AND ScheduleId = ?",
                new String[] { vehicleRegistration, driverName, productName, String.valueOf( scheduleId ) } );

            return deleted > 0;
        }
        catch (Exception ex ){
            return false;
        }
    }

    /**
     * Removes the queued update for the schedule if it is still the version that was sent; a newer
     * state written meanwhile stays queued. It returns false both when there was no such row and
     * when the delete failed.
     */
    public boolean deleteDeliveryUpdateRecord( int scheduleId, long rowVersion ){
        try {
            SQLiteDatabase db = getWritableDatabase();

            // rowVersion is the value read by getAllDeliveryUpdateRecords. Example: the upload
            // reads version 1000, then the driver saves again, which stamps 1005. This delete with
            // 1000 matches nothing, so the newer row stays queued for the next pass.
            int deleted = db.delete(
                    "ReadyMinderDeliveryUpdate",
                    "ScheduleId = ? AND RowVersion = ?",
                    new String[]{String.valueOf(scheduleId), String.valueOf(rowVersion)}
            );

            return deleted > 0;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads every queued row into ReadyMinderDeliveryUpdate objects. It returns an empty list when
     * the queue is empty and null when an exception occurs, so callers have to handle both
     * results.
     */
    public ArrayList<ReadyMinderDeliveryUpdate> getAllDeliveryUpdateRecords(){
        try {
            ArrayList<ReadyMinderDeliveryUpdate> deliveryUpdates = new ArrayList<>();
            String[] projections = null;
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(
                    "ReadyMinderDeliveryUpdate",
                    projections,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            while( cursor.moveToNext() ){
                ReadyMinderDeliveryUpdate updateRecord = new ReadyMinderDeliveryUpdate();

                long _id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                updateRecord.ScheduleId = cursor.getInt( cursor.getColumnIndex( "ScheduleId" ) );
                updateRecord.NameSignatureHealthAndSafety = cursor.getString( cursor.getColumnIndex( "NameSignatureHealthAndSafety" ) );
                updateRecord.NameSignatureDelivery = cursor.getString(cursor.getColumnIndex("NameSignatureDelivery"));
                updateRecord.NameSignatureRejected = cursor.getString( cursor.getColumnIndex( "NameSignatureRejected" ) );
                updateRecord.SignatureHealthAndSafety = cursor.getString( cursor.getColumnIndex( "SignatureHealthAndSafety" ) );
                updateRecord.SignatureDelivery = cursor.getString( cursor.getColumnIndex( "SignatureDelivery" ) );
                updateRecord.SignatureRejected = cursor.getString( cursor.getColumnIndex( "SignatureRejected" ) );
                updateRecord.SiteSignatureLatitude = cursor.getDouble( cursor.getColumnIndex( "SiteSignatureLatitude" ) );
                updateRecord.SiteSignatureLongitude = cursor.getDouble( cursor.getColumnIndex( "SiteSignatureLongitude" ) );
                updateRecord.WaterAddedLitres = cursor.getDouble( cursor.getColumnIndex( "WaterAddedLitres" ) );
                // A Boolean put into ContentValues is stored as 1 or 0, so any value above 0 reads
                // back as true and a NULL reads as false.
                updateRecord.WaterAddedAuthorised = cursor.getInt( cursor.getColumnIndex( "WaterAddedAuthorised" ) ) > 0;
                updateRecord.ReturnedConcreteCum = cursor.getDouble( cursor.getColumnIndex( "ReturnedConcreteCum" ) );

                // A stored 0 means no time was recorded. In that case the Date field is not
                // assigned at all. The same rule applies to each time column below.
                long timeBatched = cursor.getLong( cursor.getColumnIndex( "TimeBatched" ) );
                if ( timeBatched > 0 )
                    updateRecord.TimeBatched = new Date( timeBatched );

                long timeLeftPlant = cursor.getLong( cursor.getColumnIndex( "TimeLeftPlant" ) );
                if ( timeLeftPlant > 0 )
                    updateRecord.TimeLeftPlant = new Date( timeLeftPlant );

                long timeArrivedOnSite = cursor.getLong( cursor.getColumnIndex( "TimeArrivedOnSite" ) );
                if ( timeArrivedOnSite > 0 )
                    updateRecord.TimeArrivedOnSite = new Date( timeArrivedOnSite );

                long timeBeginUnload = cursor.getLong( cursor.getColumnIndex( "TimeBeginUnload" ) );
                if ( timeBeginUnload > 0 )
                    updateRecord.TimeBeginUnload = new Date( timeBeginUnload );

                long timeEndUnload = cursor.getLong( cursor.getColumnIndex( "TimeEndUnload" ) );
                if ( timeEndUnload > 0 )
                    updateRecord.TimeEndUnload = new Date( timeEndUnload );

                long timeLeftSite = cursor.getLong( cursor.getColumnIndex( "TimeLeftSite" ) );
                if ( timeLeftSite > 0 )
                    updateRecord.TimeLeftSite = new Date( timeLeftSite );

                long timeArrivedPlant = cursor.getLong( cursor.getColumnIndex( "TimeArrivedPlant" ) );
                if ( timeArrivedPlant > 0 )
                    updateRecord.TimeArrivedPlant = new Date( timeArrivedPlant );

                long timeRejectedByClient = cursor.getLong( cursor.getColumnIndex( "TimeRejectedByClient" ) );
                if ( timeRejectedByClient > 0 )
                    updateRecord.TimeRejectedByClient = new Date( timeRejectedByClient );

                updateRecord.Registration = cursor.getString( cursor.getColumnIndex( "VehicleRegistration" ) );
                updateRecord.DriverName = cursor.getString( cursor.getColumnIndex( "DriverName" ) );
                updateRecord.ProductName = cursor.getString( cursor.getColumnIndex( "ProductName" ) );

                updateRecord.ConeReading = cursor.getInt( cursor.getColumnIndex( "ConeReading" ) );
                updateRecord.ProductType = cursor.getInt( cursor.getColumnIndex( "ProductType" ) );

                updateRecord.TubsDelivered = cursor.getInt( cursor.getColumnIndex( "TubsDelivered" ) );
                updateRecord.DriverSignedForDelivery = cursor.getInt( cursor.getColumnIndex( "DriverSignedForDelivery" ) ) > 0;
                updateRecord.DriverNotes = cursor.getString( cursor.getColumnIndex( "DriverNotes" ) );
                updateRecord.DriverNotesPhoto = cursor.getString( cursor.getColumnIndex( "DriverNotesPhoto" ) );
                updateRecord.DriverNotesPhotoChecksum = cursor.getString( cursor.getColumnIndex( "DriverNotesPhotoChecksum" ) );
                updateRecord.SlipNumber = cursor.getString( cursor.getColumnIndex( "SlipNumber" ) );
                // Carried on the record so the uploader can pass it to deleteDeliveryUpdateRecord
                // and remove only the version it sent.
                updateRecord.RowVersion = cursor.getLong( cursor.getColumnIndex( "RowVersion" ) );

                deliveryUpdates.add( updateRecord );
            }
            cursor.close();

            return deliveryUpdates;
        }
        catch ( Exception ex )
        {
            return null;
        }
    }

    /**
     * Marks a schedule as completed, with the current time as TimeCancelledAccepted. Calling it
     * again for the same schedule refreshes that time, which restarts the one-day window after
     * which deleteOldDeliveryCompletedRecords removes the row.
     */
    private boolean insertOrUpdateDeliveryCompletedRecord(int scheduleId) {
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put( "ScheduleId", scheduleId );
            contentValues.put( "TimeCancelledAccepted", new Date().getTime() );

            String[] projections = { "ScheduleId" };
            String[] selectionArgs = { String.valueOf(scheduleId) };

            Cursor cursor = db.query(
                    "ReadyMinderDeliveryCompleted",
                    projections,
                    "ScheduleId = ?",
                    selectionArgs,
                    null,
                    null,
                    null
            );

            if ( cursor.getCount() > 0 ){
                db.update(
                        "ReadyMinderDeliveryCompleted",
                        contentValues,
                        "ScheduleId = ?",
                        selectionArgs
                );
            }
            else{
                db.insert( "ReadyMinderDeliveryCompleted", null, contentValues );
            }
            cursor.close();
            return true;
        }
        catch (Exception ex ){
            return false;
        }
    }

    /**
     * Returns true when any completion row exists for the schedule, and false both when none
     * exists and when the query fails. scheduleId is an int, so the concatenated WHERE clause
     * holds only a number.
     */
    boolean isDeliveryCompleted( int scheduleId ){
        try {
            String[] projections = null;
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(
                    "ReadyMinderDeliveryCompleted",
                    projections,
                    "ScheduleId = " + String.valueOf( scheduleId ),
                    null,
                    null,
                    null,
                    null
            );

            boolean isCompleted = cursor.getCount() > 0;
            cursor.close();
            return isCompleted;

        }
        catch ( Exception ex ){
            return false;
        }
    }

    /**
     * Removes completion rows stamped more than one calendar day ago. For example, run at 10:00,
     * it deletes rows stamped before 10:00 the previous day and keeps later ones. It returns true
     * whether or not any row was deleted.
     */
    public boolean deleteOldDeliveryCompletedRecords(){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Calendar old_date = Calendar.getInstance();
            old_date.add( Calendar.DATE, -1 );

            db.delete(
                    "ReadyMinderDeliveryCompleted",
                    "TimeCancelledAccepted < ?",
                    new String[]{ String.valueOf( old_date.getTime().getTime() )}
            );

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private boolean doesFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        Cursor cursor = db.rawQuery( "PRAGMA table_info(" + tableName + ")", null);
        int columnIndex = cursor.getColumnIndex("name");
        while (cursor.moveToNext()) {
            String columnName = cursor.getString(columnIndex);
            if (columnName.equalsIgnoreCase(fieldName)) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Maps the cursor's current row onto an existing delivery object. The cursor must already be
     * positioned on a row. The column names read here must match those
     * constructDeliveryContentValuesCollection writes, including ReturnConcreteCum and the AdMix
     * columns.
     */
    public void populateDeliveryDataFromCursor( ReadyMinderDeliveryData delivery, Cursor cursor ){
        delivery.ScheduleId = Utils.getCursorInt( cursor, "ScheduleId" );
        delivery.CompanyDetails = Utils.getCursorString( cursor, "CompanyDetails" );
        delivery.TicketNum = Utils.getCursorString( cursor, "TicketNum" );
        delivery.TicketDate = Utils.getCursorDate( cursor, "TicketDate" );
        delivery.ETA = Utils.getCursorDate( cursor, "ETA" );
        delivery.StatusId = Utils.getCursorInt( cursor, "StatusId" );
        delivery.IsPaused = Utils.getCursorBool( cursor, "IsPaused" );
        delivery.Product = Utils.getCursorString( cursor, "Product" );
        delivery.ItemType = Utils.getCursorInt( cursor, "ItemType" );
        delivery.TicketNotes = Utils.getCursorString( cursor, "TicketNotes" );
        delivery.DeliveryNotes = Utils.getCursorString( cursor, "DeliveryNotes" );
        delivery.SiteAddress = Utils.getCursorString( cursor, "SiteAddress" );
        delivery.SitePostcode = Utils.getCursorString( cursor, "SitePostcode" );
        delivery.SiteContact = Utils.getCursorString( cursor, "SiteContact" );
        delivery.SiteTelNum = Utils.getCursorString( cursor, "SiteTelNum" );
        delivery.SiteLatitude = Utils.getCursorDouble( cursor, "SiteLatitude" );
        delivery.SiteLongitude = Utils.getCursorDouble( cursor, "SiteLongitude" );
        delivery.CustomerAccountCode = Utils.getCursorString( cursor, "CustomerAccountCode" );
        delivery.CustomerAccountName = Utils.getCursorString( cursor, "CustomerAccountName" );
        delivery.CustomerAccountAddress = Utils.getCursorString( cursor, "CustomerAccountAddress" );
        delivery.Grade = Utils.getCursorString( cursor, "Grade" );
        delivery.AggregateType = Utils.getCursorString( cursor, "AggregateType" );
        delivery.AggregateSize = Utils.getCursorString( cursor, "AggregateSize" );
        delivery.CementType = Utils.getCursorString( cursor, "CementType" );
        delivery.MixType = Utils.getCursorString( cursor, "MixType" );
        delivery.SlumpClass = Utils.getCursorString( cursor, "SlumpClass" );
        delivery.Slump = Utils.getCursorString( cursor, "Slump" );
        delivery.MCC = Utils.getCursorString( cursor, "MCC" );
        delivery.CustCementContent = Utils.getCursorString( cursor, "CustCementContent" );
        delivery.MaxWCR = Utils.getCursorString( cursor, "MaxWCR" );
        delivery.DesignChemical = Utils.getCursorString( cursor, "DesignChemical" );
        delivery.Admix1 = Utils.getCursorString( cursor, "AdMix1" );
        delivery.Admix2 = Utils.getCursorString( cursor, "AdMix2" );
        delivery.Admix3 = Utils.getCursorString( cursor, "AdMix3" );
        delivery.Admix4 = Utils.getCursorString( cursor, "AdMix4" );
        delivery.UncarriedQty = Utils.getCursorString( cursor, "UnCarriedQty" );
        delivery.QtyThisLoad = Utils.getCursorString( cursor, "QtyThisLoad" );
        delivery.QtyCumulative = Utils.getCursorString( cursor, "QtyCumulative" );
        delivery.QtyOrdered = Utils.getCursorString( cursor, "QtyOrdered" );
        delivery.OurOrderNum = Utils.getCursorString( cursor, "OurOrderNum" );
        delivery.CustomerOrderNum = Utils.getCursorString( cursor, "CustomerOrderNum" );
        delivery.OutletCode = Utils.getCursorString( cursor, "OutletCode" );
        delivery.OutletDescription = Utils.getCursorString( cursor, "OutletDescription" );
        delivery.PaymentMethod = Utils.getCursorString( cursor, "PaymentMethod" );
        delivery.AmountReceived = Utils.getCursorString( cursor, "AmountReceived" );
        delivery.NameSignatureDelivery = Utils.getCursorString( cursor, "NameSignatureDelivery" );
        delivery.NameSignatureHealthAndSafety = Utils.getCursorString( cursor, "NameSignatureHealthAndSafety" );
        delivery.NameSignatureRejected = Utils.getCursorString( cursor, "NameSignatureRejected" );
        delivery.SignatureHealthAndSafety = Utils.getCursorString( cursor, "SignatureHealthAndSafety" );
        delivery.SignatureDelivery = Utils.getCursorString( cursor, "SignatureDelivery" );
        delivery.SignatureRejected = Utils.getCursorString( cursor, "SignatureRejected" );
        delivery.SiteSignatureLatitude = Utils.getCursorDouble( cursor, "SiteSignatureLatitude" );
        delivery.SiteSignatureLongitude = Utils.getCursorDouble( cursor, "SiteSignatureLongitude" );
        delivery.WaterAddedLitres = Utils.getCursorDouble( cursor, "WaterAddedLitres" );
        delivery.WaterAddedAuthorised = Utils.getCursorBool( cursor, "WaterAddedAuthorised" );
        delivery.ReturnedConcreteCum = Utils.getCursorDouble( cursor, "ReturnConcreteCum" );
        delivery.TimeBatched = Utils.getCursorDate( cursor, "TimeBatched" );
        delivery.TimeLeftPlant = Utils.getCursorDate( cursor, "TimeLeftPlant" );
        delivery.TimeArrivedOnSite = Utils.getCursorDate( cursor, "TimeArrivedOnSite" );
        delivery.TimeBeginUnload = Utils.getCursorDate( cursor, "TimeBeginUnload" );
        delivery.TimeEndUnload = Utils.getCursorDate( cursor, "TimeEndUnload" );
        delivery.TimeLeftSite = Utils.getCursorDate( cursor, "TimeLeftSite" );
        delivery.TimeArrivedPlant = Utils.getCursorDate( cursor, "TimeArrivedPlant" );
        delivery.TimeRejectedByClient = Utils.getCursorDate( cursor, "TimeRejectedByClient" );
        delivery.Cancelled = Utils.getCursorBool( cursor, "Cancelled" );
        delivery.Redirected = Utils.getCursorBool( cursor, "Redirected" );
        delivery.DeliveryNoteHeaderImage = Utils.getCursorString( cursor, "DeliveryNoteHeaderImage" );
        delivery.OnSiteNotifyMinutes = Utils.getCursorInt( cursor, "OnSiteNotifyMinutes" );
        delivery.WaitingTimeTandCs = Utils.getCursorString( cursor, "WaitingTimeTandCs" );
        delivery.TermsAndConditions = Utils.getCursorString( cursor, "TermsAndConditions" );
        delivery.PlantLatitude = Utils.getCursorDouble( cursor, "PlantLongitude" );
        delivery.PlantLongitude = Utils.getCursorDouble( cursor, "PlantLatitude" );
        // This class writes this column only as 0 or 2, or leaves it at its default of 0.
        delivery.PendingWriteToServer = Utils.getCursorInt( cursor, "PendingWriteToServer" );

        delivery.Text1 = Utils.getCursorString( cursor, "Text1" );
        delivery.Text2 = Utils.getCursorString( cursor, "Text2" );
        delivery.Text3 = Utils.getCursorString( cursor, "Text3" );

        delivery.ConeReading = Utils.getCursorInt( cursor, "ConeReading" );
        delivery.ProductType = Utils.getCursorInt( cursor, "ProductType" );

        delivery.DriverSignedForDelivery = Utils.getCursorBool( cursor, "DriverSignedForDelivery" );
        delivery.DriverNotes = Utils.getCursorString( cursor, "DriverNotes" );
        delivery.DriverNotesPhoto = Utils.getCursorString( cursor, "DriverNotesPhoto" );
        // constructDeliveryContentValuesCollection never writes this column, so its value comes
        // only from extras a caller passes to insertOrUpdateDeliveryRecord.
        delivery.DriverNotesPhotoChecksumSentToServer = Utils.getCursorString( cursor, "DriverNotesPhotoChecksumSentToServer" );
    }
}
