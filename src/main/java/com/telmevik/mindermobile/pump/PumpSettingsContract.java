package com.telmevik.mindermobile.pump;

import android.provider.BaseColumns;

/**
 * Schema class defining PumpSettings table in SQLite database
 */
final class PumpSettingsContract {
    /**
     * Table name shared by CREATE_TABLE and DELETE_TABLE, so a rename here changes both
     * statements.
     */
    static final String TABLE_NAME = "PumpSettings";

    /** Create SQL for PumpSettings table (font size change) */
    static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
            Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Columns.COLUMN_NAME_FONTSIZECHANGE + " REAL )";

    /** Delete SQL for PumpSettings */
    public static final String DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Holds constants only; the private constructor stops instances being made.
     */
    private PumpSettingsContract() { }

    /** Columns in PumpSettings table */
    static class Columns implements BaseColumns {
        /** Font size change which is applied to fields etc */
        static final String COLUMN_NAME_FONTSIZECHANGE = "FontSizeChange";

    }
}
