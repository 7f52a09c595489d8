/*
 * Keeps subscription records in a local SQLite table built from the SubscriptionsEntry schema
 * strings. Any version change, up or down, drops and recreates the table, so stored rows do not
 * survive it. addSubscription writes one row per call, and getSubscriptions returns a cursor over
 * every row.
 */
package com.quavilor.padifyreader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.database.DatabaseTables.SubscriptionsEntry;
import com.quavilor.padifyreader.subscriptions.Subscription;

public class Database extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "database.db";

    public Database(CarouselActivity c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SubscriptionsEntry.SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SubscriptionsEntry.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sends downgrades down the same drop-and-recreate path, because SQLiteOpenHelper's
        // default onDowngrade throws instead.
        onUpgrade(db, oldVersion, newVersion);
    }


    public void addSubscription(Subscription sub){
        SQLiteDatabase mdb = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SubscriptionsEntry.C_ENTRY_ID, sub.getId());
        values.put(SubscriptionsEntry.C_ORDER_ID, sub.getOrderId());
        values.put(SubscriptionsEntry.C_STARTDATE, sub.getStartDateLong());
        values.put(SubscriptionsEntry.C_ENDDATE, sub.getEndDateLong());
        values.put(SubscriptionsEntry.C_STATUS, sub.getStatus().toString());
        // replace resolves conflicts only through schema constraints. The only one is the _ID key,
        // which is left for SQLite to assign.
        mdb.replace(SubscriptionsEntry.TABLE_NAME,"", values);

    }

    public Cursor getSubscriptions(){
        SQLiteDatabase mdb = this.getReadableDatabase();
        // Null arguments select all columns and rows in no set order, and the caller owns the
        // cursor and must close it.
        return mdb.query(SubscriptionsEntry.TABLE_NAME, null, null, null, null, null,null);

    }

}
