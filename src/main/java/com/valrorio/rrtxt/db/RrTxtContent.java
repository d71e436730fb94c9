/*
 * Defines the SQLite schema for the reader's local store: one nested class per table holds its
 * name, its column-name constants, and static builders for CREATE, DROP and, for the book table,
 * ALTER statements. Each getIndexColumns array lists column names that can serve as a query
 * projection. The two static helpers at the end rebuild an existing table in place. getColumnNames
 * turns a live table's columns into a comma-joined list, and upgradeTables renames the table,
 * recreates it from new DDL, and can copy that list of columns across before dropping the old
 * copy. Both run against a database handle the caller already holds.
 */
package com.valrorio.rrtxt.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class RrTxtContent {

    /**
     * Schema for the book table, with one row per book. Rows are matched to chapters, bookmarks
     * and read records only by the text value of book_id, since no foreign keys are declared.
     */
    public static class BookTable {

        public static final String TABLE_NAME = "book";

        public static class Columns {

            /**
             * (PrimaryKey, AutoIncrement) - The identity of the row.
             * 
             * <P>
             * Type: INTEGER
             * </P>
             */
            public static final String ID = "_id";
            /**
             * Declared TEXT UNIQUE in getCreateSQL, so a second plain INSERT with an existing
             * book_id fails with a constraint error.
             */
            public static final String BOOKID = "book_id";
            public static final String TITLE = "title";
            public static final String INTRO = "intro";
            public static final String AUTHOR = "author";
            public static final String COVERIMG = "coverimg";
            public static final String STATUS = "status";
            public static final String READTIMES = "read_times";
            public static final String FAVTIMES = "fav_times";
            public static final String ISFAVOUITE = "is_favouite";
            public static final String BOOKCOVER = "bookcover";
            public static final String LASTUPUDATETIME = "last_update_time";
            public static final String LASTCHAPTERNUMBER = "last_chapter_number";
            public static final String LASTCHAPTERTITLE = "last_chapter_title";
            public static final String BOOKCATEGORYID = "book_category_id";
            public static final String BOOKCATEGORYNAME = "book_category_name";
            public static final String ISREAD = "read_status";
            public static final String ISDOWNLOAD = "download_status";
            public static final String LASTCHAPTERID = "last_chapter_id";
            public static final String DOANLOADLASTCHAPTERID = "download_last_chapter_id";
            public static final String UPDATE_STATUS = "update_status";
            public static final String STATE = "state";
            public static final String ISJOIN = "join_status";
            public static final String DOWNLOADMODE = "download_mode";
            /**
             * Not part of getCreateSQL; this column exists only after the statement from
             * getUpdateSQL has been run on the table.
             */
            public static final String VERSION = "version";

        }

        /**
         * Builds the statement by plain concatenation, so every Columns constant must stay a valid
         * bare SQL identifier. Almost every column is TEXT, counters included. Under SQLite type
         * affinity, a numeric default such as 0 placed in a TEXT or VARCHAR(1) column is stored as
         * the text '0'. SQLite also does not enforce the length in VARCHAR(1).
         */
        public static String getCreateSQL() {
            String sqlString;
            // Defaults that differ from NULL: is_favouite 0, download_status 0,
            // download_last_chapter_id 0, update_status 0, state 0 (the only INTEGER besides _id)
            // and join_status 2.
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT UNIQUE, " + Columns.TITLE + " TEXT DEFAULT NULL, "
                    + Columns.INTRO + " TEXT DEFAULT NULL, " + Columns.AUTHOR
                    + " TEXT DEFAULT NULL, " + Columns.COVERIMG
                    + " TEXT DEFAULT NULL, " + Columns.STATUS
                    + " TEXT DEFAULT NULL, " + Columns.READTIMES
                    + " TEXT DEFAULT NULL, " + Columns.FAVTIMES
                    + " TEXT DEFAULT NULL, " + Columns.ISFAVOUITE
                    + " TEXT DEFAULT 0, " + Columns.BOOKCOVER
                    + " TEXT DEFAULT NULL, " + Columns.LASTUPUDATETIME
                    + " TEXT DEFAULT NULL, " + Columns.LASTCHAPTERNUMBER
                    + " TEXT DEFAULT NULL, " + Columns.LASTCHAPTERTITLE
                    + " TEXT DEFAULT NULL, " + Columns.BOOKCATEGORYID
                    + " TEXT DEFAULT NULL, " + Columns.BOOKCATEGORYNAME
                    + " TEXT DEFAULT NULL, " + Columns.ISREAD
                    + " TEXT DEFAULT NULL, " + Columns.ISDOWNLOAD
                    + " VARCHAR(1) DEFAULT 0 , " + Columns.LASTCHAPTERID
                    + " TEXT DEFAULT NULL, " + Columns.DOANLOADLASTCHAPTERID
                    + " TEXT DEFAULT 0, " + Columns.UPDATE_STATUS
                    + " VARCHAR(1) DEFAULT 0, " + Columns.STATE
                    + " INTEGER DEFAULT 0, " + Columns.ISJOIN
                    + " TEXT DEFAULT 2," + Columns.DOWNLOADMODE
                    + " VARCHAR(1) DEFAULT 0  );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            // Has no IF EXISTS, so executing it on a database without this table throws
            // SQLException. The same holds for every getDropSQL here.
            return "DROP TABLE " + TABLE_NAME;
        }

        /**
         * Adds the INTEGER version column with default 0, which existing rows also receive.
         * Running it a second time fails because the column already exists.
         */
        public static String getUpdateSQL() {
            String sqlString;
            sqlString = TABLE_NAME + " ADD " + Columns.VERSION
                    + " INTEGER DEFAULT 0  ;";

            return "ALTER TABLE " + sqlString;
        }

        /**
         * Lists every column constant in declaration order. It includes version, which is present
         * only once getUpdateSQL has been applied.
         */
        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID, Columns.TITLE,
                    Columns.INTRO, Columns.AUTHOR, Columns.COVERIMG,
                    Columns.STATUS, Columns.READTIMES, Columns.FAVTIMES,
                    Columns.ISFAVOUITE, Columns.BOOKCOVER,
                    Columns.LASTUPUDATETIME, Columns.LASTCHAPTERNUMBER,
                    Columns.LASTCHAPTERTITLE, Columns.BOOKCATEGORYID,
                    Columns.BOOKCATEGORYNAME, Columns.ISREAD,
                    Columns.ISDOWNLOAD, Columns.LASTCHAPTERID,
                    Columns.DOANLOADLASTCHAPTERID, Columns.UPDATE_STATUS,
                    Columns.STATE, Columns.ISJOIN, Columns.DOWNLOADMODE,
                    Columns.VERSION };
            return columns;
        }
    }

    /**
     * Schema for chapters. Each row carries its book's book_id as text plus a numeric
     * chapter_number and chapter_id. Unlike book.book_id, the book_id here is not unique, so one
     * book can have many chapters.
     */
    public static class BookChapterTable {

        public static final String TABLE_NAME = "bookchapter";

        public static class Columns {

            public static final String ID = "_id";
            public static final String BOOKID = "book_id";
            public static final String TITLE = "title";
            public static final String CHAPTER_NUMBER = "chapter_number";
            public static final String CONTENT = "content";
            public static final String STATUS = "status";

            public static final String CHAPTER_ID = "chapter_id";
            public static final String DOWNLOADFLAG = "download_flag";

        }

        /**
         * chapter_number and chapter_id are INTEGER with no default, so they are NULL when an
         * insert omits them. download_flag defaults to 0.
         */
        public static String getCreateSQL() {
            String sqlString;
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT DEFAULT NULL, " + Columns.TITLE
                    + " TEXT DEFAULT NULL, " + Columns.CHAPTER_NUMBER
                    + " INTEGER, " + Columns.CONTENT + " TEXT DEFAULT NULL, "
                    + Columns.STATUS + " TEXT DEFAULT NULL, " + Columns.CHAPTER_ID
                    + " INTEGER " + ", " + Columns.DOWNLOADFLAG 
                    + "  INTEGER DEFAULT 0 " + " );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            return "DROP TABLE " + TABLE_NAME;
        }

        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID, Columns.TITLE,
                    Columns.CHAPTER_NUMBER, Columns.CONTENT, Columns.STATUS,
                    Columns.CHAPTER_ID, Columns.DOWNLOADFLAG };
            return columns;
        }
    }

    /**
     * Same columns as the chapter table, but download_flag comes before chapter_id here. Code that
     * reads columns by position must therefore use the order of this table's own getIndexColumns.
     */
    public static class BookChapterCacheTable {

        public static final String TABLE_NAME = "bookchaptercache";

        public static class Columns {

            public static final String ID = "_id";
            public static final String BOOKID = "book_id";
            public static final String TITLE = "title";
            public static final String CHAPTER_NUMBER = "chapter_number";
            public static final String CONTENT = "content";
            public static final String STATUS = "status";

            public static final String DOWNLOADFLAG = "download_flag";
            public static final String CHAPTER_ID = "chapter_id";
        }

        /**
         * Same types and defaults as BookChapterTable.getCreateSQL. Only the position of
         * chapter_id differs.
         */
        public static String getCreateSQL() {
            String sqlString;
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT DEFAULT NULL, " + Columns.TITLE
                    + " TEXT DEFAULT NULL, " + Columns.CHAPTER_NUMBER
                    + " INTEGER, " + Columns.CONTENT + " TEXT DEFAULT NULL, "
                    + Columns.STATUS + " TEXT DEFAULT NULL, "
                    + Columns.DOWNLOADFLAG + " INTEGER DEFAULT 0 " 
                    + "," + Columns.CHAPTER_ID
                    + " INTEGER " + " );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            return "DROP TABLE " + TABLE_NAME;
        }

        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID, Columns.TITLE,
                    Columns.CHAPTER_NUMBER, Columns.CONTENT, Columns.STATUS,
                     Columns.DOWNLOADFLAG,Columns.CHAPTER_ID };
            return columns;
        }
    }

    /**
     * Schema for saved reading positions. Every column except _id is TEXT, so page numbers,
     * chapter numbers and buffer offsets are all stored as strings.
     */
    public static class BookMarkTable {

        public static final String TABLE_NAME = "bookmark";

        public static class Columns {

            public static final String ID = "_id";
            public static final String BOOKID = "book_id";
            public static final String BOOKCHAPTERNUM = "book_chapter_num";
            public static final String CURRENTPAGE = "current_page";
            public static final String MMBBUFFEND = "m_mbBufEnd";
            public static final String CHAPTERTITLE = "chaptertitle";
            public static final String ADDTIME = "add_time";
            public static final String LASTBOOKCHAPTERNUM = "last_book_chapter_num";

        }

        /**
         * The empty initial value is overwritten at once. The finished statement has the same
         * shape as LastReadRecordTable's.
         */
        public static String getCreateSQL() {
            String sqlString = "";
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT DEFAULT NULL, " + Columns.BOOKCHAPTERNUM
                    + " TEXT DEFAULT NULL, " + Columns.CURRENTPAGE
                    + " TEXT DEFAULT NULL, " + Columns.MMBBUFFEND
                    + " TEXT DEFAULT NULL, " + Columns.CHAPTERTITLE
                    + " TEXT DEFAULT NULL, " + Columns.ADDTIME
                    + " TEXT DEFAULT NULL, " + Columns.LASTBOOKCHAPTERNUM
                    + " TEXT DEFAULT NULL  );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            return "DROP TABLE " + TABLE_NAME;
        }

        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID,
                    Columns.BOOKCHAPTERNUM, Columns.LASTBOOKCHAPTERNUM,
                    Columns.CURRENTPAGE, Columns.MMBBUFFEND,
                    Columns.CHAPTERTITLE, Columns.ADDTIME,
                    Columns.LASTBOOKCHAPTERNUM };
            return columns;
        }

    }

    /**
     * Holds the same eight columns as the bookmark table, with identical names and types, but in a
     * separate table. The same Columns names can therefore address either table.
     */
    public static class LastReadRecordTable {

        /**
         * SQLite matches table names case-insensitively, so statements may spell this name in any
         * letter case.
         */
        public static final String TABLE_NAME = "lastReadRecord";

        public static class Columns {

            public static final String ID = "_id";
            public static final String BOOKID = "book_id";
            public static final String BOOKCHAPTERNUM = "book_chapter_num";
            public static final String CURRENTPAGE = "current_page";
            public static final String MMBBUFFEND = "m_mbBufEnd";
            public static final String CHAPTERTITLE = "chaptertitle";
            public static final String ADDTIME = "add_time";
            public static final String LASTBOOKCHAPTERNUM = "last_book_chapter_num";

        }

        public static String getCreateSQL() {
            String sqlString = "";
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT DEFAULT NULL, " + Columns.BOOKCHAPTERNUM
                    + " TEXT DEFAULT NULL, " + Columns.CURRENTPAGE
                    + " TEXT DEFAULT NULL, " + Columns.MMBBUFFEND
                    + " TEXT DEFAULT NULL, " + Columns.CHAPTERTITLE
                    + " TEXT DEFAULT NULL, " + Columns.ADDTIME
                    + " TEXT DEFAULT NULL, " + Columns.LASTBOOKCHAPTERNUM
                    + " TEXT DEFAULT NULL  );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            return "DROP TABLE " + TABLE_NAME;
        }

        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID,
                    Columns.BOOKCHAPTERNUM, Columns.CURRENTPAGE,
                    Columns.MMBBUFFEND, Columns.CHAPTERTITLE, Columns.ADDTIME,
                    Columns.LASTBOOKCHAPTERNUM };
            return columns;
        }

    }

    /**
     * Schema for download bookkeeping. Each row pairs a book id and download path with a thread id
     * and its downloaded and total lengths, all stored as INTEGER.
     */
    public static class FileDownLogTable {

        public static final String TABLE_NAME = "filedownlog";

        public static class Columns {

            /**
             * The primary key here is named id, not _id as in every other table in this file.
             */
            public static final String ID = "id";
            public static final String BOOKID = "bookid";
            public static final String DOWNPATH = "downpath";
            public static final String THREADID = "threadid";
            public static final String DOWNLENGTH = "downlength";
            public static final String TOTALLENGTH = "totallength";
        }

        public static String getCreateSQL() {
            String sqlString;
            sqlString = TABLE_NAME + "( " + Columns.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.BOOKID
                    + " TEXT DEFAULT NULL, " + Columns.DOWNPATH
                    + " TEXT DEFAULT NULL, " + Columns.THREADID
                    + " INTEGER " + ", " + Columns.DOWNLENGTH
                    + " INTEGER " + ", " + Columns.TOTALLENGTH
                    + " INTEGER  );";

            return "CREATE TABLE " + sqlString;
        }

        public static String getDropSQL() {
            return "DROP TABLE " + TABLE_NAME;
        }

        public static String[] getIndexColumns() {
            String columns[] = { Columns.ID, Columns.BOOKID,
            		Columns.DOWNPATH, Columns.THREADID, Columns.DOWNLENGTH,
            		Columns.TOTALLENGTH};
            return columns;
        }

    }

    /**
     * Rebuilds tablename from createSql within one transaction. The table is renamed aside,
     * recreated, optionally refilled, and then the renamed copy is dropped. columnnames must be a
     * comma-separated list, such as the output of getColumnNames, whose every entry also exists in
     * the new table. createSql must create a table named exactly tablename.
     */
    public static void upgradeTables(SQLiteDatabase db, String createSql,
            String tablename, String columnnames, boolean flag) {

        try {
            db.beginTransaction();
            // For example, book becomes book_temp. If a table with that name is left over, the
            // rename fails and the whole rebuild is abandoned.
            String newTableNameString = tablename + "_temp";

            String alterSql = "ALTER TABLE " + tablename + " RENAME TO "
                    + newTableNameString;
            // Moving the old table out of the way first frees the original name for createSql.
            db.execSQL(alterSql);
            db.execSQL(createSql);
            if (flag) {
                // For example, with columnnames "_id,book_id,title" this becomes INSERT INTO book
                // (_id,book_id,title) SELECT _id,book_id,title FROM book_temp. Copying _id keeps
                // the existing row ids. An empty list produces invalid SQL, and the resulting
                // exception rolls back every step.
                alterSql = "INSERT INTO " + tablename + " (" + columnnames
                        + ")  SELECT " + columnnames + " FROM "
                        + newTableNameString;
                db.execSQL(alterSql);

                // convert the old textual status values to numeric codes
                alterSql = "UPDATE " + tablename
                        + " set status=0 where status='已完结'";
                db.execSQL(alterSql);
                alterSql = "UPDATE " + tablename
                        + " set status=1 where status='连载中'";
                db.execSQL(alterSql);
            }
            // With flag false, nothing was copied, so this drop discards all old rows and the
            // rebuilt table starts empty.
            alterSql = "DROP TABLE IF EXISTS " + newTableNameString;
            db.execSQL(alterSql);
            // Without this mark, endTransaction rolls back, which restores the original table and
            // name.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the beginTransaction above is always paired.
            db.endTransaction();
        }

    }

    public static String getColumnNames(SQLiteDatabase db, String tablename) {
        String[] columnsNames = null;
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + tablename + ")", null);
            if (c != null) {
                int columnIndex = c.getColumnIndex("name");
                if (-1 == columnIndex) {
                    return null;
                }
                int index = 0;
                // The array is sized from the row count, so each row fills exactly one slot.
                columnsNames = new String[c.getCount()];
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    columnsNames[index++] = c.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            // On an exception, columnsNames may still be null, and the code below then produces an
            // empty string.
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        // Appends a comma after each name. The trailing comma is then removed.
        StringBuffer columnstringbuffer = new StringBuffer();
        if (columnsNames != null && columnsNames.length > 0) {
            for (int i = 0; i < columnsNames.length; i++) {
                columnstringbuffer.append(columnsNames[i]).append(",");
            }
            // For example, {"_id","book_id","title"} first becomes "_id,book_id,title," and then
            // "_id,book_id,title".
            columnstringbuffer = columnstringbuffer.deleteCharAt(columnstringbuffer
                    .length() - 1);
        }
        return columnstringbuffer.toString();
    }
}
