/*
 * Keeps pump delivery jobs and a single settings row in a local SQLite database, through one
 * shared helper obtained from getInstance. Delivery details are written by
 * insertOrUpdateDeliveryRecord, together with their additional items and safety checks, which live
 * in two child tables keyed by DeliveryId. getDeliveryUpdateRecords picks out rows flagged
 * PendingWriteToServer and builds the upload payloads. serverUpdateCompleted is then called with
 * each payload that was sent, and clears the flag only if RowVersion has not changed since the
 * read. Dates are stored as epoch milliseconds, with 0 standing for no date.
 */
package com.telmevik.mindermobile.pump;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telmevik.mindermobile.core.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class PumpDatabaseHelper extends SQLiteOpenHelper {
	// Database Info
	private static final String DATABASE_NAME = "Pump.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade or onDowngrade the next time the
	 * database is opened, so any schema change needs matching code there.
	 */
	private static final int DATABASE_VERSION = 1;
 
	/**
	 * Lazily created by getInstance and then shared by every caller, so all callers use the same
	 * helper and the same underlying connection.
	 */
	private static PumpDatabaseHelper sInstance;

	/* *************************
	 * Class methods
	 ***************************/

	public static synchronized PumpDatabaseHelper getInstance(Context context) {
		// Use singleton with the application context to prevent memory leaks.
		if (sInstance == null) {
			// The application context lives as long as the process, so the long-lived singleton
			// never keeps an Activity or Service context alive. synchronized on getInstance stops
			// two threads from each creating a helper.
			sInstance = new PumpDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	// Constructor should be private to prevent direct instantiation.
	private PumpDatabaseHelper(Context context) {
		// A null CursorFactory gives default cursors. The file Pump.db is created or opened lazily
		// on the first get*Database call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// DeliveryId is UNIQUE, and this is the key every method below uses to find a delivery;
		// _id is only an internal row number. The DATETIME columns actually hold epoch
		// milliseconds written as integers, and the BOOLEAN columns hold 0 or 1.
		// PendingWriteToServer defaults to 0, so a row inserted without the flag counts as not
		// waiting for upload.
		db.execSQL("CREATE TABLE PumpDelivery ( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"Registration TEXT, DriverName TEXT, ProductName TEXT, DeliveryId INTEGER UNIQUE, TicketId INTEGER, " +
				"DeliveryDate DATETIME, DeliveryNumber INTEGER, Status INTEGER, MixDescription TEXT, " +
				"QuantityRequested REAL, QuantityPumped REAL, " +
				"SiteName TEXT, SiteAddress TEXT, SitePostcode TEXT, SiteLongitude REAL, SiteLatitude REAL, " +
				"SiteContactName TEXT, SiteContactNumber TEXT, SiteNotes TEXT, " +
				"TimeStartJob DATETIME, TimeArrivedOnSite DATETIME, TimeLeftSite DATETIME, " +
				"SiteSignatureName TEXT, SiteSignature TEXT, SiteSignatureSentToServer BOOLEAN, SiteSignatureLatitude REAL, SiteSignatureLongitude REAL, " +
				"Site2SignatureName TEXT, Site2Signature TEXT, Site2SignatureSentToServer BOOLEAN, Site2SignatureLatitude REAL, Site2SignatureLongitude REAL, " +
				"DriverSignature TEXT,DriverSignatureSentToServer BOOLEAN,ExternalTicketReference TEXT, " +
				"CustomerTermsAndConditions TEXT, CustomerName TEXT, CustomerRef TEXT, " +
				"CashPriceNet REAL, CashPriceGross REAL, CashCustomerType INT, " +
				"FreeWaitTime INTEGER,SiteOpeningTime DATETIME," +
				"DriverNotes TEXT, DriverNotesPhoto TEXT, DriverNotesPhotoChecksumSentToServer TEXT, " +
				"PendingWriteToServer INT DEFAULT 0, " +
				"Paused BOOLEAN DEFAULT 0, " +
				"RowVersion INTEGER " +
				")");

		db.execSQL("CREATE TABLE PumpDeliveryAdditionalItem ( "+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +				
				"DeliveryId INTEGER, ItemDescription TEXT, " + 
				"FOREIGN KEY (DeliveryId) REFERENCES PumpDelivery(DeliveryId) " +
				" ON DELETE CASCADE " +
				")");
		
		// ItemId holds the server's check id. getDeliveryUpdateRecords only uploads checks whose
		// ItemId is above 0.
		db.execSQL("CREATE TABLE PumpDeliverySafetyCheckItem ( "+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +				
				"DeliveryId INTEGER, ItemId INTEGER, CheckType INTEGER,Level INTEGER,ItemDescription TEXT, Yes BOOLEAN, " + 
				"FOREIGN KEY (DeliveryId) REFERENCES PumpDelivery(DeliveryId) " +
				" ON DELETE CASCADE " +
				")");

		// Used as a one-row table: insertOrUpdateSettingsRecord updates the first row if one
		// exists, so a second row is never added by this class.
		db.execSQL("CREATE TABLE PumpSettings ( "+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +				
				"FontSizeChange REAL " + 
				")");
	}

	/**
	 * Runs ALTER TABLE ... ADD and reports true or false instead of throwing. An ALTER that fails,
	 * for example because the column already exists, therefore just returns false.
	 */
	private boolean addDbField(SQLiteDatabase db, String tableName, String fieldName, String fieldType) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD " + fieldName + " " + fieldType;
			db.execSQL(sql);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	  
	/**
	 * Because the version is 1 and this does nothing, an existing database keeps whatever schema
	 * onCreate built.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No schema changes beyond version 1.
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper's default onDowngrade throws. Forwarding here means opening a database
		// with a newer version number succeeds and applies no schema changes.
		onUpgrade(db, oldVersion, newVersion);
	}

	/* *************************
	 * Member methods
	 ***************************/

	boolean insertOrUpdateDeliveryRecord(String registration, String driverName, String productName, PumpDeliveryData deliverDetail, Boolean hasPendingWriteToServer){

		// Declared outside the first try so the later child-table blocks can reuse the same
		// connection.
		SQLiteDatabase db;
		try {
			db =  this.getWritableDatabase();
			
			// A null date is stored as 0. The readers turn 0 back into null for the job times, but
			// DeliveryDate is read back as new Date(0) rather than null.
			long deliveryDateTime = (null != deliverDetail.DeliveryDate) ? deliverDetail.DeliveryDate.getTime() : 0;
			long timeStartJobTime = (null != deliverDetail.TimeStartJob) ? deliverDetail.TimeStartJob.getTime() : 0;
			long timeArrivedOnSiteTime = (null != deliverDetail.TimeArrivedOnSite) ? deliverDetail.TimeArrivedOnSite.getTime() : 0;
			long timeLeftSiteTime = (null != deliverDetail.TimeLeftSite) ? deliverDetail.TimeLeftSite.getTime() : 0;
			long siteOpeningTime = (null != deliverDetail.SiteOpeningTime) ? deliverDetail.SiteOpeningTime.getTime() : 0;

			ContentValues values = new ContentValues();
			values.put("Registration",registration);
			values.put("DriverName",driverName);
			values.put("ProductName",productName);
			values.put("DeliveryId", deliverDetail.DeliveryId);
			values.put("TicketId", deliverDetail.TicketId);
			values.put("DeliveryDate", deliveryDateTime);
			values.put("DeliveryNumber", deliverDetail.DeliveryNumber);
			values.put("Status", deliverDetail.getDeliveryStatusValue());
			values.put("MixDescription", deliverDetail.MixDescription);
			values.put("QuantityRequested", deliverDetail.QuantityRequested);
			values.put("QuantityPumped", deliverDetail.QuantityPumped);
			values.put("SiteName", deliverDetail.SiteName);
			values.put("SiteAddress", deliverDetail.SiteAddress);
			values.put("SitePostcode", deliverDetail.SitePostcode);
			values.put("SiteLongitude", deliverDetail.SiteLongitude);
			values.put("SiteLatitude", deliverDetail.SiteLatitude);
			values.put("SiteContactName", deliverDetail.SiteContactName);
			values.put("SiteContactNumber", deliverDetail.SiteContactNumber);
			values.put("SiteNotes", deliverDetail.SiteNotes);
			values.put("TimeStartJob", timeStartJobTime);
			values.put("TimeArrivedOnSite", timeArrivedOnSiteTime);
			values.put("TimeLeftSite", timeLeftSiteTime);
			values.put("SiteSignatureName", deliverDetail.SiteSignatureName);
			values.put("SiteSignature", deliverDetail.SiteSignature);
			values.put("SiteSignatureLatitude", deliverDetail.SiteSignatureLatitude);
			values.put("SiteSignatureLongitude", deliverDetail.SiteSignatureLongitude);
			values.put("Site2SignatureName", deliverDetail.Site2SignatureName);
			values.put("Site2Signature", deliverDetail.Site2Signature);
			values.put("Site2SignatureLatitude", deliverDetail.Site2SignatureLatitude);
			values.put("Site2SignatureLongitude", deliverDetail.Site2SignatureLongitude);
			values.put("DriverSignature", deliverDetail.DriverSignature);
			values.put("ExternalTicketReference", deliverDetail.ExternalTicketReference);
			values.put("CustomerTermsAndConditions", deliverDetail.CustomerTermsAndConditions);
			values.put("CustomerName", deliverDetail.CustomerName);
			values.put("CustomerRef", deliverDetail.CustomerRef);
			values.put("CashPriceNet", deliverDetail.CashPriceNet);
			values.put("CashPriceGross", deliverDetail.CashPriceGross);
			values.put("Paused", deliverDetail.IsPaused);
			values.put("CashCustomerType", deliverDetail.CashCustomerTypeId);
			values.put("FreeWaitTime",deliverDetail.FreeWaitTime);
			values.put("SiteOpeningTime", siteOpeningTime);
			values.put("DriverNotes",deliverDetail.DriverNotes);
			values.put("DriverNotesPhoto",deliverDetail.DriverNotesPhoto);

			// With null, the column is left out of the values. An update then keeps the row's
			// existing flag, and an insert takes the default 0. TRUE stores 2 and FALSE stores 0.
			// This matters because getDeliveryUpdateRecords compares the stored value against 1 or
			// 2.
			if (null != hasPendingWriteToServer) {
				values.put("PendingWriteToServer", hasPendingWriteToServer ? 2 : 0);
			}
			
			// Every save stamps a fresh version. Example: the upload reads RowVersion 1000, the
			// driver edits and the row becomes 1500, and serverUpdateCompleted's WHERE RowVersion
			// = 1000 then matches nothing, so the pending flag stays set.
			values.put("RowVersion", System.currentTimeMillis());

			String[] whereStringParams = {String.valueOf(deliverDetail.DeliveryId)};		

			String[] DatabaseKeyFields = {"DeliveryId"};
			// Decides between update and insert by looking for an existing row with this
			// DeliveryId. Only the count is used, so a single key column is enough.
			Cursor deliveryRecord = db.query("PumpDelivery", DatabaseKeyFields, "DeliveryId = ?", whereStringParams, null, null, null);
			if (deliveryRecord.getCount() > 0) {
				// Update previous record
				db.update("PumpDelivery", values, "DeliveryId = ?", whereStringParams);
			}
			else {
				// Add new record
				db.insert("PumpDelivery", null, values);
			}
			deliveryRecord.close();
			

		} catch (Exception ex) {
			// Any failure while writing the main row returns false before the child tables are
			// touched.
			Log.e("", String.valueOf(ex.getMessage()));
			return false;
		}
		
		// Add AdditionalItems
		try {
			// The child items are replaced wholesale: delete all of them, then insert the current
			// list in order. Saving the same delivery twice therefore does not duplicate items,
			// and an empty list leaves none.
			db.delete("PumpDeliveryAdditionalItem", "DeliveryId = ?", new String[]{String.valueOf(deliverDetail.DeliveryId)});

			// A null AdditionalItems list throws here and the method returns false. In that case
			// the delivery row written above stays in place and the safety checks are not
			// rewritten.
			for (int itemIndex = 0; itemIndex < deliverDetail.AdditionalItems.size(); itemIndex++) {
				String itemDescription = deliverDetail.AdditionalItems.get(itemIndex);

				ContentValues valuesAddItems = new ContentValues();
				valuesAddItems.put("DeliveryId",deliverDetail.DeliveryId);
				valuesAddItems.put("ItemDescription",itemDescription);
				db.insert("PumpDeliveryAdditionalItem", null, valuesAddItems);
			}
		} catch (Exception ex) {
			return false;
		}
		
		// Add SafetyCheckList
		try {
			// This uses the same delete-then-insert replacement as the additional items. A failure
			// here returns false with the main row and additional items already saved.
			db.delete("PumpDeliverySafetyCheckItem", "DeliveryId = ?", new String[]{String.valueOf(deliverDetail.DeliveryId)});

			for (int itemIndex = 0; itemIndex < deliverDetail.SafetyCheckList.size(); itemIndex++) {
				PumpSafetyCheckListDataItem item = deliverDetail.SafetyCheckList.get(itemIndex);

				ContentValues valuesAddItems = new ContentValues();
				valuesAddItems.put("DeliveryId",deliverDetail.DeliveryId);
				valuesAddItems.put("ItemId",item.CheckId);
				valuesAddItems.put("CheckType",item.CheckType);
				valuesAddItems.put("Level",item.Level);
				valuesAddItems.put("ItemDescription",item.Description);
				// The boolean is stored as 1 or 0, and the readers turn it back into a boolean by
				// comparing the integer with 1.
				valuesAddItems.put("Yes",item.Yes);
				db.insert("PumpDeliverySafetyCheckItem", null, valuesAddItems);
			}
		} catch (Exception ex) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true only when a PumpDelivery row with this id was removed. An unknown id or any
	 * exception gives false.
	 */
	boolean deleteDeliveryRecord(int deliveryId) {
		SQLiteDatabase db;
		boolean result = false;
		try {
			db = this.getWritableDatabase();
			// Foreign key enforcement is per connection and off by default in SQLite. It must be
			// enabled before the delete so the cascade also removes the child item and
			// safety-check rows.
			db.execSQL("PRAGMA foreign_keys = ON");  // As 'ON DELETE CASCADE' doesn't work automatically.
			if (db.delete("PumpDelivery", "DeliveryId = ?", new String[]{String.valueOf(deliveryId)}) > 0) {
				result = true;
			}
		} catch (Exception emm) {

		}
		return result;
	}

	/**
	 * Returns the set of days on which this vehicle and product have deliveries, for example to
	 * mark dates that have jobs. An empty set means no matching rows.
	 */
	public HashSet<Date> getDistinctDeliveryDates(String registration, String productName)  {
		SQLiteDatabase db = getReadableDatabase();
		String[] params = {registration,productName};
		// DISTINCT only removes repeats of the exact millisecond value, so two deliveries at
		// different times on one day both come back here. They are merged below.
		Cursor deliveryRecords = db.query(true,"PumpDelivery", new String[]{"DeliveryDate"}, "Registration = ? AND ProductName = ?", params, null, null, null, null);
		Date deliveryDate;
		Date ignoreTime;
		HashSet<Date> result = new HashSet<Date>();
		while(deliveryRecords.moveToNext()){
			long date = deliveryRecords.getLong(deliveryRecords.getColumnIndex("DeliveryDate"));
			deliveryDate = new Date (date);
			// Passes each stored time through Utils.stripTimeOffDate before adding it. The HashSet
			// then merges values that compare equal, so each day returned by that call appears
			// once.
			ignoreTime = Utils.stripTimeOffDate(deliveryDate);
			if (!result.contains(ignoreTime)) {
				result.add(ignoreTime);
			}
		}

		deliveryRecords.close();
		return (result);
	}

	/**
	 * Both bounds go straight to the private loader. Either bound may be null, which leaves that
	 * side of the range open.
	 */
	PumpDeliveryListData getDeliveryRecords(String registration, String productName, Date fromDate, Date toDate) {
		return getAllDeliveryRecords(registration, productName, fromDate, toDate);
	}
	
	PumpDeliveryListData getAllDeliveryRecords(String registration, String productName) {
		return getAllDeliveryRecords(registration, productName, null, null);
	}
	/**
	 * Builds full PumpDeliveryData objects for one registration and product. The method returns
	 * null if anything throws, but returns an empty list when nothing matches, so callers must
	 * handle both.
	 */
	private PumpDeliveryListData getAllDeliveryRecords(String registration, String productName,Date fromDate, Date toDate) {
		try {
			PumpDeliveryListData deliveriesList = new PumpDeliveryListData();
			
			SQLiteDatabase db = getReadableDatabase();

			String[] params = {registration,productName};
			// The date range is not part of this SQL. Every row for the vehicle and product is
			// read, and the range is applied in Java just below.
			Cursor deliveryRecords = db.query("PumpDelivery", null, "Registration = ? AND ProductName = ?", params, null, null, null);

			while(deliveryRecords.moveToNext()){
				PumpDeliveryData deliveryDetail = new PumpDeliveryData();
		
				deliveryDetail.DeliveryId = deliveryRecords.getInt(deliveryRecords.getColumnIndex("DeliveryId"));
				deliveryDetail.TicketId = deliveryRecords.getInt(deliveryRecords.getColumnIndex("TicketId"));
				long deliveryDate = deliveryRecords.getLong(deliveryRecords.getColumnIndex("DeliveryDate"));
				// DeliveryDate is decoded first so that rows outside the range can be skipped
				// before the rest of the columns are read.
				deliveryDetail.DeliveryDate = new Date (deliveryDate);

				// A row is dropped when Utils.IsDateBefore reports it before fromDate, or when
				// Utils.IsDateAfter reports it after toDate. When a bound is null, that check is
				// skipped.
				if ( (null != fromDate) && Utils.IsDateBefore(deliveryDetail.DeliveryDate, fromDate) ) {
					continue;
				}

				if ( (null != toDate)&& Utils.IsDateAfter(deliveryDetail.DeliveryDate, toDate) ) {
					continue;
				}

				deliveryDetail.DeliveryNumber = deliveryRecords.getInt(deliveryRecords.getColumnIndex("DeliveryNumber"));
				deliveryDetail.setDeliveryStatus(PumpDeliveryData.DeliveryStatus.getFromValue(deliveryRecords.getInt(deliveryRecords.getColumnIndex("Status"))) );
				deliveryDetail.MixDescription = deliveryRecords.getString(deliveryRecords.getColumnIndex("MixDescription"));
				deliveryDetail.QuantityRequested = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("QuantityRequested"));
				deliveryDetail.QuantityPumped = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("QuantityPumped"));
				deliveryDetail.SiteName = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteName"));
				deliveryDetail.SiteAddress = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteAddress"));
				deliveryDetail.SitePostcode = deliveryRecords.getString(deliveryRecords.getColumnIndex("SitePostcode"));
				deliveryDetail.SiteLongitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteLongitude"));
				deliveryDetail.SiteLatitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteLatitude"));
				deliveryDetail.SiteContactName = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteContactName"));
				deliveryDetail.SiteContactNumber = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteContactNumber"));
				deliveryDetail.SiteNotes = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteNotes"));

				// 0 is the stored marker for no time. Only positive values become a Date, so an
				// unset time stays null on the object.
				long timeStartJob = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeStartJob"));
				if (timeStartJob > 0) {
					deliveryDetail.TimeStartJob = new Date(timeStartJob);
				}
				long timeArrivedOnSite = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeArrivedOnSite"));
				if (timeArrivedOnSite > 0) {
					deliveryDetail.TimeArrivedOnSite = new Date(timeArrivedOnSite);
				}
				long timeLeftSite = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeLeftSite"));
				if (timeLeftSite > 0) {
					deliveryDetail.TimeLeftSite = new Date(timeLeftSite);
				}

				deliveryDetail.SiteSignatureName = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteSignatureName"));
				deliveryDetail.SiteSignature = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteSignature"));
				deliveryDetail.SiteSignatureLatitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteSignatureLatitude"));
				deliveryDetail.SiteSignatureLongitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteSignatureLongitude"));
				deliveryDetail.Site2SignatureName = deliveryRecords.getString(deliveryRecords.getColumnIndex("Site2SignatureName"));
				deliveryDetail.Site2Signature = deliveryRecords.getString(deliveryRecords.getColumnIndex("Site2Signature"));
				deliveryDetail.Site2SignatureLatitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("Site2SignatureLatitude"));
				deliveryDetail.Site2SignatureLongitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("Site2SignatureLongitude"));
				deliveryDetail.DriverSignature = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverSignature"));
				deliveryDetail.ExternalTicketReference = deliveryRecords.getString(deliveryRecords.getColumnIndex("ExternalTicketReference"));
				deliveryDetail.CustomerTermsAndConditions = deliveryRecords.getString(deliveryRecords.getColumnIndex("CustomerTermsAndConditions"));
				deliveryDetail.CustomerName = deliveryRecords.getString(deliveryRecords.getColumnIndex("CustomerName"));
				deliveryDetail.CustomerRef = deliveryRecords.getString(deliveryRecords.getColumnIndex("CustomerRef"));
				deliveryDetail.CashPriceNet = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("CashPriceNet"));
				deliveryDetail.CashPriceGross = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("CashPriceGross"));

				deliveryDetail.CashCustomerTypeId = deliveryRecords.getInt(deliveryRecords.getColumnIndex("CashCustomerType"));
				// These two columns are read through Utils helpers rather than directly from the
				// cursor like the other columns.
				deliveryDetail.FreeWaitTime = Utils.getCursorInt(deliveryRecords,"FreeWaitTime");
				deliveryDetail.SiteOpeningTime = Utils.getCursorDate(deliveryRecords,"SiteOpeningTime");

				deliveryDetail.DriverNotes = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverNotes"));
				deliveryDetail.DriverNotesPhoto = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverNotesPhoto"));

				// Booleans are stored as integers, so any value other than 1 reads as false.
				deliveryDetail.IsPaused = deliveryRecords.getInt(deliveryRecords.getColumnIndex("Paused")) == 1;
				
				// The raw flag (0 or 2 as written by this class) is copied as it is, so callers
				// can tell whether the delivery is still waiting for upload.
				deliveryDetail.PendingWriteToServer = deliveryRecords.getInt(deliveryRecords.getColumnIndex("PendingWriteToServer"));
				deliveriesList.add(deliveryDetail);
			}
			deliveryRecords.close();
			
			// The child lists are loaded only after the main cursor is closed, using one query per
			// delivery for each child table. Clearing the lists first means only what the database
			// holds ends up in the object.
			for (int deliveryIdx = 0; deliveryIdx < deliveriesList.size(); deliveryIdx++) {
				PumpDeliveryData deliveryDetail = deliveriesList.get(deliveryIdx);
				String[] params2 = { Integer.toString(deliveryDetail.DeliveryId)};
				Cursor deliveryRecord = db.query("PumpDeliveryAdditionalItem", null, "DeliveryId = ?", params2, null, null, null);
				deliveryDetail.AdditionalItems.clear();
				while(deliveryRecord.moveToNext()) {
					String descx = deliveryRecord.getString(deliveryRecord.getColumnIndex("ItemDescription"));
					deliveryDetail.AdditionalItems.add(descx);
				}
				deliveryRecord.close();

				deliveryRecord = db.query("PumpDeliverySafetyCheckItem", null, "DeliveryId = ?", params2, null, null, null);
				deliveryDetail.SafetyCheckList.clear();
				while(deliveryRecord.moveToNext()) {
					int ItemIdIdx =	deliveryRecord.getColumnIndex("ItemId");
					int CheckTypeIdx =	deliveryRecord.getColumnIndex("CheckType");
					int LevelIdx =	deliveryRecord.getColumnIndex("Level");
					int ItemDescriptionIdx = deliveryRecord.getColumnIndex("ItemDescription");
					int ItemCheckedIdx = deliveryRecord.getColumnIndex("Yes");

					PumpSafetyCheckListDataItem item = new PumpSafetyCheckListDataItem();
					item.CheckId = deliveryRecord.getInt(ItemIdIdx);
					item.CheckType = deliveryRecord.getInt(CheckTypeIdx);
					item.Level = deliveryRecord.getInt(LevelIdx);
					item.Description = deliveryRecord.getString(ItemDescriptionIdx);
					item.Yes = deliveryRecord.getInt(ItemCheckedIdx) == 1;
					deliveryDetail.SafetyCheckList.add(item);
				}
				deliveryRecord.close();
			}
			
			return deliveriesList;
			
		} catch (Exception ex) {
			return null;
		}

	}

	/**
	 * Builds upload payloads from every delivery whose flag reaches the threshold. Data already
	 * confirmed as sent is nulled out so it is not sent again. Returns null on any exception.
	 */
	public ArrayList<PumpDeliveryUpdateData> getDeliveryUpdateRecords(boolean firstTimeSyncOnly) {
		try {
			ArrayList<PumpDeliveryUpdateData> deliveriesUpdateList = new ArrayList<>();

			SQLiteDatabase db = getReadableDatabase();

			Cursor deliveryRecords = db.query("PumpDelivery", null, null, null, null, null, null);

			while (deliveryRecords.moveToNext()) {
				int pendingWrite = deliveryRecords.getInt(deliveryRecords.getColumnIndex("PendingWriteToServer"));
				// A delivery is included when its PendingWriteToServer value is at least 1 (with
				// firstTimeSyncOnly) or at least 2 (without it). Within this class only 0 and 2
				// are written, so a flag of 2 passes either way and 0 passes neither.
				int targetPendingWriteFlag = firstTimeSyncOnly ? 1 : 2;
				// only add deliveries whose pending write flag reaches the target
				if (pendingWrite < targetPendingWriteFlag) {
					continue;
				}

				String registration = deliveryRecords.getString(deliveryRecords.getColumnIndex("Registration"));
				String driverName = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverName"));
				String productName = deliveryRecords.getString(deliveryRecords.getColumnIndex("ProductName"));
				PumpDeliveryUpdateData deliveryDetail = new PumpDeliveryUpdateData(registration,driverName,productName);
				deliveryDetail.DeliveryId = deliveryRecords.getInt(deliveryRecords.getColumnIndex("DeliveryId"));
				deliveryDetail.TicketId = deliveryRecords.getInt(deliveryRecords.getColumnIndex("TicketId"));
				PumpDeliveryData.DeliveryStatus status = PumpDeliveryData.DeliveryStatus.getFromValue(deliveryRecords.getInt(deliveryRecords.getColumnIndex("Status")));
				// Any status except Pending and Completed counts as in progress.
				deliveryDetail.InProgress = ((status != PumpDeliveryData.DeliveryStatus.Pending) && (status != PumpDeliveryData.DeliveryStatus.Completed));

				long timeStartJob = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeStartJob"));
				if (timeStartJob > 0) {
					deliveryDetail.TimeStartJob = new Date(timeStartJob);
				}
				long timeArrivedOnSite = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeArrivedOnSite"));
				if (timeArrivedOnSite > 0) {
					deliveryDetail.TimeArrivedOnSite = new Date(timeArrivedOnSite);
				}
				long timeLeftSite = deliveryRecords.getLong(deliveryRecords.getColumnIndex("TimeLeftSite"));
				if (timeLeftSite > 0) {
					deliveryDetail.TimeLeftSite = new Date(timeLeftSite);
				}

				deliveryDetail.SiteSignatureName = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteSignatureName"));
				deliveryDetail.SiteSignature = deliveryRecords.getString(deliveryRecords.getColumnIndex("SiteSignature"));
				deliveryDetail.SiteSignatureSentToServer = deliveryRecords.getInt(deliveryRecords.getColumnIndex("SiteSignatureSentToServer")) == 1;
				deliveryDetail.SiteSignatureLatitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteSignatureLatitude"));
				deliveryDetail.SiteSignatureLongitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("SiteSignatureLongitude"));

				deliveryDetail.Site2SignatureName = deliveryRecords.getString(deliveryRecords.getColumnIndex("Site2SignatureName"));
				deliveryDetail.Site2Signature = deliveryRecords.getString(deliveryRecords.getColumnIndex("Site2Signature"));
				deliveryDetail.Site2SignatureSentToServer = deliveryRecords.getInt(deliveryRecords.getColumnIndex("Site2SignatureSentToServer")) == 1;
				deliveryDetail.Site2SignatureLatitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("Site2SignatureLatitude"));
				deliveryDetail.Site2SignatureLongitude = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("Site2SignatureLongitude"));

				deliveryDetail.DriverSignature = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverSignature"));
				deliveryDetail.DriverSignatureSentToServer = deliveryRecords.getInt(deliveryRecords.getColumnIndex("DriverSignatureSentToServer")) == 1;
				deliveryDetail.RowVersion = deliveryRecords.getLong(deliveryRecords.getColumnIndex("RowVersion"));

				deliveryDetail.DriverNotes = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverNotes"));
				deliveryDetail.DriverNotesPhoto = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverNotesPhoto"));
				deliveryDetail.QuantityPumped = deliveryRecords.getDouble(deliveryRecords.getColumnIndex("QuantityPumped"));

				// Holds the checksum of the photo last confirmed by the server, or empty after a
				// confirmed "NONE".
				String driverNotesPhotoChechksum = deliveryRecords.getString(deliveryRecords.getColumnIndex("DriverNotesPhotoChecksumSentToServer"));
				// There are three outcomes. If the checksum is unchanged, the photo becomes null,
				// meaning there is nothing to send. If there is no photo, it becomes "NONE", which
				// tells the receiver the photo is absent. Otherwise the current photo is kept for
				// upload. serverUpdateCompleted relies on this non-null/"NONE" convention.
				if (Utils.getChecksum(deliveryDetail.DriverNotesPhoto).equalsIgnoreCase(driverNotesPhotoChechksum)) {
					deliveryDetail.DriverNotesPhoto = null;
				} else if (!Utils.stringHasValue(deliveryDetail.DriverNotesPhoto)) {
					deliveryDetail.DriverNotesPhoto = "NONE";
				}

				// A signature already confirmed as sent is set to null so it is not uploaded
				// again. serverUpdateCompleted treats a non-empty signature in the payload as one
				// that has just been sent.
				if (deliveryDetail.SiteSignatureSentToServer) {
					deliveryDetail.SiteSignature = null;
				}
				if (deliveryDetail.Site2SignatureSentToServer) {
					deliveryDetail.Site2Signature = null;
				}
				if (deliveryDetail.DriverSignatureSentToServer) {
					deliveryDetail.DriverSignature = null;
				}

				deliveriesUpdateList.add(deliveryDetail);
			}
			deliveryRecords.close();
			deliveryRecords = null;

			// Only the check id and its answer are uploaded. Checks with an id of 0 or below are
			// left out of the payload.
			for (int deliveryIdx = 0; deliveryIdx < deliveriesUpdateList.size(); deliveryIdx++) {
				PumpDeliveryUpdateData deliveryDetail = deliveriesUpdateList.get(deliveryIdx);
				String[] params2 = { Integer.toString(deliveryDetail.DeliveryId)};
				deliveryRecords = db.query("PumpDeliverySafetyCheckItem", null, "DeliveryId = ?", params2, null, null, null);
				deliveryDetail.SafetyChecks.clear();
				while(deliveryRecords.moveToNext()) {
					int ItemIdIdx =	deliveryRecords.getColumnIndex("ItemId");
					int ItemCheckedIdx = deliveryRecords.getColumnIndex("Yes");

					PumpSafetyCheckListUpdateDataItem item = new PumpSafetyCheckListUpdateDataItem();
					item.CheckId = deliveryRecords.getInt(ItemIdIdx);
					item.Yes = deliveryRecords.getInt(ItemCheckedIdx) == 1;

					if (item.CheckId > 0) {
						deliveryDetail.SafetyChecks.add(item);
					}
				}
				deliveryRecords.close();
			}


			return deliveriesUpdateList;

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Records what the server accepted for one payload from getDeliveryUpdateRecords. This should
	 * only be called after a successful send, because it marks signatures and the photo as
	 * delivered.
	 */
	public void serverUpdateCompleted(PumpDeliveryUpdateData deliveryDetails) {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] params = { String.valueOf(deliveryDetails.DeliveryId) };
		String[] params2 = { String.valueOf(deliveryDetails.DeliveryId), String.valueOf(deliveryDetails.RowVersion)};

		ContentValues values = new ContentValues();

		// The sent flags are set for whichever signatures were present in the payload. This update
		// uses DeliveryId alone, so it applies even if the row has changed since it was read.
		if (Utils.stringHasValue(deliveryDetails.SiteSignature) ) {
			values.put("SiteSignatureSentToServer", true);
		}

		if (Utils.stringHasValue(deliveryDetails.Site2Signature) ) {
			values.put("Site2SignatureSentToServer", true);
		}

		if (Utils.stringHasValue(deliveryDetails.DriverSignature) ) {
			values.put("DriverSignatureSentToServer", true);
		}

		// A null photo means getDeliveryUpdateRecords found nothing new to send, so the stored
		// checksum is left unchanged.
		if (null != deliveryDetails.DriverNotesPhoto) {
			// There was a photo to update:
			//		getDeliveryUpdateRecords has already set it to "NONE" if nothing was recorded,
			//		in which case an empty checksum is stored,
			//		otherwise the checksum of the current Driver Notes photo is stored
			values.put("DriverNotesPhotoChecksumSentToServer", deliveryDetails.DriverNotesPhoto == "NONE" ? "" : Utils.getChecksum(deliveryDetails.DriverNotesPhoto));
		}

		// An empty ContentValues is not passed to update, so nothing is written when no signature
		// or photo was sent.
		if (values.size() > 0) {
			// 1 or more values to update so update the record
			db.update("PumpDelivery", values, "DeliveryId = ?", params);
		}

		ContentValues rowVersionValues = new ContentValues();
		rowVersionValues.put("PendingWriteToServer", 0);
		// Explicitly update the row version; only cleared if the row was not changed since it was read
		rowVersionValues.put("RowVersion",System.currentTimeMillis());
		// The flag is cleared only when RowVersion still equals the value captured when the
		// payload was built. A delivery saved again since then keeps its pending flag and is
		// picked up by the next getDeliveryUpdateRecords.
		db.update("PumpDelivery", rowVersionValues, "DeliveryId = ? AND RowVersion = ?", params2);
	}

	/**
	 * Saves the one settings row. Returns false and logs the message if opening the database or
	 * writing fails.
	 */
	public boolean insertOrUpdateSettingsRecord(PumpSettingsData setting)  {
		SQLiteDatabase db;
		try {
			db =  this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("FontSizeChange",setting.fontSizeChange);

			Cursor settingsRecord = db.query("PumpSettings", new String[]{"*"}, null, null, null, null, null);
			if (settingsRecord.getCount() > 0) {
				// Update previous record
				settingsRecord.moveToFirst();
				// The first row's _id targets the update, so even if several rows existed, only
				// that one would change.
				String where = "_id = " + settingsRecord.getInt(settingsRecord.getColumnIndex("_id"));
				db.update("PumpSettings", values, where, null);
			}
			else {
				// Add new record
				db.insert("PumpSettings", null, values);
			}
			settingsRecord.close();
		} catch (Exception ex) {
			Log.e("", String.valueOf(ex.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * With no stored row, the result is a fresh PumpSettingsData with its default fontSizeChange.
	 * Null is returned only when the read throws.
	 */
	public PumpSettingsData getSettingsData() {
		PumpSettingsData record = new PumpSettingsData();
		SQLiteDatabase db;
		try {
			db =  this.getReadableDatabase();

			Cursor settingsRecord = db.query("PumpSettings", new String[]{"*"}, null, null, null, null, null);
			if (settingsRecord.getCount() > 0) {
				settingsRecord.moveToFirst();
				// Only the first row is read, which matches insertOrUpdateSettingsRecord, the
				// method that writes it.
				record.fontSizeChange = settingsRecord.getFloat(settingsRecord.getColumnIndex("FontSizeChange"));
			}
			settingsRecord.close();
		} catch (Exception ex) {
			Log.e("", String.valueOf(ex.getMessage()));
			return null;
		}
		return record;
	}

}
