/*
 * Holds the SQLite schema of the local Message table as constants: column names in MessageEntry, a
 * CREATE TABLE statement assembled from them, and a DROP statement. Because the statement text is
 * built from the name constants, renaming a constant changes both the schema and every query that
 * uses it. A database created earlier keeps its old columns until the table is dropped and created
 * again.
 */
package com.telmevik.mindermobile.core;

import android.provider.BaseColumns;

final class MessageContract
    {
        // To prevent someone from accidentally instantiating the contract class,
        // give it an empty constructor.
        private MessageContract()
            {
            }

        /* Inner class that defines the table contents */
        static class MessageEntry implements BaseColumns
            {
                // Property
                static final String COLUMN_NAME_MESSAGEID = "MessageId";
                /**
                 * MessageId is a plain INTEGER column with no uniqueness constraint, separate from
                 * the autoincrement _ID key inherited from BaseColumns, so nothing in the schema
                 * stops one message from being stored twice.
                 */
                static final String COLUMN_NAME_MESSAGETARGETID = "MessageTargetId";
                static final String COLUMN_NAME_MESSAGETYPEID = "MessageTypeId";
                static final String COLUMN_NAME_DELIVERYID = "DeliveryId";
                static final String COLUMN_NAME_USERNAME = "Username";
                static final String COLUMN_NAME_MESSAGETEXT = "MessageText";
                static final String COLUMN_NAME_MESSAGEDATETIME = "MessageDateTime";
                static final String COLUMN_NAME_DATETIMERECEIVED = "DateTimeReceived";
                static final String COLUMN_NAME_DATETIMEACKNOWLEDGED = "DateTimeAcknowledged";
                static final String COLUMN_NAME_DATETIMEREJECTED = "DateTimeRejected";
                static final String COLUMN_NAME_REJECTEDREASON = "RejectedReason";

                // Internal State
                static final String COLUMN_NAME_DATETIMERECEIVEDUPDATED = "DateTimeReceivedUpdated";
                /**
                 * SQLite has no boolean type, so BOOLEAN columns get numeric affinity and hold
                 * values such as 0 and 1.
                 */
                static final String COLUMN_NAME_DATETIMEACKNOWLEDGEDORREJECTEDUPDATED = "DateTimeAcknowledgedOrRejectedUpdated";
            }

        static final String TABLE_NAME = "Message";

        /**
         * DATETIME columns also get numeric affinity in SQLite, so the declared type does not
         * enforce a date format. The statement is a concatenated string, so edits must keep the
         * commas between columns and add none after the last one.
         */
        static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        MessageEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        MessageEntry.COLUMN_NAME_MESSAGEID + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_MESSAGETARGETID + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_MESSAGETYPEID + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_DELIVERYID + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_USERNAME + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGETEXT + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGEDATETIME + " DATETIME, " +
                        MessageEntry.COLUMN_NAME_DATETIMERECEIVED + " DATETIME, " +
                        MessageEntry.COLUMN_NAME_DATETIMEACKNOWLEDGED + " DATETIME, " +
                        MessageEntry.COLUMN_NAME_DATETIMEREJECTED + " DATETIME, " +
                        MessageEntry.COLUMN_NAME_REJECTEDREASON + " TEXT, " +
                        MessageEntry.COLUMN_NAME_DATETIMERECEIVEDUPDATED + " BOOLEAN, " +
                        MessageEntry.COLUMN_NAME_DATETIMEACKNOWLEDGEDORREJECTEDUPDATED + " BOOLEAN " +
                        ")";
        /**
         * IF EXISTS lets the drop succeed on a database without the table; when the table exists,
         * the drop removes every stored message.
         */
        static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
