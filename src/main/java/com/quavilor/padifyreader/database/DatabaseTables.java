/*
 * Defines the subscriptions table as string constants and joins them into the create and drop
 * statements that Database runs.
 */
package com.quavilor.padifyreader.database;

import android.provider.BaseColumns;

public final class DatabaseTables {

    public DatabaseTables(){    }

    /**
     * Implementing BaseColumns supplies the _ID column name, which is used as the integer primary
     * key.
     */
    public static abstract class SubscriptionsEntry implements BaseColumns{

        public static final String TABLE_NAME = "subscriptions";
        public static final String C_ENTRY_ID = "id";
        public static final String C_ORDER_ID = "orderId";
        public static final String C_STARTDATE = "startDate";
        public static final String C_ENDDATE = "endDate";
        public static final String C_STATUS = "status";



        /**
         * Each type begins with a space so it can be appended straight after a column name.
         */
        public static final String INT_TYPE = " INTEGER";
        public static final String TEXT_TYPE = " TEXT";
        public static final String COMMA_SEP = ",";

        /**
         * The dates are INTEGER columns so they can hold the long values Database writes. The last
         * column is closed by a space and ')' rather than a separator.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        C_ENTRY_ID + TEXT_TYPE + COMMA_SEP+
                        C_ORDER_ID + TEXT_TYPE + COMMA_SEP+
                        C_STARTDATE + INT_TYPE + COMMA_SEP+
                        C_ENDDATE + INT_TYPE + COMMA_SEP+
                        C_STATUS + TEXT_TYPE + " " +
                                ")";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;



    }




}
