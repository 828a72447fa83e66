package com.telmevik.mindermobile.quarryminder;

import android.provider.BaseColumns;

/**
 * Table and column names for the QuarryMinder settings table.
 */
final class QuarryMinderSettingsContract {
    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty constructor.
    private QuarryMinderSettingsContract() {
    }

    /* Inner class that defines the table contents */
    static class Columns implements BaseColumns {
        static final String COLUMN_NAME_FONTSIZECHANGE = "FontSizeChange";
    }

    static final String TABLE_NAME = "QuarryMinderSettings";
    /**
     * One REAL column, FontSizeChange, beside the _id key that BaseColumns names.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + QuarryMinderSettingsContract.TABLE_NAME + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + QuarryMinderSettingsContract.Columns.COLUMN_NAME_FONTSIZECHANGE + " REAL )";
    /**
     * IF EXISTS lets this run when the table has not been created.
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + QuarryMinderSettingsContract.TABLE_NAME;
}
