package com.valrorio.rrtxt.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;

/**
 * Thin query helper over one SQLiteOpenHelper. Each where-clause joins the given fields with
 * "=? and", and their values are bound as arguments.
 */
public class SQLiteTemplate {

    private SQLiteOpenHelper mOpenHelper;

    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int rowNum);
    }

    public SQLiteTemplate(SQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    public SQLiteDatabase getDb(boolean writeable) {
        return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper.getReadableDatabase();
    }

    /**
     * Joins fields[from..] into the where-clause; fields[0] is the selected column when from is 1.
     */
    private String where(String[] fields, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < fields.length; i++) {
            sb.append(i > from ? " and " : "").append(fields[i]).append(" =? ");
        }
        return sb.toString();
    }

    private String queryString(String sql, String[] values) {
        Cursor cursor = getDb(false).rawQuery(sql, values);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private int queryInt(String sql, String[] values) {
        String value = queryString(sql, values);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public int isExistTable(String tablename) {
        return queryInt("select count(*) from sqlite_master where type = 'table' and name =? ",
                new String[] { tablename });
    }

    /**
     * The table's CREATE statement, which names every column.
     */
    public String isExistTableColumn(String tablename) {
        return queryString("select sql from sqlite_master where type = 'table' and name =? ",
                new String[] { tablename });
    }

    public int queryCount(String table, String[] fields, String[] values) {
        return queryInt("select count(*) from " + table + " where " + where(fields, 0), values);
    }

    public boolean isExistsByField(String table, String field, String value) {
        return queryCount(table, new String[] { field }, new String[] { value }) > 0;
    }

    public int queryMaxChapterId(String table, String[] fields, String[] values) {
        return queryInt("select max(" + fields[0] + ") from " + table + " where " + where(fields, 1),
                values);
    }

    public int queryMinChapterId(String table, String[] fields, String value) {
        return queryInt("select min(" + fields[0] + ") from " + table + " where " + where(fields, 1),
                new String[] { value });
    }

    public int queryChapterIdByOrderNumber(String table, String[] fields, String[] values) {
        return queryInt("select " + fields[0] + " from " + table + " where " + where(fields, 1), values);
    }

    public int queryChapterIdByBookid(String table, String[] fields, String value) {
        return queryChapterIdByOrderNumber(table, fields, new String[] { value });
    }

    public int queryChapterAllDownloadStatus(String table, String[] fields, String[] values) {
        return queryChapterIdByOrderNumber(table, fields, values);
    }

    public String queryLastChapterNumberInReadRecord(String table, String[] fields, String[] values) {
        return queryString("select " + fields[0] + " from " + table + " where " + where(fields, 1),
                values);
    }

    public int updateByField(String table, String field, String value, ContentValues values) {
        return updateByFields(table, new String[] { field }, new String[] { value }, values);
    }

    public int updateByFields(String table, String[] fields, String[] values, ContentValues cv) {
        return getDb(true).update(table, cv, where(fields, 0), values);
    }

    public <T> T queryForObject(RowMapper<T> rowMapper, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        LinkedList<T> list = queryForList(rowMapper, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        return list.isEmpty() ? null : list.getFirst();
    }

    public <T> LinkedList<T> queryForList(RowMapper<T> rowMapper, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        LinkedList<T> list = new LinkedList<T>();
        Cursor cursor = getDb(false).query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
