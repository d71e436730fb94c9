/*
 * Owns the single SQLiteOpenHelper for rrtxt.db and hands out readable or writable handles from
 * it. On a first open, the helper's onCreate builds all six tables. On a version change, onUpgrade
 * calls alterTableColumn. That method rebuilds three tables through RrTxtContent.upgradeTables,
 * creates two more, and resets several stored preferences. resetAllTables and alterTableColumn1
 * are further schema routines that the helper does not call.
 */
package com.valrorio.rrtxt.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrorio.rrtxt.stack.RrTxtApplication;
import com.valrorio.rrtxt.utils.SharedprefUtil;

public class RrTxtDatabase {

    /**
     * When the version stored in the database file differs from this value, SQLiteOpenHelper runs
     * onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "rrtxt.db";

    private static RrTxtDatabase instance = null;
    private static DatabaseHelper mOpenHelper = null;

    private RrTxtDatabase(Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * Only the Context from the first call is used. Later calls return the same instance until
     * close() clears it.
     */
    public synchronized static RrTxtDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RrTxtDatabase(context);
        }
        return instance;
    }

    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mOpenHelper;
    }

    /**
     * The first call may open the file and run onCreate or onUpgrade before returning.
     */
    public SQLiteDatabase getDb(boolean writeable) {
        return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper
                .getReadableDatabase();
    }

    /**
     * Clearing instance makes the next getInstance build a fresh helper instead of returning a
     * closed one.
     */
    public void close() {
        if (instance != null) {
            mOpenHelper.close();
            instance = null;
        }
    }

    /**
     * create tables
     */
    private static void createAllTables(SQLiteDatabase db) {
        db.execSQL(RrTxtContent.BookTable.getCreateSQL());
        db.execSQL(RrTxtContent.BookChapterTable.getCreateSQL());
        db.execSQL(RrTxtContent.BookMarkTable.getCreateSQL());
        db.execSQL(RrTxtContent.LastReadRecordTable.getCreateSQL());
        db.execSQL(RrTxtContent.FileDownLogTable.getCreateSQL());
        db.execSQL(RrTxtContent.BookChapterCacheTable.getCreateSQL());

    }

    /**
     * Only the book table keeps its rows, and its textual status values are converted during the
     * copy. bookchapter and lastReadRecord are recreated empty, and bookmark is left as it is.
     */
    public static void alterTableColumn(SQLiteDatabase db) {
        String columnnames = RrTxtContent.getColumnNames(db,
                RrTxtContent.BookTable.TABLE_NAME);
        RrTxtContent.upgradeTables(db, RrTxtContent.BookTable.getCreateSQL(),
                RrTxtContent.BookTable.TABLE_NAME, columnnames, true);
        columnnames = RrTxtContent.getColumnNames(db,
                RrTxtContent.BookChapterTable.TABLE_NAME);
        RrTxtContent.upgradeTables(db,
                RrTxtContent.BookChapterTable.getCreateSQL(),
                RrTxtContent.BookChapterTable.TABLE_NAME, columnnames, false);
        columnnames = RrTxtContent.getColumnNames(db,
                RrTxtContent.LastReadRecordTable.TABLE_NAME);
        RrTxtContent.upgradeTables(db,
                RrTxtContent.LastReadRecordTable.getCreateSQL(),
                RrTxtContent.LastReadRecordTable.TABLE_NAME, columnnames, false);
        // These are plain CREATE TABLE statements, so they throw if either table already exists,
        // and the exception propagates out of this method.
        db.execSQL(RrTxtContent.FileDownLogTable.getCreateSQL());
        db.execSQL(RrTxtContent.BookChapterCacheTable.getCreateSQL());
        // After the schema steps, four preference keys are reset through SharedprefUtil. These
        // steps run only if the two CREATE statements above succeed.
        SharedprefUtil
                .save(
                        RrTxtApplication.getInstance().getApplicationContext(),
                        "promt_bookread_system_linght_tips",
                        "0");
        SharedprefUtil.save(RrTxtApplication.getInstance()
                .getApplicationContext(), "word_size_set_flag",
                0);
        SharedprefUtil.save(RrTxtApplication.getInstance()
                .getApplicationContext(), "white_night_set_flag",
                1);
        SharedprefUtil
                .save(RrTxtApplication.getInstance().getApplicationContext(),
                        "promt_bookshelf_click_tips",
                        null);
    }

    /**
     * Adds book.version via getUpdateSQL. It fails if the column is already present.
     */
    public static void alterTableColumn1(SQLiteDatabase db) {
        db.execSQL(RrTxtContent.BookTable.getUpdateSQL());
    }

    /**
     * drop tables
     */

    private static void dropAllTables(SQLiteDatabase db) {
        db.execSQL(RrTxtContent.BookTable.getDropSQL());
        db.execSQL(RrTxtContent.BookChapterTable.getDropSQL());
        db.execSQL(RrTxtContent.BookMarkTable.getDropSQL());
        db.execSQL(RrTxtContent.LastReadRecordTable.getDropSQL());
        db.execSQL(RrTxtContent.FileDownLogTable.getDropSQL());
        db.execSQL(RrTxtContent.BookChapterCacheTable.getDropSQL());
    }

    /**
     * reset tables
     */
    public static void resetAllTables(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        // Drops run in order, and the first one that throws ends the drop sequence. The catch then
        // lets table creation proceed.
        try {
            dropAllTables(db);
        } catch (SQLException e) {
            // some tables may not exist yet
        }
        createAllTables(db);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public DatabaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public DatabaseHelper(Context context) {
            this(context, DATABASE_NAME, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            RrTxtDatabase.createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any differing pair of versions runs the same alterTableColumn path, regardless of
            // which version the file came from.
            if (oldVersion != newVersion) {
                RrTxtDatabase.alterTableColumn(db);
            }
        }

    }

}
