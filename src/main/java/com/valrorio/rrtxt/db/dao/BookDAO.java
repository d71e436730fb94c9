/*
 * Stores and reads an e-reader's local data in SQLite: books on the shelf, each book's chapter
 * list and chapter cache, bookmarks, the last reading position, and per-thread file download
 * progress. Every call goes through the one SQLiteTemplate built in the constructor, and writes
 * take the database from getDb(true). Static row mappers turn cursor rows into bean objects, and
 * the private *ToContentValues helpers turn beans back into column values for inserts. Bulk
 * chapter inserts run inside one transaction and count only rows that really went in. A few
 * updates and deletes are handed to a fresh background thread and return at once.
 */
package com.valrorio.rrtxt.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valrorio.rrtxt.db.RrTxtDatabase;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.entrybeans.FileDownLogEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookDAO {

    /**
     * Shared by every method and by DBThread. It is created once in the constructor and handed out
     * by getmSqlTemplate, so outside callers work on this very same template object.
     */
    private SQLiteTemplate mSqlTemplate;

    /**
     * Maps one row of the book table to a BookListEntry, and the cursor must carry every column
     * read here. Column names differ from property names in three places: "state" fills
     * chap_down_state, "download_status" fills is_download and "join_status" fills is_join. rowNum
     * is not used.
     */
    private static final SQLiteTemplate.RowMapper<BookListEntry> bRowMapper = new SQLiteTemplate.RowMapper<BookListEntry>() {

        @Override
        public BookListEntry mapRow(Cursor cursor, int rowNum) {
            BookListEntry book = new BookListEntry();
            book.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
            book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            book.setCoverimg(cursor.getString(cursor.getColumnIndex("coverimg")));
            book.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            book.setFav_times(cursor.getString(cursor.getColumnIndex("fav_times")));
            book.setIs_favouite(cursor.getString(cursor.getColumnIndex("is_favouite")));
            book.setLast_chapter_number(cursor.getString(cursor.getColumnIndex("last_chapter_number")));
            book.setLast_chapter_id(cursor.getString(cursor.getColumnIndex("last_chapter_id")));
            book.setDownload_last_chapter_id(cursor.getString(cursor
                    .getColumnIndex("download_last_chapter_id")));
            book.setUpdate_status(cursor.getString(cursor.getColumnIndex("update_status")));
            book.setChap_down_state(cursor.getInt(cursor.getColumnIndex("state")));
            book.setIs_download(cursor.getString(cursor.getColumnIndex("download_status")));
            book.setIs_join(cursor.getString(cursor.getColumnIndex("join_status")));
            book.setDownload_mode(cursor.getString(cursor.getColumnIndex("download_mode")));
            book.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            return book;
        }

    };

    /**
     * Maps a bookchapter row to a ChapterEntry. The stored "chapter_number" column is read into
     * setChapter_number, while inserts fill that column from getOrder_number, so the same number
     * goes in through one property and comes back through another.
     */
    private static final SQLiteTemplate.RowMapper<ChapterEntry> cRowMapper = new SQLiteTemplate.RowMapper<ChapterEntry>() {

        @Override
        public ChapterEntry mapRow(Cursor cursor, int rowNum) {
            ChapterEntry chapter = new ChapterEntry();
            chapter.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
            chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            chapter.setChapter_number(cursor.getInt(cursor.getColumnIndex("chapter_number")));
            chapter.setChapter_id(cursor.getInt(cursor.getColumnIndex("chapter_id")));
            chapter.setContent(cursor.getString(cursor.getColumnIndex("content")));
            chapter.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            chapter.setDownload_flag(cursor.getInt(cursor.getColumnIndex("download_flag")));
            return chapter;
        }

    };

    /**
     * Reads the same columns in the same way as cRowMapper. It serves rows of the bookchaptercache
     * table, which insertBookCacheChapters writes with the same column mapping as bookchapter.
     */
    private static final SQLiteTemplate.RowMapper<ChapterEntry> cheRowMapper = new SQLiteTemplate.RowMapper<ChapterEntry>() {

        @Override
        public ChapterEntry mapRow(Cursor cursor, int rowNum) {
            ChapterEntry chapter = new ChapterEntry();
            chapter.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
            chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            chapter.setChapter_number(cursor.getInt(cursor
                    .getColumnIndex("chapter_number")));
            chapter.setChapter_id(cursor.getInt(cursor.getColumnIndex("chapter_id")));
            chapter.setContent(cursor.getString(cursor.getColumnIndex("content")));
            chapter.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            chapter.setDownload_flag(cursor.getInt(cursor.getColumnIndex("download_flag")));
            return chapter;
        }

    };

    /**
     * Maps a row to a BookMark and serves both the bookmark and the lastReadRecord tables, which
     * are written with the same seven columns; the "m_mbBufEnd" column fills the MmbBufferEnd
     * property.
     */
    private static final SQLiteTemplate.RowMapper<BookMark> bmRowMapper = new SQLiteTemplate.RowMapper<BookMark>() {

        @Override
        public BookMark mapRow(Cursor cursor, int rowNum) {
            BookMark bookmark = new BookMark();
            bookmark.setBook_id(cursor.getString(cursor.getColumnIndex("book_id")));
            bookmark.setBook_chapter_num(cursor.getString(cursor.getColumnIndex("book_chapter_num")));
            bookmark.setLast_book_chapter_num(cursor.getString(cursor
                    .getColumnIndex("last_book_chapter_num")));
            bookmark.setCurrent_page(cursor.getString(cursor.getColumnIndex("current_page")));
            bookmark.setMmbBufferEnd(cursor.getString(cursor.getColumnIndex("m_mbBufEnd")));
            bookmark.setChaptertitle(cursor.getString(cursor.getColumnIndex("chaptertitle")));
            bookmark.setAdd_time(cursor.getString(cursor.getColumnIndex("add_time")));
            return bookmark;
        }

    };

    /**
     * Maps one filedownlog row, which describes one download thread: its threadid, the length it
     * has downloaded so far (downlength) and the full length (totallength) of the file at
     * downpath.
     */
    private static final SQLiteTemplate.RowMapper<FileDownLogEntry> fdRowMapper = new SQLiteTemplate.RowMapper<FileDownLogEntry>() {

        @Override
        public FileDownLogEntry mapRow(Cursor cursor, int rowNum) {
            FileDownLogEntry fileLog = new FileDownLogEntry();
            fileLog.setBookid(cursor.getString(cursor.getColumnIndex("bookid")));
            fileLog.setDownpath(cursor.getString(cursor.getColumnIndex("downpath")));
            fileLog.setThreadid(cursor.getInt(cursor.getColumnIndex("threadid")));
            fileLog.setDownlength(cursor.getInt(cursor.getColumnIndex("downlength")));
            fileLog.setTotallength(cursor.getInt(cursor.getColumnIndex("totallength")));
            return fileLog;
        }

    };

    /**
     * Takes the open helper from RrTxtDatabase.getInstance(context) and wraps it in the template
     * that every method here uses.
     */
    public BookDAO(Context context) {
        // 初始化数据库
        mSqlTemplate = new SQLiteTemplate(RrTxtDatabase.getInstance(context)
                .getSQLiteOpenHelper());
    }

    /**
     * 检查表是否存在
     * 
     * @param tablename
     * @return
     */
    public int isExistTable(String tablename) {
        return mSqlTemplate.isExistTable(tablename);
    }

    /**
     * 检查表里面是否存在一列
     * 
     * @param tablename
     * @return
     */
    public String isExistTableColumn(String tablename) {
        return mSqlTemplate.isExistTableColumn(tablename);
    }

    // /////////////////////////// book table Actions///////////////////////

    /**
     * 插入一本书，已存在时不插入
     * 
     * @param book
     * @return
     */
    public long insertBook(BookListEntry book) {
        // Stays 0 when the book already exists or anything throws, so 0 means nothing was
        // inserted. Otherwise it holds the row id from SQLiteDatabase.insert, which is -1 when the
        // insert fails.
        long result = 0;
        ContentValues cvi = bookToContentValues(book);
        try {
            // Check-then-insert: a row is written only if no book row has this book_id yet.
            // Calling insertBook twice for one book leaves a single row, and the second call
            // returns 0.
            if (this.fetchBookCount(book.getBook_id()) == 0) {
                result = mSqlTemplate.getDb(true).insert("book", null, cvi);
            }
        } catch (Exception e) {
        }
        return result;
    }

    // /////////////////////////// book table Actions///////////////////////

    // /////////////////////////// book chapter table Actions///////////////////////

    /**
     * 插入一本书章节信息
     * 
     * @param chapter
     * @return
     */
    public long insertBookChapter(ChapterEntry chapter) {
        // Single chapter insert with no duplicate check and no transaction. It returns the new row
        // id, or -1 from SQLiteDatabase.insert on failure.
        ContentValues cvi = bookChapterItemToContentValues(chapter);
        return mSqlTemplate.getDb(true).insert("bookchapter", null, cvi);
    }

    /**
     * 批量添加书籍目录
     * 
     * @param chapters
     * @return
     */
    public int insertBookChapters(List<ChapterEntry> chapters) {
        // Counts the rows actually inserted. A chapter whose insertOrThrow throws SQLException is
        // skipped and not counted, so 5 chapters with one rejected row return 4.
        int result = 0;
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        try {
            db.beginTransaction();
            // The list must be non-empty: an empty list throws here, before
            // setTransactionSuccessful, so the finally block ends the transaction without a
            // commit. The first entry's book_id alone decides which stored chapters are read,
            // deleted and re-flagged.
            String book_id = chapters.get(0).getBook_id();
            List<ChapterEntry> oldChapters = this.fetchBookChapters(book_id);
            // First import of this book: with no stored chapters the new list is inserted as is.
            // If fetchBookChapters returns null, neither branch runs and 0 is returned.
            if (oldChapters != null && oldChapters.size() == 0) {
                for (int i = 0; i < chapters.size(); i++) {
                    ChapterEntry c = chapters.get(i);
                    long id = -1;
                    ContentValues cvi = bookChapterItemToContentValues(c);
                    try {
                        id = db.insertOrThrow("bookchapter", null, cvi);
                    } catch (SQLException e) {
                    }
                    if (-1 != id) {
                        result++;
                    }
                }
            } else if (oldChapters != null && oldChapters.size() > 0) {
                this.deleteBookChapterByBookid(book_id);
                for (int i = 0; i < chapters.size(); i++) {
                    ChapterEntry c = chapters.get(i);
                    long id = -1;
                    ContentValues cvi = bookChapterItemToContentValues(c);
                    try {
                        id = db.insertOrThrow("bookchapter", null, cvi);
                    } catch (SQLException e) {
                    }
                    if (-1 != id) {
                        result++;
                    }
                }
                // 更新章节下载标志
                List<ChapterEntry> downloaded = new LinkedList<ChapterEntry>();
                // Only old chapters whose download_flag is 1 keep the mark. For example, old
                // chapters numbered 1, 2, 3 with flags 1, 0, 1 lead to "chapter_number in (1,3)"
                // on the newly inserted rows. A number that no longer exists in the new list
                // matches nothing.
                for (ChapterEntry old : oldChapters) {
                    if (old.getDownload_flag() == 1) {
                        downloaded.add(old);
                    }
                }
                // The size check keeps updateBookChapterDownloadFlag1 from being given an empty
                // list, which makes it throw.
                if (downloaded.size() > 0) {
                    this.updateBookChapterDownloadFlag1(book_id, downloaded);
                }
            }
            // Commits the deletes, inserts and flag updates together. It is reached only if
            // nothing outside the inner catch blocks threw.
            db.setTransactionSuccessful();
        } finally {
            // Any exception from endTransaction is swallowed. If it escaped from the finally
            // block, it would replace an exception already thrown inside the try.
            try {
                db.endTransaction();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * 追加添加书籍目录
     * 
     * @param bookid
     * @param chapters
     * @return
     */
    public int insertBookUpdateChapters(String bookid, List<ChapterEntry> chapters) {
        // Appends only chapters not yet stored. Each one is checked by (book_id, chapter_id) using
        // the bookid argument, not the chapter's own book_id. Example: stored ids 10 and 11 with
        // an incoming list 11, 12, 13 give two inserts and a return of 2.
        int result = 0;
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        try {
            db.beginTransaction();
            for (int i = 0; i < chapters.size(); i++) {
                ChapterEntry c = chapters.get(i);
                long id = -1;
                ContentValues cvi = bookChapterItemToContentValues(c);
                try {
                    // The existence check and the insert share one try block, so an SQLException
                    // thrown by either skips this chapter without stopping the loop.
                    int count = mSqlTemplate.queryCount("bookchapter", new String[] {
                            "book_id", "chapter_id" }, new String[] { bookid,
                            String.valueOf(c.getChapter_id()) });
                    if (count == 0) {
                        id = db.insertOrThrow("bookchapter", null, cvi);
                    }
                } catch (SQLException e) {
                }
                if (-1 != id) {
                    result++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * 批量添加书籍目录缓存
     * 
     * @param chapters
     * @return
     */
    public int insertBookCacheChapters(List<ChapterEntry> chapters) {
        // Inserts into bookchaptercache inside one transaction, with no duplicate check and with
        // the same column mapping as the main chapter table. Failed rows are skipped and not
        // counted.
        int result = 0;
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        try {
            db.beginTransaction();
            for (int i = 0; i < chapters.size(); i++) {
                ChapterEntry c = chapters.get(i);
                long id = -1;
                ContentValues cvi = bookChapterItemToContentValues(c);
                try {
                    id = db.insertOrThrow("bookchaptercache", null, cvi);
                } catch (SQLException e) {
                }
                if (-1 != id) {
                    result++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * 查询获取书籍在线目录数量
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChapterCount(String bookid) {
        int count = 0;
        // Counts every stored chapter of the book, whatever its download_flag.
        count = mSqlTemplate.queryCount("bookchapter",
                new String[] { "book_id" }, new String[] { bookid });
        return count;
    }

    /**
     * 查询获取书籍缓存数量
     * 
     * @param bookid
     * @return
     */
    public int fetchBookCacheChapterCount(String bookid) {
        int count = 0;
        count = mSqlTemplate.queryCount("bookchaptercache",
                new String[] { "book_id" }, new String[] { bookid });
        return count;
    }

    /**
     * 删除指定书籍的所有章节信息
     * 
     * @param bookid
     */
    public void deleteBookChapterByBookid(String bookid) {
        // Runs at once on the calling thread, unlike deleteBookChapterByBookidQueue.
        // insertBookChapters calls it while its transaction is open.
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        String sql = "delete from bookchapter where book_id = ?";
        db.execSQL(sql, new Object[] { bookid });
    }

    /**
     * 在后台线程中删除指定书籍的所有章节信息
     * 
     * @param bookid
     */
    public void deleteBookChapterByBookidQueue(String bookid) {
        // Same delete as deleteBookChapterByBookid, but started on a new thread. The method
        // returns before the rows are gone, so a read right afterwards can still see them.
        String sql = "delete from bookchapter where book_id = ?";
        addTask(sql, new Object[] { bookid });
    }

    /**
     * Each call starts its own thread and there is no queue, so two tasks started back to back
     * have no fixed order between them. This public variant runs the SQL with no bind arguments.
     */
    public void addTask(String sql) {
        new Thread(new DBThread(sql)).start();
    }

    private void addTask(String sql, Object[] bindArgs) {
        new Thread(new DBThread(sql, bindArgs)).start();
    }

    /**
     * Runnable that executes one SQL statement against the writable database. Nothing reports
     * completion or errors back to the code that started it.
     */
    class DBThread implements Runnable {
        String mStrSQL;
        Object[] mBindArgs;

        public DBThread(String sql) {
            mStrSQL = sql;
        }

        public DBThread(String sql, Object[] bindArgs) {
            mStrSQL = sql;
            mBindArgs = bindArgs;
        }

        @Override
        public void run() {
            SQLiteDatabase db = mSqlTemplate.getDb(true);
            // Picks the execSQL overload. Without bind arguments the statement must be complete on
            // its own; with them, each '?' is filled in order.
            if (mBindArgs == null) {
                db.execSQL(mStrSQL);
            } else {
                db.execSQL(mStrSQL, mBindArgs);
            }
        }
    }

    /**
     * 在后台线程中更新所有章节下载状态
     * 
     * @param bookid
     * @param statu
     * @return
     */
    public int updateBookAllChapterDownload(String bookid, String statu) {
        int result = 0;
        // Sets download_flag for the book's chapters by listing every chapter_number in an IN
        // clause. For example, chapter numbers 1, 2, 3 give "chapter_number in (1,2,3)", with
        // statu and bookid bound to the two placeholders.
        String sql = "update bookchapter set download_flag = ? where book_id = ?"
                + " and chapter_number in (";
        List<ChapterEntry> chapters = this.fetchBookChapters(bookid);
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < chapters.size(); i++) {
            ids.append(chapters.get(i).getChapter_number()).append(",");
        }
        // When the book has no stored chapters, nothing is started. Otherwise the update runs on a
        // background thread after this method has returned.
        if (ids.length() > 0) {
            if (ids.toString().endsWith(",")) {
                ids = ids.deleteCharAt(ids.length() - 1);
                sql = sql + ids + ")";
                addTask(sql, new Object[] { statu, bookid });
            }
        }
        return result;
    }

    /**
     * 更新章节下载状态为1完成
     * 
     * @param bookid
     * @param chapters
     * @return
     */
    public int updateBookChapterDownloadFlag1(String bookid, List<ChapterEntry> chapters) {
        int result = 0;
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        // Only bookid is bound; the chapter numbers are written straight into the SQL text.
        String sql = "update bookchapter set download_flag = 1 where book_id = ? and chapter_number in (";
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < chapters.size(); i++) {
            ids.append(chapters.get(i).getChapter_number()).append(",");
        }
        // chapters must not be empty: with no entries the buffer is empty and deleteCharAt(-1)
        // throws StringIndexOutOfBoundsException. With entries it drops the trailing comma,
        // turning "1,3," into "1,3".
        ids = ids.deleteCharAt(ids.length() - 1);
        sql = sql + ids + ")";
        db.execSQL(sql, new Object[] { bookid });

        return result;
    }

    /**
     * 查询图书缓存章节数
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChapterDownloadCount(String bookid) {
        int count = 0;
        // Counts the book's chapters whose download_flag is "1", the value
        // updateBookChapterDownloadFlag1 writes.
        count = mSqlTemplate.queryCount("bookchapter", new String[] { "book_id",
                "download_flag" }, new String[] { bookid, "1" });
        return count;
    }

    /**
     * 根据书籍id返回book实例
     * 
     * @param id
     * @return
     */
    public BookListEntry fetchBookEntry(int id) {
        BookListEntry bookEntry = null;
        try {
            // The int id is turned into text to match book_id, and the query is limited to one
            // row. Any exception is printed and null is returned.
            bookEntry = mSqlTemplate.queryForObject(bRowMapper, "book", null, "book_id"
                    + " =? ", new String[] { String.valueOf(id) }, null, null, null, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bookEntry == null) {
            bookEntry = null;
        }
        return bookEntry;
    }

    /**
     * 查询获取book table中join_status为2的book记录
     * 
     * @return
     */
    public List<BookListEntry> fetchBooks() {
        // Shelf list: only books with join_status "2", the value updateBookInfoIsJoin sets, sorted
        // by fav_times in descending order.
        return mSqlTemplate.queryForList(bRowMapper, "book", null, "join_status" + " =? ",
                new String[] { "2" }, null, null, "fav_times" + " DESC", null);
    }

    /**
     * 查询获取book table中join_status为2的book数量
     * 
     * @return
     */
    public int fetchBookCount() {
        int count = 0;
        count = mSqlTemplate.queryCount("book", new String[] { "join_status" },
                new String[] { "2" });
        return count;
    }

    /**
     * 查询获取指定book的数量
     * 
     * @param bookid
     * @return
     */
    public int fetchBookCount(String bookid) {
        int count = 0;
        // insertBook uses this count to decide whether the book is already stored.
        count = mSqlTemplate.queryCount("book", new String[] { "book_id" },
                new String[] { bookid });
        return count;
    }

    /**
     * 根据id更新book记录
     * 
     * @param id
     * @param values
     * @return
     */
    public int updateBookInfo(String id, ContentValues values) {
        int result = 0;
        // Writes whatever columns values holds to the book rows whose book_id equals id.
        result = mSqlTemplate.updateByField("book", "book_id", id, values);
        return result;
    }

    /**
     * 根据id更新book记录join_status为2
     * 
     * @param bookid
     * @return
     */
    public int updateBookInfoIsJoin(String bookid) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("join_status", "2");
        result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        return result;
    }

    /**
     * 将除指定id外所有book记录的is_favouite状态置为0
     * 
     * @param id
     * @return
     */
    public int updateBookStatusExceptOne(String id) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("is_favouite", "0");
        // Only books returned by fetchBooks (join_status "2") are cleared, and id must not be
        // null. result keeps only the return of the last update, and a failing update is skipped
        // so the remaining books are still processed.
        List<BookListEntry> books = this.fetchBooks();
        for (int i = 0; i < books.size(); i++) {
            if (!id.equals(books.get(i).getBook_id())) {
                try {
                    result = mSqlTemplate.updateByField("book", "book_id", books.get(i)
                            .getBook_id(), values);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * 根据id更新book记录 Download_status
     * 
     * @param bookid
     * @param values
     * @return
     */
    public int updateBookInfoDownloadState(String bookid, ContentValues values) {
        int result = 0;
        result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        return result;
    }

    /**
     * 根据id更新book记录 Download_last_chapter_id
     * 
     * @param bookid
     * @param values
     * @return
     */
    public int updateBookInfoDownloadLastChapId(String bookid, ContentValues values) {
        int result = 0;
        result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        return result;
    }

    /**
     * 在后台线程中将book的download_status和state置为0
     * 
     * @param bookid
     */
    public void updateBookChapterDownloadStatu(String bookid) {
        StringBuffer sbuffer = new StringBuffer();
        // Resets both download_status and state to 0 for the book on a background thread; the
        // caller does not wait for it.
        sbuffer.append("update book set download_status = 0, state = 0 where book_id = ?");
        addTask(sbuffer.toString(), new Object[] { bookid });
    }

    /**
     * 根据id将book记录update_status置为0
     * 
     * @param bookid
     * @return
     */
    public int updateBookInfoUpdateStatus(String bookid) {
        int result = 0;
        ContentValues values = new ContentValues();
        // Puts an integer 0 here, although bRowMapper reads update_status back as a string.
        values.put("update_status", 0);
        result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        return result;
    }

    /**
     * 根据id更新book记录version
     * 
     * @param bookid
     * @param version
     * @return
     */
    public int updateBookVersion(String bookid, String version) {
        int result = 0;
        ContentValues values = new ContentValues();
        // A null version leaves the row untouched and returns 0. A non-numeric string makes
        // Integer.parseInt throw NumberFormatException to the caller.
        if (version != null) {
            values.put("version", Integer.parseInt(version));
            result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        }

        return result;
    }

    /**
     * 根据id,章节order_number返回章节实例
     * 
     * @param bookid
     * @param order_number
     * @return
     */
    public ChapterEntry fetchBookChaptersEntry(String bookid, int order_number) {
        // Looks the chapter up by its stored chapter_number, not by chapter_id, and limits the
        // query to one row.
        ChapterEntry chapterEntry = mSqlTemplate.queryForObject(cRowMapper, "bookchapter", null,
                "book_id" + " =? and " + "chapter_number" + " =? ",
                new String[] { bookid, String.valueOf(order_number) }, null, null, null, "1");
        if (chapterEntry == null) {
            chapterEntry = null;
        }
        return chapterEntry;
    }

    /**
     * 查询指定书籍当前下载状态
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChaptersAllDownloadStatus(String bookid) {
        int count = 0;
        // Reads the book's "state" column, which updateBookChaptersAllDownloadState sets to 1 and
        // updateBookChapterDownloadStatu resets to 0.
        count = mSqlTemplate.queryChapterAllDownloadStatus("book", new String[] {
                "state", "book_id" }, new String[] { bookid });
        return count;
    }

    /**
     * 更新指定书籍状态
     * 
     * @param bookid
     * @return
     */
    public int updateBookChaptersAllDownloadState(String bookid) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("state", 1);
        result = mSqlTemplate.updateByField("book", "book_id", bookid, values);
        return result;
    }

    /**
     * 根据book_id查询最小章节序号
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChaptersMinId(String bookid) {
        int min_chapter_number = 0;
        // Asks the template for the smallest chapter_number among this book's chapters.
        min_chapter_number = mSqlTemplate.queryMinChapterId("bookchapter", new String[] {
                "chapter_number", "book_id" }, bookid);
        return min_chapter_number;
    }

    /**
     * 根据book_id查询章节信息
     * 
     * @param bookid
     * @return
     */
    public LinkedList<ChapterEntry> fetchBookChapters(String bookid) {
        // Ordered by _id ascending. insertBookChapters uses the result both to tell a first import
        // from a refresh and to find which chapters were downloaded.
        return mSqlTemplate.queryForList(cRowMapper, "bookchapter",
                null, "book_id" + " =? ", new String[] { bookid }, null, null, "_id ASC",
                null);
    }

    /**
     * 根据book_id查询章节缓存信息
     * 
     * @param bookid
     * @return
     */
    public LinkedList<ChapterEntry> fetchBookCacheChapters(String bookid) {
        return mSqlTemplate.queryForList(cheRowMapper,
                "bookchaptercache", null, "book_id" + " =? ",
                new String[] { bookid }, null, null, "_id ASC", null);
    }

    /**
     * 删除指定书籍的所有章节缓存信息
     * 
     * @param bookid
     */
    public void deleteBookCacheChapterByBookid(String bookid) {
        // Clears the book's rows from the cache table on the calling thread.
        SQLiteDatabase db = mSqlTemplate.getDb(true);
        String sql = "delete from bookchaptercache where book_id = ?";
        db.execSQL(sql, new Object[] { bookid });
    }

    /**
     * 根据book_id查询book表中下载到第几章节
     * 
     * @param book_id
     * @return
     */
    public int fetchBookChapterId(String book_id) {
        int download_last_chapter_id = 0;
        // Reads download_last_chapter_id from the book row, a column that
        // updateBookInfoDownloadLastChapId can write.
        download_last_chapter_id = mSqlTemplate.queryChapterIdByBookid("book", new String[] {
                "download_last_chapter_id", "book_id" }, book_id);
        return download_last_chapter_id;
    }

    /**
     * 根据章节order_number返回章节id
     * 
     * @param book_id
     * @param order_number
     * @return
     */
    public int fetchBookChapterId(String book_id, int order_number) {
        int chapter_id = 0;
        // Translates a chapter_number (the order) into the chapter_id of that chapter of the book.
        chapter_id = mSqlTemplate.queryChapterIdByOrderNumber("bookchapter", new String[] {
                "chapter_id", "book_id", "chapter_number" },
                new String[] { book_id, String.valueOf(order_number) });
        return chapter_id;
    }

    /**
     * 根据book_id查询已下载章节的最大章节序号
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChapterNumberMax(String bookid) {
        int max_chapter_number = 0;
        // Highest chapter_number among chapters flagged as downloaded. fetchBookChapterIdMax
        // applies the same filter but returns the highest chapter_id.
        max_chapter_number = mSqlTemplate.queryMaxChapterId("bookchapter", new String[] {
                "chapter_number", "book_id", "download_flag" },
                new String[] { bookid, "1" });
        return max_chapter_number;
    }

    /**
     * 根据book_id查询最大章节id
     * 
     * @param bookid
     * @return
     */
    public int fetchBookMaxChapterId(String bookid) {
        int max_chapter_id = 0;
        // fetchBookMaxChapterId and selectBookChapterIdMax issue the same query, over all chapters
        // of the book, downloaded or not.
        max_chapter_id = mSqlTemplate.queryMaxChapterId("bookchapter", new String[] {
                "chapter_id", "book_id" }, new String[] { bookid });
        return max_chapter_id;
    }

    /**
     * 根据book_id查询已下载章节的最大章节id
     * 
     * @param bookid
     * @return
     */
    public int fetchBookChapterIdMax(String bookid) {
        int max_chapter_id = 0;
        max_chapter_id = mSqlTemplate.queryMaxChapterId("bookchapter", new String[] {
                "chapter_id", "book_id", "download_flag" },
                new String[] { bookid, "1" });
        return max_chapter_id;
    }

    /**
     * 根据book_id查询书籍的最大章节id
     * 
     * @param bookid
     * @return
     */
    public int selectBookChapterIdMax(String bookid) {
        int max_chapter_id = 0;
        max_chapter_id = mSqlTemplate.queryMaxChapterId("bookchapter", new String[] {
                "chapter_id", "book_id" }, new String[] { bookid });
        return max_chapter_id;
    }

    /**
     * 删除某本书的信息
     * 
     * @param bookid
     * @return
     */
    public int deleteBookByid(String bookid) {
        StringBuffer selection = new StringBuffer();
        selection.append("book_id").append(" =? ");
        String[] binds = { bookid };
        // Deletes only the book row. Its chapters, bookmarks and last-read record stay until their
        // own delete methods are called.
        return mSqlTemplate.getDb(true).delete("book", selection.toString(), binds);
    }

    /**
     * 删除书架所有书籍
     * 
     * @return
     */
    public int deleteAllBooks() {
        // A null whereClause deletes every row of the book table.
        return mSqlTemplate.getDb(true).delete("book", null, null);
    }

    /**
     * 删除指定书籍章节信息
     * 
     * @param bookid
     * @return
     */
    public int deleteBookChaptersByBookid(String bookid) {
        int result = 0;
        StringBuffer selection = new StringBuffer();
        selection.append("book_id").append(" =? ");
        String[] binds = { bookid };
        try {
            // Unlike deleteBookChapterByBookid, this returns the number of rows removed and
            // swallows any exception, returning 0 in that case.
            result = mSqlTemplate.getDb(true).delete("bookchapter", selection.toString(), binds);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 删除所有章节信息
     * 
     * @return
     */
    public int deleteAllBookChapters() {
        return mSqlTemplate.getDb(true).delete("bookchapter", null, null);
    }

    // /////////////////////////// book chapter table Actions///////////////////////

    // /////////////////////////// book mark table Actions///////////////////////

    /**
     * 添加书签
     * 
     * @param bookMark
     * @return
     */
    public long insertBookMark(BookMark bookMark) {
        ContentValues cvi = bookMarkItemToContentValues(bookMark);
        // Adds a bookmark row with no duplicate check, so the same chapter and page can be marked
        // twice.
        return mSqlTemplate.getDb(true).insert("bookmark", null, cvi);
    }

    /**
     * 根据id查询book记录bookmark
     * 
     * @param bookid
     * @return
     */
    public List<BookMark> fetchBookMarks(String bookid) {
        // Newest first, sorted by add_time in descending order.
        return mSqlTemplate.queryForList(bmRowMapper, "bookmark", null, "book_id"
                + " =? ", new String[] { bookid }, null, null, "add_time" + " DESC", null);
    }

    /**
     * 根据图书id、章节序号和页码删除书签
     * 
     * @param bookid
     * @param chapter_number
     * @param page
     * @return
     */
    public int deleteBookMarkById(String bookid, String chapter_number, String page) {
        StringBuffer selection = new StringBuffer();
        // A bookmark is removed only when book_id, book_chapter_num and current_page all match.
        selection.append("book_id").append(" =? and ").append("book_chapter_num")
                .append(" =? and ").append("current_page").append("=? ");
        String[] binds = { bookid, chapter_number, page };

        return mSqlTemplate.getDb(true).delete("bookmark", selection.toString(), binds);

    }

    /**
     * 根据图书id删除书签
     * 
     * @param bookid
     * @return
     */
    public int deleteBookMarkByBookId(String bookid) {
        StringBuffer selection = new StringBuffer();
        selection.append("book_id").append(" =? ");
        String[] binds = { bookid };

        return mSqlTemplate.getDb(true).delete("bookmark", selection.toString(), binds);
    }

    /**
     * 删除所有书签
     * 
     * @return
     */
    public int deleteAllBookMarks() {
        return mSqlTemplate.getDb(true).delete("bookmark", null, null);
    }

    // /////////////////////////// book mark table Actions///////////////////////

    // /////////////////////////// last read record table Actions///////////////////////

    /**
     * 插入最后阅读记录
     * 
     * @param bookMark
     * @return
     */
    public long insertLastReadRecord(BookMark bookMark) {
        ContentValues cvi = lastReadRecordItemToContentValues(bookMark);
        // Inserts without checking for an existing record for the book. isExisedLastReadRecord and
        // updateLastReadRecord handle the case where a record already exists.
        return mSqlTemplate.getDb(true).insert("lastReadRecord", null, cvi);
    }

    /**
     * 根据id查询最后阅读记录
     * 
     * @param bookid
     * @return
     */
    public BookMark fetchLastReadRecord(String bookid) {
        // No limit is passed here, unlike in fetchBookChaptersEntry.
        BookMark bookmark = mSqlTemplate.queryForObject(bmRowMapper, "lastReadRecord", null,
                "book_id" + " =? ", new String[] { bookid }, null, null, null, null);
        if (bookmark == null) {
            bookmark = null;
        }
        return bookmark;
    }

    /**
     * 根据book_id查询last_book_chapter_num
     * 
     * @param bookid
     * @return
     */
    public String fetchLastChapterNumberInReadRecord(String bookid) {
        // Reads last_book_chapter_num for the book. The overload below also filters on
        // book_chapter_num.
        String last_chapter_number = mSqlTemplate.queryLastChapterNumberInReadRecord(
                "lastReadRecord", new String[] { "last_book_chapter_num",
                        "book_id" }, new String[] { bookid });
        return last_chapter_number;
    }

    /**
     * 根据book_id,chapter_number查询last_book_chapter_num
     * 
     * @param bookid
     * @param chapter_number
     * @return
     */
    public String fetchLastChapterNumberInReadRecord(String bookid, String chapter_number) {
        String last_chapter_number = mSqlTemplate.queryLastChapterNumberInReadRecord(
                "lastReadRecord", new String[] { "last_book_chapter_num",
                        "book_id", "book_chapter_num" }, new String[] {
                        bookid, chapter_number });
        return last_chapter_number;
    }

    /**
     * 判断是否存在最后一条阅读记录
     * 
     * @param bookid
     * @return
     */
    public boolean isExisedLastReadRecord(String bookid) {
        return mSqlTemplate.isExistsByField("lastReadRecord", "book_id",
                bookid);
    }

    /**
     * 根据id更新最后阅读记录
     * 
     * @param bookid
     * @param values
     * @return
     */
    public int updateLastReadRecord(String bookid, ContentValues values) {
        int result = 0;
        try {
            // Any exception is swallowed, so a failure also yields 0.
            result = mSqlTemplate.updateByField("lastReadRecord",
                    "book_id", bookid, values);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 根据图书id删除最后一条阅读进度
     * 
     * @param bookid
     * @return
     */
    public int deleteLastReadRecordByBookId(String bookid) {
        StringBuffer selection = new StringBuffer();
        selection.append("book_id").append(" =? ");
        String[] binds = { bookid };

        return mSqlTemplate.getDb(true).delete("lastReadRecord", selection.toString(), binds);
    }

    // /////////////////////////// last read record table Actions///////////////////////

    // /////////////////////////// fileDownLog table Actions///////////////////////

    public List<FileDownLogEntry> fetchFileDownList() {
        // Every download log row, across all books and paths.
        List<FileDownLogEntry> fileLogs = mSqlTemplate.queryForList(fdRowMapper, "filedownlog",
                null, null, null, null, null, null, null);
        return fileLogs;
    }

    public Map<Integer, Integer> getFileDownData(String bookid, String path) {
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        // Rebuilds the per-thread progress for one file, keyed by threadid with downlength as the
        // value. Rows (thread 1, 300) and (thread 2, 150) give {1=300, 2=150}. If a thread id
        // appears twice, the row that comes later in the list wins.
        List<FileDownLogEntry> fileLogs = mSqlTemplate.queryForList(fdRowMapper, "filedownlog",
                null, "bookid" + " =? and " + "downpath" + " =? ", new String[] {
                        bookid, path }, null, null, null, null);
        for (int i = 0; i < fileLogs.size(); i++) {
            data.put(fileLogs.get(i).getThreadid(), fileLogs.get(i).getDownlength());
        }
        return data;
    }

    /**
     * 保存文件下载路径
     * 
     * @return
     * 
     */
    public long saveDownPath(String bookid, String path, Map<Integer, Integer> map, int totallength) {
        long result = 0;
        // Inserts one row per map entry, using the key as the thread id and the value as its
        // length so far, each with the same totallength. No transaction wraps the inserts. Returns
        // the last insert's row id, or 0 when the map is empty.
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            FileDownLogEntry fileLog = new FileDownLogEntry(bookid, path, entry.getKey(), entry.getValue(), totallength);
            ContentValues cvi = fileDownLogItemToContentValues(fileLog);
            result = mSqlTemplate.getDb(true).insert("filedownlog", null, cvi);
        }
        return result;
    }

    /**
     * 更新线程已经下载的文件长度
     * 
     * @param bookid
     * @param path
     * @param threadId
     * @param pos
     */
    public int updateDownLength(String bookid, String path, int threadId, int pos) {
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("downlength", pos);
            // Matches the row on bookid, downpath and threadid, where threadId becomes text
            // through threadId + "". Exceptions are swallowed and 0 is returned.
            result = mSqlTemplate.updateByFields("filedownlog", new String[] {
                    "bookid", "downpath", "threadid" }, new String[] {
                    bookid, path, threadId + "" }, values);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 删除对应的下载线程信息
     * 
     * @param bookid
     * @param path
     */
    public int deleteFileLog(String bookid, String path) {
        StringBuffer selection = new StringBuffer();
        selection.append("bookid").append(" =? and ").append("downpath")
                .append(" =? ");
        String[] binds = { bookid, path };

        // Removes every thread row logged for this book and path together.
        return mSqlTemplate.getDb(true).delete("filedownlog", selection.toString(), binds);
    }

    // /////////////////////////// fileDownLog table Actions///////////////////////

    /**
     * 获取mSqlTemplate
     * 
     * @return
     */
    public SQLiteTemplate getmSqlTemplate() {
        return mSqlTemplate;
    }

    /**
     * 书籍实例转换成ContentValues数据类型
     * 
     * @param book
     * @return
     */
    private ContentValues bookToContentValues(BookListEntry book) {
        ContentValues v = new ContentValues();
        v.put("book_id", book.getBook_id());
        v.put("title", book.getTitle());
        v.put("coverimg", book.getCoverimg());
        v.put("status", book.getStatus());
        v.put("fav_times", book.getFav_times());
        v.put("is_favouite", book.getIs_favouite());
        v.put("last_chapter_number", book.getLast_chapter_number());
        v.put("last_chapter_id", book.getLast_chapter_id());
        v.put("download_last_chapter_id", book.getDownload_last_chapter_id());
        v.put("update_status", book.getUpdate_status());
        // join_status comes from getIs_join and state from getChap_down_state, the same pairs that
        // bRowMapper reads back.
        v.put("join_status", book.getIs_join());
        v.put("state", book.getChap_down_state());
        v.put("version", book.getVersion());
        return v;
    }

    /**
     * 书籍章节实例转换成ContentValues
     * 
     * @param chapter
     * @return
     */
    private ContentValues bookChapterItemToContentValues(ChapterEntry chapter) {
        ContentValues v = new ContentValues();
        v.put("book_id", chapter.getBook_id());
        // title must be non-null. Each "&nbsp;" entity becomes a plain space before storing.
        v.put("title", chapter.getTitle().replaceAll("&nbsp;", " "));
        // chapter_number is filled from getOrder_number, not getChapter_number. The next lines
        // store content as an empty string, whatever the entry holds.
        v.put("chapter_number", chapter.getOrder_number());
        v.put("chapter_id", chapter.getChapter_id());
        v.put("content", "");
        v.put("status", chapter.getStatus());
        v.put("download_flag", chapter.getDownload_flag());

        return v;
    }

    /**
     * 书籍章节缓存实例转换成ContentValues
     * 
     * @param chapter
     * @return
     */
    private ContentValues bookCacheChapterItemToContentValues(ChapterEntry chapter) {
        ContentValues v = new ContentValues();
        v.put("book_id", chapter.getBook_id());
        // Same mapping as bookChapterItemToContentValues, including the empty content and the
        // "&nbsp;" replacement.
        v.put("title", chapter.getTitle().replaceAll("&nbsp;", " "));
        v.put("chapter_number", chapter.getOrder_number());
        v.put("chapter_id", chapter.getChapter_id());
        v.put("content", "");
        v.put("status", chapter.getStatus());
        v.put("download_flag", chapter.getDownload_flag());

        return v;
    }

    /**
     * 书签实例转换为ContentValues数据类型
     * 
     * @param bookMark
     * @return
     */
    private ContentValues bookMarkItemToContentValues(BookMark bookMark) {
        // Writes the same seven columns as lastReadRecordItemToContentValues, matching what
        // bmRowMapper reads back.
        ContentValues v = new ContentValues();
        v.put("book_id", bookMark.getBook_id());
        v.put("book_chapter_num", bookMark.getBook_chapter_num());
        v.put("last_book_chapter_num", bookMark.getLast_book_chapter_num());
        v.put("current_page", bookMark.getCurrent_page());
        v.put("m_mbBufEnd", bookMark.getMmbBufferEnd());
        v.put("chaptertitle", bookMark.getChaptertitle());
        v.put("add_time", bookMark.getAdd_time());
        return v;
    }

    /**
     * 最后阅读记录实例转换为ContentValues数据类型
     * 
     * @param bookMark
     * @return
     */
    private ContentValues lastReadRecordItemToContentValues(BookMark bookMark) {
        ContentValues v = new ContentValues();
        v.put("book_id", bookMark.getBook_id());
        v.put("book_chapter_num", bookMark.getBook_chapter_num());
        v.put("last_book_chapter_num", bookMark.getLast_book_chapter_num());
        v.put("current_page", bookMark.getCurrent_page());
        v.put("m_mbBufEnd", bookMark.getMmbBufferEnd());
        v.put("chaptertitle", bookMark.getChaptertitle());
        v.put("add_time", bookMark.getAdd_time());
        return v;
    }

    /**
     * 文件下载实例转换为ContentValues数据类型
     * 
     * @param fileLog
     * @return
     */
    private ContentValues fileDownLogItemToContentValues(FileDownLogEntry fileLog) {
        // Writes the five columns that fdRowMapper reads back, so a saved entry round-trips
        // through getFileDownData.
        ContentValues v = new ContentValues();
        v.put("bookid", fileLog.getBookid());
        v.put("downpath", fileLog.getDownpath());
        v.put("threadid", fileLog.getThreadid());
        v.put("downlength", fileLog.getDownlength());
        v.put("totallength", fileLog.getTotallength());
        return v;
    }

}
