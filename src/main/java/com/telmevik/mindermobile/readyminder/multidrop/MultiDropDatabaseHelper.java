/*
 * Stores multidrop delivery schedules in the local SQLite database and rebuilds them as object
 * graphs. Each instance carries a vehicle registration, driver name and product name, which form
 * part of the key of most rows it writes and most filters it reads with, matched
 * case-insensitively. The construct methods turn a data object into ContentValues. The
 * insertOrUpdate methods look for a row with the same key, updating it when one is found and
 * inserting otherwise; drop rows go through ReadyMinderDatabaseHelper into the delivery table.
 * getAllMultiDropRecords reads the schedule rows, then attaches products, bins and drops, and each
 * drop's drop bins. The delivery update pair reads rows flagged pending upload into
 * ReadyMinderDeliveryUpdate objects and, once an upload succeeds, records which images were sent
 * and stamps a new RowVersion.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.readyminder.ReadyMinderDatabaseHelper;
import com.telmevik.mindermobile.readyminder.ReadyMinderDeliveryUpdate;

import java.util.ArrayList;

/**
 * Holds no database handle itself: each call gets the helper and database again, so an instance
 * carries only the context and the three key values.
 */
public class MultiDropDatabaseHelper {

    // required fields for database access. (set if necessary by constructor)
    Context _context = null;
    /**
     * Vehicle registration, driver name and product name together scope every per-schedule row;
     * wherever they are used they are bound into WHERE clauses with COLLATE NOCASE and written as
     * given into ContentValues.
     */
    String _vehicleReg = null;
    String _driverName = null;
    String _productName = null;

    /**
     * Fixes the three key values for the life of the helper; nothing in this class assigns them
     * after construction, so one helper serves one vehicle, driver and product combination.
     */
    public MultiDropDatabaseHelper(Context c, String vehicleRegistration, String driverName, String productName) {
        _context = c;
        _vehicleReg = vehicleRegistration;
        _driverName = driverName;
        _productName = productName;
    }

    public MultiDropDatabaseHelper(Context c) {
        // Leaves all three key fields null. Only getAllMultiDropDeliveryUpdateRecords and
        // serverUpdateCompleted do without those fields, taking their keys from cursor rows or
        // from the update record passed in.
        this(c, null, null, null);
    }

    // ************ MULTIDROP ************

    public ContentValues constructMultiDropContentValuesCollection(MultiDropData md) {
        // Builds a full schedule row: the three helper fields plus ScheduleId identify it and the
        // rest is payload. Type and status are stored as their int forms, and
        // getAllMultiDropRecords reads them back into the same int fields.
        ContentValues cvOut = new ContentValues();
        // key to multidrop record supplied by caller...
        cvOut.put("VehicleRegistration", _vehicleReg);
        cvOut.put("DriverName", _driverName);
        cvOut.put("ProductName", _productName);
        cvOut.put("ScheduleId", md.ScheduleId);
        // data
        cvOut.put("StrictDropSequence", md.StrictDropSequence);
        cvOut.put("MultiDropType", md.MultiDropTypeInt);
        cvOut.put("MultiDropStatus", md.MultiDropStatusInt);
        cvOut.put("PlantLongitude", md.PlantLongitude);
        cvOut.put("PlantLatitude", md.PlantLatitude);
        return cvOut;
    }

    // ************ MULTIDROP DROP ************

    public ContentValues constructMultiDropDropContentValuesCollection(MultiDropDropData md_drop) {

        // A missing start time is stored as 0 rather than null; a Date one second after the epoch,
        // for example, is stored as 1000.
        long timeStartJobMillis = md_drop.TimeStartJob != null ? md_drop.TimeStartJob.getTime() : 0;

        // No ScheduleId column is put here; insertOrUpdateMultiDropDropRecord passes the drop
        // object alongside these values to ReadyMinderDatabaseHelper.
        ContentValues cvOut = new ContentValues();
        cvOut.put("VehicleRegistration", _vehicleReg);
        cvOut.put("DriverName", _driverName);
        cvOut.put("ProductName", _productName);
        cvOut.put("DropId", md_drop.DropId);
        cvOut.put("DropSequence", md_drop.DropSequence);
        cvOut.put("DropNotes", md_drop.DropNotes);
        cvOut.put("DriverEnteredNotes", md_drop.DriverEnteredNotes);
        cvOut.put("TubsRequested", md_drop.TubsRequested);
        cvOut.put("TubsDelivered", md_drop.TubsDelivered);
        cvOut.put("OurOrderReference", md_drop.OurOrderReference);
        cvOut.put("TimeStartJob", timeStartJobMillis);
        cvOut.put("CustomerTermsAndConditions", md_drop.CustomerTermsAndConditions);
        cvOut.put("DropPhoto", md_drop.DropPhoto);
        cvOut.put("SlipNumber", md_drop.SlipNumber);
        return cvOut;
    }

    public ContentValues constructMultiDropDropBinContentValuesCollection(int scheduleId, int dropId, MultiDropDropBinData mdb) {
        // Drop-bin rows are keyed by the helper fields plus ScheduleId, DropId and BinId, the same
        // six-part key that insertOrUpdateMultiDropDropBinRecord matches on;
        // getMultiDropDropBinData reads the quantities back as doubles.
        ContentValues cvOut = new ContentValues();
        cvOut.put("VehicleRegistration", _vehicleReg);
        cvOut.put("DriverName", _driverName);
        cvOut.put("ProductName", _productName);
        cvOut.put("ScheduleId", scheduleId);
        cvOut.put("DropId", dropId);
        cvOut.put("BinId", mdb.BinId);
        cvOut.put("BinNumber", mdb.BinNumber);
        cvOut.put("RequestedQty", mdb.RequestedQty);
        cvOut.put("ActualQty", mdb.ActualQty);
        return cvOut;
    }

    public ContentValues constructMultiDropBinContentValuesCollection(int scheduleId, MultiDropBinData mdb) {
        // Schedule-level bin row keyed by ScheduleId and BinId under the helper fields; ProductId
        // is stored as given and read back by getMultiDropBinData.
        ContentValues cvOut = new ContentValues();
        cvOut.put("VehicleRegistration", _vehicleReg);
        cvOut.put("DriverName", _driverName);
        cvOut.put("ProductName", _productName);
        cvOut.put("ScheduleId", scheduleId);
        cvOut.put("BinId", mdb.BinId);
        cvOut.put("BinNumber", mdb.BinNumber);
        cvOut.put("ProductId", mdb.ProductId);
        cvOut.put("Quantity", mdb.Quantity);
        return cvOut;
    }

    public ContentValues constructMultiDropProductContentValuesCollection(int scheduleId, MultiDropProductData mdProduct) {
        // Product row keyed by ScheduleId and ProductId. The column names Mcc and MaxWcr are
        // spelled differently from the fields MCC and MaxWCR, and getMultiDropProductData reads
        // those same column names back as strings.
        ContentValues cvOut = new ContentValues();
        cvOut.put("VehicleRegistration", _vehicleReg);
        cvOut.put("DriverName", _driverName);
        cvOut.put("ProductName", _productName);
        cvOut.put("ScheduleId", scheduleId);
        cvOut.put("ProductId", mdProduct.ProductId);
        cvOut.put("ProductDescription", mdProduct.ProductDescription);
        cvOut.put("AggregateType", mdProduct.AggregateType);
        cvOut.put("AggregateSize", mdProduct.AggregateSize);
        cvOut.put("CementType", mdProduct.CementType);
        cvOut.put("MixType", mdProduct.MixType);
        cvOut.put("Grade", mdProduct.Grade);
        cvOut.put("SlumpClass", mdProduct.SlumpClass);
        cvOut.put("Slump", mdProduct.Slump);
        cvOut.put("Mcc", mdProduct.MCC);
        cvOut.put("CustCementContent", mdProduct.CustCementContent);
        cvOut.put("MaxWcr", mdProduct.MaxWCR);
        cvOut.put("DesignChemical", mdProduct.DesignChemical);
        cvOut.put("Admix1", mdProduct.Admix1);
        cvOut.put("Admix2", mdProduct.Admix2);
        cvOut.put("Admix3", mdProduct.Admix3);
        cvOut.put("Admix4", mdProduct.Admix4);
        cvOut.put("Colour", mdProduct.Colour);
        return cvOut;
    }

    public void insertOrUpdateMultiDropRecord(MultiDropData d) {
        // Upserts one schedule row: it looks for an existing row with the same four-part key,
        // updates that row if there is one, and inserts otherwise.
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        ContentValues cvOut = constructMultiDropContentValuesCollection(d);

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // key fields used in selection criteria...
        String[] cols = { "VehicleRegistration, DriverName, ProductName, ScheduleId" };
        // ScheduleId is bound as text. The same argument array serves both the lookup and the
        // update, so both statements match the same rows.
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(d.ScheduleId) };
        // The single cols entry is a comma-separated list that goes through as select-list text;
        // only the cursor's row count is used afterwards, so the columns fetched do not affect the
        // result.
        Cursor c = db.query("ReadyMinderMultiDrop", cols, "VehicleRegistration = ? COLLATE NOCASE" +
                " AND DriverName = ? COLLATE NOCASE" +
                " AND ProductName = ? COLLATE NOCASE" +
                " AND ScheduleId = ? ", whereArgs, null, null, null);

        // Any number of matching rows, one or more, leads to an update of every match with the new
        // values; zero rows leads to an insert.
        if (c.getCount() > 0) {
            db.update("ReadyMinderMultiDrop", cvOut,
                    "VehicleRegistration = ? COLLATE NOCASE" +
                            " AND DriverName = ? COLLATE NOCASE" +
                            " AND ProductName = ? COLLATE NOCASE" +
                            " AND ScheduleId = ? ", whereArgs);
        } else {
            // Insert the new row
            db.insert("ReadyMinderMultiDrop", null, cvOut);
        }
        c.close();
    }

    private ReadyMinderDatabaseHelper getDbHelper() {
        // Each database method gets its ReadyMinderDatabaseHelper here, from
        // ReadyMinderDatabaseHelper.getInstance with the context stored at construction.
        Context context = _context;

        return ReadyMinderDatabaseHelper.getInstance(context);
    }

    // multidrop drop functions

    public void insertOrUpdateMultiDropDropRecord(MultiDropDropData mdd, Boolean pendingWriteToServer) {
        // Drops are stored in the ReadyMinderDelivery table, not a multidrop table. This method
        // only builds the multidrop columns and hands them, together with the key fields, the drop
        // and the pending flag, to ReadyMinderDatabaseHelper.insertOrUpdateDeliveryRecord.
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        ContentValues cvOut = constructMultiDropDropContentValuesCollection(mdd);

        dbHelper.insertOrUpdateDeliveryRecord(_vehicleReg, _driverName, _productName, mdd, cvOut, pendingWriteToServer);
    }

    public void insertOrUpdateMultiDropDropBinRecord(int scheduleId, int dropId, MultiDropDropBinData mdb) {

        // Upserts one drop-bin row keyed by the three helper fields, scheduleId, dropId and the
        // bin's BinId; the same key drives the lookup, the update and the inserted values.
        ContentValues cvOut = constructMultiDropDropBinContentValuesCollection(scheduleId, dropId, mdb);

        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // key fields used in selection criteria...
        String[] cols = { "VehicleRegistration",
                "DriverName",
                "ProductName",
                "ScheduleId",
                "DropId",
                "BinId" };
        // Argument order must follow the placeholders: the key fields, then ScheduleId, DropId and
        // BinId, each number bound as text. For example, scheduleId 7, dropId 3 and BinId 12 bind
        // as "7", "3" and "12".
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(dropId), String.valueOf(mdb.BinId)};
        Cursor c = db.query("ReadyMinderMultiDropDropBin", cols,
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ? " +
                        "AND DropId = ? " +
                        "AND BinId = ?",
                whereArgs, null, null, null);

        // When a row exists, all of its columns are rewritten from cvOut, including the unchanged
        // key columns; otherwise a new row is inserted.
        if (c.getCount() > 0) {
            db.update("ReadyMinderMultiDropDropBin", cvOut,
                    "VehicleRegistration = ? COLLATE NOCASE" +
                            " AND DriverName = ? COLLATE NOCASE" +
                            " AND ProductName = ? COLLATE NOCASE" +
                            " AND ScheduleId = ? " +
                            "AND DropId = ? " +
                            "AND BinId = ?", whereArgs);
        } else {
            // Insert the new row
            db.insert("ReadyMinderMultiDropDropBin", null, cvOut);
        }
        c.close();
    }

    public void deleteMultiDropBinRecord(int scheduleId, MultiDropBinData mdb) {

        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // switch foreign keys on to ensure cascade on delete
        db.execSQL("PRAGMA foreign_keys = ON");

        // key fields used in selection criteria...
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(mdb.BinId)};
        // A bin that is not present deletes nothing and raises no error, because the returned row
        // count is ignored.
        db.delete("ReadyMinderMultiDropBin",
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ? " +
                        "AND BinId = ?", whereArgs);
    }

    public void insertOrUpdateMultiDropBinRecord(int scheduleId, MultiDropBinData mdb) {

        // Follows the same check-then-write pattern as the drop-bin upsert, but keyed by
        // ScheduleId and BinId instead of ScheduleId, DropId and BinId.
        ContentValues cvOut = constructMultiDropBinContentValuesCollection(scheduleId, mdb);

        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // key fields used in selection criteria...
        String[] cols = { "VehicleRegistration",
                "DriverName",
                "ProductName",
                "ScheduleId",
                "BinId" };
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(mdb.BinId)};
        Cursor c = db.query("ReadyMinderMultiDropBin", cols,
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ? " +
                        "AND BinId = ?",
                whereArgs, null, null, null);

        if (c.getCount() > 0) {
            db.update("ReadyMinderMultiDropBin", cvOut,
                    "VehicleRegistration = ? COLLATE NOCASE" +
                            " AND DriverName = ? COLLATE NOCASE" +
                            " AND ProductName = ? COLLATE NOCASE" +
                            " AND ScheduleId = ? " +
                            "AND BinId = ?", whereArgs);
        } else {
            // Insert the new row
            db.insert("ReadyMinderMultiDropBin", null, cvOut);
        }
        c.close();
    }

    public void deleteMultiDropProductRecord(int scheduleId, MultiDropProductData mdp) {

        // Removes one product by ScheduleId and ProductId with foreign keys switched on. Bin rows
        // carrying the same ProductId are not touched by this statement itself, only by whatever
        // cascade the schema declares.
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // switch foreign keys on to ensure cascade on delete
        db.execSQL("PRAGMA foreign_keys = ON");

        // key fields used in selection criteria...
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(mdp.ProductId)};
        db.delete("ReadyMinderMultiDropProduct",
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ? " +
                        "AND ProductId = ?", whereArgs);
    }

    public void insertOrUpdateMultiDropProductRecord(int scheduleId, MultiDropProductData mdp) {

        // Upserts one product row keyed by ScheduleId and ProductId; when a row exists, the
        // columns built by constructMultiDropProductContentValuesCollection replace every stored
        // value.
        ContentValues cvOut = constructMultiDropProductContentValuesCollection(scheduleId, mdp);

        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // key fields used in selection criteria...
        String[] cols = { "VehicleRegistration",
                "DriverName",
                "ProductName",
                "ScheduleId",
                "ProductId" };
        String[] whereArgs = { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(mdp.ProductId)};
        Cursor c = db.query("ReadyMinderMultiDropProduct", cols,
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ? " +
                        "AND ProductId = ?",
                whereArgs, null, null, null);

        if (c.getCount() > 0) {
            db.update("ReadyMinderMultiDropProduct", cvOut,
                    "VehicleRegistration = ? COLLATE NOCASE" +
                            " AND DriverName = ? COLLATE NOCASE" +
                            " AND ProductName = ? COLLATE NOCASE" +
                            " AND ScheduleId = ? " +
                            "AND ProductId = ?", whereArgs);
        } else {
            // Insert the new row
            db.insert("ReadyMinderMultiDropProduct", null, cvOut);
        }
        c.close();
    }


    /**
     * Returns every schedule for this helper's vehicle, driver and product; passing false leaves
     * out any schedule that has a drop still pending upload.
     */
    public ArrayList<MultiDropData> getAllMultiDropRecords(boolean includeRecordsPendingWriteToServer) {
        return getAllMultiDropRecords(null, includeRecordsPendingWriteToServer);
    }

    public MultiDropData getMultiDropRecord(int scheduleId) {
        // Always includes schedules with pending drops, so a schedule is found by id whatever its
        // upload state. It returns the first match, or null when there is none.
        ArrayList<MultiDropData> list = getAllMultiDropRecords(scheduleId, true);
        if (list.size() == 0)
            return null;
        else
            return list.get(0);
    }

    /**
     * A null scheduleId selects every schedule for the key fields; a value narrows the result to
     * that one schedule.
     */
    private ArrayList<MultiDropData> getAllMultiDropRecords(Integer scheduleId, boolean includeRecordsPendingWriteToServer) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The WHERE text and the argument array are chosen by the same null test, so the
        // placeholder count always equals the argument count: four with a schedule id, three
        // without.
        Cursor cursor = db.query(
                "ReadyMinderMultiDrop",  // The table to query
                null, // The array of columns to return (pass null to get all)
                scheduleId != null ?
                    "VehicleRegistration = ? COLLATE NOCASE" +
                    " AND DriverName = ? COLLATE NOCASE" +
                    " AND ProductName = ? COLLATE NOCASE " +
                    "AND ScheduleId = ?" :
                    "VehicleRegistration = ? COLLATE NOCASE" +
                    " AND DriverName = ? COLLATE NOCASE" +
                    " AND ProductName = ? COLLATE NOCASE ",              // The columns for the WHERE clause
                scheduleId != null ? new String[] { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId) } : new String[] { _vehicleReg, _driverName, _productName },          // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                null                            // The sort order
        );

        // create array list of MultiDropData objects from cursor data
        // note MultiDropData encompasses all child objects.
        ArrayList<MultiDropData> multiDrops = new ArrayList<MultiDropData>();
        // The first pass builds only the top-level objects, and the cursor is closed before any
        // child queries run.
        while (cursor.moveToNext()) {
            MultiDropData d = new MultiDropData();
            d.ScheduleId = Utils.getCursorInt(cursor, "ScheduleId");
            d.StrictDropSequence = Utils.getCursorBool(cursor, "StrictDropSequence");
            d.MultiDropTypeInt = Utils.getCursorInt(cursor, "MultiDropType");
            d.MultiDropStatusInt = Utils.getCursorInt(cursor, "MultiDropStatus");
            d.PlantLongitude = Utils.getCursorDouble(cursor, "PlantLongitude");
            d.PlantLatitude = Utils.getCursorDouble(cursor, "PlantLatitude");
            multiDrops.add(d);
        }
        cursor.close();

        // process initial list of multidrops to incorporate lower level collections
        // current known child collections are Products, Bins, DropBins and Drops
        ArrayList<MultiDropData> multiDropsToRemove = new ArrayList<MultiDropData>();
        // For each schedule, three more queries fetch products, bins and drops, and each drop then
        // issues its own drop-bin query. Loading n schedules with m drops each costs 1 + 3n + nm
        // queries; for example, 2 schedules of 4 drops take 15.
        for (MultiDropData d : multiDrops) {
            // get and add products
            MultiDropProductListData productList = getMultiDropProductData(d.ScheduleId);
            // The child getters return null rather than an empty list when no rows match, so each
            // result is checked before addAll.
            if (productList != null)
                d.Products.addAll(productList);
            // get and add bins
            MultiDropBinListData binList = getMultiDropBinData(d.ScheduleId);
            if (binList != null)
                d.Bins.addAll(binList);
            // get and add drops
            MultiDropDropListData dropList = getMultiDropDropData(d.ScheduleId);
            // A schedule counts as pending when any one of its drops has a nonzero
            // PendingWriteToServer. Flagged schedules are collected in multiDropsToRemove and
            // removed only after the loop, because removing from multiDrops during its for-each
            // iteration would throw ConcurrentModificationException.
            boolean hasDataPendingWrite = false;
            if (dropList != null) {
                // add each drop and note whether any is pending write to server
                for (MultiDropDropData d_drop : dropList) {
                    d.Drops.add(d_drop);
                    if (d_drop.PendingWriteToServer != 0)
                        hasDataPendingWrite = true;
                }
            }
            // special case - if a drop is pending write to server then exclude this multidrop
            // unless records pending write are requested.
            if (hasDataPendingWrite && !includeRecordsPendingWriteToServer)
                multiDropsToRemove.add(d);
        }

        // remove multidrop objects which have been flagged as needing removal and return array
        for (MultiDropData d : multiDropsToRemove)
            multiDrops.remove(d);
        // Example: with three schedules where only the second has a pending drop, passing false
        // returns the first and third, and passing true returns all three.
        return multiDrops;
    }


    /**
     * Loads the drops of one schedule from ReadyMinderDelivery, each with its drop bins attached,
     * and returns null when the schedule has no delivery rows.
     */
    private MultiDropDropListData getMultiDropDropData(int scheduleId) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // get delivery basic info
        Cursor c = db.query("ReadyMinderDelivery", null,
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE" +
                        " AND ScheduleId = ?",
                new String[] { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId) }, null, null, null);

        // create list of drops
        MultiDropDropListData dropList = null;
        while (c.moveToNext())
        {
            // The list is created on the first row, so a cursor with no rows leaves the result
            // null rather than empty.
            if (dropList == null)
                dropList = new MultiDropDropListData();
            MultiDropDropData drop = new MultiDropDropData();
            // Shared delivery columns are copied by ReadyMinderDatabaseHelper first; the lines
            // after copy the columns that constructMultiDropDropContentValuesCollection writes,
            // plus the status.
            dbHelper.populateDeliveryDataFromCursor(drop, c);
            // additional multidrop-specific fields
            drop.DropId = Utils.getCursorInt(c, "DropId");
            drop.DropSequence = Utils.getCursorInt(c, "DropSequence");
            drop.DropNotes = Utils.getCursorString(c, "DropNotes");
            drop.DriverEnteredNotes = Utils.getCursorString(c, "DriverEnteredNotes");
            drop.TubsRequested = Utils.getCursorInt(c, "TubsRequested");
            drop.TubsDelivered = Utils.getCursorInt(c, "TubsDelivered");
            drop.OurOrderReference = Utils.getCursorString(c, "OurOrderReference");
            // TimeStartJob holds epoch milliseconds, with 0 for a start time that was missing when
            // saved; how 0 comes back depends on Utils.getCursorDate.
            drop.TimeStartJob = Utils.getCursorDate(c, "TimeStartJob");
            drop.CustomerTermsAndConditions = Utils.getCursorString(c, "CustomerTermsAndConditions");
            drop.DropPhoto = Utils.getCursorString(c, "DropPhoto");
            drop.SlipNumber = Utils.getCursorString(c, "SlipNumber");
            // StatusId is not among the columns the drop builder writes; it is applied through
            // SetDropStatus rather than assigned to a plain field.
            drop.SetDropStatus(Utils.getCursorInt(c, "StatusId"));
            dropList.add(drop);
        }
        c.close();

        // for each drop item add the required data sets.
        if (dropList != null) {
            // Drop bins are attached in a second loop, after the delivery cursor is closed, with
            // one query per drop keyed by this schedule and the drop's DropId.
            for (MultiDropDropData dr : dropList) {
                // directly relate child records
                MultiDropDropBinListData dropBinList = getMultiDropDropBinData(scheduleId, dr.DropId);
                if (dropBinList != null)
                    dr.DropBins.addAll(dropBinList);
            }
        }

        return dropList;
    }

    /**
     * Returns every product row for the schedule, or null when there are none. No sort order is
     * given, so the list order is whatever SQLite returns.
     */
    private MultiDropProductListData getMultiDropProductData(int scheduleId) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        MultiDropProductListData products = null;

        Cursor cursor = db.query(
                "ReadyMinderMultiDropProduct",  // The table to query
                null, // The array of columns to return (pass null to get all)
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE " +
                        "AND ScheduleId = ?",              // The columns for the WHERE clause
                new String[] { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId) },          // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                null                            // The sort order

        );

        while (cursor.moveToNext())
        {
            if (products == null)
                products = new MultiDropProductListData();
            MultiDropProductData mdp = new MultiDropProductData();
            mdp.ProductId = Utils.getCursorInt(cursor, "ProductId");
            mdp.ProductDescription = Utils.getCursorString(cursor, "ProductDescription");
            mdp.AggregateType = Utils.getCursorString(cursor, "AggregateType");
            mdp.AggregateSize = Utils.getCursorString(cursor, "AggregateSize");
            mdp.CementType = Utils.getCursorString(cursor, "CementType");
            mdp.MixType = Utils.getCursorString(cursor, "MixType");
            mdp.Grade = Utils.getCursorString(cursor, "Grade");
            mdp.SlumpClass = Utils.getCursorString(cursor, "SlumpClass");
            mdp.Slump = Utils.getCursorString(cursor, "Slump");
            mdp.MCC = Utils.getCursorString(cursor, "Mcc");
            mdp.CustCementContent = Utils.getCursorString(cursor, "CustCementContent");
            mdp.MaxWCR = Utils.getCursorString(cursor, "MaxWcr");
            mdp.DesignChemical = Utils.getCursorString(cursor, "DesignChemical");
            mdp.Admix1 = Utils.getCursorString(cursor, "Admix1");
            mdp.Admix2 = Utils.getCursorString(cursor, "Admix2");
            mdp.Admix3 = Utils.getCursorString(cursor, "Admix3");
            mdp.Admix4 = Utils.getCursorString(cursor, "Admix4");
            mdp.Colour = Utils.getCursorString(cursor, "Colour");

            products.add(mdp);
        }
        cursor.close();
        return products;
    }

    /**
     * Uses the same pattern for schedule-level bins: null when there are none, and Quantity read
     * as a double.
     */
    private MultiDropBinListData getMultiDropBinData(int scheduleId) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        MultiDropBinListData bins = null;

        Cursor cursor = db.query(
                "ReadyMinderMultiDropBin",  // The table to query
                null, // The array of columns to return (pass null to get all)
                "VehicleRegistration = ?COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE " +
                        "AND ScheduleId = ?",              // The columns for the WHERE clause
                new String[] { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId) },          // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                null                            // The sort order

        );

        while (cursor.moveToNext())
        {
            if (bins == null)
                bins = new MultiDropBinListData();
            MultiDropBinData mdb = new MultiDropBinData();
            mdb.BinId = Utils.getCursorInt(cursor, "BinId");
            mdb.BinNumber = Utils.getCursorString(cursor, "BinNumber");
            mdb.ProductId = Utils.getCursorInt(cursor, "ProductId");
            mdb.Quantity = Utils.getCursorDouble(cursor, "Quantity");
            bins.add(mdb);
        }
        cursor.close();
        return bins;
    }

    private MultiDropDropBinListData getMultiDropDropBinData(int scheduleId, int dropId) {
       // Binds this helper's own key fields and always passes a concrete scheduleId, so the
       // ScheduleId condition is always part of the filter.
       return  getMultiDropDropBinData(_vehicleReg, _driverName, _productName, scheduleId, dropId);
    }

    /**
     * The keys arrive as parameters so the delivery update path can query with values taken from
     * each delivery row. A null scheduleId drops the ScheduleId condition, leaving the three keys
     * and DropId as the only filter.
     */
    private MultiDropDropBinListData getMultiDropDropBinData(String vehicleRegistration, String driverName, String productName, Integer scheduleId, int dropId) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        MultiDropDropBinListData dropBins = null;

        // Example: scheduleId null and dropId 42 give a clause ending "COLLATE NOCASE AND DropId =
        // ?" with four arguments, the last "42"; scheduleId 7 gives "... AND ScheduleId = ? AND
        // DropId = ?" with five, ending "7" then "42".
        Cursor cursor = db.query(
                "ReadyMinderMultiDropDropBin",  // The table to query
                null, // The array of columns to return (pass null to get all)
                "VehicleRegistration = ? COLLATE NOCASE" +
                        " AND DriverName = ? COLLATE NOCASE" +
                        " AND ProductName = ? COLLATE NOCASE AND " +
                        (scheduleId == null ? "" : "ScheduleId = ? AND ") + "DropId = ?",              // The columns for the WHERE clause
                scheduleId == null ? new String[] { vehicleRegistration, driverName, productName, String.valueOf(dropId) } : new String[] { vehicleRegistration, driverName, productName, String.valueOf(scheduleId), String.valueOf(dropId) },          // The values for the WHERE clause
                null,                           // don't group the rows
                null,                           // don't filter by row groups
                null                            // The sort order

        );

        while (cursor.moveToNext())
        {
            if (dropBins == null)
                dropBins = new MultiDropDropBinListData();
            MultiDropDropBinData mdb = new MultiDropDropBinData();
            mdb.BinId = Utils.getCursorInt(cursor, "BinId");
            mdb.BinNumber = Utils.getCursorString(cursor, "BinNumber");
            mdb.RequestedQty = Utils.getCursorDouble(cursor, "RequestedQty");
            mdb.ActualQty = Utils.getCursorDouble(cursor, "ActualQty");
            dropBins.add(mdb);
        }
        cursor.close();
        return dropBins;
    }

    public void deleteMultiDropRecord(int scheduleId) {
        // Deletes the schedule row with foreign keys on, so any cascade declared in the schema
        // removes its children. It then calls deleteDeliveryRecord with the same keys and
        // scheduleId.
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // switch foreign keys on to ensure cascade on delete
        db.execSQL("PRAGMA foreign_keys = ON");
        // using pk - int (scheduleId)
        db.delete("ReadyMinderMultiDrop",
                "VehicleRegistration = ? " +
                        " COLLATE NOCASE" +
                        " AND DriverName = ? " +
                        " COLLATE NOCASE" +
                        " AND ProductName = ? " +
                        " COLLATE NOCASE" +
                        " AND ScheduleId = ?",
                new String[] { _vehicleReg, _driverName, _productName, String.valueOf(scheduleId) });

        // now delete additional delivery record
        dbHelper.deleteDeliveryRecord(_vehicleReg, _driverName, _productName, scheduleId);

    }

    public void deleteMultiDropDropRecord(int scheduleId, int dropId) {
        // Removes one drop. Its row is in ReadyMinderDelivery, keyed by ScheduleId and DropId
        // under the helper fields, so the schedule row itself is not touched; drop bins go only
        // through a cascade if the schema declares one.
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // switch foreign keys on to ensure cascade on delete
        db.execSQL("PRAGMA foreign_keys = ON");
        db.delete("ReadyMinderDelivery",
                    "VehicleRegistration = ? COLLATE NOCASE" +
                    " AND DriverName = ? COLLATE NOCASE" +
                    " AND ProductName = ? COLLATE NOCASE" +
                    " AND ScheduleId = ?" +
                    " AND DropId = ?",
                    new String[]{ _vehicleReg, _driverName, _productName, String.valueOf(scheduleId), String.valueOf(dropId)});
    }


    /**
     * Collects every ReadyMinderDelivery row with PendingWriteToServer of 1 or more as an upload
     * record, across all vehicles, drivers and products, without using the helper's key fields.
     * Any exception while reading returns null instead of a partial list.
     */
    public ArrayList<ReadyMinderDeliveryUpdate> getAllMultiDropDeliveryUpdateRecords(boolean includeSigs) {

        try {
            ReadyMinderDatabaseHelper dbHelper = getDbHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            ArrayList<ReadyMinderDeliveryUpdate> deliveryList = new ArrayList<ReadyMinderDeliveryUpdate>();

            Cursor c = db.query("ReadyMinderDelivery",
                    null, null, null, null, null, null);
            while (c.moveToNext()) {
                // don't process data marked as not pending write to server
                boolean pendingWriteToServer = c.getInt(c.getColumnIndex("PendingWriteToServer")) < 1 ? false : true;
                if (!pendingWriteToServer)
                    continue;
                ReadyMinderDeliveryUpdate rdu = new ReadyMinderDeliveryUpdate();
                // The update record's ScheduleId is filled from the DropId column, and later steps
                // use it as the drop id: the drop-bin lookup passes it as dropId, and
                // serverUpdateCompleted matches it against DropId.
                rdu.ScheduleId = Utils.getCursorInt(c, "DropId");
                rdu.NameSignatureHealthAndSafety = Utils.getCursorString(c, "NameSignatureHealthAndSafety");
                rdu.NameSignatureDelivery = Utils.getCursorString(c, "NameSignatureDelivery");
                rdu.NameSignatureRejected = Utils.getCursorString(c, "NameSignatureRejected");
                rdu.SignatureHealthAndSafety = Utils.getCursorString(c, "SignatureHealthAndSafety");
                rdu.SignatureDelivery = Utils.getCursorString(c, "SignatureDelivery");
                rdu.SignatureRejected = Utils.getCursorString(c, "SignatureRejected");
                rdu.SiteSignatureLatitude = Utils.getCursorDouble(c, "SiteSignatureLatitude");
                rdu.SiteSignatureLongitude = Utils.getCursorDouble(c, "SiteSignatureLongitude");
                rdu.WaterAddedLitres = Utils.getCursorDouble(c, "WaterAddedLitres");
                rdu.WaterAddedAuthorised = Utils.getCursorBool(c, "WaterAddedAuthorised");
                rdu.ReturnedConcreteCum = Utils.getCursorDouble(c, "ReturnConcreteCum");
                rdu.TimeBatched = Utils.getCursorDate(c, "TimeBatched");
                rdu.TimeLeftPlant = Utils.getCursorDate(c, "TimeLeftPlant");
                rdu.TimeStartJob = Utils.getCursorDate(c, "TimeStartJob");
                rdu.TimeArrivedOnSite = Utils.getCursorDate(c, "TimeArrivedOnSite");
                rdu.TimeBeginUnload = Utils.getCursorDate(c, "TimeBeginUnload");
                rdu.TimeEndUnload = Utils.getCursorDate(c, "TimeEndUnload");
                rdu.TimeLeftSite = Utils.getCursorDate(c, "TimeLeftSite");
                rdu.TimeArrivedPlant = Utils.getCursorDate(c, "TimeArrivedPlant");
                rdu.TimeRejectedByClient = Utils.getCursorDate(c, "TimeRejectedByClient");
                rdu.Registration = Utils.getCursorString(c, "VehicleRegistration");
                rdu.DriverName = Utils.getCursorString(c, "DriverName");
                rdu.ProductName = Utils.getCursorString(c, "ProductName");
                rdu.DropPhoto = Utils.getCursorString(c, "DropPhoto");
                rdu.DriverEnteredNotes = Utils.getCursorString(c, "DriverEnteredNotes");
                rdu.SlipNumber = Utils.getCursorString(c, "SlipNumber");
                rdu.ConeReading = Utils.getCursorInt(c, "ConeReading");
                rdu.ProductType = Utils.getCursorInt(c, "ProductType");
                rdu.TubsDelivered =  Utils.getCursorInt(c, "TubsDelivered");
                // The RowVersion read here must still be on the row when serverUpdateCompleted
                // runs, or the upload is not recorded.
                rdu.RowVersion = Utils.getCursorLong(c, "RowVersion");
                rdu.DriverSignedForDelivery = Utils.getCursorBool(c, "DriverSignedForDelivery");
                rdu.DriverNotes = Utils.getCursorString(c, "DriverNotes");
                rdu.DriverNotesPhoto = Utils.getCursorString(c, "DriverNotesPhoto");

                // remove images which have already been written to the server - if we've written a checksum
                // to the server just treat that as as flag that image has already been written.
                if (Utils.getCursorBool(c, "SignatureHealthAndSafetySentToServer"))
                    rdu.SignatureHealthAndSafety = null;
                if (Utils.getCursorBool(c, "SignatureDeliverySentToServer"))
                    rdu.SignatureDelivery = null;
                if (Utils.getCursorBool(c, "SignatureRejectedSentToServer"))
                    rdu.SignatureRejected = null;
                if (Utils.getCursorBool(c, "DropPhotoSentToServer"))
                    rdu.DropPhoto = null;
                // The notes photo uses a stored checksum rather than a flag. A null stored value
                // becomes empty text; a stored checksum equal, ignoring case, to Utils.getChecksum
                // of the current photo drops the photo as already sent; otherwise a photo with no
                // value becomes the marker NONE, which serverUpdateCompleted stores as an empty
                // checksum.
                String checksum = Utils.getCursorString(c, "DriverNotesPhotoChecksumSentToServer");
                if (checksum == null)
                    checksum = "";
                if (checksum.equalsIgnoreCase(Utils.getChecksum(rdu.DriverNotesPhoto)))
                    rdu.DriverNotesPhoto = null;
                else if (!Utils.stringHasValue(rdu.DriverNotesPhoto))
                    rdu.DriverNotesPhoto = "NONE";
                rdu.HasImagesToSendToServer = false;

                deliveryList.add(rdu);
            }
            c.close();
            // load multidrop bin list into delivery update record (needed to get actual qty delivered)
            for(ReadyMinderDeliveryUpdate rdu : deliveryList) {
                // Drop bins are fetched after the delivery cursor is closed, one query per record,
                // using the record's own keys and its drop id with no ScheduleId filter.
                MultiDropDropBinListData dropBins = getMultiDropDropBinData(rdu.Registration, rdu.DriverName, rdu.ProductName, null, rdu.ScheduleId);
                // QtyDelivered takes the ActualQty of the first drop bin returned, with no sort
                // order given. When there are no bins, QtyDelivered is not assigned and DropBins
                // is set to null.
                if (dropBins != null)
                    rdu.QtyDelivered = dropBins.get(0).ActualQty;
                rdu.DropBins = dropBins;
            }

            return deliveryList;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Records a successful upload of one delivery record. The row is found by DropId, held in
     * rdu.ScheduleId, and by the RowVersion read when the record was built; if that RowVersion has
     * changed since, nothing is updated and the row stays pending.
     */
    public void serverUpdateCompleted(ReadyMinderDeliveryUpdate rdu) {
        ReadyMinderDatabaseHelper dbHelper = getDbHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "DropId = ? AND RowVersion = ?";
        String[] whereArgs = new String[2];
        whereArgs[0] = String.valueOf(rdu.ScheduleId);
        whereArgs[1] = String.valueOf(rdu.RowVersion);
        ContentValues cvOut = new ContentValues();
        // PendingWriteToServer becomes 1 when SavedExcludingImages is set, which keeps the row in
        // the next collection pass, and 0 otherwise.
        int pendingWriteToServer = rdu.SavedExcludingImages ? 1 : 0;
        // A sent flag is set only for images rdu still carries; images nulled when the record was
        // built were already flagged, so their stored flags are left as they are.
        if (Utils.stringHasValue(rdu.SignatureHealthAndSafety)) {
            cvOut.put("SignatureHealthAndSafetySentToServer", true);
        }
        if (Utils.stringHasValue(rdu.SignatureDelivery)) {
            cvOut.put("SignatureDeliverySentToServer", true);
        }
        if (Utils.stringHasValue(rdu.SignatureRejected)) {
            cvOut.put("SignatureRejectedSentToServer", true);
        }
        if (Utils.stringHasValue(rdu.DropPhoto)) {
            cvOut.put("DropPhotoSentToServer", true);
        }
        // For the notes photo, null means it was already sent and is skipped; the marker NONE
        // stores an empty checksum, and any other value stores its checksum for the comparison
        // made when records are next collected.
        if (rdu.DriverNotesPhoto != null) {
            cvOut.put("DriverNotesPhotoChecksumSentToServer",
                    "NONE".equals(rdu.DriverNotesPhoto) ? "" : Utils.getChecksum(rdu.DriverNotesPhoto));
        }
        cvOut.put("PendingWriteToServer", pendingWriteToServer);
        // Stamping a fresh RowVersion means a repeated call with the same rdu matches no row,
        // because the RowVersion it carries is now out of date.
        cvOut.put("RowVersion", System.currentTimeMillis());
        // The affected row count is not checked, so when no row matches, the call simply changes
        // nothing.
        db.update("ReadyMinderDelivery", cvOut, whereClause, whereArgs);
    }
}
