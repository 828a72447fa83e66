/*
 * Stores vehicle check lists with their items, incoming mobile messages and service registration
 * records in one SQLite database, and converts rows to and from CoreCheckList, CoreMobileMessage
 * and CoreRegistrationData objects. One shared helper comes from getInstance, and each method
 * opens the readable or writable database itself, so callers need no set call order. Dates are
 * stored as epoch milliseconds, with 0 meaning an unset message or expiry time, and booleans are
 * stored as 0 or 1. Check lists have no id in memory, so later deletes and updates find their rows
 * again by matching the same six stored fields. Database failures inside the record methods are
 * caught and reported as a false or null return.
 */
package com.telmevik.mindermobile.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate on a fresh database, and onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION.
 */
public class MinderMobileDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily created shared instance; the synchronized getInstance guards it, so two threads
     * making the first call at once still build only one helper.
     */
    private static MinderMobileDatabaseHelper sInstance;

    /**
     * Returns the one helper for the process, creating it on the first call; later calls ignore
     * their context argument.
     */
    public static synchronized MinderMobileDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new MinderMobileDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private MinderMobileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database the next
     * time it is opened; an installed database with a higher number triggers onDowngrade, which
     * wipes all data.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "MinderMobile.db";

    /**
     * Builds the current schema on a fresh database. Date columns receive epoch milliseconds from
     * the insert methods, and BOOLEAN columns receive 0 or 1 from ContentValues booleans.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VehicleCheckList (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " DateAndTime DATETIME," +
                " VehicleRegistration TEXT," +
                " OdometerReading INTEGER," +
                " Notes TEXT," +
                " DriverName TEXT," +
                " DriverSignature TEXT," +
                " ProductName TEXT," +
                " SavedExcludingImages BOOLEAN," +
                " SavedFully BOOLEAN" +
                ")");
        // Each item row points at its parent list through CheckListId; the cascade only takes
        // effect while foreign key enforcement is on for the connection, which
        // deleteVehicleCheckRecord switches on before deleting.
        db.execSQL("CREATE TABLE VehicleCheckListItem (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " CheckListId INTEGER," +
                " ItemID INTEGER," +
                " ItemType TEXT," +
                " ItemName TEXT," +
                " Critical BOOLEAN," +
                " PassSet BOOLEAN," +
                " Pass BOOLEAN," +
                " Notes TEXT," +
                " Image TEXT," +
                " VisibilityDependsOn INTEGER," +
                " EnabledDependsOn INTEGER," +
                " FOREIGN KEY (CheckListId) REFERENCES VehicleCheckList(_id)" +
                " ON DELETE CASCADE" +
                ")");
        // MessageId is the value every message lookup matches on, while _id is local; the two
        // Updated flags decide which rows getAllMessagesToUpdate and deleteOldMessageRecords
        // select.
        db.execSQL("CREATE TABLE Message (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " MessageId INTEGER," +
                " MessageTargetId INTEGER," +
                " MessageTypeId INTEGER," +
                " DeliveryId INTEGER," +
                " Username TEXT," +
                " MessageText TEXT," +
                " MessageDateTime DATETIME," +
                " DateTimeReceived DATETIME," +
                " DateTimeAcknowledged DATETIME," +
                " DateTimeRejected DATETIME," +
                " RejectedReason TEXT," +
                " DateTimeReceivedUpdated BOOLEAN," +
                " DateTimeAcknowledgedOrRejectedUpdated BOOLEAN" +
                ")");
        // ExpiresDateAndTime drives getRegistrationData: a row counts as valid only while this
        // value is later than the current time.
        db.execSQL("CREATE TABLE Registration (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " DateAndTime DATETIME," +
                " AccountReference TEXT," +
                " Password TEXT," +
                " ServiceUrl TEXT," +
                " AutoReRegister BOOLEAN," +
                " ExpiresDateAndTime DATETIME" +
                ")");
    }

    /**
     * Runs on any upgrade regardless of oldVersion and newVersion, so every listed column is
     * attempted each time; a column that already exists makes its ALTER fail, and that column is
     * skipped. Only columns are added here; no table is created or changed in another way.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add any new field to any table if it does not already exist
        addDbField(db, "VehicleCheckList", "SavedFully", "BOOLEAN");
        addDbField(db, "VehicleCheckListItem", "ItemName", "TEXT");
        addDbField(db, "VehicleCheckListItem", "Critical", "BOOLEAN");
        addDbField(db, "VehicleCheckListItem", "PassSet", "BOOLEAN");
        addDbField(db, "VehicleCheckListItem", "ItemType", "TEXT");
        addDbField(db, "VehicleCheckListItem", "VisibilityDependsOn", "INTEGER");
        addDbField(db, "VehicleCheckListItem", "EnabledDependsOn", "INTEGER");
    }

    /**
     * Returns true when the column was added and false when the ALTER failed for any reason, not
     * only a duplicate column; the callers ignore the result. The names are concatenated into the
     * SQL, and only fixed identifiers from onUpgrade are passed in.
     */
    private boolean addDbField(SQLiteDatabase db, String tableName, String fieldName, String dataType) {
        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD " + fieldName + " " + dataType);
            return true;
        }
        catch (Exception e) {
            // Field must already exist, so ignore the exception
            return false;
        }
    }

    /**
     * Removes all four tables and rebuilds them, so every stored check list, message and
     * registration is lost. The item table, which references VehicleCheckList, is dropped before
     * its parent.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS VehicleCheckListItem");
        db.execSQL("DROP TABLE IF EXISTS VehicleCheckList");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS Registration");
        onCreate(db);
    }

    /**
     * Writes the list row, then one item row per entry in list.Items, each keyed by the new list
     * _id so getAllVehicleCheckRecords can find them again. The two saved flags are not written,
     * so a new list starts with them empty until setVehicleCheckRecordSaved sets them. The inserts
     * run without a transaction, so an exception part way through keeps the rows already written
     * and returns false.
     */
    public boolean insertVehicleCheckRecord(CoreCheckList list) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // Stored as epoch milliseconds; deleteVehicleCheckRecord and
            // setVehicleCheckRecordSaved later match on this exact number.
            values.put("DateAndTime", list.DateAndTime.getTime());
            values.put("VehicleRegistration", list.VehicleRegistration);
            values.put("OdometerReading", list.OdometerReading);
            values.put("Notes", list.Notes);
            values.put("DriverName", list.DriverName);
            values.put("DriverSignature", list.DriverSignature);
            values.put("ProductName", list.ProductName);
            // The returned row id links the item rows inserted below.
            long newCheckListId = db.insert("VehicleCheckList", null, values);

            // Insert the check list items
            for (CoreCheckListItem item : list.Items){
                values = new ContentValues();
                values.put("CheckListId", newCheckListId);
                values.put("ItemID", item.ItemID);
                values.put("ItemType", item.ItemType);
                values.put("ItemName", item.ItemName);
                values.put("Critical", item.Critical);
                values.put("PassSet", item.PassSet);
                values.put("Pass", item.Pass);
                values.put("Notes", item.Notes);
                values.put("Image", item.Image);
                values.put("VisibilityDependsOn", item.VisibilityDependsOn);
                values.put("EnabledDependsOn", item.EnabledDependsOn);
                db.insert("VehicleCheckListItem", null, values);
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes list rows that match the given list on date, registration, odometer, notes, driver
     * name and signature, then removes the signature file and any item image files named by the
     * passed list. Returns true only when at least one row was deleted; false when nothing matched
     * or any step threw.
     */
    boolean deleteVehicleCheckRecord(CoreCheckList list, boolean onlyIfOlder) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();

            // Ensure "ON DELETE" actions are enabled
            db.execSQL("PRAGMA foreign_keys = ON");

            // Find the latest check record, not excluding any we are trying to delete
            int lastId = -1;
            // With onlyIfOlder, the newest row for the same registration and product is found so
            // it can be kept. Example: matching rows with _id 4, 7 and 9 give lastId 9, and the
            // extra clause limits the delete to rows 4 and 7.
            if (onlyIfOlder) {
                ArrayList<String> args = new ArrayList<String>();
                args.add(list.VehicleRegistration);
                args.add(list.ProductName);
                Cursor cursor = db.query(
                        "VehicleCheckList",
                        new String[]{"_id"},
                        "VehicleRegistration = ? AND ProductName = ?",
                        args.toArray(new String[args.size()]),
                        null, null, "_id");
                // Rows are ordered by ascending _id, so the last row holds the highest id; with no
                // match lastId stays -1 and no _id limit is added.
                if (cursor.moveToLast())
                {
                    lastId = Utils.getCursorInt(cursor, "_id");
                }
                cursor.close();
            }

            // The numeric values are bound as strings; the numeric affinity of the DateAndTime and
            // OdometerReading columns makes them compare equal to the stored integers.
            String where = "DateAndTime = ? AND VehicleRegistration = ? AND OdometerReading = ? AND Notes = ? AND DriverName = ? AND DriverSignature = ? ";
            if (lastId >= 0)
            {
                where += " AND _id < ?";
            }
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(list.DateAndTime.getTime()));
            args.add(list.VehicleRegistration);
            args.add(String.valueOf(list.OdometerReading));
            args.add(list.Notes);
            args.add(list.DriverName);
            args.add(list.DriverSignature);
            if (lastId >= 0)
            {
                args.add(String.valueOf(lastId));
            }
            // Item rows are removed together with their parent through the cascade enabled above.
            if (db.delete("VehicleCheckList",
                    where,
                    args.toArray(new String[args.size()])) > 0) {

                // Delete the driver signature
                File file = new File(list.DriverSignature);
                // Files are removed only after a row was deleted, using the paths in the passed
                // list rather than values read back from the table.
                if (file.exists())
                {
                    file.delete();
                }
                // Delete any photos associated to the check list
                for (CoreCheckListItem item : list.Items) {
                    // Items without an image have no file to remove.
                    if (item.Image == null)
                    {
                        continue;
                    }
                    File fileItemImage = new File(item.Image);
                    if (fileItemImage.exists())
                    {
                        fileItemImage.delete();
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads only the newest list for the registration and product, with photos included and saved
     * state ignored, and returns null when there is none or the read failed. Registration and
     * product are matched ignoring case.
     */
    public CoreCheckList getLatestSubmittedVehicleCheckRecord(String vehicleReg, String productName) {
        ArrayList<CoreCheckList> allChecks = getAllVehicleCheckRecords(vehicleReg, productName, true, true, true);
        if (allChecks == null || allChecks.size() == 0)
        {
            return null;
        }
        else
        {
            // With latestOnly the result holds at most one element, so the last element is that
            // newest record.
            return allChecks.get(allChecks.size() - 1);
        }
    }

    /**
     * Reads every list for every vehicle and product in _id order; includeFullySaved is true, so
     * no row is skipped because of its SavedFully flag.
     */
    ArrayList<CoreCheckList> getAllVehicleCheckRecordsToSave(boolean includePhotos) {
        return getAllVehicleCheckRecords(null, null, includePhotos, false, true);
    }

    /**
     * Builds CoreCheckList objects from the list table in ascending _id order, each filled with
     * its item rows. A null vehicleReg returns all vehicles; otherwise registration and product
     * must both match, ignoring case. Returns an empty list when nothing matches and null on any
     * exception.
     */
    ArrayList<CoreCheckList> getAllVehicleCheckRecords(String vehicleReg, String productName, boolean includePhotos, boolean latestOnly, boolean includeFullySaved) {
        try {
            ArrayList<CoreCheckList> listOfChecks = new ArrayList<CoreCheckList>();
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getReadableDatabase();

            String whereClause = null;
            String[] whereArgs = null;

            if (vehicleReg != null) {
                whereArgs = new String[]{
                        vehicleReg, productName
                };
                // productName is bound alongside vehicleReg, so both are needed whenever a
                // registration is given.
                whereClause = "VehicleRegistration = ? COLLATE NOCASE AND ProductName = ? COLLATE NOCASE";
            }

            Cursor cursor;
            if (whereClause != null) {
                cursor = db.query(
                        "VehicleCheckList",
                        null,
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        "_id");
            } else {
                cursor = db.query(
                        "VehicleCheckList",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "_id");
            }
            // Example: with rows at positions 0, 1 and 2, moveToLast lands on 2 and moveToPrevious
            // on 1, so the loop's first moveToNext reads row 2 and the next call ends the loop.
            if (latestOnly)
            {
                // Go to the end of the list and the move back once. This will either set the cursor at the second to last position
                // or before first if the list only had one item, so only the latest record is read below.
                cursor.moveToLast();
                if (!cursor.moveToPrevious())
                {
                    // With an empty result the cursor is already before the first row and stays
                    // there, so the loop reads nothing.
                    cursor.move(-1);
                }
            }
            while (cursor.moveToNext()) {
                CoreCheckList checkList = new CoreCheckList();
                checkList.Items = new ArrayList<CoreCheckListItem>();
                // Kept to fetch this list's item rows below.
                long checkListId = cursor.getLong(cursor.getColumnIndex("_id"));
                int colIndex = cursor.getColumnIndex("DateAndTime");
                // Turns the stored epoch milliseconds back into a Date.
                checkList.DateAndTime = new Date(cursor.getLong(colIndex));
                checkList.VehicleRegistration = cursor.getString(cursor.getColumnIndex("VehicleRegistration"));
                checkList.OdometerReading = cursor.getInt(cursor.getColumnIndex("OdometerReading"));
                checkList.Notes = cursor.getString(cursor.getColumnIndex("Notes"));
                checkList.DriverName = cursor.getString(cursor.getColumnIndex("DriverName"));
                checkList.DriverSignature = cursor.getString(cursor.getColumnIndex("DriverSignature"));
                checkList.ProductName = cursor.getString(cursor.getColumnIndex("ProductName"));
                // A NULL flag, as left by insertVehicleCheckRecord, reads as 0 and therefore as
                // false.
                checkList.SavedExcludingImages = (cursor.getInt(cursor.getColumnIndex("SavedExcludingImages")) > 0);
                checkList.SavedFully = Utils.getCursorBool(cursor, "SavedFully");

                // Skipping here leaves the list out of the result and avoids querying its items.
                if (checkList.SavedFully && !includeFullySaved) {
                    continue;
                }

                checkList.HasImages = false;
                // Items come back in whatever order the table returns, since no ordering is
                // requested.
                Cursor cursorItems = db.query(
                        "VehicleCheckListItem",
                        null,
                        "CheckListId = ?",
                        new String[]{String.valueOf(checkListId)},
                        null,
                        null,
                        null);

                while (cursorItems.moveToNext()) {
                    CoreCheckListItem item = new CoreCheckListItem();
                    item.ItemID = Utils.getCursorInt(cursorItems, "ItemID");
                    item.ItemType = Utils.getCursorString(cursorItems, "ItemType");
                    item.ItemName = Utils.getCursorString(cursorItems, "ItemName");
                    item.Pass = Utils.getCursorBool(cursorItems, "Pass");
                    item.Critical = Utils.getCursorBool(cursorItems, "Critical");
                    item.PassSet = Utils.getCursorBool(cursorItems, "PassSet");
                    item.Notes = Utils.getCursorString(cursorItems, "Notes");
                    item.Image = Utils.getCursorString(cursorItems, "Image");
                    item.VisibilityDependsOn = Utils.getCursorInt(cursorItems, "VisibilityDependsOn");
                    item.EnabledDependsOn = Utils.getCursorInt(cursorItems, "EnabledDependsOn");

                    // Don't load image data if not required
                    if (item.Image != null) {
                        // HasImages records that an image path existed even when the path itself
                        // is dropped below, so callers can tell a list has photos without loading
                        // them.
                        checkList.HasImages = true;
                        if (!includePhotos) {
                            item.Image = null;
                        }
                    }
                    checkList.Items.add(item);
                }
                cursorItems.close();
                // The list is appended only after all its items are read and the item cursor is
                // closed.
                listOfChecks.add(checkList);
            }
            cursor.close();
            return listOfChecks;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes both saved flags onto every row that matches the same six fields
     * deleteVehicleCheckRecord uses, since the in-memory list carries no _id. Returns true when at
     * least one row changed and false when none matched or the update threw.
     */
    boolean setVehicleCheckRecordSaved(CoreCheckList list) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();

            // Set the details to update
            ContentValues values = new ContentValues();
            values.put("SavedExcludingImages", list.SavedExcludingImages);
            values.put("SavedFully", list.SavedFully);

            // Uniquely identify record to update
            String where = "DateAndTime = ? AND VehicleRegistration = ? AND OdometerReading = ? AND Notes = ? AND DriverName = ? AND DriverSignature = ?";
            String[] whereArgs = new String[]{
                    String.valueOf(list.DateAndTime.getTime()),
                    list.VehicleRegistration,
                    String.valueOf(list.OdometerReading),
                    list.Notes,
                    list.DriverName,
                    list.DriverSignature
                };

            // Update the record
            return (db.update("VehicleCheckList", values, where, whereArgs) > 0);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Inserts the message only if no row already has its MessageId, so a message delivered twice
     * is stored once; it still returns true in that case. Null times are stored as 0, the value
     * the other message queries treat as not set.
     */
    public boolean insertMessageRecord(CoreMobileMessage message) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();

            // Lets check the message has not been already received.
            Cursor cursor = db.query(
                    "Message",
                    new String[] {"MessageId"},
                    "MessageId = ?",
                    new String[] {String.valueOf(message.MessageId)},
                    null, null, null);

            // Any existing row with this MessageId leaves the table unchanged.
            if (cursor.getCount() == 0) {

                long dateTimeValue = (message.MessageDateTime != null) ? message.MessageDateTime.getTime() : 0;
                long receivedValue = (message.DateTimeReceived != null) ? message.DateTimeReceived.getTime() : 0;
                long acknowledgedValue = (message.DateTimeAcknowledged != null) ? message.DateTimeAcknowledged.getTime() : 0;
                long rejectedValue = (message.DateTimeRejected != null) ? message.DateTimeRejected.getTime() : 0;

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("MessageId", message.MessageId);
                values.put("MessageTargetId", message.MessageTargetId);
                values.put("MessageTypeId", message.MessageTypeId);
                values.put("DeliveryId", message.DeliveryId);
                values.put("Username", message.Username);
                values.put("MessageText", message.MessageText);
                values.put("MessageDateTime", dateTimeValue);
                values.put("DateTimeReceived", receivedValue);
                values.put("DateTimeAcknowledged", acknowledgedValue);
                values.put("DateTimeRejected", rejectedValue);
                values.put("RejectedReason", message.RejectedReason);
                values.put("DateTimeReceivedUpdated", message.DateTimeReceivedUpdated);
                values.put("DateTimeAcknowledgedOrRejectedUpdated", message.DateTimeAcknowledgedOrRejectedUpdated);
                db.insert("Message", null, values);
            }
            cursor.close();

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the oldest message by MessageDateTime that has neither an acknowledged nor a
     * rejected time, or null when there is none or the query failed.
     */
    public CoreMobileMessage getNextMessageToProcess() {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getReadableDatabase();
            Cursor cursor = db.query(
                    "Message",
                    null,
                    "DateTimeAcknowledged = 0 AND DateTimeRejected = 0",
                    null,
                    null,
                    null,
                    "MessageDateTime ASC");

            CoreMobileMessage message = null;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = getMessageObject(cursor);
            }
            cursor.close();
            return message;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes messages dated more than one day before now whose acknowledged-or-rejected flag is
     * set. Example: called at time T, the cutoff is T minus one calendar day, and a message stays
     * until it is older than that and its flag reads 1.
     */
    boolean deleteOldMessageRecords() {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            Calendar cal = Calendar.getInstance();
            // Calendar rolls back across month and year boundaries, so on the first day of a month
            // the cutoff falls on the last day of the previous month.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            db.delete("Message", "MessageDateTime < ? AND DateTimeAcknowledgedOrRejectedUpdated = 1", new String[] { String.valueOf(cal.getTime().getTime()) });
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects messages that carry a received time whose flag is still 0, or an acknowledged or
     * rejected time whose shared flag is still 0. Returns an empty list when none match and null
     * on failure, so callers must handle both.
     */
    ArrayList<CoreMobileMessage> getAllMessagesToUpdate() {
        try {
            ArrayList<CoreMobileMessage> listOfMessages = new ArrayList<CoreMobileMessage>();
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getReadableDatabase();
            Cursor cursor = db.query(
                    "Message",
                    null,
                    "(DateTimeReceived > 0 AND DateTimeReceivedUpdated = 0) OR " +
                    "(DateTimeRejected > 0 AND DateTimeAcknowledgedOrRejectedUpdated = 0) OR " +
                    "(DateTimeAcknowledged > 0 AND DateTimeAcknowledgedOrRejectedUpdated = 0)",
                    null,
                    null,
                    null,
                    null);
            while (cursor.moveToNext()) {
                listOfMessages.add(getMessageObject(cursor));
            }
            cursor.close();
            return listOfMessages;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes only the acknowledged time of rows with this MessageId; a null time writes 0, which
     * makes the message eligible for getNextMessageToProcess again if it has no rejected time.
     * Returns true even when no row matched.
     */
    public boolean updateMessageRecordTimeAcknowledged(CoreMobileMessage message) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            long acknowledgedValue = (message.DateTimeAcknowledged != null) ? message.DateTimeAcknowledged.getTime() : 0;
            ContentValues values = new ContentValues();
            values.put("DateTimeAcknowledged", acknowledgedValue);
            db.update("Message", values, "MessageId = ?", new String[] {String.valueOf(message.MessageId)});
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the rejected time, or 0 when it is null, and the reason onto rows with this
     * MessageId; returns true whether or not a row matched.
     */
    public boolean updateMessageRecordRejectionDetails(CoreMobileMessage message) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            long rejectedValue = (message.DateTimeRejected != null) ? message.DateTimeRejected.getTime() : 0;
            ContentValues values = new ContentValues();
            values.put("DateTimeRejected", rejectedValue);
            values.put("RejectedReason", message.RejectedReason);
            db.update("Message", values, "MessageId = ?", new String[] {String.valueOf(message.MessageId)});
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores both Updated flags as 0 or 1 on rows with this MessageId, which decides whether
     * getAllMessagesToUpdate picks the message up again and whether deleteOldMessageRecords may
     * remove it.
     */
    boolean updateMessageRecordUpdatedFlags(CoreMobileMessage message) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("DateTimeReceivedUpdated", message.DateTimeReceivedUpdated);
            values.put("DateTimeAcknowledgedOrRejectedUpdated", message.DateTimeAcknowledgedOrRejectedUpdated);
            db.update("Message", values, "MessageId = ?", new String[] {String.valueOf(message.MessageId)});
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps the cursor's current row to a message; the caller must position the cursor first and
     * must have selected all columns.
     */
    private CoreMobileMessage getMessageObject(Cursor cursor) {
        CoreMobileMessage message = new CoreMobileMessage();
        cursor.getLong(cursor.getColumnIndex("_id"));
        message.MessageId = cursor.getInt(cursor.getColumnIndex("MessageId"));
        message.MessageTargetId = cursor.getInt(cursor.getColumnIndex("MessageTargetId"));
        message.MessageTypeId = cursor.getInt(cursor.getColumnIndex("MessageTypeId"));
        message.DeliveryId = cursor.getInt(cursor.getColumnIndex("DeliveryId"));
        message.Username = cursor.getString(cursor.getColumnIndex("Username"));
        message.MessageText = cursor.getString(cursor.getColumnIndex("MessageText"));
        int colIndex = cursor.getColumnIndex("MessageDateTime");
        // A stored 0 becomes the epoch Date rather than being left unset, unlike the acknowledged
        // and rejected times below.
        message.MessageDateTime = new Date(cursor.getLong(colIndex));
        colIndex = cursor.getColumnIndex("DateTimeReceived");
        message.DateTimeReceived = new Date(cursor.getLong(colIndex));
        long dateTimeValue = cursor.getLong(cursor.getColumnIndex("DateTimeAcknowledged"));
        // Only positive values become Dates; a stored 0 leaves the field as the new object holds
        // it, so an unset time does not turn into the epoch.
        if (dateTimeValue > 0) {
            message.DateTimeAcknowledged = new Date(dateTimeValue);
        }
        dateTimeValue = cursor.getLong(cursor.getColumnIndex("DateTimeRejected"));
        if (dateTimeValue > 0) {
            message.DateTimeRejected = new Date(dateTimeValue);
        }
        message.RejectedReason = cursor.getString(cursor.getColumnIndex("RejectedReason"));
        message.DateTimeReceivedUpdated = (cursor.getInt(cursor.getColumnIndex("DateTimeReceivedUpdated")) > 0);
        message.DateTimeAcknowledgedOrRejectedUpdated = (cursor.getInt(cursor.getColumnIndex("DateTimeAcknowledgedOrRejectedUpdated")) > 0);
        return message;
    }

    /**
     * Prefers the registration that expires soonest among those not yet expired, returning it as
     * valid with its service URL. When none is current, it falls back to the row with the latest
     * expiry, expired or not, and copies its account, password and auto re-register flag;
     * RegistrationValid is not set on that path. Returns null on any exception.
     */
    public CoreRegistrationData getRegistrationData (){
        try {
            CoreRegistrationData registrationData = new CoreRegistrationData();
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getReadableDatabase();
            // Current time in epoch milliseconds, comparable with the stored expiry values; a row
            // stored with expiry 0 never passes this test.
            String dateText = String.valueOf(new Date().getTime());
            Cursor cursor = db.query(
                    "Registration",
                    null,
                    "ExpiresDateAndTime > " + dateText,
                    null,
                    null,
                    null,
                    "ExpiresDateAndTime ASC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                registrationData.RegistrationValid = true;
                registrationData.BaseServiceUrl = cursor.getString(cursor.getColumnIndex("ServiceUrl"));
            }
            else
            {
                // The first cursor is closed before the variable is reused for the fallback query.
                cursor.close();
                cursor = db.query(
                        "Registration",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "ExpiresDateAndTime DESC");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    registrationData.CanAutoReRegister = cursor.getInt(cursor.getColumnIndex("AutoReRegister")) > 0;
                    registrationData.AccountRef = cursor.getString(cursor.getColumnIndex("AccountReference"));
                    registrationData.Password = cursor.getString(cursor.getColumnIndex("Password"));
                }
            }
            cursor.close();
            return registrationData;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * DateAndTime is always the moment of insertion, not a value from the data object. A null
     * expiry is stored as 0, so that row can only be returned by the fallback branch of
     * getRegistrationData.
     */
    public boolean insertRegistrationRecord(CoreRegistrationData registrationData) {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            long dateTimeValue = new Date().getTime();
            long expiryDateTimeValue = (registrationData.ExpiresDateAndTime != null) ? registrationData.ExpiresDateAndTime.getTime() : 0;
            ContentValues values = new ContentValues();
            values.put("DateAndTime", dateTimeValue);
            values.put("AccountReference", registrationData.AccountRef);
            values.put("Password", registrationData.Password);
            values.put("ServiceUrl", registrationData.BaseServiceUrl);
            values.put("AutoReRegister", registrationData.CanAutoReRegister);
            values.put("ExpiresDateAndTime", expiryDateTimeValue);
            db.insert("Registration", null, values);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * A null where clause removes every row, after which getRegistrationData finds no row in
     * either query and returns the object unfilled.
     */
    public boolean deleteAllRegistrationRecords() {
        try {
            SQLiteDatabase db = MinderMobileDatabaseHelper.this.getWritableDatabase();
            db.delete("Registration", null, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
