/*
 * Names the Registration SQLite table and its columns, and holds the SQL to create and drop it.
 * The constants are meant to be used with the platform's database helpers.
 */
package com.telmevik.mindermobile.core;

import android.provider.BaseColumns;

public final class RegistrationContract {
	// To prevent someone from accidentally instantiating the contract class,
    // give it a private constructor.
    private RegistrationContract() {}

    /**
     * Used in CREATE_TABLE and DELETE_TABLE, so renaming it here changes both.
     */
    public static final String TABLE_NAME = "Registration";

    /* Inner class that defines the table contents */
    public static class RegistrationEntry implements BaseColumns {
        public static final String COLUMN_NAME_DATEANDTIME = "DateAndTime";
        public static final String COLUMN_NAME_ACCOUNTREFERENCE = "AccountReference";
        public static final String COLUMN_NAME_PASSWORD = "Password";
        public static final String COLUMN_NAME_SERVICEURL = "ServiceUrl";
        public static final String COLUMN_NAME_AUTOREREGISTER = "AutoReRegister";
        public static final String COLUMN_NAME_EXPIRESDATEANDTIME = "ExpiresDateAndTime";
    }

    /**
     * The _ID column from BaseColumns becomes the auto-incrementing key. The other columns are
     * built from the RegistrationEntry names, so the SQL and the column constants stay in step.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
	    + RegistrationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + RegistrationEntry.COLUMN_NAME_DATEANDTIME + " DATETIME, "
	    + RegistrationEntry.COLUMN_NAME_ACCOUNTREFERENCE + " TEXT, "
	    + RegistrationEntry.COLUMN_NAME_PASSWORD + " TEXT, "
	    + RegistrationEntry.COLUMN_NAME_SERVICEURL + " TEXT, "
	    + RegistrationEntry.COLUMN_NAME_AUTOREREGISTER + " BOOLEAN, "
	    + RegistrationEntry.COLUMN_NAME_EXPIRESDATEANDTIME + " DATETIME"
		+ " )";
	
	/**
	 * IF EXISTS lets this run on a database where the table was never created.
	 */
	public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
